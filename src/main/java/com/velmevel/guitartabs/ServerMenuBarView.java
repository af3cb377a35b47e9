/*
 * Hosts a ServerMenuBar in a View, passing size changes, drawing and touches to the menu. The menu
 * calls back onSelectMenuItemClick when an item is chosen. Item ids become calls on a
 * BrowsActivity held only through a WeakReference, so clicks do nothing before setActivity is
 * called or once the activity is gone. clear removes this view as the menu's listener.
 */
package com.velmevel.guitartabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public class ServerMenuBarView extends View implements MenuBar.MenuBarListener
{
    private Rect _drawRect = new Rect();
    private ServerMenuBar _menu = new ServerMenuBar();
    private WeakReference<BrowsActivity> _activity = null;

    public ServerMenuBarView(Context context)
    {
        super(context);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        set(context);
    }

    public ServerMenuBarView(Context context, AttributeSet attrs )
    {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        set(context);
    }

    public ServerMenuBarView(Context context, AttributeSet attrs, int defStyle )
    {
        super(context, attrs, defStyle);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        set(context);
    }

    /**
     * Shared by all three constructors, so every construction path wires the menu the same way.
     */
    private void set( Context context )
    {
        _menu.setListener(this);
        _menu.set(context);
    }

    public void clear()
    {
        try
        {
            _menu.setListener(null);//must
        }
        catch(Throwable t)
        {

        }
    }

    public void setActivity( BrowsActivity instance )
    {
        _activity = new WeakReference<BrowsActivity>(instance);
    }
    /**
     * Returns null when setActivity was never called or the activity has been garbage collected.
     */
    public BrowsActivity activity()
    {
        if( _activity == null )
        {
            return null;
        }
        return _activity.get();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        setControlsBounds();
    }

    protected void setControlsBounds()
    {
        try
        {
            // Gives the menu the view's whole visible area in local coordinates. It runs again on
            // each size change, so the item bounds follow the view.
            getDrawingRect(_drawRect);
            _menu.setBounds(_drawRect);
        }
        catch(Throwable t)
        {

        }
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        try
        {
            _menu.draw( canvas );
        }
        catch(Throwable t)
        {

        }
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        try
        {
            // When the menu handles the event it is consumed here; otherwise, and when the menu
            // throws, the default View handling decides.
            if( _menu.handleTouchEvent( event ) ) return true;
        }
        catch(Throwable t)
        {
            return super.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * postInvalidate may be called from any thread and schedules onDraw on the UI thread.
     */
    public void doredraw()
    {
        postInvalidate();
    }

    /**
     * Ids come from ServerMenuBar: 8 calls onMenuWebBack, 9 calls onMenuWebForward and 0 finishes
     * the activity. Any other id, including the spacer's -1, does nothing. Each call has its own
     * catch, so a failure in the activity does not escape into the menu's touch handling.
     */
    public void onSelectMenuItemClick( int menuId )
    {
        BrowsActivity activity = activity();
        if( activity == null ) return;

        switch( menuId )
        {
            case 8:
                //web back
            {
                try
                {
                    activity.onMenuWebBack();
                }
                catch(Throwable t){}
            }
            break;
            case 9:
                //web forward
            {
                try
                {
                    activity.onMenuWebForward();
                }
                catch(Throwable t){}
            }
            break;
            case 0:
            {
                try
                {
                    activity.finish();//cancel
                }
                catch(Throwable t){}
            }
            break;
        }
    }

    public void showMenu( float posx, float posy )
    {

    }

    public void hideMenu( MotionEvent event )
    {
    }

    public int getMenuIDByListIndex( int index )
    {
        return -1;
    }
}
