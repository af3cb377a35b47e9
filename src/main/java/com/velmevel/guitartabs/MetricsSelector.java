/*
 * Presents nine time-signature buttons as a 3x3 grid and tracks the selected value in _metrics.
 * init creates each MetricsButton with its value from getMetricsForButton and lays out the grid,
 * and onSizeChanged repeats the layout once the view has a real size. Touches go to the buttons in
 * index order. A click arrives in onClick, which stores that button's value, switches on every
 * button whose value equals it, redraws and tells the listener. setMetrics changes the selection
 * from outside in the same way, but without calling the listener.
 */
package com.velmevel.guitartabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velmevel.guitartabs.tabs.Takt;

public class MetricsSelector extends View implements PushBtn.ButtonListener {

	/**
	 * Indexed in row-major grid order, so index 4 is the centre cell; the length 9 must match the
	 * 3x3 loops in setButtonsBounds.
	 */
	private MetricsButton[] _buttons=new MetricsButton[9];
	private Rect _drawRect=new Rect();
	private Rect _tmpRect=new Rect();
	/**
	 * Starts at 0, so until setMetrics or a click runs, only a button whose value equals 0 can be
	 * switched on.
	 */
	private int _metrics=0;
	private MetricsListener _listener=null;
	
	public MetricsSelector(Context context) {
		super(context);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		init(context);
	}

	public MetricsSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		init(context);
	}

	public MetricsSelector(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		init(context);
	}
	
	public void setListener(MetricsListener l)
	{
		_listener=l;
	}
	
	public void setMetrics(int metrics)
	{
		try{
			_metrics=metrics;
			// A value that matches no button leaves every button switched off; unlike onClick, the
			// listener is not notified.
			initBtnStates();
			postInvalidate();
		}
		catch(Throwable ex){
		}
	}
	
	protected void init(Context ctx)
	{
		int len=_buttons.length;
		MetricsButton btn;
		for(int i=0; i<len; i++)
		{
			// Each button is built with its own index, which onClick uses to find it again in
			// _buttons.
			_buttons[i]=btn=new MetricsButton(i);
			btn.setListener(this);
			btn.setMetrics(getMetricsForButton(i));
			btn.setCanBeOff(false);
		}
				
		// Before the first layout the view's width and height are 0, so these bounds stay empty
		// until onSizeChanged recomputes them.
		setButtonsBounds();
		initBtnStates();
	}
	
	/**
	 * Maps a grid index to its metrics value. Index 2 and any unlisted index give 4/4, so 4/4
	 * selects button 2.
	 */
	private int getMetricsForButton(int btn)
	{
		switch(btn)
		{
		case 0:
			return Takt.METRIC_24;
		case 1:
			return Takt.METRIC_34;
		case 3:
			return Takt.METRIC_54;
		case 4:
			return Takt.METRIC_64;
		case 5:
			return Takt.METRIC_58;
		case 6:
			return Takt.METRIC_78;
		case 7:
			return Takt.METRIC_98;
		case 8:
			return Takt.METRIC_128;	
		}
		return Takt.METRIC_44;
	}
	
	private void initBtnStates()
	{
		int len=_buttons.length;
		MetricsButton btn;
		for(int i=0; i<len; i++)
		{
			btn=_buttons[i];
			if(btn!=null)
			{
				if(btn._metrics==_metrics)
					btn.switchOn();
				else
					btn.switchOff();
			}
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setButtonsBounds();
		postInvalidate();
	}
	
	// lays the buttons out as a 3x3 grid filling the view
	protected void setButtonsBounds()
	{
		try{
			this.getDrawingRect(_drawRect);
			// Integer division: a 301x150 view gives 100x50 cells, leaving the last pixel column
			// uncovered.
			int bw=_drawRect.width()/3;
			int bh=_drawRect.height()/3;
		
			int cnt=0, lm=_drawRect.left, tm=_drawRect.top, lm1=_drawRect.left;
			for(int i=0; i<3; i++)
			{
				for(int j=0; j<3; j++)
				{
					_tmpRect.set(lm, tm, lm+bw, tm+bh);
					_buttons[cnt].setBounds(_tmpRect);
					lm+=bw;
					cnt++;
				}
				lm=lm1;
				tm+=bh;
			}
		}
		catch(Throwable ex){}
	}
	
	@Override
	public void onClick(int id) {
		try{
			if(id>=0 && id<_buttons.length)
			{
				final MetricsButton btn=_buttons[id];
				if(btn!=null)
					_metrics=btn._metrics;
				
				initBtnStates();
				postInvalidate();
				
				if(_listener!=null)
					_listener.MetricsSelected(_metrics);
			}
		}
		catch(Throwable ex){}
	}
	
	@Override
	public void playClick(int i) {
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
		try{
	        super.onDraw(canvas);
	        int len=_buttons.length;
	        MetricsButton btn;
	        for(int i=0; i<len; i++)
	        {
	        	btn=_buttons[i];
	        	if(btn!=null)
	        		btn.draw(canvas);
	        }
		}
		catch(Throwable ex){}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try{
			MetricsButton btn;
			int len=_buttons.length;
			for(int i=0; i<len; i++)
			{
				btn=_buttons[i];
				if(btn!=null)
				{
					// The first button that consumes the event stops the loop, so later buttons
					// never see it.
					if(btn.handleTouchEvent(event, 0))
						return true;
				}
			}
        
			return super.onTouchEvent(event);
		}
		catch(Throwable ex){
			// An exception still reports the event as consumed.
			return true;
		}
	}
	
	public int getMetrics()
	{
		return _metrics;
	}
	
	@Override
	public void redraw() {
		postInvalidate();
	}

	public interface MetricsListener
	{
		public void MetricsSelected(int metrics);
	}
}
