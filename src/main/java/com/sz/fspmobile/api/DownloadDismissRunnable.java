/*
 * Runnable that dismisses the progress dialog held by the download task's enclosing FileApi.
 */
package com.sz.fspmobile.api;

class DownloadDismissRunnable implements Runnable {

    final FileApi.DownloadFile task;


    DownloadDismissRunnable( FileApi.DownloadFile task ) {
        this.task = task;
    }


    @Override
    public void run() {
        task.fileApi.progressDialog.dismiss();
    }
}
