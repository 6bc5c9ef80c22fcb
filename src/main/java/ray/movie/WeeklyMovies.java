/*
 * Shows a weekly movie list as a horizontal poster gallery with a details panel. onCreate binds
 * the views and starts a worker thread. The worker fetches the list text, parses it into movieList
 * and the parallel myImageURL array, caches each poster on external storage, then posts a message
 * to mHandler. The handler runs on the UI thread, attaches the adapter and listeners, and reveals
 * the gallery. Selecting a poster fills the text fields and records currentMovieIndex for the
 * share button, and clicking one opens a detail screen.
 */
package ray.movie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import ray.utils.HttpDownloader;

public class WeeklyMovies extends Activity {

	private Gallery gallery;
	/**
	 * Starts empty so the adapter reports zero items if no list is parsed; downloadMovieList
	 * replaces it with one poster URL per kept movie.
	 */
	private String[] myImageURL = {};
	private Button back_button;
	private Button send_button;
	private TextView movieTitle;
	private TextView movieRating;
	private TextView movieDirector;
	private TextView movieCast;
	private TextView movieRegion;
	private LinearLayout movie_detail;
	/**
	 * Kept so the anonymous Handler can pass the activity to the adapter as its Context.
	 */
	private Activity currentActivity = this;
	/**
	 * Gallery position of the last selected movie; starts at 0 and is read by the share button.
	 */
	private int currentMovieIndex = 0;
	/**
	 * One map per parsed movie keyed title, id, imgLink, rating, director, cast and region; stays
	 * null if the response has no separator.
	 */
	private ArrayList<HashMap<String, Object>> movieList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weeklymovie);
		gallery = (Gallery) findViewById(R.id.gallery);
		back_button = (Button) findViewById(R.id.back);
		send_button = (Button) findViewById(R.id.send);

		movieTitle = (TextView) findViewById(R.id.movie_title);
		movieRating = (TextView) findViewById(R.id.movie_rating);
		movieDirector = (TextView) findViewById(R.id.movie_director);
		movieCast = (TextView) findViewById(R.id.movie_cast);
		movieRegion = (TextView) findViewById(R.id.movie_region);
		movie_detail = (LinearLayout) findViewById(R.id.detail);

		back_button.setOnClickListener(new ButtonOnClickListener());
		send_button.setOnClickListener(new SendOnClickListener());

		processThread();
	}

	/**
	 * The order matters: downloadAllBitmap is handed the myImageURL array only after
	 * downloadMovieList has rebuilt it. The message is sent last, so the UI is built only after
	 * both steps finish.
	 */
	private void processThread() {
		new Thread() {
			@Override
			public void run() {
				downloadMovieList();
				downloadAllBitmap(myImageURL);
				mHandler.sendEmptyMessage(0);
			}
		}.start();
	}

	/**
	 * The response is a run of records, each ended by a "<separate/>" line. Each record holds
	 * newline-separated fields: title, a link, an image line, rating, director, cast and region.
	 */
	private void downloadMovieList() {
		HttpDownloader hd = new HttpDownloader();
		String resultStr = null;
		while (resultStr == null)
			resultStr = hd.download(getResources()
					.getString(R.string.host_url));
		System.out.println("result: " + resultStr);
		if (resultStr.contains("<separate/>\n")) {
			String[] movies = resultStr.split("<separate/>\n");
			movieList = new ArrayList<HashMap<String, Object>>();
			// The piece after the last separator is never parsed as a movie, so three separators
			// yield at most three slots, not four.
			myImageURL = new String[movies.length - 1];
			for (int i = 0; i < movies.length - 1; i++) {
				String[] details = movies[i].split("\n");
				for (int j = 0; j < details.length; j++)
					System.out.println(details[j]);
				// Records with fewer than seven lines are skipped. myImageURL is filled and then cut
				// to the size of movieList, so gallery positions and movieList indexes stay equal.
				if (details.length > 6) {
					String title = details[0];
					// Keeps the last slash and what follows, e.g. "a/b/123" gives "/123"; the
					// share text relies on that leading slash to join the path.
					String id = details[1].substring(details[1].lastIndexOf("/"));
					// Drops the line's first six characters and turns every "spic" into "lpic",
					// e.g. ".../view/spic/p1.jpg" becomes ".../view/lpic/p1.jpg".
					String imgLink = details[2].substring(6).replace("spic",
							"lpic");
					String rating = details[3];
					String director = details[4];
					String cast = details[5];
					String region = details[6];
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("title", title);
					map.put("id", id);
					map.put("imgLink", imgLink);
					map.put("rating", rating);
					map.put("director", director);
					map.put("cast", cast);
					map.put("region", region);
					movieList.add(map);
					// Writes at the index the map just took, so skipped records leave no gaps: if
					// records 0 and 2 are kept, their URLs land in slots 0 and 1.
					myImageURL[movieList.size() - 1] = imgLink;
				}
			}
			// With four records before the last separator and one skipped, the array has four
			// slots; only the three filled ones are copied.
			String[] imageURLs = new String[movieList.size()];
			System.arraycopy(myImageURL, 0, imageURLs, 0, imageURLs.length);
			myImageURL = imageURLs;
		}
	}

	/**
	 * Pre-fills the poster cache so getView can usually read from disk. Each file is named by the
	 * URL's last path segment, so URLs ending in the same name share one file. Missing or empty
	 * files are fetched, decoded and re-encoded as JPEG at quality 100. An exception on one URL is
	 * printed and the loop goes on.
	 */
	private void downloadAllBitmap(String[] urls) {
		if (urls != null) {
			File rootDir = new File(Environment.getExternalStorageDirectory()
					+ "/iMovie");
			if (!rootDir.exists()) {
				// mkdir creates only one level, so the root must exist before its cache child.
				rootDir.mkdir();
			}
			File cacheDir = new File(Environment.getExternalStorageDirectory()
					+ "/iMovie/cache");
			if (!cacheDir.exists()) {
				cacheDir.mkdir();
			}
			for (int i = 0; i < urls.length; i++) {

				File imgCache = new File(
						Environment.getExternalStorageDirectory()
								+ "/iMovie/cache/"
								+ urls[i].substring(urls[i].lastIndexOf("/")));

				if (!imgCache.exists() || imgCache.length() <= 0) {
					try {
						// The file is created before the fetch, so a failed download leaves it
						// empty, and the length check retries it on the next pass.
						imgCache.createNewFile();
						URL imageUrl = new URL(urls[i]);
						URLConnection conn = imageUrl.openConnection();
						conn.connect();
						InputStream inputStream = conn.getInputStream();
						// decodeStream gives null for data it cannot decode; compress then throws
						// into the catch below, which leaves the cache file empty.
						Bitmap bm = BitmapFactory.decodeStream(inputStream); // 得到bitmap

						inputStream.close();

						// 写入文件
						FileOutputStream outputStream = new FileOutputStream(
								imgCache);
						try {
							bm.compress(Bitmap.CompressFormat.JPEG, 100,
									outputStream);
							outputStream.flush();
						} finally {
							outputStream.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Reads the cached file when it exists and is non-empty; otherwise it downloads and caches the
	 * image as downloadAllBitmap does. On any exception it prints it and returns whatever bitmap
	 * was decoded so far, possibly null.
	 */
	private Bitmap getBitmap(String url) {
		Bitmap bm = null;
		try {
			File rootDir = new File(Environment.getExternalStorageDirectory()
					+ "/iMovie");
			if (!rootDir.exists()) {
				rootDir.mkdir();
			}
			// The substring keeps its leading slash, so "/iMovie/cache/" plus "/p1.jpg" still
			// names a file in the cache folder.
			File imgCache = new File(Environment.getExternalStorageDirectory()
					+ "/iMovie/cache/"
					+ url.substring(url.lastIndexOf("/")));
			File cacheDir = new File(Environment.getExternalStorageDirectory()
					+ "/iMovie/cache");
			if (!cacheDir.exists()) {
				cacheDir.mkdir();
			}
			if (!imgCache.exists() || imgCache.length() <= 0) {
				imgCache.createNewFile();
				URL imageUrl = new URL(url);
				URLConnection conn = imageUrl.openConnection();
				conn.connect();
				InputStream inputStream = conn.getInputStream();
				bm = BitmapFactory.decodeStream(inputStream); // 得到bitmap

				inputStream.close();
				// 写入文件
				FileOutputStream outputStream = new FileOutputStream(imgCache);
				try {
					bm.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
					outputStream.flush();
				} finally {
					outputStream.close();
				}
			} else {
				InputStream inputStream = new FileInputStream(imgCache);
				bm = BitmapFactory.decodeStream(inputStream); // 得到bitmap
				inputStream.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bm;
	}

	/**
	 * Supplies one poster view per entry of myImageURL; items are identified by their position
	 * alone.
	 */
	public class ImageAdapter extends BaseAdapter {
		private int mGalleryItemBackground;
		private Context myContext;

		public ImageAdapter(Context c) {
			myContext = c;
			// Reads the theme's galleryItemBackground, falling back to 0, then recycles the
			// TypedArray.
			TypedArray a = myContext
					.obtainStyledAttributes(R.styleable.Gallery);
			mGalleryItemBackground = a.getResourceId(
					R.styleable.Gallery_android_galleryItemBackground, 0);
			a.recycle();
		}

		public int getCount() {
			// myImageURL holds one entry per movie in movieList.
			return myImageURL.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a fresh ImageView on every call, ignoring convertView. It loads the bitmap
		 * through getBitmap, which goes to the network on a cache miss.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = new ImageView(myContext);
			Bitmap bm = getBitmap(myImageURL[position]);
			imageView.setImageBitmap(bm);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setAdjustViewBounds(true);
			float density = getResources().getDisplayMetrics().density;
			float height_dp = 200f;
			float width_dp = 150f;
			// Rounds dp to pixels: at density 1.5, 200dp gives (int) 300.5 = 300 px and 150dp
			// gives 225 px.
			int height_px = (int) (height_dp * density + 0.5f);
			int width_px = (int) (width_dp * density + 0.5f);
			imageView.setLayoutParams(new Gallery.LayoutParams(width_px,
					height_px));
			imageView.setBackgroundColor(R.color.black);
			imageView.setBackgroundResource(mGalleryItemBackground);
			return imageView;
		}
	}

	/**
	 * Created as a field on the UI thread, so its messages are handled there; this lets the
	 * worker's message touch views.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ProgressBar bar = (ProgressBar) findViewById(R.id.ex_progress_bar);
			gallery.setAdapter(new ImageAdapter(currentActivity));
			bar.setVisibility(View.GONE);
			gallery.setOnItemSelectedListener(new OnMovieSelectedListener());
			gallery.setOnItemClickListener(new OnMovieClickListener());
			gallery.setVisibility(View.VISIBLE);
			movie_detail.setVisibility(View.VISIBLE);
			// A "position" extra holds a decimal string that preselects that poster; parseInt
			// throws on non-numeric text.
			if (getIntent().hasExtra("position")) {
				String position = getIntent().getStringExtra("position");
				gallery.setSelection(Integer.parseInt(position), true);
			}
		}
	};

	/**
	 * Sends a synthetic BACK key-down through onKeyDown, so the button acts like the hardware back
	 * key.
	 */
	private class ButtonOnClickListener implements OnClickListener {
		public void onClick(View v) {
			WeeklyMovies.this
					.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(
							KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
	}

	/**
	 * Gallery positions match movieList indexes one to one, so the selected position indexes the
	 * list directly.
	 */
	public class OnMovieSelectedListener implements OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			movieTitle.setText((String) movieList.get(position).get("title"));
			movieRating.setText((String) movieList.get(position).get("rating"));
			movieDirector.setText((String) movieList.get(position).get(
					"director"));
			movieCast.setText((String) movieList.get(position).get("cast"));
			movieRegion.setText((String) movieList.get(position).get("region"));
			// Stored so SendOnClickListener shares the movie that was selected last.
			currentMovieIndex = position;
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Opens MovieDetail with the movie's id, title and rating as string extras.
	 */
	public class OnMovieClickListener implements OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent i = new Intent();
			i.setClass(WeeklyMovies.this, MovieDetail.class);
			i.putExtra("id", (String) movieList.get(position).get("id"));
			i.putExtra("title", (String) movieList.get(position).get("title"));
			i.putExtra("rating", (String) movieList.get(position).get("rating"));
			startActivity(i);
		}
	}

	/**
	 * Shares the selected movie as plain text through the system chooser.
	 */
	private class SendOnClickListener implements OnClickListener {
		public void onClick(View v) {
			// Nothing to share until the gallery shows a movie.
			if (gallery.getCount() == 0)
				return;
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain"); // 纯文本
			i.putExtra(Intent.EXTRA_SUBJECT, "电影分享");
			// The id already begins with "/", so appending it right after the subject path forms
			// the link.
			i.putExtra(
					Intent.EXTRA_TEXT,
					"电影分享："
							+ movieList.get(currentMovieIndex).get("title")
							+ "；\n豆瓣"
							+ movieList.get(currentMovieIndex).get("rating")
							+ "；\n链接：http://movie.douban.com/subject"
							+ movieList.get(currentMovieIndex).get("id")
							+ " \n@豆瓣电影汇 Android版");
			startActivity(Intent.createChooser(i, "分享方式"));
		}
	}
}
