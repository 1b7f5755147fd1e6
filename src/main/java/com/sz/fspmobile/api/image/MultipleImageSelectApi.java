/*
 * Adds a multi-image album pick to CameraApi. getPictureFromAlbum opens
 * MultipleImageSelectActivity and answers with a kept NO_RESULT callback. onActivityResult takes
 * the selected paths and ids from the result intent and starts SendTask. On a background thread
 * with a progress dialog, SendTask either returns the original file URIs or decodes, scales,
 * rotates and re-saves each image with its EXIF data, then sends one JSON array to callbackName.
 * The inherited isResizeFile, targetWidth, targetHeight, saveType, quality and isDeleteFile
 * settings steer that work.
 */
package com.sz.fspmobile.api.image;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.sz.fspmobile.api.CameraApi;
import com.sz.fspmobile.api.ExifInfo;
import com.sz.fspmobile.api.spec.FSPApiActivity;
import com.sz.fspmobile.api.spec.FSPResult;
import com.sz.fspmobile.api.spec.FSPResult.ErrorCode;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 이 클래스는 이미지 선택 Api 객체이다.
 *
 */

public class MultipleImageSelectApi extends CameraApi {

	/**
	 * Takes the id array as params[0] and the path array as params[1], both in selection order.
	 */
	private class SendTask extends AsyncTask<Object, Integer, Void> {

		private ProgressDialog progressDialog = null;		

    	/**
    	 * Runs on the UI thread after doInBackground, which catches its own exceptions, so the
    	 * dialog is dismissed after both success and error.
    	 */
    	protected void onPostExecute(Void result) {
    		if(progressDialog!=null) {
    			progressDialog.dismiss();
    			progressDialog = null;
    		}
    	}
 
		@Override
		protected void onPreExecute() {
			// The dialog is created before the background work starts because doInBackground sets
			// its max and progress.
			progressDialog = new ProgressDialog(MultipleImageSelectApi.this.getActivity());
			progressDialog.setMessage("please wait...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}    	
    	
		
		@Override
		protected Void doInBackground(Object... params) {
			
			String[] selectedImgIdArray = (String[])params[0];
			String[] selectedImgpathArray = (String[])params[1];

			//최종적으로 File Uri를 저장
			try {

				JSONArray resultArr = new JSONArray();
				
				// 파일 크기를 줄이지 않을때는 선택된 파일을 그대로 보낸다.
				if(! isResizeFile) {
					for(String imgPath : selectedImgpathArray) {
						
						resultArr.put("file://" + imgPath);
					}
						
					FSPResult cbResult = new FSPResult(ErrorCode.OK, resultArr);
						
					MultipleImageSelectApi.this.sendAsyncResult(callbackName, cbResult);
					return null;
				}
				
				int selectedItemCount = selectedImgIdArray.length;
				
				// The max equals the image count, so setProgress(i+1) reaches it on the last
				// image.
				progressDialog.setMax(selectedItemCount);

				Bitmap resizeBitmap =null;
				
				for (int i = 0; i < selectedItemCount; i++) {
					// Parses the id back to build a content URI, e.g. id "42" gives the external
					// images URI ending in /42. A non-numeric id throws outside the per-image try,
					// so the outer catch ends the whole task with an error.
					Long img_id = Long.parseLong(selectedImgIdArray[i]);
					String path = selectedImgpathArray[i];
					Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, img_id);
					
						String resultFilePath = null;
		
						try {
							int sampleSize = getBitmapOptionsSampleSize(uri, targetWidth, targetHeight);
		
							BitmapFactory.Options options = new BitmapFactory.Options();
		
							// An inSampleSize of n decodes about one pixel in n per side, so large
							// photos are not loaded at full size.
							options.inSampleSize = sampleSize;
							
							InputStream in = getActivity().getContentResolver().openInputStream(uri);
		
							Bitmap bm = null;
		
							int degree = 0;
		
							bm = BitmapFactory.decodeStream(in, null, options);
							in.close();
		
							degree = getExifOrientation(uri);
		
							resizeBitmap = createScaledBitmap(bm, null);
							
							// A degree of -1 or 0 leaves the bitmap unrotated.
							if(degree!=-1 && degree!=0) {
								resizeBitmap = getRotatedBitmap(resizeBitmap, degree);								
							}
		
							// EXIF is read from the original file before the output exists and
							// written to the output afterward with orientation "0", since the
							// pixels are already rotated.
							ExifInfo info = new ExifInfo();
							
							info.setInImage(path);
							info.readExifInfo();
		
							OutputStream outs = null;

							Uri outUri = Uri.fromFile(createPictureFile(saveType, selectedImgIdArray[i]));
							resultFilePath = outUri.toString();
							
							outs = getActivity().getContentResolver().openOutputStream(outUri);
		        
							try {
								if(saveType.equals(SAVE_TYPE_PNG)) {
									resizeBitmap.compress(Bitmap.CompressFormat.PNG, quality, outs);
								} else {
									resizeBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outs);
								}
							} finally {
								outs.close();
							}

							if(info!=null) {
								info.setOutImage(outUri.toString().substring(7));
								info.orientation = "0";
								info.writeExifInfo();
							}

		        
						// Each bitmap is recycled before the next image is decoded, keeping only
						// one in memory at a time.
						if(resizeBitmap!=null) {
		                    resizeBitmap.recycle();
		                }
		                resizeBitmap = null;
		                System.gc();
		                
		                // Reached only after the output file has been written.
		                if(isDeleteFile) {
		                    removeImage(selectedImgIdArray[i]);
		                }
		        
	            } catch(Exception ex) {
	            	// A failure on one image only clears its result, so the fallback below applies
	            	// and the loop moves on to the next image.
	            	resultFilePath = null;
	            }
		
					// If no output file was written for this image, its original file is returned
					// instead, so the result keeps one entry per selection.
					if(resultFilePath==null || resultFilePath.equals("")) {
						resultFilePath = "file://" + path;
					}
		
					resultArr.put(resultFilePath);
					progressDialog.setProgress(i+1);

				}
            
	            // One callback carries every entry, in the same order as the selection.
	            FSPResult cbResult = new FSPResult(ErrorCode.OK, resultArr);
	            
	            MultipleImageSelectApi.this.sendAsyncResult(callbackName, cbResult);
		            
                
			} catch(Exception te) {
				sendErrorToWeb("occurs error : "+ te.getMessage());
			}
			

			
			return null;
		}
		
			 
	    @Override 
	    protected void onProgressUpdate(Integer ... integer) { 
	     super.onProgressUpdate(integer);   

	      if(progressDialog!=null) {
	            progressDialog.setProgress(integer[0]);
	        } 
	    }
	}
	
