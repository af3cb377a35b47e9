/*
 * Draws a horizontal menu bar inside a given rectangle and turns touches on it into menu commands.
 * set measures sizes from display density and builds the item row through loadItems, and setBounds
 * then stretches the spacer item so that the items after it sit at the right edge. draw and hit
 * both walk the same items from left to right and add up their widths to find each item's span, so
 * the picture and the touch areas match. handleTouchEvent follows one press from down to up and
 * keeps the pressed item in _hitItem, which draw highlights, then reports the chosen item through
 * the listener.
 */
package com.velmevel.guitartabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.velmevel.guitartabs.theme.Themes;

public class MenuBar 
{
	/**
	 * Callbacks the bar uses to ask its host to repaint, to hide or open the popup menu, and to
	 * act on a tapped item.
	 */
	static interface MenuBarListener
	{
		public void doredraw();
		public void hideMenu(MotionEvent e);
		public void showMenu(float x,float y);
		
		public void	onSelectMenuItemClick (int id);

		public int	getMenuIDByListIndex (int index);	
	}
	/**
	 * One slot in the bar. _width is in pixels and is the only value used to place the slot. A
	 * spacer (_isSpace) gets its width from setItemsBounds and never reacts to touches.
	 */
	static class MenuBarItem
	{
		protected int _id			=	-1;
		protected String _text		=	null;
		protected int _width		=	0;
		protected boolean _isSpace	=	false;
	}

	/**
	 * Pixel distance a finger may drift from the press point on either axis before the press stops
	 * counting as a tap. It is not scaled by density.
	 */
	private int _scrollDelta	=	20;
	private int _oldX			=	0;
	private int _oldY			=	0;
	private boolean _isSelected	=	false;
	private Rect _bounds		=	new Rect();
	private Rect _tmpRct		=	new Rect();
	private boolean _bHitted	=	false;
	protected float _textSize	=	10;	
	
	/**
	 * Command ids passed to onSelectMenuItemClick. They run in order from 0, and handleTouchEvent
	 * treats any id of 0 or more as a real item.
	 */
	public static final int MENU_BACK = 0;
	public static final int MENU_SAVE = MENU_BACK + 1;
	public static final int MENU_MORE = MENU_BACK + 2;
	public static final int MENU_EXPORT = MENU_BACK + 3;
	public static final int MENU_EXPORT_PDF = MENU_BACK + 4;
	public static final int MENU_EXPORT_MIDI = MENU_BACK + 5;
	public static final int MENU_SETTINGS = MENU_BACK + 6;
	public static final int MENU_ABOUT = MENU_BACK + 7;
	public static final int MENU_WEB_BACK = MENU_BACK + 8;
	public static final int MENU_WEB_FORWARD = MENU_BACK + 9;
	public static final int MENU_IAP_RESTORE = MENU_BACK + 10;
	public static final int MENU_IAP_BUY = MENU_BACK + 11;
	public static final int MENU_EXPORT_HTML = MENU_BACK + 12;
	
	public static final int MENU_NONE = -1;

	/**
	 * Pixels kept free at the right edge when the spacer width is worked out.
	 */
	private int _rightOffset					=	0;
	private int _textColor						=	0xff3b3b43;
	private int _activeTextColor				=	0xff3b3b43;
	private MenuBarListener _listener			=	null;
	/**
	 * Id of the item under the current press, or MENU_NONE. draw highlights the item whose id
	 * matches this value.
	 */
	private int _hitItem		=	-1;	
	private float _fontSize		=	2.0f;
	protected MenuBarItem[] _items		=	null;
	/**
	 * The same object as the spacer stored in _items. It is kept here so its width can be updated,
	 * and so hit can tell whether the bar has a stretch slot.
	 */
	protected MenuBarItem _midSpace		=	null;
	protected TextPaint _tpaint   = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private Paint _paint   = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected int _offset = 0;
	
	protected float _scale = 1;
	
	
	/**
	 * Converts typographic points to pixels at 160 px per 72 pt, multiplied by density. For
	 * example, 15 pt at density 2 gives 15 * 160 / 72 * 2 ≈ 66.7, so _offset becomes 66.
	 */
	protected float pointToPx(float pt)
	{
		return (pt * 160 / 72) * _scale;
	}
	
