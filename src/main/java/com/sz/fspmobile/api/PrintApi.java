/*
 * Prints the page currently shown in the web view through the platform print service, reached by
 * the single action print.
 */
package com.sz.fspmobile.api;

import android.content.Context;
import android.print.PrintManager;
import android.util.Log;

import com.sz.fspmobile.api.base.BaseFSPApi;
import com.sz.fspmobile.api.spec.FSPResult;

import org.json.JSONArray;

public class PrintApi extends BaseFSPApi{

	@Override
	public FSPResult execute(String action, JSONArray args, String callbackId) 
	{	
		FSPResult result = null;
		
		try{
			if(action.equals("print"))
			{
				result = doWebPrint();
			}
			else
			{
				result = new FSPResult(FSPResult.ErrorCode.INVALID_METHOD);
			}
		}catch(Exception ex){
			logger.writeException("PrintApi", ex);
			result = new FSPResult(FSPResult.ErrorCode.ERROR,ex.getMessage());
		}
		
		return result;
	}
	
	protected FSPResult doWebPrint()
	{
		// The page title names the print job, falling back to the activity title when the page
		// title is null or empty.
		String jobName = webView.getTitle();
		if (jobName == null || jobName.equals("")) jobName = String.valueOf(getActivity().getTitle());
		PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
		printManager.print(jobName, webView.createPrintDocumentAdapter(jobName), null);

		// OK means only that the job was handed to PrintManager; the print dialog and its outcome
		// are not awaited.
		FSPResult result = new FSPResult(FSPResult.ErrorCode.OK);
		Log.d("############Print", "## end ##");
		
		return result;
	}

}
