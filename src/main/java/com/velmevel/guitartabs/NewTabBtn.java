/*
 * Draws a round push button with a plus sign on it. drawBack paints a drop shadow, a
 * state-coloured disc and a dark outline; drawFace then paints the plus as two light bars over
 * them.
 */
package com.velmevel.guitartabs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class NewTabBtn extends PushBtn {

	protected Path _path=new Path();
	
	protected NewTabBtn(int id) {
		super(id);
	}

	@Override
	protected void drawBack(Canvas canvas) {
		try{
			float sw=_tpaint.getStrokeWidth();
			float x=(_rect.left+_rect.right)/2;
			float y=(_rect.top+_rect.bottom)/2;
			// The radius is half the shorter side, so the circle fits inside a non-square rect.
			float rad=_rect.width();
			if(rad>_rect.height())
				rad=_rect.height();
			rad/=2;
			
			float dx=rad/25;
			_tpaint.setColor(0x33000000);
			canvas.drawCircle(x+dx, y+dx, 1.04f*rad, _tpaint);
			
			// States 0 and 2 share the same green; only state 1 uses the darker one.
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
			if(dw<1)
				dw=1;
			_tpaint.setStrokeWidth(dw);
			_tpaint.setColor(0xff210900);
			canvas.drawCircle(x, y, rad, _tpaint);
			// Restores the stroke width read at the start, because drawFace draws with the same
			// _tpaint.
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
			// Bars are w/18 thick and stop w/3 from the edges. With w=h=90, the vertical bar spans
			// x from left+42 to left+47 and y from top+30 to bottom-30.
			final int wd=w/18;
			final int hd=w/3;
			_textRect.left=_rect.left+(w-wd)/2;
			_textRect.right=_textRect.left+wd;
			_textRect.top=_rect.top+hd;
			_textRect.bottom=_rect.bottom-hd;
			canvas.drawRect(_textRect, _tpaint);
			
			_textRect.top=_rect.top+(h-wd)/2;
			_textRect.bottom=_textRect.top+wd;
			_textRect.left=_rect.left+hd;
			_textRect.right=_rect.right-hd;
			canvas.drawRect(_textRect, _tpaint);
		}
		catch(Throwable ex){
		}
	}
}
