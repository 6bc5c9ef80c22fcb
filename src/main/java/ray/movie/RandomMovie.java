/*
 * Shows one movie at a time from a list bundled in the app's assets, with its poster, rating,
 * director and cast. onCreate loads the whole list once and then shows a random entry. Every shown
 * movie is recorded in history, and position marks the entry on screen, so the arrows step back
 * through earlier picks and forward to a recorded or fresh random pick. Posters load on a worker
 * thread from an external-storage cache or the network. mHandler applies each poster on the UI
 * thread only if it still belongs to the current movie.
 */
package ray.movie;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class RandomMovie extends Activity {

	private TextView title_textview, rating_textview, director_textview, cast_textview;
	private String title;
	private String rating;
	private String director;
	private String cast;
	private ImageView image;
	private ImageView left_button, right_button;
	private Bitmap bm;
	private String id;
	private String imageLink;
	private ArrayList<HashMap<String, String>> movies;
	private ProgressBar progressBar;
	private Button back_button;
	private Button send_button;
	/**
	 * Indices into movies, in the order they were shown. position indexes this list, and once a
	 * pick completes it points at the movie on screen.
	 */
	private LinkedList<Integer> history = new LinkedList<Integer>();
	private int position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.randommovie);
	    
	    title_textview = (TextView) findViewById(R.id.movie_title);
	    image = (ImageView) findViewById(R.id.movie_image);
	    rating_textview  = (TextView) findViewById(R.id.movie_rating);
	    director_textview = (TextView) findViewById(R.id.movie_director);
	    cast_textview = (TextView) findViewById(R.id.movie_cast);    
	    back_button = (Button) findViewById(R.id.back);
	    send_button = (Button) findViewById(R.id.send);
	    left_button = (ImageView) findViewById(R.id.left);
	    right_button = (ImageView) findViewById(R.id.right);
	    progressBar = (ProgressBar) findViewById(R.id.ex_progress_bar);
	    
	    image.setOnClickListener(new OnMovieClickListener());
	    right_button.setOnClickListener(new RightButtonOnClickListener());
	    left_button.setOnClickListener(new LeftButtonOnClickListener());
	    back_button.setOnClickListener(new ButtonOnClickListener());
	    send_button.setOnClickListener(new SendOnClickListener());
	    
	    loadMovieList();
	    // The list has to be loaded first, because postRandomMovie reads movies and records the
	    // first pick at history position 0.
	    postRandomMovie();
	    
	}
	
	private void loadMovieList() {
		 
		 try {
		      BufferedReader reader = new BufferedReader(
		    		  new InputStreamReader(getAssets().open("detailinfo.txt"), "UTF-8"));
	  	  		  movies = new ArrayList<HashMap<String, String>>();
	  	  		  
	  	  		  // Each line holds six "<>"-separated fields: title, a link whose text after its
	  	  		  // last slash becomes the id, image link, rating, director, cast. A short line
	  	  		  // throws and stops loading, keeping only the lines read before it.
	  	  		  for (String line; (line = reader.readLine()) != null;) {  	  			  
	  	  			  String[] details = line.split("<>");
	  	  			  String title = details[0];
	  	  			  String id = details[1].substring(details[1].lastIndexOf("/")+1);
	  	  			  String imageLink = details[2]; 
	  	  			  String rating = details[3];
	  	  			  String director = details[4];
	  	  			  String cast = details[5];
	  	  			  
	  	  			  HashMap<String, String> map = new HashMap<String, String>();
	  	  			  map.put("title", title);
	  	  			  map.put("id", id);
	  	  			  map.put("imageLink", imageLink);
	  	  			  map.put("rating", rating);
	  	  			  map.put("director", director);
	  	  			  map.put("cast", cast);
	  	  			  movies.add(map);
	  	  		  }
	  	  		  reader.close();
	        } catch(Exception e) {
	        	e.printStackTrace();
	         
	        }
	 }
	
	/**
	 * Redisplays a movie already in history without appending to it, and clamps an index past the
	 * end to the last entry. Unlike postRandomMovie, it leaves the arrows as they are while the
	 * poster loads.
	 */
	private void postMovie(int i) {
		if (i > movies.size() - 1)
			i = movies.size() - 1;
		title = movies.get(i).get("title");
		id = movies.get(i).get("id");    		
		// The rewritten link is what both the cache lookup and the handler's staleness check use.
		imageLink = movies.get(i).get("imageLink").replace("spic", "lpic");
		rating = movies.get(i).get("rating");
		director = movies.get(i).get("director");
		cast = movies.get(i).get("cast");  
		
		title_textview.setText(title);									
		rating_textview.setText("评分：" + rating);
		director_textview.setText("导演：" + director);
		cast_textview.setText("主演：" + cast);
		
		image.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		
		postImage();
	}
	
	private void postRandomMovie() {
		// Math.random() lies in [0,1), so the index runs from -1 to size-1. With 10 movies, 0.04
		// gives round(0.4)-1 = -1, which is clamped to 0, and 0.97 gives round(9.7)-1 = 9.
		int i = (int) Math.round(Math.random() * movies.size()) - 1;
		
		if (i > movies.size() - 1)
			i = movies.size() - 1;
		if (i < 0)
			i = 0;
		
		title = movies.get(i).get("title");
		id = movies.get(i).get("id");    		
		imageLink = movies.get(i).get("imageLink").replace("spic", "lpic");
		rating = movies.get(i).get("rating");
		director = movies.get(i).get("director");
		cast = movies.get(i).get("cast"); 
		
		title_textview.setText(title);									
		rating_textview.setText("评分：" + rating);
		director_textview.setText("导演：" + director);
		cast_textview.setText("主演：" + cast);
		
		image.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		// Hidden arrows receive no taps, so a fresh pick can't be skipped or rewound while its
		// poster loads.
		left_button.setVisibility(View.INVISIBLE);
		right_button.setVisibility(View.INVISIBLE);
		
		postImage();
		
		// The index is appended last, so history's final entry is the movie just shown, and
		// position (0 at start, or already advanced by the right arrow) points at it.
		history.add(i);
	}
	
	/**
	 * Runs off the UI thread and hands the bitmap, with the link it was loaded for, to mHandler.
	 * A failed load hands over no bitmap, which still hides the progress bar and shows the arrows.
	 */
	private void postImage() {	

			// Loads the poster from the local cache, or downloads and caches it
			final String link = imageLink;
			// The worker uses link, a copy taken at call time, so a later movie change can't alter
			// the file or URL this request uses.
			new Thread(){
				@Override
				public void run() {
					Bitmap bm = null;
					try {
						File rootDir = new File(Environment.getExternalStorageDirectory() + "/iMovie");
						if (!rootDir.exists())  
							rootDir.mkdir(); 
						File dir = new File(Environment.getExternalStorageDirectory() + "/iMovie/cache");
						if (!dir.exists())  
							dir.mkdir(); 
						
						File file = new File(Environment.getExternalStorageDirectory() + "/iMovie/cache/" + link.substring(link.lastIndexOf("/")));
						// An empty file counts as a miss: the download branch creates the file
						// before fetching, so a fetch that fails leaves it empty and the next
						// request downloads again.
						if ((file.exists())&&(file.length() > 0)) {
							InputStream inputStream = new FileInputStream(file);
					        bm = BitmapFactory.decodeStream(inputStream);
				            inputStream.close();
						}
						else {
							file.createNewFile();
							URL imageUrl = new URL(link);
							URLConnection conn = imageUrl.openConnection();
							conn.connect();
							InputStream is = conn.getInputStream();
							bm = BitmapFactory.decodeStream(is);
							is.close();
							
							FileOutputStream outputStream = new FileOutputStream(file);
							try {
								bm.compress(CompressFormat.JPEG, 100, outputStream);  
								outputStream.flush();  
							} finally {
								outputStream.close();  
							}
						}
					} catch (Exception e) {
							e.printStackTrace();
					}
					Message msg = mHandler.obtainMessage(0, bm);
					msg.getData().putString("imageLink", link);
					msg.sendToTarget();
				}
			}.start();
		}
		
		/**
		 * The Handler is created while the activity is constructed on the main thread, so it binds
		 * to the main looper and handleMessage may touch views.
		 */
		private final Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// A poster that arrives after the user has moved to another movie is dropped.
				if (!imageLink.equals(msg.getData().getString("imageLink")))
					return;
				bm = (Bitmap) msg.obj;
				image.setImageBitmap(bm);
				progressBar.setVisibility(View.GONE);
				image.setVisibility(View.VISIBLE);
				// The left arrow appears only when an earlier history entry exists to step back
				// to.
				if (position != 0)
					left_button.setVisibility(View.VISIBLE);
				else
					left_button.setVisibility(View.INVISIBLE);
				right_button.setVisibility(View.VISIBLE);
			}
		};
	
	public class OnMovieClickListener implements OnClickListener {
	    public void onClick(View v) {

			Intent intent=new Intent();
			intent.setClass(RandomMovie.this, MovieDetail.class);
			// MovieDetail appends the id directly after "subject", so the separating slash is
			// added here, and the rating is sent with its label attached.
			intent.putExtra("id", "/"+id);
			intent.putExtra("title", title);
			intent.putExtra("rating", "评价：" + rating);
			startActivity(intent);
	    }
	} 	

	private class ButtonOnClickListener implements OnClickListener {
	    public void onClick(View v) {
				// onKeyDown is not overridden here, so the synthetic back key gets the Activity's
				// default back handling.
				onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			  }
	    
	}
	
	private class SendOnClickListener implements OnClickListener {
	    public void onClick(View v) {

			Intent i= new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_SUBJECT, "电影分享");
			i.putExtra(Intent.EXTRA_TEXT, "电影分享："+ title 
						+ "；\n豆瓣评价：" + rating + "；\n链接：http://movie.douban.com/subject/"+ id 
							+ " \n@豆瓣电影汇 Android版");
			startActivity(Intent.createChooser(i,"分享方式"));
	    }
	}
	
	private class RightButtonOnClickListener implements OnClickListener {
	    public void onClick(View v) {
	    	// Moving past the last history entry makes a new random pick, which postRandomMovie
	    	// appends. Otherwise the recorded movie is shown again: with history [4, 7] at
	    	// position 0, a tap shows index 7.
	    	position ++;
	    	if (position >= history.size())
	    		postRandomMovie();
	    	else
	    		postMovie(history.get(position));
	    }
	}
	
	private class LeftButtonOnClickListener implements OnClickListener {
	    public void onClick(View v) {
	    	// Position 0 is the floor, so the first pick is the earliest reachable movie; from
	    	// position 2, a tap redisplays history.get(1).
	    	if (!history.isEmpty() && position != 0 ) {
	    		position--;
	    		postMovie(history.get(position));
	    	}
	    }

	}
}
