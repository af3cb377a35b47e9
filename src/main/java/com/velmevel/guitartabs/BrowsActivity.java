/*
 * Hosts a full-screen web browser for the tab library at SERVER_URL, with a menu bar, an ad box
 * for non-pro users and handling for the system bars. onCreate attaches the insets listener, hides
 * the system bars, reads the pro flag, starts billing, loads the library page with JavaScript off
 * and requests the ad. onResume and onPause start and stop the ad box, and onDestroy tears down
 * the menu, ad, timer and WebView. Link clicks pass through XWebClient, which hands .xtab links to
 * GuitarTabsActivity and links to one host suffix to another app. While the status bar is visible,
 * onApplyWindowInsets runs a 2.5-second timer whose task hides the bars again on the UI thread.
 */
package com.velmevel.guitartabs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.Timer;
import java.util.TimerTask;

public class BrowsActivity extends BillingActivity implements OnApplyWindowInsetsListener
{
    
    private final static String AD_UNIT_STANDARD_BANNER = "ca-app-pub-0000000000000000/0000000000";

    /**
     * The system property server.library.url overrides the default. The same string also marks the
     * library home page, where back navigation stops.
     */
    protected static final String SERVER_URL = System.getProperty("server.library.url", "http://tabsite.example/xtabs/");
    	
	/**
	 * Pro flag read from the GTXPrefs preferences. Together with the inherited product info, it
	 * suppresses ads.
	 */
	private boolean _isPro = false; 
	
	/**
	 * When true, the next insets pass with a visible status bar hides the bars once and clears the
	 * flag. hideSystemUI resets it to false.
	 */
	private boolean _autoHideSystemUI = false;
	/**
	 * Daemon timer for the delayed hide. startSystemUITimer cancels any previous timer first, so
	 * at most one is active.
	 */
	private Timer _timer = null;
	
	/**
	 * Stays null until createAdPRV finds and starts the ad view, and hideAdBoxAndGoPro sets it
	 * back to null, so every use checks for null.
	 */
	protected AdBox _adBox = null;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Refreshes the static device flag before the layout is set.
		DeviceManager.checkDevice();
		setContentView(R.layout.sever);
		
		try 
		{
			// Guarded so that a failure to attach the insets listener does not stop the activity
			// from starting.
			ViewCompat.setOnApplyWindowInsetsListener(mainView(), this);
		}
		catch(Throwable t) {}
		
		hideSystemUI();
		
		// Preferences load before createAd, whose pro check reads _isPro.
		loadPrefsBilling();
		loadPrefs();
		
		initBilling();
		
		WebView web = web();		
		
		web.loadUrl(SERVER_URL);
		web.setWebViewClient(new XWebClient());
		// JavaScript stays disabled, so library pages are shown without scripts.
		web.getSettings().setJavaScriptEnabled(false);
		
		ServerMenuBarView menu = menuView();
		menu.setActivity(this);
		
