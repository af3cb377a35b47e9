package com.velmevel.guitartabs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

/** Drives the app's screens as a user would: touches, and waiting for the app's own timers. */
final class Screen {

	private Screen() {
	}

	static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Starts the song list and waits until it lists count songs. */
	static TabSelectActivity songList(int count) {
		mountStorage();
		TabSelectActivity list = Robolectric.buildActivity(TabSelectActivity.class).setup().get();
		if (!waitFor(() -> list.xtabs().getSongsCount() == count))
			throw new AssertionError("songs listed: " + list.xtabs().getSongsCount());
		return list;
	}

	/** Brings up the activity that the given one started, as Android would. */
	static <T extends Activity> T started(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("started: " + intent);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Taps a song row of the list: on its title, or on its menu dots at the right. */
	static void tapSong(TabSelectActivity list, int index, boolean menu) {
		SongsList songs = list.xtabs()._songsList;
		Rect b = songs._bounds;
		float y = b.top + songs._itemHeight * index + songs._itemHeight / 2f - songs._scrollY;
		tap(list.xtabs(), menu ? b.right - 4 : b.centerX(), y);
	}

	/** Opens a song of the list in the editor by tapping it. */
	static GuitarTabsActivity editor(TabSelectActivity list, int index) {
		tapSong(list, index, false);
		GuitarTabsActivity editor = started(list, GuitarTabsActivity.class);
		idle(300);
		return editor;
	}

	/** Taps the text of a header button of the editor, where it takes touches. */
	static void tapText(TabsView tabs, TabsButton button) {
		draw(tabs);
		tap(tabs, (button._textPosX + button._textEndPosX) / 2f, button._rect.exactCenterY() - tabs._scrollY);
	}

	static void tap(View view, Rect r, int scrollY) {
		tap(view, r.exactCenterX(), r.exactCenterY() - scrollY);
	}

	/** Runs the main looper until the condition holds, letting the app's timer threads run. */
	static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return condition.getAsBoolean();
	}

	static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void touch(View view, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws the view as the screen shows it before it is touched (the buttons learn their text spans). */
	static void draw(View view) {
		if (view.getWidth() <= 0 || view.getHeight() <= 0) return;
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static void tap(View view, float x, float y) {
		draw(view);
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}
}
