/*
 * Shows a message above a list of option strings and reports which one the user taps. The
 * constructor keeps the listener, options and message. onCreate inflates the layout, fills an
 * ArrayAdapter with the options in order and registers the dialog as click listener. onItemClick
 * then reports the choice and closes the dialog.
 */
package com.velmevel.guitartabs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmevel.guitartabs.theme.Themes;

public class OptionDialog extends Dialog implements AdapterView.OnItemClickListener {

	final private OptionsDlgResultListener _listener;	
	final private String[] _options;
	/**
	 * Stays empty when the constructor receives a null message.
	 */
	private String _msg="";
	
	public OptionDialog(Context context, OptionsDlgResultListener listener, String[] options, String msg)
	{
		super(context, Themes.dialogtheme);
		_listener=listener;
		_options=options;
		if(msg!=null)
			_msg=msg;
	}
	
	public interface OptionsDlgResultListener
	{
		public void optionSelected(int id);
	};
	
	private TextView msgText()
	{
		return findViewById(R.id.op_msgtext);
	}
	
	private ListView list()
	{
		return findViewById(R.id.op_options);
	}
	
	@Override
	protected void onStop() {
		try{
			// Detaches the click listener when the dialog stops, so no further taps are reported.
			list().setOnItemClickListener(null);
		}
		catch(Throwable ex){
		}
		super.onStop();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			this.setContentView(R.layout.optionsdlg);
			msgText().setText(_msg);
			ListView list=list();
			ArrayAdapter<String> adapter;
			if(Themes.isDark)
				adapter=new ArrayAdapter<String>(this.getContext(), R.layout.listitemdark);
			else
				adapter=new ArrayAdapter<String>(this.getContext(), R.layout.listitem);
			// A null options array leaves the list empty.
			if(_options!=null)
				for(String opt:_options)
					adapter.add(opt);	
			list.setAdapter(adapter);
			list.setOnItemClickListener(this);
		}
		catch(Throwable ex){}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try{
			if(_listener!=null)
				_listener.optionSelected((int)id);
			dismiss();
		}
		catch(Throwable ex){}		
	}
}
