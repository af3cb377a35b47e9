/*
 * Draws a round push button for the server screen: a filled circle with an outline, and centered
 * text scaled to fit. Colors are taken from Themes at construction, and _state picks the look.
 * States 1 and 2 use the select color with text in the fill color, and any other state uses the
 * fill color with text in the foreground color. setBounds sets both the rectangle and the starting
 * text size that drawFace may shrink, and draw brackets both passes with a canvas save and
 * restore.
 */
package com.velmevel.guitartabs;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.velmevel.guitartabs.theme.Themes;

public class ServerBtn extends PushBtn
{
    protected float _textSize = 12f;

    protected ServerBtn(int id)
    {
        super(id);
        _staysOff = true;
        _color = Themes.serverBtnFore;
        _colorFill = Themes.serverBtnBack;
        _selectColor = Themes.serverBtnSelect;

        _activeColor = 0xFF7E9AAC;
    }

    public void draw( Canvas canvas, int selectedID )
    {
        try
        {
            int sc = canvas.save();

            drawBack(canvas);
            drawFace(canvas);

            canvas.restoreToCount(sc);
        }
        catch(Throwable t)
        {

        }
    }

    /**
     * The radius is half the shorter side, so the circle fits the rect: a 120x80 rect gives r = 40
     * at the rect's middle. The outline is drawn over the fill at width r/30 but at least 1 pixel
     * (r = 40 gives 1), and the paint's previous stroke width is put back afterwards so other
     * drawing with _tpaint is unaffected.
     */
    protected void drawBack( Canvas canvas )
    {
        try
        {
            float strokeWidth = _tpaint.getStrokeWidth();
            // The sum is halved in int arithmetic before the cast, so odd sums round down: left 10
            // and right 21 give 15, not 15.5.
            float cx = (float)((_rect.left + _rect.right)/2);
            float cy = (float)((_rect.top + _rect.bottom)/2);

            float r = (float)_rect.width();
            if( r > (float)_rect.height() )
            {
                r = (float)_rect.height();
            }
            r /= 2f;

            if( _state == 2 )
            {
                _tpaint.setColor( _selectColor );
                _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
            }
            else if( _state == 1 )
            {
                _tpaint.setColor( _selectColor );
                _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
            }
            else
            {
                _tpaint.setColor( _colorFill );
                _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
            }

            canvas.drawCircle(cx, cy, r, _tpaint);

            _tpaint.setStyle(Paint.Style.STROKE);

            float sw = r/30f;
            if( sw < 1f ) sw = 1f;
            _tpaint.setStrokeWidth(sw);
            _tpaint.setColor( _color );
            canvas.drawCircle(cx, cy, r, _tpaint );

            _tpaint.setStrokeWidth(strokeWidth);
        }
        catch(Throwable t)
        {

        }
    }

    protected void drawFace( Canvas canvas )
    {
        try
        {
            if( _text == null )
            {
                return;
            }

            int len = _text.length();
            if( len <= 0 ) return;

            if( _state == 2 )
            {
                _tpaint.setColor( _colorFill );
                _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
            }
            else if( _state == 1 )
            {
                _tpaint.setColor( _colorFill );
                _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
            }
            else
            {
                _tpaint.setColor( _color );
                _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
            }

            _tpaint.getTextBounds(_text, 0, len, _textRect);
            int tw = _textRect.width();
            int rw = _rect.width();

            // shrink the text until it fits the button width
            while( tw > rw )
            {
                // Each pass cuts the size by 20% and remeasures. The smaller size stays in
                // _textSize, so later draws start from it until setBounds resets it. For example,
                // size 20 with text 130 px wide in a 100 px button goes to 16 (about 104 px), then
                // 12.8 (about 83 px).
                _textSize = (float)(_textSize*0.8);
                _tpaint.setTextSize( _textSize);
                _tpaint.getTextBounds(_text, 0, len, _textRect);
                tw = _textRect.width();
            }

            // Centers the text: px = left + (width - text width) / 2, and the baseline sits
            // (height - text height) / 2 above the bottom. In a 100x60 rect at left 0 with 80x20
            // text, px = 10 and py = bottom - 20.
            rw = _rect.width();
            int dx = rw - tw;
            dx /= 2;
            int px = _rect.left + dx;
            int py = _rect.bottom;
            int th = _textRect.height();
            rw = _rect.height();
            dx = rw - th;
            dx /= 2;
            py -= dx;

            canvas.drawText(_text, px, py, _tpaint);
        }
        catch(Throwable t)
        {

        }
    }

    protected void setBounds(Rect rect)
    {
        _rect.set(rect);
        // The starting text size is the height divided by 3.5, so a 70 px tall button starts at
        // 20.
        _textSize = _rect.height()/3.5f;
        _tpaint.setTextSize(_textSize);
    }

    public int getTop()
    {
        return _rect.top;
    }
    public int getBottom()
    {
        return _rect.bottom;
    }
    public int getLeft()
    {
        return _rect.left;
    }
    public int getRight()
    {
        return _rect.right;
    }
}
