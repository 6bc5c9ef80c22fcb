/*
 * Exercises RandomMovie against the local feed server that StandInTest runs. The movie picked is
 * random, so each test opens the screen, waits for its progress bar to disappear, and looks up the
 * record of whichever movie came up in the bundled asset detailinfo.txt. The fields of that
 * record, split on "<>", are compared with the labels, the poster cache, the detail intent and the
 * share text. Further tests cover the arrows that step between shown movies and the back button.
 */
package ray.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RandomMovieTest extends StandInTest {
	/**
	 * The screen loads on a background thread, so no view is read until the progress bar is GONE.
	 */
	private static RandomMovie open() throws InterruptedException {
		RandomMovie activity = Robolectric.buildActivity(RandomMovie.class).setup().get();
		waitUntilGone(activity.findViewById(R.id.ex_progress_bar));
		return activity;
	}

	/** The fields of the bundled line of the movie on screen: title, link, image, rating, ... */
	private static String[] shownMovie(RandomMovie activity) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				activity.getAssets().open("detailinfo.txt"), StandardCharsets.UTF_8));
		// A line matches only when it starts with the shown title plus the separator, so a title
		// that is a prefix of another cannot pick the wrong record. No match fails the test.
		for (String line; (line = reader.readLine()) != null;)
			if (line.startsWith(text(activity, R.id.movie_title) + "<>"))
				return line.split("<>");
		throw new AssertionError("not a bundled movie: " + text(activity, R.id.movie_title));
	}

	@Test
	public void opensWithABundledMovieAndItsPosterFromTheHost() throws Exception {
		RandomMovie activity = open();
		String[] movie = shownMovie(activity);
		assertEquals("评分：" + movie[3], text(activity, R.id.movie_rating));
		assertEquals("导演：" + movie[4], text(activity, R.id.movie_director));
		assertEquals("主演：" + movie[5], text(activity, R.id.movie_cast));
		ImageView image = activity.findViewById(R.id.movie_image);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.right).getVisibility());
		// The poster name is the image link from its last slash on, slash included. For a link
		// ending in "/s1292052.jpg", the file checked is iMovie/cache/s1292052.jpg on external
		// storage.
		String poster = movie[2].substring(movie[2].lastIndexOf('/'));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "iMovie/cache" + poster).length() > 0);
	}

	@Test
	public void posterInTheCacheIsShownFromThere() throws Exception {
		File cache = new File(Environment.getExternalStorageDirectory(), "iMovie/cache");
		cache.mkdirs();
		// The host's posters are 30x40; these are 7x5.
		for (String id : new String[] {"1292052", "1291546", "1292720", "1295644", "1292063"})
			ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "jpg",
					new File(cache, "s" + id + ".jpg"));
		// A width of 7 can only come from the JPEGs written above, because the host's copies are
		// 30 wide. The screen must therefore take the cached poster instead of downloading it.
		ImageView image = open().findViewById(R.id.movie_image);
		assertEquals(7, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void arrowsWalkThroughTheMoviesShown() throws Exception {
		RandomMovie activity = open();
		View left = activity.findViewById(R.id.left);
		View right = activity.findViewById(R.id.right);
		View progress = activity.findViewById(R.id.ex_progress_bar);
		assertEquals(View.INVISIBLE, left.getVisibility());
		String first = text(activity, R.id.movie_title);

		// Each arrow tap starts another load, hence the wait. The left arrow is hidden only while
		// the first movie of the walk is shown.
		right.performClick();
		waitUntilGone(progress);
		assertEquals(View.VISIBLE, left.getVisibility());
		String second = text(activity, R.id.movie_title);
		// Throws unless the second title is also a bundled movie.
		shownMovie(activity);

		left.performClick();
		waitUntilGone(progress);
		assertEquals(first, text(activity, R.id.movie_title));
		assertEquals(View.INVISIBLE, left.getVisibility());

		// Going forward again must bring back the same second movie, not a new random pick.
		right.performClick();
		waitUntilGone(progress);
		assertEquals(second, text(activity, R.id.movie_title));
		assertEquals(View.VISIBLE, left.getVisibility());
	}

	@Test
	public void clickOnPosterOpensItsDetail() throws Exception {
		RandomMovie activity = open();
		String[] movie = shownMovie(activity);
		activity.findViewById(R.id.movie_image).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(MovieDetail.class.getName(), detail.getComponent().getClassName());
		// The id extra is the link from its last slash, for example "/1292052", and the rating
		// carries the 评价： label.
		assertEquals(movie[1].substring(movie[1].lastIndexOf('/')), detail.getStringExtra("id"));
		assertEquals(movie[0], detail.getStringExtra("title"));
		assertEquals("评价：" + movie[3], detail.getStringExtra("rating"));
	}

	@Test
	public void shareSendsTheMovieShown() throws Exception {
		RandomMovie activity = open();
		String[] movie = shownMovie(activity);
		String text = sharedText(activity);
		// The space after the link keeps a longer id that starts with the same digits from passing
		// the check.
		assertTrue(text, text.contains(movie[0]) && text.contains(movie[3])
				&& text.contains(movie[1] + " "));
	}

	@Test
	public void backFinishesTheScreen() throws Exception {
		RandomMovie activity = open();
		activity.findViewById(R.id.back).performClick();
		assertTrue(activity.isFinishing());
	}
}
