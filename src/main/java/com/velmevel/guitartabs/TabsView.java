/*
 * Draws a song as rows of tablature on a scrolling Android View and turns touches and keyboard
 * callbacks into edits of the Song model. onDraw paints the background, the header buttons, the
 * visible rows, the play button and an optional menu, and drawRow lays out the staff, repeats,
 * metrics, fret values, effects and time stems for one or two takts. Touches go from onTouchEvent
 * to the menu, the play button and then handleTouchEventScroll, which either scrolls with a
 * Timer-driven Scroller or ends in hit, which moves the Selection. Editing callbacks first call
 * activateSelection to push the Selection into the song's active takt, base note and cvant. They
 * wrap the change in CommandsManager startAction and endAction for undo, then call
 * reloadSelection, makeSelectionVisible and postInvalidate.
 */
package com.velmevel.guitartabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import com.velmevel.guitartabs.tabs.BaseNote;
import com.velmevel.guitartabs.tabs.Cvant;
import com.velmevel.guitartabs.tabs.Song;
import com.velmevel.guitartabs.tabs.Takt;
import com.velmevel.guitartabs.theme.Themes;
import com.velmevel.guitartabs.undoredo.Command;
import com.velmevel.guitartabs.undoredo.CommandsManager;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class TabsView extends View
		implements PushBtn.ButtonListener, SoundPlayer.StopListener,
		SoundPlayer.SelectionPlayListener,
		Keyboard.KeyListener,
		BPMDialog.BPMDlgResultListener,
		MetricsDialog.MetricsDlgResultListener,
		Menu.IRedraw
{
	/**
	 * Static scratch oval reused by drawNoteBody so that no RectF is allocated per call; every
	 * TabsView instance shares this one object.
	 */
	static private RectF _oval=new RectF();
	
	/**
	 * Cursor into the song, addressed by takt index, base-note index within that takt and cvant
	 * index within the base note, plus the highlight color and a visibility flag. A fresh
	 * Selection has takt -1, so isEmpty is true until set is called; drawSelection,
	 * activateSelection and getActiveCvantTime treat an empty selection as nothing selected.
	 */
	static class Selection {
		protected int _color=Themes.tabs_selectionColor;
		protected int _takt=-1;
		protected int _baseNote=0;
		protected int _cvant=0;
		protected boolean _visible=true;
		
		
		public Selection() {
		}
		
		/**
		 * Copies all five fields, color and visibility included; saveSelection and
		 * restoreSelection use it to snapshot the editing cursor and bring it back after playback
		 * moved it.
		 */
		public void set(Selection s) {
			_color=s._color;
			_takt=s._takt;
			_baseNote=s._baseNote;
			_cvant=s._cvant;
			_visible=s._visible;
		}	
		
		/**
		 * Moves the cursor but leaves color and visibility alone, so callers such as hit and
		 * setPlaySelection set _color themselves when it must change.
		 */
		public void set(int takt,int baseNote,int cvant) {
			_takt=takt;
			_baseNote=baseNote;
			_cvant=cvant;
		}	
	
		/**
		 * Compares only the position, not color or visibility; hit uses it to tell a tap on the
		 * already selected cvant from a tap on a new one.
		 */
		public boolean isSame(int takt,int baseNote,int cvant) {
			if (_takt!=takt) return false;
			if (_baseNote!=baseNote) return false;
			if (_cvant!=cvant) return false;
			return true;
		}

		public void setTakt(int v) {
			_takt=v;
		}	

		public void setBaseNote(int v) {
			_baseNote=v;
		}

		public void setCvant(int v) {
			_cvant=v;
		}
		
		/**
		 * Any negative index counts as empty, so a default Selection (takt -1) is empty while one
		 * set to 0,0,0 is not.
		 */
		public boolean isEmpty() {
			return _takt<0 || _baseNote<0 || _cvant<0;
		}
		
	}
	
	// ------------------------------//
	protected WeakReference<GuitarTabsActivity> _activity=null;
	/**
	 * Refreshed from getDrawingRect at the start of each frame and before each hit test, so its
	 * values are the view's current visible rectangle.
	 */
	protected Rect _drawRect=new Rect();
	protected Paint _paint=new Paint();
	/**
	 * Draws fret values, tuning labels, metrics, stems, beams and effect marks; many helpers
	 * change its text size, color, style or stroke width and put them back afterwards, so the
	 * order of drawing calls matters.
	 */
	protected Paint _tpaint=new TextPaint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Draws the takt numbers above each row; drawSong sets it to three quarters of the value text
	 * size every frame.
	 */
	protected TextPaint _taktPaint=new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected Rect _tmpRect=new Rect();
	protected Rect _textRect=new Rect();
	protected RectF _tieOval=new RectF();
	
	/**
	 * A Song exists from construction so the view can draw before setSong or newSong is called;
	 * init fills it with makeDemoSong.
	 */
	protected Song _song=new Song();
	protected int _marginX=2;
	protected int _marginY=2;
	
	/**
	 * Height reserved above the first row for the header buttons; setHeaderButtonsBounds computes
	 * it, and every row position and hit test adds it to _marginY.
	 */
	protected int  _songHeaderY=0;
	/**
	 * These defaults are replaced in init, resetWidths and initStringsCount from density and view
	 * width: _taktHeight becomes strings count times _stringHeight, _space is the gap between
	 * rows, and _taktStart/_taktEnd are insets inside a takt, the start one holding the metric
	 * digits.
	 */
	protected int _taktHeight   =30;
	protected int _taktWidth    =10;
	protected int _taktStart    =1;
	protected int _taktEnd      =1;
	protected int _stringHeight = 5;
	protected int _space        =10;
	protected float _textSize   =12.0f;
	
	/**
	 * Display density; pointToPx multiplies by it.
	 */
	protected float _scale=1.0f;
	/**
	 * Vertical content offset in pixels, kept within 0.._maxScrollY by scrollTo; drawing subtracts
	 * it and hit tests add it back.
	 */
	protected int _scrollY=0;
	protected int _maxScrollY=0;
	/**
	 * Obtained on the first touch event and recycled on ACTION_UP or ACTION_CANCEL, so it lives
	 * for one gesture.
	 */
	protected VelocityTracker _velocityTracker=null;
	protected Scroller _scroller=null;
	protected boolean _isScrolling=false;
	/**
	 * Vertical finger travel in pixels beyond which a touch stops being a tap and starts dragging
	 * the content.
	 */
	protected int _scrollDelta=20;
	protected int _startScrollY=0;
	/**
	 * Speed cap passed to computeCurrentVelocity; init sets it from the screen height and
	 * initScroll rescales it with the song length.
	 */
	protected float _maxVelocity=10.0f;
	/**
	 * Fling speed handed to the Scroller by startScroll, stored negated so that moving the finger
	 * up increases _scrollY.
	 */
	protected int _velocity=0;
	protected int _oldX=0;
	protected int _oldY=0;
	/**
	 * True only when the current gesture began inside the drawing rect; MOVE, UP and pointer
	 * events return false otherwise.
	 */
	protected boolean _isSelected=false;
	protected int _activePointerId=0;
	
	/**
	 * Timer task that startTimer schedules every 15 ms on the Timer's background thread; each run
	 * advances the fling through onTimerScroll, and any throwable is swallowed so the Timer keeps
	 * running.
	 */
	class TimeScrollWorker extends TimerTask {
		
		public TimeScrollWorker() {
		}	
		
		@Override
		public void run() {
			try {
				onTimerScroll();
			} catch (Throwable e) {
			}
		}
	}
	
	private long _startTime=0;
	private int _startScroll=0;
	/**
	 * Set by startTimer and cleared by stopTimer, so it is non-null only while a fling animation
	 * is scheduled.
	 */
	private Timer _timer=null;
	
	/**
	 * Only ever set to true, in resetWidths, when the view is wide enough for two takts of
	 * _minTaktWidth; drawing, hit tests, scrolling and makeSelectionVisible all pair takts when it
	 * holds.
	 */
	protected boolean _twoTaktsPerRow=false;
	protected int _minTaktWidth=300;
	protected int _textHeight=0;
	/**
	 * These two carry state across rows during one drawSong pass: a metric is printed at the first
	 * takt of the frame and then only where it differs from the last one printed.
	 */
	protected boolean _mustDrawTaktMetric=false;
	protected int _lastDrawnMetric=-1;
	/**
	 * elapsedRealtime of the previous tap; hit treats two taps within 400 ms as a request to show
	 * the keyboard.
	 */
	protected long _lastHitTime=0;
	
	public static final int PLAY_BTN=1;
	protected PushCircleBtn _playButton=new PushCircleBtn(PLAY_BTN);
	protected Player _player=null;
	protected boolean _isPlaying=false;
	protected SoundPlayer _soundPlayer=null;
	/**
	 * _selection is what editing works on and what playback highlights; _selectionSave keeps the
	 * editing cursor while setPlaySelection moves _selection during playback.
	 */
	protected Selection _selection=new Selection();
	protected Selection _selectionSave=new Selection();
	/**
	 * Becomes true when onDelKey clears an already empty cvant; while it holds, deletes also move
	 * left or drop an empty last takt. Most other keys reset it.
	 */
	protected boolean _backspaceBehave=false;
	
	// header buttons
	public static final int BTN_NONE=-1; 
	public static final int BTN_TITLE=2;
	public static final int BTN_ARTIST=3;
	public static final int BTN_TABAUTHOR=4;

	public static final int BTN_TEMPO=5;
	public static final int BTN_GUITAR_BASS=6;

	protected TabsButton _btnTitle=new TabsButton(BTN_TITLE);
	protected TabsButton _btnArtist=new TabsButton(BTN_ARTIST);
	protected TabsButton _btnTabAuthor=new TabsButton(BTN_TABAUTHOR);
	protected TempoButton _btnTempo=new TempoButton(BTN_TEMPO);
	protected GuitarBtn _btnGuitar=new GuitarBtn(BTN_GUITAR_BASS);
	protected boolean _hideSystemUIOnTouch=false;
	/**
	 * Which header text is being edited in the activity's hidden text field, or BTN_NONE;
	 * onTouchEvent commits that text on the next touch down inside the view.
	 */
	private int _editedButton=-1;

	/**
	 * _selectedMetricsTakt is the takt whose metric area was touched; _drawMetricsSelection shows
	 * its highlight only while the finger is down and is cleared by scrolling, release or cancel.
	 */
	private int _selectedMetricsTakt=-1;
	private boolean _drawMetricsSelection=false;
	
	/**
	 * Bar clipboard: onCopyBar fills _savedTakt and sets the flag, onPasteBar refuses to paste
	 * while the flag is false.
	 */
	private Takt _savedTakt=new Takt(0);
	private boolean _bBarClipboardOn=false;
	/**
	 * Set through setKeyboardOn and setKeyboardOff; when true, a touch down inside the view stops
	 * playback.
	 */
	private boolean _bKeyboardOn=false;
	private Path _path=new Path();
	/**
	 * Records undo steps; editing callbacks bracket each change with startAction and then
	 * endAction, or cancelAction when nothing changed.
	 */
	private CommandsManager _cmdManager=new CommandsManager();
	/**
	 * Set by hitMetrics on a touch down left of the first row's staff and read by hit on the
	 * matching tap to open the tuning list.
	 */
	private boolean _tunningHit=false;
	private int _screenHeight=100;

	// Colors
	protected int _backColor   =  0xffdddfde;
	protected int _playSelectionColor=0xff9babbf;
	protected int _textColor   =   0xff210900;

	protected int _taktIndexColor=  0xff7e9aac;
	protected int _tunningTextColor=0xff3b3b43;
	protected int _lineColor=       0xff5e5e5e;
	protected int _valuesColor=     0xff210900;

	protected int _timeColor=       0xff3b3b43;
	protected int _emptyTimeColor=  0xff949086;
	protected int _metricColor  =   0xff949086;
	protected int _metricSelectColor=0xff9babbf;
	protected int _btn_textColor=0xff210900;
	protected int _btn_textGreyColor=0xff5e5e5e;
	
	/**
	 * Upper bound for the play button side, converted in init from
	 * GuitarTabsActivity.MAX_CIRCLE_BTN_SIZE points to pixels.
	 */
	private int _maxPlayBtnSize=24;
    private int _instrument=0;
    /**
     * _stringsCount is how many staff lines are drawn and _startString the first string index read
     * from each Cvant; strings _startString.._allStringsCount are shown, e.g. 4 and 3 give strings
     * 3 to 6.
     */
    private int _stringsCount=6;
    private int _startString=1;
    private int _allStringsCount=6;
    private boolean _canChangeInstrument=true;
	/**
	 * Cached size of the "pm" label; drawSong resets both to -1 every frame and the first drawPM
	 * call measures them again.
	 */
	protected int _pmTextH=-1;
	protected int _pmTextW=-1;
	/**
	 * Drawn over the tab while _menuVisible is true, and offered each touch before anything else.
	 */
	protected Menu _menu=new Menu(this);
	protected boolean _menuVisible=false;
	
	
	
	/**
	 * @param context context
	 * @param attrs attrs
	 * @param defStyleAttr def style
	 */
	public TabsView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Every constructor puts the view on a software layer before init runs, so all its drawing
		// goes through a software bitmap rather than hardware acceleration.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		init(context);
	}

	/**
	 * @param context context
	 * @param attrs attrs
	 */
	public TabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		init(context);
	}

	/**
	 * @param context context
	 */
	public TabsView(Context context) {
		super(context);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		init(context);
	}


	/**
	 * Layers are drawn back to front so the menu, drawn last, covers everything; the drawing rect
	 * is refreshed first because the background and row layout read it, and a throwable anywhere
	 * ends the frame without redrawing.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		try { 
			getDrawingRect(_drawRect);
			drawBackground(canvas);
			drawHeader(canvas);
			drawSong(canvas);
			_playButton.draw(canvas);
			if (_menuVisible) _menu.draw(canvas);
		} catch(Throwable e) {
		}
	}
	
	/**
	 * Fills the whole drawing rect with the theme back color; every later layer draws on top of
	 * it.
	 */
	protected void drawBackground(Canvas canvas) {
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		_paint.setColor(_backColor);
		canvas.drawRect(_drawRect, _paint);
	}
	
	/**
	 * Walks takts from the top, advancing row by _taktHeight+_space and consuming two takts per
	 * row in two-takt mode. Rows that overlap the window from _scrollY to _scrollY+height are
	 * drawn at screen y row-_scrollY; rows above it still replay the metric bookkeeping so the
	 * first visible row knows whether its metric differs from the last one above.
	 */
	protected void drawSong(Canvas canvas) {
		if (_song==null) return;

		// Per-frame reset: the pm label is measured again and the first takt processed always
		// counts as needing its metric.
		_pmTextH=-1;
		_pmTextW=-1;
		_mustDrawTaktMetric=true;
		_tpaint.setTextSize(_textSize);
		_tpaint.setColor(_textColor);

		_taktPaint.setTextSize(_textSize*0.75f);
		_taktPaint.setColor(_taktIndexColor);

		// The height of "0" in the value font is the reference text height used to center fret
		// values on their strings.
		_tpaint.getTextBounds("0", 0, 1, _textRect);
		_textHeight=_textRect.height();


		int cnt=_song.getTaktsCount();
		int row=_marginY+_songHeaderY;
		int height=_drawRect.height();
		for (int i=0;i<cnt;i++) {
			// Example: _scrollY=500, view height 800, row at 460 with _taktHeight+_space=100:
			// 560>500 and 460<1300, so the row is drawn at y=-40, partly above the top edge.
			if (row+_taktHeight+_space>_scrollY && row<_scrollY+height) {
				drawRow(canvas,row-_scrollY,i);
			} else {
				// rows out of view only track which metric was drawn last
				int metric=_song.getTakt(i).getMetric();
				if (!_mustDrawTaktMetric && metric!=_lastDrawnMetric) _mustDrawTaktMetric=true;
				if (_mustDrawTaktMetric) {
					_mustDrawTaktMetric=false;
					_lastDrawnMetric=metric;
				}
				if (_twoTaktsPerRow) {
					Takt t=_song.getTakt(i+1);
					if (t!=null) {
						metric=t.getMetric();
						if (metric!=_lastDrawnMetric) _mustDrawTaktMetric=true;
						if (_mustDrawTaktMetric) {
							_mustDrawTaktMetric=false;
							_lastDrawnMetric=metric;
						}
					}
				}

			}
			if (_twoTaktsPerRow) {
				i++;	
			}
			row+=_taktHeight+_space;
			// Once the next row would start below the window bottom, the remaining takts are not
			// visited.
			if (row>_scrollY+height) break;
		}
	}


	/**
	 * select the first position of a new song
	 */
	public void initNewSongSelection() {
		// Puts the cursor on the first cvant of takt 0, makes that the song's active position,
		// restores the normal selection color in case playback changed it, and stores it as the
		// saved editing cursor.
		try {
			if (_selection!=null) {
				_selection.set(0,0,0);
				activateSelection();
				_selection._color=Themes.tabs_selectionColor;
				saveSelection();
				postInvalidate();
			}
		} catch(Throwable e){ 
		}
	}
	
	/**
	 * Fills the selected cvant's column over the full staff height plus half a string above and
	 * below, before the lines are drawn so they stay visible on top. Example: _taktWidth 600,
	 * _taktStart 40, _taktEnd 17 leave 543 px; 4 base notes get 135 px each and 2 cvants 67 px, so
	 * base note 1, cvant 1 starts at _marginX+40+135+67.
	 */
	protected void drawSelection(Canvas canvas,int y,int row) {
		if (_selection==null) return;
		if (!_selection._visible) return;
		if (_selection._takt<row) return;
		if (_selection._takt>row+1) return;
		if (_selection.isEmpty()) return;
		if (!_twoTaktsPerRow && _selection._takt!=row) return;
		int x=_marginX;
		if (_selection._takt==row+1) x+=_taktWidth; 
		Takt takt=_song.getTakt(_selection._takt);
		if (takt==null) return;
		int width=_taktWidth-(_taktStart+_taktEnd);
		x+=_taktStart;
		int bnoteW=width/takt.getBaseNotesCount();
		BaseNote bnote=takt.getBaseNote(_selection._baseNote);
		if (bnote==null) return;
		_paint.setColor(_selection._color);
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		x+=_selection._baseNote*bnoteW;
		width=bnoteW;
		int cvW=width/bnote.getCvantsCount();

		x+=_selection._cvant*cvW;
		width=cvW;

		int extH=_stringHeight/2;
		_textRect.set(x, y-extH,x+width,y+_taktHeight+extH);
		canvas.drawRect(_textRect, _paint);

	}

	/**
	 * Instrument codes 1 to 4 go to the bass, ukulele, banjo and cigar box variants; any other
	 * code draws six names. Labels are two thirds of the text size, right-aligned to the staff's
	 * left edge and vertically centered on each string line; the paint's size and color are
	 * restored at the end.
	 */
	protected void drawTunning(Canvas canvas,int y) {
		int i=_instrument;
		if (i==1) {
			drawTunningBass(canvas,y);
			return;
		}
		if (i==2) {
			drawTunningUke(canvas,y);
			return;
		}
		if (i==3) {
			drawTunningBanjo(canvas,y);
			return;
		}
		if (i==4) {
			drawTunningCigar(canvas,y);
			return;
		}
		float oldS=_tpaint.getTextSize();
		int oldC=_tpaint.getColor();
		_tpaint.setTextSize(_textSize/1.5f);
		_tpaint.setColor(_tunningTextColor);
		int tuning=_song.getTunning();
		int x=_marginX+_drawRect.left;
		y+=_stringHeight/2;
		_tpaint.getTextBounds("E#", 0, 2, _textRect);
		y+=_textRect.height()/2;
		// The width of "E#" is the room reserved left of the staff, so every label starts that far
		// before the staff edge.
		x-=_textRect.width();
		// string names from the top string to the bottom one
		String s1;
		String s2;
		String s3;
		String s4;
		String s5;
		String s6;
		switch (tuning) {
		case Song.TUNNING_DROPPED_D:
			s1="E";
			s2="B";
			s3="G";
			s4="D";
			s5="A";
			s6="D";
			break;
		case Song.TUNNING_BARITONE:
			s1="B";
			s2="F#";
			s3="D";
			s4="A";
			s5="E";
			s6="B";
			break;
		case Song.TUNNING_DOWN_HALF:
			s1="D#";
			s2="A#";
			s3="F#";
			s4="C#";
			s5="G#";
			s6="D#";
			break;
		case Song.TUNNING_OPEN_G:
			s1="D";
			s2="B";
			s3="G";
			s4="D";
			s5="G";
			s6="D";
			break;
		case Song.TUNNING_OPEN_D:
			s1="D";
			s2="A";
			s3="F#";
			s4="D";
			s5="A";
			s6="D";
			break;
		case Song.TUNNING_OPEN_A:
			s1="E";
			s2="A";
			s3="E";
			s4="C#";
			s5="A";
			s6="E";
			break;
		case Song.TUNNING_DROPPED_B:
			s1="C#";
			s2="G#";
			s3="E";
			s4="B";
			s5="F#";
			s6="B";
			break;
		case Song.TUNNING_DROPPED_A:
			s1="B";
			s2="F#";
			s3="D";
			s4="A";
			s5="E";
			s6="A";
			break;
		case Song.TUNNING_DROPPED_A_DIEZ:
			s1="C";
			s2="G";
			s3="D#";
			s4="A#";
			s5="F";
			s6="A#";
			break;
		case Song.TUNNING_DROPPED_DG:
			s1="E";
			s2="B";
			s3="G";
			s4="D";
			s5="G";
			s6="D";
			break;
		case Song.TUNNING_DROPPED_C:
			s1="D";
			s2="A";
			s3="F";
			s4="C";
			s5="G";
			s6="C";
			break;
		case Song.TUNNING_DROPPED_C_DIEZ:
			s1="D#";
			s2="A#";
			s3="F#";
			s4="C#";
			s5="G#";
			s6="C#";
			break;
		case Song.TUNNING_OPEN_E:
			s1="E";
			s2="B";
			s3="G#";
			s4="E";
			s5="B";
			s6="E";
			break;
		case Song.TUNNING_DOWN_ONE:
			s1="D";
			s2="A";
			s3="F";
			s4="C";
			s5="G";
			s6="D";
			break;
		case Song.TUNNING_OPEN_C:
			s1="E";
			s2="C";
			s3="G";
			s4="C";
			s5="G";
			s6="C";
			break;
		case Song.TUNNING_PORTO:
			s1="B";
			s2="A";
			s3="E";
			s4="B";
			s5="A";
			s6="D";
			break;
		case Song.TUNNING_DADGAD:
			s1="D";
			s2="A";
			s3="G";
			s4="D";
			s5="A";
			s6="D";
			break;
		case Song.TUNNING_OPEN_Gm:
			s1="D";
			s2="Bb";
			s3="G";
			s4="D";
			s5="G";
			s6="D";
			break;
		case Song.TUNNING_STANDARD_C:
			s1="C";
			s2="G";
			s3="D#";
			s4="A#";
			s5="F";
			s6="C";
			break;
		case Song.TUNNING_STANDARD_C_DIEZ:
			s1="C#";
			s2="G#";
			s3="E";
			s4="B";
			s5="F#";
			s6="C#";
			break;
		default:
			// E A D G B E
			s1="E";
			s2="B";
			s3="G";
			s4="D";
			s5="A";
			s6="E";
			break;
		}
		// Each name is drawn one _stringHeight below the previous one, matching the spacing of the
		// staff lines in drawRow.
		canvas.drawText(s1,x,y,_tpaint);
		y+=_stringHeight;
		canvas.drawText(s2,x,y,_tpaint);
		y+=_stringHeight;
		canvas.drawText(s3,x,y,_tpaint);
		y+=_stringHeight;
		canvas.drawText(s4,x,y,_tpaint);
		y+=_stringHeight;
		canvas.drawText(s5,x,y,_tpaint);
		y+=_stringHeight;
		canvas.drawText(s6,x,y,_tpaint);
		_tpaint.setTextSize(oldS);
		_tpaint.setColor(oldC);
	}

	/**
	 * Same placement as drawTunning for four strings; tuning codes other than the two listed fall
	 * to the default names.
	 */
	protected void drawTunningBass(Canvas canvas,int y) {
		float oldS=_tpaint.getTextSize();
		int oldC=_tpaint.getColor();
		_tpaint.setTextSize(_textSize/1.5f);
		_tpaint.setColor(_tunningTextColor);
		int tuning=_song.getTunning();
		int x=_marginX+_drawRect.left;
		y+=_stringHeight/2;
		_tpaint.getTextBounds("E#", 0, 2, _textRect);
		y+=_textRect.height()/2;
		x-=_textRect.width();
		String s1;
		String s2;
		String s3;
		String s4;
		switch (tuning) {
		case Song.TUNNING_DROPPED_D_BASS:
			s1="G";
			s2="D";
			s3="A";
			s4="D";
			break;
		case Song.TUNNING_DOWN_HALF_BASS:
			s1="F#";
			s2="C#";
			s3="G#";
			s4="D#";
			break;
		default:
			// E A D G bass tuning
			s1="G";
			s2="D";
			s3="A";
			s4="E";
			break;
		}
		canvas.drawText(s1,x,y,_tpaint);
		y+=_stringHeight;
		canvas.drawText(s2,x,y,_tpaint);
		y+=_stringHeight;
		canvas.drawText(s3,x,y,_tpaint);
		y+=_stringHeight;
		canvas.drawText(s4,x,y,_tpaint);
		_tpaint.setTextSize(oldS);
		_tpaint.setColor(oldC);
	}

	/**
	 * The default label comes first in the switch, but Java still matches the baritone and D cases
	 * before falling to it; the low-g code differs from the default only in its lowercase bottom
	 * label.
	 */
	protected void drawTunningUke(Canvas canvas,int y) {
		float oldS=_tpaint.getTextSize();
		int oldC=_tpaint.getColor();
		_tpaint.setTextSize(_textSize/1.5f);
		_tpaint.setColor(_tunningTextColor);
		int tuning=_song.getTunning();
		int x=_marginX+_drawRect.left;
		y+=_stringHeight/2;
		_tpaint.getTextBounds("E#", 0, 2, _textRect);
		y+=_textRect.height()/2;
		x-=_textRect.width();
		String s1;
		String s2;
		String s3;
		String s4;
		switch (tuning) {
		default:
			// G C E A ukulele, low g for tuning 24
			s1="A";
			s2="E";
			s3="C";
			s4=tuning!=Song.TUNNING_LOWG_UKE?"G":"g";
			break;
		case Song.TUNNING_BARITONE_UKE:
			s1="E";
			s2="B";
			s3="G";
			s4="D";
			break;
		case Song.TUNNING_D_UKE:
			s1="B";
			s2="F#";
			s3="D";
			s4="A";
			break;
		}
		canvas.drawText(s1,x,y,_tpaint);
		y+=_stringHeight;
		canvas.drawText(s2,x,y,_tpaint);
		y+=_stringHeight;
		canvas.drawText(s3,x,y,_tpaint);
		y+=_stringHeight;
		canvas.drawText(s4,x,y,_tpaint);
		_tpaint.setTextSize(oldS);
		_tpaint.setColor(oldC);
	}
	
	/**
	 * Five labels top to bottom: the first, third and fifth are fixed, and only the second and
	 * fourth change for the double C code.
	 */
	protected void drawTunningBanjo(Canvas canvas,int y) {
		float oldS=_tpaint.getTextSize();
		int oldC=_tpaint.getColor();
		_tpaint.setTextSize(_textSize/1.5f);
		_tpaint.setColor(_tunningTextColor);
		int tuning=_song.getTunning();
		int x=_marginX+_drawRect.left;
		y+=_stringHeight/2;
		_tpaint.getTextBounds("E#", 0, 2, _textRect);
		y+=_textRect.height()/2;
		x-=_textRect.width();
		String s3;
		String s4;
		switch (tuning) {
		default:
			s3="B";
			s4="D";
			break;
		case Song.TUNNING_DOUBLE_C_BANJO:
			s3="C";
			s4="C";
			break;
		}
		canvas.drawText("D",x,y,_tpaint);
		y+=_stringHeight;
		canvas.drawText(s3,x,y,_tpaint);
		y+=_stringHeight;
		canvas.drawText("G",x,y,_tpaint);
		y+=_stringHeight;
		canvas.drawText(s4,x,y,_tpaint);
		y+=_stringHeight;
		canvas.drawText("g",x,y,_tpaint);
		_tpaint.setTextSize(oldS);
		_tpaint.setColor(oldC);
	}

	/**
	 * Draws the same three labels whatever tuning the song holds.
	 */
	protected void drawTunningCigar(Canvas canvas,int y) {
		float oldS=_tpaint.getTextSize();
		int oldC=_tpaint.getColor();
		_tpaint.setTextSize(_textSize/1.5f);
		_tpaint.setColor(_tunningTextColor);
		_song.getTunning();
		int x=_marginX+_drawRect.left;
		y+=_stringHeight/2;
		_tpaint.getTextBounds("E#", 0, 2, _textRect);
		y+=_textRect.height()/2;
		x-=_textRect.width();
		canvas.drawText("D",x,y,_tpaint);
		y+=_stringHeight;
		canvas.drawText("A",x,y,_tpaint);
		y+=_stringHeight;
		canvas.drawText("D",x,y,_tpaint);
		_tpaint.setTextSize(oldS);
		_tpaint.setColor(oldC);
	}
	
	
	/**
	 * Draws one screen row at y: selection background, tuning labels for row 0, takt numbers,
	 * staff and bar lines, repeats, metrics, then every cvant's values, effects, stems, beams,
	 * ties and pm marks. Tie, beam and skip state carries from the first takt into the second in
	 * two-takt mode, so a tie can cross the middle bar line.
	 */
	protected void drawRow(Canvas canvas,int y,int row) {
		drawSelection(canvas,y,row);
		if (row==0) {
			drawTunning(canvas,y);
		}

		int x=_marginX+_drawRect.left;
		int xEnd=_twoTaktsPerRow?x+_taktWidth*2:x+_taktWidth;
		int extH=_stringHeight/2;
		_paint.setColor(_lineColor);
		_paint.setStyle(Paint.Style.STROKE);
		// pmH is where stems end, a little below the staff in the row gap; pmY, half a text size
		// lower, is where pm labels go.
		int pmH=_taktHeight+y+_space*4/9;
		int pmY=(int)(_textSize/2)+pmH;
		int nextRow=row+1;
		// Takt numbers are one-based and sit just above the top string.
		int numberY=y-_stringHeight/6;
		canvas.drawText(""+nextRow,x,numberY,_taktPaint);

		int lineTop=y+extH;
		int yi=y;
		int lineBottom=0;
		// One horizontal line per string, half a string height into each string band; lineTop and
		// lineBottom end as the first and last line and bound the bar lines and repeat signs.
		for (int i=0;i<_stringsCount;i++) {
			lineBottom=yi+extH;
			canvas.drawLine(x, lineBottom, xEnd, lineBottom, _paint);
			yi+=_stringHeight;
		}
		int xMid;
		// In two-takt mode a bar line splits the row at its middle and the second takt's number
		// goes there; otherwise xMid is the row end, so a single takt's end repeat lands on the
		// closing bar line.
		if (_twoTaktsPerRow) {
			xMid=(xEnd+x)/2;
			canvas.drawLine(xMid, lineTop, xMid, lineBottom, _paint);
			canvas.drawText(""+(row+2),xMid,numberY,_taktPaint);
		} else {
			xMid=xEnd;
		}

		canvas.drawLine(x, lineTop, x, lineBottom, _paint);
		canvas.drawLine(xEnd, lineTop, xEnd, lineBottom, _paint);

		// stroke width, thinner than 1px only for very small strings
		float lw=_stringHeight/18;
		// Example: _stringHeight 24 gives lw=1 from integer division; _stringHeight 12 gives 0, so
		// the float division is used instead and lw becomes 0.667.
		if (lw<1.0f) lw=_stringHeight/18.0f;
		float lw4=lw*0.9f;

		Takt t=_song.getTakt(row);
		// Repeat signs use the value color and a stroke a little thinner than lw; drawStartRepeat
		// and drawEndRepeat size their thick bar and dots from that stroke.
		if (t._startRepeat) {
			_tpaint.setColor(_valuesColor);
			float oldSW=_tpaint.getStrokeWidth();
			_tpaint.setStrokeWidth(lw4);
			drawStartRepeat(canvas,_tpaint,x,lineTop,lineBottom);
			_tpaint.setStrokeWidth(oldSW);
		}
		
		if (t._endRepeat) {
			_tpaint.setColor(_valuesColor);
			float oldSW=_tpaint.getStrokeWidth();
			_tpaint.setStrokeWidth(lw4);
			drawEndRepeat(canvas,_tpaint,xMid,lineTop,lineBottom);
			_tpaint.setStrokeWidth(oldSW);
		}
		
		if (_twoTaktsPerRow) {
			Takt t2=_song.getTakt(nextRow);
			if (t2!=null) {
				if (t2._startRepeat) {
					_tpaint.setColor(_valuesColor);
					float oldSW=_tpaint.getStrokeWidth();
					_tpaint.setStrokeWidth(lw4);
					drawStartRepeat(canvas,_tpaint,xMid,lineTop,lineBottom);
					_tpaint.setStrokeWidth(oldSW);
				}
				
				if (t2._endRepeat) {
					_tpaint.setColor(_valuesColor);
					float oldSW=_tpaint.getStrokeWidth();
					_tpaint.setStrokeWidth(lw4);
					drawEndRepeat(canvas,_tpaint,xEnd,lineTop,lineBottom);
					_tpaint.setStrokeWidth(oldSW);
				}

			}
		}

		int metric=t.getMetric();
		
		// drawMetric clears the flag and records the value, so the next takt prints its metric
		// only if it differs.
		if (!_mustDrawTaktMetric && metric!=_lastDrawnMetric) _mustDrawTaktMetric=true;
		// The metric-area highlight is drawn before the digits so they stay on top, and only while
		// a finger rests on that area.
		if (_selectedMetricsTakt==row && _drawMetricsSelection) {
			drawMetricSelection(canvas,x+_taktEnd/2,y);
		}
		if (_mustDrawTaktMetric) {
			drawMetric(canvas,metric,x+_taktEnd/2,y);
		}
		
		if (_twoTaktsPerRow) {
			Takt t2=_song.getTakt(nextRow);
			if (t2!=null) {
				metric=t2.getMetric();
				if (!_mustDrawTaktMetric && metric!=_lastDrawnMetric) _mustDrawTaktMetric=true;
				if (_selectedMetricsTakt==nextRow && _drawMetricsSelection) {
					drawMetricSelection(canvas,x+_taktWidth+_taktEnd/2,y);
				}
				if (_mustDrawTaktMetric) {
					drawMetric(canvas,metric,x+_taktWidth+_taktEnd/2,y);
				}
			}
		}
	
		_tpaint.setTextSize(_textSize);
		_tpaint.setColor(_valuesColor);
		_paint.setColor(_backColor);
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		// w is the takt width inside both insets; each base note gets w divided by the base-note
		// count, and each cvant an equal share of that.
		int w=_taktWidth-(_taktStart+_taktEnd);
		float noteW=lw*2.0f;
		int cnt=_twoTaktsPerRow?2:1;
		// prevTimeX is the stem x of the last stemmed position, used for beams and tie arcs;
		// skipCount counts positions still covered by a longer value, prevBaseTime is the base
		// time that count refers to, and pmX/pmX0 are the end of the current pm label and the last
		// pm note after it.
		int prevTimeX=0;
		int skipCount=0;
		int prevBaseTime=0;
		boolean tieOpen=false;
		int k=0;
		int noteX=0;
		// Set the first time a value has to be shrunk and not cleared for the rest of the row, so
		// later value backgrounds in the row get no side padding.
		boolean drawSize=false;
		int noteBottom=0;
		int pmX=-1;
		int pmX0=-1;
		while (k<cnt) {
			int taktIndex=row+k;
			Takt takt=_song.getTakt(taktIndex);
			// A missing second takt at the end of the song ends the row early.
			if (takt==null) break;
			int cvsize=takt.getBaseNotesCount();
			int cvw=w/cvsize;
			int xc=x+_taktStart;
			for (int i=0;i<cvsize;i++) {
				BaseNote note=takt.getBaseNote(i);
				if (note==null) {
					xc+=cvw;
					continue;
				}
				int cscount=note.getCvantsCount();
				// cvwi is one cvant's width; itimes starts as the base note's cvant time.
				int cvwi=cvw/cscount;
				int itimes=note.getCvantTime();
				
				// A base note whose cvant time is 20 gets a small "5" centered under it at
				// stem-end height.
				if (itimes==20) {
					drawTupletValue(canvas,xc+cvw/2,pmH+1,_textColor,itimes);
				}
				
				// Positions still being skipped are rescaled when the next base note has another
				// time. Example: 1 position left on time 8 becomes
				// getNewCvantsCountForTime(1,8,16)=2 positions on time 16.
				if (skipCount>0 && itimes!=prevBaseTime) {
					skipCount=getNewCvantsCountForTime(skipCount,prevBaseTime,itimes);
				} else {
					itimes=prevBaseTime;
				}
				int lastTime=0;
				boolean first=true;
				for (int z=0;z<cscount;z++) {
					Cvant c=note.getCvant(z);
					if (c!=null) {
						// yc starts as the baseline that vertically centers a value of height
						// _textHeight in the first string band; it moves down one _stringHeight
						// per string.
						int yc=y+_stringHeight-(_stringHeight-_textHeight)/2;
						boolean haveValue=false;
						int valueTop=0;
						int cW=0;
						int valueX=0;
						// Strings are read by index from _startString to _allStringsCount, banjo
						// through its own text lookup; null means nothing on that string.
						for (int k1=_startString;k1<=_allStringsCount;k1++) {
							String s;
							if (_instrument==Song.BANJO) {
								s=c.getStringValueTextBanjo(k1);
							} else {
								s=c.getStringValueText(k1);
							}
							if (s!=null) {
								_tpaint.getTextBounds(s, 0, s.length(), _textRect);
								int tW=_textRect.width();
								if (cW<tW) cW=tW;
								
								// A value wider than its cvant is shrunk in 20% steps until it
								// fits. Example: cvwi 25 and a 30 px wide value at size 20: size
								// 16 is tried, then 12.8, and so on, until the measured width is
								// at most 25.
								if (cvwi<tW) {
									float newTextSize=_textSize*0.8f;
									do {
										_tpaint.setTextSize(newTextSize);
										_tpaint.getTextBounds(s, 0, s.length(), _textRect);
										tW=_textRect.width();
										newTextSize*=0.8f;
									} while (cvwi<tW);
									drawSize=true;
								}
								int tH=_textRect.height();
								int ext=0;
								if (!drawSize) {
									ext=tH/7;
								}
								// The background rect spans the value's string band and is padded
								// sideways by a seventh of the text height, blanking the staff
								// line behind the digits; valueX and noteBottom give the stem
								// position for this cvant.
								int xs=(cvwi-tW)/2+xc;
								_textRect.left=xs-ext;
								_textRect.right=xs+tW+ext;
								_textRect.top=yc-(_stringHeight+_textHeight)/2;
								_textRect.bottom=_textRect.top+_stringHeight;
								valueX=(_textRect.left+_textRect.right+1)/2;
								noteBottom=_textRect.bottom+1;
								
								// The selected cvant's value takes the selection color, widened to
								// the full cvant when the padded value overflows it.
								if (taktIndex==_selection._takt && i==_selection._baseNote && z==_selection._cvant) {
									if (tW+ext>cvwi) {
										_textRect.left=xc;
										_textRect.right=xc+cvwi;
									}
									_paint.setColor(_selection._color);
								} else {
									_paint.setColor(_backColor);
								}
								
								canvas.drawRect(_textRect, _paint);

								canvas.drawText(s,xs,yc,_tpaint); 
								if (drawSize) _tpaint.setTextSize(_textSize);
								// valueTop keeps the top of the first value found, on the highest
								// string holding one; bends and slides are anchored to it.
								if (valueTop<=0) {
									valueTop=yc-_textHeight*4/4;
								}
								noteX=valueX;
								haveValue=true;
							}
							yc+=_stringHeight;
						}
						
						// Effects are drawn only for cvants that hold at least one value.
						if (valueTop>0) {
							int xe;
							// A bend up curves from the value up by about a third of the takt
							// height, with its amount label at the arrow; xe then moves right of
							// it so a bend down drawn after it starts there.
							if (c.isBendUp()) {
								float oldS=_tpaint.getStrokeWidth();
								_tpaint.setStrokeWidth(lw);
								
								int ew=(_taktWidth)/44;
								int eh=(_taktHeight*2/6);
								
								drawBendUp(canvas,_tpaint,_path,valueX,valueX+ew,valueTop,eh);
								drawBendType(canvas,valueX+ew,valueTop-eh,_textColor,c._bendUp);
								xe=ew*4/3+valueX;
								_tpaint.setStrokeWidth(oldS);
							} else {
								xe=valueX;
							}
							
							if (c.isBendDown()) {
								float oldS=_tpaint.getStrokeWidth();
								_tpaint.setStrokeWidth(lw);

								int ew=(_taktWidth)/44;
								int eh=(_taktHeight*2/6);
								
								// Without a bend up, the bend down is a standalone hook ending at
								// the value, a little above it; after a bend up, it continues from
								// xe down to valueTop.
								if (valueX==xe) {
									int ye=valueTop-_stringHeight/5;
									drawBendDownNoUp(canvas,_tpaint,_path,xe-ew,xe,ye,eh);
									drawBendType(canvas,xe-ew,ye-eh,_textColor,c._bendDown);
								} else {
									drawBendDown(canvas,_tpaint,_path,xe,xe+ew,valueTop,eh);
								}
								_tpaint.setStrokeWidth(oldS);
							}

							
							// Vibrato is a wave above the takt number line, starting a quarter of
							// the widest value left of the cvant center and at least two wave
							// heights long.
							if (c.isVibrato()) {
								float oldS=_tpaint.getStrokeWidth();
								_tpaint.setStrokeWidth(lw*2.2f);
								
								int ew2=_stringHeight*2/5;
								
								int ex2=xc+cvwi/2-cW/4;
								int ex3=xc+cvwi-ex2;
								
								if (ex3<ew2*2) {
									ex3=ew2*2;
								}
								drawCurve(canvas,_tpaint, _path, ex2, ex2+ex3, numberY-ew2, ew2);
								_tpaint.setStrokeWidth(oldS);
							}

							// A slide is a short diagonal ending left of the value, rising toward
							// the value for slide up and falling toward it for slide down; the
							// fret the slide starts from is printed at its far end.
							if (c.isSlideUp()) {
								float oldS=_tpaint.getStrokeWidth();
								_tpaint.setStrokeWidth(lw*1.5f);
								
								int sl=_stringHeight;
								int sl_x1=sl/3;
								int sl_y1=sl/4;
								
								int ey2=valueTop+_textHeight/2;
								int ex2=xc+(cvwi-cW)/2;
								
								int ex3=ex2-cvwi*4/10;
								int ey3=ey2+sl_x1;
								canvas.drawLine(ex2, ey2, ex3, ey3, _tpaint);
								drawSlideValue(canvas,ex3,ey3-sl_y1,_textColor,c);
								_tpaint.setStrokeWidth(oldS);
							} else if (c.isSlideDown()) {
								float oldS=_tpaint.getStrokeWidth();
								_tpaint.setStrokeWidth(lw*1.5f);
								
								int sl=_stringHeight;
								int sl_x1=sl/3;
								
								int sl_y1=sl/6;
								
								int ey2=valueTop+_textHeight/2;
								int ex2=xc+(cvwi-cW)/2;
								
								int ex3=ex2-cvwi*4/10;
								int ey3=ey2-sl_x1;
								
								canvas.drawLine(ex2, ey2, ex3, ey3, _tpaint);
								drawSlideValue(canvas,ex3,ey3-sl_y1,_textColor,c);
								_tpaint.setStrokeWidth(oldS);
							}
						}

						// time marks: a note, or an empty position not covered by a longer note
						boolean drawTime;
						int v;
						// A value sets skipCount to the positions it covers minus itself. Example:
						// time 8 on base time 16 gives getTimesToSkip 2, then 1 after the
						// decrement, so the next empty position draws no time mark; a time not
						// below the base time leaves -1.
						if (haveValue) {
							_tpaint.setColor(_timeColor);
							v=c.getTime();
							int baseTime=note.getCvantTime();
							if (v<baseTime) {
								skipCount=getTimesToSkip(baseTime,v);
								itimes=baseTime;
							} else {
								skipCount=0;
							}
							skipCount--;
							drawTime=true;
						} else {
							// An empty position not covered by an earlier value gets a stem in the
							// empty color from the bottom staff line, using the base note's time.
							if (skipCount<=0) {
								_tpaint.setColor(_emptyTimeColor);
								v=note.getCvantTime();
								_textRect.left=xc;
								_textRect.right=xc+cvwi;
								_textRect.top=y+_stringsCount*_stringHeight;
								_textRect.bottom=_textRect.top;
								noteX=(_textRect.left+_textRect.right+1)/2;
								noteBottom=_textRect.bottom+1;
								drawTime=true;
							} else {
								v=0;
								drawTime=false;
							}
							skipCount--;
						}

						if (drawTime) {
							// A tie opened by the previous stemmed position is drawn as an arc
							// above the staff from its stem to this one and closed; this position
							// may then open a new tie.
							if (tieOpen) {
								_tpaint.setStrokeWidth(lw);
								_tieOval.set(prevTimeX, y, noteX, lineTop);
								Paint.Style s=_tpaint.getStyle();
								_tpaint.setStyle(Paint.Style.STROKE);
								canvas.drawArc(_tieOval, 200, 140, false, _tpaint);
								_tpaint.setStyle(s);
								tieOpen=false;
							}
							if (c.isTie()) {
								tieOpen=true;
							}
							float oldSW=_tpaint.getStrokeWidth();
							// Times of 4 and up get a stem from below the value down to pmH. Above
							// 4 they also get beams or flags stacked upward three noteW apart: two
							// for 16, 17, 20 and 24, three for 32, one for the rest.
							if (v>=4) {
								_tpaint.setStrokeWidth(lw);
								float stemX=noteX;
								float stemBottom=pmH;
								canvas.drawLine(stemX, noteBottom, stemX, stemBottom, _tpaint);
								if (v>4) {
									// join the beams with the previous note of this base note
									boolean joinPrev=!first && lastTime>4
											&& (cscount<4 || lastTime==v || z!=cscount/2);
									int halfW=cvwi/2;
									_tpaint.setStrokeWidth(noteW);
									boolean dotted=v==17 || v==9;
									int beams;
									if (v==16 || v==24 || v==17 || v==20) {
										beams=2;
									} else if (v==32) {
										beams=3;
									} else {
										beams=1;
									}
									int prevBeams;
									if (lastTime==16 || lastTime==24 || lastTime==17 || lastTime==20) {
										prevBeams=2;
									} else if (lastTime==32) {
										prevBeams=3;
									} else if (lastTime==8 || lastTime==12 || lastTime==9) {
										prevBeams=1;
									} else {
										prevBeams=0;
									}
									// Unjoined values get free flags half a cvant wide to the
									// right, except the first of four time-8 cvants, whose flag
									// reaches two cvant widths across the group.
									if (!joinPrev) {
										int flagW=(v==8 && cscount==4 && first)?halfW*4:halfW;
										int dy=0;
										for (int b=0;b<beams;b++) {
											float by=pmH+dy;
											canvas.drawLine(stemX, by, noteX+flagW, by, _tpaint);
											dy=(int)(dy-noteW*3.0f);
										}
									} else {
										// Joined values run the beams they share with the previous
										// value back to prevTimeX; extra beams become half-cvant
										// flags pointing left, unless time changed and the next
										// cvant has this same time. Example: previous 8 and
										// current 16 share one beam, and the second becomes a
										// flag.
										Cvant next;
										boolean drawFlag;
										if (lastTime!=v && z<cscount-1
												&& (next=note.getCvant(z+1))!=null
												&& next.getTime()==v) {
											drawFlag=false;
										} else {
											drawFlag=true;
										}
										int dy=0;
										for (int b=0;b<beams;b++) {
											if (b<prevBeams) {
												float by=pmH+dy;
												canvas.drawLine(stemX, by, prevTimeX, by, _tpaint);
											} else if (drawFlag) {
												float by=pmH+dy;
												canvas.drawLine(stemX, by, noteX-halfW, by, _tpaint);
											}
											dy=(int)(dy-noteW*3.0f);
										}
									}
									// Times 9 and 17 add a dot right of the stem, ten noteW above
									// its lower end.
									if (dotted) {
										canvas.drawCircle(noteX+halfW, stemBottom-10.0f*noteW, 1.8f*noteW, _tpaint);
									}
								}
								// Only stemmed positions update prevTimeX and lastTime, so beams
								// and tie arcs connect stemmed positions.
								prevTimeX=noteX;
								lastTime=v;
							}
							_tpaint.setStrokeWidth(oldSW);
							_tpaint.setColor(_valuesColor);
						}
						
						// A run of consecutive pm cvants prints "pm" at the first one and later
						// draws a dashed line to the last one; a value without pm closes the run.
						if (haveValue) {				
							if (c._pm) {
								if (pmX<0) {
									pmX=drawPM(canvas,noteX,pmY,pmX);
									pmX0=-1;
								} else {
									pmX0=noteX;
								}
							} else {
								if (pmX>=0) {
									if (pmX0>=0) drawPMContinue(canvas,pmX0,pmY,pmX);
									pmX0=-1;
									pmX=-1;
								}
							}
						}
					}
					xc+=cvwi;
					first=false;
				}
				prevBaseTime=itimes;
			}
			
			// Any pm run still open is closed at the end of each takt, so a run never continues
			// into the second takt of a row.
			if (pmX>=0) { 
				if (pmX0>=0) drawPMContinue(canvas,pmX0,pmY,pmX);
				pmX0=-1;
				pmX=-1;
			}

			k++;
			// x moves to the next takt's left edge; after the loop it is one takt width past the
			// last takt drawn.
			x=_marginX+_drawRect.left+_taktWidth*k;
		}
		
		// A tie still open at the row's end is drawn as a shorter, 90-degree arc from the last
		// stem toward x.
		if (tieOpen) {
			_tpaint.setStrokeWidth(lw);
			Paint.Style s=_tpaint.getStyle();
			_tpaint.setStyle(Paint.Style.STROKE);
			_tieOval.set(prevTimeX, y, x, lineTop);
			canvas.drawArc(_tieOval, 200, 90, false, _tpaint);
			_tpaint.setStyle(s);
		}
	}
	
	/**
	 * Prints "pm" centered on x at a size tied to the string height and returns the x of its right
	 * edge plus a small gap, which drawRow keeps as the start of any dashed continuation. The text
	 * size is measured once per frame and cached in _pmTextH/_pmTextW.
	 */
	protected int drawPM(Canvas canvas,int x,int y,int x0) {
		float oldSize=_tpaint.getTextSize();
		float s=_stringHeight/1.7f;
		_tpaint.setTextSize(s);
		if (_pmTextH<0) {
			_tpaint.getTextBounds("pm", 0, 2, _textRect);
			_pmTextH=_textRect.height();
			_pmTextW=_textRect.width();
		}
		int dy=_pmTextH/10;
		canvas.drawText("pm",x-_pmTextW/2, y+_pmTextH+dy, _tpaint);
		_tpaint.setTextSize(oldSize);
		return x+_pmTextW/2+dy;
	}
	

	/**
	 * Draws dashes and gaps of a quarter string height from just after x0 to x, then a vertical
	 * tick at x; it relies on _pmTextH from a drawPM call earlier in the frame. Example: x0 100, x
	 * 112, dash 5: dashes 101 to 106 and 111 to 112, gap between.
	 */
	protected void drawPMContinue(Canvas canvas,int x,int y,int x0) {
		float oldS=_tpaint.getStrokeWidth();
		int h=_pmTextH;
		int xm=_stringHeight/4;
		int xc=x0+1;
		float yc=y+h/4.6f;
		float yc2=yc+(h+1)/2f;
		_tpaint.setStrokeWidth(h/12.0f);

		// dashed line up to x
		int i0=0;
		while (xc<x) {
			int xc1=xc+xm;
			if (xc1>x) xc1=x;
			if (i0%2==0) {
				canvas.drawLine(xc,yc2,xc1, yc2, _tpaint);
			}
			i0++;
			xc=xc1;
		}
        canvas.drawLine(x,yc,x, yc+_pmTextH,_tpaint);
        _tpaint.setStrokeWidth(oldS);
	}

	/**
	 * Prints the metric as two stacked numbers, each one fifth of the takt height, vertically
	 * centered in the staff, and records it as the last drawn metric. Codes not listed print 4
	 * over 4.
	 */
	protected void drawMetric(Canvas canvas,int metric,int x,int y) {
		_lastDrawnMetric=metric;
		_mustDrawTaktMetric=false;
		float s=_taktHeight/5.0f;
		_tpaint.setTextSize(s);
		_tpaint.setColor(_metricColor); 
		
		String topN="4";
		String downN="4";

		switch(metric) {
		case Takt.METRIC_34:
			topN="3";
			break;
		case Takt.METRIC_24:
			topN="2";
			break;
		case Takt.METRIC_54:
			topN="5";
			break;
		case Takt.METRIC_64:
			topN="6";
			break;
		case Takt.METRIC_58:
			topN="5";
			downN="8";
			break;
		case Takt.METRIC_78:
			topN="7";
			downN="8";
			break;
		case Takt.METRIC_98:
			topN="9";
			downN="8";
			break;
		case Takt.METRIC_128:
			topN="12";
			downN="8";
			break;
		}
		
		int top=(int)((_taktHeight-s*2)/2);
		int x1=x;
		int y1=(int)(y+top+s);
		canvas.drawText(topN, x1, y1, _tpaint);
		canvas.drawText(downN, x1, (int)(y1+s), _tpaint);
	}
	
	
	
	/**
	 * Fills the takt's start inset, where the metric digits sit, between half a string below the
	 * staff top and half a string above its bottom.
	 */
	protected void drawMetricSelection(Canvas canvas,int x,int y) {
		int c=_tpaint.getColor();
		_tpaint.setColor(_metricSelectColor);
		int extH=_stringHeight/2;
		_tmpRect.set(x,y+extH,x+_taktStart,y+_taktHeight-extH);
		canvas.drawRect(_tmpRect, _tpaint);
		_tpaint.setColor(c);
	}

	
	/**
	 * @param activity activity
	 */
	public void setActivity(GuitarTabsActivity activity) {
		// A weak reference keeps the view from holding the activity alive, so activity() can
		// return null; callers either check it or sit inside try blocks.
		_activity=new WeakReference<GuitarTabsActivity>(activity); 
	}
	
	/**
	 * @return GuitarTabsActivity
	 */
	public GuitarTabsActivity activity() {
		if (_activity==null) return null;
		return _activity.get();
	}
	
	/**
	 * Copies the current theme colors into the fields read while drawing; header buttons copy
	 * colors only in initHeaderButtons, so they follow a theme change only when that runs again.
	 */
	public void initColors() {
		_backColor=Themes.tabs_backColor;
		_playSelectionColor=Themes.tabs_playSelectionColor;
		_textColor=Themes.tabs_textColor;

		_taktIndexColor=Themes.tabs_taktIndexColor;
		_tunningTextColor=Themes.tabs_tunningTextColor;
		_lineColor=Themes.tabs_lineColor;
		_valuesColor=Themes.tabs_valuesColor;
		_timeColor=Themes.tabs_timeColor;
		_emptyTimeColor=Themes.tabs_emptyTimeColor;
		_metricColor=Themes.tabs_metricColor;
		_metricSelectColor=Themes.tabs_metricSelectColor;
		_btn_textColor=Themes.tabs_btn_textColor;
		_btn_textGreyColor=Themes.tabs_btn_textGreyColor;
	}
	
	/**
	 * @param context context
	 */
	public void init(Context context) {
		// Order matters: colors first, then density-based sizes, then resetWidths (which needs the
		// margins and minimum takt width and sets the header height), the demo song, the header
		// buttons that read its texts, and the scroll range.
		initColors();
		_playButton.setText("Play");
		_playButton.setListener(this);
		loadMenu(context);
		DisplayMetrics metrics=context.getResources().getDisplayMetrics();
		_scale=metrics.density;  
		// Example: at density 2, 8 pt is 8*160/72*2 = 35.6, truncated to 35 px.
		_marginX=(int)(pointToPx(8));

		_marginY=(int)(pointToPx(10));
		_maxPlayBtnSize=(int)pointToPx(GuitarTabsActivity.MAX_CIRCLE_BTN_SIZE);
		int w=metrics.widthPixels;
		int h=metrics.heightPixels;
		_screenHeight=h;
		int min=w<h?w:h;
		// Screens whose shorter side is at most 200 pt get thinner strings; takt height, row gap
		// and text size all follow. Example: _stringHeight 37 gives takt height 222, gap 133 and
		// text size 33.3, until initStringsCount resizes the takt height.
		if (min<=(int)pointToPx(200)) {
			_stringHeight=(int)pointToPx(7.5f);
		} else {
			_stringHeight=(int)pointToPx(8.5f);
		}

		_taktHeight=(_stringHeight*6);
		_space=(_stringHeight*18/5);
		_textSize=_stringHeight*9/10.0f; 
		
		_scrollDelta=(int)pointToPx(10f);
		// Replaced in initScroll according to the song length.
		_maxVelocity=_screenHeight*3;
		_scroller=new Scroller(context);

		_minTaktWidth=(int)pointToPx(140.0f);
		
		resetWidths();
		
		// The demo song is entered through the song's own cursor moves, so its active position
		// ends after the last value written.
		makeDemoSong();
		initHeaderButtons();
		initScroll();
	}
	
	/**
	 * Copies title, artist and tab author from the song into the header buttons, the tempo as an
	 * int, and builds the instrument label from the instrument and _dist. Distortion changes only
	 * the guitar and bass labels; the other instruments read the same either way.
	 */
	protected void initHeaderButtons() {
		_btnTitle.setText(_song.getTitle());
		_btnTitle.setListener(this);
		_btnTitle.setColor(_btn_textColor);
		_btnTitle.setBackColor(_backColor);
		
		_btnArtist.setStartText("by ");
		_btnArtist.setText(_song.getArtist());
		_btnArtist.setListener(this);
		_btnArtist.setColor(_btn_textColor);
		_btnArtist.setBackColor(_backColor);
		
		_btnTabAuthor.setStartText("tab by ");
		_btnTabAuthor.setText(_song.getTabAuthor());
		_btnTabAuthor.setListener(this);
		_btnTabAuthor.setColor(_btn_textColor);
		_btnTabAuthor.setBackColor(_backColor);
		
		_btnTempo.setBPM((int)_song.getBPM());
		_btnTempo.setListener(this);
		_btnTempo.setColor(_btn_textColor);
		_btnTempo.setBackColor(_backColor);
		
		if (!_song._dist) {
			if (_instrument==Song.BASS) {
				_btnGuitar.setText("bass tab");
			} else if (_instrument==Song.UKULELE) {
				_btnGuitar.setText("ukulele tab");
			} else if (_instrument==Song.BANJO) {
				_btnGuitar.setText("banjo tab");
			} else if (_instrument==Song.CIGARBOX) {
				_btnGuitar.setText("cigar box tab");
			} else {
				_btnGuitar.setText("guitar tab");
			}
		} else  {
			if (_instrument==Song.BASS) {
				_btnGuitar.setText("dist bass tab");
			} else if (_instrument==Song.UKULELE) {
				_btnGuitar.setText("ukulele tab");
			} else if (_instrument==Song.BANJO) {
				_btnGuitar.setText("banjo tab");
			} else if (_instrument==Song.CIGARBOX) {
				_btnGuitar.setText("cigar box tab");
			} else {
				_btnGuitar.setText("dist guitar tab");
			}
		}
		_btnGuitar.setListener(this);
		// The instrument button is drawn in the grey text color, unlike the other header buttons.
		_btnGuitar.setColor(_btn_textGreyColor);
		_btnGuitar.setBackColor(_backColor);
	}
	
	
	/**
	 * @param index index
	 * @param instr instrument
	 */
	public void newSong(int index,int instr) {
		// Each instrument gets its default tuning (standard bass or ukulele, open G banjo, DAD cigar box).
		// Unknown codes become guitar in standard tuning. The index is appended to the song's default
		// title.
		_song=new Song();
		_instrument=instr;
		int tuning=Song.TUNNING_STANDARD;
		switch(instr) {
			case Song.BASS:
				tuning=Song.TUNNING_STANDARD_BASS;
				break;
			case Song.UKULELE:
				tuning=Song.TUNNING_STANDARD_UKE;
				break;
			case Song.BANJO:
				tuning=Song.TUNNING_OPEN_G_BANJO;
				break;
			case Song.CIGARBOX:
				tuning=Song.TUNNING_DAD_CIGAR;
				break;
			default:
				_instrument=Song.GUITAR;
				break;
		}
		_song.setInstrument(_instrument);
		_song.setTunning(tuning);
		String s=_song.getTitle();
		if (s==null) s="";
		s+=" "+index;
		_song.setTitle(s);
		// Empty takts must exist before initStringsCount and initScroll, which read the song's
		// instrument and takt count.
		_song.createEmptyTakts();
		initStringsCount();
		initHeaderButtons();
		initScroll();
		postInvalidate();
		System.gc();
	}

  /**
   * Reads the instrument back from the song, sets how many lines to draw and the first string
   * index, then resizes _taktHeight. Example: a banjo song draws 5 lines for strings 2 to 6 and,
   * at _stringHeight 37, gets a takt height of 185.
   */
  private void initStringsCount() {
    if (_song==null) return;
    _instrument=_song.getInstrument();
    if (_instrument==Song.BASS) {
      _stringsCount=4;
      _startString=3;
    } else if (_instrument==Song.BANJO) {
        _stringsCount=5;
        _startString=2;
    } else if (_instrument==Song.UKULELE) {
      _stringsCount=4;
      _startString=3;
    } else if (_instrument==Song.CIGARBOX) {
       _stringsCount=3;
       _startString=4;
    } else {
      _stringsCount=6;
      _startString=1;
    }
    _taktHeight=(_stringsCount*_stringHeight);
  }
		


	/**
	 * Fills the first takts with a riff by writing into the active cvant and advancing with
	 * moveRight(true); setCvantTime changes the grid before runs of other times. Arguments are
	 * string, pragche and time, in the order onStringKey passes them.
	 */
	private void makeDemoSong() {
		_song.createEmptyTakts();
		Cvant c=_song.getActiveCvant();
		
		c.setValue(6, 0,8);
		
		_song.moveRight(true);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(5, 2,8);
		
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(6, 0,8);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(6, 0,8);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(6, 0,8);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(6, 2,8);
		_song.moveRight(true);
		c=_song.getActiveCvant();		
		c.setValue(6, 0,8);

		_song.moveRight(true);
		c=_song.getActiveCvant();		
		c.setValue(1, 5,4);
		c.setValue(2,6,4);
		c.setValue(3,7,4);
		c.setValue(4,7,4);
		c.setValue(5,5,4);
		c.setValue(6,5,4);
		_song.moveRight(true);

		
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(6, 0,8);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(6, 0,8);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(6, 0,8);
		_song.moveRight(true);

		c=_song.getActiveCvant();
		c.setValue(6, 0,8);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(6, 0,8);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(6, 0,8);
		_song.moveRight(true);

		_song.setCvantTime(32);
		c=_song.getActiveCvant();		
		c.setValue(1, 8,32);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(1, 5,32);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(2, 8,32);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(2, 5,32);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(3, 7,16);
		_song.moveRight(true);

		
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(1, 5,32);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(2,5,32);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(6, 0,8);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(6, 0,8);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(6, 0,8);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(6, 0,8);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(6, 0,8);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(6, 0,8);

		_song.addTakt();
		_song.addTakt();
		_song.addTakt();
		_song.addTakt();
		
		_song.moveRight(true);
		_song.setCvantTime(16);
		c=_song.getActiveCvant();
		c.setValue(1, 8,16);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(1, 5,16);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(2, 8,16);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(2, 5,16);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(6, 0,8);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(6, 0,8);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(6, 0,8);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(6, 0,8);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(6, 0,8);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(6, 0,8);
		
		_song.moveRight(true);
		_song.setCvantTime(16);
		c=_song.getActiveCvant();
		c.setValue(1, 8,9);
		_song.moveRight(true);
		_song.moveRight(true);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(1, 5,16);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		_song.setCvantTime(16);
		c.setValue(2, 8,9);
		_song.moveRight(true);
		_song.moveRight(true);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(2, 5,16);
		_song.moveRight(true);
		_song.setCvantTime(16);
		c=_song.getActiveCvant();
		c.setValue(2, 8,8);
		_song.moveRight(true);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(2, 5,16);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(2, 5,16);
		_song.moveRight(true);

		_song.setCvantTime(16);
		c=_song.getActiveCvant();
		c.setValue(3, 7,9);
		_song.moveRight(true);
		_song.moveRight(true);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(3, 5,16);
		_song.moveRight(true);
		_song.setCvantTime(16);
		c=_song.getActiveCvant();
		c.setValue(4, 7,16);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(3, 5,9);
		_song.moveRight(true);
		_song.moveRight(true);
		_song.moveRight(true);
		_song.setCvantTime(16);
		c=_song.getActiveCvant();
		c.setValue(4, 7,9);
		_song.moveRight(true);
		_song.moveRight(true);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(4, 5,16);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(5, 0,8);
		_song.moveRight(true);
		_song.moveRight(true);
		c=_song.getActiveCvant();
		c.setValue(5, 0,8);
		_song.moveRight(true);
		_song.moveRight(true);
	}

	/**
	 * A new size recomputes takt widths, menu, play and header bounds, and the scroll range, since
	 * all of them depend on the drawing rect.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetWidths();
		initScroll();
		postInvalidate();
	}
	
	/**
	 * @param x x
	 * @return int value
	 */
	protected float pointToPx(float x) {
		// Treats one point as 160/72 density-independent pixels. Example: 10 pt at density 1.5 is
		// 33.3 px.
		return x*160.0f/72.0f*_scale;// pt 2 px
	}
	
	/**
	 * Takt width is the view width minus both margins; the insets come from that full width before
	 * it is halved. Example: width 1080, margins 35: 1010, _taktStart 67, _taktEnd 28; with
	 * _minTaktWidth 311, 1010 >= 622, so two takts of 505 fit per row.
	 */
	protected void resetWidths() {
		getDrawingRect(_drawRect);
		int w=_drawRect.width();
		int h=_drawRect.height();
		int min=w<=h?w:h;
		_taktWidth=w-_marginX*2;
		_taktStart=_taktWidth/15;
		_taktEnd=_taktWidth/35;
		if (_taktWidth>=_minTaktWidth*2) _twoTaktsPerRow=true;
		if (_twoTaktsPerRow) _taktWidth/=2;
		int dx=(int)pointToPx(5);
		if (dx<0) dx=0;
		// The menu takes the right 55% of the shorter side, with a margin of half of 5 pt at the
		// top, right and bottom.
		_tmpRect.set(_drawRect.right-((int)(min*0.550f)), _drawRect.top+dx/2, _drawRect.right-dx/2, _drawRect.bottom-(_drawRect.top+dx/2));
		_menu.setBounds(_tmpRect);
		setPlayBtnBounds();
		setHeaderButtonsBounds();
	}
	
	// animation methods

	private void startTimer() {
		// Any previous timer is cancelled first so only one fling animation runs; the new daemon
		// timer runs the worker immediately and then every 15 ms.
		stopTimer();
		_timer=new Timer(true);
		TimeScrollWorker a=new TimeScrollWorker();
		_timer.schedule(a,0,15);
	}
	
	private void stopTimer() {
		if (_timer==null) return;
		// cancel stops future runs, purge drops the cancelled task, and clearing the field marks
		// that no animation is scheduled.
		_timer.cancel();
		_timer.purge();
		_timer=null;
	}
	
	/**
	 * Starts a fling from the current offset with _velocity, limited to 0.._maxScrollY, and drives
	 * it by timer; synchronized with stopScroll and onTimerScroll, which the timer thread calls.
	 */
	protected synchronized void startScroll() {
		_scroller.fling(0, _scrollY, 0, _velocity, 0, 0, 0, _maxScrollY);
		startTimer();
	}

	
	protected synchronized void stopScroll() {
		stopTimer();
		if (!_scroller.isFinished()) {
			_scroller.forceFinished(true);
		}
	}
	
	/**
	 * Runs on the timer thread: advances the Scroller, applies its position through scrollTo, and
	 * stops the timer once the animation has ended.
	 */
	protected synchronized void onTimerScroll() {
		if (_scroller.isFinished()) {
			stopScroll();
			return;
		}
		boolean b=_scroller.computeScrollOffset();
		scrollTo(_scroller.getCurrY());
		if (!b) {
			stopScroll();
		}
	}
	
	/**
	 * Clamps the offset into 0.._maxScrollY and redraws only when the clamped value changed, so
	 * dragging past either end does not repaint.
	 */
	public void scrollTo(int y) {
		int oldY=_scrollY;
		_scrollY=y;
		if (_scrollY<0) {
			_scrollY=0;
		}
		if (_scrollY>_maxScrollY) {
			_scrollY=_maxScrollY;
		}
		if (oldY==_scrollY) return;
        postInvalidate(); // may be called from the timer thread
	}

	private void syncScroll() {
	}

	/**
	 * Copies the activity's hidden text field into the song field and header button picked by
	 * _editedButton; null text becomes an empty string, and any failure, such as no activity, is
	 * swallowed.
	 */
	protected void commitHiddenText() {
		try {
			Editable inputText = activity().hiddenText().getText();
			String sInput = inputText != null ? inputText.toString() : null;
			if (sInput == null) sInput = "";
			switch (_editedButton) {
			case BTN_TITLE:
				_song.setTitle(sInput);
				_btnTitle.setText(sInput);
				postInvalidate();
				break;
			case BTN_ARTIST:
				_song.setArtist(sInput);
				_btnArtist.setText(sInput);
				postInvalidate();
				break;
			case BTN_TABAUTHOR:
				_song.setTabAuthor(sInput);
				_btnTabAuthor.setText(sInput);
				postInvalidate();
				break;
			}
		} catch (Throwable r) {
		}
	}

	/**
	 * On a touch down inside the view, commits the edited header text, resets _editedButton and
	 * hides the field; the same event then continues through normal touch handling.
	 */
	protected void handleCommitHiddenText(MotionEvent e) {
        
		int action = e.getActionMasked(); 
		switch (action) { 
		case MotionEvent.ACTION_DOWN: 
			int x=(int)e.getX();
			int y=(int)e.getY();
			getDrawingRect(_drawRect);
			if (_drawRect.contains(x, y)) {
				commitHiddenText();
				_editedButton=BTN_NONE;
				activity().hideHiddenText();
			}
		}

	}

	/**
	 * Dispatch order: pending header text commit, a one-time system UI hide, the visible menu
	 * (which handles the touch or is closed by a touch outside it), the play button, then
	 * scrolling and taps. A throwable is swallowed and the event is reported as consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			if (_editedButton!=BTN_NONE) handleCommitHiddenText(event);
			
			int action = event.getActionMasked(); 
			if (_hideSystemUIOnTouch) {
				if (action==MotionEvent.ACTION_DOWN) {
					int x=(int)event.getX();
					int y=(int)event.getY();
					getDrawingRect(_drawRect);
					if (_drawRect.contains(x, y)) {
						_hideSystemUIOnTouch=false;
						activity().hideSystemUIonUI();
					} 
				}
			}
			
			if (_menuVisible) {
				if (_menu.handleTouchEvent(event)) return true;
				if (hideMenuIfNeeded(event)) return true;
			}
			
			if (_playButton.handleTouchEvent(event,0)) return true;
			if (handleTouchEventScroll(event)) return true;
			return super.onTouchEvent(event);
		} catch (Throwable e) {
		}
		return true;
	}   

	/**
	 * A gesture is a tap until the finger moves more than _scrollDelta vertically from the down
	 * point; after that it drags the content, cancels header presses and flings on release.
	 * Otherwise release calls hit unless a header button took it. Example: down at y 400 with
	 * _scrollY 100, move to y 300: offset 100+400-300 = 200.
	 */
	public boolean handleTouchEventScroll(MotionEvent event) {
		if (_velocityTracker==null) _velocityTracker=VelocityTracker.obtain();
		_velocityTracker.addMovement(event);
		int action = event.getActionMasked(); 
		int x=(int)event.getX();
		int y=(int)event.getY();
		switch (action) {  
		case MotionEvent.ACTION_DOWN: { 
			getDrawingRect(_drawRect);
			_isScrolling=false;
			_isSelected=false;
			if (_drawRect.contains(x, y)) {
	            // A touch down stops a running fling, and stops playback only while the keyboard
	            // is shown.
	            if (_isPlaying && _bKeyboardOn) stopPlay();
	            stopScroll();
	            _isSelected=true;
	            _oldX=x;
	            _oldY=y;
	            _activePointerId=event.getPointerId(event.getActionIndex()); 
	            _startScrollY=_scrollY;
	            headerHandleTouch(event);
	            // hitMetrics runs on the down so the metric highlight and the tuning flag are in
	            // place before release decides whether hit runs.
	            hitMetrics(_oldX,_oldY);
			}
			break; 
		}  
		case MotionEvent.ACTION_MOVE: { 
			if (!_isSelected) return false;
			
			int delta=y-_oldY;
			if (delta<0) delta=-delta;
			if (delta>_scrollDelta) {
				_isScrolling=true;
			}
			if (_isScrolling) {
				_selectedMetricsTakt=-1;
	            _velocityTracker.computeCurrentVelocity(1000, _maxVelocity);
	            // Negated so that moving the finger up flings the content toward the end of the
	            // song.
	            _velocity=-(int)_velocityTracker.getYVelocity(_activePointerId);
	            scrollTo(_startScrollY+_oldY-y);
	            headerCancelTouch();
	            if (_drawMetricsSelection) {
	            	_drawMetricsSelection=false;
	            	postInvalidate();
	            }
	        } else {
	        	headerHandleTouch(event);
	        }
			
			break; 
		} 
		// A second finger takes over only during a scroll; its position becomes the new drag
		// reference.
		case MotionEvent.ACTION_POINTER_DOWN:{
			if (!_isSelected) return false;
			if (!_isScrolling) return false;
			final int pointerIndex = event.getActionIndex();
            _oldX = (int) event.getX(pointerIndex);
            _oldY= (int) event.getY(pointerIndex);
            _activePointerId = event.getPointerId(pointerIndex);
			break;
		}
		case MotionEvent.ACTION_UP: { 
			if (_drawMetricsSelection) {
				_drawMetricsSelection=false;
				postInvalidate();
			}
			if (!_isSelected) return false;
			boolean hit=true;
			if (_isScrolling) {
	            scrollTo(_startScrollY+_oldY-y);
	            startScroll();
	            hit=false;
			} else {
		        hit=_timer==null;
	            stopScroll();
				if (hit) {
					if (headerHandleTouch(event)) hit=false;
				}
			}

			_isScrolling=false;
			if (_velocityTracker != null) {
				_velocityTracker.recycle();
				_velocityTracker = null;
			}
			
			// hit receives the down coordinates, not those of the release.
			if (hit) hit(_oldX,_oldY);
			return true;
		} 
		case MotionEvent.ACTION_CANCEL: {  
			if (_drawMetricsSelection) {
				_drawMetricsSelection=false;
				postInvalidate();
			}
			if (!_isSelected) return false;
			_isSelected=false;
			_isScrolling=false;
			if (_velocityTracker != null) {
				_velocityTracker.recycle();
				_velocityTracker = null;
			} 

			headerCancelTouch();
			return true;
		} 
		// A lifted non-primary finger matters only during a scroll.
		case MotionEvent.ACTION_POINTER_UP:
			if (!_isSelected) return false;
			if (!_isScrolling) return false;
			onSecondaryPointerUp(event);

		}   
		if (_isSelected) return true;
		return false;
	}

	/**
	 * Buttons are tried in a fixed order with the scroll offset, since they move with the content;
	 * the first one that handles the event wins.
	 */
	protected boolean headerHandleTouch(MotionEvent event) {
		
		if (_btnTitle.handleTouchEvent(event,_scrollY)) return true;
		if (_btnArtist.handleTouchEvent(event,_scrollY)) return true;
		if (_btnTabAuthor.handleTouchEvent(event,_scrollY)) return true;
		if (_btnTempo.handleTouchEvent(event,_scrollY)) return true;
		if (_btnGuitar.handleTouchEvent(event,_scrollY)) return true;
		
		return false;
	}
	
	protected void headerCancelTouch() {
		_btnTitle.cancelTouchEvent();
		_btnArtist.cancelTouchEvent();
		_btnTabAuthor.cancelTouchEvent();
		_btnTempo.cancelTouchEvent();
		_btnGuitar.cancelTouchEvent();
	}

	/**
	 * If the pointer driving the scroll lifts, the other of the first two pointers takes over, and
	 * the velocity history is cleared so it restarts from that pointer.
	 */
	private void onSecondaryPointerUp(MotionEvent event) {
    	final int pointerIndex = event.getActionIndex();
        final int pointerId = event.getPointerId(pointerIndex);
        if (pointerId == _activePointerId) {
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            _oldX = (int) event.getX(newPointerIndex);
            _oldY= (int) event.getY(newPointerIndex);
            _activePointerId = event.getPointerId(newPointerIndex);
            if (_velocityTracker!=null) _velocityTracker.clear();
        }
    }
	
	/**
	 * Sets the fling speed cap from the takt count, and the maximum offset that brings the last
	 * row to the view bottom. Example: 30 takts two per row give 15 rows and factor 4; at 100 px
	 * per row, _marginY 44, header 300 and a 1500 px view, _maxScrollY = 1500+88+300-1500 = 388.
	 */
	protected void initScroll() {
		if (_song==null) {
			_scrollY=0;
			_maxScrollY=0;
			return;
		}
		int f=10;
		int c=_song.getTaktsCount();
		if (c>100) {
			f=6;
		} else if (c>40) {
			f=5;
		} else if (c>10) {
			f=4;
		} else if (c<=200) {
			f=3;
		} 
		_maxVelocity=_screenHeight*f;
		int cnt=_song.getTaktsCount();
		if (_twoTaktsPerRow) cnt=(cnt+1)/2;
		int h=(_taktHeight+_space);
		getDrawingRect(_drawRect);
		int height=_drawRect.height();
		_maxScrollY=cnt*h+_marginY*2+_songHeaderY-height;
		if (_maxScrollY<0) _maxScrollY=0;
	}

	// buttons
	@Override
	public void onClick(int id) {
		// Play toggles playback; title, artist and tab author start editing in the activity and
		// remember which button; the instrument button toggles distortion on a non-empty song or
		// opens instrument choice on an empty one; tempo opens the BPM dialog, whose result comes
		// back through BPMSelected.
		switch(id) {
		case PLAY_BTN:
			try {
				if (_isPlaying) {
					stopPlay();
				} else {
					startPlay();
				}
			} catch(Throwable e) {
			}
			break;
		case BTN_TITLE:
			try {
				_editedButton=BTN_TITLE;
				activity().startEditButtonText(_btnTitle);
			} catch (Throwable e) {
			}
			break;

		case BTN_ARTIST:
			try {
				_editedButton=BTN_ARTIST;
				activity().startEditButtonText(_btnArtist);
			} catch (Throwable e) {
			}
			break;
		
		case BTN_TABAUTHOR:
			try {
				_editedButton=BTN_TABAUTHOR;
				activity().startEditButtonText(_btnTabAuthor);
			} catch (Throwable e) {
			}
			break;

		case BTN_GUITAR_BASS:
			try {
				if (!_song.isEmpty()) {
					setGuitarOrBassDist();
				} else {
					activity().selectInstrument();
				}
			} catch (Throwable e) {
			}
			break;
		case BTN_TEMPO:
			try {
				activity().showBPMDialog(this,(int)_song.getBPM());
			} catch (Throwable e) {
			}
			break;
			
		}
	}
	
	@Override
	public void redraw() {
		postInvalidate();
	}

	
	/**
	 * A square in the lower right, two thirteenths of the shorter side but at most
	 * _maxPlayBtnSize, kept a third of its size from the edges. Example: shorter side 1080 gives
	 * 166 before the cap.
	 */
	protected void setPlayBtnBounds() {
		try {
			int w=_drawRect.width();
			int h=_drawRect.height();
			int min=w<h?w:h;
			int sW=(2*min)/13;
			if (sW>_maxPlayBtnSize) sW=_maxPlayBtnSize;
			int bw=sW/3;
			int x=_drawRect.right-(bw+sW);
			int y=_drawRect.bottom-(sW+bw);
			_tmpRect.set(x,y,x+sW,y+sW);
			_playButton.setBounds(_tmpRect);
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Stacks title (three string heights), artist and tab author (half that each), then, after a
	 * string-height gap, tempo and instrument side by side at half title height. _songHeaderY is
	 * set before the try so rows always get it. Example: _stringHeight 37: 111+55+55+55+37+37 =
	 * 350.
	 */
	protected void setHeaderButtonsBounds() {
		int extHy=_stringHeight;
		int extH_title = extHy * 3;
		int extH = extH_title / 2;
		_songHeaderY=extH_title+extH+extH+extH_title/2+extHy+extHy;
		try {
			int l=_drawRect.left+_marginX;
			int t=_drawRect.top+_marginY;
			int w=_drawRect.width()-_marginX*2;
			int xi=(_drawRect.left+_drawRect.right)/2;
			_tmpRect.set(l,t,l+w,t+extH_title);
			_btnTitle.setBounds(_tmpRect);
			_tmpRect.set(l,t+extH_title,l+w,t+extH_title+extH);
			_btnArtist.setBounds(_tmpRect);
			_tmpRect.set(l,t+extH_title+extH,l+w,t+extH_title+extH+extH);
			_btnTabAuthor.setBounds(_tmpRect);
			t+=extH_title+extH+extH+_stringHeight;
			// Tempo spans from the left margin to the center, the instrument button from the
			// center to the right margin.
			_tmpRect.set(l,t,xi-l+l,t+extH_title/2);
			_btnTempo.setBounds(_tmpRect);
			_tmpRect.set(xi,t,xi+(_drawRect.right-_marginX-xi),t+extH_title/2);
			_btnGuitar.setBounds(_tmpRect);
	
		} catch(Throwable e) {
		}
	}

	
	/**
	 * Header buttons are drawn with the scroll offset so they scroll away with the content.
	 */
	protected void drawHeader(Canvas canvas) {
		try {
			_btnTitle.draw(canvas,_scrollY);
			_btnArtist.draw(canvas,_scrollY);
			_btnTabAuthor.draw(canvas,_scrollY);
			_btnTempo.draw(canvas,_scrollY);
			_btnGuitar.draw(canvas,_scrollY);
		} catch(Throwable e) {
		}
	}

	@Override
	public void playClick(int id) {
	}
	
	/**
	 * Does nothing until setPlayer supplied a sound player; otherwise loads the song from the
	 * selected takt, switches the button on and starts sound.
	 */
	public void startPlay() {
		if (_soundPlayer==null) return;
		_isPlaying=true;
		try {	
			_soundPlayer.loadSong(_song, _selection._takt);
			_playButton.switchOn();
			if (_player!=null) {
				_player.playSound();
				postInvalidate();
			}
		} catch(Throwable e) {
		}
	}
	
	public void stopPlay() {
		if (_soundPlayer==null) return;
		_isPlaying=false;
		try {
			_playButton.switchOff();
			if (_player!=null) {
				_player.stopSound();
				postInvalidate();
			}
		} catch(Throwable e) {
		}
	}
	
	// sound player listener methods
	@Override
	public void onStop() {
		// Called by the sound player when playback ends; resets the button and the playing flag.
		try {
			if (_playButton!=null) _playButton.switchOff();
			postInvalidate();
			_isPlaying=false;
		} catch(Throwable e) {
		}
	}
	
	/**
	 * Detaches this view's listeners from the sound player and drops both references, so the play
	 * methods do nothing afterwards.
	 */
	public void freeAll() {
		if (_soundPlayer!=null) {
			_soundPlayer.setStopListener(null);
			_soundPlayer.setSelectionPlayListener(null);
		}
		_player=null;
		_soundPlayer=null;
	}

	/**
	 * @param player player
	 */
	public void setPlayer(Player player) {
		// Stops playback on the old player first, then takes the new player's sound object and
		// registers for stop and selection callbacks; a null player leaves playback off.
		stopPlay();
		_player=player;
		_soundPlayer=null;
		
		if (player==null) return;
		_soundPlayer=player._sound;
		_soundPlayer.setStopListener(this);
		_soundPlayer.setSelectionPlayListener(this);
	}
	
	/**
	 * Converts screen y to content y below the header, finds the row and, in two-takt mode, which
	 * half, then the base note and cvant from equal divisions. Left of the staff on row 0 opens
	 * tunings if the down was there too; the start inset opens the metric dialog. Example: y 500,
	 * _scrollY 200, header and margin 394: content y 306, row 0 at 355 per row.
	 */
	protected void hit(int x,int y) {
		long timeInMilliseconds = SystemClock.elapsedRealtime();

		getDrawingRect(_drawRect);
		y=_scrollY+y-_drawRect.top;
		y-=_marginY+_songHeaderY;
		x-=_drawRect.left;
		if (y<0) return;
		if (x<0) return;

		if (_song==null) return;
		// Two taps within 400 ms allow the keyboard to open when the tap moves the cursor.
		boolean canShowKeyboard=(timeInMilliseconds-_lastHitTime)<=400;
		_lastHitTime=timeInMilliseconds;
		_song.getTaktsCount();
		int row=y/(_taktHeight+_space);
		int x1=_marginX;
		if (x<x1) {
			if (_tunningHit && row==0) {
				postInvalidate();
				changeTuning();
			}
			return;
		}
		x-=x1;
		int i=0;
		if (_twoTaktsPerRow) {
			row*=2;
			i=row;
			if (x>_taktWidth) {
				x-=_taktWidth;
				i++;
			}
		} else {
			i=row;
		}

		Takt takt=_song.getTakt(i);
		if (takt==null) return;
		int w=_taktWidth-(_taktStart+_taktEnd);
		w/=takt.getBaseNotesCount();
		// Example: x 300 past the margin, _taktStart 67, base note width 109: (300-67)/109 gives
		// base note 2. Left of the inset the division truncates toward zero, so base note 0 is
		// looked up before the metric check.
		int bsN=(x-_taktStart)/w;
		BaseNote note=takt.getBaseNote(bsN);
		if (note==null) return;
		int cvW=w/note.getCvantsCount();
		if (x<_taktStart) {// metrics selected
			_selectedMetricsTakt=i;
			postInvalidate();
			changeMetrics();
			return;
		}
		int cvN=(x-_taktStart-w*bsN)/cvW;
		Cvant c=note.getCvant(cvN);
		if( c==null ) return;
		// a tap on the selected position always toggles the keyboard, another one only on double tap
		boolean showKeyboard=true;
		
		_selection._color=Themes.tabs_selectionColor;
		boolean b=_selection.isSame(i,bsN,cvN);
		// A tap on an empty cvant selects it, then moveRight(false) followed by moveLeft, which
		// can settle on an earlier value that covers this position.
		if( !b ) {
			if( !c.hasNote() ) {
				_selection.set(i,bsN,cvN);
				activateSelection();
				if( _song.canMoveRight() ) {
					_song.moveRight(false);
					moveLeft();
				} else {
					_selection.set(i,bsN,cvN);
				}
			} else {
				_selection.set(i,bsN,cvN);
			}
			
			// The activity is told the time at the new position, or the base note's time for a
			// cvant with none.
			GuitarTabsActivity ga=activity();
			if (ga!=null) {
				int time=c.getTime();
				if (time<=0) time=note.getCvantTime();
				ga.onTabSelectionChanged(time);	
			}
			showKeyboard=canShowKeyboard;
		}
		_backspaceBehave=false;
		if (showKeyboard) {
			toggleKeyboard();
		}
		postInvalidate();
	}

	/**
	 * Touch-down counterpart of hit: clears the metric highlight and tuning flag, then sets
	 * _tunningHit for a down left of the first row's staff, or highlights the metric area when the
	 * down falls in a takt's start inset.
	 */
	protected void hitMetrics(int x,int y) {
		_tunningHit=false;
		_drawMetricsSelection=false;
		_selectedMetricsTakt=-1;
		getDrawingRect(_drawRect);
		y=_scrollY+y-_drawRect.top;
		y-=_marginY+_songHeaderY;
		x-=_drawRect.left;
		if (y<0) return;
		if (x<0) return;
		if (_song==null) return;
		int row=y/(_taktHeight+_space);
		int x1=_marginX;
		if (x<x1) {
			if (row==0) {
				_tunningHit=true;
			}
			return;
		}
		x-=x1;
		int i=0;
		if (_twoTaktsPerRow) {
			row*=2;
			i=row;
			if (x>_taktWidth) {
				x-=_taktWidth;
				i++;
			}
		} else {
			i=row;
		}

		Takt takt=_song.getTakt(i);
		if (takt==null) return;
		int wi=(x-_taktStart);
		if (wi<0) {// metrics selected
			_drawMetricsSelection=true;
			_selectedMetricsTakt=i;
			postInvalidate();
			return;
		}
	}

	/* (non-Javadoc)
	 * @see com.velmevel.guitartabs.SoundPlayer.SelectionPlayListener#saveSelection()
	 */
	@Override
	public void saveSelection() {
		_selectionSave.set(_selection);
	}

	/* (non-Javadoc)
	 * @see com.velmevel.guitartabs.SoundPlayer.SelectionPlayListener#restoreSelection()
	 */
	@Override
	public void restoreSelection() {
		_selection.set(_selectionSave);
		postInvalidate();
	}

	/* (non-Javadoc)
	 * @see com.velmevel.guitartabs.SoundPlayer.SelectionPlayListener#setPlaySelection(int, int, int)
	 */
	@Override
	public void setPlaySelection(int takt, int baseNote, int cvant) {
		
		// The sound player's selection callback moves _selection in the play color and scrolls to
		// it; restoreSelection later brings back the saved cursor.
		_selection.set(takt, baseNote, cvant);
		_selection._color=_playSelectionColor;
		_selection._visible=true;
		makeSelectionVisible();
		postInvalidate();
	}

	/**
	 * Computes the bottom of the selected row in content coordinates and scrolls down so it meets
	 * the view bottom, or up so the row top meets the view top. _scrollY is set directly, without
	 * clamping or redraw. Example: takt 9, two per row, is row 4; bottom 5*355+394 = 2169, so with
	 * a 1500 px view _scrollY 0 becomes 669.
	 */
	public void makeSelectionVisible() {
		if (_song==null) return;

		try {
			int y=(_taktHeight+_space);
			int s=_selection._takt;
			if (_twoTaktsPerRow ) s=s/2;
			s++;
			s=s*y+_marginY+_songHeaderY;
			getDrawingRect(_drawRect);
			int h=_drawRect.height();
			if (s>_scrollY+h) {
				_scrollY=s-h;
				return;
			}
			if (s-y<_scrollY) {
				_scrollY=s-y;
			}
			
		} catch(Throwable e){
		}
	}

	
	/**
	 * Asks the activity to show or hide the keyboard; with no activity the call fails silently.
	 */
	protected void toggleKeyboard() {
		try {
			activity().toggleKeyboard();
			_backspaceBehave=false;
		} catch(Throwable e) {
		}
	}
	
	// keyboard callbacks
	@Override
	public void onStringKey(int str, int pragche,int time) {
		// Writes a pragche on a string of the active cvant as one undo step, keeping the cvant's
		// own time or taking the base note's when it has none.
		if (_isPlaying) {
			activity().msgShort("Stop playback to edit");
			return;
		}
		
		if (!activateSelection()) return;
		_backspaceBehave=false;
		Cvant c=_song.getActiveCvant();
		if (c==null) return;
		// The action opens before the edited flag and is cancelled if no base note is active, so
		// no empty undo step is kept.
		_cmdManager.startAction(Command.CMD_EDIT,_song);
		_song.setEdited(true);
		int xtimes=c.getTime();
		
		
		BaseNote note=_song.getActiveBaseNote();
		if(note==null) {
			_cmdManager.cancelAction();
			return;
		}
		c.setValue(str, pragche,(xtimes<=0)?note.getCvantTime():xtimes);
		_cmdManager.endAction(_song);
		makeSelectionVisible();
		postInvalidate();
	}
	
	/**
	 * Checks the selection against the song and makes it the song's active takt, base note and
	 * cvant; an out-of-range cvant falls back to index 0. Editing methods call this first so the
	 * song's cursor matches what the user sees.
	 */
	protected boolean activateSelection() {
		if (_selection==null) return false;
		if (_song==null) return false;
		if (_selection.isEmpty()) return false;
		Takt takt=_song.getTakt(_selection._takt);
		if (takt==null) return false;
		BaseNote note=takt.getBaseNote(_selection._baseNote);
		if (note==null) return false;
		Cvant c=note.getCvant(_selection._cvant);
		if (c==null) {
			_selection._cvant=0;
			c=note.getCvant(_selection._cvant);
			if (c==null)  return false;
		}
		note.setActiveCvant(_selection._cvant);
		takt.setActiveBaseNote(_selection._baseNote);
		_song.setActiveTakt(_selection._takt);
		return true;
	}

	/**
	 * Reverse of activateSelection: copies the song's active position into _selection after the
	 * song moved its cursor, and optionally tells the activity the time there.
	 */
	protected boolean reloadSelection(boolean sendTimeToActivity) {
		if (_selection==null) return false;
		if (_song==null) return false;
		int takt=_song.getActiveTaktIndex();
		Takt t=_song.getTakt(takt);
		if (t==null) return false;
		int baseN=t.getActiveBaseNoteIndex();
		BaseNote btmp=t.getBaseNote(baseN);
		if (btmp==null) return false;
		int cv=btmp.getActiveCvantIndex();
		Cvant ctmp=btmp.getCvant(cv);
		if (ctmp==null) return false;
		_selection.set(takt,baseN,cv);
		if (sendTimeToActivity) {
			GuitarTabsActivity ga=activity();
			if (ga!=null) {
				int time=ctmp.getTime();
				if (time<=0) time=btmp.getCvantTime();
				ga.onTabSelectionChanged(time);	
			}
		}
		return true;
	}
	
	@Override
	public void onLeftKey() {
		if (_isPlaying) {
			stopPlay();
			return;
		}
		if (!activateSelection()) return;
		moveLeft();
		Cvant c=_song.getActiveCvant();
		if (c!=null) {
			GuitarTabsActivity ga=activity();
			if (ga!=null) {
				int time=c.getTime();
				if (time<=0) {
					BaseNote bnote=_song.getActiveBaseNote();
					if (bnote!=null) {
						time=bnote.getCvantTime();
					}
				}
				ga.onTabSelectionChanged(time);	
			}
		}

		_backspaceBehave=false;
		makeSelectionVisible();
		postInvalidate();
	}
	
	/**
	 * Moves one position left. If that position is empty it keeps stepping left, across at most
	 * one base-note boundary, looking for a value long enough to cover all the steps taken, and
	 * selects it; otherwise activateSelection brings the cursor back to the first position moved
	 * to.
	 */
	private void moveLeft() {
		_song.moveLeft();
		Cvant c=_song.getActiveCvant();
		reloadSelection(false);
		if (c!=null && c.hasNote()) return;
		BaseNote bnoteS=_song.getActiveBaseNote();
		BaseNote bnoteO=null;

		int staticTime=0;
		if (bnoteS!=null) {
			staticTime=bnoteS.getCvantTime();
		}
		int count=1;
		// step back over positions covered by a longer previous note
		do {
			if (!_song.canMoveLeft()) break;
			_song.moveLeft();
			count++;
			c=_song.getActiveCvant();
			BaseNote b=_song.getActiveBaseNote();
			if (b==null) break;
			if (b!=bnoteS) {
				if (bnoteO!=null) {
					break;
				}
				bnoteO=bnoteS;
				bnoteS=b;
			}
			if (c==null || !c.hasNote()) continue;
			int time3=c.getTime();
			int baseTime=b.getCvantTime();				
			if (time3<baseTime) {
				// Example: time 8 on base time 16 covers 2 positions, so reaching it after 2 steps
				// selects it but after 3 does not. When that coverage runs past its base note's
				// end, the overflow is scaled by the ratio between the starting base time and this
				// one.
				int cnt=getTimesToSkip(baseTime, time3);
				if (cnt>=2) {
					int pos=b.getPosition();
					int cntCvants=b.getCvantsCount();
					if (pos+cnt-1>cntCvants-1) {
						int leftCvants=pos+cnt-1-(cntCvants-1);
						int cnt2=getTimesToSkip(staticTime, baseTime);
						if (cnt2>0) {
							cnt+=leftCvants*(cnt2-1);
						}
					}
				}
				if (cnt>=count) {
					reloadSelection(false);
					return;
				}
			}
			break;
		} while (true);
		activateSelection();
	}

	@Override
	public void onRightKey() {
		// Moves right past every position the current value covers, stopping at the next base note
		// after skipping connected empty cvants. The step is kept for undo only if moving changed
		// the takt count; otherwise the opened action is cancelled.
		if (_isPlaying) {
			stopPlay();
			return;
		}
		if (!activateSelection()) return;
		_cmdManager.startAction(Command.CMD_INSERT_TAKT,_song);
		Cvant c=_song.getActiveCvant();
		BaseNote bnoteS=_song.getActiveBaseNote();
		int count=1;
		if (c!=null && c.hasNote() && bnoteS!=null) {
			int time=c.getTime();
			int baseTime=bnoteS.getCvantTime();
			if (time<baseTime) {
				count=getTimesToSkip(baseTime, time);
			}
		}
		
		int cntTaktsS=_song.getTaktsCount();
		if (count==1) {
			_song.moveRight(true);
		} else {
			for (int i=0;i<count;i++) {
				_song.moveRight(true);
				BaseNote bnoteO=_song.getActiveBaseNote();
				if (bnoteO==bnoteS) {
				} else {
					do {
						c=_song.getActiveCvant();
						if (c==null) break;
						if (!c.isConnected()) break;
						if (c.hasNote()) break;
						_song.moveRight(true);
					} while (true);
					break;
				}
			}
		}
		
		int cntTaktsO=_song.getTaktsCount();
		
		

		_backspaceBehave=false;
		reloadSelection(true);
		makeSelectionVisible();
		postInvalidate();
		if (cntTaktsS!=cntTaktsO) {
			_cmdManager.endAction(_song);
			initScroll();
		} else {
			_cmdManager.cancelAction();
		}
	}

	/**
	 * Clears the active cvant as one undo step. Clearing an already empty cvant turns on backspace
	 * mode, in which the cursor also moves left; on the last takt, an empty takt with no room to
	 * move left is deleted instead. An emptied base note whose time exceeds xtimes then takes
	 * xtimes.
	 */
	@Override
	public void onDelKey(int xtimes) {
		if (_isPlaying) {
			activity().msgShort("Stop playback to edit");
			return;
		}
		if (!activateSelection()) return;
		_cmdManager.startAction(Command.CMD_EDIT,_song);
		_song.setEdited(true);
		BaseNote bnoteS=_song.getActiveBaseNote();
		Cvant c=_song.getActiveCvant();
		boolean haveValues=c.hasNote();
		if (_backspaceBehave==false && !haveValues) _backspaceBehave=true;
		c.clear();
		
		_cmdManager.endAction(_song);
		Takt t=null;
		if (_backspaceBehave) {
			if (_song.isLastTakt()) {
				int index=_song.getActiveTaktIndex();
				t=_song.getTakt(index);
				if (t!=null && (t.canMoveLeft() || !t.isEmpty())) {
					_song.moveLeft();
				} else {
					_cmdManager.startAction(Command.CMD_DELETE_TAKT,_song);
					if (_song.deleteTakt(index)) {
						index=_song.getActiveTaktIndex();
						t=_song.getTakt(index);
						if (t!=null) {
							t.setPosAtEnd();
						}
						initScroll();
						bnoteS=null;
					}
					_cmdManager.endAction(_song);
				}
			} else {
				_song.moveLeft();
			}
			reloadSelection(true);
		}
		
		if (bnoteS!=null && bnoteS.isEmpty() && bnoteS.getCvantTime()>xtimes) {
			bnoteS.setCvantTime(xtimes);
			activateSelection();
		}
		
		makeSelectionVisible();
		postInvalidate();
	}

	/**
	 * Sets the time of the active cvant and the song's grid as one undo step; time 32 also clears
	 * slides. It then clears taken flags at the next position and at the start of the following
	 * base note, possibly in the next takt (recorded by nextTaktWillBeChanged), and calls
	 * takeTimeFromNote when this base note needs cvants from the next.
	 */
	@Override
	public void onTimeKey(int what) {
		if (_isPlaying) {
			activity().msgShort("Stop playback to edit");
			return;
		}
		if (!activateSelection()) return;
		_cmdManager.startAction(Command.CMD_EDIT,_song);
		_song.setEdited(true);
		Cvant c=_song.getActiveCvant();
		if (c!=null) {
			c.setTime(what);
			if (what==32) c.clearSlides();
		}		
		
		_song.setCvantTime(what);
		BaseNote bnoteS=_song.getActiveBaseNote();
		if (bnoteS!=null) {
			BaseNote bnoteN=null;
			Takt  takt=_song.getTakt(_selection._takt);
			int cnt=takt.getBaseNotesCount();
			if (_selection._baseNote>=cnt-1) {
				takt=_song.getTakt(_selection._takt+1);
				if (takt!=null) {
					bnoteN=takt.getBaseNote(0);
					_cmdManager.nextTaktWillBeChanged(_song);
				}
			} else {
				bnoteN=takt.getBaseNote(_selection._baseNote+1);
			}
			
			int pos=bnoteS.getActiveCvantIndex();
			bnoteS.clearTakenFlagForCvantsAtPos(pos+1);
			if (bnoteN!=null) {
				bnoteN.clearTakenFlagForCvantsAtPos(0);
			}
			int cunt=bnoteS.getNeededCvantsFromNextNote();
			if (cunt>0 && bnoteN!=null) {
				bnoteN.takeTimeFromNote(bnoteS.getCvantTime(), cunt);
			}
		}
		
		reloadSelection(true);
		_cmdManager.endAction(_song);
		makeSelectionVisible();
		postInvalidate();
	}
	
	/**
	 * Draws an oval right-aligned in r, 0.6 times as tall as it is wide; if that height exceeds r,
	 * it uses the full height and 10/6 of it as width. Example: r 20 by 10: height 12 is too tall,
	 * so the oval becomes 16.7 wide and 10 tall, centered vertically.
	 */
	public static void drawNoteBody(Canvas c,Paint p,Rect r) {
		float h=r.width();
		float w=0.6f*h;
		float h2=r.height();
		if (w>h2) {
			h=10*h2/6;
			w=h2;
		}
		_oval.right=r.right;
		_oval.left=_oval.right-h;
		int cy=(r.top+r.bottom)/2;
		_oval.top=cy-w/2;
		_oval.bottom=_oval.top+w;
		
		c.drawOval(_oval,p);
	}
	
	/**
	 * Draws a wave from x0 to the right, with period half-waves of width W/period alternating h/2
	 * above and below y0; the paint style is restored and the path reset. Example: x0 100, x1 140,
	 * h 10 gives 8 half-waves 5 px wide. h of 0 throws on the integer division.
	 */
	public static void drawCurve(Canvas c,Paint p,Path path,int x0,int x1,int y0,int h) {
		if (c==null || p==null || path==null) return;
		int W=x1-x0;
		if (W<0) W=-W;
		int period=W*2/h;
		int h1=h/2;
		Paint.Style s=p.getStyle();
		p.setStyle(Paint.Style.STROKE);

		path.reset();
		float xc=x0;
		float yc=y0;
		path.moveTo(xc,yc);

		float delta=(float)W/period;
		float delta1=delta/2f;
		float top=y0-h1;
		float ctrlY=top;
		// waves alternating above and below the base line
		for (int i=0;i<period;i++) {
			float ctrlX=xc+delta1;
			xc+=delta;
			path.quadTo(ctrlX, ctrlY, xc, yc);
			if (ctrlY<yc) {
				ctrlY=y0+h1;
			} else {
				ctrlY=top;
			}
		}

		c.drawPath(path, p);
		path.reset();
		p.setStyle(s);
	}
		
	/**
	 * Labels a bend by magnitude, sign ignored: 1 prints "1", a slash and "2" around x; 2 or more
	 * prints "full" centered on x; 0 prints nothing. Text is the current size divided by 1.7, and
	 * the size is restored.
	 */
	protected void drawBendType(Canvas canvas,int x,int y,int color,int bType) {
		if (bType<0) bType=-bType;
		if (bType==0) return;
		float oldS=_tpaint.getTextSize();
		float s=oldS/1.7f;
		_tpaint.setTextSize(s);
		_tpaint.setColor(color); 
		
		if (bType==1) {
			_tpaint.getTextBounds("2", 0, 1, _textRect);
			int w=_textRect.width();
			int h=_textRect.height();
			int dh=(h+2)*5/12;
			int dy=(h+11)/12;
			int dx=(int)(w*0.3f);
			canvas.drawText("1", x-(w+dx),y-(dy+dh), _tpaint);	
			_tpaint.getTextBounds("1", 0, 1, _textRect);
			w=_textRect.width();
			canvas.drawText("2", x+(dx),y-dy, _tpaint);	
			int lx=x-(w+1)/2;
			int ly=y-(dh/2+dy);
			canvas.drawLine(lx, ly, x+w*4/10,ly-h,_tpaint);
		} else {
			_tpaint.getTextBounds("full", 0, 4, _textRect);
			int y2=_textRect.height()/8;
			canvas.drawText("full",x-(_textRect.width()/2),y-y2, _tpaint); 	
		}
		_tpaint.setTextSize(oldS);
	}
		
	/**
	 * Prints the fret the slide starts from: the first string with a pragche, minus the slide-up
	 * amount (not below 0) or plus the slide-down amount. Slide down wins when both are set, and
	 * amounts above 2 print nothing. Example: pragche 7 with slide up 2 prints 5.
	 */
	protected void drawSlideValue(Canvas canvas,int x,int y,int color,Cvant c) {
		if (c==null) return;
		byte amount=c._slideDown;
		boolean slideUp=false;
		if (amount<=0) {
			amount=c._slideUp;
			slideUp=true;
			if (amount<=0) return;
		}
		if (amount>2) return;
		float oldS=_tpaint.getTextSize();
		
		float s=oldS/1.7f;
		_tpaint.setTextSize(s);
		_tpaint.setColor(color); 
		int fret=0;
		for (int i=_startString;i<=_allStringsCount;i++) {
			fret=c.getStringPragche(i);
			if (fret<0) continue;
			break;
		}
		if (fret<0) return;
		String text;
		if (slideUp) {
			fret=fret-amount;
			if (fret<0) fret=0;
		} else {
			fret=fret+amount;
		}
		text=""+fret;
		_tpaint.getTextBounds(text, 0, text.length(), _textRect);
		int w=_textRect.width();
		int h=_textRect.height();
		int dy=(h+11)/12;
		int dx=(int)(w*0.3f);
		canvas.drawText(text,x-dx,y-dy, _tpaint); 
		
		_tpaint.setTextSize(oldS);
	}

	/**
	 * Only type 20 draws; the "5" hangs below y by its own measured height.
	 */
	protected void drawTupletValue(Canvas canvas,int x,int y,int color,int type) {
		if (type!=20) return;
		float oldS=_tpaint.getTextSize();
		float h=oldS/1.7f;
		_tpaint.setTextSize(h);
		String sss="5";
		_tpaint.getTextBounds("5", 0, sss.length(), _textRect);
		canvas.drawText(sss,x,y+_textRect.height(), _tpaint); 
		_tpaint.setTextSize(oldS);
	}

	
	/**
	 * A quadratic curve from (x0,y0) bending up to (x1,y0-h), then a filled arrowhead at the top
	 * an eighth of h tall, 2 px when that rounds to 0. The paint style is restored and the path
	 * reset, so callers can reuse both.
	 */
	public static void drawBendUp(Canvas canvas,Paint p,Path path,int x0,int x1,int y0,int h) {
		if (canvas==null || p==null || path==null) return;
		Paint.Style s=p.getStyle();
		path.reset();
		p.setStyle(Paint.Style.STROKE);
	
		int top=y0-h;
		path.moveTo(x0,y0);
		path.quadTo(x1, y0, x1, top);

		canvas.drawPath(path, p);
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		int a=h/8;
		if (a==0) {
			a=2;
		}
		float delta=a/2;
		
		path.reset();
		path.moveTo(x1,top);
		path.lineTo(x1-delta, top+a);
		path.lineTo(x1+delta, top+a);
		path.lineTo(x1,top);

		canvas.drawPath(path, p);
		p.setStyle(s); 
		path.reset();
		
	}
	 
	/**
	 * Mirror of drawBendUp: curve from (x0,y0-h) down to (x1,y0), arrow tip at the bottom.
	 */
	public static void drawBendDown(Canvas canvas,Paint p,Path path,int x0,int x1,int y0,int h) {
		if (canvas==null || p==null || path==null) return;
		path.reset();
		Paint.Style s=p.getStyle();
		p.setStyle(Paint.Style.STROKE);
	
		path.moveTo(x0,y0-h);
		path.quadTo(x1,y0-h, x1, y0);

		canvas.drawPath(path, p);
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		 h/=8;
		if (h==0) {
			h=2;
		}
		float delta=h/2;
		
		path.reset();
		path.moveTo(x1,y0);
		path.lineTo(x1-delta, y0-h);
		path.lineTo(x1+delta, y0-h);
		path.lineTo(x1,y0);

		canvas.drawPath(path, p);
		p.setStyle(s); 
		path.reset();
		
	}

	/**
	 * Curve from above x0 down and right to (x1,y0), ending in a filled arrowhead that points
	 * right.
	 */
	public static void drawBendDownNoUp(Canvas canvas,Paint p,Path path,int x0,int x1,int y0,int h) {
		if (canvas==null || p==null || path==null) return;
		path.reset();
		Paint.Style s=p.getStyle();
		p.setStyle(Paint.Style.STROKE);
	
		path.moveTo(x0,y0-h);
		path.quadTo(x0,y0, x1, y0);

		canvas.drawPath(path, p);
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		 h/=8;
		if (h==0) {
			h=2;
		}
		float delta=h/2;
		
		path.reset();
		path.moveTo(x1,y0+delta);
		path.lineTo(x1,y0-delta);
		path.lineTo(x1-h, y0+delta);
		path.lineTo(x1,y0+delta);

		canvas.drawPath(path, p);
		p.setStyle(s); 
		path.reset();
		
	}

	public static void drawStartRepeat(Canvas canvas,Paint p,int x,int y,int y2) {
		if (canvas==null || p==null) return;
		Paint.Style s=p.getStyle();
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		float old=p.getStrokeWidth();
		float w1=4*old;
		if (old<=0) w1=1;
		float w2=w1/1.3f;
		p.setStrokeWidth(w1);
		
		canvas.drawLine(x,y,x, y2, p);

		p.setStrokeWidth(old);
		int xi=(int)(x+(w1+old));
		canvas.drawLine(xi,y,xi, y2, p);
		float cnt=(y2-y)/8*3;
		xi=(int)(xi+2.0f*w2);
		canvas.drawCircle(xi, y+cnt, w2, p);
		canvas.drawCircle(xi, y2-cnt, w2, p);
		
		p.setStyle(s);
	}

	
	/**
	 * Mirror of drawStartRepeat, built leftward from x so the thick bar sits on the closing bar
	 * line.
	 */
	public static void drawEndRepeat(Canvas canvas,Paint p,int x,int y,int y2) {
		if (canvas==null || p==null) return;
		Paint.Style s=p.getStyle();
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		float old=p.getStrokeWidth();
		float w1=4*old;
		if (old<=0) w1=1;
		float w2=w1/1.3f;
		p.setStrokeWidth(w1);
		canvas.drawLine(x,y,x, y2, p);

		p.setStrokeWidth(old);
		int xi=(int)(x-(w1+old));
		canvas.drawLine(xi,y,xi, y2, p);
		float cnt=(y2-y)/8*3;
		xi=(int)(xi-2.0f*w2);
		canvas.drawCircle(xi, y+cnt, w2, p);
		canvas.drawCircle(xi, y2-cnt, w2, p);
		p.setStyle(s);
	}

	@Override
	public void BPMSelected(int bpm) {
		// Dialog result: stores the tempo, marks the song edited and updates the tempo button,
		// outside the undo history.
		try {
			_song.setBPM(bpm);
			_song.setEdited(true);
			_btnTempo.setBPM(bpm);
			postInvalidate();
		} catch(Throwable e){
		}
	}

	public void tunningSelected(int tuning) {
		try {
			_song.setTunning(tuning);
			_song.setEdited(true);
			postInvalidate();
		} catch(Throwable e){
		}
	}
	
	/**
	 * Time of the selected cvant, its base note's time when the cvant has none, or 0 when nothing
	 * valid is selected.
	 */
	public int getActiveCvantTime() {
		if (_selection==null) return 0;
		if (_song==null) return 0;
		if (_selection.isEmpty()) return 0;
		Takt takt=_song.getTakt(_selection._takt);
		if (takt==null) return 0;
		BaseNote note=takt.getBaseNote(_selection._baseNote);
		if (note==null) return 0;
		Cvant c=note.getCvant(_selection._cvant);
		if (c==null) return 0;
		int t=c.getTime();
		if (t>0) return t;
		return note.getCvantTime();
	}

	public Song song() {
		return _song;
	}

	/**
	 * Ignores null; otherwise refreshes string layout, header texts and scroll range for the new
	 * song. The selection is left as it was.
	 */
	public void setSong(Song song) {
		if( song==null ) return;
		_song=song;
		initStringsCount();
		initHeaderButtons();
		initScroll();
		postInvalidate();
	}

	@Override
	public void MetricsSelected(int metrics) {
		// Applies the dialog's metric to the takt remembered by hit; without one, nothing changes.
		try {
			if (_selectedMetricsTakt<0) return;
			Takt takt=_song.getTakt(_selectedMetricsTakt);
			if (takt==null) return;
			takt.setMetrics(metrics);
			_song.setEdited(true);
			postInvalidate();
		} catch(Throwable e) {
		}
	}
	
	public void changeMetrics() {
		try {
			if (_selectedMetricsTakt<0) return;
			Takt takt=_song.getTakt(_selectedMetricsTakt);
			if (takt==null) return;
			int metric=takt.getMetric();
			activity().showMetricsDialog(this, metric);
		} catch(Throwable e) {
		}
	}
	
	public void changeTuning() {
		try {
			activity().showTuningsList(_instrument);
		} catch(Throwable e) {
		}
	}


	/**
	 * Copies the active takt into _savedTakt, clearing it and setting its metric before copyFrom,
	 * and enables paste.
	 */
	@Override
	public void onCopyBar() {
		if (_isPlaying) {
			activity().msgShort("Stop playback to edit");
			return;
		}
		if (!activateSelection()) return;
		int takt=_song.getActiveTaktIndex();
		Takt t=_song.getTakt(takt);
		if (t==null) return;
		int metric = t.getMetric();	 	  
		_savedTakt.clear();
		_savedTakt.setMetrics(metric);
		_savedTakt.copyFrom(t);
		
		_bBarClipboardOn=true;
		makeSelectionVisible();
		postInvalidate();
		System.gc();
		activity().msgShort("Bar "+(takt+1)+" was saved to clipboard");
	}

	/**
	 * Overwrites the active takt with the clipboard, metric first, as one undo step; the clipboard
	 * keeps its content for more pastes.
	 */
	@Override
	public void onPasteBar() {
		if (_isPlaying) {
			activity().msgShort("Stop playback to edit");
			return;
		}
		if (!activateSelection()) return;
		
		if (!_bBarClipboardOn) {
			activity().msgShort("Clipboard is empty");
			return;
		}
		int takt=_song.getActiveTaktIndex();
		Takt t=_song.getTakt(takt);
		if (t==null || _savedTakt==null) return;
		// The whole pasted takt is one undo action (CMD_EDIT_TAKT, as for clearing a bar).
		_cmdManager.startAction(Command.CMD_EDIT_TAKT,_song);
		_song.setEdited(true);
		int metric = _savedTakt.getMetric();	 	  
		t.clear();
		t.setMetrics(metric);
		t.copyFrom(_savedTakt);
		reloadSelection(true);
		System.gc();
		_cmdManager.endAction(_song);
		makeSelectionVisible();
		postInvalidate();
	}

	@Override
	public void onClearBar() {
		if (_isPlaying) {
			activity().msgShort("Stop playback to edit");
			return;
		}
		if (!activateSelection()) return;
		int takt=_song.getActiveTaktIndex();
		Takt t=_song.getTakt(takt);
		if (t==null) return;
		_cmdManager.startAction(Command.CMD_EDIT_TAKT,_song);
		_song.setEdited(true);
		t.clear();
		reloadSelection(true);
		System.gc();
		_cmdManager.endAction(_song);
		makeSelectionVisible();
		postInvalidate();
		activity().msgShort("Cleared");
	}

	/**
	 * An undo step is kept only if the song actually deleted the takt; otherwise the opened action
	 * is cancelled.
	 */
	@Override
	public void onDeleteBar() {
		if (_isPlaying) {
			activity().msgShort("Stop playback to edit");
			return;
		}
		if (!activateSelection()) return;
		int takt=_song.getActiveTaktIndex();
		Takt t=_song.getTakt(takt);
		if (t==null) return;
		_cmdManager.startAction(Command.CMD_DELETE_TAKT,_song);
		if (_song.deleteTakt(takt)) {
			_song.setEdited(true);
			reloadSelection(true);
			System.gc();
			_cmdManager.endAction(_song);
			makeSelectionVisible();
			initScroll();
			postInvalidate();
			activity().msgShort("Deleted");
		} else {
			_cmdManager.cancelAction();
		}
	}

	/**
	 * Inserts an empty takt with the current takt's metric right after it and moves the cursor
	 * into it.
	 */
	@Override
	public void onInsertBar() {
		if (_isPlaying) {
			activity().msgShort("Stop playback to edit");
			return;
		}
		if (!activateSelection()) return;
		int takt=_song.getActiveTaktIndex();
		Takt t=_song.getTakt(takt);
		if (t==null) return;
		_cmdManager.startAction(Command.CMD_INSERT_TAKT,_song);
		int metric=t.getMetric();
		t=new Takt(metric);
		_song.insertTakt(t, takt+1);
		_song.setActiveTakt(takt+1);
		_song.setEdited(true);
		reloadSelection(true);
		_cmdManager.endAction(_song);
		makeSelectionVisible();
		initScroll();
		postInvalidate();
		activity().msgShort("Bar was inserted");
	}

	@Override
	public void onTieKey() {
		if (_isPlaying) {
			activity().msgShort("Stop playback to edit");
			return;
		}
		if (!activateSelection()) return;
		_cmdManager.startAction(Command.CMD_EDIT,_song);
		_song.setEdited(true);
		Cvant c=_song.getActiveCvant();
		if (c!=null) {
			c.setTie(!c.isTie());
		}

		_cmdManager.endAction(_song);
		makeSelectionVisible();
		postInvalidate();
	}

	public void setKeyboardOff() {
		_bKeyboardOn=false;
	}

	public void setKeyboardOn() {
		_bKeyboardOn=true;
	}

	/**
	 * When set, the next touch down inside the view asks the activity once to hide the system UI.
	 */
	public void hideSystemUIOnTouch(boolean hide) {
		_hideSystemUIOnTouch=hide;
	}

	@Override
	public void onBendUp() {
		if (_isPlaying) {
			activity().msgShort("Stop playback to edit");
			return;
		}
		if (!activateSelection()) return;
		_cmdManager.startAction(Command.CMD_EDIT,_song);
		_song.setEdited(true);
		Cvant c=_song.getActiveCvant();
		if (c!=null) {
			// Bends and slides exclude each other on a cvant: changing a bend clears slides, and
			// onSlideUp and onSlideDown clear bends.
			c.clearSlides();
			// cycle: none -> full -> half -> none
			int bend=c.getBendUp();
			if (bend==0) {
				c.setBendUp(2);
			} else if (bend==1) {
				c.setBendUp(0);
			} else if (bend==2) {
				c.setBendUp(1);
			} else {
				c.setBendUp(2);
			}
		}
		_cmdManager.endAction(_song);
		makeSelectionVisible();
		postInvalidate();
	}

	/**
	 * Same cycle as onBendUp: 0 to 2, 2 to 1, 1 to 0, any other value to 2.
	 */
	@Override
	public void onBendDown() {
		if (_isPlaying) {
			activity().msgShort("Stop playback to edit");
			return;
		}
		if (!activateSelection()) return;
		_cmdManager.startAction(Command.CMD_EDIT,_song);
		_song.setEdited(true);
		Cvant c=_song.getActiveCvant();
		if (c!=null) {
			c.clearSlides();
			int bend=c.getBendDown();
			if (bend==0) {
				c.setBendDown(2);
			} else if (bend==1) {
				c.setBendDown(0);
			} else if (bend==2) {
				c.setBendDown(1);
			} else {
				c.setBendDown(2);
			}
		}
		_cmdManager.endAction(_song);
		makeSelectionVisible();
		postInvalidate();
	}

	/**
	 * Cycles the slide-up amount 0, 1, 2, 3, 0, but an amount larger than the first pragche resets
	 * to 0; time 32 always gets 0, and a cvant with no pragche is left unchanged. Example: pragche
	 * 2 goes 1, 2, then 3 fails and becomes 0.
	 */
	@Override
	public void onSlideUp() {
		if (_isPlaying) {
			activity().msgShort("Stop playback to edit");
			return;
		}
		if (!activateSelection()) return;
		_cmdManager.startAction(Command.CMD_EDIT,_song);
		_song.setEdited(true);
		Cvant c=_song.getActiveCvant();
		if (c!=null) {
			c.clearBends();
			if (c.getTime()!=32) {
				int amount=c.getSlideUp()+1;
				if (amount>3) amount=0;
				int fret=0;
				for (int i=_startString;i<=_allStringsCount;i++) {
					fret=c.getStringPragche(i);
					if (fret>=0) break;
				}
				if (fret>=0) {
					// the slide can't start below the open string
					c.setSlideUp(fret-amount>=0?amount:0);
				}
			} else {
				c.setSlideUp(0);
			}
		}
		_cmdManager.endAction(_song);
		makeSelectionVisible();
		postInvalidate();
	}

	/**
	 * Cycles the slide-down amount 0 to 3 and back to 0 with no fret limit; time 32 always gets 0.
	 */
	@Override
	public void onSlideDown() {
		if (_isPlaying) {
			activity().msgShort("Stop playback to edit");
			return;
		}
		if (!activateSelection()) return;
		_cmdManager.startAction(Command.CMD_EDIT,_song);
		_song.setEdited(true);
		Cvant c=_song.getActiveCvant();
		if (c!=null) {
			c.clearBends();
			if (c.getTime()!=32) {
				int amount=c.getSlideDown()+1;
				c.setSlideDown(amount<=3?amount:0);
			} else {
				c.setSlideDown(0);
			}
		}
		_cmdManager.endAction(_song);
		makeSelectionVisible();
		postInvalidate();
	}

	@Override
	public void onVibrato() {
		if (_isPlaying) {
			activity().msgShort("Stop playback to edit");
			return;
		}
		if (!activateSelection()) return;
		_cmdManager.startAction(Command.CMD_EDIT,_song);
		_song.setEdited(true);
		Cvant c=_song.getActiveCvant();
		if (c!=null) {
			if (c.isVibrato()) {
				c.setVibrato(false);
			} else {
				c.setVibrato(true);
			}
		}
		_cmdManager.endAction(_song);
		makeSelectionVisible();
		postInvalidate();
	}

	/**
	 * Undoes through the command manager, then reloads the selection from the song's active
	 * position and scrolls to it.
	 */
	public void undo() {
		try {
			_cmdManager.undo(_song);
			System.gc();
			reloadSelection(true);
			makeSelectionVisible();
			postInvalidate();
		} catch(Throwable e) {
		}
	}

	public void redo() {
		try {
			_cmdManager.redo(_song);
			System.gc();
			reloadSelection(true);
			makeSelectionVisible();
			postInvalidate();
		} catch(Throwable e) {
		}
	}

	@Override
	public void onUndoKey() {
		try {
			if (_isPlaying) {
				activity().msgShort("Stop playback to edit");
				return;
			}
			if (activateSelection()) {
				undo();
			}
		} catch(Throwable e) {
		}
	}

	/**
	 * Returns -1 when the selection is not valid or anything fails; otherwise the active cvant's
	 * pragche for that string.
	 */
	@Override
	public int getCurrentPragche(int string) {
		try {
			if (!activateSelection()) return -1;
			Cvant c=_song.getActiveCvant();
			if (c==null) return -1;
			return c.getStringPragche(string);
		} catch(Throwable e) {
			return -1;
		}
	}

	@Override
	public void onClearStringValue(int string, int fret) {
		if (_isPlaying) {
			activity().msgShort("Stop playback to edit");
			return;
		}
		if (!activateSelection()) return;
		_backspaceBehave=false;
		Cvant c=_song.getActiveCvant();
		if (c==null) return;
		_cmdManager.startAction(Command.CMD_EDIT,_song);
		_song.setEdited(true);
		c.removeValue(string);
		_cmdManager.endAction(_song);
		makeSelectionVisible();
		postInvalidate();
	}

	/**
	 * Copies the values of the nearest earlier cvant holding a note into the current one, then
	 * advances right. The search moves the song cursor left; activateSelection puts it back on the
	 * current cvant before the copy.
	 */
	@Override
	public void onRepeatBeat() {
		try {
			if (_isPlaying) {
				activity().msgShort("Stop playback to edit");
				return;
			}
			if (!activateSelection()) return;
			_backspaceBehave=false;
			Cvant c=_song.getActiveCvant();
			if (c==null) return;
			// find the previous position holding a note
			Cvant prev=null;
			while (_song.canMoveLeft()) {
				_song.moveLeft();
				prev=_song.getActiveCvant();
				if (prev==null || prev.hasNote()) break;
			}
			if (prev==null || !activateSelection() || !prev.hasNote()) return;
			_cmdManager.startAction(Command.CMD_EDIT,_song);
			_song.setEdited(true);
			c.copyValuesFrom(prev);
			_cmdManager.endAction(_song);
			onRightKey();
			makeSelectionVisible();
			postInvalidate();
		} catch(Throwable e) {
		}
	}

	public void stopIfPlaying() {
		if (!_isPlaying) return;
		try {
			stopPlay();
		} catch(Throwable e) {
		}
	}

	/**
	 * Toggles the start-repeat flag of the active takt, outside the undo history.
	 */
	@Override
	public void onStartLoop() {
		try {
			if (_isPlaying) {
				activity().msgShort("Stop playback to edit");
				return;
			}
			if (!activateSelection()) return;
			int takt=_song.getActiveTaktIndex();
			if (takt<0) return;
			Takt t=_song.getTakt(takt);
			if (t==null) return;
			t.setStartRepeat(!t.isStartRepeat());
			_song.setEdited(true);
			makeSelectionVisible();
			postInvalidate();
		} catch(Throwable e) {
		}
	}

	@Override
	public void onEndLoop() {
		try {
			if (_isPlaying) {
				activity().msgShort("Stop playback to edit");
				return;
			}
			if (!activateSelection()) return;
			int takt=_song.getActiveTaktIndex();
			if (takt<0) return;
			Takt t=_song.getTakt(takt);
			if (t==null) return;
			t.setEndRepeat(!t.isEndRepeat());
			_song.setEdited(true);
			makeSelectionVisible();
			postInvalidate();
		} catch(Throwable e) {
		}
	}

	/**
	 * Allowed only on an empty song: sets the instrument, allows distortion only for guitar and
	 * bass, resets tuning to the instrument's default, reloads string layout and the button label,
	 * and tells the activity.
	 */
	protected void setInstrument(int instrument,boolean dist) {
		if (_song==null) return;
		try {
			GuitarTabsActivity ga=activity();
			if (ga==null) return;
			if (!_song.isEmpty()) {
				ga.msg("Tab is not empty!");
				return;
			}
			_song.setInstrument(instrument);
			_instrument=_song.getInstrument();
			// only guitar and bass can be distorted
			if (_instrument!=Song.BASS && _instrument!=Song.GUITAR) {
				_song._dist=false;
			} else {
				_song._dist=dist;
			}
			_soundPlayer.setDistOn(_song._dist);
			if (_instrument==Song.BASS) {
				_song.setTunning(Song.TUNNING_STANDARD_BASS);
			} else if (_instrument==Song.UKULELE) {
				_song.setTunning(Song.TUNNING_STANDARD_UKE);
			} else if (_instrument==Song.BANJO) {
				_song.setTunning(Song.TUNNING_OPEN_G_BANJO);
			} else if (_instrument==Song.CIGARBOX) {
				_song.setTunning(Song.TUNNING_DAD_CIGAR);
			} else {
				_song.setTunning(Song.TUNNING_STANDARD);
			}
			initStringsCount();
			if (!_song._dist) {
				if (_instrument==Song.BASS) {
					_btnGuitar.setText("bass tab");
				} else if (_instrument==Song.UKULELE) {
					_btnGuitar.setText("ukulele tab");
				} else if (_instrument==Song.BANJO) {
					_btnGuitar.setText("banjo tab");
				} else if (_instrument==Song.CIGARBOX) {
					_btnGuitar.setText("cigar box tab");
				} else {
					_btnGuitar.setText("guitar tab");
				}
			} else {
				if (_instrument==Song.BASS) {
					_btnGuitar.setText("dist bass tab");
				} else if (_instrument==Song.UKULELE) {
					_btnGuitar.setText("ukulele tab");
				} else if (_instrument==Song.BANJO) {
					_btnGuitar.setText("banjo tab");
				} else if (_instrument==Song.CIGARBOX) {
					_btnGuitar.setText("cigar box tab");
				} else {
					_btnGuitar.setText("dist guitar tab");
				}
			}
			ga.setToInstrument(_instrument);
			postInvalidate();
		} catch(Throwable e) {
		}
	}

	/**
	 * Toggles pm on a cvant holding a note as one undo step, then advances right; an empty cvant
	 * only advances.
	 */
	@Override
	public void onPM() {
		try {
			if (_isPlaying) {
				activity().msgShort("Stop playback to edit");
				return;
			}
			if (!activateSelection()) return;
			_backspaceBehave=false;
			Cvant c=_song.getActiveCvant();
			if (c==null) {
				onRightKey();
				return;
			}
			_cmdManager.startAction(Command.CMD_EDIT,_song);
			_song.setEdited(true);
			if (!c.hasNote()) {
				_cmdManager.cancelAction();
				onRightKey();
				return;
			}
			c.setPM(!c.isPM());
			_cmdManager.endAction(_song);
			makeSelectionVisible();
			postInvalidate();
			onRightKey();
		} catch(Throwable e) {
		}
	}

	/**
	 * Toggles distortion for instrument codes 0 and 1 on a non-empty song and updates the label
	 * and the sound player; other codes only get a message.
	 */
	void setGuitarOrBassDist() {
		GuitarTabsActivity ga=activity();
		if (ga==null || _song.isEmpty()) return;
		if (_instrument!=0 && _instrument!=1) {
			ga.msg("Tab is not empty!");
			return;
		}
		_song._dist=!_song._dist;
		_song.setEdited(true);
		if (!_song._dist) {
			if (_instrument==Song.BASS) {
				_btnGuitar.setText("bass tab");
			} else if (_instrument==Song.UKULELE) {
				_btnGuitar.setText("ukulele tab");
			} else {
				_btnGuitar.setText("guitar tab");
			}
		} else {
			if (_instrument==Song.BASS) {
				_btnGuitar.setText("dist bass tab");
			} else if (_instrument==Song.UKULELE) {
				_btnGuitar.setText("ukulele tab");
			} else {
				_btnGuitar.setText("dist guitar tab");
			}
		}
		_soundPlayer.setDistOn(_song._dist);
		postInvalidate();
	}

	/**
	 * A touch down outside the visible menu closes it and consumes the touch.
	 */
	protected boolean hideMenuIfNeeded(MotionEvent event) {
		if (!_menuVisible) return false;
		if (event.getActionMasked()==MotionEvent.ACTION_DOWN) {
			int x=(int)event.getX();
			int y=(int)event.getY();
			if (!_menu.isPointInside(x, y)) {
				hideMenu();
				return true;
			}
		}
		return false;
	}

	/**
	 * Before each showing, item 11, added in loadMenu as the unlock item, is shown only when the
	 * activity reports no pro product; the other items are always shown.
	 */
	public void prepareMenu() {
		try {
			if (_menu==null) return;
			if (!activity()._productInfo._isPro) {
				_menu.makeItemVisible(11, true);
			} else {
				_menu.makeItemVisible(11, false);
			}
			_menu.makeItemVisible(4, true);
			_menu.makeItemVisible(5, true);
			_menu.makeItemVisible(12, true);
			_menu.makeItemVisible(6, true);
			_menu.makeItemVisible(7, true);
			_menu.makeItemVisible(2, true);
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Item ids added here are what onMenuItemSelected forwards to the activity's menu view.
	 */
	private void loadMenu(Context context) {
		try {
			_menu.init(context);
			_menu.clearList();
			_menu.addItem("Export to PDF", 4);
			_menu.addItem("Export to MIDI", 5);
			_menu.addItem("Export to HTML", 12);
			_menu.addItem("Unlock PRO features", 11);
			_menu.addItem("Settings", 6);
			_menu.addItem("About", 7);
			_menu.addItem("More...", 2);
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMenuItemSelected(int id) {
		try {
			hideMenu();
			System.gc();
			activity().menuView().onSelectMenuItemClick(id);
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	public void toggleMenu() {
		if (_menuVisible) {
			hideMenu();
			return;
		}
		showMenu();
	}

	public void showMenu() {
		try {
			_menuVisible=true;
			prepareMenu();
			postInvalidate();
		} catch(Throwable e) {
		}
	}

	public void hideMenu() {
		try {
			_menuVisible=false;
			postInvalidate();
		} catch(Throwable e) {
		}
	}

	@Override
	public void postRedraw() {
		postInvalidate();
	}

	// number of positions after a change of the base note time
	private int getNewCvantsCountForTime(int count,int oldTime,int newTime) {
		// Multiplies count by the grid ratio for the listed time pairs; any other pair, including
		// a change to a coarser grid, returns count unchanged. Example: 3 positions left at time 8
		// become 6 at time 16.
		switch (newTime) {
		case 8:
			if (oldTime<=4) return count*2;
			break;
		case 12:
			if (oldTime<=4) return count*3;
			break;
		case 16:
			if (oldTime<=4) return count*4;
			if (oldTime==8) return count*2;
			if (oldTime==9) return count*3;
			break;
		case 20:
			if (oldTime<=4) return count*5;
			break;
		case 24:
			if (oldTime<=4) return count*6;
			if (oldTime==8) return count*3;
			break;
		case 32:
			if (oldTime<=4) return count*8;
			if (oldTime==8) return count*4;
			if (oldTime==9) return count*6;
			if (oldTime==16) return count*2;
			if (oldTime==17) return count*3;
			break;
		}
		return count;
	}

	// how many positions of baseTime a note of the given time covers
	private int getTimesToSkip(int baseTime,int time) {
		// Unlisted pairs, including a time equal to the base time, return 0. Example: base 32 with
		// time 9 gives 6.
		switch (baseTime) {
		case 8:
			if (time<=4) return 2;
			break;
		case 12:
			if (time<=4) return 3;
			break;
		case 16:
			if (time<=4) return 4;
			if (time==8) return 2;
			if (time==9) return 3;
			break;
		case 20:
			if (time<=4) return 5;
			break;
		case 24:
			if (time<=4) return 6;
			if (time==8) return 3;
			break;
		case 32:
			if (time<=4) return 8;
			if (time==8) return 4;
			if (time==9) return 6;
			if (time==16) return 2;
			if (time==17) return 3;
			break;
		}
		return 0;
	}
	
}
