/*
 * Shows a vertically scrolling, canvas-drawn list of songs read from XML song files, and turns
 * touches on it into row highlights, taps, drags, flings and per-row menu requests. A host
 * implementing IRedraw gets redraw, selection and popup-menu callbacks through a weak reference.
 * The expected order is the constructor, then init to size rows from the display, then setBounds
 * to place the list, then loadSongs to fill _items. draw paints only the rows inside the current
 * _scrollY window. handleTouchEvent drives the shared state (_scrollY, _hitItem, _selectedItem,
 * _menuHit), and a fling runs on a Timer thread that calls the synchronized scroll methods every
 * 15 ms until the Scroller stops.
 */
package com.velmevel.guitartabs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.TextPaint;
import android.view.Display;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.Scroller;

import com.velmevel.guitartabs.load.TitleSongParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

public class SongsList {

    /**
     * Separator placed between a folder path and an entry name when copyDir builds child paths.
     */
    private static final String DIR_DIV = "/";

    // colors
    private final static int COLOR_FRAME = -14612224;

    /**
     * Packed ARGB colour ints passed to Paint.setColor: BACK fills the list, ROW stripes odd rows,
     * SELECTION marks the pressed row, and MENU paints the three row dots.
     */
    private final static int COLOR_BACK = -12895421;
    private final static int COLOR_ROW = -10592674;
    private final static int COLOR_SELECTION = -5040342;
    private final static int COLOR_TEXT = -2236450;
    private final static int COLOR_MENU = -7040890;

    /**
     * One listed song; _path is the full path the song was loaded from, and an _instrument of 1 to
     * 4 adds a suffix to the drawn title while 0 adds none.
     */
    public class SongItem {
        public String _title = "";
        public String _artist = "";
        public String _path = "";
        public int _instrument = 0;
    }

    /**
     * Host callbacks: postRedraw after any visible change, showPopupMenu when a tap lands in a
     * row's dot strip, and onSongSelected on an ordinary tap.
     */
    public interface IRedraw {
        void postRedraw();
        void showPopupMenu(int xOffs, int yOffs);
        void onSongSelected(int currentSelectedItem);
    }

    // internal
    protected Rect _bounds = new Rect();
    protected Rect _tmpRect = new Rect();
    protected Rect _textRect = new Rect();
    protected int _firstVisibleItem = 0;
    /**
     * Pixel offset of the content top above the list's top edge; scrollTo keeps it between 0 and
     * _maxScrollY.
     */
    protected int _scrollY = 0;
    protected int _maxY = 0;
    protected int _maxScrollY = 0;
    /**
     * Row height in pixels; it stays 0 until init runs, and layout, drawing and hit tests all
     * divide the content into rows of this height.
     */
    protected int _itemHeight = 0;
    protected int _itemPadding = 0;
    protected float _stroke = 1.0f;
    protected Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected TextPaint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Position where the active pointer went down (or was last handed over); drag distance and the
     * tap position on ACTION_UP are measured from it.
     */
    protected int _oldX = 0;
    protected int _oldY = 0;
    /**
     * True while a gesture that began inside _bounds is in progress; the other touch cases ignore
     * events when it is false.
     */
    protected boolean _isSelected = false;
    protected boolean _isMovedByX = false;
    protected VelocityTracker _velocityTracker = null;
    /**
     * Weak so that the list does not keep its host alive.
     */
    protected WeakReference<IRedraw> _redraw = null;
    protected boolean _isScrolling = false;
    /**
     * Vertical distance in pixels a finger must move before a touch counts as a scroll instead of
     * a tap; init sets it from the screen size.
     */
    protected int _scrollDelta = 20;
    /**
     * Scroll offset captured at touch down; during a drag the offset becomes this value plus the
     * finger's travel.
     */
    protected int _startScrollY = 0;
    protected float _maxVelocity = 10.0f;
    protected int _velocity = 0;
    protected int _activePointerId = 0;
    protected Scroller _scroller = null;
    protected boolean _isTablet = false;
    /**
     * Non-null only while a fling is animating; ACTION_UP treats a non-null timer as "this tap
     * only stops the fling".
     */
    private Timer _timer = null;

