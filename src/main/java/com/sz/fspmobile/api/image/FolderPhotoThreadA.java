package com.sz.fspmobile.api.image;

import android.os.Looper;

class FolderPhotoThreadA extends Thread {

	final MultipleImageSelectActivity activity;
	final String folderName;
	
	FolderPhotoThreadA(MultipleImageSelectActivity activity, String folderName) {
		this.activity = activity;
		this.folderName = folderName;
	}
	
	public void run() {

		// The looper exists only on this thread; the posted work runs on the activity handler's
		// thread, so the looper is quit at once and the thread ends after the post.
		Looper.prepare();

		activity.handler.post(new FolderPhotoRunnableA(this));
		Looper.myLooper().quit();
		Looper.loop();
	}
}
