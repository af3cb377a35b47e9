/*
 * Draws a vertically scrolling list of named items inside a rectangle on a Canvas and turns touch
 * gestures into a drag-scroll, a fling or a tap that selects an item. The host supplies an
 * IRedraw, held weakly; the menu calls postRedraw whenever its look changes and onMenuItemSelected
 * with the id of a tapped item. init must run before touch handling, since it creates the Scroller
 * and sets the row height from screen density; setBounds then sizes text, stroke and the scroll
 * range. Items sit in a full list and a visible-only list, and drawing, hit-testing and scroll
 * limits all use the visible one. Flings are animated by a daemon Timer that steps the Scroller
 * every 15 ms on its own thread.
 */
package com.velmevel.guitartabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.Scroller;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Scrollable pop-up window with the list of clickable items.
 * Implements scrolling by velocity (flings).
 */

public class Menu{
    
    /**
     * Host callback: postRedraw asks for a repaint, and onMenuItemSelected receives the id of the
     * item chosen by a tap.
     */
    public interface IRedraw{
        public void postRedraw();
        public void onMenuItemSelected(int id);
    }
	
	/**
	 * ARGB colours whose top byte is alpha, so the background is nearly opaque and the selection
	 * highlight is a faint translucent white.
	 */
	private static final int COLOR_TEXT   = 0xffdddfde;
	private static final int COLOR_FRAME  = 0xfa454545;
	private static final int COLOR_BACK   = 0xfa454545;
	private static final int COLOR_SELECTION   = 0x33ffffff;

	protected Rect _bounds = new Rect();
	protected RectF _rctF = new RectF();
	protected Rect _tmpRect = new Rect();
	protected Rect _textRect = new Rect();
	
	protected int _firstVisibleItem = 0;
	/**
	 * Content offset in pixels from the top of the list; scrollTo keeps it within 0 to
	 * _maxScrollY.
	 */
	protected int _scrollY = 0;
	protected int _maxY = 0;
	protected int _maxScrollY = 0;
	protected int actualHeight = 0;
	/**
	 * Every row has this same height, so row i starts at i*_itemHeight in content coordinates.
	 */
	protected int _itemHeight = 0;
	protected int _itemPadding = 0;
	protected float _stroke = 1.0f;

	protected Paint   _paint  = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected TextPaint   _tpaint  = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	protected int _oldX = 0;
	protected int _oldY = 0;


	/**
	 * True only while the current gesture began inside the drawn background; move and up events
	 * are ignored otherwise.
	 */
	protected boolean _isSelected = false;
	protected boolean _isMovedByX = false; // moved horizontally without scrolling; such a gesture is not treated as a tap
	protected VelocityTracker  _velocityTracker = null;

	/**
	 * Held weakly so the menu does not keep the host reachable.
	 */
	protected WeakReference<IRedraw> _redraw = null;
	
	protected boolean _isScrolling = false;

	/**
	 * Vertical distance in pixels a finger must travel before the gesture counts as scrolling;
	 * init replaces this default.
	 */
	protected int     _scrollDelta = 20;
	/**
	 * Scroll offset at finger-down; drag positions are computed from it rather than accumulated
	 * event by event.
	 */
	protected int     _startScrollY = 0;
	protected float   _maxVelocity = 10;
	/**
	 * Sign is flipped from the tracker's Y velocity, so a finger moving up gives a positive value
	 * that increases _scrollY.
	 */
	protected int     _velocity = 0;
	protected int _activePointerId = 0;

	protected Scroller _scroller = null;
	
	protected boolean _isTablet=false;
	

	/**
	 * Non-null only while a fling animation runs; the up handler uses this to tell a tap that
	 * merely stops a fling.
	 */
	private Timer _timer = null;

	protected class MenuItem{
	    protected String _name="";
	    protected int _id=0;
	    protected boolean _visible=true;
	}
	/**
	 * _items keeps every item in insertion order; _visibleItems keeps those with _visible set, in
	 * the same order, and all row indices refer to it.
	 */
	private ArrayList<MenuItem> _items = new ArrayList<MenuItem>();
	private ArrayList<MenuItem> _visibleItems = new ArrayList<MenuItem>();
	/**
	 * Index into _visibleItems of the last selected row, or -1; _hitItem is the row highlighted
	 * while a finger is down.
	 */
	private int _selectedItem=-1;
	private int _hitItem=-1;
	
