/*
 * Bridges web calls to the camera, the gallery and the crop screen, and returns an image either as
 * a saved file URL or as a Base64 string. execute copies the options into fields and then
 * dispatches. getPicture and getPictureFromAlbum launch an activity and return NO_RESULT with the
 * callback kept open. onActivityResult then finishes through resultPictureData or resultAlbumData,
 * optionally after a delayed crop activity. Both feed makeResultData, which decodes, scales,
 * rotates, and either sends Base64 or writes a file under the image folder with copied EXIF. Every
 * option lives in a field, so each execute call overwrites the last one's settings and one request
 * must finish before the next starts.
 */
package com.sz.fspmobile.api;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.sz.fspmobile.api.base.BaseFSPApi;
import com.sz.fspmobile.api.spec.FSPResult;
import com.sz.fspmobile.api.spec.FSPResult.ErrorCode;
import com.sz.fspmobile.util.AppDataUtility;
import com.sz.fspmobile.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 카메라 정보를 이용합니다. 
 *
 */
public class CameraApi extends BaseFSPApi {
	
	/**
	 * Cropping runs only when the "crop" option equals this value exactly; the comparison is
	 * case-sensitive.
	 */
	private static final String CROP_TYPE_TRUE = "YES";
	/**
	 * With "F", makeResultData writes a file and answers with its file URL.
	 */
	protected static final String RETURN_TYPE_FILE = "F";
	/**
	 * With "D", the picture is answered as a Base64 string through sendPictureByString and no file
	 * is written.
	 */
	protected static final String RETURN_TYPE_DATA = "D";
	protected static final String SAVE_TYPE_JPEG = "JPEG";
	protected static final String SAVE_TYPE_PNG = "PNG";
	
	/**
	 * Callback of the latest execute call; every asynchronous result and error sent from
	 * onActivityResult goes to it.
	 */
	protected String callbackName = null;
	/**
	 * Passed to Bitmap.compress; execute turns a missing or zero value into 100.
	 */
	protected int quality = 0;
	/**
	 * Zero means that side is free; createScaledBitmap derives it from the source ratio.
	 */
	protected int targetWidth = 0;
	protected int targetHeight = 0;
	protected String returnType;
	protected String saveType;
	/**
	 * Set per request from the "fileName" option; createFileName and createPictureFile may fill it
	 * or append an extension.
	 */
	private String fileName;
	/**
	 * When true, the source gallery entry is deleted after the result is made, but only if its
	 * media id is known.
	 */
	protected boolean isDeleteFile = false;
	/**
	 * When false, makeResultData answers with the source path and never decodes, scales or
	 * rewrites the image.
	 */
	protected boolean isResizeFile = true;

