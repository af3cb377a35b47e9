/*
 * Hosts a MenuBar in a custom view: size changes, drawing and touches are passed to the menu, and
 * the view serves as the menu's listener. Chosen item ids become calls on the activity set through
 * setActivity, while showMenu and hideMenu forward to that activity's tabs view. The activity is
 * held weakly, so every callback first looks it up and does nothing when it is gone; clear
 * detaches the listener. Exceptions from the menu and from activity calls are caught and ignored.
 */
package com.velmevel.guitartabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public class TabsMenuBarView extends View implements MenuBar.MenuBarListener  {
    private Rect _drawRect = new Rect();
    private MenuBar _menu = new MenuBar();
    
    private WeakReference<GuitarTabsActivity> _activity = null;
    
    public TabsMenuBarView(Context context) {
		super(context);
		// Software layer type is requested in every constructor before the menu is set up.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		set(context);
	}
	public TabsMenuBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		set(context);
	}
	public TabsMenuBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		set(context);
	}   
	
	private void set(Context context) {
		_menu.setListener(this);
		_menu.set(context);
	}
	
	/**
	 * Detaches this view as listener, so the menu no longer calls back into it.
	 */
	public void clear() {		
		try {
			_menu.setListener(null);
		} catch( Throwable e) {}
	}
    
    public void setActivity(GuitarTabsActivity activity) {
    	// Weak reference, so this view does not keep the activity alive; activity() returns null
    	// once it is collected.
    	_activity = new WeakReference<GuitarTabsActivity>(activity);
    }
    
    public GuitarTabsActivity activity() {
    	if( _activity == null ) return null;
    	return _activity.get();
    }
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setControlsBounds();		
	}	
	
	protected void setControlsBounds() {
		try {
		    // The view's own drawing rectangle, including its scroll offset, becomes the menu's
		    // bounds on each size change.
		    getDrawingRect(_drawRect);
		    _menu.setBounds(_drawRect);
		} catch( Throwable e ) {}
	}
		
	@Override
	protected void onDraw(Canvas canvas) {
		try {	    				        
			_menu.draw(canvas);
		} catch( Throwable e ) {}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent x) {
		try {						
			// The menu gets the event first; only events it does not consume, or that throw, reach
			// default View handling.
			if( _menu.handleTouchEvent(x) ) return true;
			return super.onTouchEvent(x);
		} catch( Throwable e ) {}
		return super.onTouchEvent(x);
	}	

	public void doredraw() {
		// postInvalidate queues a redraw and may be called off the UI thread.
		postInvalidate();		
	}
	
	public void onSelectMenuItemClick(int itemId) {		
		GuitarTabsActivity activity = activity();
		if( activity == null ) return;
		// Item ids map to activity actions; ids not listed, such as 3 or 8, do nothing, and each
		// action's exception is caught on its own.
		switch( itemId ) {
		case 0: try { activity.onMenuBack(); } catch (Throwable e) {} break;
		case 1: try { activity.onMenuSave(); } catch (Throwable e) {} break;
		case 2: try { activity.goToBialaMusic(); } catch (Throwable e) {} break;
		case 4: try { activity.onMenuPDF(); } catch (Throwable e) {} break;
		case 5: try { activity.onMenuMIDI(); } catch (Throwable e) {} break;		
		case 6: try { activity.onMenuSettings();} catch (Throwable e) {} break;
		case 7: try { activity.onMenuAbout(); } catch (Throwable e) {} break;
		case 11: try { activity.goPro(); } catch (Throwable e) {} break;
		case 12: try { activity.onMenuHTML(); } catch (Throwable e) {} break;
		}		
	}

	public int getMenuIDByListIndex(int x) {
		// Returns -1 for every index.
		return -1;
	}

	public void hideMenu(MotionEvent x) {
		try{
			// With no activity the chained call throws and the catch ignores it, so nothing
			// happens.
			activity().tabsView().hideMenuIfNeeded(x);
		} catch( Throwable e ) {}
	}

	public void showMenu(float x, float y) {
		try {
			GuitarTabsActivity activity = activity();
			if( activity == null ) return;
			// Toggles the tabs view's menu first, then calls getPrices on the activity.
			activity.tabsView().toggleMenu();			
			activity.getPrices();
		} catch( Throwable e) {}
	}

	
}
