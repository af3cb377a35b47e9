/*
 * Robolectric tests of how songs are read, saved, listed, opened and exported in the app's
 * external songs folder. The helpers write a one-bar xtab song as XML, read the entry names of a
 * zip, and follow a share chooser to the file it offers. The tests check the list order, the demo
 * song's bars, which links open in the editor, that a save reopens with the same content and that
 * a failed save is reported, the archive and web-page zips, that MIDI and HTML exports are gated
 * on the paid flag, and MIDI delta times after a long rest.
 */
package com.velmevel.guitartabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velmevel.guitartabs.load.SongLoader;
import com.velmevel.guitartabs.save.SongWriter;
import com.velmevel.guitartabs.tabs.Cvant;
import com.velmevel.guitartabs.tabs.Song;
import com.velmevel.guitartabs.tabs.Takt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	static File folder(Context context) {
		// Songs live in SongWriter.FOLDER under the app's external files directory. Export
		// subfolders such as exported_zip sit below it.
		return new File(context.getExternalFilesDir(null), SongWriter.FOLDER);
	}

	/** A one-bar song, fret 3 on the high string. */
	static void writeSong(File file, String title, String artist) throws Exception {
		// Title and artist are pasted into attributes unescaped, so test values must hold no
		// quotes, '<' or '&'.
		String xml = "<song title=\"" + title + "\" artist=\"" + artist + "\" bpm=\"90\"><takt metrics=\"4_4\">"
				+ "<note cvanttime=\"4\"><cvant cvanttime=\"4\"><string1 pos=\"3\"/></cvant></note></takt></song>";
		Files.write(file.toPath(), xml.getBytes("UTF-8"));
	}

	static void writeSong(Context context, String file, String title, String artist) throws Exception {
		writeSong(new File(folder(context), file), title, artist);
	}

	private static List<String> zipEntries(File zip) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			// getNextEntry returns null after the last entry, which ends the loop.
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
		}
		return names;
	}

	/** The file that a chooser started by the activity offers to send. */
	private static File offered(android.app.Activity from, String folder) {
		// The activity starts a chooser that wraps a SEND intent. Its stream URI must come from
		// the app's provider authority, and its last segment names the file inside the given
		// export subfolder.
		Intent chooser = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.velmevel.guitartabs.provider", uri.getAuthority());
		File file = new File(new File(folder(from), folder), uri.getLastPathSegment());
		assertTrue(file.getPath(), file.isFile());
		return file;
	}

	@Test
	public void theListShowsEverySongWithItsTitleAndArtistSorted() throws Exception {
		TabSelectActivity list = Screen.songList(1);
		writeSong(list, "one.xtab", "beta", "Zed");
		writeSong(list, "two.xtab", "Alpha", "Yan");
		writeSong(list, "three.xtab", "Beta", "Ann");
		list.loadItems();
		// After the sleep the count still shows only the demo song, because the new list is handed
		// to the UI thread. waitFor then polls until all four are listed.
		Thread.sleep(1500);
		assertEquals("the list is reloaded on the UI thread", 1, list.xtabs().getSongsCount());
		assertTrue(Screen.waitFor(() -> list.xtabs().getSongsCount() == 4));
		// Beta and beta sit together ahead of Demo, so titles compare without regard to case. The
		// two Beta entries then come in the order Ann, Zed.
		String[] expected = {"Alpha Yan", "Beta Ann", "beta Zed", "Demo Song GuitarTabsX"};
		for (int i = 0; i < 4; i++) {
			SongsList.SongItem item = list.xtabs()._songsList.getItem(i);
			assertEquals(expected[i], item._title + " " + item._artist);
		}
	}

	@Test
	public void tappingASongOpensItWithItsBars() {
		Song song = Screen.editor(Screen.songList(1), 0).tabsView().song();
		assertEquals("Demo Song", song.getTitle());
		assertEquals(100.0, song.getBPM(), 0.0);
		// The demo has four bars, with a repeat running from bar 1 to the end of bar 2.
		assertEquals(4, song.getTaktsCount());
		assertTrue(song.getTakt(1).isStartRepeat());
		assertTrue(song.getTakt(2).isEndRepeat());
		assertEquals(0, song.getTakt(0).getBaseNote(0).getCvant(0).getStringPragche(6));
		assertEquals(2, song.getTakt(0).getBaseNote(0).getCvant(1).getStringPragche(4));
	}

	@Test
	public void typelessLinksToXtabFilesOpenInTheEditor() throws Exception {
		TabSelectActivity list = Screen.songList(1);
		File file = File.createTempFile("song", ".xtab");
		file.deleteOnExit();
		writeSong(file, "Linked Song", "Band");
		File dotted = new File(folder(list), "linked.xtab");
		android.content.pm.ActivityInfo editor = null;
		// A web link, a file URI outside the songs folder and one inside it must each resolve to
		// exactly one activity, the editor.
		for (String link : new String[] {"http://songs.example/tabs/x.xtab", Uri.fromFile(file).toString(), Uri.fromFile(dotted).toString()}) {
			List<android.content.pm.ResolveInfo> found = list.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0);
			assertEquals(link, 1, found.size());
			editor = found.get(0).activityInfo;
			assertEquals(GuitarTabsActivity.class.getName(), editor.name);
		}
		// Opening the temp file with the resolved editor loads the song written there.
		Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClassName(editor.packageName, editor.name);
		assertEquals("Linked Song", Robolectric.buildActivity(GuitarTabsActivity.class, open).setup().get().tabsView().song().getTitle());
	}

	@Test
	public void saveWritesAnXtabThatReopensWithTheSameContent() throws Exception {
		TabSelectActivity list = Screen.songList(1);
		GuitarTabsActivity editor = Screen.editor(list, 0);
		Song song = editor.tabsView().song();
		// Changes the tuning, the tempo and each effect kind stored on a cvant, and marks the song
		// edited so the save writes it.
		song.setTunning(1);
		song.setBPM(132);
		Cvant c = song.getTakt(3).getBaseNote(0).getCvant(0);
		c.setPM(true);
		c.setBendUp(2);
		c.setVibrato(true);
		c.setTie(true);
		song.getTakt(3).getBaseNote(1).getCvant(0).setSlideUp(3);
		song.getTakt(3).setEndRepeat(true);
		song.setEdited(true);
		Screen.tapMenuBar(editor, MenuBar.MENU_SAVE);
		// A successful save clears the edited flag.
		assertTrue(!song.isEdited());

		// The saved file name joins artist and title, with underscores in place of spaces.
		File saved = new File(folder(list), "GuitarTabsX_Demo_Song.xtab");
		Song back = SongLoader.parse(new FileInputStream(saved));
		assertEquals("Demo Song", back.getTitle());
		assertEquals("GuitarTabsX", back.getArtist());
		assertEquals("GuitarTabsX", back.getTabAuthor());
		assertEquals(132.0, back.getBPM(), 0.0);
		assertEquals(1, back.getTunning());
		assertEquals(4, back.getTaktsCount());
		// Every bar and cvant is compared between the song in memory and the reparsed file, repeat
		// marks and effects included.
		for (int t = 0; t < 4; t++) {
			Takt a = song.getTakt(t), b = back.getTakt(t);
			assertEquals(a.isStartRepeat(), b.isStartRepeat());
			assertEquals(a.isEndRepeat(), b.isEndRepeat());
			for (int n = 0; n < a.getBaseNotesCount(); n++)
				for (int i = 0; i < a.getBaseNote(n).getCvantsCount(); i++) {
					Cvant x = a.getBaseNote(n).getCvant(i), y = b.getBaseNote(n).getCvant(i);
					assertTrue(x.isSameValue(y));
					assertEquals(x.isPM(), y.isPM());
					assertEquals(x.getBendUp(), y.getBendUp());
					assertEquals(x.isVibrato(), y.isVibrato());
					assertEquals(x.isTie(), y.isTie());
					assertEquals(x.getSlideUp(), y.getSlideUp());
				}
		}
		list.loadItems();
		assertTrue(Screen.waitFor(() -> list.xtabs().getSongsCount() == 2));
	}

	@Test
	public void aSaveThatCannotWriteTheFileSaysSoAndKeepsTheSongEdited() throws Exception {
		TabSelectActivity list = Screen.songList(1);
		GuitarTabsActivity editor = Screen.editor(list, 0);
		// A directory with a child now sits at the save path, so writing the song file fails. The
		// test expects the error toast and the edited flag to stay set.
		new File(folder(list), "GuitarTabsX_Demo_Song.xtab/taken").mkdirs();
		editor.tabsView().song().setEdited(true);
		Screen.tapMenuBar(editor, MenuBar.MENU_SAVE);
		assertEquals("Song was not saved", ShadowToast.getTextOfLatestToast());
		assertTrue(editor.tabsView().song().isEdited());
	}

	@Test
	public void archiveAllTabsWritesTheZipOfTheSongsAndOffersIt() throws Exception {
		TabSelectActivity list = Screen.songList(1);
		writeSong(list, "one.xtab", "One", "Band");
		writeSong(list, "two.xtab", "Two", "Band");
		Screen.listMenu(list, "Archive all tabs");
		// Entry order in the zip is not fixed, so the names are sorted before they are compared.
		assertEquals(Arrays.asList("one.xtab", "two.xtab"), zipEntries(offered(list, "exported_zip")).stream().sorted().collect(Collectors.toList()));
	}

	@Test
	public void exportAllAsWebPageWritesTheWebPageZip() throws Exception {
		TabSelectActivity list = Screen.songList(1);
		writeSong(list, "acdc.xtab", "Back", "AC/DC");
		list.loadItems();
		assertTrue(Screen.waitFor(() -> list.xtabs().getSongsCount() == 2));
		Screen.listMenu(list, "Export all as web page");
		List<String> names = zipEntries(offered(list, "exported_zip"));
		assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith(".html")));
		// The slash in the artist becomes an underscore in the page's entry name under tabs/.
		assertTrue(names.toString(), names.contains("tabs/AC_DC_Back.html"));
	}

	@Test
	public void aWebPageZipThatCannotBeOpenedIsNotOffered() throws Exception {
		TabSelectActivity list = Screen.songList(1);
		// A non-empty directory in place of the zip makes the export fail. After waiting, no
		// chooser may have been started.
		new File(folder(list), "exported_zip/songsAsWebPage.zip/taken").mkdirs();
		Screen.listMenu(list, "Export all as web page");
		Screen.idle(2000);
		assertEquals(null, shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void midiAndHtmlExportsAreWrittenForProUsersAndFreeUsersAreAskedToUpgrade() throws Exception {
		TabSelectActivity list = Screen.songList(1);
		GuitarTabsActivity editor = Screen.editor(list, 0);
		// Without the paid flag the export shows GoProDialog and writes nothing, so list() on the
		// missing folder returns null.
		Screen.editorMenu(editor, "Export to MIDI");
		assertTrue(ShadowDialog.getLatestDialog() instanceof GoProDialog);
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals(null, new File(folder(list), "exported_midi").list());

		// After the paid flag is stored, a new editor is started and the export writes one MIDI
		// file.
		Billing.setPaid(list);
		editor = Screen.editor(list, 0);
		Screen.editorMenu(editor, "Export to MIDI");
		Dialog open = ShadowDialog.getLatestDialog();
		open.findViewById(R.id.okBtn).performClick();
		Intent view = shadowOf(editor).getNextStartedActivity();
		assertEquals("audio/midi", view.getType());
		File[] midi = new File(folder(list), "exported_midi").listFiles();
		assertEquals(1, midi.length);
		// A MIDI file begins with its header chunk tag, checked as ASCII.
		assertEquals("MThd", new String(Files.readAllBytes(midi[0].toPath()), 0, 4, "US-ASCII"));

		Screen.editorMenu(editor, "Export to HTML");
		ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
		assertEquals("text/html", shadowOf(editor).getNextStartedActivity().getType());
		File[] html = new File(folder(list), "exported_html").listFiles((d, n) -> n.endsWith(".html"));
		assertNotNull(html);
		assertTrue(new String(Files.readAllBytes(html[0].toPath()), "UTF-8").contains("Demo Song"));
	}

	@Test
	public void midiExportTimesANoteAfterALongRest() throws Exception {
		TabSelectActivity list = Screen.songList(1);
		StringBuilder xml = new StringBuilder("<song title=\"Rest\" bpm=\"120\">");
		// 44 bars with a note only in the first and the last, so 42 empty bars lie between them.
		for (int t = 0; t < 44; t++) {
			xml.append("<takt metrics=\"4_4\">");
			if (t == 0 || t == 43) xml.append("<note cvanttime=\"4\"><cvant cvanttime=\"4\"><string1 pos=\"0\"/></cvant></note>");
			xml.append("</takt>");
		}
		Song song = SongLoader.parse(new java.io.ByteArrayInputStream((xml + "</song>").getBytes("UTF-8")));
		byte[] midi = Files.readAllBytes(new File(com.velmevel.guitartabs.midi.Midi.export(list, song)).toPath());
		List<Integer> noteOns = new ArrayList<>();
		// Skips the 14-byte header chunk and the 8-byte track chunk header, so reading starts at
		// the first event of the single track.
		int[] pos = {22};
		long tick = 0;
		while (pos[0] < midi.length) {
			tick += varLen(midi, pos);
			// Each event is read with its own status byte, and ticks add up the delta times.
			int status = midi[pos[0]++] & 0xFF;
			// A meta event has a type byte, then a variable-length size and its data, all skipped.
			if (status == 0xFF) {
				pos[0]++;
				int length = varLen(midi, pos);
				pos[0] += length;
			} else if ((status & 0xF0) == 0xC0 || (status & 0xF0) == 0xD0) {
				pos[0]++;
			} else {
				// A note-on with velocity 0 counts as a note-off, so only non-zero velocities are
				// recorded.
				if ((status & 0xF0) == 0x90 && midi[pos[0] + 1] != 0) noteOns.add((int) tick);
				pos[0] += 2;
			}
		}
		assertEquals(2, noteOns.size());
		// Bytes 18 to 21 hold the big-endian track length, which must cover everything after the
		// 22 bytes skipped above.
		assertEquals(midi.length - 22, java.nio.ByteBuffer.wrap(midi, 18, 4).getInt());
		// The track ends with the meta bytes FF 2F 00, so 2F is the second-to-last byte.
		assertEquals("end of track", 0x2F, midi[midi.length - 2]);
		// 43 bars of four quarters at 96 ticks: the note-off at 96 leaves a delta of 16416
		assertEquals(43 * 384, noteOns.get(1) - noteOns.get(0));
	}

	/**
	 * Reads a variable-length number of 7 bits per byte, most significant first, going on while
	 * the high bit is set. For example, 0x81 0x00 gives 128. pos is an array so the caller's index
	 * moves forward.
	 */
	private static int varLen(byte[] b, int[] pos) {
		int v = 0;
		int c;
		do {
			c = b[pos[0]++] & 0xFF;
			v = (v << 7) | (c & 0x7F);
		} while ((c & 0x80) != 0);
		return v;
	}
}
