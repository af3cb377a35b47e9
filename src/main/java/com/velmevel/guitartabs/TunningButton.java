package com.velmevel.guitartabs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class TunningButton extends TabsButton {
	protected int _tunning = 0;
	protected Rect _tRect = new Rect();
	protected String _text2 = null;
	
	protected TunningButton(int id) {
		super(id);
		_drawSelection = true;
		// Fixed first-line label. setTunning supplies the second line.
		_text = "tunning";
	}
	
	public void setTunning(int tunning) {
		_tunning = tunning;
		// Some ids share a label, for example 1 and 10 both show "dropped D". Any id not listed,
		// including 0, shows "standard".
		switch( tunning ) {						
		case 1: _text2 = "dropped D"; break;
		case 2: _text2 = "baritone"; break;
		case 3: _text2 = "down 1/2"; break;
		case 4: _text2 = "open G"; break;
		case 5: _text2 = "open D"; break;
		case 6: _text2 = "open A"; break;
		case 7: _text2 = "dropped B"; break;
		case 8: _text2 = "dropped A"; break;
		case 9: _text2 = "standard"; break;
		case 10: _text2 = "dropped D"; break;
		case 11: _text2 = "down 1/2"; break;
		case 12: _text2 = "dropped A#"; break;				
		case 13: _text2 = "dropped DG"; break;
		case 14: _text2 = "dropped C"; break;
		case 15: _text2 = "standard"; break;
		case 16: _text2 = "baritone"; break;
		case 17: _text2 = "D tuning"; break;
		case 18: _text2 = "drop C#"; break;
		case 19: _text2 = "open E"; break;
		case 20: _text2 = "D tuning"; break;					
		case 21: _text2 = "open G"; break;
		case 22: _text2 = "double C"; break;
		case 23: _text2 = "open C"; break;
		case 24: _text2 = "low G"; break;
		case 25: _text2 = "DABEAB"; break;
		case 26: _text2 = "DADGAD"; break;
		case 27: _text2 = "DAD"; break;
		case 28: _text2 = "open Gm"; break;
		case 29: _text2 = "C standard"; break;
		case 30: _text2 = "C# standard"; break;
		default: _text2 = "standard";
					
		}					
	}
	
	@Override
	protected void drawFace(Canvas canvas) {
		try {
			// Before setTunning, _text2 is null. The first line is drawn, then the exception is
			// caught, and the touch span is left unchanged.
			int L = _text.length();
		    if( L <= 0 ) return;
			_tpaint.setColor(_color);
		    _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
		    _tpaint.getTextBounds(_text, 0, L, _textRect);
		    int h = _rect.height();
		    int hth = _textRect.height();
		    _r.top = _rect.top - _scrollY;
			_r.bottom = _rect.bottom - _scrollY;
			_r.left = _rect.left;
			_r.right = _rect.right;
			int w = _r.width();
			int x = _r.left;
		    // Two left-aligned lines stepped down from the top, each by the first line's bounds
		    // height.
		    int y = _r.top + hth;
		    canvas.drawText(_text, x, y, _tpaint);
		    _tpaint.getTextBounds(_text2, 0, _text2.length(), _textRect);
		    y += hth;
		    canvas.drawText(_text2, x, y, _tpaint);
		    _textPosX = _r.left;
		    // The touch span width comes from the second line, because _textRect was just
		    // remeasured for _text2.
		    _textEndPosX = x +_textRect.width() + w / 20;
		} catch( Throwable e ) {}
	}
}
