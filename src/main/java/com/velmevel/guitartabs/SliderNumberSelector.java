/*
 * Integer picker drawn as a Slider. It maps a value in [_minValue, _maxValue] to a 0..1 fraction
 * for the slider, and maps the slider's fraction back to an int for the Listener. Size changes,
 * drawing and touches are passed to the slider. Set the range with setMin and setMax before
 * setValue, since setValue converts using the range at the time of the call.
 */
package com.velmevel.guitartabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SliderNumberSelector extends View implements Slider.SliderListener
{
    public interface Listener
    {
        public void onValueSelected(int value);
    }

    private final static int SLIDER_ID = 1;
    /**
     * Default range is 0 to 1.
     */
    protected int _minValue = 0, _maxValue = 1;

    protected Slider _slider = new Slider(SLIDER_ID);

    protected Rect _drawRect = new Rect();

    protected Listener _listener = null;

    public SliderNumberSelector(Context context) {
        super(context);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        init(context);
    }

    public SliderNumberSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        init(context);
    }

    public SliderNumberSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        init(context);
    }

    public void setMin(int min)
    {
        _minValue = min;
    }
    public void setMax( int max )
    {
        _maxValue = max;
    }
    /**
     * Clamps value to the range, then computes fraction = (value - min) / (max - min). With min 40
     * and max 240, a value of 120 gives the slider 0.4, and 300 is clamped to 240, giving 1.0.
     */
    public void setValue( int value )
    {
        try
        {
            if( value < _minValue ) value = _minValue;
            if( value > _maxValue ) value = _maxValue;
            double fraction = (double)(value- _minValue)/(_maxValue- _minValue);
            _slider.setValue(fraction);
            postInvalidate();
        }
        catch(Throwable t)
        {}
    }
    public void setListener( Listener listener )
    {
        _listener = listener;
    }

    protected void init( Context context )
    {
        // Before layout the drawing rect is usually empty; onSizeChanged later gives the slider
        // its real bounds.
        setSliderBounds();
        _slider.setListener( this );
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        setSliderBounds();
        postInvalidate();
    }

    protected void setSliderBounds()
    {
        getDrawingRect(_drawRect);
        _slider.setBounds(_drawRect);
    }

    public void sliderredraw()
    {
        postInvalidate();
    }

    public void onSliderChanged(int actionID, double fraction)
    {
       if( _listener != null )
       {
           try
           {
               // The cast truncates toward zero: with min 40 and max 240, fraction 0.4 gives 120,
               // but 0.3999 gives 119.98, which is reported as 119.
               int iv = (int)( (double)_minValue + (double)(_maxValue- _minValue)*fraction );
               _listener.onValueSelected( iv );
           }
           catch(Throwable t)
           {}
       }
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        try
        {
            if( _slider.handleTouchEvent( event ) ) return true;
            return super.onTouchEvent(event);
        }
        catch(Throwable t)
        {}
        
        // Reached only when handling throws, and the event is then reported as consumed.
        return true;
    }

    protected void onDraw( Canvas canvas )
    {
        try
        {
            super.onDraw(canvas);
            _slider.draw( canvas );
        }
        catch(Throwable t)
        {}
    }
}
