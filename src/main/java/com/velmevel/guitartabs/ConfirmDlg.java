/*
 * Shows a themed confirmation dialog with a message and passes the caller's action code to a
 * listener when OK is pressed; Cancel only closes the dialog. The constructor stores the listener,
 * action and message, and onCreate inflates the layout and wires both buttons to onClick.
 */
package com.velmevel.guitartabs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velmevel.guitartabs.theme.Themes;

public class ConfirmDlg extends Dialog implements View.OnClickListener 
{
 	 	
  private ConfirmDlgResultListener _listener = null;	
  /**
   * Code handed back unchanged to actionConfirmed, so one listener can tell several confirmations
   * apart.
   */
  private int _action = 0;
 	
  private String _msg = "";
  
  
  public ConfirmDlg(Context context, ConfirmDlgResultListener listener, int action, String msg)
  {
    super(context, Themes.dialogtheme);
    
    _listener = listener;
    _action = action;
    // A null message leaves the text empty.
    if (msg != null) _msg = msg;
  }

  private TextView infoText()
  {
    return findViewById(R.id.info_text1);
  }
  
  private Button OKBtn()
  {
    return findViewById(R.id.okBtn);
  }
  
  private Button CancelBtn()
  {
    return findViewById(R.id.cancelBtn);
  }
    
  @Override
  public void onCreate(Bundle bundle) 
  {
	try
	{
	  setContentView(R.layout.confirmdlg);
      
	  OKBtn().setOnClickListener(this);
	  CancelBtn().setOnClickListener(this);
	  
      TextView t = infoText();
      t.setText(_msg);         
      t.setTextColor(Themes.dlgTextColor);
      
	} catch(Throwable t) {}
   
  }
  
  
  public void onClick(View v)
  {
    if (v == null) return;
	 
	try 
	{
      // The buttons are looked up again and compared by identity. A click from any other view does
      // nothing.
      if (v == OKBtn())
      {
    	// The listener runs before dismiss. With a null listener, OK still closes the dialog.
    	if (_listener != null) _listener.actionConfirmed(_action);  
        dismiss();
        return;
      }
      else if (v == CancelBtn())
      {
        dismiss();
        return;  
      }
     
	} catch(Throwable t) {} 	
  }
  
  
  public interface ConfirmDlgResultListener
  {
    abstract public void actionConfirmed(int action);	  
  } 
}
