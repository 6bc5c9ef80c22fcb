package ray.movie;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.MovieServer;

/**
 * Runs the stand-in in stubs/ around a test class. Its feed: 霸王别姬, 肖申克的救赎 (no region, so a
 * short record that WeeklyMovies skips), 阿甘正传, 这个杀手不太冷.
 */
public abstract class StandInTest {
	/**
	 * This is one server per test class, on a fixed port.
	 */
	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = MovieServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/** Lets a screen's download thread finish and its message reach the UI thread. */
	static void waitUntilGone(View view) throws InterruptedException {
		// This waits at most 200 × 50 ms = 10 s. Each idle() runs the messages queued on the main
		// looper by then.
		for (int i = 0; i < 200 && view.getVisibility() != View.GONE; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// This fails the test when the wait runs out.
		assertEquals(View.GONE, view.getVisibility());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps Share and gives the text of the ACTION_SEND intent in the chooser it starts. */
	static String sharedText(Activity activity) {
		activity.findViewById(R.id.send).performClick();
		// The intent started is a chooser; the ACTION_SEND intent is carried inside it.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}
}
