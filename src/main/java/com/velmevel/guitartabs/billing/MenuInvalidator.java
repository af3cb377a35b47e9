/*
 * Hands out one shared menu invalidator, built lazily: the subclass that calls
 * invalidateOptionsMenu is tried first, and this base class, whose invalidateMenu does nothing, is
 * used if constructing the subclass throws.
 */
package com.velmevel.guitartabs.billing;

import android.app.Activity;

public class MenuInvalidator
{
	protected static MenuInvalidator _invalidator = null;
	
	public static MenuInvalidator getMenuInvalidator()
	{
		if (_invalidator != null)
			return _invalidator;
		
		try
		{
			_invalidator = new MenuInvalidator11();
		}
		catch (Throwable e)
		{
			_invalidator = new MenuInvalidator();
		}
		return _invalidator;
	}
	
	public void invalidateMenu(Activity act)
	{
	}

}
