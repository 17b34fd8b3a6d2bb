package com.pelviria.networklibs.download;

/**
 * 下載狀態
 */
public enum TransferStatus {
    Pending, //等待下載
    Running, //下載中
    Pause, //暫停
    Success, //下載成功
    Failed; //失敗

    private TransferStatus(){}
}
