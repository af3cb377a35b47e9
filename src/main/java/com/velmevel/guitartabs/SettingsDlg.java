/*
 * Theme picker dialog in which two check boxes act as a pair of radio buttons, with _isDark
 * holding the current choice. onCreate loads the settings layout, and init then shows the caller's
 * starting value. OK applies the choice through Themes.setDark or setLight, notifies the listener
 * and dismisses. Cancel dismisses without changing the theme, and exceptions in setup and in the
 * handlers are swallowed.
 */
package com.velmevel.guitartabs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velmevel.guitartabs.theme.Themes;

public class SettingsDlg extends Dialog implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener
{
    public interface  SettingsDlgResultListener
    {
        void onSettingsApply();
    }

    private SettingsDlgResultListener _listener;
    private boolean _isDark;

    public static void showSettings(
            Context context,
            SettingsDlgResultListener listener,
            boolean isDark
    )
    {
        // Both context and listener are required; if either is null, no dialog is shown.
        if( context == null || listener == null ) return;
        try
        {
            final SettingsDlg dlg = new SettingsDlg(
                    context,
                    listener,
                    isDark
            );

            dlg.show();
        }
        catch(Throwable t)
        {
        }
    }

    public SettingsDlg(
            Context context,
            SettingsDlgResultListener listener,
            boolean isDark
    )
    {
        // Themes.dialogtheme is read when the dialog is built, so the dialog uses whatever theme
        // is current at that moment.
        super(context, Themes.dialogtheme);
        _listener = listener;
        _isDark = isDark;
    }

    /**
     * The listeners are attached before the check states are set, so setChecked here fires
     * onCheckedChanged. Since _isDark already holds the starting value, those callbacks only
     * reaffirm it: for isDark true, checking Dark sets _isDark true and unchecks Light, which is
     * already off.
     */
    private void init()
    {
        TextView tv = themeText();
        CheckBox ckbLight = checkboxLight();
        CheckBox ckbDark = checkboxDark();

        tv.setTextColor(Themes.dlgTextColor);
        ckbLight.setTextColor(Themes.dlgTextColor);
        ckbDark.setTextColor(Themes.dlgTextColor);

        ckbLight.setOnCheckedChangeListener( this );
        ckbDark.setOnCheckedChangeListener( this );

        if( _isDark )
        {
            ckbLight.setChecked(false);
            ckbDark.setChecked(true);
        }
        else
        {
            ckbLight.setChecked(true);
            ckbDark.setChecked(false);
        }
    }

    private TextView themeText()
    {
        return findViewById(R.id.settings_text1);
    }

    private CheckBox checkboxLight()
    {
        return findViewById(R.id.light_theme);
    }
    private CheckBox checkboxDark()
    {
        return findViewById(R.id.dark_theme);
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
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            // The content view has to be set first, since every finder below looks up views in it
            // and returns null before it exists.
            setContentView(R.layout.settings);
            OKBtn().setOnClickListener(this);
            CancelBtn().setOnClickListener(this);
            init();
        }
        catch (Throwable t)
        {

        }
    }

    public void onClick(View v)
    {
        if( v == null ) return;
        try
        {
            // Buttons are compared by identity against fresh lookups, which return the same view
            // objects each time.
            if( v == OKBtn() )
            {
                if( _isDark )
                {
                    Themes.setDark();
                }
                else
                {
                    Themes.setLight();
                }
                if( _listener != null )
                {
                    _listener.onSettingsApply();
                }
                this.dismiss();
            }
            else if( v == CancelBtn() )
            {
                this.dismiss();
            }
        }
        catch (Throwable t)
        {

        }
    }

    /**
     * Selecting one box clears the other and records the choice. With Light checked, tapping Dark
     * sets _isDark true and unchecks Light. That uncheck calls back here with isChecked false, and
     * because _isDark is now true, Light is left off. Tapping the box that is already checked
     * unchecks it, and the else branch checks it again.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        try
        {
            CheckBox ckbLight = checkboxLight();
            CheckBox ckbDark = checkboxDark();

            if( isChecked )
            {
                if( buttonView == ckbLight )
                {
                    _isDark = false;
                    ckbDark.setChecked(false);
                }
                else if( buttonView == ckbDark )
                {
                    _isDark = true;
                    ckbLight.setChecked(false);
                }
            }
            else
            {
                // keep the current choice checked; one theme is always selected
                if( buttonView == ckbLight )
                {
                    if( !_isDark )
                    {
                        ckbLight.setChecked(true);
                    }
                }
                else if( buttonView == ckbDark )
                {
                    if( _isDark )
                    {
                        ckbDark.setChecked(true);
                    }
                }
            }
        }
        catch (Throwable t)
        {

        }
    }
}//end of SettingsDlg
