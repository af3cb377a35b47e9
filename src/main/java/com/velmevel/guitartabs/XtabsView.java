/*
 * Paints the song selection screen as one custom view: a background, a centered logo and title, a
 * song list, three round buttons and an optional drop-down menu. setControlsBounds lays out every
 * element from the view size, the title text metrics and the logo size, and onDraw paints them in
 * that layout with the menu on top. Touches go first to the open menu, then close any popup menu,
 * then pass to the new, server and menu buttons in turn, and last to the list. Button clicks, song
 * picks and menu picks return through listener callbacks and are forwarded to the host activity,
 * which is held through a weak reference set by setActivity.
 */
package com.velmevel.guitartabs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velmevel.guitartabs.theme.Themes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class XtabsView extends View implements SongsList.IRedraw, PushBtn.ButtonListener,Menu.IRedraw{
	public XtabsView(Context context) {
		super(context);
		// Each constructor forces software rendering before init, so the buttons, menu and sizes
		// are set up the same way whichever inflation path creates the view.
		setLayerType ( View.LAYER_TYPE_SOFTWARE , null );
		init(context);
	}
	public XtabsView(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		setLayerType ( View.LAYER_TYPE_SOFTWARE , null );
		init(context);
		
	}
	public XtabsView(Context context, AttributeSet attrs) {
		super(context,attrs);
		setLayerType ( View.LAYER_TYPE_SOFTWARE , null );
		init(context);
		
	}
	
	/**
	 * Weak so the view does not keep the activity alive; activity() yields null before setActivity
	 * or after the activity is collected.
	 */
	protected WeakReference<TabSelectActivity>	_activity=null;
	public ArrayList<SongsList.SongItem> getListItems()
	{
		// Hands out the list's own collection, so callers see and change live data.
		return _songsList._items;
	}
	
	public void setActivity(TabSelectActivity activity)
	{
		// Reset first so a null argument leaves no previous activity behind.
		_activity=null;
		if(null==activity)return;
		_activity=new WeakReference<TabSelectActivity>(activity);
	}
	public TabSelectActivity activity()
	{
		if(null==_activity)return null;
		return _activity.get();
	}
	
	protected Rect			_drawRect=new Rect();
	protected Paint			_paint=new Paint();
	protected Paint			_tpaint=new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected Rect			_tmpRect=new Rect();
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		try
		{
			// Refreshed every frame because drawBackground and drawTitle both read _drawRect.
			getDrawingRect(_drawRect);
			drawBackground(canvas);
			drawFace(canvas);
			_serverButton.draw(canvas);
			_newButton.draw(canvas);
			_menuButton.draw(canvas);
			
			// Painted last so the open menu covers the buttons and list.
			if(_menuVisible)_menu.draw(canvas);
		}
		catch(Throwable e)
		{

		}
	}
	
	protected void drawBackground(Canvas canvas)
	{
		_paint.setColor(Themes.tabsListBack);
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(_drawRect, _paint);
	}
	
	protected void drawFace(Canvas canvas)
	{
		drawTitle(canvas);
		_songsList.draw(canvas);
	}
	
	protected void drawTitle(Canvas canvas)
	{
		_tpaint.setTextSize(_titleTextSize);
		_tpaint.getTextBounds(_title, 0, _title.length(), _tmpRect);
		// Logo plus text form one block centered across the view; for a 1000 px view, 100 px logo
		// and 300 px text the block is 400 px wide and starts at left+300, with the text at
		// left+400.
		int tw=_logowidth+_tmpRect.width();
		int th=_tmpRect.height();
		int lx=_drawRect.left;
		int ly=_drawRect.top+th;
		tw=(_drawRect.width()-tw)/2;
		tw+=lx;
		drawLogo(canvas,tw,ly);
		int x=tw+_logowidth;
		//centers the title vertically against the logo
		th=(_logoheight-th)/2;
		
		// With a 60 px logo and 20 px text the offset is 20, so the baseline sits 40 px below the
		// logo's top.
		int y=ly+th+_tmpRect.height();
		_tpaint.setColor(Themes.tabsListTitle);
		
		canvas.drawText(_title, x, y, _tpaint);	
	}

	/**
	 * Screen density read in init; pointToPx needs it, so it must be set before any size is
	 * converted.
	 */
	private float				_scale=1.0f;
	protected float				_titleTextSize=12;
	protected float				_titleShadowOffset=0.6f;
	protected int				_offsetX=0;
	protected int				_maxNewTabBtnSize=24;
	protected Drawable			_logo=null;
	protected int				_logowidth=0;
	protected int				_logoheight=0;
	
	protected String			_title="Guitar Tabs X";
	protected SongsList			_songsList=new SongsList(this);
	protected NewTabBtn			_newButton=new NewTabBtn(NEW_BTN);
	protected ServerBtn			_serverButton=new ServerBtn(SERVER_BTN);
	protected MenuCircleBtn		_menuButton=new MenuCircleBtn(MENU_BTN);
	protected Menu				_menu=new Menu(this);
	protected boolean			_menuVisible=false;
	
	private static final int NEW_BTN=1;
	private static final int MENU_BTN=3;
	private static final int SERVER_BTN=2;

	
	
	private boolean				_hitted=false;
	/**
	 * One-shot flag: cleared by the first touch-down inside the view.
	 */
	protected boolean			_hideSystemUIOnTouch = false;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		try
		{
			//determines, if we have to hide navigation bar after selecting song. Handles first touch only
			if(_hideSystemUIOnTouch&&event.getActionMasked()==MotionEvent.ACTION_DOWN)
			{
				int ex=(int) event.getX();int ey=(int) event.getY();

				getDrawingRect(_drawRect);
				if(_drawRect.contains(ex,ey))
				{
					_hideSystemUIOnTouch=false;
					activity().hideSystemUIonUI();
				}

			}
			
			
			if(_menuVisible)
			{
				// The menu gets the touch first; a touch-down outside it closes it and is
				// consumed, so it does not also press a button below.
				if(_menu.handleTouchEvent(event))return true;
				if(hideMenuIfNeeded(event))return true;
			}

			//hide popup menu on any touch down
			if(_songsList.isPopupMenuShown())
			{
				// Closing the popup does not consume the touch, so it still reaches the buttons
				// and list.
				if(event.getActionMasked()==MotionEvent.ACTION_DOWN)
				{
					activity().hidePopupMenu();
				}
			}
			
			// Buttons are tried in a fixed order and the first that accepts the event ends
			// handling; only unclaimed events reach the list.
			if(_newButton.handleTouchEvent(event, 0))return true;
			if(_serverButton.handleTouchEvent(event, 0))return true;
			if(_menuButton.handleTouchEvent(event, 0))return true;
			_songsList.handleTouchEvent(event);

		}
		catch(Throwable e)
		{

		}
		
		// Always true, so the view keeps getting the rest of each gesture even when nothing used
		// it.
		return true;
	}
	
	public void clearListSelection()
	{
		_songsList.clearVisibleSelection();
	}
	
	protected void setMenuBtnBounds(int btnTop)
	{
		try
		{
			int maxSize=_drawRect.width();
			
			int h=_drawRect.height();
			if(maxSize>h)maxSize=h;
			
			// 20 pt in pixels; at density 2 this is 20*160/72*2 ≈ 88 px, giving a 22 px border.
			int size=(int) pointToPx(20);			
			
			_tmpRect.left=_drawRect.right-size;
			_tmpRect.top=btnTop;
			_tmpRect.right=_drawRect.right;
			
			_tmpRect.bottom=_tmpRect.top+size;
			
			_menuButton.setBounds(_tmpRect);
			
			// The menu is 60% as wide as the smaller view dimension and hangs from the view's
			// right edge below the menu button.
			maxSize=(int) (maxSize*0.6f);
			
			int border=size/4;
			if(border<0)border=0;
			int menuleft=_drawRect.right-maxSize;
			int menuTop=_tmpRect.bottom+border;
			int menuRight=_drawRect.right-border/2;
			
			_tmpRect.set(menuleft,menuTop,menuRight,_drawRect.bottom-menuTop);
			_menu.setBounds(_tmpRect);
		}
		catch(Throwable e){}
	}
	
	
	protected void setNewBtnBounds()
	{
		try
		{
			int maxSize=_drawRect.width();
			
			int h=_drawRect.height();
			if(maxSize>h)maxSize=h;
			
			// Side is 2/13 of the smaller dimension capped at _maxNewTabBtnSize; a 720x1280 view
			// gives 110 px before the cap, with a margin of a third of that from the bottom-right
			// corner.
			int size=( (maxSize*2)/13);
			if(size>_maxNewTabBtnSize)size=_maxNewTabBtnSize;
			
			int margin=size/3;	
			
			int btnLeft=_drawRect.right-size-margin;
			int btnTop=_drawRect.bottom-size-margin;
			
			_tmpRect.set(btnLeft,btnTop,btnLeft+size,btnTop+size);
			_newButton.setBounds(_tmpRect);
		}
		catch(Throwable e){}
	}
	
	protected void setServerBtnBounds(int listLeft,int top,int menuRight,int btnBottom)
	{
		try
		{
			
			// Fills the strip from the list's left edge to where the centered title block begins,
			// level with the title row.
			_tmpRect.set(listLeft,top,menuRight,btnBottom);
			_serverButton.setBounds(_tmpRect);
		}
		catch(Throwable e){}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		super.onSizeChanged(w, h, oldw, oldh);
		setControlsBounds();
		
	}
	
	protected boolean setControlsBounds()
	{
		boolean res=false;
		try
		{
			getDrawingRect(_drawRect);
			int w=_drawRect.width();
			int h=_drawRect.height();
			
			_tpaint.setTextSize(_titleTextSize);
			_tpaint.getTextBounds(_title, 0, _title.length(), _tmpRect);
			int th=_tmpRect.height();
			int tw=_tmpRect.width();
			
			// The header row starts one text height below the top and is as tall as the taller of
			// logo and text.
			int btnTop=_drawRect.top+th;
			int btnBottom;
			if(_logoheight>th)
			{
				btnBottom=btnTop+_logoheight;
			}
			else
			{
				btnBottom=btnTop+th;
			}
			
			
			// Margin is 2% of the width, e.g. 20 px for 1000 px; the list sits two margins below
			// the header and one margin inside the other edges.
			_offsetX=w/50;
						
			int listLeft=_drawRect.left+_offsetX;
			_tmpRect.left=listLeft;
			_tmpRect.right=_tmpRect.left+w-_offsetX*2;
			_tmpRect.top=btnBottom+_offsetX+_offsetX;
			_tmpRect.bottom=_drawRect.bottom-_offsetX;
			
			// Each setBounds call must take _tmpRect before the next helper overwrites it, since
			// all of them share that rectangle.
			_songsList.setBounds(_tmpRect);
			
			setNewBtnBounds();
			
			
			int serverTop=_drawRect.top+th;
			// Matches drawTitle's centering: with w=1000, margin 20 and a 400 px title block this
			// gives 20+(960-400)/2 = 300, the logo's left edge.
			int menuRight=listLeft+((w-_offsetX*2)-(tw+_logowidth))/2;
			setServerBtnBounds(listLeft,serverTop,menuRight,btnBottom);
			
			setMenuBtnBounds(serverTop);
			
			res=true;
		} 
		catch (Throwable e) 
		{		
		}
		// False when any step threw, leaving bounds partly updated.
		return res;
	}
	
	public void clear()
	{
		try
		{
			// Detaches the buttons so they no longer call back into this view.
			_newButton.setListener(null);
			_serverButton.setListener(null);
			_menuButton.setListener(null);
			
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	public void doredraw() {
		postInvalidate();
	}
	
	protected void init(Context context)
	{
		_newButton.setText("New");
		_newButton.setListener(this);
		
		_serverButton.setText("server");
		_serverButton.setListener(this);
		
		_menuButton.setText("Menu");
		_menuButton.setListener(this);
		
		loadMenu(context);
		
		_scale = context.getResources().getDisplayMetrics().density;		
		// Title is 15 pt; the shadow offset is kept at least 1 px.
		_titleTextSize =(int)pointToPx(15);	
		
		_titleShadowOffset =(int)pointToPx(1f);	
		if(_titleShadowOffset<=1)_titleShadowOffset=1;
		
		_maxNewTabBtnSize=(int)pointToPx(GuitarTabsActivity.MAX_CIRCLE_BTN_SIZE);
		
		_logo=context.getResources().getDrawable(Themes.logoID);
		// Without a logo its size stays 0, so layout and centering use the text alone.
		if(_logo!=null)
		{
			_logowidth=_logo.getIntrinsicWidth();
			_logoheight=_logo.getIntrinsicHeight();
		}
		
		_title=context.getString(R.string.app_name);
		if(_title==null)_title="Guitar Tabs X";
		
		// The song list is set up only when the view is created from an activity context.
		if(context instanceof Activity)_songsList.init((Activity) context);
	}
	
	private float pointToPx(float pt)
	{
		// Points are 1/72 inch and the 160 dpi base is scaled by density; 15 pt at density 2 is
		// about 66.7 px.
		return (pt*160.0f/72.0f)*_scale; 
	}
	
	
	
	protected void drawLogo(Canvas canvas,int x,int y)
	{
		if(_logo!=null)
		{
			try
			{
				_logo.setBounds(x, y, x+_logowidth, y+_logoheight);
				_logo.draw(canvas);
			}
			catch(Throwable e)
			{

			}
		}
	}
	
	public void hideSystemUIOnTouch(boolean val)
	{
		_hideSystemUIOnTouch=val;
	}
	
	@Override
	public void postRedraw() {
		postInvalidate();
		
	}
	
	@Override
	public void onSongSelected(int pos) 
	{
		TabSelectActivity activity=activity();
		// A missing activity, item or path makes the selection do nothing.
		if(activity==null)return;
		SongsList.SongItem item=_songsList.getItem(pos);
		if(item==null)return;
		if(item._path==null)return;
		activity.openTab(item._path);
	}
	
	public void loadSongs(TabSelectActivity activity)
	{
		
		if((null==_songsList)||(null==activity))return;
		// Songs are copied to the internal folder only below API 30 and only until a copy
		// succeeds; the flag is saved so later launches skip it, while a failed copy is retried
		// next load.
		if((!activity._songsCopiedToInternalFolder)&&(Build.VERSION.SDK_INT<30))
		{
			if(_songsList.copySongsToInternalFolder(activity))
			{
				activity._songsCopiedToInternalFolder=true;
				activity.savePrefs();
			}
		}
		_songsList.loadSongs(activity);
	}
	
	
	@Override
	public void onClick(int id) 
	{
		if(id==NEW_BTN)
		{
			newTab();
		}
		else if(id==SERVER_BTN)
		{
			startServer();
		}
		else if(id==MENU_BTN)
		{
			showMenu();
		}
	}
	
	public void newTab()
	{
		
		try
		{
			TabSelectActivity activity=activity();
			if(null!=activity)activity.newTab();
		}
		catch(Throwable e){}
	}
	
	@Override
	public void playClick(int id) {
		
	}

	@Override
	public void redraw() {
		postInvalidate();
	}

	@Override
	public void showPopupMenu(int x, int y) 
	{
		try
		{
			getDrawingRect(_drawRect);
			
			// Shifts the list's point by the gap between the list's right and bottom edges and the
			// view's before the activity shows the popup.
			int bw=_drawRect.right-_songsList._bounds.right;
			x+=bw;
			
			int bH=_drawRect.bottom-_songsList._bounds.bottom;
			y+=bH;
			activity().showPopupMenu(x, y);
		}
		catch(Throwable e){}
	}


	public String getSelectedItemPath() {
	
		return _songsList.getSelectedItemPath();
	}


	public String getSelectedItemSongTitle() {
		
		return _songsList.getSelectedItemSongTitle();
	}


	public int getSongsCount() {
	
		return _songsList.getItemsCount();
	}


	public String getSelectedItemSongArtist() {
	
		return _songsList.getSelectedItemSongArtist();
	}
	
	private void startServer()
	{
		try
		{
			TabSelectActivity activity=activity();
			if(null!=activity)activity.goToServer();
		}
		catch(Throwable e){}
	}
	
	protected boolean hideMenuIfNeeded(MotionEvent event)
	{
		if(!_menuVisible) return false;
		// Only a touch-down outside the menu closes it; moves and ups inside or outside pass
		// through.
		if(event.getActionMasked()==MotionEvent.ACTION_DOWN)
		{
			int x=(int) event.getX();int y=(int) event.getY();
			if(!_menu.isPointInside(x, y))
			{
				hideMenu();
				return true;
			}
		}
		
		return false;
	}
	

	
	/**
	 * Ids given to menu items in loadMenu and matched in onMenuItemSelected.
	 */
	public static final int MENU_ABOUT=102;
	public static final int MENU_MORE=106;
	public static final int MENU_BUY=107;
	public static final int MENU_SERVER=108;
	public static final int MENU_SETTINGS=109;
	public static final int	MENU_TERMS=110;
	public static final int	MENU_ZIP=111;	
	public static final int MENU_GONE=112;
	public static final int MENU_WEBPAGE=113;
	
	
	public void prepareMenu()
	{
		try
		{
			if(_menu==null)return;
			// The buy entry is shown only when the product is not pro.
			if(!activity()._productInfo._isPro)_menu.makeItemVisible(MENU_BUY, true);
			else _menu.makeItemVisible(MENU_BUY, false);	
			
		}
		catch(Throwable e)
		{	
			e.printStackTrace();
		}
	}
	
	private void loadMenu(Context c)
	{
		try
		{
			_menu.init(c);
			// Cleared before adding so the item list holds one entry per id.
			_menu.clearList();
			_menu.addItem("Settings", MENU_SETTINGS);
			_menu.addItem("Download tabs",MENU_SERVER);		
			
			_menu.addItem("Unlock PRO features", MENU_BUY);
			_menu.addItem("Archive all tabs", MENU_ZIP);
			_menu.addItem("Export all as web page", MENU_WEBPAGE);
			_menu.addItem("About", MENU_ABOUT);
			_menu.addItem("Terms & conditions", MENU_TERMS);
			_menu.addItem("My Tabs are GONE", MENU_GONE);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		
		
	}

	@Override
	public void onMenuItemSelected(int id) 
	{
		try
		{
			// The menu is hidden before the action runs, so the next redraw shows the screen
			// without it.
			hideMenu();
			System.gc();
			
			switch(id)
			{
			case MENU_ABOUT:activity().showAbout(); break;
			case MENU_SETTINGS:activity().showSettings();break;
			case MENU_SERVER:activity().goToServer();break;
			case MENU_BUY:activity().goPro();break;	
			case MENU_TERMS:activity().goToTerms();break;
			case MENU_ZIP:activity().archiveToZIP(); break;
			case MENU_GONE:activity().goToMigrateTabs();break;
			
			case MENU_MORE:activity().goToBialaMusic(); break;
			case MENU_WEBPAGE:activity().exportWebPagePRV(); break;
			
			
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	public void showMenu()
	{
		try
		{
			// Set before prepareMenu and the redraw so the next onDraw paints the prepared menu.
			_menuVisible=true;
			prepareMenu();
			postInvalidate();
			activity().getPrices();
			
		}
		catch(Throwable e)
		{
		}
	}
	
	public void hideMenu()
	{
		try
		{
			_menuVisible=false;
			postInvalidate();
		}
		catch(Throwable e)
		{
		}
	}
}
