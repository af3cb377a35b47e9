/*
 * Draws a text button inside a vertically scrolled area. The stored rectangle is in content
 * coordinates, and every drawing step shifts it by the scroll offset handed to draw. draw records
 * that offset, paints the fill through drawBack, then paints the label through drawFace, which
 * centres an optional prefix and the main text and records the main text's horizontal span.
 * drawBack uses that span from the previous pass to paint the selection highlight, and acceptTouch
 * uses it to take touches only over the text. setText and setStartText keep the combined string
 * current, and setBounds sizes the text from the button height.
 */
package com.velmevel.guitartabs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

public class TabsButton extends PushBtn {
	
	/**
	 * Vertical scroll offset from the last draw call; every drawing step subtracts it from the
	 * stored rectangle's top and bottom.
	 */
	protected int _scrollY = 0;
	/**
	 * Scratch rectangle reused on every draw for the on-screen position, so drawing allocates
	 * nothing per frame.
	 */
	protected Rect _r = new Rect();
	
	protected String _startText = null; 
	/**
	 * Prefix plus main text, rebuilt by initAllText; drawFace measures it only when a prefix is
	 * set.
	 */
	protected String _allText = "";
	
	protected float _textSize = 12.0f;
	/**
	 * Horizontal span of the main text from the last drawFace; drawBack highlights it and
	 * acceptTouch limits hits to it.
	 */
	protected int _textPosX = 0;
	protected int _textEndPosX = 0;
	
	/**
	 * When false, drawBack paints only the fill and never the selection highlight; subclasses turn
	 * it on.
	 */
	protected boolean _drawSelection = false;
	
    protected TabsButton(int id) {
		super(id);
		_staysOff = true;
		_color = 0xff210900;
		_colorFill = 0xffdddfde; 
		_selectColor = 0xfff3b848;
		_activeColor = 0xff7e9aac;
	}
	
    public void setColor(int color) {
    	_color = color;
    }
    
    public void setBackColor(int color) {
    	_colorFill = color;
    }

    public void draw(Canvas c, int scrollY) {
		try {
			_scrollY = scrollY;
			// Skips buttons whose bottom lies above the visible top, e.g. bottom 100 with scroll
			// 150 gives -50.
			if( _rect.bottom - _scrollY < 0 ) return;
	        // Saving and restoring the canvas keeps any change made by the two steps from leaking
	        // into later drawing.
	        int save = c.save();
	        drawBack(c); 
	        drawFace(c);
	        c.restoreToCount(save);
        } catch( Throwable e ) {}
    }
    
    @Override
	protected void drawBack(Canvas canvas) {		
		try {
			if( _rect.bottom - _scrollY < 0 ) return;
			// The paint is shared with drawFace, so its stroke width is put back on both exit
			// paths below.
			float save_tpaint_stroke_width = _tpaint.getStrokeWidth();
			_tpaint.setStrokeWidth(1.0f);
	        _tpaint.setColor(_colorFill);
	        _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
	        _r.top = _rect.top - _scrollY;
			_r.bottom = _rect.bottom - _scrollY;
			_r.left = _rect.left;
			_r.right = _rect.right;
	        canvas.drawRect(_r, _tpaint);
	        if( !_drawSelection ) { 
	        	_tpaint.setStrokeWidth(save_tpaint_stroke_width);
	        	return;
	        }
	        // highlight the text area while the button is pressed or selected
	        if( _state == 2 || _state == 1 ) {
		        _tpaint.setColor(_selectColor);
		        _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
		        _r.left = _textPosX;
		        _r.right = _textEndPosX;
		        canvas.drawRect(_r, _tpaint);
	        }
	        _tpaint.setStrokeWidth(save_tpaint_stroke_width);
		} catch( Throwable e) {}
	}
    
    @Override
	protected void drawFace(Canvas canvas) {
		try {
			if( _text == null ) return;
			int len = _text.length();
			if( len <= 0 ) return;
			if( _rect.bottom - _scrollY < 0 ) return;
			_tpaint.setColor(_color);
			_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			_tpaint.getTextBounds(_text, 0, len, _textRect);
			int textWidth = _textRect.width();
			int textHeight = _textRect.height();
			int startTextWidth = 0;
			if( _startText != null ) {
				_tpaint.getTextBounds(_allText, 0, _allText.length(), _textRect);
				startTextWidth = _textRect.width();
				textHeight = _textRect.height();
				// Prefix width is the combined width minus the main text width, e.g. 100 - 40 =
				// 60, so any spacing between the two parts is counted too.
				startTextWidth -= textWidth;
			} 
			_r.top = _rect.top - _scrollY;
			_r.bottom = _rect.bottom - _scrollY;
			_r.left = _rect.left;
			_r.right = _rect.right;
			int w = _r.width();
			// Centres prefix and text together: width 200, text 40 and prefix 60 give x = left +
			// 50, and the text then starts at left + 110. The baseline sits half the spare height
			// above the bottom: height 60 and text height 20 give bottom - 20.
			int x = _r.left + (w - textWidth - startTextWidth) / 2;
			int y = _r.bottom - (_r.height() - textHeight)/2;
	        if( _startText != null ) {
	        	canvas.drawText(_startText, x, y, _tpaint);  
	        	x += startTextWidth;
	        } 
	        _textPosX = x;
	        // The end of the touch and highlight span adds a fifteenth of the width as slack, e.g.
	        // 13 px for a width of 200.
	        _textEndPosX = x + textWidth + w / 15;
	        canvas.drawText(_text, x, y, _tpaint);
	    } catch( Throwable e ) {}
	}
    
    protected boolean acceptTouch(int x, int y) {
    	// The point must lie in both the rectangle and the text span, and the span is the one
    	// recorded by the last drawFace.
    	if( !_rect.contains(x, y) ) return false;
    	if( x < _textPosX ) return false;
    	if( x > _textEndPosX ) return false;
    	return true;
    }
    
    public void setStartText(String startText) {
    	_startText = startText;	
    	initAllText();
    }
	
    protected void setText(String s) {
    	_text = s;
    	initAllText();
    }
    
    /**
     * With no prefix _allText equals _text and may be null; with a prefix set it is never null.
     */
    protected void initAllText() {
    	if( _startText == null ) {
    		_allText = _text;
    		return;
    	}
    	if( _text == null ) {
    		_allText = _startText;
    		return;
    	}
    	_allText = _startText + _text;
    }
    
    @Override
	protected void setBounds(Rect r) {
    	_rect.set(r);
    	// Text size follows the height, e.g. 54 px gives 30.
    	_textSize = _rect.height() / 1.8f;
    	_tpaint.setTextSize(_textSize);
	}
    
    public int getTextScreenPosX() {return _textPosX; }
    
    public int getTop() {return _rect.top; }
    public int getBottom() {return _rect.bottom; }
    public int getLeft() {return _rect.left; }
    public int getRight() {return _rect.right; }   
    public float getTextSize() {return _textSize; }
    
    public String getTextToEdit() { return _text; }
}
