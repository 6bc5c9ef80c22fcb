/*
 * Checks HttpDownloader's two calls against the local server. download returns the feed with each
 * line ended by a newline, or an empty string when the host cannot be reached. downFile saves a
 * poster under external storage and returns 0 on success, 1 when the same file was already saved,
 * and -1 when the host has no such image.
 */
package ray.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ray.movie.StandInTest;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest extends StandInTest {
	@Test
	public void downloadGivesTheTextLineByLineOrEmptyWhenUnreachable() {
		String feed = new HttpDownloader().download("http://localhost:8765/weekly");
		assertTrue(feed, feed.startsWith("霸王别姬\nhttp://movie.douban.com/subject/1291546\n"));
		assertTrue(feed, feed.endsWith("<separate/>\n<end/>\n"));
		// Nothing listens on port 1 of localhost, so the connection fails.
		assertEquals("", new HttpDownloader().download("http://localhost:1/weekly"));
	}

	@Test
	public void downFileSavesOnceAndFailsOnAMissingFile() throws Exception {
		HttpDownloader downloader = new HttpDownloader();
		String url = "http://img3.douban.com/lpic/s1292052.jpg";
		assertEquals(0, downloader.downFile(url, "iMovie/posters/", "a.jpg"));
		File saved = new File(Environment.getExternalStorageDirectory(), "iMovie/posters/a.jpg");
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/posters/s1292052.jpg")),
				Files.readAllBytes(saved.toPath()));
		// The URL cannot be reached, so the expected 1 must come from the file saved just before,
		// not from a download.
		assertEquals(1, downloader.downFile("http://localhost:1/none.jpg", "iMovie/posters/", "a.jpg"));

		assertEquals(-1, downloader.downFile("http://img3.douban.com/lpic/none.jpg", "iMovie/posters/", "b.jpg"));
		// A missing image must leave no file behind.
		assertFalse(new File(saved.getParentFile(), "b.jpg").exists());
	}
}
