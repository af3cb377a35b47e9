/*
 * Dialog for picking a tempo with a slider limited to 50–240, with the current value shown in a
 * text view. Moving the slider updates _bpm and the text. OK passes the last value to the listener
 * and closes the dialog, while Cancel closes it without calling the listener. Views are looked up
 * by id on each access, so the accessors work only after onCreate has set the layout.
 */
package com.velmevel.guitartabs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velmevel.guitartabs.theme.Themes;

public class BPMDialog extends Dialog implements
										View.OnClickListener,
										SliderNumberSelector.Listener
{
	//Protected Data--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	protected int 						_bpm;
	private BPMDlgResultListener		_listener;
	
	//Interface--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	public interface BPMDlgResultListener
	{
		void			BPMSelected(int bpm);
	}
	
	public BPMDialog(Context context, BPMDlgResultListener listener, int defaultBPM) 
	{
		super(context,Themes.dialogtheme);
		_listener = listener;
		_bpm = defaultBPM;
	}


	//Accessors--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	private TextView	text()
	{
		return findViewById(R.id.bpmtext);
	}
	
	
	private SliderNumberSelector	slider()
	{
		return findViewById(R.id.bpmslider);
	}
	
	
	private Button	OKBtn()
	{
		return findViewById(R.id.bpmokBtn);
	}
	
	
	private Button	CancelBtn()
	{
		return findViewById(R.id.bpmcancelBtn);
	}	

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		try
		{
			setContentView(R.layout.bpm_dialog);
	
			OKBtn().setOnClickListener(this);
			CancelBtn().setOnClickListener(this);

			text().setText("" + _bpm);
			SliderNumberSelector slider = slider(); 
			slider.setMin(50);
			slider.setMax(240);
			slider.setValue(_bpm);
			slider.setListener(this);
		}
		catch (Throwable e) 
		{
		}
	}


	@Override
	public void onClick(View v) 
	{
		try
		{
			// The buttons are told apart by identity against fresh lookups of their ids.
			if (v != null)
			{
				////////////////////////////////////////////////////////
				if (v == OKBtn())
				{
					// A null listener still lets OK close the dialog.
					BPMDlgResultListener listener = _listener;
					if (listener != null)
						listener.BPMSelected(_bpm);

					dismiss();
				}
				
				////////////////////////////////////////////////////
				else
				if (v == CancelBtn())
				{
					dismiss();
				}
			}
		}
		catch (Throwable e) 
		{
		}
	}


	@Override
	public void onValueSelected(int val) 
	{
		// The slider calls this as it moves. Only OK reports the value, so moving the slider and
		// then cancelling leaves the listener's tempo unchanged.
		_bpm = val;
		TextView t = text();
		t.setText("" + _bpm);
		t.postInvalidate();
	}
}
