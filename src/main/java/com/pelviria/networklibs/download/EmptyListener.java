/*
 * Does nothing, and serves as a default so sendMessage callers need no null check.
 */
package com.pelviria.networklibs.download;

class EmptyListener implements DownloadListener {
    @Override
    public void sendMessage(TransferInfo info) {

    }
}