	/**
	 * The request code routes the picker's result back to onActivityResult; for an FSPApiActivity
	 * this API object is passed along with the request.
	 */
	protected FSPResult getPictureFromAlbum(JSONObject params) throws Exception {
		Intent intent  = new Intent(getActivity(), MultipleImageSelectActivity.class);
		if(activity instanceof FSPApiActivity) {
			((FSPApiActivity)activity).startActivityForResult(this, intent, FSP_API_CAMERA_GETPICTURE_ALBUM);
		} else {
			activity.startActivityForResult(intent, FSP_API_CAMERA_GETPICTURE_ALBUM);
		}

		// The real result comes later from SendTask or sendErrorToWeb, so the callback is kept
		// open here.
		FSPResult cbResult = new FSPResult(ErrorCode.NO_RESULT);

		cbResult.setKeepCallback(true);

		return cbResult;
	}
	
	/**
	 * 다중 이미지 선택 화면의 결과를 받아 선택된 이미지들을 처리한다.
	 * 그 외의 요청은 상위 클래스에서 처리한다.
	 * */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // FSP_API_CAMERA_GETPICTURE_ALBUM is the request code used by getPictureFromAlbum; every other
        // code belongs to the parent camera flow (FSP_API_CAMERA_GETPICTURE, and the crop codes after a crop).
        if(requestCode != FSP_API_CAMERA_GETPICTURE_ALBUM) {
            super.onActivityResult(requestCode, resultCode, intent);
        } else if(requestCode == FSP_API_CAMERA_GETPICTURE_ALBUM) {
        	  switch(resultCode) {
        	case Activity.RESULT_OK:
        		try {

        			// A null intent makes these lines throw, and the catch below reports it as an
        			// error.
        			String[] selectedImgpathArray = intent.getStringArrayExtra("imgPath");
        			String[] selectedImgIdArray = intent.getStringArrayExtra("imgId");

        			SendTask sendTask = new SendTask();
        			
        			// The ids go first to match params[0] in doInBackground.
        			sendTask.execute(selectedImgIdArray, selectedImgpathArray);
        			
        		} catch(Exception te) {
        			sendErrorToWeb("occurs error : "+ te.getMessage());
        		}

        		System.gc();

        		break;
        	case Activity.RESULT_CANCELED:
        		// The picker finishes with RESULT_CANCELED from its back and cancel handling.
        		sendErrorToWeb("cancelled.");
        		break;
        	default:
        		sendErrorToWeb("not complete.");
        		break;
        	}
        } 

    }
    
	protected File createPictureFile(String imgType, String imageUid) {	    
        // The name comes from the image id and saveType, e.g. id "42" with PNG gives "fsp_42.png",
        // so picking the same image again writes the same file.
        String postfix = "fsp_" + imageUid + (this.saveType.equals(SAVE_TYPE_PNG) ? ".png" : ".jpg");
        return new File(getImageFilePath(getActivity()) + "/" + postfix);
	}


}
