package com.velmevel.guitartabs;

import android.view.MotionEvent;

/** Taps the editor's on-screen keyboard by the places its keys are drawn at. */
final class Keys {

	private final Keyboard _kb;

	Keys(GuitarTabsActivity editor) {
		_kb = editor.keyboard();
		Screen.idle(100);
	}

	private float rowY(double row) {
		return (float) ((row + 0.5) * _kb._keyHeight);
	}

	/** Taps the fret key of a string (1 is the high one) on the six-string layout. */
	void fret(int string, int fret) {
		Screen.tap(_kb, (fret + 0.5f) * _kb._stringKeyWidth - _kb._zone1._scrollX, rowY(string - 1));
	}

	/** Slides one finger over the strings from..to on one fret, entering a chord. */
	void strum(int fromString, int toString, int fret) {
		float x = (fret + 0.5f) * _kb._stringKeyWidth - _kb._zone1._scrollX;
		Screen.touch(_kb, MotionEvent.ACTION_DOWN, x, rowY(fromString - 1));
		int step = fromString < toString ? 1 : -1;
		for (int s = fromString + step; s != toString + step; s += step)
			Screen.touch(_kb, MotionEvent.ACTION_MOVE, x, rowY(s - 1));
		Screen.touch(_kb, MotionEvent.ACTION_UP, x, rowY(toString - 1));
	}

	/** Duration keys: 0 quarter, 1 eighth, 2 16th, 3 32nd, 4 dotted 8th, 5 dotted 16th, 6 8th triplet, 7 16th triplet, 8 tie. */
	void time(int index) {
		Screen.tap(_kb, (index + 0.5f) * _kb._stringKeyWidth, rowY(6));
	}

	/** Bottom keys: 0 close, 1 menu, 2 solo, 3 undo, 4 delete, 5 left, 6 right. */
	void bottom(int index) {
		Screen.tap(_kb, (index + 0.5f) * _kb._bottomKeyWidth, rowY(7));
	}

	/**
	 * Keys of the menu mode (after bottom(1)): row 0 copy, paste, clear, delete, insert bar; row 1
	 * bend up, bend down, vibrato, start and end of a repeat; row 2 palm mute, slide up, slide down,
	 * -, repeat the previous beat.
	 */
	void menu(int row, int index) {
		Screen.tap(_kb, (index + 0.5f) * _kb._menuKeyWidth, rowY(2 * row + 0.5));
	}
}