	/**
	 * Must run before draw or hit. _scale is set first because every later pointToPx call, here
	 * and in loadItems, depends on it.
	 */
	public void set(Context context)
	{
		_scale = context.getResources().getDisplayMetrics().density;
		_rightOffset = 0;
		_offset = (int)pointToPx(15.0f);
		_textSize = pointToPx(8.0f);
		
		_textColor = Themes.dlgTextColor;	
		_activeTextColor = Themes.dlgTextColorH;
		_tpaint.setTextSize(_textSize);
		loadItems();
	}
	
	protected Path _path = new Path();
	
	public void setListener(MenuBarListener listener)
	{
		_listener = listener;
	}
	
	/**
	 * A null rectangle leaves the old bounds unchanged. Any other rectangle is copied, and the
	 * spacer is resized to the new width.
	 */
	public void setBounds(Rect r)
	{
		if (r == null)
		{
			return;
		}
		_bounds.set(r);
		setItemsBounds();
	}
	/**
	 * Draws a right-pointing arrow centred in the item. The shaft is 40% of the item width, and
	 * two head strokes slope back at 45 degrees, each covering 3/8 of the shaft. For an 80 px item
	 * the shaft is 32 px long and starts 24 px in, and the head strokes span 12 px each way.
	 */
	private void drawWebMenuForward(Canvas canvas,int x,MenuBarItem item)
	{
		float strokeSize = pointToPx(0.7f);
		int h = _bounds.height();
		float center_y = (float)(_bounds.top +  h/2);
		
		float w =  (float)item._width;
		float line_len = w*0.4f;
		float offset = (w - line_len) / 2;
		float arrow_w = line_len * 3/8;
		
		float strokeWidth = _paint.getStrokeWidth();
		_paint.setStrokeWidth(strokeSize);
		_paint.setColor(Themes.dlgTextColor);
		_paint.setStyle(Paint.Style.STROKE);
		
		float start_x = (float)x + offset;
		float end_x = start_x + line_len;
		
		//draw base line
		canvas.drawLine(start_x, center_y, end_x, center_y, _paint);
		
		float arrow_start_x = (float)end_x - arrow_w;
		
		canvas.drawLine(end_x, center_y, arrow_start_x, center_y - arrow_w, _paint);
		canvas.drawLine(end_x, center_y, arrow_start_x, center_y + arrow_w, _paint);
		
		_paint.setStrokeWidth(strokeWidth);

	}
        /**
         * Mirror of drawWebMenuForward, with the arrowhead at the left end of the shaft.
         */
        private void drawWebMenuBack(Canvas canvas,int x,MenuBarItem item)
	{
		float strokeSize = pointToPx(0.7f);
		int h = _bounds.height();
		float center_y = (float)(_bounds.top +  h/2);
		
		float w =  (float)item._width;
		float line_len = w*0.4f;
		float offset = (w - line_len) / 2;
		float arrow_w = line_len * 3/8;
		
		float strokeWidth = _paint.getStrokeWidth();
		_paint.setStrokeWidth(strokeSize);
		_paint.setColor(Themes.dlgTextColor);
		_paint.setStyle(Paint.Style.STROKE);
		
		float start_x = (float)x + offset;
		float end_x = start_x + line_len;
		
		//draw base line
		canvas.drawLine(start_x, center_y, end_x, center_y, _paint);
		
		float arrow_start_x = (float)start_x + arrow_w;
		
		canvas.drawLine(start_x, center_y, arrow_start_x, center_y - arrow_w, _paint);
		canvas.drawLine(start_x, center_y, arrow_start_x, center_y + arrow_w, _paint);
		
		_paint.setStrokeWidth(strokeWidth);

	}
	
