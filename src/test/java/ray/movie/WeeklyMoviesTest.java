/*
 * Exercises WeeklyMovies against the feed StandInTest serves. The feed holds four records, and the
 * one without a region is skipped, so the gallery shows 霸王别姬, 阿甘正传 and 这个杀手不太冷 at positions 0 to
 * 2. An optional "position" extra, passed as a string, selects the movie whose details are shown.
 * Each test waits for the progress bar to go before checking.
 */
package ray.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Gallery;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeeklyMoviesTest extends StandInTest {
	private static WeeklyMovies open(Intent intent) throws InterruptedException {
		WeeklyMovies activity = Robolectric.buildActivity(WeeklyMovies.class, intent).setup().get();
		waitUntilGone(activity.findViewById(R.id.ex_progress_bar));
		return activity;
	}

	@Test
	public void opensWithOneGalleryItemPerMovieAndCachesEveryPoster() throws Exception {
		WeeklyMovies activity = open(new Intent());
		Gallery gallery = activity.findViewById(R.id.gallery);
		assertEquals(View.VISIBLE, gallery.getVisibility());
		// Four feed records minus the short one without a region give three items, and each kept
		// movie's poster must be cached under iMovie/cache.
		assertEquals(3, gallery.getAdapter().getCount());
		for (String poster : new String[] {"s1291546.jpg", "s1292720.jpg", "s1295644.jpg"})
			assertTrue(poster, new File(Environment.getExternalStorageDirectory(),
					"iMovie/cache/" + poster).length() > 0);
	}

	@Test
	public void positionExtraSelectsThatMovieAndShowsItsDetails() throws Exception {
		// Position "1" counts over the kept movies only, so it selects 阿甘正传 rather than the
		// skipped second record.
		WeeklyMovies activity = open(new Intent().putExtra("position", "1"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.detail).getVisibility());
		assertEquals("阿甘正传", text(activity, R.id.movie_title));
		assertEquals("评分：9.5", text(activity, R.id.movie_rating));
		assertEquals("导演：罗伯特·泽米吉斯", text(activity, R.id.movie_director));
		assertEquals("主演：汤姆·汉克斯 / 罗宾·怀特", text(activity, R.id.movie_cast));
		assertEquals("地区：美国", text(activity, R.id.movie_region));
	}

	@Test
	public void clickOnItemOpensItsDetail() throws Exception {
		WeeklyMovies activity = open(new Intent());
		Gallery gallery = activity.findViewById(R.id.gallery);
		// getChildAt takes an index among the views on screen, so the first visible position is
		// subtracted from 2 to reach item 2's view. For example, with position 1 first on screen,
		// child 1 is used.
		gallery.performItemClick(gallery.getChildAt(2 - gallery.getFirstVisiblePosition()), 2, 2);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(MovieDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("/1295644", detail.getStringExtra("id"));
		assertEquals("这个杀手不太冷", detail.getStringExtra("title"));
		// Unlike RandomMovie's 评价： label, the rating extra here keeps the feed's 评分： prefix.
		assertEquals("评分：9.4", detail.getStringExtra("rating"));
	}

	@Test
	public void shareSendsTheSelectedMovie() throws Exception {
		WeeklyMovies activity = open(new Intent().putExtra("position", "2"));
		String text = sharedText(activity);
		assertTrue(text, text.contains("这个杀手不太冷") && text.contains("评分：9.4")
				&& text.contains("http://movie.douban.com/subject/1295644 "));
	}

	@Test
	public void shareDoesNothingWhenNoMovieIsShown() throws Exception {
		// With the server stopped, the feed download fails and the gallery is left empty.
		// Restarting the server in finally keeps it running for later tests and for the
		// class-level stop.
		stopServer();
		try {
			WeeklyMovies activity = open(new Intent());
			assertEquals(0, ((Gallery) activity.findViewById(R.id.gallery)).getAdapter().getCount());
			activity.findViewById(R.id.send).performClick();
			assertNull(shadowOf(activity).getNextStartedActivity());
		} finally {
			startServer();
		}
	}

	@Test
	public void backFinishesTheScreen() throws Exception {
		WeeklyMovies activity = open(new Intent());
		activity.findViewById(R.id.back).performClick();
		assertTrue(activity.isFinishing());
	}
}
