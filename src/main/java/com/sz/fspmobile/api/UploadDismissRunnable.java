/*
 * Runnable that dismisses and cancels the upload task's FileApi progress dialog, then clears the
 * field so later null checks skip it.
 */
package com.sz.fspmobile.api;

class UploadDismissRunnable implements Runnable {

    final FileApi.UploadFile task;


    UploadDismissRunnable( FileApi.UploadFile task ) {
        this.task = task;
    }


    @Override
    public void run() {
        task.fileApi.progressDialog.dismiss();
        task.fileApi.progressDialog.cancel();
        task.fileApi.progressDialog = null;
    }
}
