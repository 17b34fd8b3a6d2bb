/*
 * Runs submitted downloads on a fixed pool of three threads; any further tasks wait in the queue
 * until a thread is free.
 */
package com.pelviria.networklibs.download;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadAgent {

    private final int MAX_DOWNLOAD_LIMIT = 3;

    private ExecutorService executorService;

    public DownloadAgent(){
        executorService = Executors.newFixedThreadPool(MAX_DOWNLOAD_LIMIT);
    }

    public void startDownload(Runnable runnable){
        executorService.submit(runnable);
    }
}