		createAd();
	}
	
	protected void onDestroy()
	{
	  // Each cleanup group has its own try, so one failure does not skip the rest. The WebView is
	  // stopped and pointed at about:blank before it is destroyed.
	  try { menuView().clear(); stopAdBox(); stopSystemUITimer(); } catch(Throwable e){}
	  try { WebView web = web(); if (web != null) {   web.stopLoading();  web.loadUrl("about:blank");  web.destroy(); }} catch(Throwable e){}
	  // Detaching the listener keeps inset callbacks from reaching the activity after it is
	  // destroyed.
	  try { ViewCompat.setOnApplyWindowInsetsListener(mainView(), null); } catch(Throwable t) {}
	  super.onDestroy();
	}
	
	protected WebView web()
	{
		return findViewById(R.id.web);
	}
	
    protected void onStart()
    {
        super.onStart();

    }

    
    protected void onResume() 
	{
	  super.onResume();
	  startAdBox();	
	}
    
    protected void onStop()
    {
        super.onStop();
    }    
    
    protected void onPause() 
    {
      super.onPause();
      stopAdBox();
      savePrefs();
    }
    
    protected void loadPrefsBilling()
    {
      try 
      {
        SharedPreferences prefs = getSharedPreferences("GTXPrefs", Context.MODE_PRIVATE);
        // A missing key or any read failure leaves the pro flag false.
        _isPro = prefs.getBoolean("PROKEY", false);  
      } catch(Throwable e){}
    	    	
    }
   
    
    private void loadPrefs() {}

    private void savePrefs() {}
    
	
   private void showAbout()
   {
    try 
    {
     AboutDlg dlg = new AboutDlg(this); 
     dlg.setTitle(R.string.abouttitle);
     dlg.show();
     
    } catch(Throwable t) {}  
   }

   protected void createAd()
   {
     // Either the stored flag or the billing state's pro flag skips ad creation entirely.
     if (_isPro) return;
     if (_productInfo._isPro) return; 
    	 
	 try
	 {
	    // The ad view is built on the UI thread, so this method can be called from any thread.
	    runOnUiThread(new  Runnable()
	    {
	      @Override
	      public void run()
	      {
	        try
	        {
	          createAdPRV();
	        }
	        catch(Throwable t) {}  
		  }
	    });
	 } catch(Throwable t) {}
   } 
   
   protected void startAdBox()
   {
   	 
	 try
	 {
	    if (_adBox != null) _adBox.start();   		  
	 } 
	 catch(Throwable t) {}
   	
   } 

   protected void stopAdBox()
   {
   	 
	 try
	 {
       if (_adBox != null) _adBox.stop();
	 } 
	 catch(Throwable t) {}
   	
   } 

      
   protected void createAdPRV()
   {
	try 
	{
      // With no active network or a pro purchase, _adBox stays null, and startAdBox and stopAdBox
      // then do nothing.
      if (!hasConnection()) return;   
	  if (_productInfo._isPro) return; 
	  	  	 
      _adBox = findViewById(R.id.adbox);
      _adBox.init(this);
      _adBox.setVisibility(View.VISIBLE);
      _adBox.start();
	} 
	catch(Throwable t) {}	  
   }
    
   /**
    * Removes the ad and starts the inherited goPro flow. It acts only when online, not already pro
    * and an ad box exists; otherwise it does nothing.
    */
   public void hideAdBoxAndGoPro()
   {
    try
	{
      if (!hasConnection()) return;	
      if (_productInfo._isPro) return; 
     
      if (_adBox != null)
      {  
        _adBox.stop();
        _adBox.setVisibility(View.GONE);
        _adBox = null;
        
        goPro();
      }
	}
	catch(Throwable t) {}	
   }
    
   
	  protected boolean hasConnection()
	  {
		try 
		{
		 ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    
		 // Any non-null active network info counts as a connection. An exception yields false.
		 if (connec.getActiveNetworkInfo() != null) return true;		
		}
		catch(Throwable t) {}	
		  
		return false;
	  }
    
	  public void msg(String msg)
	  {
		try 
		{
		  Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		} 
		catch(Throwable t) {}	
	  }
	  
      protected void hideSystemUIonUI()
      {
         try 
         {
           // Posts to the UI thread because TimeDelayHideUI calls this from the timer's background
           // thread.
           runOnUiThread(new  Runnable()
           {
             @Override
             public void run()
             {
               hideSystemUI();
             }
           });
         }  
         catch(Throwable t) {} 
      }
      
      private void hideSystemUI()
      {
        try
        {
	      // Hiding the bars directly drops any pending one-shot auto-hide.
	      _autoHideSystemUI = false;	
          Window window = getWindow();
          // The edge-to-edge layout lets content draw under the bars. onApplyWindowInsets restores
          // the bottom navigation-bar space as padding.
          WindowCompat.setDecorFitsSystemWindows(window, false);
          
          final WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, window.getDecorView());
          
          if (windowInsetsController != null)
          {
            windowInsetsController.hide(WindowInsetsCompat.Type.statusBars());
            // Bars swiped in appear only transiently. onApplyWindowInsets also schedules a hide
            // whenever the status bar shows.
            windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
          }
    	  // Requesting insets makes onApplyWindowInsets run again with the new bar state.
    	  ViewCompat.requestApplyInsets(mainView());
        }
        catch(Throwable t)
        {
          t.printStackTrace();	
        }
      }

      /**
       * Shows the system bars, switches back to fitting content inside them and makes the bars
       * appear on touch.
       */
      private void showSystemUI()
      {
        try
        {
          Window window = getWindow();
          WindowCompat.setDecorFitsSystemWindows(window, false);
          
          final WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, window.getDecorView());
          
          if (windowInsetsController != null)
          {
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
      public void onWindowFocusChanged (boolean hasFocus)
      {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog closes, hides the bars again.
        if (hasFocus)
        {   
          hideSystemUI();
        }  
      
      }

      private void startSystemUITimer()
      {
        try
        {
          stopSystemUITimer();
        
		  // The argument true makes the timer thread a daemon, so it does not keep the process
		  // alive. The task fires once after 2500 ms.
		  _timer = new Timer(true);
		  _timer.schedule(new TimeDelayHideUI(), 2500);
        }
        catch(Throwable t) {}
      
      }
      
      private void stopSystemUITimer()
      {
        if (_timer != null)
        {
          try
          {  
        	// A cancelled Timer cannot be reused, which is why startSystemUITimer creates a new
        	// one each time. purge drops the cancelled tasks.
        	_timer.cancel();
	        _timer.purge();
	        _timer = null;
          }
          catch(Throwable t) {} 
        }
      }
      
      public View mainView()
      {
        return findViewById(R.id.webmain);   
      }
      
      public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets)
      {
        try
        {  
	      // while the status bar is shown, hide it again after a delay
	      final boolean vis = insets.isVisible(WindowInsetsCompat.Type.statusBars());	
	      // A hidden status bar cancels any pending hide. A visible one restarts the 2.5-second
	      // countdown, so repeated visible passes push the hide back.
	      if (!vis)
	      {
		    stopSystemUITimer();
		  }
		  else
		  {
		    startSystemUITimer();
			if (_autoHideSystemUI)
		    {
			  hideSystemUIonUI();	
			  _autoHideSystemUI = false;
		    }
		  }  
	
		  // Only the bottom navigation-bar inset is applied, as bottom padding on the main view.
		  // The view's other padding values are kept.
		  final Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
		  v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), barInsets.bottom);
          System.gc();
        }
        catch(Throwable t) {}
      
        // CONSUMED stops the insets from reaching child views, so the padding above is the only
        // inset handling.
        return	WindowInsetsCompat.CONSUMED;	
      }
      
      protected void startGuitarTabsX(String path)
      {
        if (path == null) return;
        
    	try
    	{
          Intent intent = new Intent(BrowsActivity.this, GuitarTabsActivity.class);
          intent.setAction(Intent.ACTION_VIEW);
          final Uri u = Uri.parse(path);
          // The custom MIME type together with ACTION_VIEW directs the tab URI to
          // GuitarTabsActivity.
          intent.setDataAndType(u, "application/xtab");
          startActivity(intent);    		
    	}
    	catch(Throwable t) {}
      }
      
      @Override
      public boolean onKeyDown(int keyCode, KeyEvent event)
      { 
    	try 
    	{
    	  if (event.getAction() == KeyEvent.ACTION_DOWN)
    	  {
  		    // Back steps the WebView back unless there is no history, the current URL is unknown,
  		    // or the page is the library home (compared ignoring case). Those cases break out to
  		    // the default back handling.
  		    switch (keyCode)
    		{
    		  case KeyEvent.KEYCODE_BACK: 
    		  {    				  
    			  
    			WebView web = web();  
    			if (web == null) return super.onKeyDown(keyCode, event);
    			               
    			  
    			if (!web.canGoBack()) break;
    			final String cUrl = web.getUrl();
    			if (cUrl == null) break;
    			if (SERVER_URL.compareToIgnoreCase(cUrl)==0) break;
    			web.goBack();
  			    return true;    					
    		  }
    		}
    	  }	
    	}
    	catch(Throwable t) {}
       	
        return super.onKeyDown(keyCode, event);
      }
      
      
      /**
       * Menu counterpart of the back key, with the same stop conditions. When they hold, it simply
       * does nothing.
       */
      public void onMenuWebBack()
      {
        try
        {
          final WebView web = web();
          
          if (web == null) return;
          if (!web.canGoBack()) return;
          
          final String cUrl = web.getUrl();
          {
            if (cUrl == null) return;
            if (SERVER_URL.compareToIgnoreCase(cUrl)==0) return;
            
      		web.goBack();
          }	
        }
        catch(Throwable t){}
      }
      
      public void onMenuWebForward()
      {
    	  
         try
         {
           final WebView web = web(); 

           if (web == null) return;
           
           if (!web.canGoForward()) return;
           
           web.goForward();
         }
         catch(Throwable t){}
      }
      
  	  public ServerMenuBarView menuView()
  	  {
  	  	return findViewById(R.id.servermenu);
  	  }
  	       
  	  class XWebClient extends WebViewClient
	  {
		  /**
		   * Returning true keeps the WebView from loading the URL; false lets the WebView load it
		   * in place.
		   */
		  public boolean shouldOverrideUrlLoading(WebView view, String url)
		  {
			try 
			{
			  if (url == null) return super.shouldOverrideUrlLoading(view, url);
			  
			  System.gc();
			
			  // tab files open in the tab viewer
			  if (url.endsWith(".xtab"))
			  {
			    startGuitarTabsX(url);
			    return true;
			  }
			  else if (url.startsWith("http") && String.valueOf(Uri.parse(url).getHost()).endsWith("musiclabel.example"))
			  {
        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    		startActivity(intent);
	    		return true;
			  }
			  
			  // All other URLs, including non-http schemes, load inside this WebView.
			  return false;	
			}
			catch(Throwable t) {}	
			  
		    // Reached only when the handling above throws, for example when no activity can take
		    // the intent.
		    return super.shouldOverrideUrlLoading(view, url);
			  
		  }
	  }

  	  /**
  	   * Runs on the timer thread, so it switches to the UI thread through hideSystemUIonUI.
  	   */
  	  class TimeDelayHideUI extends TimerTask 
      {
	    public void run()
	    {
		  try 
	      {
		    hideSystemUIonUI();
	      } catch(Throwable t) {}
	    }
      }
  	  
  	  
}
