/*
 * Rebuilds the activity's options menu through invalidateOptionsMenu, ignoring any Throwable so a
 * failing call leaves the menu as it was.
 */
package com.velmevel.guitartabs.billing;

import android.app.Activity;

public class MenuInvalidator11 extends MenuInvalidator
{
	@Override
	public void invalidateMenu(Activity act)
	{
		try
		{
			act.invalidateOptionsMenu();			
		}
		catch (Throwable e) {}
	}
}
