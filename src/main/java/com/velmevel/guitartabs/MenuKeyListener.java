/*
 * Callback that receives a menu key code through onMenuKey.
 */
package com.velmevel.guitartabs;

interface MenuKeyListener
{
	public void onMenuKey(int key);
}