    // data
    public ArrayList<SongItem> _items = new ArrayList<SongItem>();
    /**
     * Index of the committed selection, or -1; set only through setSelection.
     */
    private int _selectedItem = -1;
    /**
     * Row shown as pressed during a touch, separate from the committed selection; -1 means none.
     */
    private int _hitItem = -1;     // for mouse down selection
    /**
     * Set by hit when a tap falls in the dot strip at the right edge and cleared only on the next
     * ACTION_DOWN, so isPopupMenuShown stays true in between.
     */
    private boolean _menuHit = false;

    protected float _scale = 1.0f;
    private ItemComparator _comparator = new ItemComparator();
    /**
     * Largest row height in pixels; init replaces the default 24 with 23 points converted to
     * pixels.
     */
    private int _maxItemHeight = 24;

    /**
     * Runs on the Timer's background thread, so each tick reaches the synchronized onTimerScroll
     * rather than the UI thread.
     */
    class TimeScrollWorker extends TimerTask {
        @Override
        public void run() {
            onTimerScroll();
        }
    }

    public int getItemsCount() {
        return  _items.size();
    }

    /**
     * Resets scroll range, offset and committed selection along with the rows; _hitItem is left as
     * is.
     */
    public void clearList() {
        try {
            _items.clear();
            _maxScrollY = _scrollY = 0;
            _selectedItem = -1;
        }
        catch (Throwable ex) {
        }
    }

    /**
     * Returns null when nothing is selected or the stored index points past the current list.
     */
    public SongItem getSelection() {
        if (_selectedItem < 0)
            return null;
        try {
            if (_selectedItem >= _items.size())
                return null;
            return _items.get(_selectedItem);
        }
        catch (Throwable ex) {
            return null;
        }
    }

    public SongItem getItem(int index) {
        if (index < 0)
            return null;
        try {
            if (index >= _items.size())
                return null;
            return _items.get(index);
        }
        catch (Throwable ex) {
            return null;
        }
    }

    /**
     * A null title or path drops the song, while a null artist becomes empty; the scroll range is
     * recomputed after each add.
     */
    public void addItem(String title, String artist, String path) {
        if (title == null)
            return;
        if (artist == null)
            artist = "";
        if (path == null)
            return;
        try {
            SongItem item = new SongItem();
            item._title = title;
            item._artist = artist;
            item._path = path;
            _items.add(item);
            initScroll();
        }
        catch (Throwable ex) {
        }
    }

    /**
     * Lets the last row scroll up to the top quarter of the view. For example, 30 rows of 40 px
     * give 1200 px of content, and an 800 px view reserves 600 px, so _maxScrollY is 600. Content
     * shorter than the reserve cannot scroll.
     */
    private void initScroll() {
        int height = _items.size() * _itemHeight;
        int bottomSpace = _bounds.height() * 3 / 4;
        _maxScrollY = height - bottomSpace;
        if (_maxScrollY < 0)
            _maxScrollY = 0;
    }

    /**
     * With a null host _redraw stays null and every guarded callback is skipped.
     */
    public SongsList(IRedraw redraw) {
        _redraw = null;
        if (redraw != null)
            _redraw = new WeakReference<IRedraw>(redraw);
    }

    /**
     * Sizes everything from the longer screen side. For example, 1920 px at density 2 gives
     * 1920/18 = 106 px rows, clamped to pointToPx(23) = 102 px; the lower clamp is pointToPx(10) =
     * 44 px.
     */
    public void init(Activity activity) {
        Display disp = activity.getWindowManager().getDefaultDisplay();
        _scale = activity.getResources().getDisplayMetrics().density;
        // calculate size
        Point size = new Point();
        disp.getSize(size);
        int scrW = size.x;
        int scrH = size.y;
        int scrSize = (scrW > scrH) ? scrW : scrH;
        // On a 1920 px side the scroll threshold is 61 px and the fling speed cap is 5760 px per
        // second.
        _scrollDelta = (scrSize / 31);
        _maxVelocity = scrSize * 3;
        _itemHeight = scrSize / 18;
        _maxItemHeight = (int) pointToPx(17 + 6);
        if (_itemHeight > _maxItemHeight)
            _itemHeight = _maxItemHeight;
        int minHeight = (int) pointToPx(10);
        if (_itemHeight < minHeight)
            _itemHeight = minHeight;
        _scroller = new Scroller(activity);
        _tpaint.setColor(COLOR_TEXT);
    }

