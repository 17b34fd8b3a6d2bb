/*
 * Single entry point that starts a transfer.
 */
package com.pelviria.networklibs.download;

/**
 * 下載任務
 */
public interface TransferTask {
    void execute();
}
