/*
 * Displays one movie's mobile web page in a WebView, built from the id, title and rating carried
 * by the starting intent. A progress bar shows until a page finishes, and then the content area
 * takes its place. Back, from the button or the hardware key, first steps through the WebView's
 * page history and only falls to the default back handling when that history is empty.
 */
package ray.movie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class MovieDetail extends Activity{

	private String id;
	private String title;
	private String firstUrl;
	private String rating;
	private WebView wv;
	private ProgressBar progressBar;
	private LinearLayout content_area;
	private Button back_button;
	private Button send_button;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.detail);

		// The id must arrive with its leading slash, as RandomMovie sends it, because both URLs
		// here append it directly after "subject".
		id = getIntent().getStringExtra("id");
		title = getIntent().getStringExtra("title");
		rating = getIntent().getStringExtra("rating");
	    
		wv = (WebView) findViewById(R.id.WebView);
	    progressBar = (ProgressBar) findViewById(R.id.ex_progress_bar);
	    content_area = (LinearLayout) findViewById(R.id.content_area);
	    back_button = (Button) findViewById(R.id.back);
	    back_button.setOnClickListener(new ButtonOnClickListener());
	    send_button = (Button) findViewById(R.id.send);
	    send_button.setOnClickListener(new SendOnClickListener());

		
		firstUrl = "http://m.douban.com/movie/subject" + id +"/";

		// A WebViewClient keeps followed links inside this WebView, so canGoBack reflects pages
		// the user opened here.
		wv.setWebViewClient(new MovieWebViewClient());
	    
	    
		wv.loadUrl(firstUrl);

	}
	
	private class SendOnClickListener implements OnClickListener {
	    public void onClick(View v) {
			Intent i= new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_SUBJECT, "电影分享");
			// The rating extra already carries its label from the caller, so it is joined without
			// one.
			i.putExtra(Intent.EXTRA_TEXT, "电影分享："+ title 
						+ "；\n豆瓣" + rating + "；\n链接：http://movie.douban.com/subject"+ id 
							+ " \n@豆瓣电影汇 Android版");
			startActivity(Intent.createChooser(i,"分享方式"));
	    }
	}
	
	private class ButtonOnClickListener implements OnClickListener {
	    public void onClick(View v) {
				if (wv.canGoBack()) {
					wv.goBack();
				} else {
					// With no page history, a synthetic back key-down goes to onKeyDown, which
					// then falls through to the Activity's default back handling.
					onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				}
			  }
	    
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back key is used up by going back one page whenever the WebView has history.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
			wv.goBack();
			return false;
		} else
			return super.onKeyDown(keyCode, event);
	}
	
	private class MovieWebViewClient extends WebViewClient {
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        return super.shouldOverrideUrlLoading(view, url);  
	    }  
	  
	    @Override  
	    public void onPageFinished(WebView view, String url) {  
	        super.onPageFinished(view, url);  
	        System.out.println("Page load complete...");
	        // This runs for every finished page, not only the first, so later navigation just
	        // reapplies the same visibility.
	        progressBar.setVisibility(View.GONE);
	        content_area.setVisibility(View.VISIBLE);
	    }  
	  
	    @Override  
	    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
	        super.onFormResubmission(view, dontResend, resend);  
	    }  
	}

}
