/*
 * Paints a bounded panel that shows a tempo. setBounds stores the rectangle and sizes the text
 * from its height. draw then fills the rectangle, outlines it and centres the formatted value with
 * a BPM suffix inside it.
 */
package com.velmevel.guitartabs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.TextPaint;

import java.text.NumberFormat;

public class Display
{
	private Rect _rect = new Rect();
	private Rect _tmpRect = new Rect();
	private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextPaint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	protected Display()
	{
		_paint.setColor(0xFFBC5D1C);
		_tpaint.setColor(0xFFDDDFDE);
	}

	protected void setBounds(Rect r)
	{
		_rect.set(r);
		// The multiply and divide are integer arithmetic before widening, so a 45-pixel-high
		// rectangle gives 315/10 = 31, not 31.5.
		float height = (_rect.height()*7)/10;
		_tpaint.setTextSize(height);
	}
	
	protected Rect getBounds()
	{
		return _rect;
	}

	
	public void draw(Canvas canvas, float bpm)
	{
		try
		{
			int saveCount = canvas.save();
			canvas.clipRect(_rect, Region.Op.INTERSECT);
			
			_paint.setColor(0xFF293575);
			_paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawRect(_rect, _paint);
			_paint.setColor(0xFF210900);
			_paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(_rect, _paint);

			NumberFormat n = NumberFormat.getInstance();
			n.setMaximumFractionDigits(1);
			String text = n.format(bpm) + " BPM";
			_tpaint.getTextBounds(text, 0, text.length(), _tmpRect);
			
			int px = _rect.left + (_rect.width() - _tmpRect.width())/2;
			// The baseline sits half the spare height above the bottom: height 100 and text size
			// 70 give py = bottom - 15.
			int py = _rect.bottom - (int)((_rect.height() - _tpaint.getTextSize())/2.0f);
			canvas.drawText(text, px, py, _tpaint);
			canvas.restoreToCount(saveCount);
		}
		catch(Throwable e){}
	}
}
