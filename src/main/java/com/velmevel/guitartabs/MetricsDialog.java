/*
 * Dialog that lets the user pick a time signature with a MetricsSelector and returns it to the
 * caller. onCreate hands the starting value to the selector, and each change the selector reports
 * through MetricsSelected overwrites _metrics. OK passes the latest value to the result listener,
 * while Cancel just closes the dialog.
 */
package com.velmevel.guitartabs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velmevel.guitartabs.theme.Themes;

public class MetricsDialog extends Dialog implements View.OnClickListener,MetricsSelector.MetricsListener
{
	public interface MetricsDlgResultListener
	{
		public void MetricsSelected(int metrics);
	}

	private MetricsDlgResultListener _listener = null;
	private int _metrics = 0;
	
	public MetricsDialog(Context context, MetricsDlgResultListener l,int metrics)
	{
		super(context,Themes.dialogtheme);
		_listener = l;
		_metrics = metrics;
	}

	private  MetricsSelector metrics()
	{
		return findViewById(R.id.metrics);
	}
	
	private Button OKBtn()
	{
		return findViewById(R.id.metricsokbtn);
	}
	
	private Button CancelBtn()
	{
		return findViewById(R.id.metricscancelbtn);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			// The layout must be set before the buttons and the selector are looked up. Any
			// failure is swallowed, which leaves the dialog without handlers.
			setContentView(R.layout.metrics_dialog);
			OKBtn().setOnClickListener(this);
			CancelBtn().setOnClickListener(this);
			MetricsSelector sel = metrics();
			sel.setListener(this);
			sel.setMetrics(_metrics);
		}
		catch (Throwable e)
		{
		}
	}

	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}
		try
		{
		 	// The buttons are looked up again on every click and compared by identity.
		 	if (v == OKBtn())
			{	
				if (_listener != null)
				{
					_listener.MetricsSelected(_metrics);
				}	
				dismiss();
			}
			else if (v == CancelBtn())
			{	
				dismiss();
			}
		}
		catch (Throwable e)
		{
		}		
	}

	/**
	 * Called by the selector. It records the choice but does not notify the result listener until
	 * OK is pressed.
	 */
	public void MetricsSelected(int metrics)
	{
		_metrics = metrics;
	}
	
	public int getMetrics()
	{
		return _metrics;
	}
}
