/*
 * Tuning button with a two-line, left-aligned label: a fixed caption on top and the tuning name
 * below. setTunning turns a Song tuning id into that name, and drawFace draws both lines and
 * records the touch span from the name's width. The selection highlight is switched on, so the
 * base class marks that span when the button is in a highlighted state.
 */
package com.velmevel.guitartabs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.velmevel.guitartabs.tabs.Song;

public class TunningButton extends TabsButton {
	protected int _tunning = 0;
	protected Rect _tRect = new Rect();
	/**
	 * Name line shown under the caption; it stays null until setTunning runs, so drawing before
	 * that stops after the caption.
	 */
	protected String _text2 = null;
	
	protected TunningButton(int id) {
		super(id);
		_drawSelection = true;
		_text = "tunning";
	}
	
	/**
	 * Stores the id; the switch below only chooses the displayed name.
	 */
	public void setTunning(int tunning) {
		_tunning = tunning;
		// Some ids share a label, for example drop D on guitar and on bass. Any id not listed,
		// standard included, shows "standard".
		switch( tunning ) {						
		case Song.TUNNING_DROPPED_D: _text2 = "dropped D"; break;
		case Song.TUNNING_BARITONE: _text2 = "baritone"; break;
		case Song.TUNNING_DOWN_HALF: _text2 = "down 1/2"; break;
		case Song.TUNNING_OPEN_G: _text2 = "open G"; break;
		case Song.TUNNING_OPEN_D: _text2 = "open D"; break;
		case Song.TUNNING_OPEN_A: _text2 = "open A"; break;
		case Song.TUNNING_DROPPED_B: _text2 = "dropped B"; break;
		case Song.TUNNING_DROPPED_A: _text2 = "dropped A"; break;
		case Song.TUNNING_STANDARD_BASS: _text2 = "standard"; break;
		case Song.TUNNING_DROPPED_D_BASS: _text2 = "dropped D"; break;
		case Song.TUNNING_DOWN_HALF_BASS: _text2 = "down 1/2"; break;
		case Song.TUNNING_DROPPED_A_DIEZ: _text2 = "dropped A#"; break;				
		case Song.TUNNING_DROPPED_DG: _text2 = "dropped DG"; break;
		case Song.TUNNING_DROPPED_C: _text2 = "dropped C"; break;
		case Song.TUNNING_STANDARD_UKE: _text2 = "standard"; break;
		case Song.TUNNING_BARITONE_UKE: _text2 = "baritone"; break;
		case Song.TUNNING_D_UKE: _text2 = "D tuning"; break;
		case Song.TUNNING_DROPPED_C_DIEZ: _text2 = "drop C#"; break;
		case Song.TUNNING_OPEN_E: _text2 = "open E"; break;
		case Song.TUNNING_DOWN_ONE: _text2 = "D tuning"; break;					
		case Song.TUNNING_OPEN_G_BANJO: _text2 = "open G"; break;
		case Song.TUNNING_DOUBLE_C_BANJO: _text2 = "double C"; break;
		case Song.TUNNING_OPEN_C: _text2 = "open C"; break;
		case Song.TUNNING_LOWG_UKE: _text2 = "low G"; break;
		case Song.TUNNING_PORTO: _text2 = "DABEAB"; break;
		case Song.TUNNING_DADGAD: _text2 = "DADGAD"; break;
		case Song.TUNNING_DAD_CIGAR: _text2 = "DAD"; break;
		case Song.TUNNING_OPEN_Gm: _text2 = "open Gm"; break;
		case Song.TUNNING_STANDARD_C: _text2 = "C standard"; break;
		case Song.TUNNING_STANDARD_C_DIEZ: _text2 = "C# standard"; break;
		default: _text2 = "standard";
					
		}					
	}
	
	@Override
	protected void drawFace(Canvas canvas) {
		try {
			int len = _text.length();
		    if( len <= 0 ) return;
			_tpaint.setColor(_color);
		    _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
		    _tpaint.getTextBounds(_text, 0, len, _textRect);
		    int h = _rect.height();
		    int textHeight = _textRect.height();
		    _r.top = _rect.top - _scrollY;
			_r.bottom = _rect.bottom - _scrollY;
			_r.left = _rect.left;
			_r.right = _rect.right;
			int w = _r.width();
			int x = _r.left;
		    // Both baselines step by the caption's height, e.g. caption height 16 gives top + 16
		    // and top + 32.
		    int y = _r.top + textHeight;
		    canvas.drawText(_text, x, y, _tpaint);
		    _tpaint.getTextBounds(_text2, 0, _text2.length(), _textRect);
		    y += textHeight;
		    canvas.drawText(_text2, x, y, _tpaint);
		    _textPosX = _r.left;
		    // The span starts at the left edge and ends at the name's width from the second
		    // measurement plus a twentieth of the width, e.g. left + 80 + 10 for name width 80 and
		    // button width 200.
		    _textEndPosX = x +_textRect.width() + w / 20;
		} catch( Throwable e ) {}
	}
}
