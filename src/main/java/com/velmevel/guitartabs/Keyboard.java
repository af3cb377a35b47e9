package com.velmevel.guitartabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import com.velmevel.guitartabs.tabs.Song;
import com.velmevel.guitartabs.theme.Themes;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The four listener interfaces let each Key subclass call back into this view, which then decides
 * what to forward to _keyslistener.
 */
public class Keyboard extends View implements StringKeyListener, BottomKeyListener, TimeKeyListener,
                                              MenuKeyListener
{
	/**
	 * Held weakly so the view does not keep the activity reachable; activity() returns null before
	 * setActivity or after collection, and postRedraw and the repeat timer then fail inside their
	 * try blocks.
	 */
	protected WeakReference<GuitarTabsActivity> _activity= null;
	
	//--------------------------------------------------------------------------------------------
	//settings
	public final static int KEY_EMPTY= -1;
	/**
	 * Command key ids start at 10000, far above the string and time key ids (0 to 171 as assigned
	 * in initKeys), so findKey can treat any id below 162 as a string key. KEY_EMPTY equals the -1
	 * that Pointer and KeyHit use for no key, so a key carrying it can never be pressed or
	 * reported.
	 */
	public final static int KEY_DELETE= 10000;
	public final static int KEY_CLOSE_KEYBOARD= 10001;
	public final static int KEY_LEFT= 10002;
	public final static int KEY_RIGHT= 10003;
	public final static int KEY_MENU= 10004;
	public final static int KEY_COPY_BAR= 10005;
	public final static int KEY_PASTE_BAR= 10006;
	public final static int KEY_CLEAR_BAR= 10007;
	public final static int KEY_DELETE_BAR= 10008;
	public final static int KEY_INSERT_BAR= 10009;

	public final static int KEY_TIE= 10010;

	public final static int KEY_BEND_UP= 10011;
	public final static int KEY_BEND_DOWN= 10012;
	public final static int KEY_VIBRATO= 10013;

	public final static int KEY_UNDO= 10014;
	public final static int KEY_REPEATE_BEAT= 10015;

	public final static int KEY_START_LOOP= 10016;
	public final static int KEY_END_LOOP= 10017;
	public final static int KEY_PM= 10018;

	public final static int KEY_SOLO= 10019;

	public final static int KEY_SLIDE_UP= 10020;
	public final static int KEY_SLIDE_DOWN= 10021;
	
	//--------------------------------------------------------------------------------------------
	//variables
	protected Rect _drawRect= new Rect();
	protected Paint _paint= new Paint();
	protected Paint _tpaint= new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected Rect _tmpRect= new Rect();
	protected Rect _textRect= new Rect();
	protected RectF _oval= new RectF();
	/**
	 * Height of one row; resetWidths sets it to an eighth of the view height: six string rows, one
	 * note-length row, and the bottom row, which also takes the pixels left over by the division.
	 */
	protected int _keyHeight= 10;
	/**
	 * Width of one string column and of one note-length key: the view width over 9, capped at
	 * _maxStringKeyWidth.
	 */
	protected int _stringKeyWidth= 10;
	protected int _bottomKeyWidth= 10;
	protected int _menuKeyWidth= 10;
	/**
	 * One array per string, 27 columns each; a key's column index is also its _pragche value and
	 * its label, and its id is (string-1)*27 + column, which findKey inverts.
	 */
	protected Keyboard.StringKey[] _string1keys= new Keyboard.StringKey[3*9];
	protected Keyboard.StringKey[] _string2keys= new Keyboard.StringKey[3*9];
	protected Keyboard.StringKey[] _string3keys= new Keyboard.StringKey[3*9];
	protected Keyboard.StringKey[] _string4keys= new Keyboard.StringKey[3*9];
	protected Keyboard.StringKey[] _string5keys= new Keyboard.StringKey[3*9];
	protected Keyboard.StringKey[] _string6keys= new Keyboard.StringKey[3*9];
	/**
	 * Eight note-length keys followed by the tie key in the last slot, in the order they are drawn
	 * and hit-tested.
	 */
	protected Keyboard.TimeKey[] _timeKeys= new Keyboard.TimeKey[9];
	protected Keyboard.BottomKey[] _bottomKeys= new Keyboard.BottomKey[7];
	protected Keyboard.MenuKey[] _menuKeys1= new Keyboard.MenuKey[5];
	protected Keyboard.MenuKey[] _menuKeys2= new Keyboard.MenuKey[5];
	protected Keyboard.MenuKey[] _menuKeys3= new Keyboard.MenuKey[5];
	protected Keyboard.TimeKey[] _menuTimeKeys= new Keyboard.TimeKey[1];
	/**
	 * Slots in _bottomKeys whose ids toggleMenuMode swaps to KEY_EMPTY and back; they must match
	 * the slots initKeys fills with KEY_DELETE and KEY_SOLO.
	 */
	private int _deleteIndex= 4;
	private int _soloIndex= 2;
	
	/**
	 * Display density, multiplied in by pointToPx; init sets it before anything calls pointToPx.
	 */
	protected float _scale= 1;
	/**
	 * Fixed pool of touch slots; the first _pointersCount entries are live and kept packed by
	 * pointerUp, and addPointer refuses a tenth pointer.
	 */
	protected Keyboard.Pointer[] _pointers= new Keyboard.Pointer[10];
	protected int _pointersCount= 0;
	/**
	 * Single result object reused by every hitKeys call, so a caller must read its _key before
	 * hitting again.
	 */
	protected Keyboard.KeyHit _keyHit= new Keyboard.KeyHit();
	/**
	 * _zone1 scrolls the string rows and detects vertical strokes across them; _zone2 covers the
	 * note-length row.
	 */
	protected Keyboard.ScrollZoneStrings _zone1= new Keyboard.ScrollZoneStrings();
	protected Keyboard.ScrollZoneTimes _zone2= new Keyboard.ScrollZoneTimes();
	/**
	 * Set on each ACTION_DOWN so that, once a scroll starts, onTouchEvent releases the keys
	 * pressed by that gesture exactly once.
	 */
	protected boolean _mustClearAllPointer= false;
	protected Keyboard.KeyListener _keyslistener= null;
	/**
	 * Current note-length code, sent with each string value and each delete; a TimeKey whose _time
	 * equals it is drawn highlighted. Set by onTimeKey and onTabSelectionChanged.
	 */
	protected int _time= 8;
	/**
	 * Timer for the held-key repeat; at most one exists, as startRepeater stops the previous one
	 * first.
	 */
	private Timer _timerRepeat= null;

	/**
	 * When true the upper six rows show menu keys, zone 2 shows _menuTimeKeys, the scroll zones
	 * are bypassed and hitKeys delegates to hitKeysMenuMode.
	 */
	private boolean _menuMode= false;
	/**
	 * First string key touched in the gesture, kept so that a vertical stroke can report it once
	 * pointerMove recognises the stroke.
	 */
	private Keyboard.StringKey _keyToReportDelayed= null;
	private Path _path= new Path();

	/**
	 * Tap toggle state: when a gesture starts on a string key, _oldString and _oldPragche hold
	 * that string and the listener's current value for it; releasing on that same value clears it
	 * instead of entering it again.
	 */
	private boolean _canToggleString= false;
	private int _oldPragche= -1;
	private int _oldString= -1;
	/**
	 * Upper limit on column width; init sets it to 25 points through pointToPx, for example 111 px
	 * at density 2.
	 */
	private int _maxStringKeyWidth= 30;
	/**
	 * Minimum spacing between beams, recomputed from the row height each time zone 2 is drawn.
	 */
	private int _minTail= 2;
	
	//instrument type: 1,2 = four string layout, 3 = five string layout, 4 = three string layout, other = six strings
	private int _instrument= 0;
	/**
	 * Flipped by the solo key; while on, a gesture that entered a string value ends with
	 * handleSolo calling onRightKey.
	 */
	private boolean _soloMode= false;
	/**
	 * Set by onStringKey and cleared at the start and end of every gesture; handleSolo acts only
	 * when it is true.
	 */
	private boolean _valueOrTimeHit= false;
	
	//theme variables
	private int _drawColor= Themes.keyboard_drawColor;
	private int _linesColor= Themes.keyboard_linesColor;
	private int _textColor= Themes.keyboard_textColor;
	
	//--------------------------------------------------------------------------------------------
	//constructor
	public Keyboard(Context context)
	{
		super(context);
		setLayerType(View.LAYER_TYPE_SOFTWARE,null);

		init(context);
	}//end of Keyboard
	
	public Keyboard(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_SOFTWARE,null);

		init(context);
	}//end of Keyboard

	public Keyboard(Context context, AttributeSet attrs, int defStyle)
	{
		super(context,attrs,defStyle);
		setLayerType(View.LAYER_TYPE_SOFTWARE,null);

		init(context);
	}//end of Keyboard
	
	/**
	 * The order matters: _scale comes first because the zone init and _maxStringKeyWidth go
	 * through pointToPx, and the zones get their host before init. Before layout the drawing rect
	 * is usually empty, so onSizeChanged runs resetWidths again with the real size.
	 */
	public void init(Context context)
	{
		_scale= context.getResources().getDisplayMetrics().density;
		_zone1.setKeyboard(this);
		_zone2.setKeyboard(this);
		_zone1.init(context,this);
		_zone2.init(context,this);
		_maxStringKeyWidth= (int)pointToPx(25);

		initPointers();
		initKeys();
		resetWidths();
	}//end of init

	/**
	 * Keys can be tapped before this is called: every forwarding method either checks for a
	 * missing listener or ends in its catch block. release sets it back to null.
	 */
	public void setKeysListener(Keyboard.KeyListener l)
	{
		_keyslistener= l;
	}//end of setKeysListener
	
	//--------------------------------------------------------------------------------------------
	//touch pointer state
	protected static class Pointer
	{
		/**
		 * _id is the MotionEvent pointer id, _x and _y its last position, _key the id of the key
		 * under it or -1 for none; clear() restores these values.
		 */
		protected int _id= 0;
		protected int _x= -1;
		protected int _y= -1;
		protected int _key= -1;
		
		public Pointer()
		{

		}//end of Pointer
		
		/**
		 * True when the pointer is still over the key it already holds, which lets pointerDown and
		 * pointerMove skip work while a finger moves inside one key; -1 on both sides also counts
		 * as the same key.
		 */
		public boolean sameKey(Keyboard.KeyHit kh)
		{
			if(kh == null)
				return false;
			
			return kh._key == _key;
		}//end of sameKey
		
		public void clear()
		{
			_id= 0;
			_x= -1;
			_y= -1;
			_key= -1;
		}//end of clear
		
		/**
		 * Copies every field; pointerUp uses it to shift later slots down over the removed one.
		 */
		public void set(Keyboard.Pointer p)
		{
			_id= p._id;
			_x= p._x;
			_y= p._y;
			_key= p._key;
		}//end of set
	}//end of Pointer
	
	/**
	 * Fills every slot once so later code can reuse Pointer objects without null checks.
	 */
	private void initPointers()
	{
		int count= _pointers.length;
		for(int i=0;i < count;i++)
			_pointers[i]= new Keyboard.Pointer();
		
		_pointersCount= 0;
	}//end of initPointers
	
	/**
	 * Derives all sizes from the drawing rect. Example: 1080 x 800 px gives _keyHeight 100,
	 * columns 120 (1080/9, below the cap), bottom keys 154 (1080/7), menu keys 216 (1080/5), zone
	 * 1 from 0 to 600 and zone 2 from 600 to 700.
	 */
	public void resetWidths()
	{
		getDrawingRect(_drawRect);
		int width= _drawRect.width();

		_keyHeight= _drawRect.height()/8;
		
		int w= _stringKeyWidth= width/(3 * 3);
		if(w > _maxStringKeyWidth)
			_stringKeyWidth= _maxStringKeyWidth;
		
		_bottomKeyWidth= width;
		if(_bottomKeys != null && _bottomKeys.length > 0)
			_bottomKeyWidth= width/_bottomKeys.length;
		
		_menuKeyWidth= width;
		if(_menuKeys1 != null && _menuKeys1.length > 0)
			_menuKeyWidth= width/_menuKeys1.length;

		// The zone bounds feed the hit tests and the bottom row's top in drawBottomKeys, so they
		// are recomputed together with the widths.
		_tmpRect.set(_drawRect);
		_tmpRect.bottom= _tmpRect.top + _keyHeight*6;
		_zone1.setBounds(_tmpRect);
		
		_tmpRect.top= _tmpRect.bottom;
		_tmpRect.bottom= _tmpRect.top + _keyHeight;
		_zone2.setBounds(_tmpRect);
		
		// initScroll recomputes each zone's scroll limit from the new column width and clamps the
		// current offset to it.
		_zone1.initScroll(this);
		_zone2.initScroll(this);
	}//end of resetWidths
	
	/**
	 * Builds every key once. String keys get ids 0 to 161 in string-major order, time keys 162 to
	 * 169 and the menu time key 171; command keys use their KEY_ constant as id. Every key reports
	 * to this view as its listener.
	 */
	public void initKeys()
	{
		int count= _string1keys.length;
		int index= 0;
		for(int i=0;i < count;i++)
		{
			Keyboard.StringKey k= new Keyboard.StringKey(1,i);
			k.setName(""+i);
			k.setListener(this);
			k.setID(i);
			_string1keys[i]= k;
			
			k= new Keyboard.StringKey(2,i);
			k.setListener(this);
			k.setName(""+i);
			// Id rule: string s, column i gets (s-1)*27 + i; for example string 3, column 6 gives
			// 60, and findKey(60) walks back 60-27-27 = 6 into _string3keys.
			index= i + count;
			k.setID(index);
			_string2keys[i]= k;
			
			k= new Keyboard.StringKey(3,i);
			k.setListener(this);
			k.setName(""+i);
			index= i + count*2;
			k.setID(index);
			_string3keys[i]= k;
			
			k= new Keyboard.StringKey(4,i);
			k.setListener(this);
			k.setName(""+i);
			index= i + count*3;
			k.setID(index);
			_string4keys[i]= k;
			
			k= new Keyboard.StringKey(5,i);
			k.setListener(this);
			k.setName(""+i);
			index= i + count*4;
			k.setID(index);
			_string5keys[i]= k;
			
			k= new Keyboard.StringKey(6,i);
			k.setListener(this);
			k.setName(""+i);
			index= i + count*5;
			k.setID(index);
			_string6keys[i]= k;
		}//end of i
		
		// After the loop index holds 26 + 27*5 = 161, the last string id, so this makes the first
		// time key id 162.
		index++;

		// Time codes as drawTimeKey renders them: 4 a single stem, 8, 16 and 32 two notes with
		// one, two or three beams, 9 and 17 a single note with one or two beam strokes plus a dot,
		// 12 and 24 three notes with one or two beams, and 20 (menu row) five notes.
		Keyboard.TimeKey tk= new Keyboard.TimeKey(4);
		tk.setName(" ");
		tk.setID(index++);
		tk.setListener(this);
		_timeKeys[0]= tk;

		tk= new Keyboard.TimeKey(8);
		tk.setName(" ");
		tk.setID(index++);
		tk.setListener(this);
		_timeKeys[1]= tk;

		tk= new Keyboard.TimeKey(16);
		tk.setName(" ");
		tk.setID(index++);
		tk.setListener(this);
		_timeKeys[2]= tk;

		tk= new Keyboard.TimeKey(32);
		tk.setName(" ");
		tk.setID(index++);
		tk.setListener(this);
		_timeKeys[3]= tk;

		tk= new Keyboard.TimeKey(9);
		tk.setName(" ");
		tk.setID(index++);
		tk.setListener(this);
		_timeKeys[4]= tk;

		tk= new Keyboard.TimeKey(17);
		tk.setName(" ");
		tk.setID(index++);
		tk.setListener(this);
		_timeKeys[5]= tk;

		tk= new Keyboard.TimeKey(12);
		tk.setName(" ");
		tk.setID(index++);
		tk.setListener(this);
		_timeKeys[6]= tk;

		tk= new Keyboard.TimeKey(24);
		tk.setName(" ");
		tk.setID(index++);
		tk.setListener(this);
		_timeKeys[7]= tk;

		//tie key
		tk= new Keyboard.TimeKey(-1);
		tk.setName(" ");
		// The tie key uses KEY_TIE instead of a sequential id; onTimeKey recognises it by id and
		// calls onTieKey without changing _time, and drawTimeKey draws an arc for it.
		tk.setID(KEY_TIE);
		tk.setListener(this);
		_timeKeys[8]= tk;
		
		// Skips id 170, so the menu time key below gets 171.
		index++;

		// Bottom keys take their id from the constructor; the order here is their left-to-right
		// order on screen.
		Keyboard.BottomKey b= new Keyboard.BottomKey(KEY_CLOSE_KEYBOARD);
		b.setName(" ");
		b.setListener(this);
		_bottomKeys[0]= b;
		
		b= new Keyboard.BottomKey(KEY_MENU);
		b.setName(" ");
		b.setListener(this);
		_bottomKeys[1]= b;

		//solo key
		b= new Keyboard.BottomKey(KEY_SOLO);
		b.setName(" ");
		b.setListener(this);
		_bottomKeys[2]= b;
		// Recorded so toggleMenuMode can blank this slot; it has to stay in step with the array
		// index used just above.
		_soloIndex= 2;

		b= new Keyboard.BottomKey(KEY_UNDO);
		b.setName(" ");
		b.setListener(this);
		_bottomKeys[3]= b;

		b= new Keyboard.BottomKey(KEY_DELETE);
		b.setName(" ");
		b.setListener(this);
		// Only delete, left and right repeat; pointerDown starts the repeater for keys with this
		// flag.
		b.setCanRepeat(true);
		_bottomKeys[4]= b;
		_deleteIndex= 4;

		b= new Keyboard.BottomKey(KEY_LEFT);
		b.setName(" ");
		b.setListener(this);
		b.setCanRepeat(true);
		_bottomKeys[5]= b;

		b= new Keyboard.BottomKey(KEY_RIGHT);
		b.setName(" ");
		b.setListener(this);
		b.setCanRepeat(true);
		_bottomKeys[6]= b;
		
		//first row for menu1
		Keyboard.MenuKey k= new Keyboard.MenuKey(KEY_COPY_BAR);
		// Row 1 of menu mode holds bar commands, drawn as two-word text keys by drawMenuKey.
		k.setName(" ");
		k.setListener(this);
		_menuKeys1[0]= k;

		k= new Keyboard.MenuKey(KEY_PASTE_BAR);
		k.setName(" ");
		k.setListener(this);
		_menuKeys1[1]= k;

		k= new Keyboard.MenuKey(KEY_CLEAR_BAR);
		k.setName(" ");
		k.setListener(this);
		_menuKeys1[2]= k;

		k= new Keyboard.MenuKey(KEY_DELETE_BAR);
		k.setName(" ");
		k.setListener(this);
		_menuKeys1[3]= k;

		k= new Keyboard.MenuKey(KEY_INSERT_BAR);
		k.setName(" ");
		k.setListener(this);
		_menuKeys1[4]= k;

		//second row for menu2
		k= new Keyboard.MenuKey(KEY_BEND_UP);
		// Row 2 is drawn by drawMenuKeyGraphic, so each id placed here needs a case there to get
		// an icon.
		k.setName(" ");
		k.setListener(this);
		_menuKeys2[0]= k;

		k= new Keyboard.MenuKey(KEY_BEND_DOWN);
		k.setName(" ");
		k.setListener(this);
		_menuKeys2[1]= k;

		k= new Keyboard.MenuKey(KEY_VIBRATO);
		k.setName(" ");
		k.setListener(this);
		_menuKeys2[2]= k;

		k= new Keyboard.MenuKey(KEY_START_LOOP);
		k.setName(" ");
		k.setListener(this);
		_menuKeys2[3]= k;

		k= new Keyboard.MenuKey(KEY_END_LOOP);
		k.setName(" ");
		k.setListener(this);
		_menuKeys2[4]= k;

		//third row for menu3
		k= new Keyboard.MenuKey(KEY_PM);
		// Row 3 mixes text, line and blank keys, all drawn by drawMenuKey.
		k.setName(" ");
		k.setListener(this);
		_menuKeys3[0]= k;

		k= new Keyboard.MenuKey(KEY_SLIDE_UP);
		k.setName(" ");
		k.setListener(this);
		_menuKeys3[1]= k;

		k= new Keyboard.MenuKey(KEY_SLIDE_DOWN);
		k.setName(" ");
		k.setListener(this);
		_menuKeys3[2]= k;

		// Blank slot: drawMenuKey draws nothing for KEY_EMPTY, and the -1 id makes the slot
		// untouchable.
		k= new Keyboard.MenuKey(KEY_EMPTY);
		k.setName(" ");
		k.setListener(this);
		_menuKeys3[3]= k;

		k= new Keyboard.MenuKey(KEY_REPEATE_BEAT);
		k.setName(" ");
		k.setListener(this);
		_menuKeys3[4]= k;

		//fourth row for repeat beat menu
		Keyboard.TimeKey tkm= new Keyboard.TimeKey(20);
		// Only key of the menu-mode note row, time code 20, drawn by drawTimeKey_tuplet5; its id
		// 171 is found by the last loop in findKey.
		tkm.setName(" ");
		tkm.setID(index++);
		tkm.setListener(this);
		_menuTimeKeys[0]= tkm;
	}//end of initKeys
	
	/**
	 * Needed by the close key, postRedraw and the repeat timer, which all reach the activity
	 * through activity().
	 */
	public void setActivity(GuitarTabsActivity a)
	{
		_activity= new WeakReference<GuitarTabsActivity>(a);
	}//end of setActivity

	public GuitarTabsActivity activity()
	{
		if(_activity == null)
			return null;

		return _activity.get();
	}//end of activity
	
	/**
	 * Detaches the listener and the string keys' back references. The other keys still call this
	 * view, whose callbacks then return early on the null listener or end in a catch.
	 */
	public void release()
	{
		try
		{
			_keyslistener= null;
			
			int count= _string1keys.length;
			for(int i=0;i < count;i++)
			{
				_string1keys[i].setListener(null);
				_string2keys[i].setListener(null);
				_string3keys[i].setListener(null);
				_string4keys[i].setListener(null);
				_string5keys[i].setListener(null);
				_string6keys[i].setListener(null);
			}//end of i
		}
		catch(Throwable t)
		{
			
		}
	}//end of release
	//--------------------------------------------------------------------------------------------
	//draw
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Any exception while drawing is caught, so a failing helper leaves the rest of that frame
		// undrawn instead of propagating.
		try
		{
			// Refreshes _drawRect, which every draw helper uses as its origin.
			getDrawingRect(_drawRect);
			
			drawBackground(canvas);
			
			drawKeys(canvas);
		}
		catch(Throwable t)
		{
			
		}
	}//end of onDraw
	
	protected void drawBackground(Canvas canvas)
	{
		_paint.setColor(Themes.keyboard_back);
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		_tmpRect.set(_drawRect);
		
		float w= _paint.getStrokeWidth();
		// Integer division: keyHeight 100 gives a 5 px line, and rows under 20 px are raised to 1.
		float lw= _keyHeight/20;
		if(lw < 1)
			lw= 1;
		// Moves the scratch rect's top up by lw so the second line sits just above the view's top
		// edge.
		_tmpRect.top-=lw;
		canvas.drawRect(_drawRect, _paint);
		
		_paint.setStrokeWidth(lw);
		_paint.setColor(813135735);
		canvas.drawLine(_drawRect.left, _drawRect.top, _drawRect.right, _drawRect.top, _paint);

		_paint.setColor(-2236450);
		canvas.drawLine(_tmpRect.left, _tmpRect.top, _tmpRect.right, _tmpRect.top, _paint);
		
		// Restores the stroke width because _paint is shared by every helper.
		_paint.setStrokeWidth(w);
	}//end of drawBackground
	
	/**
	 * Menu rows draw nothing outside menu mode and zone 1 draws nothing inside it, so this fixed
	 * order draws whichever set applies; the bottom row is painted last.
	 */
	protected void drawKeys(Canvas canvas)
	{
		drawZone1(canvas);
		
		drawZone2(canvas);
		
		drawMenuKeys1(canvas);
		
		drawMenuKeys2(canvas);
		
		drawMenuKeys3(canvas);
		
		drawBottomKeys(canvas);
	}//end of drawKeys
	
	/**
	 * Draws the note-length row; in menu mode the same area shows the single menu time key
	 * instead.
	 */
	protected void drawZone2(Canvas canvas)
	{
		//check for menu mode
		if(_menuMode)
		{
			drawZone2Menu(canvas);
			return;
		}
		
		//common time keys
		_tmpRect.set(_zone2._bounds);
		int top= _tmpRect.top;
		int bottom= _tmpRect.bottom;
		int left= _tmpRect.left;
		int right= _tmpRect.right;

		int count= _timeKeys.length;
		
		// Stroke scales with row height at 1/30 and is never under 1 px; keyHeight 100 gives 3.33.
		float tstrk= (float)_keyHeight/(float)30;
		if(tstrk < 1)
			tstrk= 1;
		
		//remember
		_minTail= (int)(2*tstrk + 0.999f);
		
		// _minTail has just become 2*tstrk rounded up, so 3.33 gives 7 and rows under 30 px give
		// 2; the beam helpers read it, so it must be set before they run.
		float stsw= _paint.getStrokeWidth();
		_paint.setStrokeWidth(tstrk);
		_paint.setColor(_drawColor);
		_paint.setStyle(Paint.Style.STROKE);

		// Keys are tested for visibility against the scrolled range. After resetWidths the time
		// zone's scroll limit is 0, since nine columns never exceed the width, so scroll is
		// normally 0 here and every key is drawn.
		int scroll= _zone2._scrollX;
		int r= right+scroll;
		Keyboard.TimeKey k;
		for(int i=0;i < count;i++)
		{
			k= _timeKeys[i];
			
			if(left + _stringKeyWidth >= scroll && left <= r)
				drawTimeKey(canvas,left,top,bottom,k);
			
			left+= _stringKeyWidth;
		}//end of i
		
		_paint.setStrokeWidth(stsw);
	}//end of drawZone2
	
	/**
	 * Menu-mode version of the note row: no scroll offset, and only keys whose left edge lies
	 * inside the row are drawn.
	 */
	protected void drawZone2Menu(Canvas canvas)
	{
		_tmpRect.set(_zone2._bounds);
		int top= _tmpRect.top;
		int bottom= _tmpRect.bottom;
		int left= _tmpRect.left;
		int right= _tmpRect.right;

		//count for menu keys
		int count= _menuTimeKeys.length;
		
		float tstrk= (float)_keyHeight/(float)30;
		if(tstrk < 1)
			tstrk= 1;
		
		//remember
		_minTail= (int)(2*tstrk + 0.999f);
		
		float stsw= _paint.getStrokeWidth();
		_paint.setStrokeWidth(tstrk);
		_paint.setColor(_drawColor);
		_paint.setStyle(Paint.Style.STROKE);

		Keyboard.TimeKey k;
		for(int i=0;i < count;i++)
		{
			k= _menuTimeKeys[i];
			
			if(left <= right)
				drawTimeKey(canvas,left,top,bottom,k);
			
			left+= _stringKeyWidth;
		}//end of i
		
		_paint.setStrokeWidth(stsw);
	}//end of drawZone2Menu

	/**
	 * Background first, then the glyph: a key is filled with the selection colour while pressed or
	 * when its code equals _time, so the current length stays marked. The glyph helpers start from
	 * _paint as left here, stroke style in _textColor.
	 */
	protected void drawTimeKey(Canvas canvas,int left,int top,int bottom,Keyboard.TimeKey k)
	{
		if(k == null)
			return;
		
		if(k._isPressed)
		{
			_tmpRect.set(left,top,left + _stringKeyWidth,bottom);
			_paint.setColor(Themes.keyboard_selectColor);
			_paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawRect(_tmpRect, _paint);
		}
		else
		{
			//check for selection
			if(_time == k._time)
			{
				_tmpRect.set(left,top,left + _stringKeyWidth,bottom);
				_paint.setColor(Themes.keyboard_selectColor);
				_paint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawRect(_tmpRect, _paint);
			}
		}
		
		_paint.setColor(_textColor);
		_paint.setStyle(Paint.Style.STROKE);

		//check for tie key
		if(k._id == KEY_TIE)
		{
			drawTimeTieKey(canvas,left,top,bottom);
			return;
		}
		
		// A code with no case below gets only its background.
		if(k._time == 4)
			drawTimeKey_4(canvas,left,top,bottom,false);
		else if(k._time == 12)
			drawTimeKey_t8(canvas,left,top,bottom);
		else if(k._time == 20)
			drawTimeKey_tuplet5(canvas,left,top,bottom);
		else if(k._time == 24)
			drawTimeKey_t16(canvas,left,top,bottom);
		else if(k._time == 32)
			drawTimeKey_32(canvas,left,top,bottom,false);
		else if(k._time == 8)
			drawTimeKey_8(canvas,left,top,bottom,false);
		else if(k._time == 9)
			drawTimeKey_8(canvas,left,top,bottom,true);
		else if(k._time == 16)
			drawTimeKey_16(canvas,left,top,bottom,false);
		else if(k._time == 17)
			drawTimeKey_16(canvas,left,top,bottom,true);
	}//end of drawTimeKey

	/**
	 * Draws the lower part of an oval across the key: Android measures arc angles clockwise from
	 * three o'clock, so 30 to 150 degrees passes through the bottom.
	 */
	protected void drawTimeTieKey(Canvas canvas,int left,int top,int bottom)
	{
		int th= _keyHeight*2;
		th= th/3;
		int width= _stringKeyWidth;
		int hs= width/10;
		int vs= _keyHeight/10;
		
		// The oval is inset a tenth of the key width on the left and two tenths on the right, and
		// a tenth of the row height at the top and two tenths at the bottom.
		_oval.set(left+hs,top+vs,left+width-hs*2,top+_keyHeight-2*vs);

		canvas.drawArc(_oval,30,120,false,_paint);
	}//end of drawTimeTieKey
	
	/**
	 * Shared note geometry: th is two thirds of the row and y the margin above and below it.
	 * Example keyHeight 90, width 120: th 60, y 15, the stem runs from top+15 to bottom-15 at the
	 * key centre, and the body rect is 24 px wide (width/5) and 30 px tall, ending at the stem.
	 */
	protected void drawTimeKey_4(Canvas canvas,int left,int top,int bottom,boolean addPoint)
	{
		int th= _keyHeight*2;
		th= th/3;
		int width= _stringKeyWidth;
		int x= left + width/2;
		int y= (_keyHeight - th)/2;
		int w= width/5;
		int dr= width/40;
		if(dr < 1)
			dr= 1;
		
		float tx= (float)x;
		int ypl= top + y;
		int yml= bottom - y;
		
		canvas.drawLine(tx,ypl,tx,yml, _paint);
		
		//draw tone(fill)
		int th1= w;
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		_tmpRect.set(x-th1,bottom-y*2,x,bottom);
		TabsView.drawNoteBody(canvas,_paint, _tmpRect);
		
		// The dot sits w right of the stem and 2*dr above the stem's lower end, with radius
		// width/40 but at least 1.
		if(addPoint)
			canvas.drawCircle((float)(x + w),(float)(yml - 2*dr),dr,_paint);
	}//end of drawTimeKey_4

	/**
	 * With addPoint, one stem with a short flag stroke and a dot; otherwise two stems at the
	 * thirds of the key joined by one beam.
	 */
	protected void drawTimeKey_8(Canvas canvas,int left,int top,int bottom,boolean addPoint)
	{
		int th= _keyHeight*2;
		th= th/3;
		int x= left + _stringKeyWidth/2;
		int width= _stringKeyWidth;
		int s= width/3;
		int x1= left+s;
		int x2= x1+s;
		int y= (_keyHeight - th)/2;
		int w= width/5;
		int dr= width/40;
		if(dr < 1)
			dr= 1;
		
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		if(addPoint)
		{
			//draw for dot
			float tx= x;
			float ypl= top + y;
			float yml= bottom - y;
			
			canvas.drawLine(tx,ypl,tx,yml,_paint);
			// The flag runs from the stem top half of a third of the key width to the right.
			canvas.drawLine(tx,ypl,x + s/2,ypl,_paint);

			canvas.drawCircle((float)(x + w),(float)(yml - 2*dr),dr,_paint);

			//draw tone(fill)
			int th1= w;
			_tmpRect.set(x-th1,bottom-y*2,x,bottom);
			TabsView.drawNoteBody(canvas,_paint,_tmpRect);

			return;
		}
		
		//draw stick1
		float tx= x1;
		float ypl= top + y;
		float yml= bottom - y;
		
		canvas.drawLine(tx,ypl,tx,yml,_paint);
		
		//draw stick2
		tx= x2;
		canvas.drawLine(tx,ypl,tx,yml,_paint);
		
		//draw beams
		canvas.drawLine(x1,ypl,x2,ypl,_paint);
		
		//draw ellipses
		int th1= w;
		
		_tmpRect.set(x1-th1,bottom-y*2,x1,bottom);
		TabsView.drawNoteBody(canvas,_paint,_tmpRect);
		
		_tmpRect.set(x2-th1,bottom-y*2,x2,bottom);
		TabsView.drawNoteBody(canvas,_paint,_tmpRect);
	}//end of drawTimeKey_8
	
	/**
	 * Like drawTimeKey_8 with a second beam bv below the first; bv is th/9 but at least _minTail.
	 * Example keyHeight 90: th 60, bv 6, and _minTail (int)(6 + 0.999) = 6 leaves it at 6.
	 */
	protected void drawTimeKey_16(Canvas canvas,int left,int top,int bottom,boolean addPoint)
	{
		int th= _keyHeight*2;
		th= th/3;
		int x= left + _stringKeyWidth/2;
		int width= _stringKeyWidth;
		int s= width/3;
		int x1= left+s;
		int x2= x1+s;
		int y= (_keyHeight - th)/2;
		int dr= width/40;
		if(dr < 1)
			dr= 1;
		
		int bv= th/9;
		if(bv < _minTail)
			bv= _minTail;

		int w= width/5;
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		if(addPoint)
		{
			//draw for dot
			float tx= x;
			float ypl= top + y;
			float yml= bottom - y;
			
			canvas.drawLine(tx,ypl,tx,yml,_paint);
			canvas.drawLine(tx,ypl,x + s/2,ypl,_paint);
			
			//second beams
			canvas.drawLine(tx,(float)(ypl+bv),(float)(x + s/2),(float)(ypl+bv),_paint);

			canvas.drawCircle((float)(x + w),(float)(yml - 2*dr),dr,_paint);

			//draw tone(fill)
			int th1= w;
			_tmpRect.set(x-th1,bottom-y*2,x,bottom);
			TabsView.drawNoteBody(canvas,_paint,_tmpRect);

			return;
		}
		
		//draw stick1
		float tx= x1;
		float ypl= top + y;
		float yml= bottom - y;
		
		canvas.drawLine(tx,ypl,tx,yml,_paint);
		
		//draw stick2
		tx= x2;
		canvas.drawLine(tx,ypl,tx,yml,_paint);
		
		//draw beams
		canvas.drawLine(x1,ypl,x2,ypl,_paint);
		
		//second beams
		canvas.drawLine(x1,ypl+bv,x2,ypl+bv,_paint);
		
		//draw ellipses
		int th1= w;
		
		_tmpRect.set(x1-th1,bottom-y*2,x1,bottom);
		TabsView.drawNoteBody(canvas,_paint,_tmpRect);
		
		_tmpRect.set(x2-th1,bottom-y*2,x2,bottom);
		TabsView.drawNoteBody(canvas,_paint,_tmpRect);
	}//end of drawTimeKey_16
	
	/**
	 * Adds a third beam 2*bv below the first; otherwise the same as drawTimeKey_16.
	 */
	protected void drawTimeKey_32(Canvas canvas,int left,int top,int bottom,boolean addPoint)
	{
		int th= _keyHeight*2;
		th= th/3;
		int x= left + _stringKeyWidth/2;
		int width= _stringKeyWidth;
		int s= width/3;
		int x1= left+s;
		int x2= x1+s;
		int y= (_keyHeight - th)/2;
		int dr= width/40;
		if(dr < 1)
			dr= 1;
		
		int bv= th/9;
		if(bv < _minTail)
			bv= _minTail;

		int w= width/5;
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		if(addPoint)
		{
			//draw for dot
			float tx= x;
			float ypl= top + y;
			float yml= bottom - y;
			
			canvas.drawLine(tx,ypl,tx,yml,_paint);
			canvas.drawLine(tx,ypl,x + s/2,ypl,_paint);
			
			//second beams
			canvas.drawLine(tx,ypl+bv,x+s/2,ypl+bv,_paint);

			//third beams
			canvas.drawLine(tx,ypl+bv*2,x+s/2,ypl+bv*2,_paint);

			canvas.drawCircle((float)(x + w),(float)(yml - 2*dr),dr,_paint);

			//draw tone(fill)
			int th1= w;
			_tmpRect.set(x-th1,bottom-y*2,x,bottom);
			TabsView.drawNoteBody(canvas,_paint,_tmpRect);

			return;
		}
		
		//draw stick1
		float tx= x1;
		float ypl= top + y;
		float yml= bottom - y;
		
		canvas.drawLine(tx,ypl,tx,yml,_paint);
		
		//draw stick2
		tx= x2;
		canvas.drawLine(tx,ypl,tx,yml,_paint);
		
		//draw beams
		canvas.drawLine(x1,ypl,x2,ypl,_paint);
		
		//second beams
		canvas.drawLine(x1,ypl+bv,x2,ypl+bv,_paint);

		//third beams
		canvas.drawLine(x1,ypl+bv*2,x2,ypl+bv*2,_paint);
		
		//draw ellipses
		int th1= w;
		
		_tmpRect.set(x1-th1,bottom-y*2,x1,bottom);
		TabsView.drawNoteBody(canvas,_paint,_tmpRect);
		
		_tmpRect.set(x2-th1,bottom-y*2,x2,bottom);
		TabsView.drawNoteBody(canvas,_paint,_tmpRect);
	}//end of drawTimeKey_32
	
	/**
	 * Three stems at quarters of the width joined by one beam; this glyph has no dot variant.
	 */
	protected void drawTimeKey_t8(Canvas canvas,int left,int top,int bottom)
	{
		int th= _keyHeight*2;
		th= th/3;
		int width= _stringKeyWidth;
		int s= width/4;
		int x1= left+s;
		int x2= x1+s;
		int x3= x2+s;
		int y= (_keyHeight - th)/2;
		
		//draw stick1
		float tx1= x1;
		float ypl= top + y;
		float yml= bottom - y;
		
		canvas.drawLine(tx1,ypl,tx1,yml,_paint);
		
		//draw stick2
		float tx2= x2;
		canvas.drawLine(tx2,ypl,tx2,yml,_paint);
		
		//draw stick3
		float tx3= x3;
		canvas.drawLine(tx3,ypl,tx3,yml,_paint);
		
		//draw beams
		canvas.drawLine(x1,ypl,x3,ypl,_paint);
		
		//draw ellipses
		int w= width/5;
		int th1= w;
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		_tmpRect.set(x1-th1,bottom-y*2,x1,bottom);
		TabsView.drawNoteBody(canvas,_paint,_tmpRect);
		
		_tmpRect.set(x2-th1,bottom-y*2,x2,bottom);
		TabsView.drawNoteBody(canvas,_paint,_tmpRect);
		
		_tmpRect.set(x3-th1,bottom-y*2,x3,bottom);
		TabsView.drawNoteBody(canvas,_paint,_tmpRect);
	}//end of drawTimeKey_t8
	
	/**
	 * As drawTimeKey_t8 with a second beam bv lower.
	 */
	protected void drawTimeKey_t16(Canvas canvas,int left,int top,int bottom)
	{
		int th= _keyHeight*2;
		th= th/3;
		int width= _stringKeyWidth;
		int s= width/4;
		int x1= left+s;
		int x2= x1+s;
		int x3= x2+s;
		int y= (_keyHeight - th)/2;

		int bv= th/9;
		if(bv < _minTail)
			bv= _minTail;
		
		//draw stick1
		float tx1= x1;
		float ypl= top + y;
		float yml= bottom - y;
		
		canvas.drawLine(tx1,ypl,tx1,yml,_paint);
		
		//draw stick2
		float tx2= x2;
		canvas.drawLine(tx2,ypl,tx2,yml,_paint);
		
		//draw stick3
		float tx3= x3;
		canvas.drawLine(tx3,ypl,tx3,yml,_paint);
		
		//draw beams
		canvas.drawLine(x1,ypl,x3,ypl,_paint);
		
		//second beams
		canvas.drawLine(x1,ypl+bv,x3,ypl+bv,_paint);

		//draw ellipses
		int w= width/5;
		int th1= w;
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		_tmpRect.set(x1-th1,bottom-y*2,x1,bottom);
		TabsView.drawNoteBody(canvas,_paint,_tmpRect);
		
		_tmpRect.set(x2-th1,bottom-y*2,x2,bottom);
		TabsView.drawNoteBody(canvas,_paint,_tmpRect);
		
		_tmpRect.set(x3-th1,bottom-y*2,x3,bottom);
		TabsView.drawNoteBody(canvas,_paint,_tmpRect);
	}//end of drawTimeKey_t16
	
	/**
	 * Five stems at sixths of the width with two beams; the note bodies shrink to width/7 so they
	 * fit between stems, and a "5" label goes above the middle stem.
	 */
	protected void drawTimeKey_tuplet5(Canvas canvas,int left,int top,int bottom)
	{
		int th= _keyHeight*2;
		th= th/3;
		int width= _stringKeyWidth;
		int s= width/6;
		int x1= left+s;
		int x2= x1+s;
		int x3= x2+s;
		int x4= x3+s;
		int x5= x4+s;
		int y= (_keyHeight - th)/2;
		
		int bv= th/9;
		if(bv < _minTail)
			bv= _minTail;
		
		//draw stick1
		float tx1= x1;
		// Stems start 3*y below the top, two margins lower than in the other glyphs, which leaves
		// room for the label.
		float ypl= top + 3*y;
		float yml= bottom - y;
		
		canvas.drawLine(tx1,ypl,tx1,yml,_paint);
		
		//draw stick2
		float tx2= x2;
		canvas.drawLine(tx2,ypl,tx2,yml,_paint);

		//draw stick3
		float tx3= x3;
		canvas.drawLine(tx3,ypl,tx3,yml,_paint);

		//draw stick4
		float tx4= x4;
		canvas.drawLine(tx4,ypl,tx4,yml,_paint);

		//draw stick5
		float tx5= x5;
		canvas.drawLine(tx5,ypl,tx5,yml,_paint);
		
		//draw beams
		canvas.drawLine(x1,ypl,x5,ypl,_paint);
		
		//second beams
		canvas.drawLine(x1,ypl+bv,x5,ypl+bv,_paint);

		//draw ellipses
		int w= width/7;
		int th1= w;
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		_tmpRect.set(x1-th1,bottom-y*2,x1,bottom);
		TabsView.drawNoteBody(canvas,_paint,_tmpRect);
		
		_tmpRect.set(x2-th1,bottom-y*2,x2,bottom);
		TabsView.drawNoteBody(canvas,_paint,_tmpRect);
		
		_tmpRect.set(x3-th1,bottom-y*2,x3,bottom);
		TabsView.drawNoteBody(canvas,_paint,_tmpRect);
		
		_tmpRect.set(x4-th1,bottom-y*2,x4,bottom);
		TabsView.drawNoteBody(canvas,_paint,_tmpRect);
		
		_tmpRect.set(x5-th1,bottom-y*2,x5,bottom);
		TabsView.drawNoteBody(canvas,_paint,_tmpRect);

		//draw text
		float tsz= _keyHeight;
		// The label is 35% of the row height and drawn in _drawColor.
		tsz*= 0.35f;
		_tpaint.setTextSize(tsz);
		_tpaint.setColor(_drawColor);
		_tpaint.getTextBounds("5",0,1,_textRect);
		
		// x3 is the middle stem; the baseline sits _minTail above the beam.
		canvas.drawText("5", 0, 1, x3 - _textRect.width()/2, ypl - _minTail, _tpaint);
	}//end of drawTimeKey_tuplet5
	
	/**
	 * The bottom row starts below both zones and runs to the view's bottom, so it also takes the
	 * pixels left over by the division by 8.
	 */
	protected void drawBottomKeys(Canvas canvas)
	{
		_tmpRect.set(_drawRect);
		_tmpRect.top+= _zone1.getHeight();
		_tmpRect.top+= _zone2.getHeight();
		
		int top= _tmpRect.top;
		int bottom= _tmpRect.bottom;
		int left= _tmpRect.left;
		int right= _tmpRect.right;

		drawBottomBackground(canvas,_tmpRect);
		
		int count= _bottomKeys.length;
		// 0.7 of the row height is the base text size for the bottom row; drawUndoKey and
		// drawSoloKey shrink it to three quarters and then restore it.
		float tsz= _keyHeight;
		tsz*= 0.7f;
		_tpaint.setTextSize(tsz);
		_tpaint.setColor(_drawColor);

		float stsw= _paint.getStrokeWidth();
		_paint.setStrokeWidth(1);
		_paint.setColor(_drawColor);
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(stsw);

		Keyboard.BottomKey bk;
		for(int i=0;i < count;i++)
		{
			bk= _bottomKeys[i];
			drawBottomKey(canvas,left,top,bottom,bk);
			
			left+= _bottomKeyWidth;
		}//end of i
	}//end of drawBottomKeys
	
	/**
	 * Menu row 1 spans the first two key heights and splits the width into _menuKeyWidth columns,
	 * with text at 45% of the row height.
	 */
	protected void drawMenuKeys1(Canvas canvas)
	{
		//check for mode
		if(_menuMode == false)
			return;
		
		_tmpRect.set(_drawRect);
		
		int top= _tmpRect.top;
		int bottom= _tmpRect.top + _keyHeight*2;
		int left= _tmpRect.left;
		int right= _tmpRect.right;

		int count= _menuKeys1.length;
		float tsz= _keyHeight;
		tsz*= 0.45f;
		_tpaint.setTextSize(tsz);
		_tpaint.setColor(_textColor);

		float stsw= _paint.getStrokeWidth();
		_paint.setStrokeWidth(1);
		_paint.setColor(_drawColor);
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(stsw);

		Keyboard.MenuKey bk;
		for(int i=0;i < count;i++)
		{
			bk= _menuKeys1[i];
			drawMenuKey(canvas,left,top,bottom,bk);
			
			left+= _menuKeyWidth;
		}//end of i
	}//end of drawMenuKeys1
	
	/**
	 * Menu row 2, key heights 2 to 4, drawn as graphics rather than text.
	 */
	protected void drawMenuKeys2(Canvas canvas)
	{
		//check for mode
		if(_menuMode == false)
			return;
		
		_tmpRect.set(_drawRect);
		
		int top= _tmpRect.top + _keyHeight*2;
		int bottom= _tmpRect.top + _keyHeight*4;
		int left= _tmpRect.left;
		int right= _tmpRect.right;

		int count= _menuKeys2.length;
		float tsz= _keyHeight;
		tsz*= 0.45f;
		_tpaint.setTextSize(tsz);
		_tpaint.setColor(_textColor);

		float stsw= _paint.getStrokeWidth();
		_paint.setStrokeWidth(1);
		_paint.setColor(_drawColor);
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(stsw);

		Keyboard.MenuKey bk;
		for(int i=0;i < count;i++)
		{
			bk= _menuKeys2[i];
			drawMenuKeyGraphic(canvas,left,top,bottom,bk);
			
			left+= _menuKeyWidth;
		}//end of i
	}//end of drawMenuKeys2
	
	/**
	 * Menu row 3, key heights 4 to 6.
	 */
	protected void drawMenuKeys3(Canvas canvas)
	{
		//check for mode
		if(_menuMode == false)
			return;
		
		_tmpRect.set(_drawRect);
		
		int top= _tmpRect.top + _keyHeight*4;
		int bottom= _tmpRect.top + _keyHeight*6;
		int left= _tmpRect.left;
		int right= _tmpRect.right;

		int count= _menuKeys3.length;
		float tsz= _keyHeight;
		tsz*= 0.45f;
		_tpaint.setTextSize(tsz);
		_tpaint.setColor(_textColor);

		float stsw= _paint.getStrokeWidth();
		_paint.setStrokeWidth(1);
		_paint.setColor(_drawColor);
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(stsw);

		Keyboard.MenuKey bk;
		for(int i=0;i < count;i++)
		{
			bk= _menuKeys3[i];
			drawMenuKey(canvas,left,top,bottom,bk);
			
			left+= _menuKeyWidth;
		}//end of i
	}//end of drawMenuKeys3
	
	/**
	 * A pressed key gets the selection fill across its whole column; then the id selects the icon.
	 * KEY_EMPTY, used for the delete and solo slots in menu mode, has no case and draws blank.
	 */
	protected void drawBottomKey(Canvas canvas,int left,int top,int bottom,Keyboard.BottomKey k)
	{
		if(k == null)
			return;
		
		if(k._isPressed)
		{
			_tmpRect.set(left,top,left + _bottomKeyWidth,bottom);
			_paint.setColor(Themes.keyboard_selectColor);
			_paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawRect(_tmpRect, _paint);
		}
		
		float w= _paint.getStrokeWidth();
		// Integer division: rows under 30 px give width 0, which Android draws as a hairline.
		_paint.setStrokeWidth(_keyHeight/30);
		_paint.setColor(_drawColor);
		_paint.setStyle(Paint.Style.STROKE);
		
		switch(k._id)
		{
			case KEY_CLOSE_KEYBOARD:
				drawCloseKey(canvas,left,top,bottom);
			break;
			
			case KEY_MENU:
				drawMenu(canvas,left,top,bottom);
			break;
			
			case KEY_DELETE:
				drawDeleteKey(canvas,left,top,bottom);
			break;
			
			case KEY_LEFT:
				drawLeftKey(canvas,left,top,bottom);
			break;
			
			case KEY_RIGHT:
				drawRightKey(canvas,left,top,bottom);
			break;
			
			case KEY_UNDO:
				drawUndoKey(canvas,left,top,bottom);
			break;
			
			case KEY_SOLO:
				drawSoloKey(canvas,left,top,bottom);
			break;
		}//end of switch
		
		_paint.setStrokeWidth(w);
	}//end of drawBottomKey
	
	/**
	 * Text keys use the _tpaint size set by the calling row; the two slide keys draw a single
	 * diagonal line each.
	 */
	protected void drawMenuKey(Canvas canvas,int left,int top,int bottom,Keyboard.MenuKey k)
	{
		if(k == null)
			return;
		
		if(k._isPressed)
		{
			_tmpRect.set(left,top,left + _menuKeyWidth,bottom);
			_paint.setColor(Themes.keyboard_selectColor);
			_paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawRect(_tmpRect, _paint);
		}
		
		float w= _paint.getStrokeWidth();
		_paint.setStrokeWidth(_keyHeight/30);
		_paint.setColor(_drawColor);
		_paint.setStyle(Paint.Style.STROKE);
		
		switch(k._id)
		{
			case KEY_COPY_BAR:
				drawTextKey(canvas,left,top,bottom,"Copy","bar");
			break;
			
			case KEY_PASTE_BAR:
				drawTextKey(canvas,left,top,bottom,"Paste","bar");
			break;

			case KEY_CLEAR_BAR:
				drawTextKey(canvas,left,top,bottom,"Clear","bar");
			break;

			case KEY_DELETE_BAR:
				drawTextKey(canvas,left,top,bottom,"Delete","bar");
			break;

			case KEY_INSERT_BAR:
				drawTextKey(canvas,left,top,bottom,"Insert","bar");
			break;

			case KEY_SLIDE_UP:
			{
				// Slide line geometry: wk is a quarter of the key width, so a 216 px key gives a
				// line from left+54 to left+162 that rises or falls 54 px, 27 on each side of the
				// row centre.
				int wk= _menuKeyWidth;
				wk/= 4;
				int center= (top + bottom)/2;
				int ht= wk/2;
				
				float x1= (float)(left + wk);
				float y1= (float)(center + ht);
				float x2= (float)(left + _menuKeyWidth-wk);
				float y2= (float)(center - ht);
				canvas.drawLine(x1,y1,x2,y2,_paint);
			}
			break;

			case KEY_SLIDE_DOWN:
			{
				int wk= _menuKeyWidth;
				wk/= 4;
				int center= (top + bottom)/2;
				int ht= wk/2;
				
				float x1= (float)(left + wk);
				float y1= (float)(center - ht);
				float x2= (float)(left + _menuKeyWidth-wk);
				float y2= (float)(center + ht);
				canvas.drawLine(x1,y1,x2,y2,_paint);
			}
			break;

			case KEY_EMPTY:
				//nothing
			break;
			
			case KEY_REPEATE_BEAT:
				drawTextKey(canvas,left,top,bottom,"Repeat","prev");
			break;
			
			case KEY_PM:
				drawBigTextKey(canvas,left,top,bottom,"P.M.");
			break;
		}//end of switch
		
		_paint.setStrokeWidth(w);
	}//end of drawMenuKey

	/**
	 * Icons are drawn by static TabsView helpers inside the middle third of the key width, with a
	 * fifth of the row height left above and below.
	 */
	protected void drawMenuKeyGraphic(Canvas canvas,int left,int top,int bottom,Keyboard.MenuKey k)
	{
		if(k == null)
			return;
		
		if(k._isPressed)
		{
			_tmpRect.set(left,top,left + _menuKeyWidth,bottom);
			_paint.setColor(Themes.keyboard_selectColor);
			_paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawRect(_tmpRect, _paint);
		}
		
		float w= _paint.getStrokeWidth();
		float lw= _keyHeight/30;
		if(lw < 1)
			lw= 1;
		_paint.setStrokeWidth(lw);
		_paint.setColor(_drawColor);
		_paint.setStyle(Paint.Style.STROKE);

		// Example: a 216 x 200 key gives l = left+72, r = left+144, vs 40, so the bends sit on
		// bottom-40 with height 120.
		int ht= bottom - top;
		int vs= ht / 5;
		int sd= _menuKeyWidth / 3;
		int l= left + sd;
		int r= left + _menuKeyWidth - sd;
		
		switch(k._id)
		{
			case KEY_BEND_UP:
				TabsView.drawBendUp(canvas,_paint,_path, l, r, bottom - vs, ht - vs*2);
				break;

			case KEY_BEND_DOWN:
				TabsView.drawBendDown(canvas,_paint,_path, l, r, bottom - vs, ht - vs*2);
				break;

			case KEY_VIBRATO:
			{
				// The vibrato curve is centred vertically, with amplitude a twelfth of the row
				// height.
				int y= (bottom + top) / 2;
				int vw= ht / 12;
				TabsView.drawCurve(canvas,_paint,_path, l, r, y, vw);
			}	
			break;
			
			case KEY_START_LOOP:
			{
				// Start and end loop marks sit a third of the way in from opposite sides, so the
				// two icons mirror each other.
				int x= l + (r - l)/3;
				int yt= top + vs;
				int yb= yt + ht - vs*2;
				TabsView.drawStartRepeat(canvas,_paint,x,yt,yb);
			}
			break;
			
			case KEY_END_LOOP:
			{
				int x= r - (r - l)/3;
				int yt= top + vs;
				int yb= yt + ht - vs*2;
				TabsView.drawEndRepeat(canvas,_paint,x,yt,yb);
			}
			break;
		}//end of switch
		
		_paint.setStrokeWidth(w);
	}//end of drawMenuKeyGraphic
	
	/**
	 * Temporarily scales the text to 1.6 times the row size and centres it; the old size is
	 * restored for the next key.
	 */
	protected void drawBigTextKey(Canvas canvas,int left,int top,int bottom,String txt)
	{
		float sz= _tpaint.getTextSize();
		_tpaint.setTextSize(sz*1.6f);
		
		_tpaint.getTextBounds(txt,0,txt.length(),_textRect);
		int th= bottom - top;
		th-= _textRect.height();
		th/= 2;
		th= bottom - th;
		
		int x= left + (_menuKeyWidth - _textRect.width())/2;
		
		canvas.drawText(txt, 0, txt.length(), x, th, _tpaint);
		
		_tpaint.setTextSize(sz);
	}//end of drawBigTextKey
	
	/**
	 * Each line is centred horizontally; vertically both start from the centred baseline, and with
	 * two lines the first moves up and the second down by half the font size. Example: key 0 to
	 * 200, text height 30, size 20: centred baseline 115, lines at 105 and 125.
	 */
	protected void drawTextKey(Canvas canvas,int left,int top,int bottom,String txt1,String txt2)
	{
		boolean one= txt1 == null || txt2 == null;
		int fsz= (int)_tpaint.getTextSize();

		int x,y;
		if(txt1 != null)
		{
			_tpaint.getTextBounds(txt1,0,txt1.length(),_textRect);
			x= (_menuKeyWidth - _textRect.width())/2;
			x+= left;
			
			int th= bottom - top;
			th-= _textRect.height();
			th/= 2;
			th= bottom - th;
			
			y= th;
			if(one == false)
				y-= fsz/2;
			
			canvas.drawText(txt1, 0, txt1.length(), x, y, _tpaint);
		}
		
		if(txt2 != null)
		{
			_tpaint.getTextBounds(txt2,0,txt2.length(),_textRect);
			x= left + (_menuKeyWidth - _textRect.width())/2;
			
			int th= bottom - top;
			th-= _textRect.height();
			th/= 2;
			th= bottom - th;
			
			y= th;
			if(one == false)
				y+= fsz/2;
			
			canvas.drawText(txt2, 0, txt2.length(), x, y, _tpaint);
		}
	}//end of drawTextKey
	
	/**
	 * Centres the word: x from the key width, and a baseline that puts the text bounds midway
	 * between top and bottom.
	 */
	protected void drawDeleteKey(Canvas canvas,int left,int top,int bottom)
	{
		_tpaint.getTextBounds("DEL",0,3,_textRect);
		int th= bottom - top;
		th-= _textRect.height();
		th/= 2;
		th= bottom - th;
		
		int x= left + (_bottomKeyWidth - _textRect.width())/2;
		
		canvas.drawText("DEL", 0, 3, x, th, _tpaint);
	}//end of drawDeleteKey
	
	/**
	 * Shrinks the text to three quarters unless that would be under 2 px, draws in the undo
	 * colour, then puts size and colour back because _tpaint is shared.
	 */
	protected void drawUndoKey(Canvas canvas,int left,int top,int bottom)
	{
		float tsz= _tpaint.getTextSize();
		int tc= _tpaint.getColor();
		float ntsz= tsz*3/4;
		//too small, keep the current size
		if(ntsz < 2)
			ntsz= tsz;
		
		_tpaint.setTextSize(ntsz);
		_tpaint.setColor(Themes.keyboard_undoColor);

		_tpaint.getTextBounds("undo",0,4,_textRect);
		int th= bottom - top;
		th-= _textRect.height();
		th/= 2;
		th= bottom - th;
		
		int x= left + (_bottomKeyWidth - _textRect.width())/2;
		
		canvas.drawText("undo", 0, 4, x, th, _tpaint);
		
		_tpaint.setTextSize(tsz);
		_tpaint.setColor(tc);
	}//end of drawUndoKey
	
	/**
	 * While solo mode is on, the key is filled with the solo background and the text uses the solo
	 * colour; _paint's colour and style are saved around the fill, and the text size and colour
	 * are restored at the end.
	 */
	protected void drawSoloKey(Canvas canvas,int left,int top,int bottom)
	{
		float tsz= _tpaint.getTextSize();
		int tc= _tpaint.getColor();
		float ntsz= tsz*3/4;
		//too small, keep the current size
		if(ntsz < 2)
			ntsz= tsz;
		
		_tpaint.setTextSize(ntsz);
		
		if(_soloMode)
		{
			_tmpRect.left= left;
			_tmpRect.right= left + _bottomKeyWidth;
			_tmpRect.top= top;
			_tmpRect.bottom= bottom;
			
			int c= _paint.getColor();
			Paint.Style s= _paint.getStyle();

			_paint.setColor(Themes.keyboard_soloBackColor);
			_paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawRect(_tmpRect, _paint);
			
			_paint.setColor(c);
			_paint.setStyle(s);
			
			_tpaint.setColor(Themes.keyboard_soloColor);
		}

		_tpaint.getTextBounds("solo",0,4,_textRect);
		int th= bottom - top;
		th-= _textRect.height();
		th/= 2;
		th= bottom - th;
		
		int x= left + (_bottomKeyWidth - _textRect.width())/2;
		
		canvas.drawText("solo", 0, 4, x, th, _tpaint);
		
		_tpaint.setTextSize(tsz);
		_tpaint.setColor(tc);
	}//end of drawSoloKey
	
	/**
	 * The arrow is half the key width and centred; the head's legs reach d = 3/8 of it back and up
	 * or down. Example: a 154 px key gives w 77, a start at left+38 and d 28.
	 */
	protected void drawLeftKey(Canvas canvas,int left,int top,int bottom)
	{
		int w= _bottomKeyWidth / 2;
		int x= (_bottomKeyWidth - w)/2 + left;
		
		int prc= 3;
		int d= w * prc / 8;
		
		int y0= (top + bottom) / 2;
		
		//arrow line
		float sx= x;
		float sy= y0;
		float ex= x + w;
		float ey= y0;
		
		canvas.drawLine(sx,sy, ex, ey, _paint);
		
		//arrow head
		float cex= x + d;
		float cey= y0 - d;
		canvas.drawLine(sx,sy, cex, cey, _paint);
		
		cey= y0 + d;
		canvas.drawLine(sx,sy, cex, cey, _paint);
	}//end of drawLeftKey
	
	/**
	 * Mirror of drawLeftKey, with the head at the right end.
	 */
	protected void drawRightKey(Canvas canvas,int left,int top,int bottom)
	{
		int w= _bottomKeyWidth / 2;
		int x= (_bottomKeyWidth - w)/2 + left;

		int prc= 3;
		int d= w * prc / 8;
		
		int y0,y1;
		y0= (top + bottom) / 2;
		y1= y0;
		
		float sx= x;
		float sy= y0;
		float ex= x + w;
		float ey= y1;
		
		canvas.drawLine(sx,sy, ex, ey, _paint);
		
		//arrow head
		float csx= ex;
		float csy= ey;
		float cex= ex - d;
		float cey= y0 - d;
		canvas.drawLine(csx,csy, cex, cey, _paint);
		
		cey= y0 + d;
		canvas.drawLine(csx,csy, cex, cey, _paint);
	}//end of drawRightKey
	
	/**
	 * Draws a downward arrow: a shaft th/3 wide and a head base extending th/2 on both sides.
	 * Placement uses _keyHeight, not the bottom row's full height, so the figure stays in the top
	 * _keyHeight of a taller row.
	 */
	protected void drawCloseKey(Canvas canvas,int left,int top,int bottom)
	{
		int th= _keyHeight*2;
		th/= 3;
		
		int x0,y0,x1;
		int w= (_bottomKeyWidth - th)/2;
		int vertical2= th/2;
		int y= (top+bottom)/2;
		int y00= top + (_keyHeight - th)/2;
		
		//figure: arrow pointing down
		x0= left + w;
		y0= y00;
		x1= x0 + th/3;
		int xm= x0 + (th/3)/2;
		int yh= y0 + th - vertical2;
		int yb= y0 + th;
		
		//shaft
		canvas.drawLine(x0,y0,x1,y0,_paint);
		canvas.drawLine(x0,y0,x0,yh,_paint);
		canvas.drawLine(x1,y0,x1,yh,_paint);
		
		//head base
		canvas.drawLine(x1,yh,x1+vertical2,yh,_paint);
		canvas.drawLine(x0,yh,x0-vertical2,yh,_paint);
		
		//head edges
		canvas.drawLine(x1+vertical2,yh,xm,yb,_paint);
		canvas.drawLine(x0-vertical2,yh,xm,yb,_paint);
	}//end of drawCloseKey
	
	/**
	 * Three horizontal lines two thirds of a row wide, keyHeight/8 apart; in menu mode the key is
	 * filled and the lines use the solo colour. The colour found on entry is restored at the end.
	 */
	protected void drawMenu(Canvas canvas,int left,int top,int bottom)
	{
		int c= _paint.getColor();
		
		if(_menuMode)
		{
			_tmpRect.left= left;
			_tmpRect.right= left + _bottomKeyWidth;
			_tmpRect.top= top;
			_tmpRect.bottom= bottom;
			
			Paint.Style s= _paint.getStyle();
			
			_paint.setColor(Themes.keyboard_soloBackColor);
			_paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawRect(_tmpRect, _paint);
			
			_paint.setStyle(s);
			_paint.setColor(Themes.keyboard_soloColor);
		}
		
		//three horizontal lines
		float stsw= _paint.getStrokeWidth();
		float w= _keyHeight/12;
		_paint.setStrokeWidth(w);
		
		int vs= _keyHeight/8;
		int lw= _keyHeight*2;
		lw/= 3;
		int xs= (_bottomKeyWidth - lw)/2;
		
		int y0= (top+bottom)/2;
		canvas.drawLine(left+xs,y0,left+xs+lw,y0,_paint);

		int d= vs;
		canvas.drawLine(left+xs,y0-d,left+xs+lw,y0-d,_paint);

		canvas.drawLine(left+xs,y0+d,left+xs+lw,y0+d,_paint);
		
		_paint.setStrokeWidth(stsw);
		_paint.setColor(c);
	}//end of drawMenu
	//--------------------------------------------------------------------------------------------
	//do strings drawing routines
	protected void drawBottomBackground(Canvas canvas,Rect r)
	{
		// Repaints the bottom row's background over anything the rows above drew lower down.
		_paint.setColor(Themes.keyboard_back);
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(r, _paint);
	}//end of drawBottomBackground
	
	/**
	 * Draws the string lines and the visible columns of value labels; skipped in menu mode, where
	 * the menu keys occupy this area.
	 */
	protected void drawZone1(Canvas canvas)
	{
		//if menu mode opened just exit
		if(_menuMode)
			return;
		
		int offs= _zone1._scrollX;
		
		int count= _string1keys.length;

		float tsz= _keyHeight;
		tsz*= 0.68f;
		_tpaint.setTextSize(tsz);
		_tpaint.setColor(_drawColor);

		float stsw= _paint.getStrokeWidth();
		_paint.setStrokeWidth(1);
		_paint.setColor(_linesColor);
		_paint.setStyle(Paint.Style.STROKE);

		//draw lines
		int vs= _keyHeight/2;
		// Lines run through the row centres, starting half a row down; their count follows the
		// instrument: four for BASS and UKULELE, five for BANJO, three for CIGARBOX, six
		// otherwise. The loop variables below only count iterations.
		int inst= _instrument;
		if(inst == Song.BASS || inst == Song.UKULELE)
		{
			//four strings
			for(int i=3;i <= 6;i++)
			{
				canvas.drawLine(_drawRect.left,_drawRect.top+vs,_drawRect.right,_drawRect.top+vs,_paint);
				vs+= _keyHeight;
			}//end of i
		}
		else if(inst == Song.BANJO)
		{
			//five strings
			for(int i=2;i <= 6;i++)
			{
				canvas.drawLine(_drawRect.left,_drawRect.top+vs,_drawRect.right,_drawRect.top+vs,_paint);
				vs+= _keyHeight;
			}//end of i
		}
		else if(inst == Song.CIGARBOX)
		{
			//three strings
			for(int i=4;i <= 6;i++)
			{
				canvas.drawLine(_drawRect.left,_drawRect.top+vs,_drawRect.right,_drawRect.top+vs,_paint);
				vs+= _keyHeight;
			}//end of i
		}
		else
		{
			for(int i=1;i <= 6;i++)
			{
				canvas.drawLine(_drawRect.left,_drawRect.top+vs,_drawRect.right,_drawRect.top+vs,_paint);
				vs+= _keyHeight;
			}//end of i
		}
		
		int dw= _drawRect.width();
		int dh= _drawRect.top;
		
		// x is the column's position in unscrolled content; check converts it to a screen offset.
		int x= 0;
		for(int i=0;i < count;i++)
		{
			//check for out of screen pos
			int check= x - _zone1._scrollX;
			// Columns starting at or beyond the right edge are skipped. Example: scroll 200, width
			// 120: column 1 has x 120 and check -80, and is drawn partly past the left edge.
			if(check >= dw || x + _stringKeyWidth < 0)
			{
				x+= _stringKeyWidth;
				continue;
			}

			//draw keys
			inst= _instrument;
			// Must pick the same rows as hitKeys so the labels line up with the touch targets.
			if(inst == Song.BANJO)
				drawStringKeysBanjo(canvas,i,_drawRect.left+check);
			else if(inst == Song.BASS || inst == Song.UKULELE)
				drawStringKeysBass(canvas,i,_drawRect.left+check);
			else if(inst == Song.CIGARBOX)
				drawStringKeysCigar(canvas,i,_drawRect.left+check);
			else
				drawStringKeys(canvas,i,_drawRect.left+check);

			x+= _stringKeyWidth;
		}//end of i
		
		_paint.setStrokeWidth(stsw);
	}//end of drawZone1
	
	/**
	 * Draws one column for all six strings, top to bottom, filling a cell with the selection
	 * colour while it is pressed. Labels above 25 read "X", so of columns 0 to 26 only the last
	 * one does.
	 */
	protected void drawStringKeys(Canvas canvas,int index,int x)
	{
		int y0= _drawRect.top;
		
		Keyboard.StringKey k;

		String txt;
		int tw;
		int th;
		for(int i=1;i <= 6;i++)
		{
			if(i == 1)
				k= _string1keys[index];
			else if(i == 2)
				k= _string2keys[index];
			else if(i == 3)
				k= _string3keys[index];
			else if(i == 4)
				k= _string4keys[index];
			else if(i == 5)
				k= _string5keys[index];
			else if(i == 6)
				k= _string6keys[index];
			else
				break;
			
			if(k._isPressed)
			{
				_tmpRect.set(x,y0,x + _stringKeyWidth,y0+_keyHeight);
				_paint.setColor(Themes.keyboard_selectColor);
				_paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(_tmpRect, _paint);
				_paint.setColor(_drawColor);
				_paint.setStyle(Paint.Style.STROKE);
			}

			//draw values(fret for example!) for keys
			txt= null;
			if(k._pragche > 25)
				txt= "X";
			else
				txt= "" + k._pragche;
			_tpaint.getTextBounds(txt,0,txt.length(),_textRect);
			tw= _textRect.width();
			th= _textRect.height();
			// The baseline y0 + keyHeight - (keyHeight-th)/2 centres the text bounds in the row; a
			// 100 px row and 60 px text put it 80 px below the row top.
			canvas.drawText(txt, x + (_stringKeyWidth-tw)/2, y0+_keyHeight-(_keyHeight-th)/2, _tpaint);
			
			y0+= _keyHeight;
		}//end of i
	}//end of drawStringKeys
	
	/**
	 * Same as drawStringKeys for strings 3 to 6 only, which fill the top four rows.
	 */
	protected void drawStringKeysBass(Canvas canvas,int index,int x)
	{
		int y0= _drawRect.top;
		
		Keyboard.StringKey k;

		String txt;
		int tw;
		int th;
		for(int i=3;i <= 6;i++)
		{
			if(i == 1)
				k= _string1keys[index];
			else if(i == 2)
				k= _string2keys[index];
			else if(i == 3)
				k= _string3keys[index];
			else if(i == 4)
				k= _string4keys[index];
			else if(i == 5)
				k= _string5keys[index];
			else if(i == 6)
				k= _string6keys[index];
			else
				break;
			
			if(k._isPressed)
			{
				_tmpRect.set(x,y0,x + _stringKeyWidth,y0+_keyHeight);
				_paint.setColor(Themes.keyboard_selectColor);
				_paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(_tmpRect, _paint);
				_paint.setColor(_drawColor);
				_paint.setStyle(Paint.Style.STROKE);
			}

			//draw values(fret for example!) for keys
			txt= null;
			if(k._pragche > 25)
				txt= "X";
			else
				txt= "" + k._pragche;
			_tpaint.getTextBounds(txt,0,txt.length(),_textRect);
			tw= _textRect.width();
			th= _textRect.height();
			canvas.drawText(txt, x + (_stringKeyWidth-tw)/2, y0+_keyHeight-(_keyHeight-th)/2, _tpaint);
			
			y0+= _keyHeight;
		}//end of i
	}//end of drawStringKeysBass
	
	/**
	 * Strings 4 to 6 only, in the top three rows.
	 */
	protected void drawStringKeysCigar(Canvas canvas,int index,int x)
	{
		int y0= _drawRect.top;
		
		Keyboard.StringKey k;

		String txt;
		int tw;
		int th;
		for(int i=4;i <= 6;i++)
		{
			if(i == 1)
				k= _string1keys[index];
			else if(i == 2)
				k= _string2keys[index];
			else if(i == 3)
				k= _string3keys[index];
			else if(i == 4)
				k= _string4keys[index];
			else if(i == 5)
				k= _string5keys[index];
			else if(i == 6)
				k= _string6keys[index];
			else
				break;
			
			if(k._isPressed)
			{
				_tmpRect.set(x,y0,x + _stringKeyWidth,y0+_keyHeight);
				_paint.setColor(Themes.keyboard_selectColor);
				_paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(_tmpRect, _paint);
				_paint.setColor(_drawColor);
				_paint.setStyle(Paint.Style.STROKE);
			}

			//draw values(fret for example!) for keys
			txt= null;
			if(k._pragche > 25)
				txt= "X";
			else
				txt= "" + k._pragche;
			_tpaint.getTextBounds(txt,0,txt.length(),_textRect);
			tw= _textRect.width();
			th= _textRect.height();
			canvas.drawText(txt, x + (_stringKeyWidth-tw)/2, y0+_keyHeight-(_keyHeight-th)/2, _tpaint);

			y0+= _keyHeight;
		}//end of i
	}//end of drawStringKeysCigar
	
	/**
	 * Strings 2 to 6 in the top five rows; the string 6 row is labelled to match onStringKey,
	 * which raises its values below 5 to 5.
	 */
	protected void drawStringKeysBanjo(Canvas canvas,int index,int x)
	{
		int y0= _drawRect.top;
		
		Keyboard.StringKey k;

		String txt= null;
		int tw;
		int th;
		for(int i=2;i <= 6;i++)
		{
			if(i == 1)
				k= _string1keys[index];
			else if(i == 2)
				k= _string2keys[index];
			else if(i == 3)
				k= _string3keys[index];
			else if(i == 4)
				k= _string4keys[index];
			else if(i == 5)
				k= _string5keys[index];
			else if(i == 6)
				k= _string6keys[index];
			else
				break;
			
			if(k._isPressed)
			{
				_tmpRect.set(x,y0,x + _stringKeyWidth,y0+_keyHeight);
				_paint.setColor(Themes.keyboard_selectColor);
				_paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(_tmpRect, _paint);
				_paint.setColor(_drawColor);
				_paint.setStyle(Paint.Style.STROKE);
			}

			//draw values(fret for example!) for keys
			if(k._pragche > 25)
				txt= "X";
			else if(i == 6)
			{
				// Columns 0 to 4 get an empty label and column 5 gets "0". Columns 6 to 25 get no
				// assignment here and keep the label of the string 5 row just drawn, which is the
				// same column number; column 26 took the "X" branch above.
				if(index < 5)
					txt= "";
				else if(index == 5)
					txt= "0";
			}
			else
				txt= "" + k._pragche;
			_tpaint.getTextBounds(txt,0,txt.length(),_textRect);
			tw= _textRect.width();
			th= _textRect.height();
			canvas.drawText(txt, x + (_stringKeyWidth-tw)/2, y0+_keyHeight-(_keyHeight-th)/2, _tpaint);

			y0+= _keyHeight;
		}//end of i
	}//end of drawStringKeysBanjo
	//--------------------------------------------------------------------------------------------
	//touch routines
	private int findPointer(int id)
	{
		// Linear search over the live slots only; returns -1 when the pointer id is not tracked.
		for(int i=0;i < _pointersCount;i++)
		{
			if(_pointers[i]._id == id)
				return i;
		}//end of i
		
		return -1;
	}//end of findPointer
	
	/**
	 * Returns the slot for a pointer id, creating it at the end of the live range when new;
	 * returns -1 once nine pointers are tracked.
	 */
	private int addPointer(int id)
	{
		int pos= findPointer(id);
		if(pos < 0)
		{
			int count= _pointers.length;
			if(_pointersCount + 1 >= count)
				return -1;
			
			pos= _pointersCount;
			Keyboard.Pointer p= _pointers[pos];
			p.clear();
			p._id= id;
			
			_pointersCount++;
		}
		
		return pos;
	}//end of addPointer
	
	/**
	 * Handles a finger landing: reuse or add a slot, hit-test, move the slot from its old key to
	 * the new one, start repeating for delete, left and right, and for a string key outside menu
	 * mode remember it for a delayed report and capture the toggle state.
	 */
	private void pointerDown(int x,int y,int id)
	{
		//clear report key
		_keyToReportDelayed= null;
		
		// The delayed string key was just cleared, so only the string key this finger lands on, if
		// any, can be reported later by a vertical stroke.
		int pos= addPointer(id);
		if(pos < 0)
			return;
		
		Keyboard.Pointer p= _pointers[pos];
		
		Keyboard.KeyHit kh= hitKeys(x,y);
		
		//check for the same key(may be state was changed from last move)
		if(p.sameKey(kh))
			return;//just exit
		
		Keyboard.Key k= null;
		
		//release current key,but not in drag(slide) mode
		if(p._key != -1)
			k= findKey(p._key);
		
		// drag=false: the old key is released as a normal lift, so a command key would report; a
		// string key's onUp does not.
		if(k != null)
			k.removePointer(_pointers[pos]._id,false);//false=not slide
		
		p._key= kh._key;
		p._x= x;
		p._y= y;
		
		//find new key and add pointer
		k= null;
		if(p._key != -1)
			k= findKey(p._key);
		
		if(k != null)
		{
			// drag=false lets any key type be pressed; the first pointer on a key marks it
			// pressed.
			k.addPointer(_pointers[pos]._id,false);
			
			//check for repeat
			if(k._canRepeatEvents)
				startRepeater(k._id);
			
			//check for string key to remember
			if(_menuMode == false && k instanceof Keyboard.StringKey)
			{
				_keyToReportDelayed= (StringKey)k;
				
				// Captured only for the first string key of the gesture, since ACTION_DOWN resets
				// the flag. Without a listener the toggle stays off and releases always report.
				if(_canToggleString == false)
				{
					_oldString= -1;
					_oldPragche= -1;
					
					if(_keyslistener != null)
					{
						_oldString= _keyToReportDelayed._string;
						// The listener's current value for that string; if the finger lifts on the
						// key with exactly this value, pointerUp clears it instead of entering it.
						_oldPragche= _keyslistener.getCurrentPragche(_oldString);
						_canToggleString= true;
					}
				}
			}
		}
	}//end of pointerDown
	
	/**
	 * Maps an id back to its key: ids below 162 are decoded arithmetically into a string array,
	 * and other ids are searched linearly through bottom, time, menu and menu time keys, giving
	 * null when none matches. Callers never pass -1: it is below 162 and would index the string
	 * arrays.
	 */
	private Keyboard.Key findKey(int id)
	{
		Keyboard.Key result= null;
		
		//check for string keys
		int count= _string1keys.length;
		// Example: 100 becomes 73, 46 and then 19, so id 100 is _string4keys[19].
		if(id < count*6)
		{
			//first string
			if(id < count)
				return _string1keys[id];

			//second string
			id-= count;
			if(id < count)
				return _string2keys[id];

			//third string
			id-= count;
			if(id < count)
				return _string3keys[id];

			//fourth string
			id-= count;
			if(id < count)
				return _string4keys[id];

			//fifth string
			id-= count;
			if(id < count)
				return _string5keys[id];

			//sixth string
			id-= count;
			if(id < count)
				return _string6keys[id];
			
			return result;
		}
		
		//check for bottom keys
		count= _bottomKeys.length;
		// First match wins; bottom key ids change with menu mode, so a lookup follows the current
		// layout.
		Keyboard.BottomKey b;
		for(int i=0;i < count;i++)
		{
			b= _bottomKeys[i];
			
			if(b == null)
				continue;
			
			if(b._id == id)
				return b;
		}//end of i
		
		//check for time keys
		count= _timeKeys.length;
		Keyboard.TimeKey t;
		for(int i=0;i < count;i++)
		{
			t= _timeKeys[i];
			
			if(t == null)
				continue;
			
			if(t._id == id)
				return t;
		}//end of i
		
		//menu keys
		count= _menuKeys1.length;
		Keyboard.MenuKey m;
		for(int i=0;i < count;i++)
		{
			m= _menuKeys1[i];
			
			if(m == null)
				continue;
			
			if(m._id == id)
				return m;
		}//end of i

		count= _menuKeys2.length;
		for(int i=0;i < count;i++)
		{
			m= _menuKeys2[i];
			
			if(m == null)
				continue;
			
			if(m._id == id)
				return m;
		}//end of i

		count= _menuKeys3.length;
		for(int i=0;i < count;i++)
		{
			m= _menuKeys3[i];
			
			if(m == null)
				continue;
			
			if(m._id == id)
				return m;
		}//end of i

		//menu time keys
		count= _menuTimeKeys.length;
		for(int i=0;i < count;i++)
		{
			t= _menuTimeKeys[i];
			
			if(t == null)
				continue;
			
			if(t._id == id)
				return t;
		}//end of i

		return result;
	}//end of findKey
	
	/**
	 * Returns true when the pointer moved onto a different key, so onTouchEvent redraws only then.
	 * During a vertical stroke in zone 1, string keys are reported as the finger leaves and enters
	 * them, so a swipe down the strings enters each touched value once.
	 */
	private boolean pointerMove(int x,int y,int id)
	{
		int pos= findPointer(id);
		if(pos < 0)
			return false;
		
		Keyboard.Pointer p= _pointers[pos];
		
		Keyboard.KeyHit kh= hitKeys(x,y);

		//check for slide start
		boolean fireKeys= false;
		// The first move seen as a vertical stroke reports the key the gesture began on and ends
		// the tap toggle, so a stroke never clears a value.
		if(_menuMode == false && _zone1._verticalStroke)
		{
			if(_zone1.contains(x, y))
			{
				fireKeys= true;
				if(_keyToReportDelayed != null)
				{
					StringKey sk= _keyToReportDelayed;
					reportStringKey(sk);
					_keyToReportDelayed= null;
					_canToggleString= false;
				}
			}
		}
		
		if(p.sameKey(kh) == false)
		{
			Keyboard.Key k= null;
			
			//release current key
			if(p._key != -1)
			{
				k= findKey(p._key);
				if(fireKeys && k instanceof StringKey)
				{
					StringKey sk= (StringKey)k;
					reportStringKey(sk);
				}
			}
			
			if(k != null)
				k.removePointer(_pointers[pos]._id,true);//true=slide
			
			// Leaving the key stops any held-key repeat.
			if(p._key != kh._key)
				stopRepeater();
			
			p._key= kh._key;
			p._x= x;
			p._y= y;
			
			//find new key and add pointer
			k= null;
			if(p._key != -1)
			{
				k= findKey(p._key);
				if(fireKeys && k instanceof StringKey)
				{
					StringKey sk= (StringKey)k;
					reportStringKey(sk);
				}
			}
			
			if(k != null)
				k.addPointer(_pointers[pos]._id,true);//true=slide
			
			return true;
		}
		else
			return false;
	}//end of pointerMove
	
	/**
	 * Removes the lifted pointer's slot, shifting later slots down to keep the live range packed,
	 * and reports what it held. With the toggle active, lifting on the captured string and value
	 * clears it through the listener; any other value is reported. Example: string 2 holds 5;
	 * tapping column 5 on string 2 clears it, tapping 7 enters 7.
	 */
	private void pointerUp(int x,int y,int id)
	{
		int count= _pointers.length;
		boolean ok= false;
		Keyboard.Pointer p;
		for(int i=0;i < count;i++)
		{
			// Once the slot is found, every later slot moves one place left and is cleared, so the
			// last live slot ends empty.
			if(ok)
			{
				_pointers[i-1].set(_pointers[i]);
				_pointers[i].clear();
			}
			else
			{
				p= _pointers[i];
				
				if(p._id == id)
				{
					ok= true;
					
					Keyboard.Key k= null;
					
					//release current key
					if(p._key != -1)
						k= findKey(p._key);
					
					if(k != null)
					{
						k.removePointer(_pointers[i]._id,false);//false=not drag(slide)
						
						//check for string key to report!!!
						if(k instanceof Keyboard.StringKey)
						{
							if(_canToggleString == false)
								reportStringKey((StringKey)k);
							else
							{
								if(_oldPragche == ((StringKey)k)._pragche
										&& _oldString == ((StringKey)k)._string)
									clearStringValue((StringKey)k);
								else
									reportStringKey((StringKey)k);
								
								_canToggleString= false;
							}
						}
					}
					
					p.clear();
				}
			}
		}//end of i
		
		_pointersCount--;
	}//end of pointerUp
	
	/**
	 * ACTION_UP calls this with true, so the last finger's key is reported; cancel and the start
	 * of a scroll call it with false, so nothing is entered.
	 */
	private void allUp(boolean moveReportKey)
	{
		//allUp routine clear all pointers with keys included,clear keys state
		//to UP from down,reports for last keys,all this called when multitouch operation muted
		//if moveReportKey == true,means we must report up on key,else no.
		
		//clear pointers
		int count= _pointers.length;
		Keyboard.Pointer p;
		Keyboard.Key k;
		for(int i=0;i < count;i++)
		{
			p= _pointers[i];

			k= null;
			
			//release current key
			if(p._key != -1)
				k= findKey(p._key);
			
			if(k != null)
			{
				k.removePointer(_pointers[i]._id,false);//false=not drag(slide)
				
				//check for string key to report!!!
				if(moveReportKey)
				{
					if(k instanceof Keyboard.StringKey)
					{
						if(_canToggleString == false)
							reportStringKey((StringKey)k);
						else
						{
							if(_oldPragche == ((StringKey)k)._pragche
									&& _oldString == ((StringKey)k)._string)
								clearStringValue((StringKey)k);
							else
								reportStringKey((StringKey)k);

							_canToggleString= false;
						}
					}
				}
			}
			
			_pointers[i].clear();
		}//end of i

		_pointersCount= 0;
		
		//clear keys
		count= _string1keys.length;
		// clearPointers also resets _wasHit and _isPressed on each listed key, so the next gesture
		// can report the same keys again.
		for(int i=0;i < count;i++)
			_string1keys[i].clearPointers();

		count= _string2keys.length;
		for(int i=0;i < count;i++)
			_string2keys[i].clearPointers();

		count= _string3keys.length;
		for(int i=0;i < count;i++)
			_string3keys[i].clearPointers();

		count= _string4keys.length;
		for(int i=0;i < count;i++)
			_string4keys[i].clearPointers();

		count= _string5keys.length;
		for(int i=0;i < count;i++)
			_string5keys[i].clearPointers();

		count= _string6keys.length;
		for(int i=0;i < count;i++)
			_string6keys[i].clearPointers();
		
		count= _timeKeys.length;
		for(int i=0;i < count;i++)
			_timeKeys[i].clearPointers();
		
		count= _menuTimeKeys.length;
		for(int i=0;i < count;i++)
			_menuTimeKeys[i].clearPointers();
		
		count= _bottomKeys.length;
		for(int i=0;i < count;i++)
			_bottomKeys[i].clearPointers();
	}//end of allUp
	
	/**
	 * Maps view coordinates to a key id in _keyHit, -1 when nothing applies. Rows are bands of
	 * _keyHeight: 0 to 6 for strings, 6 to 7 for note lengths, and everything below for bottom
	 * keys.
	 */
	private Keyboard.KeyHit hitKeys(int x,int y)
	{
		if(_menuMode)
			return hitKeysMenuMode(x,y);
		
		_keyHit.clear();
		
		//get drawing rect
		getDrawingRect(_drawRect);

		//check for out of drawRect
		if(x < _drawRect.left)
			return _keyHit;
		
		if(y < _drawRect.top)
			return _keyHit;
		
		if(x > _drawRect.right)
			return _keyHit;
		
		if(y > _drawRect.bottom)
			return _keyHit;
		
		//check for string keys
		int sy= y - _drawRect.top;

		// String rows respond only when zone 1 saw the gesture's ACTION_DOWN inside its bounds;
		// its handler runs before this in onTouchEvent.
		if(sy < _keyHeight * 6)
		{
			//check for scroll strike
			if(_zone1._isSelected == false)
				return _keyHit;
			
			x-= _drawRect.left;
			
			// Converts to content coordinates: x 250 with scroll 200 becomes 450, and with 120 px
			// columns the loop stops at column 3, whose right edge 480 exceeds it.
			x+= _zone1._scrollX;
			
			int i,count;
			
			count= _string1keys.length;

			int w= _stringKeyWidth;

			Keyboard.StringKey k;
			int inst= _instrument;
			// The reduced layouts put the highest-numbered strings in the top rows, matching the
			// drawStringKeys variants; a touch below the last used row hits nothing.
			if(inst == Song.BANJO)
			{
				for(i=0;i < count;i++)
				{
					if(w > x)
					{
						if(sy <= _keyHeight)
							k= _string2keys[i];
						else if(sy <= _keyHeight * 2)
							k= _string3keys[i];
						else if(sy <= _keyHeight * 3)
							k= _string4keys[i];
						else if(sy <= _keyHeight * 4)
							k= _string5keys[i];
						else if(sy <= _keyHeight * 5)
							k= _string6keys[i];
						else
							return _keyHit;
						
						_keyHit._key= k._id;
						
						return _keyHit;
					}
					
					w+= _stringKeyWidth;
				}//end of i
			}
			else if(inst == Song.BASS || inst == Song.UKULELE)
			{
				for(i=0;i < count;i++)
				{
					if(w > x)
					{
						if(sy <= _keyHeight)
							k= _string3keys[i];
						else if(sy <= _keyHeight * 2)
							k= _string4keys[i];
						else if(sy <= _keyHeight * 3)
							k= _string5keys[i];
						else if(sy <= _keyHeight * 4)
							k= _string6keys[i];
						else
							return _keyHit;
						
						_keyHit._key= k._id;
						
						return _keyHit;
					}
					
					w+= _stringKeyWidth;
				}//end of i
			}
			else if(inst == Song.CIGARBOX)
			{
				for(i=0;i < count;i++)
				{
					if(w > x)
					{
						if(sy <= _keyHeight)
							k= _string4keys[i];
						else if(sy <= _keyHeight * 2)
							k= _string5keys[i];
						else if(sy <= _keyHeight * 3)
							k= _string6keys[i];
						else
							return _keyHit;
						
						_keyHit._key= k._id;
						
						return _keyHit;
					}
					
					w+= _stringKeyWidth;
				}//end of i
			}
			else
			{
				// Six-string layout: each band maps to a string, with the last band catching
				// everything up to 6*keyHeight.
				for(i=0;i < count;i++)
				{
					if(w > x)
					{
						if(sy <= _keyHeight)
							k= _string1keys[i];
						else if(sy <= _keyHeight * 2)
							k= _string2keys[i];
						else if(sy <= _keyHeight * 3)
							k= _string3keys[i];
						else if(sy <= _keyHeight * 4)
							k= _string4keys[i];
						else if(sy <= _keyHeight * 5)
							k= _string5keys[i];
						else
							k= _string6keys[i];
						
						_keyHit._key= k._id;
						
						return _keyHit;
					}
					
					w+= _stringKeyWidth;
				}//end of i
			}
		}
		
		//check for time keys
		if(sy < _keyHeight * 7)
		{
			//check for scroll strike
			if(_zone2._isSelected == false)
				return _keyHit;
			
			// The time row needs zone 2's ACTION_DOWN selection. Column edges start at one width
			// minus the zone's scroll, which is normally 0.
			x-= _drawRect.left;
			
			int i,count;

			count= _timeKeys.length;

			int w= _stringKeyWidth;
			w-= _zone2._scrollX;

			Keyboard.TimeKey k;
			for(i=0;i < count;i++)
			{
				if(w > x)
				{
					k= _timeKeys[i];
					
					_keyHit._key= k._id;
					
					return _keyHit;
				}
				
				w+= _stringKeyWidth;
			}//end of i
			
			return _keyHit;
		}//end of time keys
		
		//check for bottom
		int count= _bottomKeys.length;

		// Bottom row: seven equal columns; a touch right of the last edge gets no key.
		x-= _drawRect.left;
		
		int w= _bottomKeyWidth;
		
		int i;
		Keyboard.BottomKey k;
		for(i=0;i < count;i++)
		{
			if(w > x)
			{
				k= _bottomKeys[i];
				
				_keyHit._key= k._id;
				
				return _keyHit;
			}
			
			w+= _bottomKeyWidth;
		}//end of i

		return _keyHit;
	}//end of hitKeys

	/**
	 * Menu-mode hit test: three two-row bands of five menu keys, then the menu time key in the
	 * first column of the seventh row, then the bottom keys. No scroll zone selection is needed
	 * here.
	 */
	private Keyboard.KeyHit hitKeysMenuMode(int x,int y)
	{
		_keyHit.clear();
		
		//get drawing rect
		getDrawingRect(_drawRect);

		//check for out of drawRect
		if(x < _drawRect.left)
			return _keyHit;
		
		if(y < _drawRect.top)
			return _keyHit;
		
		if(x > _drawRect.right)
			return _keyHit;
		
		if(y > _drawRect.bottom)
			return _keyHit;
		
		//check for menu keys!!!
		int sy= y - _drawRect.top;
		int sx= x - _drawRect.left;

		//menu key1 row
		if(sy < _keyHeight*2)
		{
			int i,count,w;
			
			count= _menuKeys1.length;

			w= _menuKeyWidth;

			for(i=0;i < count;i++)
			{
				if(w > sx)
				{
					_keyHit._key= _menuKeys1[i]._id;
					
					return _keyHit;
				}
				
				w+= _menuKeyWidth;
			}//end of i

			return _keyHit;
		}
		
		//menu key2 row
		if(sy < _keyHeight * 4)
		{
			int i,count,w;
			
			count= _menuKeys2.length;

			w= _menuKeyWidth;

			for(i=0;i < count;i++)
			{
				if(w > sx)
				{
					_keyHit._key= _menuKeys2[i]._id;
					
					return _keyHit;
				}
				
				w+= _menuKeyWidth;
			}//end of i

			return _keyHit;
		}
		
		//menu key3 row
		if(sy < _keyHeight * 6)
		{
			int i,count,w;
			
			count= _menuKeys3.length;

			w= _menuKeyWidth;

			for(i=0;i < count;i++)
			{
				if(w > sx)
				{
					_keyHit._key= _menuKeys3[i]._id;
					
					return _keyHit;
				}
				
				w+= _menuKeyWidth;
			}//end of i

			return _keyHit;
		}
		
		//menu key repeat row
		if(sy < _keyHeight * 7)
		{
			int i,count,w;
			
			count= _menuTimeKeys.length;

			w= _stringKeyWidth;

			for(i=0;i < count;i++)
			{
				if(w > sx)
				{
					_keyHit._key= _menuTimeKeys[i]._id;
					
					return _keyHit;
				}
				
				w+= _stringKeyWidth;
			}//end of i

			return _keyHit;
		}

		int i,count;
		Keyboard.BottomKey k;
		
		count= _bottomKeys.length;

		x-= _drawRect.left;
		
		int w= _bottomKeyWidth;
		
		for(i=0;i < count;i++)
		{
			if(w > x)
			{
				k= _bottomKeys[i];
				
				_keyHit._key= k._id;
				
				return _keyHit;
			}
			
			w+= _bottomKeyWidth;
		}//end of i

		return _keyHit;
	}//end of hitKeysMenuMode

	//--------------------------------------------------------------------------------------------
	//touch event
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A null event is consumed without any action.
		if(event == null)
			return true;
		
		try
		{
			//scroll zones get the event first
			if(_menuMode == false)
			{
				// Outside menu mode both zones see every event first, so their scrolling flags are
				// current before any key is considered.
				_zone1.handleTouchEventScroll(event);
				_zone2.handleTouchEventScroll(event);
			}
			
			// While either zone scrolls, key handling is skipped for the whole event.
			if(_zone1._isScrolling == false && _zone2._isScrolling == false)
			{
				int action= event.getAction();
				int actMasked= action & MotionEvent.ACTION_MASK;
				
				int x= (int)event.getX();
				int y= (int)event.getY();
				
				int count,i;
				boolean needInvalidate;
				int index;
				
				switch(actMasked)
				{
					case MotionEvent.ACTION_DOWN:
						// A new gesture resets the tap toggle, arms the one-time pointer release
						// for a scroll and clears the solo flag.
						_canToggleString= false;//reset canToggle when down
						_mustClearAllPointer= true;
						_valueOrTimeHit= false;
						pointerDown(x,y,event.getPointerId(event.getActionIndex()));
						invalidate();
					break;
					
					case MotionEvent.ACTION_POINTER_DOWN:
						// We have a new pointer. Lets add it to the list of pointers
						index= event.getActionIndex();
						// Additional fingers use their own index; the getX() and getY() values
						// above belong to the first pointer only.
						pointerDown((int)event.getX(index),(int)event.getY(index),event.getPointerId(index));
						invalidate();
					break;
					
					case MotionEvent.ACTION_MOVE:
						count= event.getPointerCount();
						needInvalidate= false;
						// Every pointer in the event is offered to pointerMove, which ignores ids
						// it does not track.
						for(i=0;i < count;i++)
						{
							if(pointerMove((int)event.getX(i),(int)event.getY(i),event.getPointerId(i)))
								needInvalidate= true;
						}//end of i
						
						if(needInvalidate)
							invalidate();
					break;
					
					case MotionEvent.ACTION_POINTER_UP:
						// Only the lifted finger's slot is released; pointerUp does not use the
						// coordinates passed.
						pointerUp(x,y,event.getPointerId(event.getActionIndex()));
						stopRepeater();
						invalidate();
					break;
					
					case MotionEvent.ACTION_UP:
						// The last finger is up: report the remaining keys, then in solo mode
						// advance if a value was entered.
						allUp(true);//true=report key
						handleSolo();
						_valueOrTimeHit= false;
						invalidate();
						stopRepeater();
					break;
					
					case MotionEvent.ACTION_CANCEL:
						_valueOrTimeHit= false;
						// Cancel releases everything without entering values.
						allUp(false);//false=no report keys
						postInvalidate();
						stopRepeater();
						
						System.gc();
					break;
				}// end of actMasked
			}//end of check for scrolling
			else
			{
				//if we in scrolling mode first time,clear all pointers,and up keys
				if(_mustClearAllPointer)
				{
					// First event of a scroll: release the keys pressed by the initial touch
					// without reporting them.
					allUp(false);
					_mustClearAllPointer= false;
				}

			}//end of else
		}
		catch(Throwable t)
		{
			
		}
		
		// Always consumes the event, so the view keeps receiving the rest of the gesture.
		return true;
	}//end of onTouchEvent
	//--------------------------------------------------------------------------------------------
	//size changed
	@Override
	protected void onSizeChanged(int w,int h,int oldw,int oldh)
	{
		super.onSizeChanged(w,h,oldw,oldh);
		
		// Recomputes the layout and scroll limits for the new size.
		resetWidths();
		
		postInvalidate();
	}//end of onSizeChanged
	//--------------------------------------------------------------------------------------------
	//redraw
	public void postRedraw()
	{
		// Posts the invalidate through the activity's UI thread; with no activity the call fails
		// inside the try and no redraw is requested.
		try
		{
			activity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					postInvalidate();
				}//end of run
			});//end of new Runnable
		}
		catch(Throwable t)
		{
			
		}
	}//end of postRedraw
	
	/**
	 * postInvalidate can be called from any thread, so this needs no activity.
	 */
	public void redraw()
	{
		postInvalidate();
	}//end of redraw
	//--------------------------------------------------------------------------------------------
	//application
	protected float pointToPx(float point)
	{
		// Converts points to pixels as point * 160 / 72 * density; for example 25 pt at density 2
		// gives about 111.
		float result= point;
		
		result*= 160;
		result/= 72;//pt
		result*= _scale;
		
		return result;
	}//end of pointToPx
	//--------------------------------------------------------------------------------------------
	//interface StringKeyListener routines
	public void onStringKey(int str,int pragche)
	{
		// Called by a StringKey's reportKey. Without a listener nothing is entered and
		// _valueOrTimeHit stays as it was.
		if(_keyslistener == null)
			return;

		// Marks the gesture as having entered a value, which handleSolo checks on ACTION_UP.
		_valueOrTimeHit= true;
		
		try
		{
			// The banjo layout raises string 6 values below 5 to 5. drawStringKeysBanjo matches this by
			// leaving frets 0-4 of that row blank and labelling fret 5 as "0".
			if(_instrument == Song.BANJO)
			{
				//check for 6 string and pragche less than 5
				if(str == 6 && pragche < 5)
					pragche= 5;
			}
			
			// A report of a different string or value ends the tap toggle, so a later release
			// reports instead of clearing.
			if(_canToggleString)
			{
				if(pragche != _oldPragche)
					_canToggleString= false;
				else if(str != _oldString)
					_canToggleString= false;
			}
				
			// The current note length goes with every value.
			_keyslistener.onStringKey(str,pragche,_time);
		}
		catch(Throwable t)
		{
			
		}
	}//end of onStringKey
	
	/**
	 * Reports at most once per key per gesture: reportKey sets _wasHit, which only clearPointers
	 * resets.
	 */
	protected void reportStringKey(StringKey sk)
	{
		try
		{
			if(sk != null)
			{
				if(sk._wasHit == false)
					sk.reportKey();
			}
		}
		catch(Throwable t)
		{
			
		}
	}//end of reportStringKey
	
	/**
	 * Asks the listener to clear this string's value; used when a tap repeats the value already
	 * there.
	 */
	protected void clearStringValue(StringKey sk)
	{
		try
		{
			if(sk != null)
			{
				if(_keyslistener != null)
				{
					int s= sk._string;
					int p= sk._pragche;
					_keyslistener.onClearStringValue(s,p);
				}
			}
		}
		catch(Throwable t)
		{
			
		}
	}//end of clearStringValue
	//--------------------------------------------------------------------------------------------
	//interface BottomKeyListener routines
	public void onBottomKey(int id)
	{
		// Every bottom command, including close, needs the listener; KEY_EMPTY and unknown ids
		// match no case.
		if(_keyslistener == null)
			return;

		try
		{
			switch(id)
			{
				case KEY_CLOSE_KEYBOARD:
					GuitarTabsActivity a= activity();
					if(a != null)
						a.hideKeyboard();
				break;
				
				case KEY_LEFT:
					_keyslistener.onLeftKey();
				break;
				
				case KEY_RIGHT:
					_keyslistener.onRightKey();
				break;
				
				case KEY_DELETE:
					_keyslistener.onDelKey(_time);
				break;
				
				case KEY_MENU:
					toggleMenuMode();
				break;
				
				case KEY_UNDO:
					_keyslistener.onUndoKey();
				break;	
				
				// Solo only flips a flag here; drawSoloKey shows it and handleSolo acts on it.
				case KEY_SOLO:
					if(_soloMode)
						_soloMode= false;
					else
						_soloMode= true;
				break;
			}//end of switch
		}
		catch(Throwable t)
		{
			
		}
	}//end of onBottomKey
	
	/**
	 * Switches menu mode and blanks the delete and solo keys while it is on, so they draw nothing
	 * and cannot be pressed; leaving menu mode gives their ids back.
	 */
	private void toggleMenuMode()
	{
		if(_menuMode)
		{
			_menuMode= false;
			_bottomKeys[_deleteIndex].setID(KEY_DELETE);
			_bottomKeys[_soloIndex].setID(KEY_SOLO);
		}
		else
		{
			_menuMode= true;
			_bottomKeys[_deleteIndex].setID(KEY_EMPTY);
			_bottomKeys[_soloIndex].setID(KEY_EMPTY);
		}
		
		postInvalidate();
	}//end of toggleMenuMode
	//--------------------------------------------------------------------------------------------
	//interface TimeKeyListener routines
	public void onTimeKey(int time,int id)
	{
		// Without a listener _time is left unchanged as well.
		if(_keyslistener == null)
			return;

		try
		{
			if(id == KEY_TIE)
			{
				_keyslistener.onTieKey();
				postInvalidate();
				return;
			}
			
			// Stored before notifying, so the redraw that follows highlights the new key.
			_time= time;
			_keyslistener.onTimeKey(time);
			postInvalidate();
		}
		catch(Throwable t)
		{
			
		}
	}//end of onTimeKey
	
	/**
	 * Sets the highlighted length from outside without calling the listener back.
	 */
	public void onTabSelectionChanged(int newVal)
	{
		_time= newVal;
		postInvalidate();
	}//end of onTabSelectionChanged
	//--------------------------------------------------------------------------------------------
	//key repeater
	protected class RepeaterTask extends TimerTask
	{
		/**
		 * Key id to repeat; run executes on the Timer's thread, so it only hands the id on toward
		 * the UI thread.
		 */
		private int _id= 0;
		
		protected RepeaterTask(int id)
		{
			_id= id;
		}//end of RepeaterTask constructor
		
		@Override
		public void run()
		{
			try
			{
				onRepeatKey(_id);
			}
			catch(Throwable t)
			{
				
			}
		}//end of run
		
	}//end of RepeaterTask
	
	/**
	 * Replaces any running repeat with a daemon Timer that fires first after 250 ms and then every
	 * 250 ms; holding delete for one second repeats about four times before the release reports
	 * once more.
	 */
	private void startRepeater(int keyID)
	{
		try
		{
			stopRepeater();
			_timerRepeat= new Timer(true);
			RepeaterTask rt= new RepeaterTask(keyID);
			_timerRepeat.schedule(rt, 250, 250);
		}
		catch(Throwable t)
		{
			
		}
	}//end of startRepeater
	
	/**
	 * cancel stops further runs, and the field is cleared so the next start creates a fresh Timer.
	 */
	private void stopRepeater()
	{
		if(_timerRepeat != null)
		{
			try
			{
				_timerRepeat.cancel();
				_timerRepeat.purge();
				_timerRepeat= null;
			}
			catch(Throwable t)
			{
				
			}
		}
	}//end of stopRepeater
	
	/**
	 * Runs on the timer thread and moves the work to the UI thread; a missing activity throws into
	 * RepeaterTask's catch.
	 */
	private void onRepeatKey(int keyID)
	{
		//repeated keys are handled on the ui thread
		activity().runOnUiThread(new RepeatRunnable(keyID));
	}//end of onRepeatKey
	
	/**
	 * Carries the key id across to the UI thread.
	 */
	class RepeatRunnable implements Runnable
	{
		protected int keyID= 0;
		
		protected RepeatRunnable(int keyID)
		{
			this.keyID= keyID;
		}//end of RepeatRunnable
		
		public void run()
		{
			try
			{
				onRepeatKeyPRV(keyID);
			}
			catch(Throwable t)
			{
				
			}
		}//end of run
	}//end of RepeatRunnable
	
	/**
	 * Only delete, right and left repeat; any other id stops the timer, so a repeater started for
	 * another key ends on its first tick.
	 */
	private void onRepeatKeyPRV(int keyID)
	{
		try
		{
			switch(keyID)
			{
				case KEY_DELETE:
					_keyslistener.onDelKey(_time);
				break;
				
				case KEY_RIGHT:
					_keyslistener.onRightKey();
					break;
					
				case KEY_LEFT:
					_keyslistener.onLeftKey();
					break;
					
				default:
					stopRepeater();
				break;
			}//end of switch
		}
		catch(Throwable t)
		{
			
		}
	}//end of onRepeatKeyPRV
	//--------------------------------------------------------------------------------------------
	//menu key routines
	@Override
	public void onMenuKey(int id)
	{
		// Maps each menu id to one listener call; KEY_EMPTY and unknown ids match no case.
		try
		{
			switch(id)
			{
				case KEY_COPY_BAR:
					_keyslistener.onCopyBar();
					break;
					
				case KEY_PASTE_BAR:
					_keyslistener.onPasteBar();
					break;
					
				case KEY_CLEAR_BAR:
					_keyslistener.onClearBar();
					break;
					
				case KEY_DELETE_BAR:
					_keyslistener.onDeleteBar();
					break;
					
				case KEY_INSERT_BAR:
					_keyslistener.onInsertBar();
					break;				
					
				case KEY_BEND_UP:
					_keyslistener.onBendUp();
					break;
					
				case KEY_BEND_DOWN:
					_keyslistener.onBendDown();
					break;
					
				case KEY_VIBRATO:
					_keyslistener.onVibrato();
					break;
					
				case KEY_REPEATE_BEAT:
					_keyslistener.onRepeatBeat();
					break;
					
				case KEY_START_LOOP:
					_keyslistener.onStartLoop();
					break;
					
				case KEY_END_LOOP:
					_keyslistener.onEndLoop();
					break;
					
				case KEY_PM:
					_keyslistener.onPM();
					break;
					
				case KEY_SLIDE_UP:
					_keyslistener.onSlideUp();
					break;
					
				case KEY_SLIDE_DOWN:
					_keyslistener.onSlideDown();
					break;
			}//end of switch
		}
		catch(Throwable t)
		{
			
		}
	}//end of onMenuKey
	//--------------------------------------------------------------------------------------------
	//instrument routines
	public void setInstrument(int newInst)
	{
		// Changes which string rows are drawn and hit; values already entered are not touched
		// here.
		_instrument= newInst;
		postInvalidate();
	}//end of setInstrument
	
	private void handleSolo()
	{
		//check for solo before apply
		if(_soloMode == false || _valueOrTimeHit == false)
			return;
		
		// Calls onRightKey once, only in solo mode and only after a gesture that entered a value.
		try
		{
			if(_keyslistener != null)
				_keyslistener.onRightKey();
		}
		catch(Throwable t)
		{
			
		}
	}//end of handleSolo
	//--------------------------------------------------------------------------------------------
	//inner classes
	protected static class KeyHit
	{
		/**
		 * -1 means no key.
		 */
		protected int _key= -1;
		
		public void clear()
		{
			_key= -1;
		}//end of clear
	}//end of KeyHit
	
	/**
	 * Base for every key: tracks which pointer ids hold it, presses on the first id and releases
	 * on the last. Subclasses override onUp and reportKey to send their own callback.
	 */
	protected static class Key
	{
		protected String _name= "0";
		/**
		 * Pointer ids holding the key, packed from index 0 and padded with -1; addPointer stops at
		 * nine.
		 */
		protected int[] _pointers= new int[10];
		protected int _pointersCount= 0;
		protected boolean _isPressed= false;
		protected int _id= 0;
		/**
		 * Set when the key reports; reportStringKey skips keys already reported in the current
		 * gesture.
		 */
		protected boolean _wasHit= false;
		protected boolean _canRepeatEvents= false;
		/**
		 * Whether a sliding finger may press and release the key; only StringKey sets it.
		 */
		protected boolean _fireOnSlide= false;
		
		public Key()
		{
			clearPointers();
		}//end of Key
		
		public void setCanRepeat(boolean can)
		{
			_canRepeatEvents= can;
		}//end of setCanRepeat
		
		public void setID(int id)
		{
			_id= id;
		}//end of setID
		
		/**
		 * Resets the pressed state, the hit flag and all pointer ids; the constructor runs it too.
		 */
		protected void clearPointers()
		{
			_pointersCount= 0;
			
			_wasHit= false;
			
			if(_pointers != null)
			{
				int count= _pointers.length;
				for(int i=0;i < count;i++)
					_pointers[i]= -1;
			}
			
			_isPressed= false;
		}//end of clearPointers
		
		/**
		 * Ignores a slide onto a key that does not accept slides, a full array and an id already
		 * present; the first id presses the key.
		 */
		private void addPointer(int id,boolean drag)
		{
			if(_pointers == null)
				return;

			if(drag && _fireOnSlide == false)
				return;

			int count= _pointers.length;
			if(_pointersCount + 1 >= count)
				return;
			
			for(int i=0;i < _pointersCount;i++)
			{
				if(_pointers[i] == id)
					return;
			}//end of i
			
			_pointers[_pointersCount]= id;
			
			//first point pressed
			if(_pointersCount == 0)
				press();
			
			_pointersCount++;
		}//end of addPointer
		
		/**
		 * Removes an id and shifts the rest left. Example: [4, 7, 9] without 7 becomes [4, 9, -1]
		 * with count 2. When the last id goes the key is released; onUp fires only if the id was
		 * found and, for a slide, only on keys that accept slides.
		 */
		private void removePointer(int id,boolean drag)
		{
			boolean found= false;
			int count= _pointers.length;
			for(int i=0;i < count;i++)
			{
				if(i >= _pointersCount)
				{
					_pointers[i]= -1;
					continue;
				}
				
				if(found)
				{
					_pointers[i-1]= _pointers[i];
					
					if(i == _pointersCount-1)
						_pointers[i]= -1;
				}
				else
				{
					if(_pointers[i] == id)
					{
						found= true;
						_pointers[i]= -1;
					}
				}
			}//end of i
			
			if(found)
				_pointersCount--;
			
			if(_pointersCount < 0)
				_pointersCount= 0;
			
			//on slide only keys firing on slide report up
			boolean canUp= drag ? _fireOnSlide : true;
			
			// For a slide off a command key canUp is false, so the key just becomes unpressed
			// below without reporting.
			if(canUp && found && _pointersCount <= 0)
				onUp();
			
			if(_pointersCount <= 0)
				_isPressed= false;
		}//end of removePointer
		
		protected void press()
		{
			if(_isPressed)
				return;
			
			_isPressed= true;
		}//end of press
		
		/**
		 * Reports only on a pressed-to-released transition, so a second call does nothing.
		 */
		protected void onUp()
		{
			if(_isPressed == false)
				return;
			
			_isPressed= false;
			
			try
			{
				reportKey();
			}
			catch(Throwable t)
			{
				
			}
		}//end of onUp
		
		public void setName(String name)
		{
			_name= name;
		}//end of setName
		
		/**
		 * No-op in the base class; subclasses send their callback and set _wasHit.
		 */
		protected void reportKey()
		{
			//override routine
		}//end of reportKey
	}//end of Key
	
	/**
	 * A key for one string and one column value; it never reports on release by itself, because
	 * the view decides between reporting and clearing.
	 */
	protected static class StringKey extends Key
	{
		protected int _string;
		protected int _pragche;
		protected StringKeyListener _listener= null;
		
		protected StringKey(int string,int pragche)
		{
			_string= string;
			_pragche= pragche;
			
			// Lets a sliding finger press these keys, which vertical strokes rely on.
			_fireOnSlide= true;
		}//end of StringKey
		
		protected void setListener(StringKeyListener l)
		{
			_listener= l;
		}//end of setListener
		
		/**
		 * Only unpresses; pointerUp, allUp and pointerMove report string keys through
		 * reportStringKey instead.
		 */
		@Override
		protected void onUp()
		{
			if(_isPressed == false)
				return;
			
			_isPressed= false;
		}//end of onUp
		
		@Override
		protected void reportKey()
		{
			// _wasHit is set before the call, so a listener that throws still counts as reported.
			if(_listener != null)
			{
				_wasHit= true;
				
				try
				{
					_listener.onStringKey(_string,_pragche);
				}
				catch(Throwable t)
				{
					
				}
			}
		}//end of reportKey
	}//end of StringKey
	
	/**
	 * Command key for the bottom row; it reports its current id on release, so the id changes made
	 * by toggleMenuMode take effect at once.
	 */
	protected static class BottomKey extends Key
	{
		protected BottomKeyListener _listener= null;
		
		protected BottomKey(int id)
		{
			_id= id;
		}//end of BottomKey
		
		protected void setListener(BottomKeyListener l)
		{
			_listener= l;
		}//end of setListener
		
		@Override
		protected void onUp()
		{
			if(_isPressed == false)
				return;
			
			_isPressed= false;

			reportKey();
		}//end of onUp
		
		@Override
		protected void reportKey()
		{
			if(_listener != null)
			{
				_wasHit= true;
				
				try
				{
					_listener.onBottomKey(_id);
				}
				catch(Throwable t)
				{
					
				}
			}
		}//end of reportKey
	}//end of BottomKey
	
	/**
	 * Note-length key; reports its time code together with its id so the tie key can be told
	 * apart.
	 */
	protected static class TimeKey extends Key
	{
		protected int _time;
		protected TimeKeyListener _listener= null;
		
		protected TimeKey(int time)
		{
			_time= time;
		}//end of TimeKey
		
		protected void setListener(TimeKeyListener l)
		{
			_listener= l;
		}//end of setListener
		
		@Override
		protected void onUp()
		{
			if(_isPressed == false)
				return;
			
			_isPressed= false;
			
			reportKey();
		}//end of onUp
		
		@Override
		protected void reportKey()
		{
			if(_listener != null)
			{
				_wasHit= true;
				
				try
				{
					_listener.onTimeKey(_time,_id);
				}
				catch(Throwable t)
				{
					
				}
			}
		}//end of reportKey
	}//end of TimeKey
	
	/**
	 * Menu-mode command key that reports its id on release.
	 */
	protected static class MenuKey extends Key
	{
		protected MenuKeyListener _listener= null;
		
		protected MenuKey(int id)
		{
			_id= id;
		}//end of MenuKey
		
		protected void setListener(MenuKeyListener l)
		{
			_listener= l;
		}//end of setListener
		
		@Override
		protected void onUp()
		{
			if(_isPressed == false)
				return;
			
			_isPressed= false;
			
			reportKey();
		}//end of onUp
		
		@Override
		protected void reportKey()
		{
			if(_listener != null)
			{
				_wasHit= true;
				
				try
				{
					_listener.onMenuKey(_id);
				}
				catch(Throwable t)
				{
					
				}
			}
		}//end of reportKey
	}//end of MenuKey
	//--------------------------------------------------------------------------------------------
	//scroll zone
	protected static class ScrollZone
	{
		/**
		 * Current horizontal offset of the zone's content, kept between 0 and _maxScrollX by
		 * scrollTo.
		 */
		protected int _scrollX= 0;
		protected int _maxScrollX= 0;
		
		/**
		 * Obtained on the first event after a release and recycled on ACTION_UP or ACTION_CANCEL.
		 */
		protected VelocityTracker _velocityTracker= null;
		protected Scroller _scroller= null;
		
		protected boolean _isScrolling= false;
		/**
		 * Set when a move inside the zone travels farther vertically than horizontally and past
		 * _scrollDelta, before any scroll has started.
		 */
		protected boolean _verticalStroke= false;
		/**
		 * Movement threshold in pixels; init sets it to 10 points.
		 */
		protected int _scrollDelta= 20;
		protected int _startScrollX= 0;
		/**
		 * Upper bound for the fling velocity in px/s; init sets 200 points, but setBounds replaces
		 * it with three times the zone width.
		 */
		protected float _maxVelocity= 10;
		protected int _velocity= 0;
		protected int _oldX= 0;
		protected int _oldY= 0;
		/**
		 * True when the gesture's ACTION_DOWN landed inside _bounds; it gates every later event
		 * and the keyboard's hit tests.
		 */
		protected boolean _isSelected= false;
		protected int _activePointerId= 0;
		protected Rect _bounds= new Rect();
		
		/**
		 * Drives the fling animation frames on a background thread.
		 */
		private Timer _timer= null;
		
		/**
		 * Weak link back to the view, used only to request redraws.
		 */
		protected WeakReference<Keyboard> _keyboardRef= null;
		
		/**
		 * Needs the host's density for pointToPx, which is why Keyboard.init sets _scale first.
		 */
		protected void init(Context context,Keyboard host)
		{
			_scrollDelta= (int)host.pointToPx(10);
			
			_maxVelocity= (int)host.pointToPx(200);
			
			_scroller= new Scroller(context);
			
			initScroll(host);
		}//end of init
		
		/**
		 * Called by resetWidths with the zone's band of rows.
		 */
		protected void setBounds(Rect r)
		{
			if(r == null)
				return;
			
			_bounds.set(r);
			
			_maxVelocity= _bounds.width()*3;
		}//end of setBounds
		
		protected boolean contains(int x,int y)
		{
			if(_bounds == null)
				return false;
			
			if(_bounds.contains(x, y))
				return true;
			
			return false;
		}//end of contains
		
		protected int getHeight()
		{
			if(_bounds == null)
				return 0;
			
			return _bounds.height();
		}//end of getHeight
		
	    /**
	     * Tracks one gesture: DOWN inside the bounds selects the zone, a horizontal MOVE past the
	     * threshold starts scrolling, UP flings, CANCEL resets. Every event is fed to the velocity
	     * tracker. Returns true while the zone is selected; Keyboard reads the flags instead of
	     * the result.
	     */
	    public boolean handleTouchEventScroll(MotionEvent ev)
	    {
	        if (_velocityTracker == null)
	        	_velocityTracker= VelocityTracker.obtain();
	        
	        _velocityTracker.addMovement(ev);
	        
	        final int action = ev.getActionMasked();
	        // Coordinates of the first pointer, used for DOWN, MOVE and UP.
	        final int x = (int)ev.getX();
	        final int y = (int)ev.getY();
	        
	        switch(action)
	        {
		        case MotionEvent.ACTION_DOWN:
		        	_verticalStroke= false;
		    		_isScrolling= false;
		        	_isSelected= false;
		        	
		        	//try to find pointer at bounds
		    		if(_bounds.contains(x, y))
		        	{
		        		// A touch stops any running fling and records the start position and
		        		// offset.
		        		stopScroll();
		        		_isSelected= true;
		        		_oldX= x;
		        		_oldY= y;
		        		
		        		//save the ID of this pointer
		        		_activePointerId = ev.getPointerId(ev.getActionIndex()); 
		        		_startScrollX= _scrollX;
		        	}
		        break;
		        
		        case MotionEvent.ACTION_POINTER_DOWN:
		        {
		        	// Extra fingers matter only once scrolling has started, when they take over as
		        	// the active pointer.
		        	if(_isSelected == false)
		        		return false;
		        	
		        	//check for scrolling and not handle second down like this
		        	if(_isScrolling == false)
		        		return false;
		        	
		        	final int pointerIndex = ev.getActionIndex();
		        	_oldX = (int)ev.getX(pointerIndex);
		        	_oldY = (int)ev.getY(pointerIndex);  

		            // Remember which pointer is in control of the scrolling motion
		            _activePointerId = ev.getPointerId(pointerIndex);
		        }
		        break;
		        
		        case MotionEvent.ACTION_MOVE:
		        {
		        	if(_isSelected == false)
		        		return false;
		        	
		        	// Travel is measured from the touch-down point, not from the last move, so a
		        	// slow drag still crosses the threshold; once set, scrolling lasts until UP or
		        	// CANCEL.
		        	int delta= x - _oldX;
		        	if(delta < 0)
		        		delta= -delta;
		        	
		        	if(delta > _scrollDelta)
		        		_isScrolling= true;
		        	else
		        	{
		        		// Vertical stroke detection only runs while scrolling has not started.
		        		int dy= y - _oldY;
		            	if(dy < 0)
		            		dy= -dy;

		            	//vertical move bigger than horizontal
		            	if(dy > _scrollDelta && dy > delta)
		            		_verticalStroke= true;
		        	}
		        		
		        	if(_isScrolling)
		        	{
		        		//compute velocity
		        		_velocityTracker.computeCurrentVelocity(1000, _maxVelocity);
		        		// Negated because the content moves opposite to the finger, so the fling
		        		// continues in the scroll direction.
		        		_velocity= -(int)_velocityTracker.getXVelocity(_activePointerId);
		        		// The offset follows the finger: start 0, down at 500 and the finger now
		        		// at 300 gives scrollTo(200).
		        		scrollTo(_startScrollX + _oldX - x);
		        	}
		        }
		        break;
		        
		        case MotionEvent.ACTION_POINTER_UP:
		        {
		        	if(_isSelected == false)
		        		return false;
		        	
		        	//check for scrolling and not handle second up like this
		        	if(_isScrolling == false)
		        		return false;
		        	
		        	onSecondaryPointerUp(ev);
		        }
		        break;
		        
		        case MotionEvent.ACTION_UP:
		        {
		        	if(_isSelected == false)
		        		return false;
		        	
		        	if(_isScrolling)
		        	{
		        		// Takes the final position from the lift point, then flings from there
		        		// with the last velocity.
		        		scrollTo(_startScrollX + _oldX - x);
		        		//start handling fling scroll
		        		startScroll();
		        	}
		        	else
		        	{
		        		//no scroll,stop all
		        		stopScroll();
		        	}
		        	
		        	// _isSelected stays set after UP until the next DOWN.
		        	_isScrolling= false;
		        	_verticalStroke= false;
		        	
		        	if(_velocityTracker != null)
		            {
		        		_velocityTracker.recycle();
		        		_velocityTracker= null;
		            }
		        }
		        break;
		        
		        case MotionEvent.ACTION_CANCEL:
		        {
		        	// Cancel also clears the selection and starts no fling.
		        	if(_isSelected == false)
		        		return false;
		        	
		        	//clear all, and no fling scroll
		        	_isSelected= false;
		    		_isScrolling= false;
		        	_verticalStroke= false;
		        	
		    		//clear velocity tracker
		        	if(_velocityTracker != null)
		            {
		        		_velocityTracker.recycle();
		        		_velocityTracker= null;
		            }
		        }
		        break;
	            
	            default:
	            break;
	        }//end of switch
	        
	        if(_isSelected)
	        	return true;
	        else
	        	return false;
	    }//end of handleTouchEventScroll
	    
	    /**
	     * If the lifted finger was the active one, the other of the first two pointers takes over
	     * and the velocity history restarts.
	     */
	    private void onSecondaryPointerUp(MotionEvent ev)
	    {
	        final int pointerIndex = ev.getActionIndex();
	        final int pointerId = ev.getPointerId(pointerIndex);
	        if(pointerId == _activePointerId)
	        {
	            // This was our active pointer going up. Choose a new
	            // active pointer and adjust accordingly.
	            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
	            _oldX = (int)ev.getX(newPointerIndex);
	            _oldY = (int)ev.getY(newPointerIndex);
	            _activePointerId = ev.getPointerId(newPointerIndex);
	            
	            //clear velocity
	            if(_velocityTracker != null)
	            	_velocityTracker.clear();
	        }
	    }//end of onSecondaryPointerUp
	    
		protected void setKeyboard(Keyboard host)
		{
			_keyboardRef= null;
			
			if(host == null)
				return;
			
			_keyboardRef= new WeakReference<Keyboard>(host);
		}//end of setKeyboard
		
		protected Keyboard keyboard()
		{
			if(_keyboardRef == null)
				return null;
			
			return _keyboardRef.get();
		}//end of keyboard
		
		/**
		 * Uses postInvalidate because scrollTo also runs on the fling timer thread.
		 */
		protected void redraw()
		{
			try
			{
				Keyboard host= keyboard();
				if(host == null)
					return;
				
				host.postInvalidate();
			}
			catch(Throwable t)
			{
				
			}
		}//end of redraw
		
		/**
		 * The base version only resets; the subclasses compute a real limit.
		 */
		protected void initScroll(Keyboard k)
		{
			_scrollX= 0;
			_maxScrollX= 0;
		}//end of initScroll
		
		/**
		 * Daemon timer ticking every 15 ms, starting at once.
		 */
		private void startTimer()
		{
			stopTimer();
			
			_timer= new Timer(true);
			ScrollTimeZoneWorker worker= new ScrollTimeZoneWorker();
			_timer.schedule(worker, 0, 15);
		}//end of startTimer
		
		private void stopTimer()
		{
			if(_timer == null)
				return;
			
			_timer.cancel();
			_timer.purge();
			_timer= null;
		}//end of stopTimer
		
		/**
		 * synchronized with stopScroll and onTimerScroll because the UI thread and the timer
		 * thread both use _scroller. The fling starts at the current offset and is bounded to
		 * 0.._maxScrollX.
		 */
		protected synchronized void startScroll()
		{
			_scroller.fling(_scrollX, 0, _velocity, 0, 0, _maxScrollX, 0, 0);

			startTimer();
		}//end of startScroll
		
		protected synchronized void stopScroll()
		{
			stopTimer();
			
			if(_scroller.isFinished() == false)
				_scroller.forceFinished(true);
		}//end of stopScroll
		
		/**
		 * Advances the Scroller one step per tick and stops the timer when the animation ends.
		 */
		protected synchronized void onTimerScroll()
		{
			if(_scroller.isFinished())
			{
				stopScroll();
				return;
			}
			
			boolean more= _scroller.computeScrollOffset();
			scrollTo(_scroller.getCurrX());
			
			if(more == false)
				stopScroll();
		}//end of onTimerScroll
		
		/**
		 * Clamps to 0.._maxScrollX and redraws only when the offset changed; 2500 with a limit of
		 * 2160 becomes 2160.
		 */
		public void scrollTo(int newX)
		{
			int old= _scrollX;
			
			_scrollX= newX;

			if(_scrollX < 0)
				_scrollX= 0;
			
			if(_scrollX > _maxScrollX)
				_scrollX= _maxScrollX;
			
			if(old == _scrollX)
				return;
			
			redraw();
		}//end of scrollTo
				
		/**
		 * Timer task that calls onTimerScroll and catches anything it throws, so an exception does
		 * not end the timer's thread.
		 */
		class ScrollTimeZoneWorker extends TimerTask
		{
			@Override
			public void run()
			{
				try
				{
					onTimerScroll();
				}
				catch(Throwable t)
				{
					
				}
			}//end of run
		}//end of ScrollTimeZoneWorker
	}//end of ScrollZone
	//--------------------------------------------------------------------------------------------
	//scroll zone strings
	protected static class ScrollZoneStrings extends ScrollZone
	{
		/**
		 * The limit is the width of all 27 columns minus the view width, at least 0. Example: 120
		 * px columns in a 1080 px view give 3240 - 1080 = 2160. A smaller new limit clamps the
		 * current offset.
		 */
		@Override
		protected void initScroll(Keyboard k)
		{
			if(k == null)
			{
				_scrollX= 0;
				_maxScrollX= 0;
				return;
			}

			k.getDrawingRect(k._drawRect);
			
			_maxScrollX= k._stringKeyWidth * k._string1keys.length;
			_maxScrollX-= k._drawRect.width();
			if(_maxScrollX < 0)
				_maxScrollX= 0;
			
			if(_maxScrollX > 0)
			{
				if(_scrollX > _maxScrollX)
					_scrollX= _maxScrollX;
			}
		}//end of initScroll
	}//end of ScrollZoneStrings
	
	//scroll zone times
	protected static class ScrollZoneTimes extends ScrollZone
	{
		@Override
		protected void initScroll(Keyboard k)
		{
			if(k == null)
			{
				_scrollX= 0;
				_maxScrollX= 0;
				return;
			}

			k.getDrawingRect(k._drawRect);
			
			// Same rule for the nine time keys; since resetWidths keeps the column width at most
			// width/9, the limit comes out 0.
			_maxScrollX= k._stringKeyWidth * k._timeKeys.length;
			_maxScrollX-= k._drawRect.width();
			if(_maxScrollX < 0)
				_maxScrollX= 0;
			
			if(_maxScrollX > 0)
			{
				if(_scrollX > _maxScrollX)
					_scrollX= _maxScrollX;
			}
		}//end of initScroll
	}//end of ScrollZoneTimes
	//--------------------------------------------------------------------------------------------
	//keyboard listener interface
	public static interface KeyListener
	{
		/**
		 * Returns the value the string currently holds; compared with the tapped key to choose
		 * between entering and clearing.
		 */
		public int getCurrentPragche(int string);
		
		/**
		 * Receives a string, its column value (banjo string 6 raised to at least 5) and the
		 * current time code.
		 */
		public void onStringKey(int str,int pragche,int time);

		public void onLeftKey();

		public void onRightKey();
		
		/**
		 * time is the current note-length code.
		 */
		public void onDelKey(int time);
		
		public void onUndoKey();
		
		/**
		 * Called with the chosen code; the tie key goes to onTieKey instead.
		 */
		public void onTimeKey(int time);
		
		public void onTieKey();
		
		public void onVibrato();
		
		public void onBendUp();
		
		public void onBendDown();

		public void onCopyBar();
		
		public void onPasteBar();

		public void onClearBar();

		public void onDeleteBar();

		public void onInsertBar();
		
		/**
		 * Called instead of onStringKey when a tap repeats the string's current value.
		 */
		public void onClearStringValue(int str,int pragche);
		
		public void onRepeatBeat();

		public void onStartLoop();

		public void onEndLoop();
		
		public void onPM();
		
		public void onSlideUp();
		
		public void onSlideDown();
	}//end of KeyListener
}//end of Keyboard
