/*
 * Declares what a host screen offers to api code: setting and reading orientation, title text, and
 * the visibility of the back button, title icon, menubar and titlebar, plus an HTTP timeout,
 * starting an activity for an FSPApi, and running javascript.
 */
package com.sz.fspmobile.api.spec;

import android.content.Intent;

public interface FSPApiActivity {

	void setScreenOrientation(int orientation);
	
	void setVisibleBackButton(boolean visible);
	boolean isVisibleBackButton();
	void setVisibleTitleIcon(boolean visible);
	boolean isVisibleTitleIcon();
	void setTitleText(String titleText);
    String getTitleText();
    	
    void startActivityForResult(FSPApi fspApi, Intent intent, int requestCode);
    
    boolean isShowMenubar();
    
    boolean isShowTitlebar();
    
    int getHttpTimeOut();
    
    int getScreenOrientation();  
    
    void setVisibleMenubar(boolean visible);
    
    void setVisibleTitlebar(boolean visible);
    
    void remove();
    
    void overrideBack(String jsCallback);
    
    void loadJavascript(String javaCb);
    
}
