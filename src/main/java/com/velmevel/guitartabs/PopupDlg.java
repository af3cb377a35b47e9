/*
 * A dialog showing a WebView that loads a fixed remote page, with JavaScript enabled, once the
 * dialog is created.
 */
package com.velmevel.guitartabs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

public class PopupDlg extends Dialog {
	
	public PopupDlg(Context context)
	{
		super(context);
	}
	
	/**
	 * Returns null before onCreate has set the content view.
	 */
	public WebView webView()
	{
		return findViewById(R.id.popupweb);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
		try{
			this.setContentView(R.layout.popup); 			
 			WebView web=webView();
 			web.getSettings().setJavaScriptEnabled(true);
 			web.loadUrl("https://popup.example/newapps/popup.html");
 		}
 		catch(Throwable ex){
 			ex.printStackTrace();
 		}
	}
}
