package com.pelviria.networklibs.download;

import android.webkit.URLUtil;

/**
 * The TaskDeliver of TaskCenter: an http(s) transfer path is downloaded on the shared
 * DownloadAgent, anything else is Base64 content written to the file.
 */
class DefaultTaskDeliver implements TaskDeliver {

    private final DownloadAgent mClient = new DownloadAgent();
    private TransferTask mTask;

    @Override
    public void setInfo(TransferInfo info, DownloadListener mediator) {
        if (URLUtil.isNetworkUrl(info.getTransferPath())) {
            mTask = new HttpDownloadTask(info, mediator, mClient);
        } else {
            mTask = new Base64DownloadTask(info, mediator);
        }
    }

    @Override
    public void execute() {
        mTask.execute();
    }
}
