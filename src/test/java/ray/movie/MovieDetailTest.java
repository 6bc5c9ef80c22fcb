/*
 * Drives MovieDetail with the extras RandomMovie sends: an id with a leading slash, a title, and a
 * rating that already carries its label. The tests check the mobile page URL built from the id,
 * the content shown once the WebView client reports the page finished, the back button walking the
 * page history before finishing, and the shared text.
 */
package ray.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MovieDetailTest {

	/** Started as RandomMovie starts it. */
	private static MovieDetail open() {
		Intent intent = new Intent().putExtra("id", "/1292052").putExtra("title", "肖申克的救赎")
				.putExtra("rating", "评价：9.7");
		return Robolectric.buildActivity(MovieDetail.class, intent).setup().get();
	}

	@Test
	public void loadsTheMoviePageAndShowsItWhenFinished() {
		MovieDetail activity = open();
		WebView web = activity.findViewById(R.id.WebView);
		String url = shadowOf(web).getLastLoadedUrl();
		// From the id "/1292052" the page URL is the mobile subject page ending in "1292052/". The
		// content area stays hidden until loading ends.
		assertEquals("http://m.douban.com/movie/subject/1292052/", url);
		assertEquals(View.GONE, activity.findViewById(R.id.content_area).getVisibility());

		// Robolectric loads no page, so the test calls the registered client's onPageFinished
		// itself.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals(View.GONE, activity.findViewById(R.id.ex_progress_bar).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.content_area).getVisibility());
	}

	@Test
	public void backGoesBackInThePageThenFinishes() {
		MovieDetail activity = open();
		WebView web = activity.findViewById(R.id.WebView);
		// The host records the first page and a link followed from it.
		shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory("http://m.douban.com/movie/subject/1292052/comments");
		View back = activity.findViewById(R.id.back);

		// With two history entries, the first tap must go back once and keep the screen open. The
		// second tap, with nothing left to go back to, must finish it.
		back.performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		back.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareSendsTheMovieAsReceived() {
		String text = StandInTest.sharedText(open());
		// The link is the desktop subject address built from the same id, followed by a space.
		assertTrue(text, text.contains("肖申克的救赎") && text.contains("评价：9.7")
				&& text.contains("http://movie.douban.com/subject/1292052 "));
	}
}
