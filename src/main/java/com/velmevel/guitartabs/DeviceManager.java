/*
 * Records in the static Marshall flag whether the device manufacturer string starts with a fixed
 * prefix. checkDevice resets the flag first, and BrowsActivity calls it on each create.
 */
package com.velmevel.guitartabs;

import android.os.Build;

public class DeviceManager
{
  public static boolean Marshall = false;
  
  public  static void checkDevice()
  {
    try 
    {
      Marshall = false;
    	
      if (Build.MANUFACTURER != null)
      {
        if (Build.MANUFACTURER.startsWith("Zound"))
        { 
          Marshall = true;
        }  
      }
      
    }
    catch(Throwable e) {}
  }

}
