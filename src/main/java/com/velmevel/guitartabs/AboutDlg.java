/*
 * Dialog that fills two text views from raw HTML resources and styles them with the shared dialog
 * text colour. The constructor keeps the context only so that readRawTextFile can open the
 * resources during onCreate, and onCreate clears it afterwards. Any failure while building the
 * view is swallowed, which leaves the dialog partly filled.
 */
package com.velmevel.guitartabs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.velmevel.guitartabs.theme.Themes;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutDlg extends Dialog 
{
	private Context _context;

	public AboutDlg(Context context) 
	{
		super(context,Themes.dialogtheme);
		_context = context;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		try
		{
			setContentView(R.layout.about);
			
			TextView info = findViewById(R.id.info_text1);
			info.setText(Html.fromHtml(readRawTextFile(R.raw.about1)));
			info.setLinkTextColor(0xFFF5B23D);
			info.setTextColor(Themes.dlgTextColor);
			// The first view gets its links by matching patterns in the rendered text with
			// Linkify.ALL. The second view keeps only the anchors from its own HTML, which
			// LinkMovementMethod makes tappable.
			Linkify.addLinks(info, Linkify.ALL);

			info = findViewById(R.id.info_text2);
			info.setText(Html.fromHtml(readRawTextFile(R.raw.about2)));
			info.setLinkTextColor(0xFFF5B23D);
			info.setTextColor(Themes.dlgTextColor);
			info.setMovementMethod(LinkMovementMethod.getInstance());

			// From here on, readRawTextFile fails on the null context and its catch returns null.
			_context				= null;
		}
		catch (Throwable e) 
		{
		}
	}


	public String readRawTextFile(int id) 
	{
		try 
		{
		    InputStream         inputStream = _context.getResources().openRawResource(id);
		    InputStreamReader   inputreader  = new InputStreamReader(inputStream);
		    BufferedReader      buffreader   = new BufferedReader(inputreader);
		    String              line;
		    StringBuilder       text         = new StringBuilder();
		    
		    
		    // Lines are joined with no separator, so line breaks in the resource are lost and
		    // layout has to come from the HTML tags.
		    while (( line = buffreader.readLine()) != null) 
		    {
		        text.append(line);
		    }
		    buffreader.close();
		    
		    return text.toString();
		} 
		catch (Throwable e)
		{
		    return null;
		}
	}
}
