/*
 * Downloads the URL in the transfer path over HTTP into localPath/fileName. execute clears the
 * target, sends Pending and queues this task on the DownloadAgent pool, whose thread later calls
 * run. run streams the body in 4 KB chunks, sends progress through the listener, and ends with
 * Success or Failed on the shared TransferInfo.
 */
package com.pelviria.networklibs.download;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;

/**
 * Downloader mission.
 */
class HttpDownloadTask implements Runnable, TransferTask {
    final String TAG = HttpDownloadTask.class.getSimpleName();

    private final int BUFFERSIZE = 4096;

    private DownloadAgent mClient;

    private TransferInfo info;

    /**
     * Set by execute and written by run, so run depends on execute having run first.
     */
    private File file = null;
    /**
     * Last progress text that was sent, used to skip repeat updates.
     */
    private String procNum = "";

    private DownloadListener mNotificationMediator;

    /**
     * Formats the progress fraction with at most two decimals, which sets how often progress
     * updates go out.
     */
    private NumberFormat numberFormat = NumberFormat.getNumberInstance();

    public HttpDownloadTask() {
        numberFormat.setMaximumFractionDigits(2);
    }

    public HttpDownloadTask(TransferInfo info, DownloadListener mediator, DownloadAgent client) {
        this.mClient = client;
        this.info = info;
        mNotificationMediator = mediator;
        numberFormat.setMaximumFractionDigits(2);
    }

    public void setClient(DownloadAgent mClient) {
        this.mClient = mClient;
    }

    public void setInfo(TransferInfo info) {
        this.info = info;
    }

    public void setNotificationMediator(DownloadListener mediator) {
        mNotificationMediator = mediator;
    }

    @Override
    public void run() {
        try {
            int downloadFileSize;
            int totalSize;
            final URL url = new URL(info.getTransferPath());
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.connect();

            // 請求成功
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                totalSize = conn.getContentLength();
            } else {
                // Any code other than 200 is stored as the error and ends the task as Failed
                // before anything is read.
                info.setError(new Throwable(String.format("Connected Code:" + conn.getResponseCode())));
                onDownloadFailed();
                conn.disconnect();
                return;
            }

            try (InputStream is = conn.getInputStream();
                 OutputStream output = new FileOutputStream(file.getAbsoluteFile())) {
                int bufferLength;
                downloadFileSize = 0;
                byte[] data = new byte[BUFFERSIZE];

                // Progress goes out only when the content length is known (getContentLength gives
                // -1 otherwise), and it is sent before each chunk is written.
                while ((bufferLength = is.read(data)) != -1) {
                    downloadFileSize += bufferLength;
                    // 更新狀態訊息

                    if (totalSize > 0)
                        onDownloadProgress(downloadFileSize, totalSize);

                    // 寫入檔案
                    output.write(data, 0, bufferLength);
                }
            } finally {
                conn.disconnect();
            }

            // Success is set only after the stream is drained and the connection closed; progress
            // is set to 1 so that downloads of unknown length also finish at full.
            info.setStatus(TransferStatus.Success);
            info.setProgressPercent(1);
            Log.d(TAG, "完成下載 :" + info.getFileName());
            notifyStatus();
        } catch (Exception e) {
            // Any exception, such as a bad URL or an I/O failure, keeps only its message and marks
            // the task Failed.
            info.setError(new Throwable(e.getMessage()));
            onDownloadFailed();
        }
    }

    @Override
    public void execute() {
        // An existing file is deleted first, so the download starts from an empty file.
        file = new File(info.getLocalPath(), info.getFileName());
        if (file.exists())
            file.delete();
        info.setStatus(TransferStatus.Pending);
        notifyStatus();
        // Only queues the task; run happens later on a pool thread, after Pending has been sent.
        mClient.startDownload(this);
    }

    private void onDownloadProgress(int progress, int totalSize) {
        if (progress <= 0) {
            info.setProgressPercent(0);
        } else {
            // Example: 1024 of 4096 bytes gives 0.25, formatted as "0.25" in an English locale; a
            // following 1030 bytes also formats as "0.25" and is skipped.
            float percent = (float) progress / totalSize;
            String rate = numberFormat.format(percent);
            // The final chunk, where progress equals the total, is still sent even when its text
            // matches the last one.
            if (procNum.equals(rate) && progress != totalSize) {
                return;
            }
            procNum = rate;
            info.setProgressPercent(percent);
        }

        info.setStatus(TransferStatus.Running);
        info.setSize(progress);
        info.setTotalSize(totalSize);

        notifyStatus();
    }

    private void notifyStatus() {
        mNotificationMediator.sendMessage(info);
    }

    private void onDownloadFailed() {
        info.setStatus(TransferStatus.Failed);
        info.setProgressPercent(0);
        notifyStatus();
    }


}
