/*
 * Callback that receives a pair of integer time values through onTimeKey.
 */
package com.velmevel.guitartabs;

interface TimeKeyListener {
	void onTimeKey(int time, int time2);
}
