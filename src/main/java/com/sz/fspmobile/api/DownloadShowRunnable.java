/*
 * Runnable that shows the progress dialog owned by the download task's enclosing FileApi; Android
 * dialogs must be shown on the UI thread.
 */
package com.sz.fspmobile.api;

class DownloadShowRunnable implements Runnable {

    final FileApi.DownloadFile task;


    DownloadShowRunnable( FileApi.DownloadFile task ) {
        this.task = task;
    }


    @Override
    public void run() {
        task.fileApi.progressDialog.show();
    }
}