	/**
	 * Draws the back chevron with a 2 pt stroke. Its tip sits at x = arrow_w, used directly as a
	 * canvas coordinate rather than measured from x. Its arms reach ll_w to the right and 1.05 *
	 * ll_w up and down.
	 */
	private void drawMenuBack(Canvas canvas,int x,MenuBarItem item)
	{
		float arrow_w = (int)pointToPx(7.0f);
		float ll_w    = (int)pointToPx(5.0f);
		float strokeSize = pointToPx(2.0f);
		float strokeWidth = _paint.getStrokeWidth();
		
		int h = _bounds.height();
		float cnt_x = arrow_w;
		float cnt_y = (float)(_bounds.top +  h/2);
		float delta_y = ll_w * 1.05f;
		
		_paint.setStrokeWidth(strokeSize);
		_paint.setColor(Themes.dlgTextColor);
		_paint.setStyle(Paint.Style.STROKE);
		
		_path.reset();
		_path.moveTo(cnt_x+ll_w, cnt_y -delta_y);
		_path.lineTo(cnt_x, cnt_y);
		_path.lineTo(cnt_x+ll_w, cnt_y+delta_y);
		
		canvas.drawPath(_path, _paint);
		
		_paint.setStrokeWidth(strokeWidth);
	}
	
