/*
 * Interface through which a host activity receives the alert dialog's button clicks.
 */
package com.dev.lib.basic.ui;

import android.content.Intent;

public interface IDialogFragmentCallback {

    void OnUiActivityResult(int requestCode, int resultCode, Intent data);

}