	protected float _scale = 1;
	
	private int _maxItemHeight = 24;
	private float _textHeiht = 10.0f;
	


	public int getVisibleItemsCount(){
	    return this._visibleItems.size();
	}
	public void clearList(){
	    try{
	        _items.clear();
	        _scrollY = _maxScrollY = 0;
	        _selectedItem=-1;
	        _visibleItems.clear();
	    }catch(Throwable e){
	    }
	}
	
	/**
	 * Returns null for an out-of-range index instead of throwing.
	 */
	public MenuItem getVisibleItem(int index){
	    try {
            if(index<0)return null;
            if(index >= _visibleItems.size())return null;
            return _visibleItems.get(index);
        } catch (Throwable e) {
        }
	    return null;
	}
	
	/**
	 * Null names are ignored; duplicate ids are accepted. New items start visible, so they join
	 * both lists and the scroll range is recomputed.
	 */
	public void addItem(String name,int id){
	    try{
	    if(name==null )return;
	    MenuItem item = new MenuItem();
	    item._name = name;
	    item._id = id;
	    item._visible=true;
	    _items.add(item);
	    _visibleItems.add(item);
	    initScroll();
	    }catch(Throwable e){
	    }
	}


	
	/**
	 * Example: 10 rows of 30 px in a 200 px box give 300-200 = 100, plus 200/5 = 40, so 140. A
	 * list that fits gets no scrolling and no extra space.
	 */
	private void initScroll(){
	    _maxScrollY = _visibleItems.size()*_itemHeight - _bounds.height();
        if(_maxScrollY < 0){
            _maxScrollY = 0;
            return;
        }
        _maxScrollY += _bounds.height()/5; // extra space below the last item


	}

	public Menu(IRedraw redraw){
	    _redraw = null;
	    if(redraw !=null)
	        _redraw = new WeakReference<IRedraw>(redraw);
	}
	
	/**
	 * Converts fixed point sizes to pixels. At density 2, pointToPx(17) is about 75.6, so 75; the
	 * cap gives 102 and the floor 44, leaving 75.
	 */
	public void init(Context context){
        _scale = context.getResources().getDisplayMetrics().density;
        _scrollDelta = (int) pointToPx(3);
        _maxVelocity = (int) pointToPx(1000);
        _itemHeight = (int) pointToPx(17);
        _maxItemHeight = (int) pointToPx(23);
        if( _itemHeight > _maxItemHeight) _itemHeight = _maxItemHeight;
        int minPix = (int) pointToPx(10);
        if( _itemHeight < minPix) _itemHeight = minPix;
        
        _scroller = new Scroller(context);
        _tpaint.setColor(COLOR_TEXT);
	}

	/**
	 * One point is 160/72, about 2.22, density-independent pixels, then multiplied by density.
	 */
	protected float pointToPx(float ptUnits){
	    // 160 pixels per inch, 72 points per inch
	    float dpi = 160;
	    float inchInPt = 72;
	    return (ptUnits*dpi)/inchInPt * _scale;
	}

	
	/**
	 * The save, clip and restore keep drawing inside the bounds and give the canvas back in its
	 * earlier state.
	 */
	public void draw(Canvas canvas){
	    try{
    	    int clip = canvas.save();
    		canvas.clipRect( _bounds );
    		
    		drawBack( canvas );
    		drawFace( canvas );
    		
    		canvas.restoreToCount(clip);
	    }catch(Throwable e){
	    }
	}

	/**
	 * Shrinks the bounds to the rows actually present: 3 rows of 30 px in a 200 px box give bottom
	 * = top + 90. Drawing, isPointInside and finger-down all use this rect.
	 */
	protected void loadActualBoundsInTmpRect(){
        _tmpRect.left = _bounds.left;
        _tmpRect.right = _bounds.right;
        _tmpRect.top = _bounds.top;
        _tmpRect.bottom = _bounds.bottom;

        // Reduce the size of boundary to fit a background
        int actualHeight = getVisibleItemsCount()*_itemHeight;
        if(_tmpRect.height()>actualHeight){
            _tmpRect.bottom = _tmpRect.top+actualHeight;
        }
	}
	
