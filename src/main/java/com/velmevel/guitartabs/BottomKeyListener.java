/*
 * Callback for a bottom key press, given its integer key code.
 */
package com.velmevel.guitartabs;

interface BottomKeyListener {
	void onBottomKey(int keyCode);
}
