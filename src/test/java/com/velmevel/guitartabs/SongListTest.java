/*
 * Robolectric tests of the song list screen. Each test opens the screen with Screen.songList. It
 * then checks what the first start leaves on disk and in the list, or taps a button's rectangle
 * with Screen.tap and checks which activity starts or which view state follows. The new-song test
 * also fills the song folder to five files and reloads the list to reach the five-song limit.
 */
package com.velmevel.guitartabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.velmevel.guitartabs.save.SongWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SongListTest {

	@Test
	public void firstStartCopiesTheDemoSongAndListsIt() {
		TabSelectActivity list = Screen.songList(1);
		File demo = new File(list.getExternalFilesDir(null), SongWriter.FOLDER + "/demo_song");
		assertTrue(demo.isFile());
		SongsList.SongItem item = list.xtabs()._songsList.getItem(0);
		assertEquals("Demo Song", item._title);
		assertEquals("GuitarTabsX", item._artist);
		assertEquals(demo.getAbsolutePath(), item._path);
	}

	@Test
	public void newButtonOpensTheEditorOnANewSongUntilAFreeUserHasFiveSongs() throws Exception {
		TabSelectActivity list = Screen.songList(1);
		XtabsView view = list.xtabs();
		Screen.tap(view, view._newButton._rect);
		GuitarTabsActivity editor = Screen.started(list, GuitarTabsActivity.class);
		assertTrue(editor.getIntent().getBooleanExtra(GuitarTabsActivity.NEW_XTAB, false));
		assertTrue(editor.tabsView().song().isEmpty());

		File demo = new File(list.getExternalFilesDir(null), SongWriter.FOLDER + "/demo_song");
		// The demo song plus copies for i = 1 to 4 makes five files, the count at which the limit
		// dialog is expected instead of the editor.
		for (int i = 1; i < 5; i++) Files.copy(demo.toPath(), new File(demo.getParent(), "copy" + i + ".xtab").toPath());
		list.loadItems();
		// The count is polled rather than read once, so the second tap waits for the reloaded
		// list.
		assertTrue(Screen.waitFor(() -> view.getSongsCount() == 5));
		Screen.tap(view, view._newButton._rect);
		// At the limit no activity is started, and the refusal shows as the latest dialog instead.
		assertEquals(null, shadowOf(list).getNextStartedActivity());
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) prompt.findViewById(R.id.info_text1)).getText().toString().contains("limited to 5 songs"));
	}

	@Test
	public void menuButtonOpensTheListMenu() {
		TabSelectActivity list = Screen.songList(1);
		XtabsView view = list.xtabs();
		Screen.tap(view, view._menuButton._rect);
		assertTrue(view._menuVisible);
	}

	@Test
	public void serverButtonOpensTheSongLibrary() {
		TabSelectActivity list = Screen.songList(1);
		XtabsView view = list.xtabs();
		Screen.tap(view, view._serverButton._rect);
		Screen.started(list, BrowsActivity.class);
	}
}