    protected void drawBack( Canvas canvas ){
        try{
            _tpaint.setColor( COLOR_BACK );
            _tpaint.setStyle(Paint.Style.FILL_AND_STROKE );
            loadActualBoundsInTmpRect();
     		
    		// Integer division: the corner radius is a quarter of the row height, truncated before
    		// becoming a float.
    		float radius = _itemHeight/4;
            _rctF.set(_tmpRect);
            canvas.drawRoundRect( _rctF, radius, radius, _tpaint );
        }catch(Throwable e){}
        
    }
    protected void drawFrame( Canvas canvas ){
        try{
            // Stroke width is restored afterwards so later fills keep the previous width.
            float prevStroke = _tpaint.getStrokeWidth();
            _tpaint.setStrokeWidth( _stroke );
            _tpaint.setColor( COLOR_FRAME );
            _tpaint.setStyle(Paint.Style.STROKE );

            loadActualBoundsInTmpRect();
            canvas.drawRect( _tmpRect, _tpaint );
            
            _tpaint.setStrokeWidth( prevStroke );
        }catch(Throwable e){}
    }

    
    /**
     * Walks rows in content coordinates and draws only those overlapping the window. With 30 px
     * rows and _scrollY 45, row 0 is skipped, row 1 is drawn at -15 and clipped, and the loop ends
     * once y passes _scrollY plus the height.
     */
    protected void drawFace( Canvas canvas ){
        int count = _visibleItems.size();
        
        _tpaint.setTypeface(Typeface.DEFAULT);
        
        int y=0;
        for(int i=0; i<count; ++i){
            if(y+_itemHeight >= _scrollY)
                drawItem( canvas, i, y-_scrollY);
            y+=_itemHeight;
            if(y> _scrollY+_bounds.height() ) break;
        }
    }
    
    /**
     * Gives the selected row's rectangle in screen coordinates, shifted by the current scroll.
     */
    protected void getSelectedItemBounds(Rect tmp){
        if(null==tmp)return;
        int y=_selectedItem*_itemHeight;

              tmp.left = _bounds.left ;
              tmp.right = _bounds.right;
              tmp.top = _bounds.top + y -_scrollY;
              tmp.bottom = tmp.top+_itemHeight;
    }
    
    /**
     * y is the row top relative to the bounds top, already reduced by the scroll offset.
     */
    protected void drawItem(Canvas canvas, int i, int y){
        try{
              _tmpRect.left = _bounds.left ;
              _tmpRect.right = _bounds.right;
              _tmpRect.top = _bounds.top + y;
              _tmpRect.bottom = _tmpRect.top+_itemHeight;

      		// Highlights the row pressed by the current touch.
      		if(i==_hitItem){
                _paint.setColor(COLOR_SELECTION);
                _paint.setStyle(Paint.Style.FILL_AND_STROKE );
                float radius = _itemHeight/4;
                _rctF.set(_tmpRect);
                canvas.drawRoundRect( _rctF, radius, radius, _paint );
            }
            _tpaint.setStyle(Paint.Style.FILL_AND_STROKE );

            String itemName = _visibleItems.get(i)._name;
            
            // The text starts half a row height in from the left edge.
            int x = _tmpRect.left + _itemHeight/2;

            _tpaint.setColor(COLOR_TEXT);
            _tpaint.getTextBounds(itemName, 0, itemName.length(), _textRect);
            // center the text vertically inside the item
            int yy = _tmpRect.top+_itemHeight - (_itemHeight-_textRect.height())/2;
            
            
            // Example: a 30 px row with 14 px text puts the baseline at top + 30 - 8 = top + 22.
            canvas.drawText( itemName, x, yy, _tpaint);
              
        }catch(Throwable e){}
    }
    