    /**
     * Converts typographic points (72 per inch) to pixels at a 160 dpi baseline scaled by display
     * density; 10 points at density 2 is about 44.4 px.
     */
    protected float pointToPx(float val) {
        return val * 160.0f / 72 * _scale;
    }

    /**
     * The background and rows are clipped to _bounds, and the frame is drawn after the clip is
     * restored so its outer stroke is not cut off.
     */
    public void draw(Canvas canvas) {
        try {
            int save = canvas.save();
            canvas.clipRect(_bounds);
            // back
            drawBack(canvas);
            // draw content
            drawFace(canvas);
            // restore and draw frame
            canvas.restoreToCount(save);
            drawFrame(canvas);
        }
        catch (Throwable ex) {
        }
    }

    /**
     * Fills the bounds and then outlines them, both with _tpaint, whose colour and style are left
     * changed for the text drawing that follows.
     */
    protected void drawBack(Canvas canvas) {
        try {
            _tpaint.setColor(COLOR_BACK);
            _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRect(_bounds, _tpaint);
            _tpaint.setColor(COLOR_FRAME);
            _tpaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(_bounds, _tpaint);
        }
        catch (Throwable ex) {
        }
    }

    /**
     * The stroke width is saved and put back so the frame's width does not affect later text
     * drawing.
     */
    protected void drawFrame(Canvas canvas) {
        try {
            float stroke = _tpaint.getStrokeWidth();
            _tpaint.setStrokeWidth(_stroke);
            _tpaint.setColor(COLOR_FRAME);
            _tpaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(_bounds, _tpaint);
            _tpaint.setStrokeWidth(stroke);
        }
        catch (Throwable ex) {
        }
    }

    /**
     * Walks rows from the top of the content and draws those whose bottom reaches _scrollY,
     * stopping once a row starts below the view. For example, with 40 px rows, _scrollY 100 and a
     * 300 px view, rows 2 to 10 are drawn, and row 2 starts at -20 px.
     */
    protected void drawFace(Canvas canvas) {
        int itemsCount = _items.size();
        int ypos = 0;

        // display only visible items
        int maxY = _bounds.height();
        for (int i = 0; i < itemsCount; i++) {
            if (ypos + _itemHeight >= _scrollY) {
                drawItem(canvas, i, ypos - _scrollY);
            }
            ypos += _itemHeight;
            if (ypos > _scrollY + maxY)
                break;
        }
    }

    /**
     * Screen rectangle of the committed selection's row, spanning the full list width; the row may
     * lie outside _bounds if it is scrolled away.
     */
    protected void getSelectedItemBounds(Rect rect) {
        if (rect == null)
            return;
        // bounds of the selected item row on screen
        int ypos = _selectedItem * _itemHeight;
        rect.left = _bounds.left;
        rect.right = _bounds.right;
        rect.top = _bounds.top + ypos - _scrollY;
        rect.bottom = rect.top + _itemHeight;
    }

    public boolean isPopupMenuShown() {
        return _menuHit;
    }

