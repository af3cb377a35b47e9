/*
 * Shows the saved tab list through XtabsView, offers a popup menu for the selected song with
 * delete and share actions, and starts GuitarTabsActivity to open or create a tab. onCreate loads
 * the first-start flag, theme and rating state before applying the theme and layout. It then asks
 * for storage write access where needed and copies a bundled demo song once access is confirmed.
 * Slow or repeated work is deferred through daemon Timers whose tasks run off the UI thread, so
 * anything that touches views is posted back with runOnUiThread. A window insets listener keeps
 * the status bar hidden and re-hides it a few seconds after the user swipes it into view.
 */
package com.velmevel.guitartabs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.velmevel.guitartabs.html.HtmlExport;
import com.velmevel.guitartabs.html.ZipMakerHTML;
import com.velmevel.guitartabs.save.SongWriter;
import com.velmevel.guitartabs.server.Server;
import com.velmevel.guitartabs.theme.Themes;
import com.velmevel.guitartabs.zip.ZipMaker;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the listener for its own views and dialogs: clicks, the rate, confirm and settings
 * dialogs, the end of the menu hide animation, and window inset changes.
 */
public class TabSelectActivity extends BillingActivity implements
		RateDlg.RateDlgResultListener, View.OnClickListener,
		Animation.AnimationListener, ConfirmDlg.ConfirmDlgResultListener,
		SettingsDlg.SettingsDlgResultListener, OnApplyWindowInsetsListener {

	private static final String AD_UNIT_STANDARD_BANNER =  "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

	private static final String KEY_FIRST_START = "first_start"; 
	private static final String KEY_TABS_COPIED = "tabscopy"; 
	/**
	 * Holds whether the dark theme was active when preferences were last saved; loadPrefs applies
	 * it to Themes on the next creation.
	 */
	private static final String KEY_THEME = "darktheme";
	private static final String RATECOUNT_KEY = "countR";
	private static final String RATED_KEY = "rated";
	/**
	 * Order matters: ShareOptionsListener sends index 0 to sendToServer and every other index to
	 * sendTab.
	 */
	private static final String[] SHARE_OPTIONS = {"Server", "Email"};

	/**
	 * Request code checked in onRequestPermissionsResult to recognise the reply to
	 * requestWriteStoragePermission.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

	/**
	 * When true, the next insets callback that finds the status bar visible hides it again;
	 * hideSystemUI clears it each time it runs.
	 */
	private boolean _autoHideSystemUI = false;
	/**
	 * Timer for the 3 second delay before the status bar is hidden again.
	 */
	private Timer _timer = null;
	/**
	 * Read with a default of true, so a fresh install counts as a first start until the demo song
	 * has been copied.
	 */
	private boolean _firstStart = false;
	/**
	 * Theme state captured at creation; onResume compares it with Themes.isDark to detect a theme
	 * change made on another screen.
	 */
	private boolean _isDarkTheme = false;
	public boolean _songsCopiedToInternalFolder = false;
	Timer _timerload = null;
	Timer _timerWEB = null;
	Timer _timermenu = null;
	
	Timer _timerRestart = null;
	/**
	 * Action codes handed to ConfirmDlg and returned unchanged through actionConfirmed, which uses
	 * them to choose what to do.
	 */
	private static final int DELETE_ACTION = 11;
	private static final int ASK_UPGRADE_ACTION = 25;
	/**
	 * Built by initAnimations; only the hide set has a listener, because hiding finishes in
	 * onAnimationEnd.
	 */
	private AnimationSet _menuAnimationShow = null;
	private AnimationSet _menuAnimationHide = null;

	/**
	 * Counts creations of this activity; once it passes 11 the rate dialog is scheduled. It is
	 * reset to 0 when the dialog is shown or the user picks LATER.
	 */
	private int _rateCounter = 0;	
	private boolean _rated = false;
	Timer _ratetimer = null;


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Preferences and theme must be set up before super.onCreate and setContentView, because a
		// theme set after the views are inflated does not restyle them. Any failure is swallowed,
		// so startup continues with the default theme.
		try{
			DeviceManager.checkDevice();
			loadPrefsBilling();
			loadPrefs();
			checkForMe();
			
			initBilling();
			
			this.setTheme(Themes.theme);
		}catch (Throwable e) {}
		
		_isDarkTheme = Themes.isDark;
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.xtabs_select);
		
		try{
			// From now on every inset change, including those triggered by hideSystemUI, reaches
			// onApplyWindowInsets.
			ViewCompat.setOnApplyWindowInsetsListener(mainView(), this);
		}catch (Throwable e) {}
		
		hideSystemUI();
		
		
		// On older Android versions this may finish later, in onRequestPermissionsResult.
		requestWriteStoragePermission();
		
		deleteButton().setOnClickListener(this);
		sendButton().setOnClickListener(this);
		xtabs().setActivity(this);
		
		popupMenu().setBackgroundColor(Themes.popupMenuColor);
		
		initAnimations();
		
		// For example, a stored counter of 11 becomes 12 here, passes the limit and schedules the
		// dialog one second later; onPause saves the new count.
		if(!_rated){
			_rateCounter++;
			if(_rateCounter > 11)postRateDlg();
		}
	}


	/**
	 * Runs only once write access is known to be available. It copies the demo song on the first
	 * start and saves the cleared flag straight away, so the copy is not repeated if the activity
	 * is killed before onPause.
	 */
	private void doInitOnPermission(){
		if(_firstStart){
			copyDemoTabToDevice();
			_firstStart = false;
			savePrefs();
		}
	}	

	@SuppressLint("InlinedApi")
	public void requestWriteStoragePermission(){

		// Only Android 10 (Q) and older ask for WRITE_EXTERNAL_STORAGE; newer versions go straight
		// to initialisation.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q){
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);


			}else{
				// Permission has already been granted
				doInitOnPermission();
			}
		}else{
			doInitOnPermission();
		}

	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// On refusal only a message is shown and _firstStart stays true, so the demo copy is tried
		// again on a later start.
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 ) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						// permission was granted
						doInitOnPermission();
					} else {
						// permission denied
						msg("This app needs permission to write files! Please check settings");
					}
				}else{  
					// permission denied
					msg("This app needs permission to write files! Please check settings");
				}
				return;
			}
		}
	}	



	@Override
	protected void onDestroy() {
		
		try{
			// Detaches the insets listener and cancels the system-bar, load, rate and menu timers,
			// so none of them call into the finished activity.
			ViewCompat.setOnApplyWindowInsetsListener(mainView(), null); 
			stopSystemUITimer();
			stopLoadTimer();
			stopRateTimer();
			stopHideMenuTimer();
		}catch (Throwable e) {}
		
		super.onDestroy();
	}

	/**
	 * Looks the view up on every call; before setContentView it returns null.
	 */
	protected XtabsView xtabs(){
		return findViewById(R.id.xtabsview);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the list on each resume, for example after returning from the editor with a new
		// or changed song.
		loadItems();
		
		// If the theme was switched while this screen was in the background, it is recreated
		// through the 300 ms restart timer so that onCreate applies the new theme.
		if(_isDarkTheme != Themes.isDark){
			restartDelayed();
		}
		
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		try{
			// State is persisted on every pause, so counters and flags survive the process being
			// killed later.
			savePrefs();
			savePrefsBilling();
		}catch (Throwable e) {}
		
		super.onPause();
	}

	private void loadPrefs(){
		try{
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			_firstStart = prefs.getBoolean(KEY_FIRST_START, true);
			_songsCopiedToInternalFolder = 	prefs.getBoolean(KEY_TABS_COPIED, false);
			
			// When no theme has been stored yet, the default comes from DeviceManager.Marshall.
			if(prefs.getBoolean(KEY_THEME, DeviceManager.Marshall))Themes.setDark();
			else Themes.setLight();
			
			_rateCounter = prefs.getInt(RATECOUNT_KEY, 0);
			_rated = prefs.getBoolean(RATED_KEY, false);

		}catch (Throwable e) {}
	}

	public void savePrefs(){
		try{
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();

			ed.putBoolean(KEY_FIRST_START, _firstStart);
			ed.putBoolean(KEY_TABS_COPIED, _songsCopiedToInternalFolder);
			ed.putBoolean(KEY_THEME, Themes.isDark);
			ed.putInt(RATECOUNT_KEY, _rateCounter);
			ed.putBoolean(RATED_KEY, _rated);
			
			// commit writes synchronously, so the values are on disk before callers such as
			// onRated continue.
			ed.commit();
		}catch (Throwable e) {}
	}

	public void showSettings(){
		try{SettingsDlg.showSettings(this, this, Themes.isDark);}catch (Throwable e) {}
	}

	public void showAbout(){
		try{
			AboutDlg dlg = new AboutDlg(this);
			dlg.setTitle(R.string.abouttitle);
			dlg.show();
		}catch (Throwable e) {}
	}

	public LinearLayout popupMenu(){
		return findViewById(R.id.popupmenu);
	}
	
	public Button deleteButton(){
		return findViewById(R.id.deletebutton);
	}
	
	public Button sendButton(){
		return findViewById(R.id.sendbutton);
	}

	
	@Override
	protected boolean hasConnection(){
		// Reports true whenever the system lists any active network; that network is not tested
		// for actual internet access. Any exception yields false.
		boolean result = false;
		try{
			ConnectivityManager cm = (ConnectivityManager) getSystemService(
					Context.CONNECTIVITY_SERVICE);   
			NetworkInfo netInfo = cm.getActiveNetworkInfo();   
			if (netInfo != null) {   
				result = true 	;
			}
		}catch (Throwable e) {}
		return result;
	}
	
	/**
	 * Lets timer threads hide the bars, since window calls have to be made on the UI thread.
	 */
	protected void hideSystemUIonUI(){
		try{
			runOnUiThread(new Runnable() {
			     
			     public void run() {
			    	 hideSystemUI();
			     }
			});
		}catch (Throwable e) {}
	}
	
	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	private void hideSystemUI(){
		
		try{
			// Lays the content out edge to edge and hides only the status bar; a swipe shows it
			// briefly. requestApplyInsets then triggers onApplyWindowInsets, which starts or stops
			// the auto-hide timer.
			_autoHideSystemUI = false;
			
			Window w = getWindow();
			WindowCompat.setDecorFitsSystemWindows(w, false);
			WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(w,w.getDecorView());
			if(windowInsetsController != null){
				windowInsetsController.hide(WindowInsetsCompat.Type.statusBars());
				windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
				
			}
			ViewCompat.requestApplyInsets(mainView());
			
		}catch (Throwable e) {e.printStackTrace();}
	}
	
	/**
	 * Shows all system bars and makes the window fit them again, the opposite of hideSystemUI.
	 */
	private void showSystemUI(){
		try{
			Window w = getWindow();
			WindowCompat.setDecorFitsSystemWindows(w, false);
			WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(w,w.getDecorView());
			if(windowInsetsController != null){
				windowInsetsController.show(WindowInsetsCompat.Type.systemBars());
				WindowCompat.setDecorFitsSystemWindows(w, true);
				// bars are shown again by touch
				windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_TOUCH);
			}
			ViewCompat.requestApplyInsets(mainView());
		}catch (Throwable e) {e.printStackTrace();}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Hides the status bar again whenever focus returns, for example after a dialog closes.
		if(hasFocus)hideSystemUI();
	}

	/**
	 * Cancels any pending hide first, so only the most recent request fires, 3000 ms later. The
	 * timer is a daemon, so it does not keep the process alive.
	 */
	private void startSystemUITimer(){
		try{
			stopSystemUITimer();
			_timer = new Timer(true);
			_timer.schedule(new TimeDelayHideUI(), 3000);
		}catch (Throwable e) {}
	}
	
	/**
	 * A cancelled java.util.Timer cannot schedule again, so the field is cleared and each start
	 * method creates a new Timer.
	 */
	private void stopSystemUITimer(){
		if(_timer != null){
			try{
				_timer.cancel();
				_timer.purge();
				_timer = null;
			}catch (Throwable e) {}
		}
	}
	
	public View mainView(){return findViewById(R.id.selectorview);}
	
	@Override
	public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
		try{
			boolean statusVisible = insets.isVisible(WindowInsetsCompat.Type.statusBars());
			if(!statusVisible){
				stopSystemUITimer();
				xtabs().hideSystemUIOnTouch(false);
			}else{
				startSystemUITimer();
				xtabs().hideSystemUIOnTouch(true);
				if(_autoHideSystemUI){
					hideSystemUIonUI();
					
					_autoHideSystemUI = false;
				} 
				
			}
			
			// The bottom padding follows the navigation bar inset so the list is not drawn under
			// it; a 48 px navigation bar gives 48 px of bottom padding. Returning CONSUMED stops
			// the insets from reaching child views.
			Insets in = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
			v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), in.bottom);
			
			System.gc();
		}catch (Throwable e) {}

		return WindowInsetsCompat.CONSUMED;
	}
	
	/**
	 * Opens an existing song by passing a file Uri for the given path to the editor.
	 * MUST_KEEP_THEME is sent along with the request.
	 */
	public void openTab(String file){
		try{
			File f = new File(file);
			
			String extension = ".xtab";
			  MimeTypeMap mime = MimeTypeMap.getSingleton();
			  String type = mime.getMimeTypeFromExtension(extension);
			  
			  Intent gtabs = new Intent(this, GuitarTabsActivity.class);
			  gtabs.setAction(Intent.ACTION_VIEW);
			  
			  gtabs.setDataAndType(Uri.fromFile(f), type);
			  
			  gtabs.putExtra(GuitarTabsActivity.MUST_KEEP_THEME, true);
			  startActivity(gtabs);
			  
		}catch (Throwable e) {}
	}
	
	public void newTab(){
		try{
			// Free users may hold up to 5 songs: with 4 a new tab opens, with 5 or more the
			// upgrade prompt is shown instead.
			if(!_productInfo._isPro && xtabs().getSongsCount() >= 5){
				askToUpgrade();
				return;
			}
			
			Intent gtabs = new Intent(this, GuitarTabsActivity.class);
			gtabs.setAction(Intent.ACTION_VIEW);
			// No data and no type, together with NEW_XTAB, tells the editor to start an empty
			// song.
			gtabs.setDataAndType(null, null);
			gtabs.putExtra(GuitarTabsActivity.NEW_XTAB, true);
			gtabs.putExtra(GuitarTabsActivity.MUST_KEEP_THEME, true);
			startActivity(gtabs);

		}catch (Throwable e) {}
	}

	/**
	 * Restarting the one second delay merges several loadItems calls made close together into a
	 * single reload.
	 */
	private void startLoadTimer(){
		try{
			stopLoadTimer();
			_timerload = new Timer(true);
			_timerload.schedule(new TimeDelayLoad(), 1000); 
		}catch (Throwable e) {}
	}

	private void stopLoadTimer(){
		if(_timerload != null){
			try{
				_timerload.cancel();
				_timerload.purge();
				_timerload = null;
			}catch (Throwable e) {}
		}
	}

	
	/**
	 * After 500 ms the export runs on the timer's background thread, not on the UI thread.
	 */
	private void startWEBTimer(){
		try{
			stopWEBTimer();
			_timerWEB = new Timer(true);
			_timerWEB.schedule(new TimeDelayExportWebPage(), 500); 
		}catch (Throwable e) {}
	}

	private void stopWEBTimer(){
		if(_timerWEB != null){
			try{
				_timerWEB.cancel();
				_timerWEB.purge();
				_timerWEB = null;
			}catch (Throwable e) {}
		}
	}
	
	
	/**
	 * After 300 ms restart runs on the timer thread, and then the timer cancels itself.
	 */
	private void startRestartTimer(){
		try{
			stopRestartTimer();
			_timerRestart = new Timer(true);
			_timerRestart.schedule(new TimeDelayRestart(), 300); 
		}catch (Throwable e) {}
	}

	private void stopRestartTimer(){
		if(_timerRestart != null){
			try{
				_timerRestart.cancel();
				_timerRestart.purge();
				_timerRestart = null;
			}catch (Throwable e) {}
		}
	}
	
	
	/**
	 * Each TimerTask below runs on its Timer's own thread; those that touch views go through a
	 * runOnUiThread helper.
	 */
	class TimeDelayHideUI extends TimerTask {
		@Override
		public void run() {
			try{hideSystemUIonUI() ;}catch (Throwable e) {}
		}
	}
	
	class TimeDelayLoad extends TimerTask {
		@Override
		public void run() {
			try{
				runOnUiThread(new Runnable() {
					public void run() {
						loadItemsPrv();
					}
				});
			}catch (Throwable e) {}
		}
	}

	class TimeDelayRate extends TimerTask {
		@Override
		public void run() {
			try{ showRate() ;}catch (Throwable e) {}
		}
	}

	class TimeDelayRestart extends TimerTask {
		@Override
		public void run() {
			try{ restart(); stopRestartTimer();}catch (Throwable e) {}
		}
	}
	
	class TimeDelayExportWebPage extends TimerTask {
		@Override
		public void run() {
			try{ exportWebPagePRV();}catch (Throwable e) {}
		}
	}
	
	
	public void loadItems(){startLoadTimer();}
	
	/**
	 * Runs on the UI thread in both shown callers: TimeDelayLoad and deleteTab.
	 */
	protected void loadItemsPrv(){
		try{xtabs().loadSongs(this);}catch (Throwable e) {}
	}

	@Override
	public void onClick(View v) {
		if(v != null){
			try{
				if(v.getId() == R.id.deletebutton){
					askToDeleteTab();
				}else if(v.getId() == R.id.sendbutton){
					showShareOptionsDlg();
				}
			}catch (Throwable e) {}
		}
	}
	
	/**
	 * Deletion happens only after confirmation, when the dialog returns DELETE_ACTION to
	 * actionConfirmed.
	 */
	protected void askToDeleteTab(){
		try{
			ConfirmDlg dlg = new ConfirmDlg(this, this, DELETE_ACTION, "This song will be deleted"); 
			dlg.show();
		}catch (Throwable e) {}
	}

	protected void deleteTab(){
		try{
			XtabsView xv = xtabs();
			String path = xv.getSelectedItemPath();
			// A null path means no song is selected, so nothing is deleted.
			if(path == null)return;
			File f = new File(path);
			// A path that exists as a file is deleted directly; otherwise it is treated as the
			// name of a private app file and removed with deleteFile.
			if(f.exists()){
				f.delete();
			}else{
				deleteFile(path);
			}
			runOnUiThread (new Runnable() {
			     public void run() {
			    	try{
			    		loadItemsPrv(); 
			    	}catch (Throwable e) {}
			     }
			});
			hidePopupMenu();
			
			// Rescanning the path lets the media store, and with it MTP hosts, drop the removed
			// file.
			notifyMTP(path);
		}catch (Throwable e) {}
	}
	
	protected void sendToServer(){
		try{
			// without a connection nothing is sent
			if(!hasConnection()){
				msg("No internet connection!");
				return;
			}
			
			XtabsView xv = xtabs();
			String path = xv.getSelectedItemPath();
			// Without a selected song nothing is uploaded; a missing title or artist is replaced
			// with a fixed default.
			if(path == null)return;
			String title = xv.getSelectedItemSongTitle();
			if(title == null)title = "Song";
			String artist = xv.getSelectedItemSongArtist();
			if(artist == null)artist = "Other Songs";
			
			Server srv = new Server();
			srv.send(this,path, artist, title);
			
			msg("Thank you for contribution.");
			
		}catch (Throwable e) {}
	}
	
	/**
	 * Sends the selected song by email as an attachment, with plain-text and HTML bodies built
	 * from its title.
	 */
	protected void sendTab(){
		try {
		XtabsView xv = xtabs();
		String path = xv.getSelectedItemPath();
		if(path == null)return;
		File f = new File(path);
		
		String title = xv.getSelectedItemSongTitle();
		if(title == null)title = "";
		String msg =  title + ".xtab   \n\n\n This is a GuitarTabsX file\n to view it you may need to download the app from http://songvendor.example/";
		String hmsg = title + ".xtab   <br/><br/>" + 
							  "This is a <b>GuitarTabsX</b> file<br/> " +
								"to view it you may need to download the app from <a href=\"http://songvendor.example/\">SongVendor.example</a><br/><br/><br/>";
		
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("vnd.android.cursor.dir/email");

		i.putExtra(Intent.EXTRA_SUBJECT, title);
		i.putExtra(Intent.EXTRA_TEXT, msg);

		// The FileProvider authority must match the provider declared for the app; the grant flags
		// let the chosen mail app read the attached file through the content Uri.
		Uri uri = FileProvider.getUriForFile(this, "com.velmevel.guitartabs.provider", f);
		  
		  i.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                  |Intent.FLAG_GRANT_READ_URI_PERMISSION); 

		i.putExtra(Intent.EXTRA_HTML_TEXT, hmsg);
		i.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(i, "Send email"));
		
		hidePopupMenu();
		System.gc();
		}catch (Throwable e) {e.printStackTrace();}
		
	}

	/**
	 * x and y are distances from the right and bottom edges of the parent. With x = 40 and y = 120
	 * the menu's bottom-right corner sits 40 px from the right and 120 px from the bottom.
	 */
	protected void showPopupMenu(final int x, final int y){
		try{
			LinearLayout ll = popupMenu();
			
			ViewGroup.LayoutParams lp =  ll.getLayoutParams();
			FrameLayout.LayoutParams flp = null;
			// Reuses existing FrameLayout params so the view keeps its other settings, and creates
			// wrap-content params only when none fit.
			if(lp != null && (lp instanceof FrameLayout.LayoutParams))flp = (FrameLayout.LayoutParams)lp;
			
			if(flp == null)flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			flp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			flp.bottomMargin = y; 
			flp.rightMargin  = x;
			flp.topMargin  = 0;
			flp.leftMargin = 0;
	
			
			ll.setLayoutParams(flp);
	
			ll.setVisibility(View.VISIBLE);
	
			if(_menuAnimationShow != null)ll.startAnimation(_menuAnimationShow);
			else ll.postInvalidate(); 
			
			// Each showing restarts the 2.5 second timer that hides the menu again.
			startHideMenuTimer();
		}catch (Throwable e) {}
	}
	
	/**
	 * Safe entry point for timer threads; the real work is posted to the UI thread.
	 */
	public void hidePopupMenu(){
		try{
			runOnUiThread (new Runnable() {
			     public void run() {
			    	try{hidePopupMenuPrv() ;}catch (Throwable e) {}
			     }
			});
		}catch (Throwable e) {}
	}
	
	private void hidePopupMenuPrv(){
		try{
			LinearLayout ll = popupMenu();
			// An already hidden menu is left alone. With an animation the menu becomes GONE in
			// onAnimationEnd; without one it is hidden and the list selection is cleared at once.
			if(ll.getVisibility() != View.GONE){
				if(_menuAnimationHide != null)ll.startAnimation(_menuAnimationHide);
				else{
					ll.setVisibility(View.GONE);
					final XtabsView xtabs = xtabs();
					xtabs.clearListSelection();
					xtabs.postInvalidate();
				}
			}
		}catch (Throwable e) {}
	}
	
	/**
	 * 2500 ms after the last showPopupMenu the menu hides itself; a new showing cancels the
	 * earlier timer.
	 */
	private void startHideMenuTimer(){
		try{
			stopHideMenuTimer();
			_timermenu = new Timer(true);
			_timermenu.schedule(new TimeHideMenu(), 2500); 
		}catch (Throwable e) {}
	}
	
	
	private void stopHideMenuTimer(){
		if(_timermenu != null){
			try{
				_timermenu.cancel();
				_timermenu.purge();
				_timermenu = null;
			}catch (Throwable e) {}
		}
	}
	
	class TimeHideMenu extends TimerTask {
		@Override
		public void run() {
			try{hidePopupMenu() ;}catch (Throwable e) {}
		}
	}
	
	private void initAnimations(){
		try{
			// menu show
			_menuAnimationShow = new AnimationSet(true);
			// The scale pivot is the view's own bottom-right corner (1.0, 1.0), matching the
			// RIGHT|BOTTOM gravity, so the menu grows out of that corner over 160 ms while fading
			// in from 0.3 alpha.
			Animation menuAS = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f);
			menuAS.setDuration(160);
			_menuAnimationShow.addAnimation(menuAS);
			Animation menuAL = new AlphaAnimation(0.3f, 1);
			menuAL.setDuration(160);
			_menuAnimationShow.addAnimation(menuAL);
		
			// menu hide
			_menuAnimationHide = new AnimationSet(true);
			// The hide set reverses the show set in 150 ms, shrinking into the same corner and
			// fading to 0.1 alpha.
			menuAS = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f);
			menuAS.setDuration(150);
			_menuAnimationHide.addAnimation(menuAS);
			menuAL = new AlphaAnimation(1,0.1f );
			menuAL.setDuration(150);
			_menuAnimationHide.addAnimation(menuAL);
			_menuAnimationHide.setAnimationListener(this);
		}catch (Throwable e) {}
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		try{
			// The listener is attached to the AnimationSet, so the set itself arrives here. Only
			// the end of the hide set makes the menu GONE and clears the selection.
			if(animation != null && animation == _menuAnimationHide){ 
				LinearLayout ll = popupMenu();
				ll.setVisibility(View.GONE);
				final XtabsView xtabs = xtabs();
				xtabs.clearListSelection();
				xtabs.postInvalidate();
			}
		}catch (Throwable e) {}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void actionConfirmed(int action) {
		try{
			// Codes other than DELETE_ACTION and ASK_UPGRADE_ACTION are ignored.
			if(action == DELETE_ACTION)deleteTab();
			else if(action == ASK_UPGRADE_ACTION)goPro();
		}catch (Throwable e) {}
	}
	
	public void copyDemoTabToDevice(){
		InputStream demoin = null;
        OutputStream demoout = null;
        try {
        	demoin = getResources().openRawResource(R.raw.demo);
        	demoout = SongWriter.getSaveStreamDemoSong(this, "demo_song");
            
            // Copies the raw resource in 8000-byte chunks until read returns -1 at the end of the
            // stream. Errors are swallowed, and both streams are closed in finally.
            byte[] buff = new byte[8000];
            int i = 0;
            while((i= demoin.read(buff)) > 0){
                demoout.write(buff,0,i);
            }
        } catch (Throwable e) {
        }finally{
            try{
            	if(demoin != null)demoin.close();
                if(demoout != null)demoout.close();
            }catch (Throwable e) {}
        }
	}
	
	
	class ShareOptionsListener implements OptionDialog.OptionsDlgResultListener {
		/**
		 * Index 0 is "Server"; any other index falls through to the email share.
		 */
		public void optionSelected(int index) {
			try {
				if (index == 0)
					sendToServer();
				else
					sendTab();
			} catch (Throwable e) {
			}
		}

	}
	
	
	
	public void showShareOptionsDlg() {
		try{
		
			OptionDialog.OptionsDlgResultListener listener = new ShareOptionsListener();
			OptionDialog dlg = new OptionDialog(this, listener, SHARE_OPTIONS, "Share to:");
			dlg.show();
		} catch (Throwable e) {
		}
	}
	
	
	/**
	 * Opens the in-app browser screen only when a network is present.
	 */
	public void goToServer(){
		try{
			if(!hasConnection()){
				msg("No connection");
				return;
			}
			
			Intent toServer = new Intent(this, BrowsActivity.class);
			toServer.setAction(Intent.ACTION_VIEW);
			startActivity(toServer);
		}catch (Throwable e) {}
	}

	@Override
	public void onSettingsApply() {
		try{
			 // Recreates the activity straight away so onCreate applies the newly chosen settings
			 // and theme.
			 restart();
		}catch (Throwable e) {}
	}

	/**
	 * Finishes this instance and starts a new one with the same intent, so it returns in the same
	 * mode.
	 */
	private void restart(){
		try{
			Intent intent = getIntent();
	        finish();
	        startActivity(intent);
		}catch (Throwable e) {}
	}
	
	private void restartDelayed(){
		startRestartTimer();
	}
	
	private void showRate(){
		try{
			runOnUiThread(new Runnable() {
			     public void run() {
			    	 try{showRatePrv(); }catch (Throwable e) {}
			     }
			});
			
		}catch (Throwable e) {}
	}

	/**
	 * Offline, it returns before resetting the counter, so the counter stays above 11 and the
	 * dialog is tried again on the next start.
	 */
	private void showRatePrv(){
		try{
			stopRateTimer();
			if(!hasConnection() )return;
			_rateCounter = 0;
			RateDlg rd = new RateDlg(this, this);
			rd.setTitle(R.string.app_name);
			rd.show();
		}catch (Throwable e) {e.printStackTrace();}
	}
	

	/**
	 * LATER resets the counter so the dialog returns 12 starts later; NEVER and RATED stop it for
	 * good, and RATED also opens the store page. Saved at once so a crash cannot bring the dialog back.
	 */
	@Override
	public void onRated(int v) {
		try{
			switch (v) {
			case RateDlg.LATER:
				_rateCounter = 0;
				break;
			case RateDlg.NEVER:
				_rated = true;
				savePrefs();
				break;
			case RateDlg.RATED:
				_rated = true;
				savePrefs();
				rate();
				break;
			}
		}catch (Throwable e) {}
	}

	/**
	 * The market scheme opens the store app's page; if no app handles it, the exception is
	 * swallowed.
	 */
	public void rate(){
		try{
			Uri uri = Uri.parse("market://details?id=com.velmevel.guitartabs");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}catch (Throwable e) {}
	}

	/**
	 * The dialog appears one second after scheduling, shown on the UI thread by showRate.
	 */
	public void postRateDlg() {
		try{
			stopRateTimer();
			_ratetimer = new Timer(true);
			_ratetimer.schedule(new TimeDelayRate(), 1000); 
		}catch (Throwable e) {}
	}

	private void stopRateTimer() {
		if(_ratetimer != null){
			try{
				_ratetimer.cancel();
				_ratetimer.purge();
				_ratetimer = null;
			}catch (Throwable e) {}
		}
	}
	
	/**
	 * Asks the media scanner to update its entry for the path; a null path is ignored.
	 */
	public void notifyMTP(String filepath){
		if(filepath == null)return;
		try { 
		    MediaScannerConnection.scanFile(this, new String[] { filepath }, null, null); 
		}catch (Throwable e) { e.printStackTrace(); }     
	}
	
	/**
	 * Opens the fixed web page in whatever app handles the Uri; failures are swallowed.
	 */
	public void goToBialaMusic(){
		try{
        	Uri uri = Uri.parse("http://songvendor.example/");
        	Intent nxt = new Intent(Intent.ACTION_VIEW, uri);
        	startActivity(nxt);
        }catch (Throwable e) {}
	}
	
	public void goToTerms(){
		try{
        	Uri uri = Uri.parse("http://productsite.example/termsandconditions/");
        	Intent nxt = new Intent(Intent.ACTION_VIEW, uri);
        	startActivity(nxt);
        }catch (Throwable e) {}
	}
	
	public void goToMigrateTabs(){
		try{
        	Uri uri = Uri.parse("https://songvendor.example/guitartabsxmigrate/");
        	Intent nxt = new Intent(Intent.ACTION_VIEW, uri);
        	startActivity(nxt);
        }catch (Throwable e) {}
	}
	
	/**
	 * Confirmation returns ASK_UPGRADE_ACTION, which actionConfirmed turns into goPro.
	 */
	protected void askToUpgrade(){
		try{
			ConfirmDlg dlg = new ConfirmDlg(this, this, ASK_UPGRADE_ACTION, "Free app is limited to 5 songs.\nDo you want to upgrade the app?"); 
			dlg.show();
		}catch (Throwable e) {}
	}
	
	/**
	 * Shows a message and defers the export through the 500 ms web timer.
	 */
	protected void exportWebPage(){
		try{
			msg("Exporting web page");
			startWEBTimer();
		}catch (Throwable e) {}
	}
	
	/**
	 * HtmlExport returns a path or null; null ends the export without a message. The result is
	 * then zipped, and only a non-null ZIP path is shared.
	 */
	protected void exportWebPagePRV(){
		try{
			stopWEBTimer();
			XtabsView xv = xtabs();
			if(xv != null){
				String result = HtmlExport.exportAll(this,xv.getListItems());
				if(result == null)return;
				
				result = ZipMakerHTML.archive(this, result);
				if(result != null){
					sendWebPageZip(result);
				}else msg("Error while making the ZIP");
			}
			
			
		}catch (Throwable e) {}
	}
	
	/**
	 * Unlike the web export, this builds the ZIP on the calling thread before offering it for
	 * sharing.
	 */
	protected void archiveToZIP(){
		try{
			String result = ZipMaker.archiveTabs(this);
			if(result != null){
				sendZip(result);
			}else msg("Error while making the ZIP");
		}catch (Throwable e) {}
	}
	
	/**
	 * Shares the ZIP through the same FileProvider authority and read/write grants as sendTab,
	 * without an HTML body.
	 */
	private void sendZip(String path){
		try{
			File f = new File(path);
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("vnd.android.cursor.dir/email");

			i.putExtra(Intent.EXTRA_SUBJECT, "GuitarTabsX ZIP");
			i.putExtra(Intent.EXTRA_TEXT, "GuitarTabsX archive");

			Uri uri = FileProvider.getUriForFile(this, "com.velmevel.guitartabs.provider", f);
			  
			  i.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
	                  |Intent.FLAG_GRANT_READ_URI_PERMISSION); 

			i.putExtra(Intent.EXTRA_STREAM, uri);
			
			startActivity(Intent.createChooser(i, "Send email"));
			
			hidePopupMenu();
			System.gc();
		}catch (Throwable e) {e.printStackTrace();}
	}
	
	/**
	 * Same sharing steps as sendZip, with a subject and text describing the web page export.
	 */
	private void sendWebPageZip(String path){
		try{
			File f = new File(path);
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("vnd.android.cursor.dir/email");

			i.putExtra(Intent.EXTRA_SUBJECT, "GuitarTabsX songs web page");
			i.putExtra(Intent.EXTRA_TEXT, "GuitarTabsX webpage export");

			Uri uri = FileProvider.getUriForFile(this, "com.velmevel.guitartabs.provider", f);
			  
			  i.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
	                  |Intent.FLAG_GRANT_READ_URI_PERMISSION); 

			i.putExtra(Intent.EXTRA_STREAM, uri);
			
			startActivity(Intent.createChooser(i, "Send email"));
			
			hidePopupMenu();
			System.gc();
		}catch (Throwable e) {e.printStackTrace();}
	}
}
