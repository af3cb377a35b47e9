/*
 * Exports a song to PDF from the editor's menu, first as a free user and then as a paid one. The
 * test writes a 24-bar song into the list's folder, reloads the list so the song becomes its
 * second row, and opens that row in the editor. A free export may only show the upgrade dialog and
 * must create no output folder. After Billing.setPaid, a freshly opened editor must write exactly
 * one PDF of at least two pages and offer to view it.
 */
package com.velmevel.guitartabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velmevel.guitartabs.save.SongWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PdfTest {

	@Test
	public void pdfExportWritesThePagesOfTheSongForProUsersAndAsksFreeUsersToUpgrade() throws Exception {
		// The list starts with one song; the written file makes two, which is why the wait below
		// is for a count of 2 and the editor opens index 1.
		TabSelectActivity list = Screen.songList(1);
		StringBuilder song = new StringBuilder("<song title=\"Many Bars\" artist=\"Band\" bpm=\"120\">");
		// Each of the 24 bars holds one quarter note on string 2 at fret i, so the song fills more
		// than one page.
		for (int i = 0; i < 24; i++)
			song.append("<takt metrics=\"4_4\"><note cvanttime=\"4\"><cvant cvanttime=\"4\"><string2 pos=\"" + i + "\"/></cvant></note></takt>");
		File folder = FilesTest.folder(list);
		Files.write(new File(folder, "many.xtab").toPath(), (song + "</song>").getBytes(StandardCharsets.UTF_8));
		list.loadItems();
		assertTrue(Screen.waitFor(() -> list.xtabs().getSongsCount() == 2));

		GuitarTabsActivity editor = Screen.editor(list, 1);
		Screen.editorMenu(editor, "Export to PDF");
		assertTrue(ShadowDialog.getLatestDialog() instanceof GoProDialog);
		// File.list returns null when the folder does not exist, so null means the free export
		// created no "exported_pdf" folder at all.
		assertEquals(null, new File(folder, "exported_pdf").list());

		Billing.setPaid(list);
		editor = Screen.editor(list, 1);
		Screen.editorMenu(editor, "Export to PDF");
		File[] pdfs = new File(folder, "exported_pdf").listFiles();
		assertEquals(1, pdfs.length);
		// ISO-8859-1 maps each byte to exactly one char, so binary streams inside the PDF cannot
		// upset the decoding, and the header and dictionaries stay readable for the regex.
		String pdf = new String(Files.readAllBytes(pdfs[0].toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(pdf.startsWith("%PDF-"));
		Matcher count = Pattern.compile("/Count (\\d+)").matcher(pdf);
		assertTrue(count.find());
		// /Count in the page tree gives the total number of pages; the whole PDF text is the
		// failure message.
		assertTrue(pdf, Integer.parseInt(count.group(1)) >= 2);

		ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
		Intent view = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertTrue(view.getData().getPath().endsWith(pdfs[0].getName()));
	}
}
