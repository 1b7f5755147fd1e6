/*
 * When posted to the activity's handler by FolderPhotoThreadB, loads the photos of the thread's
 * folder into the image grid, then shows the grid and hides the folder list.
 */
package com.sz.fspmobile.api.image;

import android.view.View;

class FolderPhotoRunnableB implements Runnable {
	final FolderPhotoThreadB thread;

	FolderPhotoRunnableB(FolderPhotoThreadB t) {
		this.thread = t;
	}

	public void run() {

		this.thread.activity.mAdapter.addAll(this.thread.activity.getGalleryPhotos(this.thread.folderName));
		this.thread.activity.gridView.setVisibility(View.VISIBLE);
		this.thread.activity.listGridView.setVisibility(View.GONE);
	}

}
