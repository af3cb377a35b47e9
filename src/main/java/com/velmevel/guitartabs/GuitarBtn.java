/*
 * Draws a push button on a vertically scrolling canvas by filling its rectangle with a background
 * colour and centring its text. While the button is selected or pressed, it also highlights a band
 * behind the text. Bounds are kept in content coordinates and shifted up by the scroll offset at
 * draw time. drawFace records the text's horizontal span, and acceptTouch then uses that span, so
 * touches only count after a draw has set it.
 */
package com.velmevel.guitartabs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;

public class GuitarBtn extends PushBtn{

	protected int _scrollY = 0;
	/**
	 * Scratch rectangle reused by every draw for the scroll-shifted bounds.
	 */
	protected Rect _r = new Rect();
	protected float _textSize = 12.f;
	/**
	 * Screen x span of the text from the last drawFace, used by both the highlight and touch
	 * tests.
	 */
	protected int _textPosX = 0;
	protected int _textEndPosX = 0;
	protected boolean _drawSelection = true; 
	
	protected GuitarBtn(int id) {
		super(id);
		_staysOff = true;		
		_color = 0xff210900;
		_colorFill = 0xffdddfde;
		_selectColor = 0xfff3b848;
		_activeColor = 0xff7e9aac;		
	}
	
	public void setColor(int c){
		_color = c;
	}
	
	public void setBackColor(int c){
		_colorFill = c;
	}

	/**
	 * Nothing is drawn when the button's bottom is above the visible top, e.g. bottom 100 with
	 * scrollY 150 gives -50.
	 */
	public void draw(Canvas c, int scrollY){
		try{		
			_scrollY = scrollY;
		if(_rect.bottom - _scrollY < 0)
			return;
		int count = c.save();
		drawBack(c);
		drawFace(c);
		c.restoreToCount(count);
		}catch(Throwable err){}
	}
	
	protected void drawBack(Canvas c){
		try{
		if(_rect.bottom - _scrollY < 0)
			return;
		
		Paint p = _tpaint;
		float borderw = p.getStrokeWidth();
		// The shared paint's stroke width is set to 1 for the fills and restored on both exit
		// paths.
		p.setStrokeWidth(1.f);
		
		p.setColor(_colorFill);
		p.setStyle(Style.FILL_AND_STROKE);
		_r.top = _rect.top - _scrollY;
		_r.bottom = _rect.bottom - _scrollY;
		_r.left = _rect.left;
		_r.right = _rect.right;
		c.drawRect(_r, p);
		
		if(!_drawSelection){
			p.setStrokeWidth(borderw);
			return;
		}
		
		// highlight the text area while the button is selected or pressed
		if(_state == 2 || _state == 1){
			// The highlight spans the full height but only the recorded text band horizontally.
			p.setColor(_selectColor);
			p.setStyle(Style.FILL_AND_STROKE);
			_r.left = _textPosX;
			_r.right = _textEndPosX;
			c.drawRect(_r,p);
		}
		p.setStrokeWidth(borderw);
		}catch(Throwable err){}
	}
	
	protected void drawFace(Canvas c){
		try{
		if(null == _text)
			return;
		int size = _text.length();
		if(size <= 0)
			return;
		if(_rect.bottom - _scrollY < 0)
			return;
		
		Paint p = _tpaint;
		p.setColor(_color);
		p.setStyle(Style.FILL_AND_STROKE);
		
		p.getTextBounds(_text,0, size, _textRect);
		int texth = _textRect.width();
		int textv = _textRect.height();
		_r.top = _rect.top - _scrollY;
		_r.bottom = _rect.bottom - _scrollY;
		_r.left = _rect.left;
		_r.right = _rect.right;

		
		int width = _r.width();
		// Example: width 200 and text 80 give spaceh 60, so the text starts at left+60, and the
		// band ends at left+60+80+13, since 200/15 is 13 in integer division.
		int spaceh = (width - texth)/2;
		int spacev = (_r.height() - textv)/2;
		
		_textPosX = _r.left + spaceh;
		_textEndPosX = _r.left + spaceh + texth + width / 15;
		
		c.drawText(_text, 
						_r.left + spaceh, 
						_r.bottom - spacev, p);
		}catch(Throwable err){}
	}
	
	@Override	
	protected boolean acceptTouch(int x, int y){
		if(!_rect.contains(x,y))
			return false;
		
		if(x < _textPosX)
			return false;
				
		return x <= _textEndPosX;
	}
	
	@Override
	protected void setText(String text){
		_text = text;
	}
	
	@Override
	protected void setBounds(Rect r){
		_rect.set(r);
		// Text size follows the height, e.g. a height of 54 gives 30.
		_textSize = _rect.height()/1.8f;	
		_tpaint.setTextSize(_textSize);
	}
	
	public int getTextScreenPosX(){
		return _textPosX;
	}
	
	public int getTop(){
		return _rect.top;
	}
	public int getBottom(){
		return _rect.bottom;
	}
	public int getLeft(){
		return _rect.left;
	}
	public int getRight(){
		return _rect.right;
	}
	public float getTextSize(){
		return _textSize;
	} 
	
	public String getTextToEdit(){
		return _text;
	}
}
