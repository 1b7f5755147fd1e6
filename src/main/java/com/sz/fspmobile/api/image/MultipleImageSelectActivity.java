/*
 * Lets the user pick several images from the device's media store and returns them to the caller.
 * On create, a short-lived thread posts a task to the main-thread handler that groups every image
 * path by its parent folder and fills the folder list, with a final entry that counts all images.
 * Tapping a folder posts a task that loads that folder's images into the grid and switches the
 * screen to it. OK returns the selected paths and ids as two parallel string arrays under
 * "imgPath" and "imgId". Cancel and back go from the grid to the folder list, or finish with
 * RESULT_CANCELED when the list is already shown.
 */
package com.sz.fspmobile.api.image;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sz.fspmobile.api.image.ImageAdapter.ViewImageInfo;
import com.sz.fspmobile.api.image.ImageFolderAdapter.ViewImageListInfo;
import com.sz.fspmobile.util.ResourceHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * 다중이미지 선택화면
 * 
 */
public class MultipleImageSelectActivity extends Activity {

	/**
	 * Resolves layout, view and string ids by name; it is created in onCreate before any lookup
	 * and used again in the click and back handlers.
	 */
	private ResourceHelper resMgr = null;

	// 이미지 표시 그리드
	GridView gridView;
	// 폴더리스트를 표시하는 그리드
	ListView listGridView;
	// 이미지 표시하는 그리드용 아답터
	ImageAdapter mAdapter;
	// 폴더 리스트그리드용 아답터
	ImageFolderAdapter mListAdapter;
	// 핸들러
	Handler handler;

	Button btnOk, btnCancel;

	TextView txtTitle;

	/**
	 * Label of the all-images entry and also the key that getGalleryPhotos treats as "no folder
	 * filter"; onCreate replaces it with the localized string when that resource exists.
	 */
	private String allText = "ALL";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView below, because window
		// features must be set before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		resMgr = new ResourceHelper("fsp", this);
		
		setContentView(resMgr.getLayoutId("api_image_picker"));
		
		int messageId = resMgr.getStringId("fsp_imagePickerAll");
		// A negative id means the string resource is not defined, so the default label stays.
		if (messageId >= 0) {
			this.allText = getResources().getString(messageId);
		}

		// Created on the main thread in onCreate, so this handler runs posted work on the UI
		// thread, which lets the worker threads below hand all adapter and view changes back to
		// it.
		handler = new Handler();

		btnOk = (Button) findViewById(resMgr.getItemId("btnOk"));
		btnCancel = (Button) findViewById(resMgr.getItemId("btnCancel"));
		gridView = (GridView) findViewById(resMgr.getItemId("gridDetail"));
		listGridView = (ListView) findViewById(resMgr.getItemId("gridList"));
		txtTitle = (TextView) findViewById(resMgr.getItemId("txtTitle"));

		btnOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ArrayList<ImageAdapter.ViewImageInfo> selectedItems = mAdapter.getSelected();

				// Both arrays use the same index for the same image; the id is turned into a
				// string here and parsed back to a long by MultipleImageSelectApi. With nothing
				// selected, both arrays are empty.
				String[] selectedImgpathArray = new String[selectedItems.size()];
				String[] selectedImgIdArray = new String[selectedItems.size()];

				for (int i = 0; i < selectedItems.size(); i++) {
					selectedImgpathArray[i] = selectedItems.get(i).mImagePath;
					selectedImgIdArray[i] = String.valueOf(selectedItems.get(i).mDataId);
				}

				Intent data = new Intent();

				data.putExtra("imgPath", selectedImgpathArray);
				data.putExtra("imgId", selectedImgIdArray);

				// The result is set before finish so the caller receives the arrays built above.
				setResult(RESULT_OK, data);

				mListAdapter.clear();
				mAdapter.clear();

