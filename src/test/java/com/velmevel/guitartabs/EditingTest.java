/*
 * Robolectric tests that use Keys to press the editor keyboard on a new song and check the song
 * model and the cursor held by TabsView. Each test starts with newSong. The at helper reads one
 * cvant, and selection gives the cursor as takt.note.cvant. Together the tests cover fret entry
 * and cursor advance, durations, the bar menu's effects, bar clipboard and insert/delete, repeat
 * marks, and undo.
 */
package com.velmevel.guitartabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.velmevel.guitartabs.tabs.Cvant;
import com.velmevel.guitartabs.tabs.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditingTest {

	private GuitarTabsActivity _editor;
	private TabsView _tabs;
	private Keys _keys;

	/** A new song in the editor, its keyboard shown. */
	private void newSong() {
		// The editor is reached by tapping the list's new-song button, and started returns the
		// activity that tap launched.
		TabSelectActivity list = Screen.songList(1);
		Screen.tap(list.xtabs(), list.xtabs()._newButton._rect);
		_editor = Screen.started(list, GuitarTabsActivity.class);
		_tabs = _editor.tabsView();
		// Keys presses keys on the visible keyboard, so the test first checks that it is shown.
		assertEquals(View.VISIBLE, _editor.keyboard().getVisibility());
		_keys = new Keys(_editor);
	}

	private Cvant at(int takt, int note, int cvant) {
		return _tabs.song().getTakt(takt).getBaseNote(note).getCvant(cvant);
	}

	/**
	 * The result reads as bar.base note.cvant, for example "0.1.0" is bar 0, base note 1, cvant 0.
	 */
	private String selection() {
		return _tabs._selection._takt + "." + _tabs._selection._baseNote + "." + _tabs._selection._cvant;
	}

	@Test
	public void fretsAreEnteredByTapStrumAndSoloAdvance() {
		newSong();
		_keys.fret(1, 3);
		assertEquals(3, at(0, 0, 0).getStringPragche(1));
		// Entering the same fret again and then strumming leaves the cursor on 0.0.0, with strings
		// 6, 5 and 4 all set to fret 2.
		_keys.fret(1, 3);
		_keys.strum(6, 4, 2);
		Cvant c = at(0, 0, 0);
		assertEquals(2, c.getStringPragche(6));
		assertEquals(2, c.getStringPragche(5));
		assertEquals(2, c.getStringPragche(4));
		assertEquals("0.0.0", selection());
		// After bottom(2) each fret entry moves the cursor on, so the second fret lands in cvant 1
		// and the cursor then passes to the next base note.
		_keys.bottom(2);
		_keys.fret(2, 1);
		assertEquals(1, at(0, 0, 0).getStringPragche(2));
		assertEquals("0.0.1", selection());
		_keys.fret(2, 5);
		assertEquals(5, at(0, 0, 1).getStringPragche(2));
		assertEquals("0.1.0", selection());
	}

	@Test
	public void durationsDottedTripletTieAndDelete() {
		newSong();
		_keys.fret(3, 7);
		_keys.time(0);
		assertEquals(Cvant.TIME_4, at(0, 0, 0).getTime());
		assertEquals(1, _tabs.song().getTakt(0).getBaseNote(0).getCvantsCount());
		// Choosing the triplet eighth splits the base note into three cvants, whereas the quarter
		// left a single one.
		_keys.time(6);
		assertEquals(Cvant.TIME_t8, at(0, 0, 0).getTime());
		assertEquals(3, _tabs.song().getTakt(0).getBaseNote(0).getCvantsCount());
		_keys.time(4);
		assertEquals(Cvant.TIME_8_TOCHKA, at(0, 0, 0).getTime());
		// time(8) marks the tie on the cvant, and bottom(4) then removes the note.
		_keys.time(8);
		assertTrue(at(0, 0, 0).isTie());
		_keys.bottom(4);
		assertTrue(!at(0, 0, 0).hasNote());
	}

	@Test
	public void theBarMenuSetsBendVibratoSlidePalmMuteAndRepeatsTheBeat() {
		newSong();
		_keys.fret(2, 5);
		_keys.bottom(1);
		_keys.menu(1, 0);
		_keys.menu(1, 2);
		assertTrue(at(0, 0, 0).getBendUp() > 0);
		assertTrue(at(0, 0, 0).isVibrato());
		// Setting the slide clears the bend, as the assert below shows.
		_keys.menu(2, 1);
		assertTrue(at(0, 0, 0).getSlideUp() > 0);
		assertEquals(0, at(0, 0, 0).getBendUp());
		_keys.menu(2, 0);
		assertTrue(at(0, 0, 0).isPM());
		assertEquals("0.0.1", selection());
		// menu(2,4) copies the beat into the next cvant and moves the cursor past it.
		_keys.menu(2, 4);
		assertEquals(5, at(0, 0, 1).getStringPragche(2));
		assertEquals("0.1.0", selection());
	}

	@Test
	public void barsAreCopiedPastedClearedDeletedAndInserted() {
		newSong();
		_keys.fret(1, 2);
		_keys.bottom(1);
		_keys.menu(2, 0);
		_keys.menu(0, 0);
		_keys.bottom(1);
		// Steps at most 20 times, so a key that never leaves bar 0 fails the asserts below and
		// does not hang the test.
		for (int i = 0; i < 20 && _tabs._selection._takt == 0; i++) _keys.bottom(6);
		_keys.bottom(1);
		// Pastes the bar copied from bar 0 into bar 1, palm mute included.
		_keys.menu(0, 1);
		assertEquals(2, at(1, 0, 0).getStringPragche(1));
		assertTrue("palm mute pasted", at(1, 0, 0).isPM());
		_keys.menu(0, 2);
		assertTrue(!at(1, 0, 0).hasNote());
		int bars = _tabs.song().getTaktsCount();
		// Inserting a bar adds one to the count and moves the cursor to bar 2. The two deletes
		// then leave one bar fewer than before the insert, and bar 0 keeps its fret.
		_keys.menu(0, 4);
		assertEquals(bars + 1, _tabs.song().getTaktsCount());
		assertEquals(2, _tabs._selection._takt);
		_keys.menu(0, 3);
		_keys.menu(0, 3);
		assertEquals(bars - 1, _tabs.song().getTaktsCount());
		assertEquals(2, at(0, 0, 0).getStringPragche(1));
	}

	@Test
	public void theRepeatStartAndEndAreMarkedOnTheBar() {
		newSong();
		_keys.bottom(1);
		_keys.menu(1, 3);
		_keys.menu(1, 4);
		assertTrue(_tabs.song().getTakt(0).isStartRepeat());
		assertTrue(_tabs.song().getTakt(0).isEndRepeat());
		// The end repeat key toggles, so a second press clears the mark.
		_keys.menu(1, 4);
		assertTrue(!_tabs.song().getTakt(0).isEndRepeat());
	}

	@Test
	public void undoTakesBackTheLastEditAndKeepsWhatCameBefore() {
		newSong();
		_keys.fret(4, 7);
		_keys.bottom(1);
		_keys.menu(2, 0);
		_keys.bottom(1);
		_keys.bottom(5);
		_keys.fret(5, 3);
		assertEquals(3, at(0, 0, 0).getStringPragche(5));
		// Undo takes back only the fret on string 5, leaving -1 (no fret). The earlier fret on
		// string 4 and the palm mute stay.
		_keys.bottom(3);
		assertEquals(-1, at(0, 0, 0).getStringPragche(5));
		assertEquals(7, at(0, 0, 0).getStringPragche(4));
		assertTrue("palm mute kept", at(0, 0, 0).isPM());
	}
}
