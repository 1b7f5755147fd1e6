/*
 * Backs a grid of selectable image thumbnails. getView binds each ViewImageInfo row to a recycled
 * view holder and shows the thumbnail from an in-memory LRU cache when it is present. Otherwise it
 * queues a LoadImage task on a single-thread executor, which fetches the MediaStore mini
 * thumbnail, rotates it by the row's orientation and caches it. Tapping a row flips both the
 * overlay's visibility and the item's mSelected flag, and getSelected collects the flagged items.
 * addAll swaps in a new list and empties the cache, while clear stops the executor and nulls both
 * the list and the cache.
 */
package com.sz.fspmobile.api.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sz.fspmobile.util.ResourceHelper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("InflateParams")
public class ImageAdapter extends BaseAdapter {

	protected ArrayList<ViewImageInfo> mData = new ArrayList<>();
	private LayoutInflater mInflater;
	private Context mContext;
	private LruCache<String, RecyclingBitmapDrawable> mMemoryCache;		
	private ResourceHelper resMgr = null;
	private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
		
	public ImageAdapter(Context context) {
		mContext = context;
		// Capacity is one sixteenth of the heap limit, counted in bytes because sizeOf returns
		// bitmap byte counts; for example, a 256 MB limit gives a 16 MB cache.
		final int memClass = (int) Runtime.getRuntime().maxMemory() / 16;		
		mMemoryCache = new LruCache<String, RecyclingBitmapDrawable>(memClass) {
			@Override
			protected int sizeOf(String key, RecyclingBitmapDrawable value) {
				// From API 12 the byte count comes from getByteCount; older releases compute the
				// same figure as row bytes times height.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
						return value.getBitmap().getByteCount();
				}					
				return value.getBitmap().getRowBytes() * value.getBitmap().getHeight();
			}
			@Override
			protected void entryRemoved(boolean evicted, String key, RecyclingBitmapDrawable oldValue, RecyclingBitmapDrawable newValue) {
			    super.entryRemoved(evicted, key, oldValue, newValue);
			    // Marks every removed or replaced drawable as no longer cached, the counterpart of
			    // setIsCached(true) in addBitmapToMemoryCache.
			    oldValue.setIsCached(false);
			}
		};
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		resMgr = new ResourceHelper("fsp", mContext);
	}	

	@Override
	public int getCount() {
		// mData is null after clear, so the count drops to zero there.
		if (mData == null) {
			return 0;
		} 		
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		if (mData != null) {
			return mData.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// getItem returns null only when the list has been cleared; the recycled view, which may
		// be null, is then returned unchanged.
		ViewImageInfo item = (ViewImageInfo) getItem(position);
		
		if (item == null) {
			return convertView;
		}
		
		ViewHolder holder = null;
		
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(resMgr.getLayoutId("api_image_picker_detail"), null);
			holder.thumbImage = (RecyclingImageView) convertView.findViewById(resMgr.getItemId("thumbImage"));
			holder.thumbImageOverlay = (ImageView) convertView.findViewById(resMgr.getItemId("thumbImageOverlay"));
			convertView.setTag(holder);
        }
        else {
        	holder = (ViewHolder) convertView.getTag();
        }		
		
		int dataId = 0;
		
		try {
			// The position tag lets LoadImage.onPostExecute check that this view still shows the
			// same row before it sets a late result.
			holder.thumbImage.setTag(position);
			
			// 이미지 관련 가져오기
			dataId = item.mDataId;

			// The cache key is the MediaStore id as text; for example, id 1234 maps to "1234".
			RecyclingBitmapDrawable bitmapDrawable = getBitmapFromMemCache(String.valueOf(dataId));
			
			if (bitmapDrawable == null) {
				// Blanks the view so that a recycled view does not show the previous row's
				// thumbnail while the load runs.
				holder.thumbImage.setImageDrawable(null);
				// The argument order must match the params indices read in
				// LoadImage.doInBackground: view, id, orientation, position, context.
				new LoadImage().executeOnExecutor(mExecutor, holder.thumbImage, item.mDataId, item.orientation, position, mContext);
			} else {
				holder.thumbImage.setImageDrawable(bitmapDrawable);
			}			
			
			// The overlay is reset from mSelected on every bind, so recycled views show the
			// correct selection.
			if (item.mSelected) {
				holder.thumbImageOverlay.setVisibility(View.VISIBLE);
			} else {
				holder.thumbImageOverlay.setVisibility(View.INVISIBLE);
			}

			// The click updates the overlay on the tapped view and the item's flag together, so
			// the two stay in step without notifyDataSetChanged.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageView overlay = (ImageView) v.findViewById(resMgr.getItemId("thumbImageOverlay"));
					if (overlay.getVisibility() == View.VISIBLE) {
						overlay.setVisibility(View.INVISIBLE);
					} else {
						overlay.setVisibility(View.VISIBLE);
					}
					changeSelection(position);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		return convertView;
	}

	public void changeSelection(int position) {
		ViewImageInfo item = (ViewImageInfo) getItem(position);
		// There is no null check here, so the position must be valid in a non-null list.
		item.mSelected = !item.mSelected;
	}	

	class LoadImage extends AsyncTask<Object, Void, RecyclingBitmapDrawable> {
		
		private RecyclingImageView mainImage = null;
		private int position = -1;
		
		@Override
		protected RecyclingBitmapDrawable doInBackground(Object... params) {
			mainImage = (RecyclingImageView) params[0];
			// Unboxing casts: these params must be Integer objects.
			int dataId = (int) params[1];
			int orientation = (int) params[2];
			position = (int) params[3];
			// The context param is read, but the thumbnail and the resources come from the
			// adapter's mContext.
			Context context = (Context) params[4];
			Bitmap thumbImage = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), dataId, MediaStore.Images.Thumbnails.MINI_KIND, null);
			thumbImage = orientBitmap(thumbImage, orientation);
			RecyclingBitmapDrawable bitmapDrawable = new RecyclingBitmapDrawable(mContext.getResources(), thumbImage);
			// A drawable is returned even when the thumbnail is null; only non-null thumbnails are
			// cached.
			if (thumbImage != null) {
				addBitmapToMemoryCache(String.valueOf(dataId), bitmapDrawable);
			}
			return bitmapDrawable;
		}
		
		@Override
		protected void onPostExecute(RecyclingBitmapDrawable result) {
			if (result == null || mainImage == null) {
				mainImage.setVisibility(View.INVISIBLE);
			} else {				
				// Applies the result only if the view's tag still equals this task's row; for
				// example, a view recycled from row 3 to row 20 carries tag 20, so a late row-3
				// result is dropped.
				if (position == (int)mainImage.getTag()) {					
					mainImage.setVisibility(View.VISIBLE);
					mainImage.setImageDrawable(result);
				}
			}
		}		
	}
	
	public void clear() {
		// shutdownNow interrupts the running load and discards queued ones; the loop repeats until
		// the executor reports that it has terminated.
		while (mExecutor.isTerminated() ==  false) {		
			mExecutor.shutdownNow();
		}
		mData.clear();
		mData = null;
		mMemoryCache.evictAll();
		mMemoryCache = null;
	}

	public void addAll(ArrayList<ViewImageInfo> data) {
		try {
			if (mData != null) {
				mData.clear();			
				mData = null;
			}
			
			// Emptying the cache makes every thumbnail reload on the next getView; the caller's
			// list is kept by reference.
			mMemoryCache.evictAll();
			mData = data;	
			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ArrayList<ViewImageInfo> getSelected() {
		ArrayList<ViewImageInfo> selected = new ArrayList<ViewImageInfo>();
		// This reads mData directly, so it needs the list that clear sets to null.
		for (int i = 0; i < mData.size(); i++) {
			if (mData.get(i).mSelected) {
				selected.add(mData.get(i));
			}
		}
		return selected;
	}

	private void addBitmapToMemoryCache(String key, RecyclingBitmapDrawable bitmap) {
		if (key != null && bitmap != null) {
			// The first drawable stored for a key stays; a later load of the same id is not
			// cached.
			if (getBitmapFromMemCache(key) == null) {
				bitmap.setIsCached(true);
				mMemoryCache.put(key, bitmap);
			}
		}
	}

	private RecyclingBitmapDrawable getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}
	
	static class ViewHolder {  
		RecyclingImageView thumbImage;
		ImageView thumbImageOverlay;
    }
	
	/**
	 * 이미지 방향 돌리기
	 */
	public static Bitmap orientBitmap(Bitmap bitmap, int degrees) {
		if (bitmap == null) {
			return null;
		}
		Matrix m = new Matrix();
		// For 90 and 270 degrees the width and height are swapped before halving; for example, a
		// 96x64 bitmap at 90 degrees rotates about (32, 48).
		int centerX = bitmap.getWidth();
		int centerY = bitmap.getHeight();
		if (degrees == 90 || degrees == 270) {
			centerX = bitmap.getHeight();
			centerY = bitmap.getWidth();
		}
		switch(degrees) {
		case 90:
			m.setRotate(90, centerX / 2f, centerY / 2f);
			break;
		case 180:
			m.setRotate(180, centerX / 2f, centerY / 2f);
			break;
		case 270:			
			m.setRotate(270, centerX / 2f, centerY / 2f);
			break;
		// Any other value, including 0, returns the same bitmap object with no copy.
		default:
			return bitmap;
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}
	
	/**
	 * Row data: mDataId is the MediaStore image id, used both as the cache key and for the
	 * thumbnail lookup, and orientation in degrees goes to orientBitmap.
	 */
	class ViewImageInfo {
		boolean mSelected = false;
		String mImagePath;
		int mDataId;
		int orientation;
	}
}