	private String crop;
	private int cropWidth;
	private int cropHeight;
	/**
	 * URI handed to the crop activity, which is also its output; it is the fallback when the crop
	 * result intent is null.
	 */
	private Uri imgUri = null;
	
	
	/**
	 * {id, path} of the newest gallery image before the camera starts; resultPictureData then
	 * looks only at higher ids to find the new photo.
	 */
	private String[] lastImage = null;
	
	
	/**
	 * Returns the synchronous answer; camera and album calls answer later through sendAsyncResult
	 * with the stored callback name.
	 */
	@Override
	public FSPResult execute(String methodName, JSONArray args, String callbackName) {

		this.callbackName = callbackName;
		FSPResult result = null;

		try {

			// Only the first element of args is read, and all options come from that one object.
			JSONObject jsonObj = args.getJSONObject(0);

			this.quality = JsonHelper.getJsonInt(jsonObj, "quality");
			if (this.quality == 0) {
				this.quality = 100;
			}

			this.targetHeight = JsonHelper.getJsonInt(jsonObj, "targetHeight");
			this.targetWidth = JsonHelper.getJsonInt(jsonObj, "targetWidth");

			this.returnType = JsonHelper.getJsonString(jsonObj, "returnType");
			if (this.returnType == null || this.returnType.equals("")) {
				this.returnType = RETURN_TYPE_FILE;
			}

			this.saveType = JsonHelper.getJsonString(jsonObj, "saveType");
			if (this.saveType == null || this.saveType.equals("")) {
				this.saveType = SAVE_TYPE_JPEG;
			}

			// The flag is upper-cased first, so "y" or "Y" turns deletion on; resizing stays on
			// unless the value is "n" or "N".
			this.isDeleteFile = JsonHelper.getJsonString(jsonObj, "deleteFile").toUpperCase().equals("Y");
			this.isResizeFile = !JsonHelper.getJsonString(jsonObj, "resizeFile").toUpperCase().equals("N");

			
			// Read for every method but used only by onActivityResult when deciding whether to
			// launch the crop screen.
			this.crop = JsonHelper.getJsonString(jsonObj, "crop");
			this.cropWidth = JsonHelper.getJsonInt(jsonObj, "cropWidth");
			this.cropHeight = JsonHelper.getJsonInt(jsonObj, "cropHeight");
			
			if (methodName.equals("getPicture")) {

				result = getPicture(jsonObj);

			} else if (methodName.equals("getPictureFromAlbum")) {

				result = getPictureFromAlbum(jsonObj);

			} else if (methodName.equals("getByteString")) {

				result = getByteString(jsonObj);

			} else {

				result = new FSPResult(ErrorCode.INVALID_METHOD);
			}

		} catch (JSONException e) {

			// JSON parsing problems are reported as JSON_ERROR; any other exception becomes ERROR
			// with its message.
			this.logger.writeException("CameraApi", e);

			result = new FSPResult(ErrorCode.JSON_ERROR, e.getMessage());

		} catch (Exception e) {

			this.logger.writeException("CameraApi", e);

			result = new FSPResult(ErrorCode.ERROR, e.getMessage());
		}

		return result;
	}
	/**
	 * Synchronously reads the image at the URI given as "fileName", scales it to the target size
	 * and returns it as Base64 JPEG, ignoring saveType.
	 */
	protected FSPResult getByteString(JSONObject jsonObj) throws Exception {
		
		FSPResult result = null;

		String fileName = JsonHelper.getJsonString(jsonObj, "fileName");

		Activity parent = getActivity();

		try {
		
			Uri originalUri = Uri.parse(fileName);
			ContentResolver cr = parent.getContentResolver();
			Bitmap photo = null;

			if (originalUri != null) {
				photo = BitmapFactory.decodeStream(cr.openInputStream(originalUri));

				photo = this.createScaledBitmap(photo, null);

				ByteArrayOutputStream blob = new ByteArrayOutputStream();

				// The result is only set when compression succeeds; otherwise this method returns
				// null.
				if (photo.compress(CompressFormat.JPEG, this.quality, blob)) {

					byte[] byteArray = blob.toByteArray();
					String imageStr = Base64.encodeBytes(byteArray);

					result = new FSPResult(ErrorCode.OK, imageStr);

					blob = null;
					byteArray = null;
				}

				blob = null;
				// The bitmap is recycled right away to free pixel memory before the next large
				// decode.
				photo.recycle();
				photo = null;
				System.gc();
			} else {
				result = new FSPResult(ErrorCode.ERROR,"fileName is invalid.");
			}
		} catch (Exception e) {
			result = new FSPResult(ErrorCode.ERROR,e.getMessage());
		}
		
		return result;

	}

	/**
	 * Result codes for this request arrive in onActivityResult under FSP_API_CAMERA_GETPICTURE.
	 */
	protected FSPResult getPicture(JSONObject args) throws Exception {

		this.fileName = JsonHelper.getJsonString(args, "fileName");
		// Must run after fileName is read, because it only names the file when none was given and
		// a target size is set.
		createFileName();

		// Taken before the camera starts, so that the picture saved by the camera is the image
		// whose id is above this one.
		lastImage = getLastImagePath(null);

		// A specific built-in camera app is preferred; if none matches, a plain capture intent
		// lets the system pick one.
		if (!findDefaultCamera()) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(this, intent, FSP_API_CAMERA_GETPICTURE);
		}

