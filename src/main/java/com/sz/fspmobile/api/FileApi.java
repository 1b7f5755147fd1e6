/*
 * Exposes file operations to a script bridge: execute dispatches an action name to upload,
 * download, MIME lookup, size lookup or a file-picker dialog. Upload and download run as
 * AsyncTasks that drive the shared progressDialog and deliver their outcome later through
 * sendAsyncResult with the stored callbackName, so execute answers them with NO_RESULT and
 * keepCallback set. The picker walks external storage through a chain of FileExplore dialogs and
 * reports the chosen path the same way. callbackName, progressDialog and fileTotalSize are
 * instance fields shared by every long-running call on one instance.
 */
package com.sz.fspmobile.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sz.fspmobile.api.base.BaseFSPApi;
import com.sz.fspmobile.api.spec.FSPResult;
import com.sz.fspmobile.api.spec.FSPResult.ErrorCode;
import com.sz.fspmobile.util.AppDataUtility;
import com.sz.fspmobile.util.Base64;
import com.sz.fspmobile.util.ResourceHelper;
import com.sz.fspmobile.util.StringOperator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileApi extends BaseFSPApi {
	/**
	 * Extra extension-to-MIME pairs, consulted by getFileMimeType only when the platform
	 * MimeTypeMap returns nothing for an extension taken from a file path.
	 */
	private static final HashMap<String, String> mimeTypeMap = new HashMap<String, String>();
	static {
		mimeTypeMap.put("hwp", "application/x-hwp");
		mimeTypeMap.put("hwt", "application/x-hwt");
	}
	
	private final static String JSON_CODE_NM = "code";
	private final static String JSON_DATA_NM = "data";
	private final static String END_LINE = "\r\n";	
	/**
	 * Numeric codes placed under "code" in the error JSON built by makeError.
	 */
	public static int OK = 0;
	public static int FILE_NOT_FOUND_ERROR = 1;
	public static int INVALID_URL_ERROR = 2;
	public static int CONNECTION_ERROR = 3;
	public static int INVALID_ARGUMENT = 4;
	
	
	/**
	 * Callback id saved by the deferred actions so that their later answer, from onPostExecute or
	 * the picker, reaches the script callback; each new upload, download or picker call replaces
	 * it.
	 */
	private String callbackName = null;		
	/**
	 * Created on the UI thread by makeDialog and then used by the AsyncTask callbacks; it is null
	 * before the first dialog and again after an upload finishes.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * Byte count used as the dialog maximum: upload first adds every file's size to it, each file
	 * iteration in doInBackground then replaces it with that file's size, and download sets it
	 * from Content-Length.
	 */
	long fileTotalSize;			
	
	/**
	 * Replaces any earlier dialog with a new horizontal, non-cancellable one but does not show it,
	 * so callers call show() afterwards; because it builds a View it has to run on the UI thread.
	 */
	void makeDialog(Context context , String msg , String title)
	{
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(title);
		progressDialog.setMessage(msg);
		progressDialog.setCancelable(false);	
		
	}
	
	@Override
	public FSPResult execute(String action, JSONArray args, String callbackName) {
		try {
			FSPResult result = null;
			if ((action.equals("upload"))) {
				this.callbackName = callbackName;
				result = upload(args);
			}else if ((action.equals("getFileMimeType"))) {
				result = getMimeType(args.getString(0));
			}else if ((action.equals("download"))) {
				this.callbackName = callbackName;
				JSONObject options = null;
				// The options object is optional; without it download takes the file name from the
				// URL.
				if (args.length() >= 2) {
					options = args.getJSONObject(1);
				}
				result = download(args.getString(0), options);
			}else if ((action.equals("getFileSize"))) {
				result = getFileSizeIF(args.getString(0));
			}else if ((action.equals("openFileDialog"))) {
				this.callbackName = callbackName;
				result = openFileDialog(args.getJSONObject(0));
			}else {
				result = new FSPResult(ErrorCode.INVALID_METHOD);
			}
			return result;
		}
		catch(Exception ex)
		{
			logger.writeException("FileApi", ex);
			return new FSPResult(ErrorCode.ERROR, ex.getMessage());
			
		}
	}	
	
	protected FSPResult getMimeType(String uri)
	{
		return new FSPResult(ErrorCode.OK , getFileMimeType(uri));
	}
	
	/**
	 * getFileSize swallows errors and yields 0, so a missing or unreadable file is reported as "0"
	 * with an OK code.
	 */
	protected FSPResult getFileSizeIF(String uri) {
		return new FSPResult(ErrorCode.OK , String.valueOf(getFileSize(uri)));
	}
	
	/**
	 * Expects args 0 target URL, 1 comma-separated file URIs, then optional 2 display names, 3
	 * MIME types, 4 form fields object and 5 allowHttps. The lists at 2 and 3 are kept only when
	 * they have exactly as many entries as the file list; otherwise each is rebuilt per file, e.g.
	 * files "a.jpg,b.txt" with names "x" get the names "a.jpg" and "b.txt".
	 */
	protected FSPResult upload(JSONArray args) {
			
		if (args.length() < 2) {
			return new FSPResult(ErrorCode.ERROR, makeError(INVALID_ARGUMENT));
		}
		
		
		String fileNames[] = null;
		try {
			String target = args.getString(0);
			// getJsonString treats null, "" and the literal text "null" all as missing, which
			// yields INVALID_ARGUMENT here.
			String files = getJsonString(args.getString(1));
			if (files == null ) {
				return new FSPResult(ErrorCode.ERROR, makeError(INVALID_ARGUMENT));
			}
			fileNames = files.split(",");
			
			String displayNames[] = null;
			if (args.length() >= 3) {
				String displayNameArg = getJsonString(args.optString(2));
				if (displayNameArg != null) {
					displayNames = displayNameArg.split(",");
				}
			}
				// The empty branch keeps the caller's names when the counts match.
				if (displayNames != null && fileNames.length == displayNames.length) {
				}else {
					displayNames = new String[fileNames.length];
					for (int i=0; i<fileNames.length; i++) {
						displayNames[i] = getDownloadFileName(fileNames[i]);
					}
				}
			
			String mimeType[] = null;
			if (args.length() >= 4) {
				String mimeTypeArg = getJsonString(args.optString(3));
				if (mimeTypeArg != null) {
					mimeType = mimeTypeArg.split(",");
				}
			}
				if (mimeType != null && fileNames.length == mimeType.length) {
				}else {
					
					mimeType = new String[fileNames.length];
					for (int i=0; i<fileNames.length; i++) {
						mimeType[i] = getFileMimeType(fileNames[i]);
						// A type that cannot be resolved becomes "file", which is written verbatim
						// as that part's Content-Type.
						if (mimeType[i] == null) {
							mimeType[i] = "file";
						}							
					}
				}			
			
			JSONObject params = null;
			if (args.length() >= 5) {
				params = args.optJSONObject(4);
			}
			
			boolean allowHttps = false;
			if (args.length() >= 6) {
				allowHttps = args.optBoolean(5);
			}					
			
			// Sums the sizes of all files into fileTotalSize; doInBackground later replaces it
			// with each file's own size.
			for (int i=0; i<fileNames.length; i++) {
				fileTotalSize += getFileSize(fileNames[i]);
			}
			
			final String [] localFileName = fileNames;
			
			// runOnUiThread runs this at once only when the caller is already on the UI thread;
			// otherwise it is queued and may run after the task below has started.
			this.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
						 makeDialog(getActivity(), "please wait upload files", "Upload Files("+localFileName.length+")");
						 progressDialog.show();
						
				}	
			});			

			// The argument order must match the casts in doInBackground: target, files, display
			// names, MIME types, allowHttps, params at index 5.
			new UploadFile().execute(target , fileNames ,displayNames , mimeType , allowHttps , params);
			
			// NO_RESULT with keepCallback tells the bridge to keep the callback open for the
			// sendAsyncResult made in onPostExecute.
			FSPResult result = new FSPResult(ErrorCode.NO_RESULT);
			result.setKeepCallback(true);
			return result;
		}
		catch (JSONException jex) {
			logger.writeException("FileApi#upload", jex);			
			return new FSPResult(ErrorCode.ERROR, makeError(INVALID_ARGUMENT, jex.getMessage()));
		}
		catch (IllegalArgumentException iae) {
			logger.writeException("FileApi#upload", iae);			
			return new FSPResult(ErrorCode.ERROR, makeError(INVALID_ARGUMENT, iae.getMessage()));
		}
		catch (Exception ex) {
			logger.writeException("FileApi#upload", ex);
			return new FSPResult(ErrorCode.ERROR, makeError(CONNECTION_ERROR, ex.getMessage()));
		}
	}
	
	protected FSPResult download(String url, JSONObject options) {
		FSPResult result = new FSPResult(ErrorCode.NO_RESULT);
		result.setKeepCallback(true);
		String saveName = null;
		if (options != null)
		{
			saveName = JsonHelper.getJsonString(options,"saveName");
		}		
		
		if (saveName==null || saveName.equals("") ) {						
			saveName = getDownloadFileName(url);
		}				
		saveName = getDownloadFileName(saveName);
		
		
		final String finalSaveName = saveName;		
		this.getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				makeDialog(getActivity(), finalSaveName, "Download File");
				progressDialog.show();
			}
		});				
		
		logger.write("FileApi#download", Log.DEBUG, "start download:"+url+" save name:"+saveName);
		new DownloadFile().execute(url , saveName);
		
		return result;
	}
	
	/**
	 * Normalises the three spellings of an absent argument, including the literal "null" text a
	 * JSON null can turn into, to Java null.
	 */
	private String getJsonString(String value) {
		if (value == null || value.equals("") || value.equals("null")) {
			return null;
		}
		return value;
	}
	
	/**
	 * The key is a non-null constant and the value an int, so put does not throw here in practice.
	 */
	private JSONObject makeError(int code) {
		JSONObject ret = new JSONObject();
		try {
			ret.put(JSON_CODE_NM, code);
		} catch(JSONException je) {
		}
		return ret;
	}
	
	private JSONObject makeError(int code, String data) {
		JSONObject ret = new JSONObject();
		try {
			ret.put(JSON_CODE_NM, code);
			ret.put(JSON_DATA_NM, data);
		} catch(JSONException je) {
		}
		return ret;
	}
		
	/**
	 * Sends one multipart/form-data POST, with the form fields first and then one part per file
	 * named fspUpload0, fspUpload1 and so on. It returns {response code, body text}, or {-1,
	 * message} on failure, to onPostExecute.
	 */
	class UploadFile extends AsyncTask <Object , Integer, Object[]> {		
		/**
		 * Held from onPreExecute to onPostExecute so the device keeps a dim screen instead of
		 * sleeping during a long upload; acquiring it needs the WAKE_LOCK permission.
		 */
		PowerManager.WakeLock wakeLock = null;
		// Enclosing api, used by the progress dialog runnables.
		final FileApi fileApi = FileApi.this;
		
		private UploadFile() {
		}
		
		private void acquireWakeLock(Context context) {
		    PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		    wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "myscreenLock");
		    wakeLock.acquire();
		}
		private void releaseWakeLock() {
			if (wakeLock != null) {
			    wakeLock.release();
			    wakeLock = null;
			}
		}		

		@Override
		protected Object[] doInBackground(Object... args) {
			String target = (String)args[0];
			String files[] = (String[])args[1];
			String displayNames[] = (String[])args[2];
			String mimeType[] = (String[])args[3];
			JSONObject params = (JSONObject)args[5];
			// The boundary is fixed text plus the current time to the second; every part opens
			// with "--"+boundary+CRLF and the body closes with "--"+boundary+"--"+CRLF, as
			// multipart/form-data requires.
			String boundary = getBoundary();
	        String delimiter = "--" + boundary + END_LINE;
	        String endDelimiter = "--" + boundary + "--" + END_LINE;
	        // Default answer kept if the method returns before a response is read.
	        Object result[] = new Object[2];
	        result[0] = -1;
	        result[1] = "";
	        
	        HttpURLConnection conn = null;
	        DataOutputStream dos = null;

	        try {
	        	URL url = new URL(target);
	        	
	        	// The HTTPS branch only narrows the type; both kinds of connection get the same
	        	// settings below.
	        	if (url.getProtocol().toLowerCase().equals("https"))
	        		conn = (HttpsURLConnection) url.openConnection();
	        	else
	        		conn = (HttpURLConnection) url.openConnection();

	            conn.setDoInput(true);
	            conn.setDoOutput(true);
	            conn.setUseCaches(false);
	            conn.setConnectTimeout(getHttpTimeout());
	            conn.setRequestMethod("POST");
	            conn.setRequestProperty("Connection", "Keep-Alive");
	            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);	                        
	            
	            // Chunked streaming in 1024-byte chunks lets the body go out without a known total
	            // length and without buffering whole files in memory.
	            conn.setChunkedStreamingMode(1024);	            
	            dos = new DataOutputStream(conn.getOutputStream());
	            
	            if (params != null) {
	            	try {
	            	    // Each field becomes a text/plain UTF-8 part; a JSONException stops the
	            	    // remaining fields, but the files are still sent.
	            	    for (Iterator<?> iter = params.keys(); iter.hasNext();) {
	                        String paramName = (String)iter.next();
	                        dos.writeBytes(delimiter);
	                        dos.writeBytes("Content-Disposition: form-data; name=\""+paramName+"\"");
	                        dos.writeBytes(END_LINE);
	                        dos.writeBytes("Content-Type: text/plain; charset=utf-8");
	                        dos.writeBytes(END_LINE);
	                        dos.writeBytes(END_LINE);
	                        dos.write(params.getString(paramName).getBytes("utf-8"));
	    	            dos.writeBytes(END_LINE);
	                    }
	            	}catch(JSONException jex) {
	            		logger.writeException("FileApi#upload#argument", jex);
	            	}
	            }
	            
                for (int i=0; i<files.length; i++) {
                    
                    InputStream is = null;
                    try {
                    	// The dialog maximum is set per file, so the bar starts over for each
                    	// file.
                    	fileTotalSize = getFileSize(files[i]);
                        progressDialog.setMax((int)fileTotalSize);
                        is = getInputStreamFromUri(files[i]);
                		dos.writeBytes(delimiter);
    	                // The display name is written as raw UTF-8 bytes inside the quotes, with
    	                // no escaping.
    	                dos.writeBytes("Content-Disposition: form-data; name=\"fspUpload" + i + "\";filename=\"");
    	                dos.write(displayNames[i].getBytes("utf-8"));
    	                dos.writeBytes("\"" + END_LINE);
    	                dos.writeBytes("Content-Type: " + mimeType[i] + END_LINE);
    	                dos.writeBytes(END_LINE);		                
                        int bufferSize = 1024;
                        int read = 0;
                        long total = 0;
                        byte[] buffer = new byte[bufferSize];
                        // Copies 1 KB at a time; publishProgress hands the running total to
                        // onProgressUpdate on the UI thread.
                        read = is.read(buffer, 0, bufferSize);
                        while (read > 0) {                            

                        	try
                        	{
                        		dos.write(buffer, 0, read);		                            	
                        	}
                        	catch (OutOfMemoryError outOfMemoryErr){
                        		logger.writeException("FileApi#upload", outOfMemoryErr);
                        		result[0]=-1;
                        		result[1]="outofMemoryerror";
                        		outOfMemoryErr.printStackTrace();
                        		is.close();
                        		return result;
                        	}
                            read = is.read(buffer, 0, bufferSize);
                            total += read;
                            publishProgress((int)(total));
                        }

                        publishProgress((int)(total));
                        dos.writeBytes(END_LINE);
                    }catch (IOException ex) {
                    	// IOExceptions go on to the outer catch, which reports -1 with the
                    	// message; the finally block still closes this file's stream.
                    	throw ex;
					}
                    finally{               	
                    	if(is != null){
    	 					is.close();
                    		is = null;
                    	}
                    }                    	
                }
	            // Closing the stream ends the chunked body; the response is read only after that.
	            dos.writeBytes(endDelimiter);
	            dos.close();
		            
         	    StringBuffer response = new StringBuffer("");
         	    
         	    // The charset comes from the response Content-Type, e.g. "text/html;
         	    // charset=ISO-8859-1; x=y" gives "ISO-8859-1; x=y", which is cut at ";" to
         	    // "ISO-8859-1"; an empty value falls back to utf-8.
         	    String charset = "utf-8";
         	    String contentType = conn.getHeaderField("Content-Type");
         	    if (contentType != null && contentType.indexOf("charset=") != -1) {
         	    	charset = contentType.substring(contentType.indexOf("charset=") + 8);
         	    	if ((charset != null) && charset.indexOf(";") != -1) {
         	    		charset = charset.substring(0, charset.indexOf(";"));
         	    	}
         	    	if ((charset == null) || charset.equals("")) {
         	    		charset = "utf-8";        	    		
         	    	}
         	    }
         	    
         	    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), charset));

         	    String line = null;
         	    // readLine drops line breaks, so a multi-line body arrives as one joined line.
         	    while((line = reader.readLine()) != null) {
         	    	response.append(line);   	
         	    }
         	    reader.close();
	            
	            result = new Object[2];
	            // For status codes of 400 and up, HttpURLConnection.getInputStream throws first,
	            // so such replies end in the catch below with -1 rather than here.
	            result[0] = conn.getResponseCode();
	            result[1] = response.toString();
	            conn.disconnect();
	        }
	        catch (Exception ex)
	        {	        	
	            logger.writeException("FileApi#upload", ex);
	        	result = new Object[2];
	            result[0] = -1;
	            result[1] = ex.getMessage();
	        }
	        
	        return result;
		}
		
		@Override
		protected void onPostExecute(Object[] result) {
			super.onPostExecute(result);
			releaseWakeLock();
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog.cancel();
				progressDialog = null;
			}
			
			JSONObject jsonOBJ = new JSONObject();
			try{
				jsonOBJ.put(JSON_CODE_NM , result[0].toString());
			}
			catch (JSONException e) {
			}
			
			try{
				JSONObject jsonDataObj = new JSONObject(result[1].toString());
				try{
					jsonOBJ.put(JSON_DATA_NM, jsonDataObj);
				}
				catch (JSONException e) {
				}
			}
			catch (JSONException e) {
				// Response is not JSON: pass it on as plain text
				try{
					jsonOBJ.put(JSON_DATA_NM, result[1].toString());
				}
				catch (JSONException ex) {
				}
			}
			
			
			FSPResult fspResult = new FSPResult(ErrorCode.OK, jsonOBJ);
			
			sendAsyncResult(callbackName, fspResult);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Taken before doInBackground starts, using the activity as the Context.
			acquireWakeLock(getActivity());
			if (progressDialog != null)
			{
			}
		}		
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);			
        	if (progressDialog != null)
        		progressDialog.setProgress(progress[0]);
		}

	}
	
	/**
	 * Loads the whole resource into memory and returns {MIME type, Base64 of the bytes}; the type
	 * is null when none can be resolved.
	 */
	public String[] readFile(String uri) throws FileNotFoundException, IOException {
        InputStream is = null;
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream baos = null;
        
        try {
        	is = new BufferedInputStream(getInputStreamFromUri(uri), 1024); 
        	baos = new ByteArrayOutputStream();            
            int length = 0;  
            
            // read gives -1 only at the end of the stream, which ends the loop; a 0-byte read just
            // writes nothing.
            while ( (length = is.read(buffer, 0, 1024)) >= 0) {  
                baos.write(buffer, 0, length);  
            }  
                    
            String data = Base64.encodeBytes(baos.toByteArray());         
            String type = getFileMimeType(uri);            
            String typeAndData[] = { type , data};
        		
            return typeAndData;            
        }
        catch (FileNotFoundException ex) {
        	throw ex;
        }
        catch (IOException ex) {
        	throw ex;
        }
        finally {
            if (is != null) {
            	is.close();
            }
            if (baos != null) {
            	baos.close();
            }
        }        
	}
	
    /**
     * Fixed prefix plus a yyyyMMddHHmmss timestamp, so every upload within the same second uses
     * the same boundary text.
     */
    private String getBoundary() {        
        return "---------------------------fsp" + AppDataUtility.getDateTimeString("yyyyMMddHHmmss");
    }	
    
    private InputStream getInputStreamFromUri(String uri) throws FileNotFoundException {
    	Activity activity = this.getActivity();
        InputStream is = null;
        if (uri.contains("content")) {
        	Uri fileUri = Uri.parse(uri);
        	ContentResolver cr = activity.getContentResolver();	                	
        	is = cr.openInputStream(fileUri);	                                	
        }
        else {
        	File file = new File(Uri.parse(uri).getPath());                		
			is = new FileInputStream(file);                		
        }

        return is;
    }
    
    /**
     * Returns 0 on any failure and also for a missing file, since File.length gives 0 there;
     * content URIs are first turned into a file path by getPathFromURI.
     */
    private long getFileSize(String fileUri) {
    	long fileSize = 0;
    	try {
    		File file = null;
    		if (fileUri.contains("content")) {
    			Uri uri = Uri.parse(fileUri);
    			file = new File(this.getPathFromURI(uri, this.getActivity()));	                	
    		}
    		else {
    			file = new File(Uri.parse(fileUri).getPath());	                		
    		}
    		
    		fileSize = file.length();
    	}
    	catch(Exception ex) {
    		ex.printStackTrace();
    	}
    	return fileSize;
    }

    
    /**
     * content: URIs ask the ContentResolver. Otherwise the text after the last "." is lowercased
     * and looked up, e.g. "/x/Doc.PDF" gives "pdf"; with no dot past position 0,
     * MimeTypeMap.getFileExtensionFromUrl supplies the extension. The local table is used only
     * when a dot-extension was found and nothing else matched.
     */
    protected String getFileMimeType(String uri) {        
        Activity activity = this.getActivity();
        String mimeType = null;
        String ext = null;
        if (uri.startsWith("content:")) {
            Uri u = Uri.parse(uri);
            mimeType = activity.getContentResolver().getType(u);
        }else {
			int lastIndex = uri.lastIndexOf(".");
			if (lastIndex > 0) {
				ext = uri.substring(lastIndex + 1);
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
			}
			else {
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri));
			}
        }
        
        if ((mimeType == null || mimeType.equals("")) && ext != null) {
        	mimeType = mimeTypeMap.get(ext.toLowerCase());
        }
        
		return mimeType;
    }
    
	/**
	 * params[0] is the URL and params[1] the file name inside Downloads; doInBackground returns
	 * null on success or the error text.
	 */
	class DownloadFile extends AsyncTask <String , Integer, String> {
		// Enclosing api, used by the progress dialog runnables.
		final FileApi fileApi = FileApi.this;
		
		private DownloadFile() {
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				
				String target = params[0];			
				int lastIndex = target.lastIndexOf("/");
	            int queryIndex = target.indexOf("?");
	            if (queryIndex > 0) 
	            {
	            	// Re-encode the query values
	            	target = target.substring(0, queryIndex);
	            	String arguments = params[0].substring(queryIndex + 1);
	            	String[] argArr = arguments.split("&");
	            	
	            	arguments = "";
	            	
	            	for (int i=0; i<argArr.length; i++) 
	            	{
	            		if (argArr[i].indexOf("=") >= 0) 
	            		{
		            		String[] pair = argArr[i].split("=", 2);		            		
		            		if (!arguments.equals("")) {
		            			arguments += "&";
		            		}
		            		arguments += pair[0] + "=" + encode(pair[1]);
	            		}
	            	}
	            	
	            	if (!arguments.equals("")) {
	            		target += "?" + arguments; 
	            	}                	
	            } else if (lastIndex >= 0) {
	            	target = target.substring(0, lastIndex) + "/" + encode(target.substring(lastIndex+1));
	            }
				
				URL url = new URL(target );
				String downloadPath= getDownloadSavePath();
		        HttpURLConnection connection = null;
				
		        if (url.getProtocol().toLowerCase().equals("https"))
		        {
		        	connection = (HttpsURLConnection)url.openConnection();
		        }
		        else
		        	connection = (HttpURLConnection) url.openConnection();
		        
		    	byte[] data = new byte[1024*8];
		    	int total = 0;
		    	
		    	connection.connect();
		    	// getContentLength gives -1 when the server sends no length, and that value then
		    	// becomes the dialog maximum.
		    	fileTotalSize = connection.getContentLength();
		    	logger.write("FileApi#download", Log.DEBUG, "file size:"+fileTotalSize);
		    	progressDialog.setMax((int)fileTotalSize);
		    	InputStream is = connection.getInputStream();		    	
		    	// Writes into the public Downloads directory, replacing any file of the same name.
		    	File downFile = new File(downloadPath + "/" + params[1]);
		    	FileOutputStream fos = new FileOutputStream(downFile);
		    	int count = 0;
		    	while( (count=is.read(data)) > 0)
		    	{
		    		fos.write(data , 0 , count);
		    		total += count;
		    		publishProgress(total);
		    	}
		    	         
		    	is.close();
		    	fos.close();
		    	connection.disconnect();
	        	// The saved file is opened in a viewer before the result is sent.
	        	downloadFileOpen(params[1]);
			}catch(Throwable ex) {
				logger.writeException("FileApi#download", ex);
				return ex.toString();
			}
            return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
            
            FSPResult fspResult = new FSPResult(ErrorCode.OK);
            if (result != null) {
            	fspResult = new FSPResult(ErrorCode.ERROR, makeError(CONNECTION_ERROR, result));
            }
			sendAsyncResult(callbackName, fspResult);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null)
			{
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			if (progressDialog != null)
				progressDialog.setProgress(progress[0]);
		}
	}
	
	@Override
	public boolean isAsync(String action) {
		return false;
	}
	
	/**
	 * Nothing is opened when the MIME type is unknown, and a device with no matching viewer app is
	 * ignored without a message.
	 */
	private void downloadFileOpen(String fileName)
	{
		Context context = getActivity();
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		File file = new File(getDownloadSavePath() + "/" + fileName);
        String mimeType = getFileMimeType(fileName);
        if (mimeType != null) {
	    	try {
		    	intent.setDataAndType(Uri.fromFile(file), mimeType);
		    	context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
        }
	}
	
	private String getDownloadSavePath()
	{		
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
	}		
	
	/**
	 * Returns the text after the last "/": "a/b/c.txt" gives "c.txt", "c.txt" stays "c.txt", and
	 * "a/b/" gives "b" because split drops trailing empty parts.
	 */
	private String getDownloadFileName(String targetArg)
	{
		String ret = new String();
		int lastInx = targetArg.split("/").length -1;
		ret = targetArg.split("/")[lastInx];
		
		return ret;
	}
	
	private static String encode(String s)
	{
		return encode(s , "utf-8");
		
	}
	
	/**
	 * URLEncoder uses form encoding, where a space becomes "+", and swapping "+" for "%20" gives
	 * path-style encoding. A literal "+" is already "%2B" and stays, so "a b+c" becomes
	 * "a%20b%2Bc"; an unsupported encoding returns the input unchanged.
	 */
	private static String encode(String s , String enc)
	{
		if(s == null)
			return null;
		try
		{
			return StringOperator.replaceString(java.net.URLEncoder.encode(s , enc) , "+" , "%20");	
		}
		catch (UnsupportedEncodingException e) {
			return s;			
		}
	}
	
	/**
	 * Shows the picker when the storage root can be created or already exists; otherwise it
	 * returns ERROR at once. The answer comes later through sendResultOpenFileDialog, so this
	 * returns NO_RESULT with keepCallback.
	 */
	protected FSPResult openFileDialog(JSONObject params) {
		FileExplore fileExplore = null;
		fileExplore = new FileExplore(this.getActivity());
		if (fileExplore.isReadable()) {
			fileExplore.fileExtension = JsonHelper.getJsonString(params, "fileExtension").toLowerCase();
			fileExplore.loadImageIcon();
			fileExplore.loadList();
			fileExplore.showDialog();
		}
		else {
			return new FSPResult(ErrorCode.ERROR, "unable to read :" + fileExplore.mPath.toString());
		}
		
		FSPResult result = new FSPResult(ErrorCode.NO_RESULT);
		result.setKeepCallback(true);
		
		return result;
	}
	
	private void sendResultOpenFileDialog(String path) {
		FSPResult result = null;		
		if (path != null && !path.equals("")) {
			result = new FSPResult(ErrorCode.OK, "file://" + path);
		}
		else {
			result = new FSPResult(ErrorCode.OK, "");
		}
		
		sendAsyncResult(callbackName, result);
	}
	
	/**
	 * Browses from the external storage root. pathSegments records each directory entered below
	 * the root so that ".." can climb back, and every move rebuilds fileList and the adapter and
	 * replaces the dialog.
	 */
	class FileExplore {
		private Activity mActivity = null;
		private ArrayList<String> pathSegments = new ArrayList<String>();
		private File mPath = new File(Environment.getExternalStorageDirectory() + "");
		private ArrayList<FileItem> fileList = null;		
		private boolean isRoot = true;
		private ListAdapter adapter = null;
		private Dialog dialog = null;
		/**
		 * -1 means the drawable was not found, so no icon of that kind is drawn.
		 */
		private int dirIcon = -1;
		private int fileIcon = -1;
		private String fileExtension = null;
		
		FileExplore(Activity activity) {
			mActivity = activity;
		}
		
		void loadImageIcon() {
			ResourceHelper resourceHelper = new ResourceHelper("fsp" , mActivity);
			int resourceId = resourceHelper.getDrawableId("fileapi_dir_icon");
			if (resourceId >= 0) {
				dirIcon = resourceId;
			}
			
			resourceId = resourceHelper.getDrawableId("fileapi_file_icon");
			if (resourceId >= 0) {
				fileIcon = resourceId;
			}
		}
		
		/**
		 * mkdirs creates the root if it is missing; a SecurityException makes the root count as
		 * unreadable.
		 */
		boolean isReadable() {
			try {
				mPath.mkdirs();
			}
			catch(SecurityException se) {
				return false;
			}
			
			if (mPath.exists()) {
				return true;
			}						
			return false;
		}
		
		/**
		 * Accepts only visible regular files. When fileExtension is not empty, the file's
		 * extension must occur somewhere inside it as a substring, so "jpg,png" accepts "x.png"
		 * and also "x.pn".
		 */
		private ArrayList<FileItem> getFileList() {
			FilenameFilter filter = new FilenameFilter() {				
				@Override
				public boolean accept(File dir , String filename) {
					
					File sel = new File(dir, filename);
					if (sel.isHidden() || !sel.isFile()) {
						return false;
					}
					if (!fileExtension.equals("")) {
						int lastIndex = filename.lastIndexOf(".");
						if (lastIndex < 0) {
							return false;
						}
						String ext = filename.substring(lastIndex + 1).toLowerCase();
						if (fileExtension.indexOf(ext) >= 0) {
							return true;
						}
						return false;
					}
					return true;
				}
			};
			
			String[] fileNames = mPath.list(filter);
			ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
			for (int i=0; i<fileNames.length; i++) {
				fileItems.add(new FileItem(fileNames[i], true));
			}			
			Collections.sort(fileItems, new Comparator<FileItem>() {
				
				@Override
				public int compare(FileItem item1, FileItem item2) {
	                return item1.fileName.compareTo(item2.fileName);
	            }
			});
			return fileItems;
		}
		
		/**
		 * Builds the list as directories sorted by name, then ".." at the top when below the root,
		 * then the filtered files. String.compareTo is case-sensitive, so "Zeta" sorts before
		 * "alpha"; the adapter shows each entry through FileItem.toString.
		 */
		private void loadList() {
			FilenameFilter filter = new FilenameFilter() {				
				@Override
				public boolean accept(File dir , String filename) {
					
					File sel = new File(dir, filename);
					if (!sel.isDirectory() || sel.isHidden()) {
						return false;
					}
					return true;
				}
			};
			
			String[] fileNames = mPath.list(filter);
			fileList = new ArrayList<FileItem>();
			for (int i=0; i<fileNames.length; i++) {
				fileList.add(new FileItem(fileNames[i], false));
			}
			
			Collections.sort(fileList, new Comparator<FileItem>() {
				
				@Override
				public int compare(FileItem item1, FileItem item2) {
	                return item1.fileName.compareTo(item2.fileName);
	            }
			});
			
			if (!isRoot) {
				fileList.add(0, new FileItem("..", false));
			}
			fileList.addAll(getFileList());			
			adapter = new ArrayAdapter<FileItem>(mActivity, android.R.layout.select_dialog_item, android.R.id.text1, fileList) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					TextView textView = (TextView) view.findViewById(android.R.id.text1);
					// Files get fileIcon; directories, and files when there is no file icon, get
					// dirIcon. The padding is 5dp in pixels, rounded: a density of 2.0 gives 10.5,
					// which truncates to 10.
					if ( fileList.get(position).isFile && fileIcon >= 0 ) {
						textView.setCompoundDrawablesWithIntrinsicBounds(fileIcon, 0, 0, 0);
					}else if(dirIcon >= 0) {
						textView.setCompoundDrawablesWithIntrinsicBounds(dirIcon, 0, 0, 0);
					}
					
					  textView.setCompoundDrawablePadding( (int)(5
							  * mActivity.getResources().getDisplayMetrics().density
							  + 0.5f) );
					return view;
				}
			};
		}		
				
		void showDialog()
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("Choose file");						
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which indexes fileList in the same order the adapter shows it.
					String fileChosen = fileList.get(which).fileName;
					File chosenFile = new File(mPath + "/" + fileChosen);
					
					if (chosenFile.isDirectory()) {
						if (fileChosen.equals("..")) {
							// ".." pops the last segment and cuts mPath at the last occurrence of
							// that name, e.g. "/storage/0/Music/Rock" with segment "Rock" gives
							// "/storage/0/Music/".
							String removePath = pathSegments.remove(pathSegments.size() - 1);
							mPath = new File(mPath.toString().substring(0, mPath.toString().lastIndexOf(removePath)));
							
							if (pathSegments.isEmpty()) {
								isRoot = true;
							}
							// Each move dismisses the current dialog and builds a new one via
							// showDialog; dismiss does not fire onCancel, so no result is sent
							// while browsing.
							loadList();		
							FileExplore.this.dialog.dismiss();
							FileExplore.this.dialog = null;
							showDialog();
						}else {
							isRoot = false;
							pathSegments.add(fileChosen);
							mPath = new File(chosenFile + "");
							loadList();
							
							FileExplore.this.dialog.dismiss();
							FileExplore.this.dialog = null;
							showDialog();
						}
					}
					else {						
						// This dialog is the clicked one passed to the listener; choosing a file
						// ends browsing and reports its absolute path.
						dialog.dismiss();
						FileExplore.this.dialog = null;						
						
						sendResultOpenFileDialog(chosenFile.getAbsolutePath());
					}
				}
			});
			
			dialog = builder.create();
			// Back or a tap outside cancels the dialog and reports an empty result.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {			
				public void onCancel(DialogInterface dialog) {
					sendResultOpenFileDialog(null);
				}
			});
			dialog.show();
		}
	}	
	
	/**
	 * isFile picks the icon in the adapter, and toString supplies the text the ArrayAdapter
	 * displays.
	 */
	class FileItem {
		boolean isFile = true;
		String fileName = null;
		FileItem(String name , boolean file) {
			fileName = name;
			isFile = file;
		}
		@Override
		public String toString() {
			return fileName;
		}
	}
}
