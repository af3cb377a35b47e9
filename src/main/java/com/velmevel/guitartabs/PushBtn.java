/*
 * Draws a push button and follows its own touch gesture, telling a listener about clicks.
 * handleTouchEvent moves _state through a press: a down inside the rect saves the old state and
 * shows pressed, an up inside picks the new state and calls playClick then onClick, and an up
 * outside or a cancel puts the saved state back. Each state change asks the listener for a redraw.
 * draw fills the rect with the fill colour when the state is off and with the select colour
 * otherwise, then centres the text on it.
 */
package com.velmevel.guitartabs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.MotionEvent;

/**
 * Base of the drawn push buttons. State 0 is off, 1 pressed, 2 on. A press that is released over
 * the button is a click; a button with _staysOff returns to off after every click.
 */
public class PushBtn {

	protected int _id = 0;
	/**
	 * Any value other than 0 is filled with the select colour, so pressed and on look the same.
	 */
	protected int _state = 0;
	/**
	 * Put back when a press ends off the button or is cancelled, and on release it decides whether
	 * the click turns the button on or off.
	 */
	protected int _stateBeforePress = 0;
	protected boolean _isPressed = false;
	protected boolean _staysOff = false;
	/**
	 * When false, a click on a button that is already on keeps it on (state 2).
	 */
	protected boolean _canBeOff = true;
	protected String _text = null;
	protected Rect _rect = new Rect();
	protected Rect _textRect = new Rect();
	protected RectF _tmpRect = new RectF();
	protected TextPaint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected int _color = 0xFF210900;
	protected int _colorFill = 0xFFDDDFDE;
	protected int _selectColor = 0xFFF3B848;
	protected int _activeColor = 0xFF7E9AAC;
	/**
	 * With no listener, clicks still change the state, but nothing is called and no redraw is
	 * asked for.
	 */
	protected ButtonListener _listener = null;

	public PushBtn(int id){
		_id = id;
	}

	public void setListener(ButtonListener listener){
		_listener = listener;
	}

	protected void setText(String text){
		_text = text;
	}

	protected void setBounds(Rect r){
		_rect.set(r);
	}

	public void setFillColor(int color){
		_colorFill = color;
	}

	public void setCanBeOff(boolean canBeOff){
		_canBeOff = canBeOff;
	}

	public void switchOn(){
		_state = 2;
		redraw();
	}

	public void switchOff(){
		_state = 0;
		redraw();
	}

	public void draw(Canvas canvas){
		try{
			// The saved count is restored after both layers, so the caller gets the canvas back as
			// it passed it.
			int sc = canvas.save();
			drawBack(canvas);
			drawFace(canvas);
			canvas.restoreToCount(sc);
		}catch(Throwable e){}
	}

	protected void drawBack(Canvas canvas){
		try{
			_tpaint.setStyle(Paint.Style.FILL);
			_tpaint.setColor(_state == 0 ? _colorFill : _selectColor);
			canvas.drawRect(_rect, _tpaint);
		}catch(Throwable e){}
	}

	protected void drawFace(Canvas canvas){
		try{
			if(_text == null || _text.length() == 0)return;
			_tpaint.setStyle(Paint.Style.FILL);
			_tpaint.setColor(_color);
			// getTextBounds measures the drawn text, and half of its width and height centres it:
			// with the rect centred at (100,50) and text 40 by 12, drawText gets x 80 and baseline
			// 56.
			_tpaint.getTextBounds(_text, 0, _text.length(), _textRect);
			canvas.drawText(_text, _rect.centerX() - _textRect.width()/2, _rect.centerY() + _textRect.height()/2, _tpaint);
		}catch(Throwable e){}
	}

	protected boolean acceptTouch(int x, int y){
		return _rect.contains(x, y);
	}

	/**
	 * A press that starts on the button owns the gesture: every later event returns true, even off
	 * the button, until the release or cancel ends it.
	 */
	public boolean handleTouchEvent(MotionEvent e, int scrollY){
		try{
			int x = (int)e.getX();
			// The rect is in scrolled content coordinates and the event is in view coordinates, so
			// scrollY is added: a touch at y 100 with scrollY 300 is tested at content y 400.
			int y = (int)e.getY() + scrollY;
			switch(e.getActionMasked()){
			case MotionEvent.ACTION_DOWN:
				// A down outside returns false, so the owner can offer the gesture to another
				// control.
				if(!acceptTouch(x, y))return false;
				_isPressed = true;
				_stateBeforePress = _state;
				_state = 1;
				redraw();
				return true;
			case MotionEvent.ACTION_UP:
				if(!_isPressed)return false;
				_isPressed = false;
				// A release away from the button restores the state and does not click, but it
				// still consumes the event.
				if(!acceptTouch(x, y)){
					_state = _stateBeforePress;
					redraw();
					return true;
				}
				// Off before the press turns on, and on before the press turns off unless
				// _canBeOff is false. With _staysOff the button always ends up off.
				if(_staysOff)_state = 0;
				else if(_stateBeforePress == 0)_state = 2;
				else _state = _canBeOff ? 0 : 2;
				redraw();
				if(_listener != null){
					// The click sound is asked for before onClick runs the action.
					_listener.playClick(_id);
					_listener.onClick(_id);
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				if(!_isPressed)return false;
				cancelTouchEvent();
				return true;
			default:
				// Moves and other events are consumed only while this button holds the press.
				return _isPressed;
			}
		}catch(Throwable t){}
		// An exception during handling drops the event as unconsumed.
		return false;
	}

	/**
	 * Lets the owner end a press from outside. It does nothing when no press is active.
	 */
	public void cancelTouchEvent(){
		if(!_isPressed)return;
		_isPressed = false;
		_state = _stateBeforePress;
		redraw();
	}

	protected void redraw(){
		if(_listener != null)_listener.redraw();
	}

	public interface ButtonListener {
		void onClick(int id);
		void playClick(int id);
		void redraw();
	}
}
