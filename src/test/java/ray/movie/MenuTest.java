/*
 * Checks the app's entry path under Robolectric. The package's launch intent is resolved and its
 * activity built, and that activity must be Menu. Each of Menu's two buttons is then clicked, and
 * the class of the started activity is compared.
 */
package ray.movie;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/** The start: the launcher entry opens Menu, whose two buttons open their screens. */
	@Test
	public void launcherOpensMenuAndItsButtonsOpenTheirScreens() throws Exception {
		// The launch intent comes from the package manager, so the test follows the launcher entry
		// rather than naming Menu itself.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("ray.movie");
		Activity menu = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		assertEquals(Menu.class, menu.getClass());

		menu.findViewById(R.id.weeklybutton).performClick();
		// getNextStartedActivity removes the intent it returns, so the check after the second
		// click sees only that click's intent.
		assertEquals(WeeklyMovies.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.randombutton).performClick();
		assertEquals(RandomMovie.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}
}
