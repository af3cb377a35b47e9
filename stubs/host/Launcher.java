/*
 * Stand-in for the device's home screen and touch screen: starts the app under Robolectric, the host
 * of its Android code here, as tapping its icon would (the manifest's MAIN/LAUNCHER activity), lets
 * the main looper run the app's timers, follows the activities the app starts, taps where
 * -Dlauncher.taps asks ("x,y;x,y" in screen pixels, one tap every -Dlauncher.seconds), and writes
 * what the screen shows to target/screen.png, drawn with native graphics.
 * Started by the README's start command.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

	private Activity _activity;

	@Test
	public void launch() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo home = context.getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(context, home.activityInfo.name);
		start(main);
		long seconds = Long.getLong("launcher.seconds", 3);
		run(seconds);
		for (String tap : System.getProperty("launcher.taps", "").split(";")) {
			if (tap.isEmpty()) continue;
			String[] xy = tap.split(",");
			View screen = _activity.getWindow().getDecorView();
			touch(screen, MotionEvent.ACTION_DOWN, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
			touch(screen, MotionEvent.ACTION_UP, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
			run(seconds);
		}
		View screen = _activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath() + " (" + _activity.getClass().getSimpleName() + ")");
	}

	private void start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		_activity = Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main looper in real time, and brings up each activity of the app that is started. */
	private void run(long seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(_activity).getNextStartedActivity();
			if (next != null && next.getComponent() != null && _activity.getPackageName().equals(next.getComponent().getPackageName())) {
				start(next);
			}
			Thread.sleep(20);
		}
	}

	private static void touch(View view, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
