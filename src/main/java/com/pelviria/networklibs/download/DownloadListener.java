package com.pelviria.networklibs.download;

/**
 * Receives transfer status change messages.
 */
public interface DownloadListener {
    void sendMessage(TransferInfo info);
}
