/*
 * Asks the user to rate the app with three buttons and passes the choice to the listener as LATER,
 * NEVER or RATED before closing itself.
 */
package com.velmevel.guitartabs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class RateDlg extends Dialog implements View.OnClickListener {

	/**
	 * onRated only ever receives one of these three codes.
	 */
	public static final int LATER=0;
	public static final int NEVER=1;
	public static final int RATED=2;
	
	final private RateDlgResultListener _listener;
	
	public RateDlg(Context context, RateDlgResultListener listener)
	{
		super(context, R.style.FullHeightDialog);
		_listener=listener;
	}
	
	public interface RateDlgResultListener
	{
		public void onRated(int state);
	};
	
	
	private TextView rateText()
	{
		return findViewById(R.id.rate_text1);
	}
	
	private Button RateBtn()
	{
		return findViewById(R.id.ratebtn);
	}
	
	private Button NeverBtn()
	{
		return findViewById(R.id.neverbtn);
	}
	
	private Button LaterBtn()
	{
		return findViewById(R.id.laterbtn);
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try
		{
			this.setContentView(R.layout.ratedlg);		
			
			this.RateBtn().setOnClickListener(this);
			this.NeverBtn().setOnClickListener(this);
			this.LaterBtn().setOnClickListener(this);		
			// The prompt is set in code, overwriting any text the layout gives this view.
			this.rateText().setText("If you enjoy using this app, would you mind taking a moment to rate it? Thank you for the support.");		
		}
		catch(Throwable ex){
		}
	}

	@Override
	public void onClick(View v) {
		try
		{
			if(v!=null)
			{
				// Any non-null view other than the three buttons still reports LATER and dismisses
				// the dialog.
				int state=LATER;
				if(v==RateBtn())
					state=RATED;
				else if(v==NeverBtn())
					state=NEVER;
				else if(v==LaterBtn())
					state=LATER;
				
				if(_listener!=null)
					_listener.onRated(state);
				this.dismiss();
			}
		}
		catch(Throwable ex){
		}
	}
}
