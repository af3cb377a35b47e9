/*
 * Shows a full-height offer screen built from three raw HTML text resources and labels two
 * purchase buttons with prices from the owning BillingActivity's product info. Tapping a button
 * starts the matching purchase on that activity and closes the dialog. The activity is held only
 * through a weak reference, and activity() returns null once it is gone. onCreate must run before
 * any click counts, because it is where the button listeners are registered.
 */
package com.velmevel.guitartabs;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public class GoProDialog extends Dialog implements android.view.View.OnClickListener{

	/**
	 * Weak, so the dialog does not keep the activity reachable; it stays null when the constructor
	 * gets null.
	 */
	private WeakReference<BillingActivity> _activityRef = null;
	
	public GoProDialog(BillingActivity context) {
		super(context, R.style.FullHeightDialog);
		if(context != null)
			_activityRef = new WeakReference<BillingActivity>(context);
	}

	/**
	 * Null when no activity was given or it has been collected; onClick checks for this before
	 * purchasing.
	 */
	private BillingActivity activity(){
		return _activityRef == null ? null : _activityRef.get();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		 // Any failure while building the screen is printed and swallowed, so the dialog keeps
		 // whatever was set up before the error.
		 try{
			 setContentView(R.layout.gopro);
			 BillingActivity activity = activity();
			 TextView info = findViewById(R.id.proinfo_text0);
			 String text = readRawTextFile(R.raw.gopro0);
			 Spanned spanned =  Html.fromHtml(text); 		 
			 info.setText(spanned);
		 	 info.setLinkTextColor(0xfff5b23d);
		 	 info.setTextColor(0xff5e5e5e);
		 	// LinkMovementMethod makes links in the parsed HTML respond to taps.
		 	info.setMovementMethod(LinkMovementMethod.getInstance());
		 	 
			info = findViewById(R.id.proinfo_text1);
		 	text = readRawTextFile(R.raw.gopro1);
		    
		    // A missing price becomes an empty string, so the label shows only its bold heading; a
		    // year price such as "$4.99" becomes "$4.99 per year".
		    String priceProCurr = null;
		    String priceYearCurr = activity._productInfo._yearPrice;
		    if(null == (priceProCurr = activity._productInfo._proPrice))
		    	priceProCurr = "";
		    if(null==priceYearCurr)
		    	priceYearCurr = "";
		    else
		    	priceYearCurr += " per year";
		    
			 spanned =  Html.fromHtml(text); 		 
			 info.setText(spanned);
		 	 info.setLinkTextColor(0xfff5b23d);
		 	 info.setTextColor(0xff3b3b43);
		 	info.setMovementMethod(LinkMovementMethod.getInstance());
		 	
		    // Labels are HTML so the heading renders bold and the price sits on a second line
		    // after the <br>.
		    String labelBuy = "<b>One-time purchase</b><br>"+priceProCurr;
		    String labelYear = "<b>Yearly subscription</b><br>"+priceYearCurr;
		    Button btnBuy = buyBtn();
		    Button btnYear = yearBtn();
		     
		    btnBuy.setText( Html.fromHtml(labelBuy) );
		    btnYear.setText( Html.fromHtml(labelYear) );

		    info = findViewById(R.id.proinfo_text2);
		 	text = readRawTextFile(R.raw.gopro2);
			 spanned =  Html.fromHtml(text); 		 
			 info.setText(spanned);
		 	 info.setLinkTextColor(Color.BLUE);
		 	 info.setTextColor(0xff5e5e5e);
		 	info.setMovementMethod(LinkMovementMethod.getInstance());

		     // Listeners are attached last, so the buttons only react if every earlier step
		     // succeeded.
		     btnBuy.setOnClickListener(this);
		     btnYear.setOnClickListener(this);
		} catch(Throwable err){err.printStackTrace();}
	}

	/**
	 * Looked up by id on each call; onClick compares the clicked view with these lookups by
	 * identity.
	 */
	protected Button buyBtn(){
		return findViewById(R.id.buybtn);
	}
	protected Button yearBtn(){
		return findViewById(R.id.yearbtn);
	}
	
	/**
	 * Concatenates the resource's lines with their line breaks dropped. It returns null on any
	 * error, including when the activity is no longer available.
	 */
	public String readRawTextFile(int id) 
    {
        try{
        	BillingActivity activity = activity();
            InputStream inputStream = activity.getResources().openRawResource(id);
            InputStreamReader in = new InputStreamReader(inputStream);
            BufferedReader buf = new BufferedReader(in);
            String line;
            StringBuilder text = new StringBuilder();
            while (( line = buf.readLine()) != null) 
            {
            	text.append(line); 
            }
            return text.toString();
        }
        catch(Throwable err)
        {
        	return null;
        }
    }
	 
	@Override
	public void onClick(View v) {
		// The dialog is dismissed only after a purchase was started, so it stays open if the
		// activity is gone; errors from the purchase calls are swallowed.
		if(v != null){
			 try{
				 if(v == buyBtn()){
						BillingActivity activity = activity();
						if(null != activity){
							activity.startPurchasePRO();
							dismiss();
						}
			    }
				else if(v == yearBtn()){
						BillingActivity activity = activity();
						if(null != activity){
							activity.startPurchaseYEAR();
							dismiss();
						}			    				
			    }		    			    				
		     }catch(Throwable err){}
		}			
	}


}