		// NO_RESULT with keepCallback tells the caller to keep the page's callback open until
		// sendAsyncResult delivers the picture.
		FSPResult result = new FSPResult(ErrorCode.NO_RESULT);
		result.setKeepCallback(true);
		return result;
	}

	/**
	 * Launches the first capture activity whose package name contains either of two fixed
	 * substrings and also "camera", returning true once started. It returns false so that
	 * getPicture starts an unbound intent instead.
	 */
	private boolean findDefaultCamera() {

		final Intent tmpIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(tmpIntent, 0);

		for (ResolveInfo info : list) {

			if (info.activityInfo.packageName.indexOf("android") != -1 || info.activityInfo.packageName.indexOf("pantech") != -1) {

				if (info.activityInfo.packageName.indexOf("camera") != -1) {

					final ComponentName name = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);

					Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					i.setComponent(name);

					startActivityForResult(this, i, FSP_API_CAMERA_GETPICTURE);

					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Opens a chooser for any openable image; the pick comes back under
	 * FSP_API_CAMERA_GETPICTURE_ALBUM.
	 */
	protected FSPResult getPictureFromAlbum(JSONObject args) throws Exception {

		this.fileName = JsonHelper.getJsonString(args, "fileName");
		createFileName();

		Intent intent = new Intent();
		intent.setType("image/*");

		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		startActivityForResult(this, Intent.createChooser(intent,new String("FSPmobile Get Picture")), FSP_API_CAMERA_GETPICTURE_ALBUM);

		FSPResult result = new FSPResult(ErrorCode.NO_RESULT);
		result.setKeepCallback(true);
		return result;
	}
	
	 /**
	  * Routes four request codes: the two crop results, the camera result and the album result.
	  * Cancelled or other non-OK codes are sent as errors to the stored callback.
	  */
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    	super.onActivityResult(requestCode, resultCode, intent);

			if (requestCode == FSP_API_CAMERA_CROP_PICTURE) {
				switch (resultCode) {

					case Activity.RESULT_OK :
						
						// A crop screen may return no intent; imgUri, which was also the crop
						// output, then names the cropped image.
						resultPictureData(intent == null ? imgUri : intent.getData(),intent);
						break;

					case Activity.RESULT_CANCELED :
						sendErrorToWeb("cancelled.");
						break;

					default :
						sendErrorToWeb("not complete.");
			}
		} else if (requestCode == FSP_API_CAMERA_CROP_ALBUM) {
			switch (resultCode) {

			case Activity.RESULT_OK :
				resultAlbumData(intent == null ? imgUri : intent.getData());
				break;

			case Activity.RESULT_CANCELED :
				sendErrorToWeb("cancelled.");
	           break;

			default :
				sendErrorToWeb("not complete.");
			}

		} else if (requestCode == FSP_API_CAMERA_GETPICTURE) {
	           //getPicture
	           switch (resultCode) {
	                   case Activity.RESULT_OK :
	                           try {
	                                   // A null URI means the camera returned only a small
	                                   // thumbnail in the "data" extra instead of a saved file.
	                                   final Uri capturedImageUri = intent.getData(); // 캡쳐 imgae uri 생성

	                                   // The crop screen is started after 500 ms on a Timer, and
	                                   // its result returns as FSP_API_CAMERA_CROP_PICTURE.
	                                   if(crop.equals(CROP_TYPE_TRUE) && capturedImageUri != null){
	                                           // 0.5초뒤에 crop 화면 호출
	                                          TimerTask tt = new TimerTask () {
	                                                  public void run () {
	                                                           imgUri = capturedImageUri;
	                                                           startCropImageActivity(capturedImageUri, FSP_API_CAMERA_CROP_PICTURE);  // trim crop activity 호출
	                                                  }
	                                          };
	                                          new Timer().schedule(tt, 500);

	                                   }else {

	                                           if (capturedImageUri == null) {
	                                                   Bundle extras = intent.getExtras();
	                                                   Bitmap photo = (Bitmap) extras.get("data");
	                                                   // The thumbnail is used directly, with no file path,
	                                                   // no media id and -1 so that no rotation is applied.
	                                                   makeResultData(photo,null, null, -1);
	                                           } else {
	                                                           resultPictureData(capturedImageUri,intent);
	                                           }
	                                   }
	                           }
	                           catch (Exception e) {
	                                   logger.writeException("CameraApi", e);
	                                   sendErrorToWeb("occurs error : " + e.getMessage());
	                           }
	                   break;

	                   case Activity.RESULT_CANCELED :
	                           sendErrorToWeb("cancelled.");
	                   break;

	                   default :
	                           sendErrorToWeb("not complete.");
	           }
		} else if (requestCode == FSP_API_CAMERA_GETPICTURE_ALBUM) {
		     //getPictureFromAlbum
		     switch (resultCode) {
		             case Activity.RESULT_OK:
		                     try {
		                             final Uri uri = intent.getData();

		                             // Same delayed crop step as for the camera; the cropped
		                             // result returns as FSP_API_CAMERA_CROP_ALBUM.
		                             if(crop.equals(CROP_TYPE_TRUE) && uri !=null){

		                                     // 0.5초뒤에 crop 화면 호출
		                                    TimerTask tt = new TimerTask () {
		                                            public void run () {
		                                                     imgUri = uri;
		                                                     startCropImageActivity(uri, FSP_API_CAMERA_CROP_ALBUM);  // trim crop activity 호출
		                                            }
		                                    };
		                                    new Timer().schedule(tt, 500);

		                             } else {
		                                             // Without cropping, the picked URI is resolved to a
		                                             // path and id and processed at once.
		                                             resultAlbumData(uri);
		                             }
		                     }catch (Exception e) {
		                             sendErrorToWeb("occurs error : " + e.getMessage());
		                     }
		             break;

		             case Activity.RESULT_CANCELED :
		                     sendErrorToWeb("cancelled.");
		             break;

		             default :
		                     sendErrorToWeb("not complete.");
		     }
		}
	}

	/**
	 * Encodes PNG only when type is exactly "PNG", otherwise JPEG. The result is sent to the
	 * callback only when compression succeeds.
	 */
	protected void sendPictureByString(Bitmap bitmap, String type) throws Exception {

		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		boolean isComplete = false;

		if (type.equals(SAVE_TYPE_PNG)) {

			isComplete = bitmap.compress(CompressFormat.PNG, this.quality, blob);

		} else {

			isComplete = bitmap.compress(CompressFormat.JPEG, this.quality, blob);
		}

		if (isComplete) {
			byte[] byteArray = blob.toByteArray();
			String imageStr = Base64.encodeBytes(byteArray);

			FSPResult result = new FSPResult(ErrorCode.OK, imageStr);
			sendAsyncResult(this.callbackName, result);

			blob = null;
			byteArray = null;
		}
		blob = null;
	}

	protected void sendErrorToWeb(String message) {

		FSPResult result = new FSPResult(ErrorCode.ERROR, message);
		sendAsyncResult(this.callbackName, result);
	}

	/**
	 * Assigns "fsp_" plus a yyyyMMddHHmmss timestamp and ".png" or ".jpg" only when no name was
	 * given and a target size is set. Otherwise createPictureFile names the file later.
	 */
	private void createFileName() {
		if ((this.fileName == null || this.fileName.equals(""))
				&& (this.targetHeight > 0 || this.targetWidth > 0)) {

			this.fileName = "fsp_"+AppDataUtility.getDateTimeString("yyyyMMddHHmmss")
					+ (this.saveType.equals(SAVE_TYPE_PNG) ? ".png" : ".jpg");
		}
	}
	
	/**
	 * The name gets the extension for saveType unless it already ends with it in lower or upper
	 * case. For example "photo" with JPEG becomes "photo.jpg", and "a.png" with JPEG becomes
	 * "a.png.jpg".
	 */
	protected File createPictureFile(String saveType) {

		File tmpFile = null;
		if (this.fileName == null || this.fileName.equals("")) {
			this.fileName = "fsp_"+AppDataUtility.getDateTimeString("yyyyMMddHHmmss")
					+ (this.saveType.equals(SAVE_TYPE_PNG) ? ".png" : ".jpg");
		}		
		if (saveType != null && saveType.equals(SAVE_TYPE_PNG)) {
			if (!this.fileName.endsWith(".png") && !this.fileName.endsWith(".PNG")) {
				
				this.fileName = this.fileName + ".png";
			}
		} else {
			if (!this.fileName.endsWith(".jpg") && !this.fileName.endsWith(".JPG")) {
				
				this.fileName = this.fileName + ".jpg";
			}
		}
		
		String baseFolder = getImageFilePath(getActivity()) + "/";
		tmpFile = new File(baseFolder + fileName);

		// Names such as "../x.jpg" resolve outside the image folder and are refused before
		// anything is written.
		if (!isInsideFolder(new File(baseFolder), tmpFile)) {
			throw new IllegalArgumentException("fileName is invalid.");
		}

		return tmpFile;
	}

	/**
	 * Both paths are made canonical, so "." and ".." parts are resolved before comparing. If
	 * canonicalization fails, the file counts as outside.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			// The trailing separator keeps "/img2/x" from passing as inside "/img".
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Fits the bitmap to targetWidth and targetHeight while keeping the source ratio, and returns
	 * it unchanged when neither is set. For a 4000x3000 source and an 800x800 target, srcRatio
	 * 1.33 exceeds 1, so the height becomes 800*3000/4000 = 600, giving 800x600.
	 */
	protected Bitmap createScaledBitmap(Bitmap bitmap, String fileName) {

		int newWidth = this.targetWidth;
        int newHeight = this.targetHeight;

        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();

        if (newWidth > 0 || newHeight > 0) {

			if (newWidth > 0 && newHeight <= 0) {
	           // With only a width of 800 on 4000x3000, the height becomes 3000*800/4000 = 600;
	           // integer division truncates.
	           newHeight = (srcHeight * newWidth / srcWidth);
			} else if (newHeight > 0 && newWidth <= 0) {
				newWidth = (srcWidth * newHeight / srcHeight);
			} else { 
				double targetRatio = (double)newWidth / (double)newHeight; 
				double srcRatio = (double)srcWidth / (double)srcHeight;
				// 원본 비율에 맞춰 한쪽 크기를 조정합니다.
				if (srcRatio > targetRatio){
					newHeight = (newWidth * srcHeight / srcWidth);
				} else if (srcRatio < targetRatio) {
					newWidth = (newHeight * srcWidth / srcHeight);
				}
			}
			// When the ratios are equal, both targets are kept as given.
			return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
		}

		return bitmap;
	}


	/**
	 * Gives 4 when no target size is set. Otherwise it reads only the image bounds and divides the
	 * longer source side by the longer target side. For example, 4000x3000 with an 800x600 target
	 * gives 4000/800 = 5, and a source no larger than the target gives 1.
	 */
	protected int getBitmapOptionsSampleSize(Uri originalUri, int width, int height) {

		int insampleSize = 4;

		if (width > 0 || height > 0) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the dimensions are decoded here, so no pixel memory is allocated for this
			// probe.
			options.inJustDecodeBounds = true;

			try {
				InputStream in = getActivity().getContentResolver().openInputStream(originalUri);
				BitmapFactory.decodeStream(in, null, options);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			int sourceSize = options.outHeight < options.outWidth ? options.outWidth : options.outHeight;
			int newSize = height < width ? width : height;

			if (sourceSize > newSize) {
				insampleSize = sourceSize / newSize;
			} else {
				insampleSize = 1;
			}
		}
		return insampleSize;
	}

    /**
     * Returns {id, path} of the newest external image by descending _ID, or null if there is none.
     * With an id, only images with a larger _ID count.
     */
    private String[] getLastImagePath(String id) {

        final String[] imageColumns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
        String condition = null;
        String[] conditionArgs = null;

        if (id != null && !id.equals("")) {
            condition = MediaStore.Images.Media._ID + "> ?";
            conditionArgs = new String[]{id};
        }

        ContentResolver cr = getActivity().getContentResolver();
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, condition, conditionArgs, MediaStore.Images.Media._ID + " DESC");

        String[] imageInf = null;

        if(cursor.moveToNext()){
            int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            imageInf = new String[]{Long.toString(imageId), path};
        }
        cursor.close();

        return imageInf;
    }
	
   /**
    * Returns {id, path}, with either entry possibly null. First the URI itself is queried for DATA
    * and _ID.
    */
   private static String[] getAlbumInfo(Uri uri, Activity activity) {
		int sdkVersion = Build.VERSION.SDK_INT;
		Cursor cursor = null;
		try {

			boolean above19 = (sdkVersion >= Build.VERSION_CODES.KITKAT);
			String[] proj = {MediaStore.Images.Media.DATA,
							MediaStore.Images.Media._ID};

			cursor = activity.getContentResolver().query(uri, proj, null, null, null);
			if(cursor.moveToNext()){
				int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
				String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				if(path != null){
					return new String[]{Long.toString(imageId), path};
				}
			}


			// On KitKat and later, a document URI with no path from the direct query falls through
			// to a lookup in the images table. Anything else gives {null, null}.
			if (above19) {
				if (DocumentsContract.isDocumentUri(activity, uri)) {
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				} else {
					return new String[]{null, null};
				}
			} else {
				return new String[]{null, null};
			}


			String document_id = DocumentsContract.getDocumentId(uri);
			// The part after ':' in the document id is the media _id; for example "image:42" gives
			// "42".
			document_id = document_id.split(":")[1];
			String selection = "_id=?";
			String[] selectionArgs = new String[] { document_id };
			cursor = activity.getContentResolver().query(getUri(), proj, selection,
														selectionArgs, null);
		    if (cursor == null) {
				// When the lookup query gives no cursor, the URI's own path is returned with no
				// id.
				return new String[]{null, uri.getPath()};

			} else if (cursor.moveToFirst()) {
				int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
				String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				return new String[]{Long.toString(imageId), path};
			}

		    return new String[]{null, null};

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Falls back to the internal image table whenever external storage is not mounted.
	 */
	private static Uri getUri(){
		 String state = Environment.getExternalStorageState();
		 String status = Environment.MEDIA_MOUNTED;
		 if(!state.equalsIgnoreCase(status)){
		     return MediaStore.Images.Media.INTERNAL_CONTENT_URI;
		 }
		return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}

    /**
     * Deletes the external images row whose _ID matches; used only when deleteFile was requested.
     */
    protected void removeImage(String id){
        ContentResolver cr = getActivity().getContentResolver();
        String selection = MediaStore.Images.Media._ID + "=?";
        String[] selectionArgs = new String[]{id};

        cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
    }

    /**
     * The array from getAlbumInfo holds the media id at index 0 and the path at index 1.
     */
    protected void resultAlbumData(Uri uri){
	try {

		String[] imageInf = getAlbumInfo(uri, getActivity());
		makeResultData(uri,imageInf[1], imageInf[0]);

	} catch (Exception e) {
		getLogger().writeException("CameraApi#resultAlbum", e);
		sendErrorToWeb("occurs error : " + e.getMessage());
	}
    }

    /**
     * Looks for images newer than the snapshot taken in getPicture. If the camera gave no URI, the
     * newest new image's file is used.
     */
    protected void resultPictureData(Uri uri,Intent intent){
	try {

		String[] imageInf = getLastImagePath((lastImage == null ? null : lastImage[0]));
		if(uri == null && imageInf!= null){
			uri = Uri.fromFile(new File(imageInf[1]));
		}

		if(imageInf != null && imageInf.length >= 2){
			makeResultData(uri, imageInf[1], imageInf[0]);
        }else{
            makeResultData(uri, null, null);
        }

	} catch (Exception e) {
		e.printStackTrace();
		sendErrorToWeb("occurs error : " + e.getMessage());
	}

	}

    private void makeResultData(Uri uri, String filePath, String imageId){
		 try {
			 if(!this.isResizeFile){
				 String resultUrl = "file://" + filePath;
				 FSPResult result = new FSPResult(ErrorCode.OK, resultUrl);
				 sendAsyncResult(this.callbackName, result);

			 } else {

				 int insampleSize = getBitmapOptionsSampleSize(uri, this.targetWidth, this.targetHeight);

				 Options op = new Options();
				 op.inSampleSize = insampleSize;
				 Bitmap photo;
				 InputStream in = getActivity().getContentResolver().openInputStream(uri);
				 photo = BitmapFactory.decodeStream(in, null, op);
				 in.close();
				 makeResultData(photo, filePath,imageId, getExifOrientation(uri));
			 }

		} catch (IOException e) {
			getLogger().writeException("CameraApi#makeReturn", e);
			sendErrorToWeb("occurs error : " + e.getMessage());
		}
    }

    /**
     * Order matters: scale first so the rotation works on the smaller bitmap, then send Base64 (D)
     * or write the file (F). The source gallery entry is deleted only after the output exists.
     */
    private void makeResultData(Bitmap bitmap, String filePath,String imageId, int orientation) {
		
		 String resultUrl = null;
		 try {

			Bitmap photo = null;
			photo = this.createScaledBitmap(bitmap, null);
			if(orientation != -1 && orientation !=0){
				photo = getRotatedBitmap(photo, orientation);
			}

			if (this.returnType.equals(RETURN_TYPE_DATA)) {
                sendPictureByString(photo, this.saveType);

			} else {
				  //---------------------------------------------------
		           // 원본 EXIF 정보를 복사하고 orientation 은 0으로 초기화합니다.
		           //---------------------------------------------------
                   ExifInfo exifInfo = null;
		           // EXIF is read from the source path before writing, because compress writes the
		           // new file without it.
		           if(filePath != null && !filePath.equals("")){
			           exifInfo = new ExifInfo();
				       exifInfo.setInImage(filePath);
				       exifInfo.readExifInfo();
                   }
		           Uri outUri = Uri.fromFile(createPictureFile(this.saveType));
		           resultUrl = outUri.toString();
                   OutputStream out = getActivity().getContentResolver().openOutputStream(outUri);
			       try {
			           if (this.saveType.equals(SAVE_TYPE_PNG)) {
				           photo.compress(CompressFormat.PNG, this.quality, out);
			            } else {
				           photo.compress(CompressFormat.JPEG, this.quality, out);
			            }
			       } finally {
			            out.close();
			       }
                  
                     if(exifInfo != null){
							exifInfo.setOutImage(outUri.toString().substring(7)) ;
							exifInfo.orientation = "0";
							exifInfo.writeExifInfo();
					 }
                  //---------------------------------------------------
			  }

			  photo.recycle();
			  photo = null;
			  System.gc();
				
			  if (this.isDeleteFile && imageId != null) {
					    removeImage(imageId);
			  }
				
			  // For "D" the answer was already sent by sendPictureByString; only file results are
			  // sent here.
			  if (this.returnType.equals(RETURN_TYPE_FILE)) {
                      if(resultUrl == null || resultUrl.equals("")){
							resultUrl = "file://"+filePath;
					  }
						FSPResult result = new FSPResult(ErrorCode.OK, resultUrl);
						sendAsyncResult(this.callbackName, result);
			  }

		 } catch (Exception e) {
			getLogger().writeException("CameraApi#makeReturn", e);
			sendErrorToWeb("occurs error : " + e.getMessage());
		 }
    }

    /**
     * Reads the ORIENTATION column for the URI in degrees. Returns -1 when the query throws or
     * does not give exactly one row.
     */
    protected int getExifOrientation(Uri uri){
		Cursor cursor = null;

		try{
			cursor = getActivity().getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
		}catch (Exception ex){
			return -1;
		}

		if(cursor.getCount() != 1){
			return -1;
		}

		cursor.moveToFirst();

		int orientation = cursor.getInt(0);

		cursor.close();

		return orientation;
	}

    /**
     * Rotates about the bitmap's centre and recycles the source only when a new bitmap was
     * created. If createBitmap throws, the unrotated source is returned.
     */
    protected static Bitmap getRotatedBitmap(Bitmap source, int angle) {

		if (angle != 0 && source != null) {

			System.gc();

			Matrix matrix = new Matrix();
			matrix.setRotate(angle, (float) source.getWidth() / 2, (float) source.getHeight() / 2);

			try {

				Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

				if (source != bitmap) {
					source.recycle();
					source = bitmap;

					System.gc();
				}
			} catch (Exception e) {

				/*
				 * if (Degenerate rectangle, scale results in 0 / nonzero)
				 * || (Transformed rectangle exceeds max/short pixel dimensions)
				 */

			}
		}
		return source;
	}

    // crop 대상 이미지가 가로로 긴 이미지인지 확인합니다.
    private boolean isCropImageOrientation(){
    	// Decodes the full image at imgUri and reports true when it is wider than it is tall.
    	boolean returnBool = false;
    	ContentResolver cr = getActivity().getContentResolver();
    	Bitmap photo = null;
    	 try {
    	      	photo = BitmapFactory.decodeStream(cr.openInputStream(imgUri));
    	  } catch (FileNotFoundException e) {
    	  		e.printStackTrace();
    	  }

    	 if(photo.getWidth() > photo.getHeight()){
    		     returnBool = true;
    	 }
     return returnBool;
    }

// -----------------------------------------------------------
	// trim crop controller activity start
	// -----------------------------------------------------------

    private void startCropImageActivity(Uri cropped_image_uri, int request_code){

        // crop image activity 호출
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(cropped_image_uri, "image/*");
        // For landscape images the aspect is swapped; cropWidth 3 and cropHeight 4 give aspectX 4
        // and aspectY 3.
        if(isCropImageOrientation()){        
           cropIntent.putExtra("aspectX", cropHeight);                	
           cropIntent.putExtra("aspectY", cropWidth);
        }else {
           cropIntent.putExtra("aspectX", cropWidth);
           cropIntent.putExtra("aspectY", cropHeight);        	
        }
        // The output is the input URI, so the crop overwrites the picked image, and
        // onActivityResult can fall back on imgUri.
        cropIntent.putExtra("output", cropped_image_uri);    // 저장 파일 명입니다.
        startActivityForResult(this, cropIntent, request_code);
  }

    private void cropImageDelete(Intent intent, Uri cropped_image_uri){
        // trim image delete
        final Bundle extras = intent.getExtras();
        Bitmap crop_image =null;
        if(extras != null)
              crop_image = (Bitmap) extras.getParcelable("data");

        // Deletes the file behind the URI's path, if it exists, and does nothing otherwise.
        File originalImagefile = new File(cropped_image_uri.getPath()) ;   //원본 이미지 삭제
        if (originalImagefile.exists()) {
              originalImagefile.delete();
        }
    }
	// -----------------------------------------------------------
	// trim crop controller activity end
	// -----------------------------------------------------------

}
