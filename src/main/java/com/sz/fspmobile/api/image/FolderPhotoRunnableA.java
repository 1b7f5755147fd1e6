/*
 * When posted to the activity's handler by FolderPhotoThreadA, loads the photos of the thread's
 * folder into the image grid, then shows the grid and hides the folder list.
 */
package com.sz.fspmobile.api.image;

import android.view.View;

class FolderPhotoRunnableA implements Runnable {
	final FolderPhotoThreadA thread;

	FolderPhotoRunnableA(FolderPhotoThreadA t) {
		this.thread = t;
	}

	public void run() {

		this.thread.activity.mAdapter.addAll(this.thread.activity.getGalleryPhotos(this.thread.folderName));
		this.thread.activity.gridView.setVisibility(View.VISIBLE);
		this.thread.activity.listGridView.setVisibility(View.GONE);
	}

}
