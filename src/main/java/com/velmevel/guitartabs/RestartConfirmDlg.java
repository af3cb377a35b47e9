/*
 * Asks whether to save before a restart. The save button calls saveAndRestart and the other button
 * calls donotSaveAndRestart, and each call is followed by dismiss. The message comes from the
 * constructor and its colour from Themes.
 */
package com.velmevel.guitartabs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velmevel.guitartabs.theme.Themes;

public class RestartConfirmDlg extends Dialog implements View.OnClickListener {

	final private RestartSaveListener _listener;	
	/**
	 * Stays empty when the constructor receives a null message.
	 */
	private String _msg="";
	
	public RestartConfirmDlg(Context context, RestartSaveListener listener, String msg)
	{
		super(context, Themes.dialogtheme);
		_listener=listener;
		if(msg!=null)
			_msg=msg;
	}
	
	public interface RestartSaveListener
	{
		public void saveAndRestart();
		public void donotSaveAndRestart();
	};
	
	
	private TextView infoText()
	{
		return findViewById(R.id.msg_text1);
	}
	
	private Button SaveBtn()
	{
		return findViewById(R.id.saveBtn);
	}
	
	private Button DontSaveBtn()
	{
		return findViewById(R.id.dontsaveBtn);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try
		{
			this.setContentView(R.layout.restartsavedlg);		
			
			this.SaveBtn().setOnClickListener(this);
			this.DontSaveBtn().setOnClickListener(this);
			
			final TextView tv=infoText();
			tv.setText(_msg);
			tv.setTextColor(Themes.dlgTextColor);
			
		}
		catch(Throwable ex){}
	}

	@Override
	public void onClick(View v) {
		try
		{
			// A click from any other view calls nothing and leaves the dialog open.
			if(v!=null)
			{
				if(v==SaveBtn())
				{
					// The listener runs before dismiss, so it acts while the dialog is still
					// showing.
					if(_listener!=null)
						_listener.saveAndRestart();
					dismiss();
				}
				else if(v==DontSaveBtn())
				{
					if(_listener!=null)
						_listener.donotSaveAndRestart();
					dismiss();
				}
			}
		}
		catch(Throwable ex){}
	}
}
