/*
 * Draws a round push button whose face shows a filled square when _state is 2 and a right-pointing
 * triangle otherwise. drawBack paints the shadow, disc and outline, and drawFace draws the symbol
 * inside a centred box whose side is w/4.
 */
package com.velmevel.guitartabs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class PushCircleBtn extends PushBtn {

	protected Path _path=new Path();
	
	protected PushCircleBtn(int id) {
		super(id);
	}

	@Override
	protected void drawBack(Canvas canvas) {
		try{
			float sw=_tpaint.getStrokeWidth();
			// Centre coordinates are summed and halved as integers, so an odd sum drops half a
			// pixel.
			float x=(_rect.left+_rect.right)/2;
			float y=(_rect.top+_rect.bottom)/2;
			float rad=_rect.width();
			if(rad>_rect.height())
				rad=_rect.height();
			rad/=2;
			
			// The shadow is offset down and right by rad/25 and drawn at 1.04 times the radius.
			float dx=rad/25;
			_tpaint.setColor(0x33000000);
			canvas.drawCircle(x+dx, y+dx, 1.04f*rad, _tpaint);
			
			if(_state==2)
			{
				_tpaint.setColor(0xff278a1d);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			else if(_state==1)
			{
				_tpaint.setColor(0xff0a5109);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			else
			{
				_tpaint.setColor(0xff278a1d);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
				
			canvas.drawCircle(x, y, rad, _tpaint);
			
			_tpaint.setStyle(Paint.Style.STROKE);
			float dw=rad/30;
			// With rad 20 the outline would be 0.67 thick, so it is raised to 1.
			if(dw<1)
				dw=1;
			_tpaint.setStrokeWidth(dw);
			_tpaint.setColor(0xff210900);
			canvas.drawCircle(x, y, rad, _tpaint);
			_tpaint.setStrokeWidth(sw);
		}
		catch(Throwable ex){
		}
	}
	
	@Override
	protected void drawFace(Canvas canvas) {
		try{
			
			_tpaint.setColor(0xffdddfde);
			_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			
			final int w=_rect.width();
			final int h=_rect.height();
			// With w=h=80, wd is 20 and the symbol box runs from left+30 to left+50 and from
			// top+30 to top+50.
			final int wd=w/4;
			_textRect.left=_rect.left+(w-wd)/2;
			_textRect.right=_textRect.left+wd;
			_textRect.top=_rect.top+(h-wd)/2;
			_textRect.bottom=_textRect.top+wd;
						
			if(_state==2)
			{
				canvas.drawRect(_textRect, _tpaint);
			}
			else
			{
				final int dy=(_textRect.top+_textRect.bottom)/2;
				_path.reset();
				_path.moveTo(_textRect.left, _textRect.top);
				// The triangle's tip touches the box's right edge at its vertical centre.
				_path.lineTo(_textRect.right, dy);
				_path.lineTo(_textRect.left, _textRect.bottom);
				_path.lineTo(_textRect.left, _textRect.top);
				canvas.drawPath(_path, _tpaint);
			}
		}
		catch(Throwable ex){
		}
	}	
}