    public void setBounds(Rect bounds){
        _bounds.set(bounds);
        // On tablets the row height grows to its cap.
        if(_isTablet){
            if(_maxItemHeight>_itemHeight)
                _itemHeight = _maxItemHeight;
        }
        // Integer text size of 14/30 of the row: 75 px rows give 35.
        _tpaint.setTextSize( _itemHeight*14/30 );

        if(_isTablet)
            _itemPadding = _itemHeight/18;
        else
          _itemPadding = _itemHeight/15;
        _stroke = _itemHeight/40.0f;
        if(_isTablet)
            _stroke/=2.0f;
        
        
        // The stroke never drops below one pixel.
        if(_stroke < 1.0f) _stroke = 1.0f;
        // Scroll range depends on the bounds height, so it is recomputed here.
        initScroll();
    }

    
    /**
     * Clamps to the scroll range and posts a redraw only when the value changes, so timer ticks at
     * the limits do not repaint.
     */
    public void scrollTo(int absY){
        int old = _scrollY;
        _scrollY = absY;
        if(_scrollY < 0 ) _scrollY = 0;
        if(_scrollY > _maxScrollY) _scrollY = _maxScrollY;
        if(old != _scrollY){
            if(_redraw!=null && _redraw.get()!=null) _redraw.get().postRedraw();
        }
    }

	

    /**
     * Only pointer indexes 0 and 1 are considered. Clearing the tracker keeps the departing
     * finger's motion out of the fling velocity.
     */
    private void onSecondaryPointerUp(MotionEvent event){
        // Extract the index of the pointer that left the touch sensor
        final int pointerIndex = event.getActionIndex();
        final int pointerId = event.getPointerId(pointerIndex);
        if (pointerId == _activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            _oldX = (int) event.getX(newPointerIndex);
            _oldY = (int) event.getY(newPointerIndex);
            _activePointerId = event.getPointerId(newPointerIndex);
            if(_velocityTracker!=null) _velocityTracker.clear();
        }
    }

	/**
	 * Returns true while the gesture belongs to the menu, false when it started outside the drawn
	 * rows.
	 */
	public boolean handleTouchEvent( MotionEvent event ){
	    
	    // The tracker is created per gesture and recycled on up or cancel.
	    if(_velocityTracker==null)
	        _velocityTracker = VelocityTracker.obtain();
	    _velocityTracker.addMovement(event);

	    final int action = event.getActionMasked();
        boolean needHit = false;

        int x = (int) event.getX();
        int y = (int) event.getY();
        
	    switch(action)
	    {
	        case MotionEvent.ACTION_MOVE:{
	            if(!_isSelected) return false;
	            int deltaY = y - _oldY;
                if(deltaY<0) deltaY = -deltaY;
                // Once vertical travel exceeds the threshold, the gesture stays a scroll until up
                // or cancel, and the press highlight is dropped.
                if(deltaY > _scrollDelta){
                    _isScrolling = true;
                    _hitItem=-1;
                    if(_redraw!=null) _redraw.get().postRedraw();
                }
 
                if(_isScrolling){
                    // Units of 1000 give pixels per second, capped at _maxVelocity.
                    _velocityTracker.computeCurrentVelocity(1000, _maxVelocity); // pixels per second
                    _velocity = - (int)_velocityTracker.getYVelocity( _activePointerId );
                    // The list follows the finger: moving 50 px up from the down point adds 50 to
                    // the starting offset.
                    int newY = _startScrollY + _oldY-y;
                    
                    scrollTo(newY);
                    
                }else{
                    int deltaX = x - _oldX;
                    if(deltaX<0) deltaX = -deltaX;
                    // A horizontal move of at least one row height marks the gesture so the
                    // release will not select.
                    if(deltaX >=_itemHeight)
                        _isMovedByX = true;
                }
	        }
	            break;
	        case MotionEvent.ACTION_DOWN:
	        {
	                _isScrolling = false;
	                _isSelected = false;
	                _isMovedByX = false;
	                _hitItem=-1;

                    loadActualBoundsInTmpRect();

	                // Only touches on the drawn rows start a gesture, not empty space below the
	                // last row.
	                _isSelected = _tmpRect.contains(x, y);
	                if(_isSelected)
	                {
	                    _oldX = x;
	                    _oldY = y;
	                    _activePointerId = event.getPointerId(event.getActionIndex());
	                    _startScrollY = _scrollY;

	                    hitItemOnDown(x, y);
	                    if(_redraw!=null) _redraw.get().postRedraw();
	                    
	                }
	        }
	            break;

	        case MotionEvent.ACTION_UP:
	        {
	            if(!_isSelected) {
                     _hitItem=-1;
                     if(_redraw!=null) _redraw.get().postRedraw();
                     return false;
                    }
                // A scroll settles at the final finger position, then flings with the last
                // measured velocity.
                if(_isScrolling){
                    scrollTo(_startScrollY + _oldY-y);
	                startScroll();
                }else{
                    // The tap check happens before stopScroll clears the timer, so a tap during a
                    // fling only stops it.
                    needHit = (_timer==null) && !_isMovedByX;
                    stopScroll();
                }
                _isScrolling = false;
                if(_velocityTracker != null){
                    _velocityTracker.recycle();
                    _velocityTracker = null;
                }
                // Selection uses the finger-down point, not the release point.
                if(needHit)
                    hit(_oldX,_oldY);
               _isMovedByX = false;
               if(_redraw!=null) _redraw.get().postRedraw();
               return true;
	        }
	        // Cancel clears all gesture state without selecting.
	        case MotionEvent.ACTION_CANCEL:
	        {
	            _hitItem=-1;
	            if(_redraw!=null) _redraw.get().postRedraw();
	            if(!_isSelected)return false;
	            _isSelected = false;
	            _isScrolling = false;
	            _isMovedByX = false;
	            if(_velocityTracker != null){
	                _velocityTracker.recycle();
	                _velocityTracker = null;
	            }
	            return true;
	        }
	        // A new finger during a scroll becomes the active pointer and the reference point.
	        case MotionEvent.ACTION_POINTER_DOWN: // the second and the rest pointers comes
                if(!_isSelected)return false;
                if(!_isScrolling)return false;

                int pointerIndex = event.getActionIndex();
                _oldX = (int) event.getX(pointerIndex);
                _oldY = (int) event.getY(pointerIndex);
                _activePointerId = event.getPointerId(pointerIndex);
            break;
	        case MotionEvent.ACTION_POINTER_UP:
	            if(!_isSelected)return false;
	            if(!_isScrolling)return false;

                onSecondaryPointerUp(event);
	            break;
	    }
	    
	    
	    return _isSelected;
	}

