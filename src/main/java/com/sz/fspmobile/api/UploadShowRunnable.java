/*
 * Runnable that shows the progress dialog of the upload task's enclosing FileApi; it has to run on
 * the UI thread.
 */
package com.sz.fspmobile.api;

class UploadShowRunnable implements Runnable {

    final FileApi.UploadFile task;


    UploadShowRunnable( FileApi.UploadFile task ) {
        this.task = task;
    }


    @Override
    public void run() {
        task.fileApi.progressDialog.show();
    }
}
