package com.velmevel.guitartabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velmevel.guitartabs.save.SongWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SongListTest {

	@Before
	public void setUp() {
		Screen.mountStorage();
	}

	@Test
	public void firstStartCopiesTheDemoSongAndListsIt() {
		TabSelectActivity activity = Robolectric.buildActivity(TabSelectActivity.class).setup().get();
		File demo = new File(activity.getExternalFilesDir(null), SongWriter.FOLDER + "/demo_song");
		assertTrue(demo.isFile());
		XtabsView list = activity.xtabs();
		assertTrue(Screen.waitFor(() -> list.getSongsCount() == 1));
		SongsList.SongItem item = list._songsList.getItem(0);
		assertEquals("Demo Song", item._title);
		assertEquals("GuitarTabsX", item._artist);
		assertEquals(demo.getAbsolutePath(), item._path);
	}
}
