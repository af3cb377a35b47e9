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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

/** Drives the app's screens as a user would: touches, and waiting for the app's own timers. */
final class Screen {

	private Screen() {
	}

	/**
	 * Each test has storage folders of its own, and FileProvider keeps the roots of the first test
	 * that used it in a static cache: that cache is emptied here.
	 */
	static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		((java.util.Map<?, ?>) staticField(androidx.core.content.FileProvider.class, "sCache")).clear();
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
		return launched(from, type).get();
	}

	static <T extends Activity> ActivityController<T> launched(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("started: " + intent);
		return Robolectric.buildActivity(type, intent).setup();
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

	static void tapText(TabsView tabs, GuitarBtn button) {
		draw(tabs);
		tap(tabs, (button._textPosX + button._textEndPosX) / 2f, button._rect.exactCenterY() - tabs._scrollY);
	}

	/** Taps the item of a drawn list menu (the song list's or the editor's) with the given name. */
	static void tapMenuItem(View view, Menu menu, String name) {
		draw(view);
		for (int i = 0; i < menu.getVisibleItemsCount(); i++) {
			if (name.equals(menu.getVisibleItem(i)._name)) {
				tap(view, menu._bounds.exactCenterX(), menu._bounds.top + menu._itemHeight * i + menu._itemHeight / 2f - menu._scrollY);
				return;
			}
		}
		throw new AssertionError("no menu item " + name);
	}

	/** Taps an item of the editor's top bar (MenuBar.MENU_BACK, MENU_SAVE, MENU_MORE). */
	static void tapMenuBar(GuitarTabsActivity editor, int id) {
		TabsMenuBarView bar = editor.menuView();
		Object menu = field(bar, "_menu");
		Rect bounds = (Rect) field(menu, "_bounds");
		int left = bounds.left;
		for (Object o : (Object[]) field(menu, "_items")) {
			MenuBar.MenuBarItem item = (MenuBar.MenuBarItem) o;
			if (item._id == id && !item._isSpace) {
				tap(bar, left + item._width / 2f, bounds.exactCenterY());
				return;
			}
			left += item._width;
		}
		throw new AssertionError("no bar item " + id);
	}

	/** Opens the editor's menu and taps one of its items. */
	static void editorMenu(GuitarTabsActivity editor, String name) {
		tapMenuBar(editor, MenuBar.MENU_MORE);
		tapMenuItem(editor.tabsView(), editor.tabsView()._menu, name);
	}

	/** Opens the song list's menu and taps one of its items. */
	static void listMenu(TabSelectActivity list, String name) {
		XtabsView view = list.xtabs();
		tap(view, view._menuButton._rect);
		tapMenuItem(view, view._menu, name);
	}

	private static Object field(Object owner, String name) {
		return field(owner.getClass(), owner, name);
	}

	private static Object staticField(Class<?> type, String name) {
		return field(type, null, name);
	}

	private static Object field(Class<?> type, Object owner, String name) {
		try {
			java.lang.reflect.Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void tap(View view, Rect r) {
		tap(view, r.exactCenterX(), r.exactCenterY());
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

	/** Drags a finger down the view by dy pixels, scrolling its content back towards the top. */
	static void dragDown(View view, float x, float y, float dy) {
		long t = SystemClock.uptimeMillis();
		int steps = 10;
		for (int i = 0; i <= steps + 1; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i > steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + 20L * i, action, x, y + dy * Math.min(i, steps) / steps, 0);
			view.dispatchTouchEvent(e);
			e.recycle();
		}
		idle(500);
	}

	static void tap(View view, float x, float y) {
		draw(view);
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}
}
