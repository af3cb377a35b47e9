/*
 * Horizontal slider whose value maps in a straight line onto a thumb position between left+r and
 * right-r, where r is a third of the rect height. A gesture that starts inside the rect takes the
 * x of each down, move and up as the new value. setValue clamps it, and then the listener gets the
 * value and a redraw. draw paints the whole track, then the part left of the thumb and the thumb
 * in the selection colour.
 */
package com.velmevel.guitartabs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.velmevel.guitartabs.theme.Themes;

/**
 * Horizontal slider holding a fraction in [0,1]. The track is inset by the thumb radius, so both
 * ends can be reached with the thumb fully visible.
 */
public class Slider {

	protected int _id = 0;
	/**
	 * Kept within [0,1] by setValue.
	 */
	protected double _value = 0;
	protected boolean _isPressed = false;
	protected Rect _rect = new Rect();
	protected Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected SliderListener _listener = null;

	public Slider(int id){
		_id = id;
	}

	public void setListener(SliderListener listener){
		_listener = listener;
	}

	public void setBounds(Rect r){
		_rect.set(r);
	}

	public void setValue(double fraction){
		// NaN and negatives become 0 and anything above 1 becomes 1, so dragging past either end
		// pins the thumb there.
		if(Double.isNaN(fraction) || fraction < 0)fraction = 0;
		if(fraction > 1)fraction = 1;
		_value = fraction;
	}

	protected float radius(){
		// A rect 30 high gives a thumb radius of 10, which is also how far the track is inset at
		// each end.
		return _rect.height()/3f;
	}

	public boolean handleTouchEvent(MotionEvent e){
		try{
			int action = e.getActionMasked();
			if(action == MotionEvent.ACTION_DOWN){
				// Only a gesture that begins inside the rect is taken.
				if(!_rect.contains((int)e.getX(), (int)e.getY()))return false;
				_isPressed = true;
			}
			// Events of a gesture that did not start here are left to others.
			if(!_isPressed)return false;
			if(action == MotionEvent.ACTION_CANCEL){
				_isPressed = false;
				return true;
			}
			// Other actions, such as extra pointers, are consumed but leave the value unchanged.
			if(action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP)return true;
			// The release ends the drag but still sets the value from its x.
			if(action == MotionEvent.ACTION_UP)_isPressed = false;
			float r = radius();
			float len = _rect.width() - 2*r;
			// With left 0, width 120 and height 30, r is 10 and len 100, so x 60 gives
			// (60-0-10)/100 = 0.5. A track with no length gives 0.
			setValue(len > 0 ? (e.getX() - _rect.left - r)/len : 0);
			if(_listener != null){
				_listener.onSliderChanged(_id, _value);
				_listener.sliderredraw();
			}
			return true;
		}catch(Throwable t){}
		return false;
	}

	public void draw(Canvas canvas){
		try{
			if(_rect.width() <= 0 || _rect.height() <= 0)return;
			float r = radius();
			float cy = _rect.exactCenterY();
			// The inverse of the touch mapping: value 0.5 on the same 120-wide rect puts the thumb
			// at 0+10+50 = 60.
			float x = _rect.left + r + (float)(_value*(_rect.width() - 2*r));
			_paint.setStyle(Paint.Style.FILL);
			_paint.setStrokeWidth(r/3f);
			_paint.setColor(Themes.tabs_lineColor);
			canvas.drawLine(_rect.left + r, cy, _rect.right - r, cy, _paint);
			_paint.setColor(Themes.tabs_selectionColor);
			canvas.drawLine(_rect.left + r, cy, x, cy, _paint);
			canvas.drawCircle(x, cy, r, _paint);
		}catch(Throwable t){}
	}

	public interface SliderListener {
		void sliderredraw();
		void onSliderChanged(int actionID, double fraction);
	}
}
