package com.sz.fspmobile.api.image;

import android.os.Looper;

class FolderPhotoThreadB extends Thread {
	final MultipleImageSelectActivity activity;
	final String folderName;

	FolderPhotoThreadB(MultipleImageSelectActivity activity, String folderName) {
		this.activity = activity;
		this.folderName = folderName;
	}

	public void run() {

		// The looper exists only on this thread; the posted work runs on the activity handler's
		// thread, so the looper is quit at once and the thread ends after the post.
		Looper.prepare();

		activity.handler.post(new FolderPhotoRunnableB(this));
		Looper.myLooper().quit();
		Looper.loop();
	}
}
