/*
 * Hosts the tab editor screen: it picks the theme and billing state, lays out the tabs view, the
 * on-screen note keyboard and the menu bar, then opens a song from a new-tab request, a file path,
 * a content URI or a web address. Loading from the web runs on a worker thread and hands the
 * parsed song back to the UI thread. Menu actions save the song, export it to PDF, MIDI or HTML
 * behind the pro flag, and offer to open the result through a FileProvider URI. It also keeps the
 * screen awake, hides the system bars and re-hides them after a delay, and overlays a hidden
 * EditText on a tab button for in-place text editing. Preferences are read in onCreate before the
 * theme is applied and written back in onPause and after each save.
 */
package com.velmevel.guitartabs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.velmevel.guitartabs.html.HTMLSaver;
import com.velmevel.guitartabs.html.HtmlExport;
import com.velmevel.guitartabs.load.SongLoader;
import com.velmevel.guitartabs.midi.Midi;
import com.velmevel.guitartabs.pdf.PdfFactory;
import com.velmevel.guitartabs.pdf.PdfManager;
import com.velmevel.guitartabs.save.SongWriter;
import com.velmevel.guitartabs.tabs.Song;
import com.velmevel.guitartabs.theme.Themes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class GuitarTabsActivity
		extends BillingActivity
		implements View.OnClickListener,
		ExitConfirmDlg.SaveExitListener, 
		Animation.AnimationListener, 
		ConfirmDlg.ConfirmDlgResultListener, 
		RestartConfirmDlg.RestartSaveListener,
		SettingsDlg.SettingsDlgResultListener,
		OnApplyWindowInsetsListener
		{
	
	protected static final String AD_UNIT_STANDARD_BANNER = "ca-app-pub-0000000000000000/0000000000";
	
	/**
	 * Boolean intent extra; when true, openSong builds an empty song instead of reading the intent
	 * data.
	 */
	public static final String NEW_XTAB = "new_xtab";
	
	/**
	 * Boolean intent extra; when true, loadPrefs leaves the current theme alone instead of
	 * applying the stored dark/light choice.
	 */
	public static final String MUST_KEEP_THEME = "keep_theme";
	public static float MAX_CIRCLE_BTN_SIZE = 30;
	
	private static final String KEY_PATH = "path";
	private static final String KEY_NEW_SONG_NUM = "new_song_num";
	private static final String KEY_THEME = "darktheme";
	
	/**
	 * Legacy flag that only mapped new tabs to bass; loadPrefs still reads it and savePrefs always
	 * writes false, so the migration to KEY_NEWTABS_INSTRUMENT happens on the first save.
	 */
	private static final String KEY_NEWTABS_FOR_BASS = "new_bass_tab";
	private static final String KEY_NEWTABS_INSTRUMENT = "instrument";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Theme and billing setup must finish before super.onCreate and setContentView, because
		// setTheme only affects views inflated after it; a failure here keeps the defaults and
		// lets startup go on.
		try
		{
			DeviceManager.checkDevice();				
			// The theme default in loadPrefs comes from DeviceManager.Marshall, so checkDevice
			// runs first.
			loadPrefsBilling();
			loadPrefs();
			checkForMe();
			initBilling();
			setTheme(Themes.theme);
		}
		catch (Throwable e)
		{
		}
		super.onCreate(savedInstanceState);
		
		// Clears the path that loadPrefs read, so the song to open comes only from the current
		// intent.
		_songToLoad = null;
		setContentView(R.layout.main_view);
		
		_isTablet = isTablet();				
		
		screenON();
				
		try
		{
			ViewCompat.setOnApplyWindowInsetsListener(mainView(), this);
		}
		catch (Throwable e)
		{
		}			
		
		hideSystemUI();
		
		// The views are wired together before openSong, because opening a song calls into the
		// keyboard and, for a new song, shows it.
		initDataManager();
		_player = new Player();
		_player.init(this);
		try
		{
			_pdfManager = new PdfManager();
		}
		catch (Throwable e)
		{
			_pdfManager = null;
		}

		Keyboard keyboard = keyboard();
		TabsView tabsView = tabsView();
		tabsView.setActivity(this);
		tabsView.setPlayer(_player);
		// Note keys typed on the keyboard go straight to the tabs view.
		keyboard.setKeysListener(tabsView);
		keyboard.setActivity(this);
		menuView().setActivity(this);
		
		openSong();	
		
		
		try
		{
			// Hardware volume keys then adjust playback volume instead of the ringer.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
		catch (Throwable t)
		{
			
		}
	}	
	
	//open song xtab
	protected void openSong()
	{		
		_isNewTab = false;
		_isContentAttachment = false;
		
		if(isNewTab())
		{			
			TabsView tabsView = tabsView();
			tabsView.newSong(_newSongNumber, _newTabsInstrument);
			_isNewTab = true;
			prepareToInstrument(_newTabsInstrument);
			
			editModeForNewSong();
			return;
		}
		
		// getPathFromIntent also sets _isContentAttachment, so it has to run before that flag is
		// tested below.
		String pathFromIntent = getPathFromIntent();
			
			
			if(pathFromIntent != null)
			{		
				_songToLoad = pathFromIntent;
				if(_songToLoad != null && _songToLoad.length() > 0)
				{					
					
					try
					{
						File f = new File(_songToLoad);
						InputStream inStream = null;
						// A path that is not an existing file is tried as a file name in the app's
						// private storage instead.
						if(!f.exists())
						{
							try
							{
								inStream = openFileInput(_songToLoad);
							}
							catch (Throwable e)
							{
								inStream = null;
							}
						}
						else
						{
							inStream = new FileInputStream(f);						
						}					
						
						if(inStream != null)
						{
							Song song = SongLoader.parse(inStream);				
							inStream.close();
							
							if(song != null)
							{
								TabsView tabsView = tabsView();
								tabsView.setSong(song);
								
								// The keyboard layout follows the instrument stored in the song,
								// not the default for new tabs.
								int instrument = song.getInstrument();
								prepareToInstrument(instrument);
								return;
							}					
						}				
						
					}
					catch (Throwable e)
					{					
					}
					
				}			
			}			
			else
			if(_isContentAttachment)
			{
				openSongFromContent();
			}
			else
			openSongFromWeb();
	}		
	
	/**
	 * Reads the song through the content resolver, which is the only way to reach a content URI
	 * shared by another app; if it does not parse, nothing is shown.
	 */
	protected void openSongFromContent()
	{
		try
		{
			Intent intentReceived = getIntent();
			if(intentReceived != null)
			{
				Uri uri = intentReceived.getData();
				if(uri != null)
				{					
					InputStream in = this.getContentResolver().openInputStream(uri);
					
					if(in != null)
					{
						Song song = SongLoader.parse(in);				
						in.close();
						
						if(song != null)
						{
							TabsView tabsView = tabsView();
							tabsView.setSong(song);
							
							int instrument = song.getInstrument();
							prepareToInstrument(instrument);
						}		
					}	
				}		
			}	
		}
		catch (Throwable t)
		{			
		}		
	}
	
	/**
	 * Shows an empty guitar song at once so the screen is usable, then, when the intent carries an
	 * http or https address, loads the real song in the background and replaces it when it
	 * arrives.
	 */
	protected void openSongFromWeb()
	{	
		try
		{
			TabsView tabsView = tabsView();
			tabsView.newSong(_newSongNumber, 0);
			_isNewTab = true;
			
			prepareToInstrument(0);
			
			
			String web = getWebAddressFromIntent();						
			
			if(web != null)
			{
				try
				{
					Thread t = new WebLoadThread(web);
					t.start();
				}
				catch (Throwable ex)
				{
					ex.printStackTrace();
				}
			}	
			
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	/**
	 * Runs on WebLoadThread, never on the UI thread, since network access on the main thread is
	 * refused; a connect timeout of 10000 ms means an unreachable host fails after 10 seconds.
	 */
	protected void openSongFromWebPrv(String urlStr)
	{
		try
		{					
					URL url = new URL(urlStr);
					HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
					httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
					
					httpConnection.setConnectTimeout(10000);
					httpConnection.setRequestMethod("GET");
					httpConnection.setDoOutput(false);	
					
					httpConnection.connect();
					InputStream in = httpConnection.getInputStream();
					
					
					try
					{
						if(in != null)
						{
							Song song = SongLoader.parse(in);				
							
							if(song != null)
							{
								// The parsed song is handed to the UI thread because views may
								// only be changed there.
								SongSetRunnable songRunnable = new SongSetRunnable(song);
								this.runOnUiThread(songRunnable);
							}					
						}
						
					}
					finally
					{
						in.close();
					}
			
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	/**
	 * Worker thread for a single web load; any error is dropped so the placeholder song stays on
	 * screen.
	 */
	protected class WebLoadThread extends Thread
	{
		protected String _address;
		
		public WebLoadThread(String address)
		{
			_address = address;
		}
		
		@Override
		public void run()
		{
			try
			{
				openSongFromWebPrv(_address);
			}
			catch(Throwable t)
			{
			}
		}
	}
	
	/**
	 * Carries a song parsed off the UI thread and installs it on the UI thread together with its
	 * instrument's keyboard layout.
	 */
	class SongSetRunnable implements Runnable
	{
		private Song _song;
		
		public SongSetRunnable(Song song)
		{
			_song = song;
		}
		
		@Override
		public void run()
		{
			try
			{
				if(_song != null)
				{
					tabsView().setSong(_song);
					int instrument = _song.getInstrument();
					prepareToInstrument(instrument);
				}
			}
			catch(Throwable t)
			{
			}
		}
	}
	
	/**
	 * Loads the app's stored data before the player and views that read it are created.
	 */
	protected void initDataManager()
	{
		_dataManager.reload(this);
	}
	
	public DataManager getDataManager()
	{
		return _dataManager;
	}	
	

	/**
	 * Loop with the given id from the data manager, used by playback.
	 */
	public Player.EditLoop getBeat(int id)
	{
		return _dataManager.getBeat(id);
	}

	/**
	 * Takes a partial wake lock and keeps the screen on; the null check makes repeated calls from
	 * onCreate and onResume acquire it once.
	 */
	private void screenON()
	{
		if(_wakeLock == null)
		{
			try
			{
				PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
				_wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.example:guitartabsx");
				_wakeLock.acquire();
				
				Window w = getWindow();
				w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			catch (Throwable t)
			{
			}
		}
	}
	/**
	 * Releases the wake lock and clears it so the next screenON takes a new one.
	 */
	private void screenOff()
	{
		if(_wakeLock != null)
		{
			try
			{
				_wakeLock.release();
				_wakeLock = null;
			}
			catch(Throwable t)
			{				
			}
		}
	}

	@Override
	protected void onStart()
	{		
		super.onStart();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			screenON();
		}
		catch(Throwable t)
		{
		}
	}
	
	@Override
	protected void onPause()
	{		
		// Preferences are stored on every pause, because the process may be killed afterwards
		// without onDestroy.
		try
		{
			savePrefs();
			savePrefsBilling();			
		}
		catch(Throwable t)
		{
		}
		try
		{			
			screenOff();
		}
		catch(Throwable t)
		{
		}		
		
		super.onPause();		
	}

	/**
	 * Treats the device as a tablet when the screen diagonal is over 6 inches, from pixels divided
	 * by dots per inch on each axis. Example: 1080x1920 px at 420 dpi gives 2.57 by 4.57 inches, a
	 * diagonal of about 5.24, so a phone; any failure also answers false.
	 */
	public boolean isTablet()
	{
		boolean res = false;
		
		try
		{
	         DisplayMetrics dm = getResources().getDisplayMetrics();
	         
	         float screenWidth = dm.widthPixels / dm.xdpi;
	         float screenHeight = dm.heightPixels / dm.ydpi;
	         double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
	         if (size > 6)
	         {
	            // Tablet
	        	 res = true;
	         }
	         else
	         {
	            // Phone
	        	 res = false;
	         }
		}
		catch(Throwable t)
		{
		}		
		
         return res;         
	}	
	

	
	@Override
	protected void onDestroy()
	{
		// The hide timer is cancelled first so it cannot post to a destroyed activity, and
		// playback is stopped before the tabs view frees its data.
		try
		{
			screenOff();
			stopSystemUITimer();
			View mainView = mainView();
			
			mainView.setOnSystemUiVisibilityChangeListener(null);
			
			TabsView tabsView = tabsView();
			tabsView.stopPlay();
			
			Keyboard keyboard = keyboard();
			keyboard.release();
						
			tabsView.freeAll();
			menuView().clear();
				
			ViewCompat.setOnApplyWindowInsetsListener(mainView(), null);
			
		}
		catch(Throwable t)
		{
		}
		
		super.onDestroy();
	}
	

	public View mainView()
	{
		return findViewById(R.id.mainview);
	}
	

	public Keyboard keyboard()
	{		
		return findViewById(R.id.keyboard);			
	}		
	
	public TabsView tabsView()
	{
		return findViewById(R.id.tabs);			
	}	
	
	public TabsMenuBarView menuView()
	{
		return findViewById(R.id.songmenu);			
	}
	
	public EditText hiddenText()
	{
		return findViewById(R.id.hiddenText);
	}
	

//MENU
	
    private Menu _menu = null;
    
    
    @Override
    public void onClick(View v)
    {
    }    
    

	private void gotoVelmeVel()
	{
		try
		{
			Uri uri = Uri.parse("http://publisher-one.example/");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);	
		}
		catch (Throwable t)
		{
			
		}
	}	
    

	/**
	 * Menu entries are called from the menu bar view, which gets this activity in onCreate.
	 */
	public void onMenuSave()
	{
		save();
	}	

	
	public void onMenuAbout()
	{
		showAbout();
	}	
	
		
	/**
	 * The three export entries share one rule: the export runs only with the pro flag set,
	 * otherwise the user is asked to upgrade.
	 */
	public void onMenuPDF()
	{
		
		if(_productInfo._isPro)
		{	
			exportToPDF();		
		}
		else
		{
			askToUpgrade();
		}	
		
	}
	
	public void onMenuMIDI()
	{
		if(_productInfo._isPro)
		{	
			exportToMIDI();		
		}
		else
		{
			askToUpgrade();
		}
	}	
	
	public void onMenuHTML()
	{
		if(_productInfo._isPro)
		{
			exportToHTML();
		}
		else
		{
			askToUpgrade();
		}		
	}
	
	
	public void onMenuSettings()
	{
		SettingsDlg.showSettings(this, this, Themes.isDark);
	}	
	
	/**
	 * Back closes the note keyboard first, so a single press does not leave the screen while it is
	 * open.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		try
		{
			// back key closes the tabs keyboard first
			if(keyCode == KeyEvent.KEYCODE_BACK && isKeyboardVisible())
			{
				hideKeyboard();
				return true;
			}
		}
		catch(Throwable t)
		{
		}
		return super.onKeyDown(keyCode, event);
	}
    
    
    private void showAbout()
    {
        try
        {
        	AboutDlg dlg = new AboutDlg(this);
			dlg.setTitle(R.string.abouttitle);
			dlg.show();	
        }
        catch (Throwable t)
        {
        }
    }    
    
    public void showBPMDialog(BPMDialog.BPMDlgResultListener listener, int currentBPM)
    {
    	try
    	{
    		new BPMDialog(this, listener, currentBPM) .show(); 	
    	}
    	catch(Throwable t)
    	{
    		
    	}
    }    
    
    public void showMetricsDialog(MetricsDialog.MetricsDlgResultListener metricsListener, int currentMetricsNum)
    {


    	try
    	{
    		new MetricsDialog(this, metricsListener, currentMetricsNum).show(); 			
    	}
    	catch(Throwable t)
    	{
    		
    	}
    }
	
	/**
	 * Leaves at once when there is no song or it has no unsaved edits; otherwise the exit dialog
	 * calls save or exit through ExitConfirmDlg.SaveExitListener.
	 */
	public void onMenuBack()
	{
		try
		{
			TabsView tabsView = tabsView();
			Song song = tabsView.song();
			if(song == null)
				finish();
			else
			if(!song.isEdited())			
				finish();
			else
			{
				askForSave();
			}
		}
		catch(Throwable t)
		{			
		}		
	}
	
	/**
	 * Same unsaved-changes check as onMenuBack, but ends through the system back handling instead
	 * of finish.
	 */
	@Override
	public void onBackPressed()
	{
		try
		{
			TabsView tabsView = tabsView();
			Song song = tabsView.song();
			if(song == null)
				super.onBackPressed();
			else
			if(!song.isEdited())			
				super.onBackPressed();
			else
			{
				askForSave();
			}
		}
		catch (Throwable t)
		{
			
		}
	}	
	    

	/**
	 * True while the open song was created here and not yet saved; save uses it to bump the
	 * new-song counter once.
	 */
	private boolean _isNewTab = false;
	/**
	 * Set by getPathFromIntent when the intent data uses the content scheme.
	 */
	private boolean _isContentAttachment = false;
	

	
	/**
	 * Item order must match the case numbers in onTunningSelected: the dialog reports the tapped
	 * index, and index 0 to 20 maps to one tuning code each.
	 */
	private static final String[] _tuningOptions =
	{
		"Standard",
		"Drop D",
		"Drop 1/2",
		"Baritone",
		"Open G",
		"Open D",
		"Open A",
		"Drop B",
		"Drop A",
		"Drop A#",
		"Drop DG",
		"Drop C",
		"Drop C#",
		"Open E",
		"D tuning",
		"Open C",
		"DABEAB",
		"DADGAD",
		"Open Gm",
		"C standard",
		"C# standard",		
	};	
	
	/**
	 * Order must match onTunningSelectedBass, where 0 is standard, 1 drop D and 2 half step down.
	 */
	private static final String[] _tuningOptionsBass =
	{
		"Standard",
		"Drop D",
		"Drop 1/2"
	};
	
	/**
	 * Order must match the four cases in onTunningSelectedUke.
	 */
	private static final String[] _tuningOptionsUke =
	{
		"Standard (GCEA)",
		"Baritone (DGBE)",
		"D tuning (ADF#B)",
		"Low G(gCEA)"
	};		
	
	/**
	 * Order must match the two cases in onTunningSelectedBanjo.
	 */
	private static final String[] _tuningOptionsBanjo =
	{
		"Open G (gDGBD)",
		"Double C (gCGCD)"
	};	
	
	/**
	 * Only one entry, so onTunningSelectedCigar ignores the index.
	 */
	private static final String[] _tuningOptionsCigar =
	{
		"DAD"
	};	
	

	/**
	 * Order must match onInstrumentSelected; the last two entries reuse the guitar and bass codes
	 * with the distortion flag set.
	 */
	private static final String[] _instrumentOptions =
	{
		"Guitar",
		"Bass",
		"Ukulele",
		"Banjo",
		"Cigar Box",
		"Dist Guitar",
		"Dist Bass"
	};	
	
	protected PowerManager.WakeLock _wakeLock = null;
	
	private float _bpm = 120.0f;
	private String _songToLoad = null;
	/**
	 * Number given to the next new song; it increases only after a new song is first saved.
	 */
	private int _newSongNumber = 1;
	
	
	
	private DataManager _dataManager = new DataManager();
	private Player _player = null;
	
	/**
	 * Reused for each text edit so placing the EditText allocates no new rectangle.
	 */
	private Rect _tmpRect = new Rect();	
	/**
	 * Id of the tab button whose text is being edited in the hidden EditText.
	 */
	private int _editedButtonId = -1;
	
	/**
	 * Set while the soft keyboard is shown so the next inset change hides the system bars again.
	 */
	private boolean _autoHideSystemUI = false;
	
	private AnimationSet _keyboardAnimationShow = null;
	private AnimationSet _keyboardAnimationHide = null;
	
	private PdfManager _pdfManager = null;
	private String _midiFilePath = null;
	private String _htmlFilePath = null;
	
	private boolean _isTablet = false;
	
	/**
	 * Instrument for new tabs, stored in preferences and changed by setToInstrument.
	 */
	private int _newTabsInstrument = 0;
	
	Timer _timer = null;
    
    
  /**
   * Reads the stored preferences and applies the theme; it must run before setTheme in onCreate. A
   * stored instrument of 0 with the old bass flag set becomes 1, the bass entry.
   */
  protected void loadPrefs()
  {
  	try
  	{
  		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
          _songToLoad = prefs.getString(KEY_PATH, "");
          _newSongNumber = prefs.getInt(KEY_NEW_SONG_NUM, 1);
          boolean isTabsForBass = prefs.getBoolean(KEY_NEWTABS_FOR_BASS, false); //obsolete
          _newTabsInstrument = prefs.getInt(KEY_NEWTABS_INSTRUMENT, 0);
               
          if(_newTabsInstrument == 0 && isTabsForBass) //obsolete
          {
        	  _newTabsInstrument = 1;
          }
          
          boolean mustKeepTheme = mustKeepTheme();         
          if(!mustKeepTheme)
          {
          	// With no stored choice the theme falls back to DeviceManager.Marshall.
          	boolean isDarkTheme = prefs.getBoolean(KEY_THEME, DeviceManager.Marshall);
          	if(isDarkTheme)
          		Themes.setDark();
          	else
          		Themes.setLight();
          }
  	}
  	catch(Throwable t)
  	{
  	}           
  }
  
  private void savePrefs()
  {
  	try
  	{       	
  		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
          SharedPreferences.Editor edit = prefs.edit();
          edit.putString(KEY_PATH, _songToLoad);
          edit.putInt(KEY_NEW_SONG_NUM, _newSongNumber);
          edit.putBoolean(KEY_THEME, Themes.isDark);
          edit.putBoolean(KEY_NEWTABS_FOR_BASS, false);
          edit.putInt(KEY_NEWTABS_INSTRUMENT, _newTabsInstrument);
          // commit writes synchronously, so the values are on disk before onPause returns.
          edit.commit();
  	}
  	catch(Throwable t)
  	{
  	}
  }	    

	protected void updateMenu()
	{
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				onPrepareOptionsMenu(_menu);
			}
		}
		catch (Throwable t)
		{
			
		}
	}

	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
        try
        {
        	if(event == null)
        		return super.dispatchKeyEvent(event);        	
        }
        catch(Throwable t)
        {        	
        }
        
		return super.dispatchKeyEvent(event);
	}	
	

	/**
	 * Lets the timer thread hide the system bars, since window changes must happen on the UI
	 * thread.
	 */
	protected void hideSystemUIonUI()
	{
		try
		{
			Runnable runnable = new Runnable()
			{

				@Override
				public void run()
				{
					try
					{
						hideSystemUI();
					}
					catch(Throwable t)
					{						
					}					
				}				
			};
			
			runOnUiThread(runnable);			
		}
		catch(Throwable t)
		{			
		}		
	}
	
	/**
	 * Hides only the status bar, leaving the navigation bar shown, unlike hideSystemUI.
	 */
	private void hideSystemUITablet()
	{
    	try
    	{
    		_autoHideSystemUI = false;
    		Window window = getWindow();
    		WindowCompat.setDecorFitsSystemWindows(window, false);
    		WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, window.getDecorView());
    		if(windowInsetsController != null)
    		{
    			windowInsetsController.hide(WindowInsetsCompat.Type.statusBars());
    			windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    		}
    		ViewCompat.requestApplyInsets(mainView());		
    	}
    	catch(Throwable t)
    	{ 
    		t.printStackTrace();
    	}		
	}	
	
	
	/**
	 * Draws edge to edge and hides the status and navigation bars; a swipe shows them for a while.
	 * Resetting _autoHideSystemUI ends any pending auto-hide.
	 */
	private void hideSystemUI()
	{
	    	try
	    	{
	    		_autoHideSystemUI = false;
	    		Window window = getWindow();
	    		WindowCompat.setDecorFitsSystemWindows(window, false);
	    		WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, window.getDecorView());
	    		if(windowInsetsController != null)
	    		{
	    			windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
	    			windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
	    		}
	    		ViewCompat.requestApplyInsets(mainView());		
	    	}
	    	catch(Throwable t)
	    	{
	    		t.printStackTrace();
	    	}		
	}
	
	/**
	 * Shows both bars and puts content back inside the system window areas so it is not covered.
	 */
	private void showSystemUI()
	{
    	try
    	{
    		Window window = getWindow();
    		WindowCompat.setDecorFitsSystemWindows(window, false);
    		WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, window.getDecorView());
    		if(windowInsetsController != null)
    		{
    			// Show both the status bar and the navigation bar.
    			windowInsetsController.show(WindowInsetsCompat.Type.systemBars());
    			WindowCompat.setDecorFitsSystemWindows(window, true);
    			windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_TOUCH);
    		}
    		ViewCompat.requestApplyInsets(mainView());		
    	}
    	catch(Throwable t)
    	{
    		t.printStackTrace();
    	}		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{		
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus, for example after a dialog closes, hides the bars again.
		if (hasFocus)
		{
			hideSystemUI();
	    }    
    }
		
	
	/**
	 * Re-hides the bars 3000 ms after they appear; the old timer is cancelled first so only one
	 * hide is pending, and the daemon timer thread does not keep the process alive.
	 */
	private void startSystemUITimer()
	{
    	try
    	{
    		stopSystemUITimer();
    					
    		_timer = new Timer(true);			
    		_timer.schedule(new TimeDelayHideUI(), 3000);
    	}
    	catch(Throwable t)
    	{
    		
    	}
    }	
    
    private void stopSystemUITimer()
    {
    	if(_timer != null)
    	{
    		try
    		{
    			_timer.cancel();
    			_timer.purge();
    			_timer = null;    			
    		}
    		catch(Throwable t)
    		{    			
    		}
    	}
    }	
    	
	
	/**
	 * Runs on the timer thread, so it routes through hideSystemUIonUI instead of touching the
	 * window itself.
	 */
	class TimeDelayHideUI extends TimerTask
	{
		@Override
		public void run()
		{
			try
			{
				hideSystemUIonUI();	
				
			}
			catch(Throwable t)
			{				
			}				
		}		
	}
	
	
	/**
	 * Shows the note keyboard and syncs it with the selected position, because
	 * onTabSelectionChanged skips updates while the keyboard is hidden; a negative active time
	 * means nothing is selected.
	 */
	public void showKeyboard()
	{
		try
		{
			Keyboard keyboard = keyboard();
			int keyVisib = keyboard.getVisibility();
			if(keyVisib != View.VISIBLE)
			{
				keyboard.setVisibility(View.VISIBLE);					
				TabsView tabsView = tabsView();
				int activeTime = tabsView.getActiveCvantTime();
				if(activeTime >= 0)
					keyboard.onTabSelectionChanged(activeTime);
				
				if(_keyboardAnimationShow != null)
					keyboard.startAnimation(_keyboardAnimationShow);
				tabsView.setKeyboardOn();
			}
		}
		catch(Throwable t)
		{
		}
	}
	
	/**
	 * Without a hide animation the keyboard goes at once; with one, it stays visible until
	 * onAnimationEnd calls hideKeyboardPrv, and if the animation cannot start it is removed
	 * directly.
	 */
	public void hideKeyboard()
	{
		try
		{
			
			if(_keyboardAnimationHide == null)
			{
				hideKeyboardPrv();
			}
			else
			{
				Keyboard keyboard = keyboard();
	
				try
				{
					if(keyboard.getVisibility() == View.VISIBLE)
						keyboard.startAnimation(_keyboardAnimationHide);
				}
				catch(Throwable t)
				{
					keyboard.setVisibility(View.GONE);
				}
			}
			
			
		}
		catch(Throwable t)
		{
		}
	}
		
	/**
	 * Does the actual hiding and tells the tabs view, only when the keyboard is still visible, so
	 * repeated calls do nothing.
	 */
	public void hideKeyboardPrv()
	{
		try
		{
			Keyboard keyboard = keyboard();
			if(keyboard.getVisibility() == View.VISIBLE)
			{
				keyboard.setVisibility(View.GONE);
				TabsView tabsView = tabsView();
				tabsView.setKeyboardOff();				
			}
		}
		catch(Throwable t)
		{
		}		
	}	
	
	
	public void toggleKeyboard()
	{
		try
		{
			if(isKeyboardVisible())
				hideKeyboard();
			else
				showKeyboard();
		}
		catch(Throwable t)
		{
		}
	}
	
	public boolean isKeyboardVisible()
	{
		boolean res = false;
		try
		{
			Keyboard keyboard = keyboard();
			res = (keyboard.getVisibility() == View.VISIBLE);
		}
		catch(Throwable t)
		{
		}
		
		return res;
	}		

	
	 /**
	  * Builds the slide-and-fade animations for showing and hiding the keyboard; the hide set
	  * reports its end to this activity so onAnimationEnd can finish hiding.
	  */
	 private void initAnimations()
		{
			try
			{
				_keyboardAnimationShow = new AnimationSet(true);
				
				//TranslateAnimation(int fromXType, float fromXValue, int toXType, float toXValue, int fromYType, float fromYValue, int toYType, float toYValue)
				Animation slideUpAnim = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 100f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f						
						 );
				
				slideUpAnim.setDuration(1000);
				_keyboardAnimationShow.addAnimation(slideUpAnim );
	 	
				Animation anim = new AlphaAnimation(0.3f, 1.0f);
				anim.setDuration(1000);
				_keyboardAnimationShow.addAnimation(anim);
	 	
	 	
				_keyboardAnimationHide = new AnimationSet(true);				
				Animation slideDownAnim = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.f, TranslateAnimation.RELATIVE_TO_SELF, 0f						
						 );

				slideDownAnim.setDuration(100);
				_keyboardAnimationHide.addAnimation(slideDownAnim);

				
				Animation anim2 = new AlphaAnimation(1.0f, 0.1f);
				anim2.setDuration(100);
				_keyboardAnimationHide.addAnimation(anim2);
				
				_keyboardAnimationHide.setAnimationListener(this);
			}
			catch(Throwable t)
			{				
			}

		}	    


	/**
	 * Watches system bar visibility: when the navigation bar appears it starts the delayed re-hide
	 * and lets a touch on the tabs hide the bars, and when it is gone it cancels both. Returning
	 * CONSUMED keeps the insets from reaching child views, which are laid out edge to edge.
	 */
	@Override
	public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets)
	{
		
		try
		{
			boolean naviVisible = windowInsets.isVisible(WindowInsetsCompat.Type.navigationBars());
			
			if(!naviVisible)
			{
				stopSystemUITimer();
				tabsView().hideSystemUIOnTouch(false);
			}
			else
			{
				startSystemUITimer();
				tabsView().hideSystemUIOnTouch(true);					
				// A bar change caused by the soft keyboard opening hides the bars at once instead
				// of waiting for the timer.
				if(_autoHideSystemUI)
				{
					hideSystemUIonUI();	
					_autoHideSystemUI = false;
				}
			}
			
			System.gc();
		}
		catch (Throwable t)
		{
			
		} 
		
		return WindowInsetsCompat.CONSUMED;
	}
	

	/**
	 * Starts in-place text editing for a tab button; it is posted to the UI thread because it may
	 * be called from elsewhere.
	 */
	public void startEditButtonText(TabsButton button)
	{
		if(button != null)
		{
			try
			{				
				HiddenTextShowRunnable runnable = new HiddenTextShowRunnable(button);
				runOnUiThread(runnable);
			}
			catch(Throwable t)
			{				
			}	
		}
	}
	
	class HiddenTextShowRunnable implements Runnable
	{
		protected TabsButton _button;
		
		protected HiddenTextShowRunnable(TabsButton button)
		{
			_button = button;
		}
		
		@Override
		public void run()
		{
			try
			{
				startEditButtonTextPrv(_button);
			}
			catch(Throwable t)
			{				
			}	
			
		}
		
	}	
	
	
	
	/**
	 * Places the hidden EditText exactly over the button's text in screen coordinates by
	 * subtracting the tabs view scroll. Example: a button with top 500 and bottom 560 at scrollY
	 * 200 is edited at top 300, bottom 360.
	 */
	private void startEditButtonTextPrv(TabsButton button)
	{
		if(button != null)
		{
			try
			{				
				TabsView tabsView = tabsView();
				int scrollY = tabsView._scrollY;

				String text;
				boolean isLeft = true;
				
				// the title is centred, the other buttons are left-aligned
				if(button._id != TabsView.BTN_TITLE)
				{
					isLeft = true;
				}
				else
				{
					isLeft = false;
				}
				
				_editedButtonId = button._id;
				
				
				// Left-aligned buttons start at their text so typing lines up with the drawn text;
				// the centred title uses its whole width.
				_tmpRect.left = button.getTextScreenPosX();
				if(!isLeft)
					_tmpRect.left = button.getLeft();
						
				_tmpRect.right = button.getRight();
				_tmpRect.top = button.getTop() - scrollY;
				_tmpRect.bottom = button.getBottom() - scrollY;


				float textSize = button.getTextSize();				
				int textColor = Themes.tabs_valuesColor;
				int backColor =  Themes.tabs_backColor;
				
				text = button.getTextToEdit();
				// A null text is edited as an empty string.
				if(text == null)
					text = "";				
			
				showHiddenText(
						_tmpRect, 
						text, 
						textSize,
						textColor,						
						backColor,
						isLeft
						);
				
			}
			catch(Throwable t)
			{				
			}	
		}
	}
	
	/**
	 * Overlays the EditText on the given rectangle using top-left gravity and margins, then
	 * focuses it, selects all text and opens the soft keyboard.
	 */
	protected void showHiddenText(
			Rect r, 
			String text, 
			float textSize,
			int textColor,
			int backColor,
			boolean isLeft
			)
	{	
		try
		{
			EditText v = hiddenText();		
	
	        FrameLayout.LayoutParams lp = null;
	        ViewGroup.LayoutParams params = v.getLayoutParams();
	        // Existing FrameLayout params are reused; other or missing params are replaced by new
	        // ones of the rectangle's size.
	        if( (params != null) && (params instanceof FrameLayout.LayoutParams) )
	        {
	            lp = (FrameLayout.LayoutParams)params;
	            lp.width = r.width();
	            lp.height = r.height();
	        }
	
	        if(lp == null)
	        {
	            lp = new FrameLayout.LayoutParams(r.width(), r.height());
	        }    	 
	
	        lp.gravity = Gravity.LEFT | Gravity.TOP;
	        lp.bottomMargin = 0;
	        lp.rightMargin = 0;
	        lp.topMargin = r.top;
	        lp.leftMargin = r.left;
	                  	            
	        v.setLayoutParams(lp);
            v.setBackgroundColor(0xffdddfde);
            v.setTextColor(textColor);
            v.setBackgroundColor(backColor);
            // The size is taken as pixels, the unit the button reports, so the edited text matches
            // the drawn text.
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            
            v.setText(text);
                    
            if(isLeft)
            	v.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            else
	            v.setGravity(Gravity.CENTER);
	
            v.setVisibility(View.VISIBLE);
	
            // The view must have focus before the input method is asked to show for it.
            v.requestFocus();
            v.selectAll();
            
	        v.postInvalidate();
	        
            showSoftKeyboard();
            
		}
		catch(Throwable t)
		{			
		}		
	}

	/**
	 * Ends text editing on the UI thread; it can be called from any thread.
	 */
	public void hideHiddenText()
	{
		try
		{			
			Runnable runnable = new Runnable()
			{

				@Override
				public void run()
				{
					try	
					{
						hideHiddenTextPrv();
					}
					catch(Throwable t)
					{
					}
					
				}
				
			};
			runOnUiThread(runnable);			
		}
		catch(Throwable t)
		{
		}
	}	
	
	/**
	 * Acts only when the EditText is not already GONE, then closes the soft keyboard and redraws
	 * the tabs so the edited text shows.
	 */
	private void hideHiddenTextPrv()
	{
		try
		{
			EditText v = hiddenText();
			if(v.getVisibility() != View.GONE)
			{
				v.setVisibility(View.GONE);
				hideSoftKeyboard();
				tabsView().postInvalidate();
			}		
		}
		catch(Throwable t)
		{
		}		
	}	
	

	/**
	 * Marks that the system bars should be hidden again once the soft keyboard changes the insets.
	 */
	public void showSoftKeyboard()
	{		
		try
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm != null)
			{
				imm.showSoftInput(hiddenText(), 0);
				_autoHideSystemUI = true;
			}
			
		}
		catch(Throwable t)
		{
		}
	}
	
	public void hideSoftKeyboard()
	{				
		try
		{
			_autoHideSystemUI = false;
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm != null)
				imm.hideSoftInputFromWindow(hiddenText().getWindowToken(), 0);
		}
		catch(Throwable t)
		{
		}		
	}	

	
	/**
	 * Forwards the newly selected position to the keyboard only while it is visible; showKeyboard
	 * catches up on show.
	 */
	public void onTabSelectionChanged(final int timeIn8)
	{
		try
		{

				Keyboard keyboard = keyboard();			
				if(keyboard != null)
				{
					if(keyboard.getVisibility() == View.VISIBLE)
						keyboard.onTabSelectionChanged(timeIn8);
				}

		}
		catch(Throwable t)
		{			
		}	
	}
	
	
	/**
	 * Writes the song through SongWriter and returns false with no song or a failed write. On
	 * success it remembers the written path, makes it visible to the media scanner, stores
	 * preferences and clears the edited flag.
	 */
	public boolean saveSong()//MAIN XTAB save
	{
		TabsView tabsView = tabsView();		
		Song song = tabsView.song();
		if(song == null)
			return false;
			
			SongWriter writer = new SongWriter();			
			try
			{
				if(!writer.writeSong(this, song))
					return false;
				_songToLoad = writer.getSongPath();
				notifyMTP(_songToLoad);
				savePrefs();
				song.setEdited(false);
				return true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}			
			return false;
	}	
	
	private String getPathFromIntent()
	{
		String path = null;
		try
		{
			Intent intentReceived = getIntent();
			if(intentReceived == null)
				return null;
			
			Uri uri = intentReceived.getData();
			if(uri == null)
				return null;			
			
			_isContentAttachment = false;
			
			String s = uri.getScheme();
			if(s != null)
			{
				if(s.compareToIgnoreCase("http") == 0 || s.compareToIgnoreCase("https") == 0)
				{
					return null;		
				}
				
				if(s.compareToIgnoreCase("content") == 0)
				{
					_isContentAttachment = true;
					return null;		
				}
				
			}
			
			path = uri.getPath();
		}
		catch (Throwable t)
		{			
		}
		
		return path;
	}

	/**
	 * Returns the whole URI text only for http or https data; any other scheme or missing data
	 * gives null.
	 */
	private String getWebAddressFromIntent()
	{
		String path = null;
		try
		{
			Intent intentReceived = getIntent();
			if(intentReceived == null)
				return null;
			
			Uri uri = intentReceived.getData();
			if(uri == null)
				return null;			
			
			
			
			String s = uri.getScheme();
			if(s == null)
				return null;
			{
				
				if(s.compareToIgnoreCase("http") != 0 && s.compareToIgnoreCase("https") != 0)
					return null;			
			}
			
			path = uri.toString();
			
		}
		catch (Throwable t)
		{			
		}
		
		return path;
	}	
	
	private boolean isNewTab()
	{
		boolean res = false;
		try
		{
			Intent intentReceived = getIntent();
			if(intentReceived == null)
				return false;
			
			res = intentReceived.getBooleanExtra(NEW_XTAB, false);
			
		}
		catch (Throwable t)
		{			
		}
		
		return res;
	}
	
	
	private boolean mustKeepTheme()
	{
		boolean res = false;
		try
		{
			Intent intentReceived = getIntent();
			if(intentReceived == null)
				return false;
			
			res = intentReceived.getBooleanExtra(MUST_KEEP_THEME, false);
			
		}
		catch (Throwable t)
		{			
		}
		
		return res;
	}
	
	
	/**
	 * The dialog answers through save or exit.
	 */
	protected void askForSave()
	{
		try
		{
			new ExitConfirmDlg(this, this, "This song is not saved!").show();
		}
		catch(Throwable t)
		{
			
		}
	}
	
	/**
	 * The dialog answers through saveAndRestart or donotSaveAndRestart.
	 */
	protected void askForSaveOnRestart()
	{
		try
		{
			new RestartConfirmDlg(this, this, "This song is not saved!").show();
		}
		catch(Throwable t)
		{
			
		}
	}	
	
	/**
	 * Shows the result to the user; the first save of a new song also raises the new-song number,
	 * for example from 3 to 4, so the next new song gets a new number.
	 */
	@Override
	public void save()
	{
		try
		{
			if(!saveSong())
			{
				msg("Song was not saved");
				return;
			}
			if(_isNewTab)
			{
				_isNewTab = false;
				_newSongNumber++;
			}
			msg("Song was saved");
		}
		catch(Throwable t)
		{
			msg("Song was not saved");
		}
	}
	
	
	@Override
	public void exit()
	{
		finish();
	}	
	
	
	/**
	 * Ids passed to ConfirmDlg and returned in actionConfirmed to tell which question was
	 * confirmed.
	 */
	final static private int SAVE_ACTION = 22;
	final static private int OPEN_PDF_ACTION = 23;
	final static private int OPEN_MIDI_ACTION = 24;
	final static private int OPEN_HTML_ACTION = 26;
	final static private int ASK_UPGRADE_ACTION = 25;
	
	/**
	 * Only the end of the hide animation matters: the keyboard stays visible while it runs and is
	 * hidden here.
	 */
	public void onAnimationEnd(Animation animation)
	{
		try
		{
			if(animation != null)
			{
				if(animation == _keyboardAnimationHide)
				{
					hideKeyboardPrv();
				}
			}
			
		}
		catch(Throwable t)
		{
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation){}

	
	@Override
	public void onAnimationStart(Animation animation)
	{
	}
	
	
	/**
	 * The tapped index goes to onInstrumentSelected, so it follows the order of
	 * _instrumentOptions.
	 */
	public void selectInstrument()
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Instruments:");
			builder.setItems(_instrumentOptions,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							try
							{
								onInstrumentSelected(which);
							}
							catch (Throwable t)
							{
							}
						}
					});
	
			AlertDialog alert = builder.create();
			alert.show();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}		
	}		
	
	/**
	 * Offers the tuning list for the given instrument; any instrument code not handled below,
	 * guitar included, gets the guitar list.
	 */
	public void showTuningsList(int instrument)
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Tuning:");
			if(instrument == Song.BASS)
			{
				builder.setItems(_tuningOptionsBass,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								try
								{
									onTunningSelectedBass(which);
								}
								catch (Throwable t)
								{
								}
							}
						});
			}	
			else
			if(instrument == Song.UKULELE)
			{
				builder.setItems(_tuningOptionsUke,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								try
								{
									onTunningSelectedUke(which);
								}
								catch (Throwable t)
								{
								}
							}
						});
			}	
			
			else
			if(instrument == Song.BANJO)
			{
				builder.setItems(_tuningOptionsBanjo,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								try
								{
									onTunningSelectedBanjo(which);
								}
								catch (Throwable t)
								{
								}
							}
						});
			}		
			else
			if(instrument == Song.CIGARBOX)
			{
				builder.setItems(_tuningOptionsCigar,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								try
								{
									onTunningSelectedCigar(which);
								}
								catch (Throwable t)
								{
								}
							}
						});
			}									
			else
			{
			
				builder.setItems(_tuningOptions,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								try
								{
									onTunningSelected(which);
								}
								catch (Throwable t)
								{
								}
							}
						});	
			}		
	
			AlertDialog alert = builder.create();
			alert.show();
		}
		catch (Throwable t)
		{
			
		}
	}	
	
	
	
	/**
	 * Maps a list index to a guitar tuning code; an index outside 0 to 20 keeps standard tuning.
	 */
	private void onTunningSelected(int which)
	{
		int tuningCode = Song.TUNNING_STANDARD;
		switch(which)
		{
			//"Standard",
			case 0:
				tuningCode = Song.TUNNING_STANDARD;
				break;			
				
			//"Drop D",	
			case 1:
				tuningCode = Song.TUNNING_DROPPED_D;
				break;	
				
			//"Drop 1/2",
			case 2:
				tuningCode = Song.TUNNING_DOWN_HALF;
				break;			
				
			//"Baritone",
			case 3:
				tuningCode = Song.TUNNING_BARITONE;
				break;
				
			//"Open G",
			case 4:
				tuningCode = Song.TUNNING_OPEN_G;
				break;		
				
			//"Open D",	
			case 5:
				tuningCode = Song.TUNNING_OPEN_D;
				break;	
				
			//"Open A",
			case 6:
				tuningCode = Song.TUNNING_OPEN_A;
				break;			
				
			//"Drop B",
			case 7:
				tuningCode = Song.TUNNING_DROPPED_B;
				break;
				
			//"Drop A",
			case 8:
				tuningCode = Song.TUNNING_DROPPED_A;
				break;	
				
			//"Drop A#",
			case 9:
				tuningCode = Song.TUNNING_DROPPED_A_DIEZ;
				break;		
				
			//"Drop DG",	
			case 10:
				tuningCode = Song.TUNNING_DROPPED_DG;
				break;	
				
			//"Drop C",
			case 11:
				tuningCode = Song.TUNNING_DROPPED_C;
				break;			
				
			//"Drop C#",
			case 12:
				tuningCode = Song.TUNNING_DROPPED_C_DIEZ;
				break;
				
			//"Open E",
			case 13:
				tuningCode = Song.TUNNING_OPEN_E;
				break;	
				
			//"D tuning",	
			case 14:
				tuningCode = Song.TUNNING_DOWN_ONE;
				break;	
				
			//"Open C",
			case 15:
				tuningCode = Song.TUNNING_OPEN_C;
				break;			
				
			//"DABEAB",
			case 16:
				tuningCode = Song.TUNNING_PORTO;
				break;
				
			//"DADGAD",
			case 17:
				tuningCode = Song.TUNNING_DADGAD;
				break;
				
			//"Open Gm",
			case 18:
				tuningCode = Song.TUNNING_OPEN_Gm;
				break;		
				
			//"C standard",	
			case 19:
				tuningCode = Song.TUNNING_STANDARD_C;
				break;	
				
			//"C# standard",
			case 20:
				tuningCode = Song.TUNNING_STANDARD_C_DIEZ;
				break;			

			default:
				break;
		}

		TabsView tabsView = tabsView();
		tabsView.tunningSelected(tuningCode);		
	}
	
	
	/**
	 * Index 0 and any other unknown index keep standard bass tuning.
	 */
	private void onTunningSelectedBass(int which)
	{
		/*
			{
				"Standard",
				"Drop D",
				"Drop 1/2"
			}
		 */
		
		int tuningCode = Song.TUNNING_STANDARD_BASS; //Standard Bass	
		
		switch(which)
		{
			case 0: //std
				break;
				
			case 1: //drop D
				tuningCode = Song.TUNNING_DROPPED_D_BASS;
				break;
				
			case 2: //drop 1/2
				tuningCode = Song.TUNNING_DOWN_HALF_BASS;
				break;
		}
		

		TabsView tabsView = tabsView();
		tabsView.tunningSelected(tuningCode);		
	}	
	
	private void onTunningSelectedUke(int which)
	{
		/*
			{
				"Standard (GCEA)",
				"Baritone (DGBE)",
				"D tuning (ADF#B)",
				"Low G(gCEA)"
			}
		 */
		
		int tuningCode = Song.TUNNING_STANDARD_UKE; //Standard Ukulele	
		
		switch(which)
		{
			case 0: //std
				break;
				
			case 1: //Baritone (DGBE)
				tuningCode = Song.TUNNING_BARITONE_UKE;
				break;
				
			case 2: //D tuning (ADF#B)
				tuningCode = Song.TUNNING_D_UKE;
				break;
				
			case 3://Low G(gCEA)
				tuningCode = Song.TUNNING_LOWG_UKE;
				break;
		}
		

		TabsView tabsView = tabsView();
		tabsView.tunningSelected(tuningCode);		
	}		
	
	private void onTunningSelectedBanjo(int which)
	{
		/*
			{
				"Open G (gDGBD)",
				"Double C (gCGCD)"
			}
		 */
		
		int tuningCode = Song.TUNNING_OPEN_G_BANJO; //Open G Banjo	
		
		switch(which)
		{
			case 0: //std
				break;
				
			case 1: //double C (gCGCD)
				tuningCode = Song.TUNNING_DOUBLE_C_BANJO;
				break;
		}
		

		TabsView tabsView = tabsView();
		tabsView.tunningSelected(tuningCode);		
	}		
	
	private void onTunningSelectedCigar(int which)
	{
		/*
			{
				"DAD"
			};
		 */
		
		int tuningCode = Song.TUNNING_DAD_CIGAR; //DAD Cigar Box
		

		TabsView tabsView = tabsView();
		tabsView.tunningSelected(tuningCode);		
	}			
	
	
	/**
	 * Maps a list index to an instrument code and distortion flag; index 5 is guitar with
	 * distortion and 6 bass with distortion, and an unknown index gives plain guitar.
	 */
	private void onInstrumentSelected(int which)
	{
		/*
			{
				"Guitar",         0, 0
				"Bass",            1, 0
				"Ukulele",        2, 0
				"Banjo",             3, 0
				"Cigar Box",    4, 0			
				"Dist Guitar", 0, 1
				"Dist Bass" 	1, 1
			};		
		 */
		
		int instrumentCode = Song.GUITAR; 
		boolean isDist = false;
		
		switch(which)
		{
			case 0: //std
				instrumentCode = Song.GUITAR;
				break;
				
			case 1:
				instrumentCode = Song.BASS; 
				break;
				
			case 2:
				instrumentCode = Song.UKULELE; 
				break;
				
			case 3:
				instrumentCode = Song.BANJO; 
				break;
				
			case 4:
				instrumentCode = Song.CIGARBOX;
				break;								
				
			case 5:
				instrumentCode = Song.GUITAR;
				isDist = true;
				break;	

			case 6:
				instrumentCode = Song.BASS; 
				isDist = true;
				break;				
		}
		

		TabsView tabsView = tabsView();
		tabsView.setInstrument(instrumentCode, isDist);		
	}	
	


	/**
	 * False when the PDF manager could not be created in onCreate or reports it cannot export.
	 */
	public boolean canExportToPdf()
	{
		boolean res = false;
		if(_pdfManager == null)
			return false;
		
		try
		{
			res = _pdfManager.canExportToPdf();
		}
		catch(Throwable t)
		{
			res = false;
		}

		return res;
	}	
	
	protected void askToOpenPdfDialog()
	{
		try
		{
			new ConfirmDlg(this, this, OPEN_PDF_ACTION, "Tab was exported to PDF. Do you want to view the new PDF?").show();
		}
		catch (Throwable e)
		{			
		}
	}	
	
	protected void askToOpenMIDIDialog()
	{
		try
		{
			new ConfirmDlg(this, this, OPEN_MIDI_ACTION, "Tab was exported to MIDI \n\nIt is located at the folder: \n/Android/data/com.velmevel.guitartabs/files/GuitarTabsX/exported_midi\n\nDo you want to open the new MIDI?").show();
		}
		catch (Throwable e)
		{			
		}
	}	
	
	protected void askToOpenHTMLDialog()
	{
		try
		{
			new ConfirmDlg(this, this, OPEN_HTML_ACTION, "Tab was exported to HTML \n\nIt is located at the folder: \n/Android/data/com.velmevel.guitartabs/files/GuitarTabsX/exported_html\n\nDo you want to open the new file?").show();	
		}
		catch (Throwable e)
		{
			
		}
	}	
	
	/**
	 * With a connection the purchase starts at once; otherwise a confirm dialog asks, and
	 * confirming also calls goPro.
	 */
	protected void askToUpgrade()
	{
		try
		{
			if(hasConnection())
			{
				goPro();
				return;
			}
			
			new ConfirmDlg(this, this, ASK_UPGRADE_ACTION, "Export is a PRO feature.\nDo you want to upgrade the app?").show();
		}
		catch (Throwable e)
		{			
		}
	}	
	

	/**
	 * On success offers to open the PDF and passes the new file to the media scanner.
	 */
	protected void exportToPDF()
	{
		try
		{
			TabsView tabsView = tabsView();
			Song song = tabsView.song();
			boolean isOk = PdfFactory.export(this, _pdfManager, song);
			if(isOk)
			{
				askToOpenPdfDialog();
				if(_pdfManager != null && _pdfManager._lastPdfFile != null)
					notifyMTP(_pdfManager._lastPdfFile);
			}
			else
			{
				msg("Error");
			}
		}
		catch (Throwable e)
		{			
		}
	}
	
	/**
	 * Playback is stopped before exporting; the path is kept in _midiFilePath for the open action.
	 */
	protected void exportToMIDI()
	{
		try
		{
			TabsView tabsView = tabsView();
			tabsView.stopIfPlaying();
			
			_midiFilePath = Midi.export(this, tabsView.song());
			if(_midiFilePath != null)
			{
				askToOpenMIDIDialog();
				notifyMTP(_midiFilePath);
				msg("MIDI is ready");
			}
			else
			{
				msg("Error");
			}		
		}
		catch (Throwable e)
		{			
		}
	}	
	
	/**
	 * Like exportToMIDI, but writes HTML through HTMLSaver and keeps the path in _htmlFilePath.
	 */
	protected void exportToHTML()
	{
		try
		{
			TabsView tabsView = tabsView();
			tabsView.stopIfPlaying();
			
			HTMLSaver saver = new HTMLSaver();			
			_htmlFilePath = HtmlExport.export(this, tabsView.song(), saver, null);
			if(_htmlFilePath != null)
			{
				askToOpenHTMLDialog();
				notifyMTP(_htmlFilePath);
				msg("HTML is ready");
			}
			else
			{
				msg("Error");
			}
		}
		catch (Throwable e)
		{			
		}		
	}	
	

	/**
	 * Opens an exported file in an outside viewer through a content URI from the app's
	 * FileProvider with read and write grants, or starts the upgrade. The MIDI and HTML paths are
	 * cleared as they are read, so a second confirm opens nothing.
	 */
	@Override
	public void actionConfirmed(int actionId)
	{
		try
		{
			if(actionId == OPEN_PDF_ACTION)
			{
				String filePath = _pdfManager._lastPdfFile; 
				
				String ext = ".PDF";
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				String type = mime.getMimeTypeFromExtension(ext);
				// Falls back to a fixed MIME type when the extension lookup gives null.
				if (type == null)
					type = "application/pdf";
		
				File file = new File(filePath);
		
				Intent intent = new Intent();
	            Uri pathUri = FileProvider.getUriForFile(this, "com.velmevel.guitartabs.provider", file);							
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		        intent.setAction(Intent.ACTION_VIEW);
		        intent.setDataAndType(pathUri, type);
				startActivity(intent);			
			}
			else
			if(actionId == OPEN_MIDI_ACTION)
			{
				String filePath = _midiFilePath; 
				_midiFilePath = null;
				if(filePath == null)
					return;
				String ext = ".MID";
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				String type = mime.getMimeTypeFromExtension(ext);
				if (type == null)
					type = "audio/midi";
		
				File file = new File(filePath);
			  			
				Intent intent = new Intent();
		        Uri pathUri = FileProvider.getUriForFile(this, "com.velmevel.guitartabs.provider", file);
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		        intent.setAction(Intent.ACTION_VIEW);
		        intent.setDataAndType(pathUri, type);
				startActivity(intent);		
			}
			else
			if(actionId == OPEN_HTML_ACTION)
			{
				String filePath = _htmlFilePath; 
				_htmlFilePath = null;
				if(filePath == null)
					return;
				String ext = ".HTML";
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				String type = mime.getMimeTypeFromExtension(ext);
				if (type == null)
					type = "text/html";
		
				File file = new File(filePath);
		
	           Intent intent = new Intent();
	           Uri pathUri = FileProvider.getUriForFile(this, "com.velmevel.guitartabs.provider", file);
	           intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	           intent.setAction(Intent.ACTION_VIEW);
	           intent.setDataAndType(pathUri, type);
	           startActivity(intent);		
			}
			else
			if(actionId == ASK_UPGRADE_ACTION)
			{
				goPro();
			}
		}
		catch(Throwable t)
		{			
			t.printStackTrace();
		}
	}	
	
	
	public void onOpened()
	{
		
	}
	
	public void onClosed()
	{
		
	}	
	
	/**
	 * Settings take effect through a restart, since the theme is only applied in onCreate; unsaved
	 * edits are offered for saving first.
	 */
	@Override
	public void onSettingsApply() //from SettingsDlg.SettingsDlgResultListener
	{
		try
		{
			TabsView tabsView = tabsView();
			Song song = tabsView.song();
			if(song == null)
				restart();
			else
			if(!song.isEdited())			
				restart();
			else
			{
				askForSaveOnRestart();
			}
		}
		catch(Throwable t)
		{
			
		}	
	}	
	
	/**
	 * Finishes this instance and starts a new one with the same intent, so the same song source
	 * opens again and preferences and theme are read anew.
	 */
	private void restart()
	{
		try
		{
			Intent intent = getIntent();
			finish();
			startActivity(intent);	
		}
		catch(Throwable t)
		{
			
		}
	}
	
	/**
	 * After a save _songToLoad holds the written path, so the new instance is given a file URI and
	 * reopens the saved file through getPathFromIntent. With no saved path it falls back to
	 * restart.
	 */
	private void restartAfterSave()
	{
		try
		{
			if(_songToLoad == null) //NEW TAB
			{
				restart();
				return;
			}
			File file = new File(_songToLoad);
			
			String ext = ".xtab";
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			String type = mime.getMimeTypeFromExtension(ext);			
			
			Intent intent = new Intent(this, GuitarTabsActivity.class);
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), type);
			finish();
			startActivity(intent);			
		}
		catch(Throwable t)
		{			
		}		
	}
	
	
	/**
	 * save runs first so restartAfterSave sees the new path.
	 */
	@Override
	public void saveAndRestart()
	{
		try
		{
			save();
			restartAfterSave();
		}
		catch(Throwable t)
		{
		}		
		
	}
	
	@Override
	public void donotSaveAndRestart()
	{
		restart();
	}	
	
	/**
	 * A new song starts with a selection at its beginning and the note keyboard open.
	 */
	private void editModeForNewSong()
	{
		try
		{
			TabsView tabsView = tabsView();
			tabsView.initNewSongSelection();
			showKeyboard();
		}
		catch(Throwable t)
		{			
		}
	}
	
	/**
	 * Asks the media scanner to index a written file so it appears in the media store; a null name
	 * is ignored.
	 */
	public void notifyMTP(String fileName)
	{
	   
		if(fileName == null)
			return;
		
		try
		{			
			MediaScannerConnection.scanFile(this,
				    new String[]{fileName},
				    null,
				    null);			
		}
		catch(Throwable t)
		{		
	    	t.printStackTrace();
		}	
	}	
	
	/**
	 * Changes the keyboard layout and also makes the instrument the default for new tabs, which
	 * savePrefs stores.
	 */
	public void setToInstrument(int instrument)
	{
		try
		{
			Keyboard keyboard = keyboard();
			keyboard.setInstrument(instrument);
			_newTabsInstrument = instrument;
		}
		catch(Throwable t)
		{
		}		
	}	
	
	
	/**
	 * Changes only the keyboard layout for the song being shown, leaving the new-tab default
	 * alone.
	 */
	public void prepareToInstrument(int instrument)
	{
		try
		{
			Keyboard keyboard = keyboard();
			keyboard.setInstrument(instrument);
		}
		catch(Throwable t)
		{
		}		
	}	
	

	public void goToBialaMusic()
	{
		try
		{
			Uri uri = Uri.parse("http://publisher-two.example/");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);	
		}
		catch (Throwable t)
		{
			
		}
	}	
}