	/**
	 * Draws three filled dots of radius r, with centres 3r apart. From the left edge of the first
	 * dot to the right edge of the last they span 8r (count_w), and border_w centres that span in
	 * the item. With r = 4 px and a 54 px item, border_w is 11, so the first dot's centre is 15 px
	 * in.
	 */
	private void drawMenuMore(Canvas canvas,int x,MenuBarItem item)
	{
		float count_w = 8.f;
		float w = (float)item._width;
		float pnt_r = pointToPx(1.7f);
		float border_w = (float)(w - (count_w * pnt_r)) / 2;
		float cnt_x = (float)x + border_w + pnt_r;
		int h = _bounds.height();
		float cnt_y = (float)(_bounds.top +  h/2);
	
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		_paint.setColor(Themes.dlgTextColor);
		
		canvas.drawCircle(cnt_x,cnt_y, pnt_r, _paint);
		
		cnt_x += pnt_r * 3.f;
		canvas.drawCircle(cnt_x,cnt_y, pnt_r, _paint);
		
		cnt_x += pnt_r * 3.f;
		canvas.drawCircle(cnt_x,cnt_y, pnt_r, _paint);
	}
	
/**
 * Clips to the bar and paints the background and bottom border. Items are then laid out from
 * _bounds.left, each starting where the previous one ended, and a null entry is skipped without
 * moving the position.
 */
public void draw(Canvas canvas)
{
	int _oldSave = canvas.save();//draw and clip tabs
	canvas.clipRect(_bounds);
	
	_paint.setStyle(Paint.Style.FILL_AND_STROKE);
	_paint.setColor(Themes.tabs_backColor);
	canvas.drawRect(_bounds, _paint);
	
	_paint.setColor(Themes.menubar_border);
	canvas.drawLine(_bounds.left, _bounds.bottom, _bounds.right, _bounds.bottom, _paint);
	int top = _bounds.top;
	int left = _bounds.left;

	if (_items != null)
	{
		int h = _bounds.height();
		_tpaint.setColor(_textColor);
		int sz = _items.length;
		_tmpRct.set(_bounds);
		//separator line height and its vertical position
		int dash_h = (int)(h * 0.7f);
		int y2 = (h - dash_h) / 2;
		int x2 = (int)(top + y2);
		MenuBarItem item = null;
		for (int i = 0; i < sz; ++i)
		{
			item = _items[i];
			if (item == null)
			{
				continue;
			}
			if (!item._isSpace)
			{	
				if (item._id == _hitItem)//highlight hitted menu item
				{
					_tmpRct.left = left;
					_tmpRct.right = (left + item._width);
					_paint.setStyle(Paint.Style.FILL_AND_STROKE);
					_paint.setColor(Themes.tabs_metricSelectColor);
					canvas.drawRect(_tmpRct, _paint);
				}
			
				int id = item._id;
				// Back, More and the two web arrows are drawn as icons, so their _text is never
				// shown. Any other id draws its text, followed by a separator at its right edge.
				switch(id)
				{
					case MenuBar.MENU_BACK:
						drawMenuBack(canvas,left,item);
						break;
					case MenuBar.MENU_MORE:
						drawMenuMore(canvas,left,item);
						break;
					case MenuBar.MENU_WEB_BACK:
						drawWebMenuBack(canvas, left,item);
						break;
					case MenuBar.MENU_WEB_FORWARD:
						drawWebMenuForward(canvas,left,item);
						break;
					default:
						if (item._text != null)
						{
							_tpaint.setColor(Themes.dlgTextColor);
				   		int offset = (int)(_offset/2);
				 		// Places the baseline so that text of height _textSize is centred
				 		// vertically. For h = 60 and _textSize = 22, y2 = top + 60 - 19 = top +
				 		// 41.
				 		y2 = top + h - (int)((h - _textSize)/2);
				   		canvas.drawText(item._text, 0, item._text.length(), left+offset, y2, _tpaint);
				   		//separator
				   		float old_strokeWidth = _paint.getStrokeWidth();
				   		
				   		_paint.setStrokeWidth(1.f);
				   		_paint.setStyle(Paint.Style.STROKE);
				   		_paint.setColor(Themes.menubar_border);
				   		canvas.drawLine(left+item._width, x2, left+item._width, x2+dash_h,
				   				_paint);
				   		_paint.setStrokeWidth(old_strokeWidth);
						}
						break;
						
				}
			}
			// Spacers and icons also advance left, so later items are placed after them.
			left += item._width;	
		}
	}
	canvas.restoreToCount(_oldSave);
}

/**
 * Maps a point to the id of the item whose span contains it, using the same left-to-right widths
 * as draw. A point outside the bounds, or on the spacer, gives MENU_NONE.
 */
private int hit(int x,int y)
{
	if (_items == null)
	{
		return MENU_NONE;
	}
	if (x < _bounds.left)
	{
		return MENU_NONE;
	}
	if (x > _bounds.right)
	{
		return MENU_NONE;
	}
	if (y < _bounds.top)
	{
		return MENU_NONE;
	}
	if (y > _bounds.bottom)
	{
		return MENU_NONE;
	}
	int left = _bounds.left;
	int sz = _items.length;
	if (sz <= 0)
	{
		return MENU_NONE;
	}
	MenuBarItem item = null;
	for (int i = 0; i < sz; ++i)
	{
		item = _items[i];
		if (item == null)
		{
			continue;
		}
		left = left + item._width;
		// Right edges are exclusive here. With a 100 px first item starting at 0, x = 99 hits that
		// item and x = 100 hits the next one.
		if (x < left)
		{
			if (!item._isSpace)
			{
				return item._id;
			}
			else 
			{
				return MENU_NONE;//space is not a separate item
			}
		}
		//check last item and separator
		if (i == sz - 1 && _midSpace != null && !item._isSpace)
		{
			return item._id;
		}
	}
	return MENU_NONE;
}

/**
 * Returns true when the bar consumes the event. Any exception is swallowed and reported as not
 * consumed.
 */
public boolean handleTouchEvent(MotionEvent e)
{
	try
	{
		int action = e.getActionMasked();
	
		int x = (int)e.getX();
		int y = (int)e.getY();
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			// Each new press first clears the previous selection. A press outside the bounds
			// therefore leaves nothing selected, and the later events of that gesture pass
			// through.
			_isSelected = false;
			_hitItem = MENU_NONE;
			if (_bounds.contains(x, y))
			{
				_isSelected = true;
				_oldX = x;
				_oldY = y;
				_hitItem = hit(x,y);
				if (_listener != null)
				{
					// The listener hides any open popup before the highlight is repainted.
					_listener.hideMenu(e);
					_listener.doredraw();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			{
				if (!_isSelected)
				{
					return false;
				}
				int dx = x - _oldX;
				if (dx < 0)
				{
					dx = -dx;
				}
				// Drift beyond _scrollDelta on either axis drops the highlight for the rest of the
				// press. No redraw is requested here, so the cleared highlight appears at the next
				// repaint.
				if (dx > _scrollDelta)
				{
					_hitItem = MENU_NONE;
				}
				else
				{
					int dy = y - _oldY;
					if (dy < 0)
					{
						dy = -dy;
					}
					if (dy > _scrollDelta)
					{
						_hitItem = MENU_NONE;
					}
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			{
				if (!_isSelected)
				{
					return false;
				}
				_isSelected = false;
				_hitItem = MENU_NONE;
				if (_listener != null)
				{
					_listener.doredraw();
				}
			}
			return true;	
		case MotionEvent.ACTION_UP:
			{
				if (!_isSelected)
				{
					return false;
				}
				// An item fires only when three things hold: the press was not dropped for drift,
				// the finger lifts inside the bar, and the item at the original press point is
				// still the recorded one. The lift position itself is not hit-tested.
				if (_hitItem >= 0)
				{
					if (_bounds.contains(x, y))
					{
						if (_hitItem == hit(_oldX, _oldY))
						{
							//activate menu item
							if (_listener != null)
							{
								boolean bMoreMenu = false;
								// More opens the popup at the bar's bottom-right corner instead of
								// reporting a click.
								if (_hitItem == MENU_MORE)
								{
									bMoreMenu = true;
								}
								if (bMoreMenu)
								{
									showMenu();
								}
								else
								{
									_listener.onSelectMenuItemClick(_hitItem);
								}
							}
							
						}
					}
				}
				// Every lift that began inside the bar clears the highlight and repaints, whether
				// or not an item fired.
				_hitItem = MENU_NONE;
				if (_listener != null)
				{
					_listener.doredraw();
				}
				return true;
			}
		default:
			break;
		}	
		
		if (_isSelected)
		{
			return true ;
		}
	}
	catch(Throwable ignore)
	{
		
	}
	return false;
}
public int getBottom()
{
	return _bounds.bottom;
}

public int getHeight()
{
	return _bounds.height();
}

/**
 * Builds the fixed row Back, spacer, Save, More. The order matters because the spacer pushes Save
 * and More to the right edge. Back and More get fixed widths in points, while Save is as wide as
 * its measured text plus _offset.
 */
void loadItems()
{
	_items = new MenuBarItem[4];
	MenuBarItem item;
	Rect r = new Rect();
	_tpaint.setTextSize(_textSize);
	//"Back"	
	item = new MenuBarItem();
	item._text = "Back"; 
	item._isSpace = false;
	_tpaint.getTextBounds(item._text, 0, item._text.length(), r);
	item._width = (int)(_offset + pointToPx(35.0f));
	item._id = MenuBar.MENU_BACK;
	_items[0] = item;
	
	//space
	item = new MenuBarItem();
	item._text = ""; 
	item._isSpace = true;
	item._width = 0;
	item._id = MenuBar.MENU_NONE;
	_items[1] = item;
	_midSpace = item;

	//save item
	item = new MenuBarItem();
	item._text = "Save"; 
	item._isSpace = false;
	_tpaint.getTextBounds(item._text, 0, item._text.length(), r);
	item._width = r.width() + _offset;
	item._id = MenuBar.MENU_SAVE;
	_items[2] = item;
	
	//menu item
	item = new MenuBarItem();
	item._text = "More"; 
	item._isSpace = false;
	item._width = (int)pointToPx(27.0f);
	item._id = MenuBar.MENU_MORE;
	_items[3] = item;
	
	// Sizes the spacer. Until setBounds is called the bounds are empty, so the spacer width is 0.
	setItemsBounds();
}

/**
 * Gives the spacer whatever width the other items leave. For example, a 1000 px bar with items of
 * 100, 80 and 60 px gives a 760 px spacer. A bar narrower than its items gives 0 rather than a
 * negative width.
 */
protected void setItemsBounds()
{
	if (_midSpace == null || _items == null || _items.length <= 0)
	{
		return;
	}
	int len = _items.length;
	MenuBarItem item = null;
	int sz = 0;
	for (int i=0; i < len; ++i)
	{
		item = _items[i];
		if (item != _midSpace)
		{
			sz += item._width;
		}	
	}
	
	float w = (float)(_bounds.width() - sz) - _rightOffset;
	if (w < 0)
	{
		w = 0;
	}
	_midSpace._width = (int)w;
}

/**
 * Asks the listener to open the popup at the bar's bottom-right corner. Any exception from the
 * listener is ignored.
 */
void showMenu()
{
	if (_listener != null)
	{
		try
		{
			_listener.showMenu(_bounds.left + _bounds.width(), _bounds.top + _bounds.height());
		}
		catch(Throwable ignore)
		{
			
		}
	}
}

}
