/*
 * Runnable that sets the upload task's FileApi progress dialog to progress[0]; the dialog field
 * must be non-null when it runs.
 */
package com.sz.fspmobile.api;

class UploadProgressRunnable implements Runnable {

    final FileApi.UploadFile task;
    final Integer[] progress;


    UploadProgressRunnable( FileApi.UploadFile task, Integer[] progress ) {
        this.task = task;
        this.progress = progress;
    }


    @Override
    public void run() {
        task.fileApi.progressDialog.setProgress( progress[0] );
    }
}
