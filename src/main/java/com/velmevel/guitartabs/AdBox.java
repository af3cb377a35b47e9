/*
 * Banner view that draws the app icon at its left edge and one tip from a fixed list, wrapped into
 * at most two centred lines, and passes a tap on to the activity's hideAdBoxAndGoPro. init must
 * run first: it stores the activity as a weak reference, loads the icon and picks a tip. start
 * launches a Timer whose background thread changes the tip every 15 seconds and asks for a redraw,
 * and stop cancels that timer. The text size follows the view height and is set in onSizeChanged.
 */
package com.velmevel.guitartabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import java.lang.ref.WeakReference;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class AdBox extends View
{
	//Params-------------------------------------------------------------------------------------------------------------------------------------------------------------------
    protected WeakReference<BrowsActivity> 	_activity	= null;

    protected Rect			_drawRect 	= new Rect();
    protected Rect			_tmpRect 	= new Rect();
    protected Paint			_paint 		= new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint			_tpaint		= new TextPaint(Paint.ANTI_ALIAS_FLAG);
    protected Timer			_timer		= null;
	protected Random		_random		= new Random();
    protected Drawable		_image		= null;
    protected Rect			_imgRect	= new Rect();
    /**
     * Per-character widths for getTextLine; at most 200 characters of a tip are measured.
     */
    private float[]			_widths		= new float[200];

    
    protected String[]		_texts = {
    		"Export tabs to PDF and then you can print them",
    		"Export tabs as HTML and publish them on your site!",
    		"Export all tabs as Webpage and share to your students",
    		"Songs can be exported as MIDI and used in DAW",
    		"Use solo button on the keyboard to write solos fast",
    		"Create many tabs and share them with your band",
    		"Support the app by using the paid version",
    		"Thank you for using Guitar Tabs X"
    };
    
    protected String		_text		= _texts[0];
    protected int			_textIndex	= 0;
    
    protected boolean		_selected	= false;

    //Constructors-------------------------------------------------------------------------------------------------------------------------------------------------------------
    public AdBox(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }

    public AdBox(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    public AdBox(Context context) 
    {
        super(context);
    }
    
    //Init main data---------------------------------------------------------------------------------------------------------------------------------------------------
    public void	init(BrowsActivity activity)
    {
    	_activity = new WeakReference<BrowsActivity>(activity);
    	_paint.setStyle(Paint.Style.FILL_AND_STROKE);

        _image = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.icon, null);

    	update();
    }


    //Internal--------------------------------------------------------------------------------------------------------------------------------------------------------
    protected void	update()
    {
    	try
    	{
    		int l = _texts.length;
    		int i = _textIndex;
    		
    		_textIndex = _random.nextInt(l);
    		
    		// A random pick that matches the current tip steps on to the next one and wraps, so
    		// the same tip never shows twice in a row while the list has two or more. Example with
    		// 8 tips: the current index is 7 and the random pick is 7, so the index becomes 8 and
    		// wraps to 0.
    		if (_textIndex == i)
    		{
    			i++;
    			_textIndex = i;
    			if (i >= l)
    				_textIndex = 0;
    		}
    		
    		_text = _texts[_textIndex];
    	}
    	catch (Throwable e) 
    	{
		}
    }

    //Overrides---------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
    protected void 	onDraw(Canvas canvas) 
	{
		try 
		{
			int saveCount = canvas.save();
	    	
			getDrawingRect(_drawRect);
			drawBack(canvas);
			drawFace(canvas);
			canvas.restoreToCount(saveCount);
		} 
		catch (Throwable e) 
		{
		}
    }

    protected void 	drawBack(Canvas canvas)
    {
    	try 
    	{
    		_paint.setColor(0xFFE0EFEF);
    		_paint.setStyle(Paint.Style.FILL_AND_STROKE);

    		canvas.drawRect(_drawRect, _paint);
		} 
    	catch (Throwable e) 
    	{
		}
    }

    protected boolean	drawImage(Canvas canvas, Drawable image)
    {
    	if (image == null)
    		return false;

    	try
    	{
    		// The image is a square with sides of 90% of the height, inset by 10% from the left
    		// and the top; at a height of 100 it spans 10 to 100 on both axes.
    		int h = (int) (_drawRect.height()*0.9f);
    		int hd = (int) (_drawRect.height()*0.1f);
    		
    		_imgRect.left	= _drawRect.left + hd; 
    		_imgRect.right	= _imgRect.left 	+ h;
    		_imgRect.top	= _drawRect.top		+ hd;
    		_imgRect.bottom	= _imgRect.top		+ h;

    		image.setBounds(_imgRect);
    		image.draw(canvas);
    	}
    	catch (Throwable e) 
    	{
		}
    	
    	return true;
    }

    protected void	drawFace(Canvas canvas)
    {
    	try 
    	{
    		drawImage(canvas, _image);

    		_tpaint.setColor(0xFF210900);
    		float baseSpace = _tpaint.getTextSize();
    		int h = _drawRect.height();
    		// Text starts 1.1 heights in, because the icon ends one height in and a further tenth
    		// is left as a gap.
    		int leftSpace = (int) (1.1f*h);
    		int rightSpace = (int) (h*0.1f);
    		int textWidth = _drawRect.width() - leftSpace - rightSpace;
    		float textHeight = baseSpace*2;
    		// A block two text lines tall is centred vertically. Example at height 100: the text
    		// size is 32, the block is 64, topSpace is 18, and the second baseline sits at top+82.
    		int topSpace = (h - (int)textHeight)/2;

    		//First line
    		String text = getTextLine(_text, 0, textWidth);
    		float x;
    		float y = _drawRect.top 	+ topSpace + textHeight;
    		x = _drawRect.left + leftSpace;
    		if (text != null)
    		{
    			//Second line
    			int l = text.length();
    			// The second line starts right after the first, including the first line's
    			// trailing space; text beyond two lines is not drawn.
    			String text2 = getTextLine(_text, l, textWidth); 
    			if (text2 != null)
    			{
    				_tpaint.getTextBounds(text2, 0, text2.length(), _tmpRect);
    				canvas.drawText(text2, x + (textWidth - _tmpRect.width())/2, y, _tpaint);
    			}
    			else
    			{
    				// With only one line, y rises by half a line instead of a full one, so that
    				// line is centred: its baseline is top+66 at height 100 rather than top+50.
    				baseSpace /= 2;
    			}

    			y -= baseSpace;

    			//First line
    			_tpaint.getTextBounds(text, 0, text.length(), _tmpRect);
				canvas.drawText(text, x + (textWidth - _tmpRect.width())/2, y, _tpaint);
    		}
		} 
    	catch (Throwable e) 
    	{
		}
    }

    /**
     * Returns the longest part of the text from offset that fits in maxLen pixels, broken after
     * its last whitespace, or null when no text is left.
     */
    private String		getTextLine(String text, int offset, int maxLen)
    {
    	int l = text.length();
    	if (offset >= l)
    		return null;
    	
    	if (l <= 0)
    		return null;
    	
    	text = text.substring(offset);

    	l = text.length();
    	
    	if (l <= 0)
    		return null;

    	if (l > _widths.length)
    		l = _widths.length;
    	
    	_tpaint.getTextWidths(text, 0, l, _widths);
    	
    	int pos = 0;
    	int i;
    	int wordPos = -1;
    	// The loop stops at the first index where the widths before it sum to maxLen or more, so
    	// the sum includes the character that crossed the limit. wordPos records the last
    	// whitespace seen.
    	for (i=0; (pos < maxLen) && (i < l); pos = (int) (pos + _widths[i]), i++)
    	{
        	char c = text.charAt(i);
        	if (Character.isWhitespace(c))
        		wordPos = i;
    	}
    	
    	if (i >= l)
    	{
    		return text;
    	}
    	
    	// If no space was seen, the cut falls hard at i. Otherwise it falls just after the space,
    	// which keeps the space on this line so the next call starts at the following word.
    	if (wordPos < 0)
    		wordPos = i;
    	else
    		wordPos++;

    	text = text.substring(0, wordPos);

    	return text;
    }

    
    @Override
    protected void	onSizeChanged(int w, int h, int oldw, int oldh)
    {
		super.onSizeChanged(w, h, oldw, oldh);
    	try 
    	{
	        getDrawingRect(_drawRect);
			_drawRect.width();
			float dh = _drawRect.height();
        	// The text size is 32% of the view height, which lets two lines fit inside the block
        	// that drawFace centres.
        	float r = dh*0.32f;
        	_tpaint.setTextSize(r);
    	}
    	catch (Throwable e) 
    	{
		}
    }

    public void	start()
    {
    	try 
    	{
    		// Calling stop first means repeated start calls leave only one timer running.
    		stop();
    		
    		_timer = new Timer();
    		UpdateTask task = new UpdateTask();
    		// The first change comes 15 seconds after start, and later ones follow every 15
    		// seconds.
    		_timer.schedule(task, 15000, 15000);
		} 
    	catch (Throwable e) 
    	{
		}
	}

    public void	stop()
    {
    	try 
    	{
        	if (_timer != null)
        	{
        		_timer.cancel();
        		_timer.purge();
        		// Setting the field to null lets start and stop be called again in any order.
        		_timer = null;
        	}
		} 
    	catch (Throwable e) 
    	{
		}
    }


    
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		try 
		{
			int action = event.getActionMasked();
			int x = (int)event.getX();
			int y = (int)event.getY();
			
			getDrawingRect(_drawRect);
			
			// A press counts as a click only if it starts and ends inside the view; _selected
			// carries the down state through to the up event.
			switch (action)
			{
			case MotionEvent.ACTION_DOWN:
	    		_selected = false;
				if (_drawRect.contains(x, y))
				{
					_selected = true;
					return true;
				}
				// A press outside the rect falls through to false, so the view does not take the
				// gesture.
				break;
	
			case MotionEvent.ACTION_UP:
				if (!_selected)
					return true;

				if (_drawRect.contains(x, y))
					onClick();

				return true;
	
			case MotionEvent.ACTION_CANCEL:
	    		_selected = false;
				return true;
			}
		} 
		catch (Throwable e) 
		{
		}
		
		return false;
	}

	
	protected void	onClick()
	{
		try 
		{
	    	// The weak reference may be cleared once the activity is gone, and then the tap does
	    	// nothing.
	    	BrowsActivity activity = _activity.get();
	    	
	    	if (activity != null)
	    	{
	    		activity.hideAdBoxAndGoPro();
	    	}
		} 
		catch (Throwable e) 
		{
		}
	}

    
	//Internal Classes----------------------------------------------------------------------------------------------------------------------------------------------------
    class UpdateTask extends TimerTask
    {
        public UpdateTask()
        {
        }

        @Override
        public void run() 
        {
            // This runs on the Timer thread, so the redraw is requested with postInvalidate,
            // because invalidate must be called from the UI thread.
            update();
            postInvalidate();
        }
    }
}