				finish();
			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel reuses the back logic, so from the grid it returns to the folder list and
				// only from the list does it close the screen.
				onBackPressed();
			}
		});

		mAdapter = new ImageAdapter(this);

		gridView.setAdapter(mAdapter);

		mListAdapter = new ImageFolderAdapter(this);

		listGridView.setAdapter(mListAdapter);

		mListAdapter.setOnSelectEvent(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Each folder row's tag holds a ViewHolder whose position indexes the matching
				// item in mListAdapter.
				ImageFolderAdapter.ViewHolder vh = (ImageFolderAdapter.ViewHolder) v.getTag();
				ImageFolderAdapter.ViewImageListInfo imgInfo = (ImageFolderAdapter.ViewImageListInfo) mListAdapter.getItem(vh.position);
				displayImageFromFolder(imgInfo.mFolderName);
			}
		});

		// Only the post happens on the new thread, whose looper is then quit so the thread ends. The
		// media query in getGalleryPhotoFolder runs inside the runnable on the main thread.
		Thread thread = new Thread() {
			public void run() {

				Looper.prepare();

				handler.post(new Runnable() {

					public void run() {
						// getGalleryPhotoFolder creates its entries through mListAdapter, which
						// onCreate has set before this posted task can run.
						mListAdapter.addAll(getGalleryPhotoFolder());
					}

				});
				Looper.myLooper().quit();
				Looper.loop();
			}
		};

		thread.start();

	}

	/**
	 * Same post-from-a-worker-thread pattern as in onCreate, so the media query and all view
	 * changes run on the UI thread; passing the all-images label loads every image.
	 */
	void displayImageFromFolder(final String folderName) {
		Thread thread = new Thread() {
			public void run() {

				Looper.prepare();

				handler.post(new Runnable() {

					public void run() {
						mAdapter.addAll(getGalleryPhotos(folderName));
						txtTitle.setText(folderName);
						btnOk.setVisibility(View.VISIBLE);
						// Cancel is relabeled because onBackPressed now returns to the folder list
						// instead of closing; the literal is the fallback when the resource is
						// missing.
						int cancelId = resMgr.getStringId("fsp_imagePickerList");
						if (cancelId >= 0) {
							btnCancel.setText(getResources().getString(cancelId));
						} else {
							btnCancel.setText("목록");
						}
						gridView.setVisibility(View.VISIBLE);
						listGridView.setVisibility(View.GONE);
					}

				});
				Looper.myLooper().quit();
				Looper.loop();
			}
		};

		thread.start();

	}

	/**
	 * Groups images by parent folder, newest _ID first, so each folder's thumbnail is its first
	 * row. Example: /a/Camera/1.jpg, /a/Camera/2.jpg, /a/Shots/3.jpg gives Camera count 2, Shots
	 * count 1 and the all entry count 3, listed as [Camera, Shots, all]. On an exception the rows
	 * built so far are returned.
	 */
	private ArrayList<ViewImageListInfo> getGalleryPhotoFolder() {
		ArrayList<ViewImageListInfo> folderList = new ArrayList<ViewImageListInfo>();
		HashMap<String, ViewImageListInfo> folderMap = new HashMap<String, ViewImageListInfo>();
		ViewImageListInfo totalInfo = null;
		
		Cursor imageCursor = null;
		try {
			final String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
			final String orderBy = MediaStore.Images.Media._ID+" COLLATE LOCALIZED DESC";

			imageCursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);
			if (imageCursor != null && imageCursor.getCount() > 0) {

				while (imageCursor.moveToNext()) {
					String image_path = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));

					// Rows without a path are skipped and counted in no entry.
					if(image_path==null || image_path.equals("")) {
						continue;
					}
					
					String folderName = getLastFolderName(image_path);
					
					if(folderName==null) {
						continue;
					}

					ViewImageListInfo folderInfo = folderMap.get(folderName);
					
					if(folderInfo==null) {
						folderInfo = mListAdapter.new ViewImageListInfo();
						folderInfo.mFirstImagePath = image_path;
						Integer dataId = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
						folderInfo.mFirstImageDataId = dataId;
						folderInfo.mCount = 1;
						folderInfo.mFolderName = folderName;
						folderMap.put(folderName, folderInfo);
						folderList.add(folderInfo);
						// The all entry is kept only in the map until the end; the first valid row
						// always creates it, so later rows for known folders can increment the
						// local totalInfo.
						totalInfo = folderMap.get(allText);
						if(totalInfo==null) {
							totalInfo = mListAdapter.new ViewImageListInfo();
							
							totalInfo.mFolderName = allText;
							totalInfo.mFirstImageDataId = dataId;
							totalInfo.mFirstImagePath = image_path;
							totalInfo.mCount = 1;
							folderMap.put(allText, totalInfo);
						} else {
							totalInfo.mCount ++;
						}
					} else {
						folderInfo.mCount ++;
						if(totalInfo!=null) {
							totalInfo.mCount ++;
						}
					}		
				}
				// Appended after every folder so the all entry ends up last; it is absent when no
				// image was counted.
				if(totalInfo!=null) {
					folderList.add(totalInfo);
				}
			}

			if (imageCursor != null) {
				imageCursor.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// return image list
		return folderList;
	}

	/**
	 * Returns the name of the directory that holds the file, e.g. "/storage/DCIM/Camera/a.jpg"
	 * gives "Camera". If the path has no slash, or its parent part has none (as with "/a.jpg" or
	 * "dir/a.jpg"), the whole path is returned, so the result is never null.
	 */
	private String getLastFolderName(String path) {

		int lastIndex1 = path.lastIndexOf("/");

		String lastfolderName = path;

		if (lastIndex1 >= 0) {
			String parentPath = path.substring(0, lastIndex1);
			int lastIndex2 = parentPath.lastIndexOf("/");

			if (lastIndex2 >= 0) {
				lastfolderName = parentPath.substring(lastIndex2 + 1);
			}

		}
		return lastfolderName;
	}

	/**
	 * Lists images newest DATE_ADDED first, keeping only those whose parent folder equals
	 * folderName, or all of them when folderName equals allText. Package-private because
	 * FolderPhotoRunnableA and FolderPhotoRunnableB call it too; an exception ends the loop and
	 * returns the images collected so far.
	 */
	final ArrayList<ViewImageInfo> getGalleryPhotos(String folderName) {
		ArrayList<ViewImageInfo> galleryList = new ArrayList<ViewImageInfo>();

		Cursor imageCursor = null;
		try {
			final String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DATE_ADDED };
			final String orderBy = MediaStore.Images.Media.DATE_ADDED+ " DESC";

			imageCursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);
			if (imageCursor != null && imageCursor.getCount() > 0) {

				while (imageCursor.moveToNext()) {
					int dataColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
					int orientationColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
				
				String image_path = imageCursor.getString(dataColumnIndex);
				
				if(image_path==null) {
					continue;
				}
				
				String lastFolderName = getLastFolderName(image_path);
				
				if(!folderName.equals(allText)) {
					if(lastFolderName==null || !lastFolderName.equals(folderName)) {
						continue;
					}
				}
				
				
				ViewImageInfo imageInfo = mAdapter.new ViewImageInfo();
				imageInfo.mImagePath = image_path;
				imageInfo.mDataId = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
				
					// A null or non-numeric orientation makes parseInt throw; the image then keeps
					// the orientation value it was created with.
					try {
						String orientationString = imageCursor.getString(orientationColumnIndex);
						imageInfo.orientation = Integer.parseInt(orientationString);
					} catch(Exception ex) {
						
					}
			
					// Added outside the inner try, so an image whose orientation fails to parse is
					// still listed.
					galleryList.add(imageInfo);
				}
			}

			if (imageCursor != null) {
				imageCursor.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// return image list
		return galleryList;
	}

	@Override
	public void onBackPressed() {
		// The folder list's visibility tells which screen is showing: hidden means the grid is
		// open, so back returns to the list instead of closing.
		if (listGridView != null && listGridView.getVisibility() != View.VISIBLE) {
			int messageId = resMgr.getStringId("fsp_imagePickerTitle");
			if (messageId >= 0) {
				txtTitle.setText(getResources().getString(messageId));
			} else {
				txtTitle.setText("앨범");
			}
			// INVISIBLE hides OK on the folder list while keeping its space in the layout.
			btnOk.setVisibility(View.INVISIBLE);
			int cancelId = resMgr.getStringId("fsp_imagePickerClose");
			if (cancelId >= 0) {
				btnCancel.setText(getResources().getString(cancelId));
			} else {
				btnCancel.setText("CLOSE");
			}
			listGridView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
		} else {
			// Both adapters are emptied before the screen finishes with a cancelled result.
			mAdapter.clear();
			mListAdapter.clear();

			setResult(RESULT_CANCELED);

			finish();
		}
	}
}
