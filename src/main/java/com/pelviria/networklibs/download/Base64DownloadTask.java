/*
 * Decodes the Base64 text held in the transfer path and writes the bytes to localPath/fileName,
 * sending Running and then Success or Failed to the listener.
 */
package com.pelviria.networklibs.download;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes Base64-encoded content to a local file.
 */
public class Base64DownloadTask implements TransferTask {

    private TransferInfo info;
    private DownloadListener mediator;

    public Base64DownloadTask(TransferInfo info, DownloadListener mediator) {
        this.info = info;
        this.mediator = mediator;
    }

    @Override
    public void execute() {
        // Running is sent before any file work, so the listener sees it even when the write then
        // fails.
        info.setStatus(TransferStatus.Running);
        mediator.sendMessage(info);
        FileOutputStream fos = null;
        try {
            File file = new File(info.getLocalPath() + File.separator + info.getFileName());
            // createNewFile returns false instead of failing when the file already exists;
            // FileOutputStream then truncates it.
            file.createNewFile();
            fos = new FileOutputStream(file);
            byte[] bytes = Base64.decode(info.getTransferPath(), Base64.DEFAULT);
            fos.write(bytes);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            // On IOException the error is stored and Failed is sent, and the return skips the
            // Success notice; finally still closes the stream.
            e.printStackTrace();
            info.setStatus(TransferStatus.Failed);
            info.setError(e);
            mediator.sendMessage(info);
            return;
        }finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        info.setStatus(TransferStatus.Success);
        mediator.sendMessage(info);
    }
}