    /**
     * ypos is the row's top relative to _bounds.top after scrolling, which may be negative for a
     * partly hidden first row.
     */
    protected void drawItem(Canvas canvas, int lineIndex, int ypos) {
        try {
            // line bounds
            _tmpRect.left = _bounds.left;
            _tmpRect.right = _bounds.right;
            _tmpRect.top = _bounds.top + ypos;
            _tmpRect.bottom = _tmpRect.top + _itemHeight;

            // draw selection row
            if (lineIndex == _hitItem) {
                _paint.setColor(COLOR_SELECTION);
                _paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawRect(_tmpRect, _paint);
            }
            else if (lineIndex % 2 != 0) {
                _paint.setColor(COLOR_ROW);
                _paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawRect(_tmpRect, _paint);
            }

            _tpaint.setStyle(Paint.Style.FILL_AND_STROKE);

            SongItem item = _items.get(lineIndex);
            String text = item._title;
            // Instrument codes 1 to 4 append a tag directly after the title, and any other value
            // appends nothing.
            if (item._instrument == 1)
                text += "(bass)";
            else
            if (item._instrument == 2)
                text += "(uke)";
            else
            if (item._instrument == 3)
                text += "(banjo)";
            else
                if (item._instrument == 4)
                    text += "(cigar)";
            if (item._artist.length() > 0) {
                text += " - ";
                text += item._artist;
            }
            _tpaint.setColor(COLOR_TEXT);
            float x = 0.0f;
            float y = 0.0f;
            _tpaint.getTextBounds(text, 0, text.length(), _textRect);
            // try to center in line
            x = _tmpRect.left + (_tmpRect.width() - _textRect.width()) / 2;
            y = _tmpRect.top + _itemHeight - (_itemHeight - _textRect.height()) / 2;
            canvas.drawText(text, x, y, _tpaint);

            // menu dots on the right side
            int dx = _itemHeight / 18;
            if (dx < 1)
                dx = 1;
            int yt = _itemHeight;
            int yb = 0;
            yb = (yt - dx * 10) / 2;

            int xx = _bounds.right - dx * 5;
            int yy = _bounds.top + ypos + yb;
            _paint.setColor(COLOR_MENU);
            _paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawCircle(xx, yy, dx, _paint);
            yy += dx * 4;
            canvas.drawCircle(xx, yy, dx, _paint);
            yy += dx * 4;
            canvas.drawCircle(xx, yy, dx, _paint);

        }
        catch (Throwable ex) {
        }
    }

    /**
     * On a tablet the row height is raised to _maxItemHeight; text size, padding and frame stroke
     * all follow from the resulting row height, and the scroll range is recomputed for the new
     * view height.
     */
    public void setBounds(Rect rect) {
        _bounds.set(rect);
        int width = _bounds.width();
        // check item sizes for tablets
        if (_isTablet) {
            if (_maxItemHeight > _itemHeight) {
                _itemHeight = _maxItemHeight;
            }
        }
        // For example, a 90 px row gets 42 px text and a 2.25 px frame stroke, halved on a tablet
        // and never under 1 px.
        _tpaint.setTextSize((_itemHeight * 14) / 30);

        if (_isTablet)
            _itemPadding = _itemHeight / 18;
        else
            _itemPadding = _itemHeight / 15;
        _stroke = _itemHeight / 40.0f;
        if (_isTablet)
            _stroke = _stroke / 2;
        if (_stroke < 1.0f)
            _stroke = 1.0f;
        initScroll();
    }

    /**
     * Clamps to 0.._maxScrollY and posts a redraw only when the offset actually changes; this is
     * also called from the timer thread during flings.
     */
    public void scrollTo(int ypos) {
        int oldScrollY = _scrollY;
        _scrollY = ypos;
        if (_scrollY < 0)
            _scrollY = 0;
        if (_scrollY > _maxScrollY)
            _scrollY = _maxScrollY;
        if (oldScrollY != _scrollY) {
            if (_redraw != null)
                _redraw.get().postRedraw();
        }
    }

