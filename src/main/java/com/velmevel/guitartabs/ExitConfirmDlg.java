/*
 * Confirmation dialog with a message and two buttons. onCreate loads the layout, wires both
 * buttons to this dialog and shows the message; onClick reports the choice to the listener and
 * then dismisses the dialog.
 */
package com.velmevel.guitartabs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velmevel.guitartabs.theme.Themes;

public class ExitConfirmDlg extends Dialog implements View.OnClickListener
{
	private String _msg = "";

	/**
	 * Callbacks for the two buttons; each runs before the dialog is dismissed.
	 */
	public interface SaveExitListener
	{
		public void save();
		public void exit();
	}
	
	private SaveExitListener _listener = null;
	
	public ExitConfirmDlg(Context context, SaveExitListener listener, String msg)
	{
		super(context, Themes.dialogtheme);
		_listener = listener;
		// A null message keeps the empty default, so setText never receives null.
		if(msg != null)
		{
			_msg = msg;
		}
	}

	private TextView infoText(){ return findViewById(R.id.msg_text1); }

	
	private Button SaveBtn(){ return findViewById(R.id.saveBtn); }
	private Button ExitBtn(){ return findViewById(R.id.exitBtn); }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			setContentView(R.layout.saveexitdlg);

			SaveBtn().setOnClickListener(this);
			ExitBtn().setOnClickListener(this);
			
			TextView t = infoText();
			t.setText(_msg);
			t.setTextColor(Themes.dlgTextColor);
		}
		catch (Throwable e)
		{
		}
	}
	
	@Override
	public void onClick(View v)
	{
		if(v == null)
		{
			return;
		}
		
		try
		{
			// The buttons are looked up again on every click and matched by identity, and the
			// dialog is dismissed even when no listener was given.
			if(v == SaveBtn())
			{
				if(_listener != null) _listener.save();
				this.dismiss();
				return;
			}
	
			if(v == ExitBtn())
			{
				if(_listener != null) _listener.exit();
				this.dismiss();
				return;
			}

		}
		catch (Throwable e)
		{
		}
	}
}
