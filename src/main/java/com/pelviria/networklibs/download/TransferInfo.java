package com.pelviria.networklibs.download;

/**
 * One transfer: what to fetch and where to write it, given by the caller, and its state, set by
 * the task and read by a DownloadListener.
 */
public class TransferInfo {

    private String transferPath;
    private String localPath;
    private String fileName;

    private TransferStatus status;
    private Throwable error;
    private float progressPercent;
    private int size;
    private int totalSize;

    /**
     * @param transferPath http(s) URL, or Base64 content
     * @param localPath    folder of the file
     * @param fileName     name of the file
     */
    public TransferInfo(String transferPath, String localPath, String fileName) {
        this.transferPath = transferPath;
        this.localPath = localPath;
        this.fileName = fileName;
    }

    public String getTransferPath() {
        return transferPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getFileName() {
        return fileName;
    }

    public TransferStatus getStatus() {
        return status;
    }

    public void setStatus(TransferStatus status) {
        this.status = status;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public float getProgressPercent() {
        return progressPercent;
    }

    public void setProgressPercent(float progressPercent) {
        this.progressPercent = progressPercent;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }
}
