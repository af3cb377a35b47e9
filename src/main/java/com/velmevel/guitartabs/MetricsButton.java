/*
 * Push button that shows a time signature as two stacked numbers, the beat count above the note
 * value, chosen from _metrics. When idle its background is the fill and border colours, which the
 * constructor sets to transparent. When pressed or selected it is filled with the selection
 * colour.
 */
package com.velmevel.guitartabs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.velmevel.guitartabs.tabs.Takt;
import com.velmevel.guitartabs.theme.Themes;

public class MetricsButton extends PushBtn
{
	public int _metrics = 0;
	private Rect _textRect = new Rect();
	
	/**
	 * Zero colours make both the idle fill and the idle border fully transparent. Both pressed
	 * states use the theme's selection colour.
	 */
	protected MetricsButton(int id)
	{
		super(id);
		_color = 0;
		_colorFill = 0;
		_selectColor =  Themes.tabs_selectionColor;
		_activeColor = Themes.tabs_selectionColor;
	}
	
	public void setMetrics(int metrics)
	{
		_metrics = metrics;
	}
	
	protected void drawBack(Canvas canvas)
	{
		try
		{
			// The stroke width is set to 2 for the outline and restored afterwards, because
			// drawMetric draws with the same paint.
			float width = _tpaint.getStrokeWidth();
			_tpaint.setStrokeWidth(2.0f);
			_tmpRect.set(_rect);
			if (_state == 2)//selected
			{
				_tpaint.setColor(_selectColor);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			else if (_state == 1)//active
			{
				_tpaint.setColor(_selectColor);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			else
			{	
				_tpaint.setColor(_colorFill);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawRect(_rect, _tpaint);
				_tpaint.setColor(_color);
				_tpaint.setStyle(Paint.Style.STROKE);
			}
			canvas.drawRect(_rect, _tpaint);
			_tpaint.setStrokeWidth(width);
		}
		catch (Throwable e)
		{	
		}
	}
	
	protected void drawMetric(Canvas canvas)
	{
		String sup = null;
		String sub = null;
		float h = _rect.height();
		// The text height is a fifth of the button height, and the two lines form a block 2 *
		// text_size tall, centred vertically. For h = 100 the top number's baseline is top + 50
		// and the bottom number's is top + 70.
		float text_size = h/5.0f;
		_tpaint.setTextSize(text_size);
		_tpaint.setColor(Themes.dlgTextColor);
		_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
		sub = "4";
		// The x/4 metrics give n/4 and the x/8 ones n/8. Any other code shows 4/4.
		switch(_metrics)
		{
			case Takt.METRIC_44:
				sup = "4";
				break;
			case Takt.METRIC_34:
				sup = "3";
				break;
			case Takt.METRIC_24:
				sup = "2";
				break;
			case Takt.METRIC_54:
				sup = "5";
				break;
			case Takt.METRIC_64:
				sup = "6";
				break;
			case Takt.METRIC_58:
				sup = "5";
				sub = "8";
				break;
			case Takt.METRIC_78:
				sup = "7";
				sub = "8";
				break;
			case Takt.METRIC_98:
				sup = "9";
				sub = "8";
				break;
			case Takt.METRIC_128:
				sup = "12";
				sub = "8";
				break;
			default:	
				sup = "4";
				break;
		}
		_tpaint.getTextBounds(sup, 0, sup.length(), _textRect);
		int top = _rect.top;
		// Each line is centred horizontally by its own measured width, so "12" and "8" both sit in
		// the middle.
		int offset = (int)(_rect.width() - _textRect.width())/2;
		int left = _rect.left + offset;
		
		 int t2 = top + (int)((h - text_size*2)/2);
		 float y = (int)(t2 + text_size);
		 canvas.drawText(sup, left, y, _tpaint);
		 
		 _tpaint.getTextBounds(sub, 0, sub.length(), _textRect);
		 offset = (int)(_rect.width() - _textRect.width())/2;
		 left = _rect.left + offset;
		 canvas.drawText(sub, left, (int)(y + text_size), _tpaint);
	}
	
	protected void drawFace(Canvas canvas)
	{
		try
		{
			drawMetric(canvas);
		}
		catch (Throwable e)
		{	
		}
	}
}