    /**
     * When the pointer that leaves is the one being tracked, tracking moves to the other pointer
     * (index 1 if index 0 left, else 0), and velocity history is cleared so the switch does not
     * read as a jump.
     */
    private void onSecondaryPointerUp(MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);
        if (pointerId == _activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            _oldX = (int) event.getX(newPointerIndex);
            _oldY = (int) event.getY(newPointerIndex);
            _activePointerId = event.getPointerId(newPointerIndex);
            if (_velocityTracker != null)
                _velocityTracker.clear();
        }
    }

    /**
     * Returns true while a gesture owned by the list is active. A drag beyond _scrollDelta becomes
     * a scroll and a fling on release, while a release without scrolling, sideways movement or a
     * running fling becomes a tap on the row under the down point.
     */
    public boolean handleTouchEvent(MotionEvent e) {
        if (_velocityTracker == null) {
            _velocityTracker = android.view.VelocityTracker.obtain();
        }
        _velocityTracker.addMovement(e);
        int action  = e.getActionMasked();

        int x = (int) e.getX();
        int y = (int) e.getY();

        switch (action) {
            // A touch outside _bounds leaves _isSelected false, so the rest of the gesture is
            // ignored.
            case MotionEvent.ACTION_DOWN:
                _menuHit = false;
                _isScrolling = false;
                _isSelected = false;
                _isMovedByX = false;
                _hitItem = -1;
                if (_bounds.contains(x, y)) {
                    _isSelected = true;
                    _oldX = x;
                    _oldY = y;
                    _activePointerId = e.getPointerId(e.getActionIndex());
                    _startScrollY = _scrollY;
                    hitItemOnDown(_oldX, _oldY);
                    if (_redraw != null)
                        _redraw.get().postRedraw();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                _hitItem = -1;
                if (_redraw != null)
                    _redraw.get().postRedraw();
                if (!_isSelected)
                    return false;
                _isSelected = false;
                _isScrolling = false;
                _isMovedByX = false;
                if (_velocityTracker != null) {
                    _velocityTracker.recycle();
                    _velocityTracker = null;
                }
                return true;
            // Extra fingers are only tracked once scrolling has started; before that they are not
            // consumed.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!_isSelected)
                    return false;
                if (!_isScrolling)
                    return false;
                int pointerIndex =  e.getActionIndex();
                _oldX = (int) e.getX(pointerIndex);
                _oldY = (int) e.getY(pointerIndex);
                _activePointerId =  e.getPointerId(pointerIndex);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!_isSelected)
                    return false;
                // The distance is measured from the down point, not the previous move, so small
                // jitters never start a scroll, and once started scrolling stays on for the
                // gesture.
                int delta = y - _oldY;
                if (delta < 0)
                    delta = -delta;
                if (delta > _scrollDelta) {
                    _isScrolling = true;
                    _hitItem = -1;
                    if (_redraw != null)
                        _redraw.get().postRedraw();
                }
                if (_isScrolling) {
                    _velocityTracker.computeCurrentVelocity(1000, _maxVelocity);
                    // Velocity is in pixels per second (units 1000), capped at _maxVelocity, and
                    // negated because a finger moving up (negative y velocity) must increase
                    // _scrollY.
                    _velocity = - (int) _velocityTracker.getYVelocity(_activePointerId);
                    scrollTo(_startScrollY + _oldY - y);
                } else {
                    // show as moved only if selected
                    int dX = x - _oldX;
                    if (dX < 0)
                        dX = -dX;
                    // A sideways move of one row height marks the gesture so that releasing it
                    // will not select anything.
                    if (dX >= _itemHeight)
                        _isMovedByX = true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (!_isSelected)
                    return false;
                if (!_isScrolling)
                    return false;
                onSecondaryPointerUp(e);
                break;
            case MotionEvent.ACTION_UP:
                boolean needExecAction = false;
                if (!_isSelected) {
                    _hitItem = -1;
                    if (_redraw != null)
                        _redraw.get().postRedraw();
                    return false;
                }
                if (_isScrolling) {
                    scrollTo(_startScrollY + _oldY - y);
                    startScroll();
                } else {
                    // A tap counts only if no fling timer was running and there was no sideways
                    // move; stopScroll then halts any fling, so a tap on a moving list just stops
                    // it.
                    needExecAction = _timer == null && !_isMovedByX;
                    stopScroll();
                }
                _isScrolling = false;
                if (_velocityTracker != null) {
                    _velocityTracker.recycle();
                    _velocityTracker = null;
                }
                if (needExecAction)
                    hit(_oldX, _oldY);
                _isMovedByX = false;
                // execute menu action if needed
                if (!_menuHit) {
                    _hitItem = -1;
                } else if (_hitItem >= 0) {
                    // show popup menu
                    if (_redraw != null) {
                        getSelectedItemBounds(_tmpRect);
                        // The x offset is always 0 because the row rectangle spans the full list
                        // width; the y offset is the distance from the row's top up from the
                        // list's bottom edge.
                        _redraw.get().showPopupMenu(_bounds.right - _tmpRect.right, _bounds.bottom - _tmpRect.top);
                    }
                }
                if (_redraw != null)
                    _redraw.get().postRedraw();
                return true;
            default:
                break;
        }
        return _isSelected;
    }

    public String getSelectedItemPath() {
        if (_selectedItem < 0)
            return null;
        if (_selectedItem >= _items.size())
            return null;
        SongItem item = _items.get(_selectedItem);
        if (item == null)
            return null;
        return item._path;
    }

    public String getSelectedItemSongTitle() {
        if (_selectedItem < 0)
            return null;
        if (_selectedItem >= _items.size())
            return null;
        SongItem item = _items.get(_selectedItem);
        if (item == null)
            return null;
        return item._title;
    }

    public String getSelectedItemSongArtist() {
        if (_selectedItem < 0)
            return null;
        if (_selectedItem >= _items.size())
            return null;
        SongItem item = _items.get(_selectedItem);
        if (item == null)
            return null;
        return item._artist;
    }

    public void clearVisibleSelection() {
        _hitItem = -1;
        if (_redraw != null)
            _redraw.get().postRedraw();
    }

    //
    // Scroll logic
    //

    private void startTimer() {
        stopTimer();
        _timer = new Timer(true);
        TimeScrollWorker value = new TimeScrollWorker();
        _timer.schedule(value, 0, 15);
    }

    /**
     * Clearing _timer to null is what ACTION_UP checks to know whether a fling is running.
     */
    private void stopTimer() {
        if (_timer == null)
            return;
        _timer.cancel();
        _timer.purge();
        _timer = null;
    }

    /**
     * Flings only vertically from the current offset with the last drag velocity, bounded to
     * 0.._maxScrollY.
     */
    protected synchronized void startScroll() {
        _scroller.fling(0, _scrollY, 0, _velocity, 0, 0, 0, _maxScrollY);
        startTimer();
    }

    protected synchronized void stopScroll() {
        stopTimer();
        if (!_scroller.isFinished())
            _scroller.forceFinished(true);
    }

    /**
     * Each tick advances the Scroller and applies its position through scrollTo. The timer cancels
     * itself once the animation ends, which java.util.Timer allows from inside a running task.
     */
    protected synchronized void onTimerScroll() {
        if (_scroller.isFinished()) {
            stopScroll();
            return;
        }
        boolean isRunning = _scroller.computeScrollOffset();
        scrollTo(_scroller.getCurrY());
        if (!isRunning) {
            stopScroll();
            return;
        }
    }

    // item hit on UP
    protected void hit(int x, int y) {
        if (!_bounds.contains(x, y))
            return;
        y += _scrollY - _bounds.top;
        int itemsCount = _items.size();
        int ypos = 0;
        int maxY = _bounds.height();

        int widthX7Radius = _itemHeight / 18;
        if (widthX7Radius < 1)
            widthX7Radius = 1;

        // hit menu circle
        int xPos = _bounds.right - widthX7Radius * 17;
        if (x >= xPos)
            _menuHit = true;

        for (int i = 0; i < itemsCount; i++) {
            if (ypos + _itemHeight >= y) {
                setSelection(i);
                break;
            }
            ypos += _itemHeight;
            if (ypos > _scrollY + maxY)
                break;
        }
    }

    /**
     * Same row search as hit, but it only marks the pressed row for highlighting, without
     * selecting or calling back.
     */
    protected void hitItemOnDown(int x, int y) {

        _hitItem = -1;

        if (!_bounds.contains(x, y))
            return;
        y += _scrollY - _bounds.top;
        int itemsCount = _items.size();
        int ypos = 0;
        int maxY = _bounds.height();
        for (int i = 0; i < itemsCount; i++) {
            if (ypos + _itemHeight >= y) {
                _hitItem = i;
                break;
            }
            ypos += _itemHeight;
            if (ypos > _scrollY + maxY)
                break;
        }
    }

    /**
     * Nothing changes when the host is gone. For a dot-strip tap the index is stored and redrawn,
     * but onSongSelected is not called.
     */
    public void setSelection(int index) {
        try {
            IRedraw redraw = _redraw.get();
            if (redraw != null) {
                _selectedItem = index;
                redraw.postRedraw();
                if (!_menuHit)
                    redraw.onSongSelected(_selectedItem);
            }
        }
        catch (Throwable ex) {
        }
    }

    /**
     * Moves _scrollY directly, without clamping or posting a redraw, so the selected row is just
     * visible. For example, row 10 of 40 px rows at offset 0 in a 300 px view ends at 440, so the
     * offset becomes 140 and the row sits at the bottom.
     */
    public void makeSelectionVisible() {
        try {
            int itemsCount = _items.size();
            int yp = 0;
            int maxh = _bounds.height();
            for (int i = 0; i < itemsCount; i++) {
                if (_selectedItem == i) {
                    if (yp < _scrollY) {
                        _scrollY = yp;
                        return;
                    }
                    if (yp + _itemHeight > _scrollY + maxh) {
                        _scrollY = yp + _itemHeight - maxh;
                        return;
                    }
                    return;
                }
                yp += _itemHeight;
            }
        }
        catch (Throwable ex) {
        }
    }

    //
    // GUI support methods
    //

    private void clearItems() {
        if (_items == null)
            return;
        _items.clear();
        _hitItem = -1;
    }

    public void loadSongs(Context context) {
        // load from path
        loadSongsPrv(context);
    }

    /**
     * Rebuilds the list from one folder: the app-specific external GuitarTabsX folder when storage
     * is mounted, otherwise the internal files directory. Each entry is parsed, and the list is
     * then sorted and its scroll range reset.
     */
    public void loadSongsPrv(Context context) {
        try {
            clearItems();
            // load from app files folder
            String folderPath = getFileFolder(context);
            File musicDir = null;
            if (folderPath != null)
                musicDir = new File(folderPath);
            else
                musicDir = context.getFilesDir();
            if (musicDir != null && musicDir.exists()) {
                String[] lst = musicDir.list();
                if (lst != null) {
                    for (String item : lst) {
                        loadItem(context, item, folderPath);
                    }
                    sortItems();
                    // rebuild scroll
                    initScroll();
                    if (_redraw != null)
                        _redraw.get().postRedraw();
                }
            }
        }
        catch (Throwable ex) {
        }
    }

    /**
     * Copies songs from the shared external GuitarTabsX folder into the app-specific one. It
     * returns true when there is nothing to do (no app folder or no source folder) and false when
     * an exception occurs, including a failed write probe.
     */
    protected boolean copySongsToInternalFolder(Context context) {
        try {
            File externalDir = null;
            String folderPathExternal = getExternalFilesFolder();
            if (folderPathExternal != null)
                externalDir = new File(folderPathExternal);
            else
                externalDir = context.getFilesDir();
            String folderPathInternal = getFileFolder(context);
            if (folderPathInternal == null)
                return true;
            File internalDir = null;
            if (folderPathInternal != null)
                internalDir = new File(folderPathInternal);
            if (externalDir == null)
                return true;
            if (internalDir == null)
                return false;
            if (!externalDir.exists())
                return true;
            // Creating and deleting a scratch file checks that the source folder can be written
            // to; any exception skips the copy.
            File testWrite = new File(folderPathExternal + "/tmp.tmp");
            testWrite.createNewFile();
            testWrite.delete();
            copyDir(externalDir, internalDir, folderPathExternal, folderPathInternal, context);
            return true;
        }
        catch (Throwable ex) {
        }
        return false;
    }

    /**
     * Recursively mirrors a folder tree, creating each destination folder and passing every copied
     * file to the media scanner.
     */
    protected void copyDir(File srcDir, File dstDir, String srcFolderPath, String dstFolderPath, Context context) {
        try {
            String newPath = dstFolderPath + DIR_DIV;
            String oldPath = srcFolderPath + DIR_DIV;
            // create this too
            dstDir.mkdir();
            String fileList[] = srcDir.list();
            if (fileList != null) {
                for (String item : fileList) {
                    String newFilePath = newPath + item;
                    String oldFilePath = oldPath + item;
                    // Despite the names, src holds the destination path and dst the source path,
                    // so the recursive call and copyFile both receive source first, destination
                    // second.
                    File src = new File(newFilePath);
                    File dst = new File(oldFilePath);
                    if (dst.isDirectory()) {
                        copyDir(dst, src, oldFilePath, newFilePath, context);
                    } else {
                        copyFile(dst, src);
                        // notify MTP
                        notifyMTP(newFilePath, context);
                    }
                }
            }
        }
        catch (Throwable ex) {
        }
    }

    /**
     * Copies only when the destination did not yet exist, so existing files are never overwritten;
     * if the source cannot be opened, the just-created empty destination is deleted.
     */
    private void copyFile(File src, File dst) {
        try {
            if (dst.createNewFile()) {
                FileInputStream input;
                try {
                    input = new FileInputStream(src);
                } catch (IOException e) {
                    dst.delete();
                    throw e;
                }
                FileOutputStream output = new FileOutputStream(dst);
                FileChannel inputChannel = null;
                FileChannel outputChannel = null;
                try {
                    inputChannel = input.getChannel();
                    outputChannel = output.getChannel();
                    outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
                }
                finally {
                    if (inputChannel != null) {
                        inputChannel.close();
                    }
                    if (outputChannel != null) {
                        outputChannel.close();
                    }
                }
            }
        }
        catch(Throwable e) {
        }
    }

    /**
     * Asks MediaScannerConnection to index the new file so it becomes visible to media and MTP
     * clients.
     */
    private void notifyMTP(String filePath, Context context) {
        if (filePath == null)
            return;
        try {
            MediaScannerConnection.scanFile(
                    context,
                    new String[]{filePath},
                    null,
                    null);
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Root of shared external storage plus GuitarTabsX, or null when storage is not mounted.
     */
    private String getExternalFilesFolder() {
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return Environment.getExternalStorageDirectory().getAbsolutePath() + "/GuitarTabsX/";
            }
        }
        catch (Throwable ex) {
        }
        return null;
    }

    /**
     * The app's own external files folder plus GuitarTabsX, or null when storage is not mounted or
     * the call throws.
     */
    private String getFileFolder(Context context) {
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return context.getExternalFilesDir(null).getAbsolutePath() + "/GuitarTabsX/";
            }
        }
        catch (Throwable ex) {
        }
        return null;
    }

    /**
     * The path is folderPath plus the entry name; when that file does not exist, the name is
     * opened from internal app storage instead, and the item keeps the joined path either way.
     */
    public void loadItem(Context context, String songPath, String folderPath) {
        if (songPath == null)
            return;
        try {
            FileInputStream fs = null;
            String path = "";
            if (folderPath != null)
                path += folderPath;
            path += songPath;
            File file = new File(path);
            if (file.exists())
                fs = new FileInputStream(file);
            else
                fs = context.openFileInput(songPath);
            if (fs != null) {
                try {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    spf.setNamespaceAware(true);
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    // do not resolve external entities from song files
                    try {
                        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (Throwable ex) {
                    }

                    TitleSongParser parser = new TitleSongParser();

                    // The parser signals a finished header by throwing ReadyException; only then
                    // is an item added, so a file that parses without throwing, or lacks a title,
                    // is not listed.
                    try {
                        parser.parse(xr, fs);
                    } catch (TitleSongParser.ReadyException ex) {
                        // complete song - add item to list
                        if (parser != null) {
                            String title = parser.getTitle();
                            String author = parser.getArtist();
                            int instrument = parser.getInstrument();
                            if (title != null) {
                                SongItem item = new SongItem();
                                item._title = title;
                                if (author != null)
                                    item._artist = author;
                                item._path = path;
                                item._instrument = instrument;
                                if (_items == null)
                                    _items = new ArrayList<SongItem>();
                                _items.add(item);
                            }
                        }
                    }

                } catch (Throwable ex) {
                }
            }
        }
        catch (Throwable ex) {
        }
    }

    /**
     * Sorting by the comparator below is the only ordering applied after loading; the scroll
     * offset and selection are not adjusted.
     */
    private void sortItems() {
        if (_items == null)
            return;
        try {
            if (_items.size() > 0)
                Collections.sort(_items, _comparator);
        }
        catch (Throwable ex) {
        }
    }

    /**
     * Orders by title ignoring case, then by artist ignoring case with a null artist after any
     * non-null one, then by ascending instrument code; null items or titles sort first.
     */
    protected class ItemComparator implements Comparator<SongItem> {
        @Override
        public int compare(SongItem lhs, SongItem rhs) {
            if (lhs == null || lhs._title == null)
                return -1;
            if (rhs == null || rhs._title == null)
                return 1;
            int res = lhs._title.compareToIgnoreCase(rhs._title);
            if (res != 0)
                return res;
            // title is equal - sort by first artist
            if (lhs._artist == null) {
                if (rhs._artist == null)
                    return 0;
                else
                    return 1;
            }
            if (rhs._artist == null)
                return -1;
            if ((res = lhs._artist.compareToIgnoreCase(rhs._artist)) != 0)
                return res;
            // if same artist and title - try to sort by instrument
            if (lhs._instrument > rhs._instrument)
                return 1;
            if (lhs._instrument < rhs._instrument)
                return -1;
            // instruments equal
            return 0;
        }
    }
}
