/*
 * Plays songs in the editor with the audio device writing to a WAV file, then measures that file
 * to check how long playback ran and that each bar made sound. setUp points host.AudioDevice at a
 * fresh temp file through a system property before any editor starts. played() reads the left
 * channel back, and rms gives the loudness of a stretch of it. The tests cover the demo song with
 * its repeat, a tie at the end of a repeated bar, and stopping playback early.
 */
package com.velmevel.guitartabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velmevel.guitartabs.save.SongWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * Frames per second of the written WAV; every bar length in the tests is counted in frames
	 * from it.
	 */
	private static final int RATE = 32000;
	private File _wav;

	@Before
	public void setUp() throws Exception {
		_wav = File.createTempFile("play", ".wav");
		// Setting the property before each test gives every test its own file.
		System.setProperty(host.AudioDevice.WAV_PROPERTY, _wav.getPath());
	}

	/** The left channel of what the device played. */
	private short[] played() throws Exception {
		// Skips the 44-byte WAV header and reads 16-bit little-endian samples. Each frame is 4
		// bytes for two channels, so the left sample of frame i sits at 44 + 4i; for example, a
		// 100-byte file holds (100-44)/4 = 14 frames.
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(_wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		short[] left = new short[(b.limit() - 44) / 4];
		for (int i = 0; i < left.length; i++) left[i] = b.getShort(44 + 4 * i);
		return left;
	}

	/**
	 * Root mean square of len samples from index from; squaring in double keeps 16-bit values from
	 * overflowing. The caller keeps from+len within the array.
	 */
	private static double rms(short[] s, int from, int len) {
		double sum = 0;
		for (int i = from; i < from + len; i++) sum += (double) s[i] * s[i];
		return Math.sqrt(sum / len);
	}

	@Test
	public void playWritesEveryBarAtTheSongTempoWithTheRepeatTwice() throws Exception {
		TabsView tabs = Screen.editor(Screen.songList(1), 0).tabsView();
		Screen.tap(tabs, tabs._playButton._rect);
		assertTrue(Screen.waitFor(() -> !tabs._isPlaying));
		assertEquals(0, tabs._playButton._state);
		short[] audio = played();
		// 100 bpm, four quarters a bar: 2.4 s; bars 1 2 3 2 3 4 with the repeat
		int bar = RATE * 60 / 100 * 4;
		assertTrue("frames " + audio.length, audio.length >= 6 * bar && audio.length < 6 * bar + RATE / 2);
		for (int i = 0; i < 6; i++)
			assertTrue("bar " + i, rms(audio, i * bar + 100, bar / 2) > 300);
	}

	@Test
	public void aTieIntoTheEndOfARepeatDoesNotSilenceTheRepeatedPass() throws Exception {
		TabSelectActivity list = Screen.songList(1);
		// A quarter note at fret 5 on string 1; the %s slot adds attributes to the cvant element,
		// used below to tie the last note of the repeat-end bar.
		String note = "<note cvanttime=\"4\"><cvant cvanttime=\"4\"%s><string1 pos=\"5\"/></cvant></note>";
		String three = String.format(note, "") + String.format(note, "") + String.format(note, "");
		String song = "<song title=\"Tie\" artist=\"A\" bpm=\"120\">"
				+ "<takt metrics=\"4_4\" srpt=\"1\">" + three + String.format(note, "") + "</takt>"
				+ "<takt metrics=\"4_4\" erpt=\"1\">" + three + String.format(note, " tie=\"1\"") + "</takt>"
				+ "<takt metrics=\"4_4\">" + three + String.format(note, "") + "</takt></song>";
		Files.write(new File(FilesTest.folder(list), "tie.xtab").toPath(), song.getBytes("UTF-8"));
		list.loadItems();
		assertTrue(Screen.waitFor(() -> list.xtabs().getSongsCount() == 2));
		TabsView tabs = Screen.editor(list, 1).tabsView();
		Screen.tap(tabs, tabs._playButton._rect);
		assertTrue(Screen.waitFor(() -> !tabs._isPlaying));
		short[] audio = played();
		// bars 1 2 1 2 3 at 2 s a bar
		int bar = RATE * 2;
		assertTrue("frames " + audio.length, audio.length >= 5 * bar);
		for (int i = 0; i < 5; i++)
			assertTrue("bar " + i, rms(audio, i * bar + bar / 2, bar / 2) > 150);
	}

	@Test
	public void stopEndsPlaying() throws Exception {
		TabSelectActivity list = Screen.songList(1);
		StringBuilder song = new StringBuilder("<song title=\"Long\" artist=\"A\" bpm=\"50\">");
		// 40 bars at 50 bpm last 40*4*1.2 = 192 s, so playback is still running when the second
		// tap stops it.
		for (int i = 0; i < 40; i++)
			song.append("<takt metrics=\"4_4\"><note cvanttime=\"4\"><cvant cvanttime=\"4\"><string6 pos=\"0\"/></cvant></note></takt>");
		File dir = new File(list.getExternalFilesDir(null), SongWriter.FOLDER);
		Files.write(new File(dir, "long.xtab").toPath(), (song + "</song>").getBytes("UTF-8"));
		list.loadItems();
		assertTrue(Screen.waitFor(() -> list.xtabs().getSongsCount() == 2));
		TabsView tabs = Screen.editor(list, 1).tabsView();
		assertEquals("Long", tabs.song().getTitle());
		Screen.tap(tabs, tabs._playButton._rect);
		Screen.tap(tabs, tabs._playButton._rect);
		assertEquals(0, tabs._playButton._state);
		assertTrue(Screen.waitFor(() -> tabs._soundPlayer != null && !tabs._soundPlayer.isPlaying()));
		Screen.idle(500);
		// The frame count must not change over half a second after the stop, and it must be under
		// 20 s (640000 frames) of the 192 s song.
		long length = played().length;
		Screen.idle(500);
		assertEquals(length, played().length);
		assertTrue("frames " + length, length < 20 * RATE);
	}
}
