/*
 * Runnable that sets the enclosing FileApi's progress dialog to progress[0] for a download task;
 * the array must hold at least one value.
 */
package com.sz.fspmobile.api;

class DownloadProgressRunnable implements Runnable {

    final FileApi.DownloadFile task;
    final Integer[] progress;


    DownloadProgressRunnable( FileApi.DownloadFile task, Integer[] progress ) {
        this.task = task;
        this.progress = progress;
    }


    @Override
    public void run() {
        task.fileApi.progressDialog.setProgress( progress[0] );
    }
}
