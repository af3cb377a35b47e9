/*
 * Robolectric tests of the editor screen for the first song in the list. They drive TabsView with
 * taps and raw motion events and read its fields and dialogs. They cover the play button's toggle
 * and its aborted presses, the tempo and time-signature dialogs, editing the header texts, and the
 * listing of a song saved with an empty title and artist.
 */
package com.velmevel.guitartabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.velmevel.guitartabs.tabs.Takt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	private static GuitarTabsActivity demo() {
		// Opens position 0 of the list, which the tests below expect to be the song titled "Demo
		// Song".
		return Screen.editor(Screen.songList(1), 0);
	}

	@Test
	public void playButtonSwitchesToPlayingAndBack() {
		TabsView tabs = demo().tabsView();
		Screen.tap(tabs, tabs._playButton._rect);
		assertTrue(tabs._isPlaying);
		// The play button is on (state 2) while playing and off (0) after the second tap.
		assertEquals(2, tabs._playButton._state);
		Screen.tap(tabs, tabs._playButton._rect);
		assertFalse(tabs._isPlaying);
		assertEquals(0, tabs._playButton._state);
	}

	@Test
	public void aPressReleasedOffTheButtonOrCancelledDoesNotClick() {
		TabsView tabs = demo().tabsView();
		android.graphics.Rect r = tabs._playButton._rect;
		// The down shows the pressed state (1). Releasing at (5,5), away from the button, puts
		// back the off state without a click, so playback never starts.
		Screen.touch(tabs, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY());
		assertEquals(1, tabs._playButton._state);
		Screen.touch(tabs, MotionEvent.ACTION_MOVE, 5, 5);
		Screen.touch(tabs, MotionEvent.ACTION_UP, 5, 5);
		assertEquals(0, tabs._playButton._state);
		// A cancel after a press also restores off and starts nothing.
		Screen.touch(tabs, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY());
		Screen.touch(tabs, MotionEvent.ACTION_CANCEL, r.exactCenterX(), r.exactCenterY());
		assertEquals(0, tabs._playButton._state);
		assertFalse(tabs._isPlaying);
	}

	@Test
	public void tempoButtonOpensTheBpmDialogWhoseSliderSetsTheTempo() {
		TabsView tabs = demo().tabsView();
		Screen.tapText(tabs, tabs._btnTempo);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View slider = dialog.findViewById(R.id.bpmslider);
		// The taps below are placed from getWidth and getHeight, so the dialog gets time to lay
		// out first.
		Screen.idle(100);
		// A tap at the right end of the slider gives the top tempo, shown as 240, and OK stores it
		// in the song.
		Screen.tap(slider, slider.getWidth() - 1, slider.getHeight() / 2f);
		assertEquals("240", ((android.widget.TextView) dialog.findViewById(R.id.bpmtext)).getText().toString());
		dialog.findViewById(R.id.bpmokBtn).performClick();
		assertEquals(240.0, tabs.song().getBPM(), 0.0);

		Screen.tapText(tabs, tabs._btnTempo);
		dialog = ShadowDialog.getLatestDialog();
		slider = dialog.findViewById(R.id.bpmslider);
		Screen.idle(100);
		// The left-end tap is discarded by Cancel, so the tempo stays 240.
		Screen.tap(slider, 0, slider.getHeight() / 2f);
		dialog.findViewById(R.id.bpmcancelBtn).performClick();
		assertEquals(240.0, tabs.song().getBPM(), 0.0);
	}

	@Test
	public void headerButtonsOpenTheirTextForEditing() {
		GuitarTabsActivity editor = demo();
		TabsView tabs = editor.tabsView();
		EditText text = editor.hiddenText();
		// Each header button, when tapped, shows the hidden EditText holding that field's current
		// text.
		TabsButton[] buttons = {tabs._btnTitle, tabs._btnArtist, tabs._btnTabAuthor};
		String[] texts = {"Demo Song", "GuitarTabsX", "GuitarTabsX"};
		for (int i = 0; i < buttons.length; i++) {
			Screen.tapText(tabs, buttons[i]);
			assertEquals(View.VISIBLE, text.getVisibility());
			assertTrue(text.getText().toString().contains(texts[i]));
		}
	}

	@Test
	public void aSongSavedWithAnEmptyTitleAndArtistIsListedAsUntitled() {
		TabSelectActivity list = Screen.songList(1);
		GuitarTabsActivity editor = Screen.editor(list, 0);
		TabsView tabs = editor.tabsView();
		Screen.tapText(tabs, tabs._btnTitle);
		editor.hiddenText().setText("");
		Screen.tapText(tabs, tabs._btnArtist);
		editor.hiddenText().setText("");
		// Subtracting _scrollY turns the button's content y back into view y. The tap at x 1 on
		// that row lands outside the button before the save.
		Screen.tap(tabs, 1, tabs._btnArtist._rect.exactCenterY() - tabs._scrollY);
		Screen.tapMenuBar(editor, MenuBar.MENU_SAVE);
		list.loadItems();
		// The list reloads asynchronously, so its count is polled until the saved song appears.
		assertTrue(Screen.waitFor(() -> list.xtabs().getSongsCount() == 2));
		assertEquals("Untitled Song", list.xtabs()._songsList.getItem(1)._title);
		List<String> drawn = new ArrayList<>();
		// A Canvas that records every drawText string, showing that the list draws the fallback
		// title and does not only store it.
		list.xtabs().draw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}
		});
		assertTrue(drawn.toString(), drawn.contains("Untitled Song"));
	}

	@Test
	public void tapLeftOfABarOpensTheTimeSignatureDialog() {
		TabsView tabs = demo().tabsView();
		// The cursor is put on base note 3, so shrinking the bar to three notes shows it being
		// moved back to index 2.
		tabs.song().getTakt(0).setActiveBaseNote(3);
		// Half the bar height below the song header, in content coordinates, minus the scroll
		// gives the view y of the first bar. Half of _taktStart puts x left of the bar's notes.
		float y = tabs._marginY + tabs._songHeaderY + tabs._taktHeight / 2f - tabs._scrollY;
		Screen.tap(tabs, tabs._marginX + tabs._taktStart / 2f, y);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View selector = dialog.findViewById(R.id.metrics);
		Screen.idle(100);
		// The tap at one sixth of the selector's height is the choice that the asserts below show
		// to be 3/4.
		Screen.tap(selector, selector.getWidth() / 2f, selector.getHeight() / 6f);
		dialog.findViewById(R.id.metricsokbtn).performClick();
		assertEquals(Takt.METRIC_34, tabs.song().getTakt(0).getMetric());
		assertEquals(3, tabs.song().getTakt(0).getBaseNotesCount());
		assertEquals("the cursor stays in the shorter bar", 2, tabs.song().getTakt(0).getActiveBaseNoteIndex());
	}
}
