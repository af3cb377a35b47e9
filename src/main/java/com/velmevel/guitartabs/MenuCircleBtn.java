/*
 * Draws a round push button with three dots stacked vertically, using the state, rectangle and
 * paint it inherits. setScrolled switches both the disc and the dot colours to the scrolled set.
 * Otherwise the disc is fully transparent in every state except the active one.
 */
package com.velmevel.guitartabs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class MenuCircleBtn extends PushBtn 
{
	protected static final int ALPHA_MASK = 0x55ffffff;
	
	protected Path _path	=	new Path();
	protected int _backColor	=	0x00101010;
	protected int _faceColor	=	0xff3b3b43;
	protected int _activeColor	=	0xee454545;
	protected int _faceColorS	=	0xffdddfde;
	protected boolean _bScroll	=	false;	
	/**
	 * Evaluates to 0x555e5e5e: the grey from ~0x00a1a1a1 combined with the mask's 0x55 alpha, so
	 * the disc is partly see-through.
	 */
	protected int _backColorS = ALPHA_MASK & ~(0x00a1a1a1);
	
	public MenuCircleBtn(int id)
	{
		super(id);
	}
	public void setScrolled(boolean b)
	{
		_bScroll = b;
	}
	
	protected void drawBack(Canvas canvas)
	{
		try
		{
			_tpaint.getStrokeWidth();
			
			// The circle fits the shorter side of the rectangle and is centred in it.
			float center_x = (_rect.left + _rect.right )/ 2;
			float center_y = (_rect.top + _rect.bottom )/ 2;
			float size = _rect.width();
			if (size > _rect.height())
			{
				size = _rect.height();
			}
			float radius = size/2;
			// States 2 and 0 share the same background. Only state 1 uses _activeColor.
			if (_state == 2)//selected
			{
				if (_bScroll)
				{
					_tpaint.setColor(_backColorS);
				}
				else
				{	
					_tpaint.setColor(_backColor);
				}	
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			else if (_state == 1)//active
			{
				_tpaint.setColor(_activeColor);
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			else
			{
				if (_bScroll)
				{
					_tpaint.setColor(_backColorS);
				}
				else
				{	
					_tpaint.setColor(_backColor);
				}	
				_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}	
			canvas.drawCircle(center_x, center_y, radius, _tpaint);
		}
		catch (Throwable e)
		{	
		}
	}
	
	protected void drawFace(Canvas canvas)
	{
		try
		{
			if (_bScroll)
			{
				_tpaint.setColor(_faceColorS);
			}
			else
			{	
				_tpaint.setColor(_faceColor);
			}	
			_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			// The dot radius is 1/16 of the height, with a minimum of 1, and the dot centres are 4
			// radii apart. A 64 px button gets 4 px dots at y - 16, y and y + 16.
			int radius = _rect.height() / 16;
			if (radius < 1)
			{
				radius = 1;
			}
			int x = (_rect.left + _rect.right) / 2;
			int y = (_rect.top + _rect.bottom) / 2;
			//three vertical dots
			int dist = radius * 4;
			canvas.drawCircle(x, y - dist, radius, _tpaint);
			canvas.drawCircle(x, y, radius, _tpaint);
			canvas.drawCircle(x, y + dist, radius, _tpaint);
		}
		catch(Throwable ignore)
		{}
	}
}