    /**
     * Returns -1 when nothing is selected or the index is past the end of the visible list.
     */
    public int getSelectedItemId() {
        if(_selectedItem<0)return -1;
        if(_selectedItem>= _visibleItems.size())return -1;
        MenuItem item = _visibleItems.get(_selectedItem);
        if(item==null)return -1;
        return item._id;
    }
    public String getSelectedItemName() {
        if(_selectedItem<0)return null;
        if(_selectedItem >= _visibleItems.size())return null;
        MenuItem item = _visibleItems.get(_selectedItem);
        if(item==null)return null;
        return item._name;
    }
    /**
     * Clears only the press highlight; the selection stays.
     */
    public void clearVisibleSelection(){
        _hitItem=-1;
        if(_redraw!=null) _redraw.get().postRedraw();
    }
//*************************  Scroll timer  ******************************************************

   private void startTimer(){
       // Only one timer exists at a time. Its daemon thread calls scrollTo and postRedraw off the
       // UI thread, about 66 times a second.
       stopTimer();
       _timer = new Timer(true);
       TimeScrollWorker worker = new TimeScrollWorker();
       _timer.schedule(worker, 0, 15);
   }
   class TimeScrollWorker extends TimerTask{
       public void run() { onTimerScroll(); }
   }   

   private void stopTimer(){
       if(_timer==null)return;
       _timer.cancel();
       _timer.purge();
       _timer = null;
   }

