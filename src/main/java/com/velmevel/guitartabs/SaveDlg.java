/*
 * Shows a modal dialog that asks for a beat name and passes an accepted name to the caller's
 * OnSaveListener. show builds an AlertDialog from the savedlg layout and pre-fills the R.id.name
 * field. It wires Ok to a DlgBtnListener that holds the same inflated view, so Ok reads whatever
 * the user typed there, while Cancel only cancels the dialog. Names go through isValid before
 * onSaveBeat is called, and any exception while building or handling the dialog is swallowed, so a
 * failure shows nothing to the user.
 */
package com.velmevel.guitartabs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class SaveDlg
{
    public interface OnSaveListener
    {
        void onSaveBeat(String name);
    }
    /**
     * initname may be null, which starts the field empty. If the builder or inflater throws, for
     * example for a context that cannot host a dialog, the method returns without showing
     * anything.
     */
    public static void show(Context context, OnSaveListener listener, String initname)
    {
        try
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with no parent because the AlertDialog supplies the container through
            // setView.
            View dv = inflater.inflate(R.layout.savedlg, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(dv);
            builder.setTitle("Save beat");
            EditText e = dv.findViewById(R.id.name);
            if(initname!=null)
            {
                e.setText(initname);
            }
            else
            {
                e.setText("");
            }
            // The listener gets the inflated view rather than the EditText, and looks the field up
            // again on click.
            builder.setPositiveButton("Ok", new DlgBtnListener(listener, dv, context));
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Handles Ok: reads R.id.name from the dialog view and shows a Toast, saving nothing, when
     * isValid rejects the name.
     */
    protected static class DlgBtnListener implements DialogInterface.OnClickListener {
        OnSaveListener _listener;
        Context _context;
        View _dlgView;

        public DlgBtnListener(OnSaveListener listener, View dlgView, Context context) {
            _listener = listener;
            _context = context;
            _dlgView = dlgView;
        }

        /**
         * The AlertDialog closes after this callback returns, so an invalid name shows the Toast
         * and the dialog still goes away without calling onSaveBeat. A null _listener throws here
         * and the catch discards it, so nothing is saved.
         */
        public void onClick(DialogInterface dialog, int which) {
            try {
                String name = "";
                if (_dlgView != null) {
                    EditText e = _dlgView.findViewById(R.id.name);
                    name = e.getText().toString();//New name
                    if (!isValid(name)) {
                        Toast toast = Toast.makeText(_context, "Invalid name or empty name. Avaid symbols * ? ( ) . ", Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }//end if
                    _listener.onSaveBeat(name);
                }//end if
            }//end try
            catch (Throwable t) {
            }
        }//end method

        /**
         * Accepts 1 to 21 characters containing none of * ? . ( ) newline or tab. For example
         * "Rock 4" passes, while "Rock 4.1", an empty string or a 22-character name returns false;
         * spaces and other symbols are allowed.
         */
        private boolean isValid(String name) {
            if (name == null) {
                return false;
            }
            try {
                int len = name.length();
                if (len > 0) {
                    if (len >= 22) {
                        return false;
                    }
                    if (name.indexOf('*') >= 0) {
                        return false;
                    }
                    if (name.indexOf('?') >= 0) {
                        return false;
                    }
                    if (name.indexOf('.') >= 0) {
                        return false;
                    }
                    if (name.indexOf('\n') >= 0) {
                        return false;
                    }
                    if (name.indexOf('\t') >= 0) {
                        return false;
                    }
                    if (name.indexOf('(') >= 0) {
                        return false;
                    }
                    if (name.indexOf(')') >= 0) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            catch (NumberFormatException e) {
            }
            return true;
        }
    }//end Of Dialog Button Listener

    protected static class InputFilterName implements InputFilter {
        public InputFilterName() {
        }

        public CharSequence filter(CharSequence
                                           source, int start, int end, Spanned dest,
                                   int dstart, int dend) {
            try {
                int len = source.length();
                // An empty source is a deletion, and returning an empty string lets it go through
                // unchanged.
                if (len <= 0) {
                    return "";
                }
                // Builds the text the field would hold after this edit: dest before dstart, then
                // source, then dest after dend. For example dest "Rock", dstart = dend = 4 and
                // source "!" give "Rock!".
                String resName = dest.toString().substring(0, dstart) + source.toString() + dest.toString().substring(dend);
                int lres = resName.length();
                if (lres >= 22) {
                    return source;
                }
                if (resName.indexOf('*') >= 0) {
                    return source;
                }
                if (resName.indexOf('?') >= 0) {
                    return source;
                }
                if (resName.indexOf('.') >= 0) {
                    return source;
                }
                if (resName.indexOf('\n') >= 0) {
                    return source;
                }
                if (resName.indexOf('\t') >= 0) {
                    return source;
                }
                if (resName.indexOf('(') >= 0) {
                    return source;
                }
                if (resName.indexOf(')') >= 0) {
                    return source;
                }
                return source;
            } catch (NumberFormatException e) {
                return "";
            }
        }
    }//end of InputFilter
}//end of SaveDlg
