/*
 * Backs a list of image folders, where each ViewImageListInfo row shows the folder name, its image
 * count in parentheses and the thumbnail of its first image. Thumbnails come from an LRU memory
 * cache keyed by that image's MediaStore id. When a thumbnail is missing, LoadImage fetches it on
 * a single-thread executor and caches it. Each row view gets the one click listener given to
 * setOnSelectEvent, so that call must come before rows are bound. addAll copies rows into the
 * adapter's own list, and clear stops loads and nulls the list and cache.
 */
package com.sz.fspmobile.api.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sz.fspmobile.util.ResourceHelper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageFolderAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private LruCache<String, RecyclingBitmapDrawable> mMemoryCache;
	protected ArrayList<ViewImageListInfo> mData = new ArrayList<>();
	private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private View.OnClickListener mImageOnEvent = null;
	private ResourceHelper resMgr = null;
	
	public ImageFolderAdapter(Context context) {
		mContext = context;
		// Same sizing as ImageAdapter: one sixteenth of the heap limit, counted in bitmap bytes.
		final int memClass = (int) Runtime.getRuntime().maxMemory() / 16;		
		mMemoryCache = new LruCache<String, RecyclingBitmapDrawable>(memClass) {			
			@Override
			protected int sizeOf(String key, RecyclingBitmapDrawable value) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					return value.getBitmap().getByteCount();
				}					
				return value.getBitmap().getRowBytes() * value.getBitmap().getHeight();			
			}			
			@Override
			protected void entryRemoved(boolean evicted, String key, RecyclingBitmapDrawable oldValue, RecyclingBitmapDrawable newValue) {
			    super.entryRemoved(evicted, key, oldValue, newValue);
			    // Unmarks every removed or replaced drawable, pairing with setIsCached(true) in
			    // addBitmapToMemoryCache.
			    oldValue.setIsCached(false);
			}
		};
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		resMgr = new ResourceHelper("fsp", mContext);
	}	

	@Override
	public int getCount() {
		// Unlike ImageAdapter.getCount, there is no null check on mData here.
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(resMgr.getLayoutId("api_image_picker_list"), null);
            holder.mImgMain = (RecyclingImageView) convertView.findViewById(resMgr.getItemId("imgThumb"));
            holder.name = (TextView) convertView.findViewById(resMgr.getItemId("txtForderName"));
            holder.count = (TextView) convertView.findViewById(resMgr.getItemId("txtImageCnt"));
            convertView.setTag(holder);
        }
        else {
        	holder = (ViewHolder) convertView.getTag();
        }
		
		try {
			ViewImageListInfo item = (ViewImageListInfo) getItem(position);

			RecyclingBitmapDrawable bitmapDrawable = getBitmapFromMemCache(String.valueOf(item.mFirstImageDataId));
			// The tag records the row this recycled view is bound to; LoadImage drops a result
			// for any other row.
			holder.mImgMain.setTag(position);
			if (bitmapDrawable == null) {
				// The view is not blanked here, so it keeps whatever drawable it held until this
				// load calls setImageDrawable.
				new LoadImage().executeOnExecutor(mExecutor, holder.mImgMain, item.mFirstImageDataId, position);
			}
			else {
				holder.mImgMain.setImageDrawable(bitmapDrawable);
			}
			// Stores the bound row in the holder, which is the view's tag, so the shared click
			// listener can find which folder was tapped.
			holder.position = position;
			holder.name.setText(item.mFolderName);
			// The count is shown in parentheses; for example, a folder of 12 images shows "(12)".
			holder.count.setText("(" + item.mCount + ")");

			convertView.setOnClickListener(mImageOnEvent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	public void clear() {
		// Stops queued and running loads, as ImageAdapter.clear does, before the cache is dropped.
		while (mExecutor.isTerminated() == false) {
			mExecutor.shutdownNow();
		}
		mData.clear();
		mData = null;
		mMemoryCache.evictAll();
		mMemoryCache = null;
	}

	public void addAll(ArrayList<ViewImageListInfo> data) {
		try {
			// The rows are copied into the adapter's list rather than kept by reference; a null
			// argument makes addAll throw, which is caught and printed, leaving the list empty.
			mData.clear();						
			mData.addAll(data);
			// Emptying the cache makes thumbnails reload on the next bind.
			mMemoryCache.evictAll();
			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setOnSelectEvent(View.OnClickListener listener) {
        mImageOnEvent = listener;
	}	
	
	/**
	 * Parameters are view, data id and position. Unlike ImageAdapter, no rotation is applied.
	 */
	class LoadImage extends AsyncTask<Object, Void, RecyclingBitmapDrawable> {
		
		private RecyclingImageView mainImage = null;
		private int position = -1;
		
		@Override
		protected RecyclingBitmapDrawable doInBackground(Object... params) {
			mainImage = (RecyclingImageView) params[0];
			// Unboxing casts: the id and position params must be Integer objects.
			int dataId = (int) params[1];
			position = (int) params[2];
			Bitmap thumbImage = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), dataId, MediaStore.Images.Thumbnails.MINI_KIND, null);
			RecyclingBitmapDrawable bitmapDrawable = new RecyclingBitmapDrawable(mContext.getResources(), thumbImage);
			// Only non-null thumbnails are cached, but a drawable is returned either way.
			if (thumbImage != null) {
				addBitmapToMemoryCache(String.valueOf(dataId), bitmapDrawable);
			}
			return bitmapDrawable;
		}

		@Override
		protected void onPostExecute(RecyclingBitmapDrawable result) {
            // Sets the result only if the view is still bound to this task's row; for example, a
            // view moved on to row 7 drops a late row-2 thumbnail.
            if (result != null && mainImage != null && position == (int) mainImage.getTag()) {
                mainImage.setImageDrawable(result);
            }
		}		
	}
	
	private void addBitmapToMemoryCache(String key, RecyclingBitmapDrawable bitmap) {
		if (key != null && bitmap != null) {
			// The first drawable stored for a key stays; a later duplicate is not cached.
			if (getBitmapFromMemCache(key) == null) {
				bitmap.setIsCached(true);
				mMemoryCache.put(key, bitmap);
			}
		}
	}

	private RecyclingBitmapDrawable getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}
	
	/**
	 * Row data: mFirstImageDataId supplies both the cache key and the thumbnail lookup, and mCount
	 * is shown next to the folder name.
	 */
	class ViewImageListInfo {
		String mFirstImagePath;
		String mFolderName;
		int mFirstImageDataId;
		int mCount = 0;
	}
	
	public class ViewHolder {
		RecyclingImageView mImgMain;
		TextView name;
		TextView count;
		int position;
	}
}
