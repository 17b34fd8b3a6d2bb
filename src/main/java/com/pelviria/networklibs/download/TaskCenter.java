/*
 * Single shared entry point that hands each TransferInfo, along with the current listener, to one
 * TaskDeliver and runs it.
 */
package com.pelviria.networklibs.download;

public class TaskCenter {

    private static TaskCenter instance;

    private DownloadListener mNotificationMediator = new EmptyListener();
    private TaskDeliver mDeliver = new DefaultTaskDeliver();

    public static TaskCenter getInstance(){
        if(instance == null){
            instance = new TaskCenter();
        }
        return instance;
    }

    private TaskCenter(){}

    public void setNotificationMediator(DownloadListener mediator){
        mNotificationMediator = mediator;
    }

    public void addDownloadTask(TransferInfo info){
        // The same deliver object is reused for every task, so setInfo must come before execute
        // each time.
        mDeliver.setInfo(info, mNotificationMediator);
        mDeliver.execute();
    }

    public void setTaskDeliver(TaskDeliver deliver){
        mDeliver = deliver;
    }

}
