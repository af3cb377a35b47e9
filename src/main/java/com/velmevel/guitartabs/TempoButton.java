/*
 * Tempo button that draws a note symbol followed by " = " and the beats per minute, and turns on
 * the selection highlight so the base class paints the touched span.
 */
package com.velmevel.guitartabs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class TempoButton extends TabsButton {
    protected int _bpm = 120;
    protected Rect _tRect = new Rect();
    
	protected TempoButton(int id) {
		super(id);
		_drawSelection = true;
	} 
	
	public void setBPM(int bpm) {
		_bpm = bpm;		
	}
	
	@Override
    protected void drawFace(Canvas canvas) {
		 try {			 
			 // The label is rebuilt from _bpm on every draw, so setBPM shows on the next redraw
			 // with no other call.
			 _text = " = " + _bpm;
		     int len = _text.length();
		    if( len <= 0 ) return;
			_tpaint.setColor(_color);
		    _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
		    _tpaint.getTextBounds(_text, 0, len, _textRect);
		    int btnHeight = _rect.height();
		    int padY = (btnHeight - _textRect.height()) / 2;
		    _r.top = _rect.top - _scrollY;
			_r.bottom = _rect.bottom - _scrollY;
			_r.left = _rect.left;
			_r.right = _rect.right;
			int swapX=_r.left;		        		        		        	
			// Text starts one button height to the right, leaving a square for the note symbol.
			int x = swapX + btnHeight;
		    int y = _r.bottom - padY;
		    canvas.drawText(_text, x, y, _tpaint);
		    _textPosX = swapX;
		    // Touch span runs from the left edge, covering the note, to the text end plus a
		    // twentieth of the width.
		    _textEndPosX = x + _textRect.width() + _r.width() / 20;
		    // note stem and body drawn left of the tempo text
		    swapX += btnHeight / 2;
		    canvas.drawLine(swapX, _r.top + padY, swapX, _r.bottom - padY, _tpaint);
		    int d = btnHeight / 5;
		    _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
		    _tRect.set(swapX-d, _r.bottom - padY*2, swapX, _r.bottom);
		    TabsView.drawNoteBody(canvas, _tpaint, _tRect);		    		    
		 } catch( Throwable e ) {}
    }
}
