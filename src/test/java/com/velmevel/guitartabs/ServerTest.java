/*
 * Runs a local song server for the whole class and checks both directions between it and the app.
 * Sending a song from the list uploads it, so the library page lists it and its file appears in
 * the server's folder. A library link opened in the app's browser screen hands the song to the
 * editor, which downloads and opens it. The port and the library page address come from system
 * properties, and library() fetches that page for both tests.
 */
package com.velmevel.guitartabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	private static HttpServer _server;
	private static File _songs;

	@BeforeClass
	public static void startServer() throws Exception {
		_songs = Files.createTempDirectory("songs").toFile();
		// One server on a fresh temp folder serves every test of the class; stopServer ends it
		// with no delay.
		_server = host.SongServer.start(Integer.getInteger("song.server.port"), _songs);
	}

	@AfterClass
	public static void stopServer() {
		_server.stop(0);
	}

	private static String library() throws Exception {
		// The page is fetched again on every call, so waitFor can poll it until an upload shows.
		try (InputStream in = new URL(System.getProperty("server.library.url")).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void aSongSentFromTheListIsOnTheLibraryPage() throws Exception {
		TabSelectActivity list = Screen.songList(1);
		Screen.tapSong(list, 0, true);
		assertEquals(View.VISIBLE, list.popupMenu().getVisibility());
		list.sendButton().performClick();
		ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.op_options);
		// Item 0 of the send options uploads the song. The upload lands later, so the page is
		// polled, and a failed read counts as not there yet.
		shadowOf(options).performItemClick(0);
		assertTrue(Screen.waitFor(() -> {
			try {
				return library().contains("Demo Song - GuitarTabsX");
			} catch (Exception e) {
				return false;
			}
		}));
		assertTrue(new File(_songs, "GuitarTabsX/Demo Song.xtab").isFile());
	}

	@Test
	public void aLibraryLinkOpensInTheEditorWhichDownloadsTheSong() throws Exception {
		// The song is written straight into a "Band" folder under the server's files, so the
		// library page links to it.
		File dir = new File(_songs, "Band");
		dir.mkdirs();
		FilesTest.writeSong(new File(dir, "Web Song.xtab"), "Web Song", "Band");
		TabSelectActivity list = Screen.songList(1);
		Screen.tap(list.xtabs(), list.xtabs()._serverButton._rect);
		BrowsActivity browser = Screen.started(list, BrowsActivity.class);
		WebView web = browser.web();
		assertEquals(System.getProperty("server.library.url"), shadowOf(web).getLastLoadedUrl());
		assertFalse("scripts of the cleartext page stay off", web.getSettings().getJavaScriptEnabled());
		// With (?s) the greedy leading .* keeps the last /xtabs/Band/ link on the page; if nothing
		// matches, replaceAll returns the page unchanged.
		String link = library().replaceAll("(?s).*href=\"/xtabs/(Band/[^\"]*)\".*", "$1");
		// true means the browser screen handles the link itself instead of letting the WebView
		// load it, and it starts the editor.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, System.getProperty("server.library.url") + link));
		GuitarTabsActivity editor = Screen.started(browser, GuitarTabsActivity.class);
		assertTrue(Screen.waitFor(() -> "Web Song".equals(editor.tabsView().song().getTitle())));
		// Checking a value inside the first chord shows the song's content was read, not just its
		// title.
		assertEquals(3, editor.tabsView().song().getTakt(0).getBaseNote(0).getCvant(0).getStringPragche(1));
	}
}
