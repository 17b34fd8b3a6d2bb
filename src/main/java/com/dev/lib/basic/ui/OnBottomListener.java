/*
 * Listener interface with a single callback method, onBottom, that takes no arguments.
 */
package com.dev.lib.basic.ui;

public interface OnBottomListener {

    void onBottom();

}