   protected synchronized void startScroll(){
       // The fling moves only vertically and stops between 0 and _maxScrollY.
       _scroller.fling(0, _scrollY, 0, _velocity, 0, 0, 0, _maxScrollY);
       
       startTimer();
   }
   protected synchronized void stopScroll(){
       stopTimer();
       if(!_scroller.isFinished()){
           _scroller.forceFinished(true);
       }
   }
   /**
    * Synchronized with start and stop so a tick cannot race stopScroll from the touch thread;
    * computeScrollOffset returns false once the animation ends.
    */
   protected synchronized void onTimerScroll(){
       if(_scroller.isFinished()){
           stopScroll();
           return;
       }
       boolean dx = _scroller.computeScrollOffset();
       scrollTo(_scroller.getCurrY());
       if(dx==false) { // end of anim
           stopScroll();
       }
   }
   //************************** END Scroll timer  *******************************************************
   
   
   protected void hit(int x,int y){
       // Converts y to content coordinates and picks the first row whose bottom reaches it. With
       // top 100, _scrollY 45, 30 px rows and y 160, yy is 105 and row 3 (90 to 120) is chosen. A
       // point below the last row selects nothing.
       if( _bounds.contains(x, y) ){
           int yy = y+_scrollY - _bounds.top;
           int count = _visibleItems.size();
           int in = _bounds.height();

           int itemTop=0;
           for(int i=0; i<count; ++i){
               if(itemTop+_itemHeight >= yy){
                   setSelection(i);
                   break;
               }
               itemTop+=_itemHeight;
               if(itemTop> _scrollY+in ) break;

           }
       }
   }
   /**
    * Same row lookup as hit, but only records the highlighted row, with no callback.
    */
   protected void hitItemOnDown(int x,int y){
       _hitItem=-1;
       if( _bounds.contains(x, y) ){
           int yy = y+_scrollY - _bounds.top;
           int count = _visibleItems.size();
           int in = _bounds.height();

           int itemTop=0;
           for(int i=0; i<count; ++i){
               if(itemTop+_itemHeight >= yy){
                   _hitItem = i;
                   break;
               }
               itemTop+=_itemHeight;
               if(itemTop> _scrollY+in ) break;

           }
       }
   }
   
   /**
    * Nothing happens once the host is gone. An out-of-range index is still stored, but the
    * callback is skipped.
    */
   public void setSelection(int index){
       try{
       IRedraw redraw = _redraw.get();
       if(redraw==null)return;
       
       _selectedItem = index;
       redraw.postRedraw();
       final MenuItem item = getVisibleItem(_selectedItem);
       if(item==null)return;
       _hitItem =-1;

       redraw.onMenuItemSelected(item._id); // Callback !!
       }catch(Throwable e){}
   }
   /**
    * Scrolls the least amount, without clamping or redraw. With 30 px rows in a 200 px box, row 9
    * spans 270 to 300, so _scrollY becomes 100.
    */
   public void makeSelectionVisible(){
       try{
       int count = _visibleItems.size();
       int in = _bounds.height();

       int y=0;
       for(int i=0; i<count; ++i){
           if(_selectedItem == i){
               if(y<_scrollY){
                   _scrollY = y;
                   return;
               }
               if(y+_itemHeight > _scrollY+in){
                   _scrollY = (y+_itemHeight) - in;
                   return;
               }
               return;
           }
           y+=_itemHeight;
       }
       }catch(Throwable e){}
   }   

   
   private void clearItems(){
           if(_items!=null)
               _items.clear();
           
           _hitItem=-1;
           
           if(_visibleItems!=null)
               _visibleItems.clear();
   }
   
   /**
    * Uses the row-sized rect, so a point below the last row but inside the bounds counts as
    * outside.
    */
   public boolean isPointInside(int x,int y){
       if(_bounds==null) return false;
       
       loadActualBoundsInTmpRect();
       if(_tmpRect.contains(x, y)){
           return true;
       }
       return false;
   }
   
   /**
    * Rebuilds the visible list in order, skipping null and hidden items; _selectedItem and
    * _hitItem are left unchanged.
    */
   public void reloadVisibleItems(){
         try {
            int size = _items.size();
            _visibleItems.clear();
            for(int i=0; i<size; ++i){
                MenuItem m = _items.get(i);
                if(m==null)continue;
                if(!m._visible)continue;
                _visibleItems.add(m);
            }
            initScroll();
        } catch (Throwable e) {
            e.printStackTrace();
        }
   }
   
   /**
    * Every item with this id changes, then the visible list and scroll range are rebuilt.
    */
   public void makeItemVisible(int itemID,boolean isVisible){
        try {
           int size = _items.size();
           for(int i=0; i<size; ++i){
               MenuItem m = _items.get(i);
               if(m==null) continue;
               if(m._id==itemID) {
                   m._visible = isVisible;
               }
           }
           reloadVisibleItems();
       } catch (Throwable e) {
           e.printStackTrace();
       }
   }
}
