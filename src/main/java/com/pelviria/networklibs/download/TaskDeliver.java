/*
 * Takes a transfer and its listener, then starts the transfer when execute is called.
 */
package com.pelviria.networklibs.download;

public interface TaskDeliver {
    void setInfo(TransferInfo info, DownloadListener mediator);
    void execute();
}
