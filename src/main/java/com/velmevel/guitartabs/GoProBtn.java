/*
 * Push button drawn as a rounded rectangle with a centred title and an optional price line below
 * it. setBounds sizes the text from the button height. drawBack paints the body by _state: states
 * 1 and 2 use the select colour, and any other state gets a filled box with a frame. drawFace
 * writes the title and the price in the colour for that state.
 */
package com.velmevel.guitartabs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class GoProBtn extends PushBtn
{
	String _priceText = "";
	int _colorBounds = 0xFF278A1D;

	public GoProBtn(int type)
	{
		super(type);
		_staysOff = true; 
		_color = 0xFF278A1D;
		_colorFill = 0xFFDDDFDE; 
		_selectColor = 0xFF0A5109; 
		_activeColor = 0xFFDDDFDE; 
	}
	
	public void setFrameColor(int frameColor)
	{
		_colorBounds = frameColor;
	}

	@Override
	public void setBounds(Rect rect)
	{
		if(rect == null)
		{
			return;
		}
		_rect.set(rect);
		// The text size is a fraction of the height, so a 70-pixel button gets 20.
		float height = _rect.height()/3.5f;
		_tpaint.setTextSize(height);
	}
	
	@Override
	public void drawBack(Canvas canvas)
	{
		try
		{
			// The stroke width is set to 2 for the frame and restored afterwards, because drawFace
			// paints with the same paint.
			float oldWidth = _tpaint.getStrokeWidth();
			_tpaint.setStrokeWidth(2.0f);
			
			float r = _rect.height()/5.0f;
			_tmpRect.set(_rect);
			if(_state == 2)
			{
				_tpaint.setColor(_selectColor);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawRoundRect(_tmpRect, r, r, _tpaint);
			}
			else
			if(_state == 1)
			{
				_tpaint.setColor(_selectColor);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawRoundRect(_tmpRect, r, r, _tpaint);
			}
			else
			{
				_tpaint.setColor(_colorFill);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawRoundRect(_tmpRect, r, r, _tpaint);

				// The frame is drawn second, as a stroke over the fill, in the colour set through
				// setFrameColor.
				_tpaint.setColor(_colorBounds);
				_tpaint.setStyle(Paint.Style.STROKE);
				canvas.drawRoundRect(_tmpRect, r, r, _tpaint);

				_tpaint.setColor(_color);
			}
			
			_tpaint.setStrokeWidth(oldWidth);
		}
		catch (Throwable e)
		{
		}
	}
	
	@Override
	public void drawFace(Canvas canvas)
	{
		try
		{
			if(_text != null)
			{
				int len = _text.length();
				if(len > 0)
				{
					if(_state == 2)
					{
						_tpaint.setColor(_activeColor);
						_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
					}
					else
					if(_state == 1)
					{
						_tpaint.setColor(_color);
						_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
					}
					else
					{
						_tpaint.setColor(_color);
						_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
					}
					
					_tpaint.getTextBounds(_text, 0, len, _textRect);

					int px = _rect.left + (_rect.width() - _textRect.width())/2;
					// The title baseline sits up from the bottom by half the gap between half the
					// height and the text height; height 70 and text height 14 give bottom - 10.
					int py = _rect.bottom - (_rect.height()/2 - _textRect.height())/2;
					canvas.drawText(_text, px, py, _tpaint);
					
					// An empty price text, the default, skips the second line.
					len = _priceText.length();
					if(len > 0)
					{
						_tpaint.getTextBounds(_priceText, 0, len, _textRect);
						
						px = _rect.left + (_rect.width() - _textRect.width())/2;
						py = py + _textRect.height();
						canvas.drawText(_priceText, px, py, _tpaint);
					}
				}
			}
		}
		catch (Throwable e)
		{
		}
	}

	public void setPriceText(String s)
	{
		_priceText = s;
	}
}
