/*
 * Drives the song list and the editor through their dialogs, menus and outgoing intents, checking
 * what each choice changes. The checks cover the song's instrument, tuning and edited state, the
 * theme, the pro flag, deleting and sharing a song file, the rate prompt, and the external pages.
 * Most tests start from Screen.songList, which mounts storage and waits for the list to show its
 * one demo song. They reach the other screens through Screen's taps and Robolectric's queue of
 * started activities.
 */
package com.velmevel.guitartabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.velmevel.guitartabs.theme.Themes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The dialogs and links of both screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Taps the list's new-song button and builds the editor activity that the tap started.
	 */
	private static GuitarTabsActivity newSong(TabSelectActivity list) {
		Screen.tap(list.xtabs(), list.xtabs()._newButton._rect);
		return Screen.started(list, GuitarTabsActivity.class);
	}

	@Test
	public void aNewSongsInstrumentIsChosenAndKeptForTheNextNewSongAndDistortionToggles() {
		TabSelectActivity list = Screen.songList(1);
		Screen.tap(list.xtabs(), list.xtabs()._newButton._rect);
		// Keeping the controller lets the test end this editor's life cycle before it starts the
		// next new song.
		ActivityController<GuitarTabsActivity> editor = Screen.launched(list, GuitarTabsActivity.class);
		TabsView tabs = editor.get().tabsView();
		// Bottom key 0 is the keyboard's close key.
		new Keys(editor.get()).bottom(0);
		Screen.tapText(tabs, tabs._btnGuitar);
		// Item 1 of the instrument dialog must set instrument 1 and label the header "bass tab".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(1, tabs.song().getInstrument());
		assertEquals("bass tab", tabs._btnGuitar._text);
		editor.pause().stop().destroy();

		// The first editor is destroyed, so a second new song with instrument 1 shows the choice
		// is kept for later songs.
		GuitarTabsActivity second = newSong(list);
		TabsView next = second.tabsView();
		assertEquals(1, next.song().getInstrument());
		Keys keys = new Keys(second);
		keys.fret(3, 2);
		keys.bottom(0);
		// Dragging down by half the view's height from near the top scrolls back to the top, where
		// _scrollY must be 0 before the header is tapped.
		Screen.dragDown(next, next.getWidth() / 2f, 10, next.getHeight() / 2f);
		assertEquals(0, next._scrollY);
		// This tap on the same header must turn distortion on and put "dist " before the label.
		Screen.tapText(next, next._btnGuitar);
		assertTrue(next.song()._dist);
		assertEquals("dist bass tab", next._btnGuitar._text);
	}

	@Test
	public void theTuningIsChosenFromTheLeftMarginOfTheFirstRow() {
		TabsView tabs = Screen.editor(Screen.songList(1), 0).tabsView();
		// Middle of the first row: top margin plus song header plus half a bar row, minus the
		// scroll; x is the middle of the left margin.
		float y = tabs._marginY + tabs._songHeaderY + tabs._taktHeight / 2f - tabs._scrollY;
		Screen.tap(tabs, tabs._marginX / 2f, y);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(1, tabs.song().getTunning());
		assertTrue(tabs.song().isEdited());
	}

	@Test
	public void leavingAnEditedSongAsksToSaveItFirst() {
		TabSelectActivity list = Screen.songList(1);
		GuitarTabsActivity editor = Screen.editor(list, 0);
		// A changed tempo with the edited flag set makes back ask first. Save writes the demo
		// song's file and clears the flag, so the second back tap finishes the editor.
		editor.tabsView().song().setBPM(77);
		editor.tabsView().song().setEdited(true);
		Screen.tapMenuBar(editor, MenuBar.MENU_BACK);
		assertFalse(editor.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.saveBtn).performClick();
		assertTrue(new File(FilesTest.folder(list), "GuitarTabsX_Demo_Song.xtab").isFile());
		assertFalse(editor.tabsView().song().isEdited());
		Screen.tapMenuBar(editor, MenuBar.MENU_BACK);
		assertTrue(editor.isFinishing());
	}

	@Test
	public void editorSettingsSwitchTheThemeAndRestartTheScreen() {
		GuitarTabsActivity editor = Screen.editor(Screen.songList(1), 0);
		assertFalse(Themes.isDark);
		Screen.editorMenu(editor, "Settings");
		Dialog settings = ShadowDialog.getLatestDialog();
		((CheckBox) settings.findViewById(R.id.dark_theme)).setChecked(true);
		settings.findViewById(R.id.okBtn).performClick();
		assertTrue(Themes.isDark);
		assertTrue(editor.isFinishing());
		// Finishing the editor starts it again, and the restarted editor must show the same song.
		GuitarTabsActivity again = Screen.started(editor, GuitarTabsActivity.class);
		assertEquals("Demo Song", again.tabsView().song().getTitle());
	}

	@Test
	public void aboutShowsTheAppTextOnBothScreens() {
		TabSelectActivity list = Screen.songList(1);
		Screen.listMenu(list, "About");
		TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.info_text1);
		assertTrue(text.getText().toString().contains("GuitarTabsX"));
		ShadowDialog.getLatestDialog().dismiss();
		GuitarTabsActivity editor = Screen.editor(list, 0);
		Screen.editorMenu(editor, "About");
		// The list's About dialog fills info_text1, and the editor's fills info_text2.
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info_text2)).getText().length() > 0);
	}

	@Test
	public void goProOpensItsDialogAndAnUnpaidUserBuysNothing() {
		GuitarTabsActivity editor = Screen.editor(Screen.songList(1), 0);
		Screen.editorMenu(editor, "Unlock PRO features");
		Dialog pro = ShadowDialog.getLatestDialog();
		assertTrue(pro instanceof GoProDialog);
		// With no purchase made, neither the in-memory pro flag nor the saved preference may turn
		// on.
		pro.findViewById(R.id.buybtn).performClick();
		Screen.idle(300);
		assertFalse(editor._productInfo._isPro);
		assertFalse(editor.getSharedPreferences(BillingActivity.BILING_PREFS_NAME, Context.MODE_PRIVATE).getBoolean(BillingActivity.KEY_PRO, false));
	}

	@Test
	public void aSongIsDeletedFromTheListAfterConfirming() {
		TabSelectActivity list = Screen.songList(1);
		// The path is read before deleting; tapping the row's menu dots opens the popup that holds
		// the delete and send buttons.
		String path = list.xtabs()._songsList.getItem(0)._path;
		Screen.tapSong(list, 0, true);
		list.deleteButton().performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) confirm.findViewById(R.id.info_text1)).getText().toString().contains("deleted"));
		confirm.findViewById(R.id.okBtn).performClick();
		assertFalse(new File(path).exists());
		// After the confirm dialog's OK, the file is gone and the reloaded list shows no songs.
		assertTrue(Screen.waitFor(() -> list.xtabs().getSongsCount() == 0));
	}

	@Test
	public void aSongIsSharedByEmailThroughTheFileProvider() throws Exception {
		TabSelectActivity list = Screen.songList(1);
		Screen.tapSong(list, 0, true);
		list.sendButton().performClick();
		ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.op_options);
		// Item 1 of the send options shares by email; the chooser wraps the ACTION_SEND intent in
		// EXTRA_INTENT. Its stream is a content URI, and reading it through the resolver must
		// return the song file's text.
		shadowOf(options).performItemClick(1);
		Intent chooser = shadowOf(list).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Demo Song", send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		try (InputStream in = list.getContentResolver().openInputStream(uri)) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Demo Song"));
		}
	}

	@Test
	public void listSettingsSwitchTheThemeAndRestartTheList() {
		TabSelectActivity list = Screen.songList(1);
		Screen.listMenu(list, "Settings");
		Dialog settings = ShadowDialog.getLatestDialog();
		((CheckBox) settings.findViewById(R.id.dark_theme)).setChecked(true);
		settings.findViewById(R.id.okBtn).performClick();
		assertTrue(Themes.isDark);
		assertTrue(list.isFinishing());
		assertNotNull(Screen.started(list, TabSelectActivity.class));
	}

	@Test
	public void theRatePromptComesAfterTheTwelfthStart() {
		// This test builds the list activities itself instead of calling songList, so it mounts
		// storage directly.
		Screen.mountStorage();
		// The start count must survive across activities, since each one is destroyed before the
		// next. The eleventh start idles 1.5 s so a delayed prompt would have time to appear.
		for (int i = 1; i <= 11; i++) {
			ActivityController<TabSelectActivity> c = Robolectric.buildActivity(TabSelectActivity.class).setup();
			if (i == 11) Screen.idle(1500);
			c.pause().stop().destroy();
		}
		assertFalse(ShadowDialog.getLatestDialog() instanceof RateDlg);
		Robolectric.buildActivity(TabSelectActivity.class).setup();
		// The twelfth start must show RateDlg within waitFor's 10 seconds.
		assertTrue(Screen.waitFor(() -> ShadowDialog.getLatestDialog() instanceof RateDlg));
	}

	@Test
	public void theTermsAndMigrateLinksOpenTheirPages() {
		TabSelectActivity list = Screen.songList(1);
		Screen.listMenu(list, "Terms & conditions");
		// Each of these list menu items starts an activity whose data is its page address.
		assertEquals("http://productsite.example/termsandconditions/", shadowOf(list).getNextStartedActivity().getDataString());
		Screen.listMenu(list, "My Tabs are GONE");
		assertEquals("https://songvendor.example/guitartabsxmigrate/", shadowOf(list).getNextStartedActivity().getDataString());
	}
}
