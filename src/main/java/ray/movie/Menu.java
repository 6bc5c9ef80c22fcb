/*
 * Shows a title-less start screen with two image buttons. Each button starts another activity
 * through an explicit intent: one opens WeeklyMovies, the other RandomMovie.
 */
package ray.movie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

public class Menu extends Activity {
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The no-title feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.menu);
        
        ImageView weekly_button = (ImageView) this.findViewById(R.id.weeklybutton);
		ImageView random_button = (ImageView) this.findViewById(R.id.randombutton);
		
		weekly_button.setOnClickListener(new WeeklyOnClickListener());
		random_button.setOnClickListener(new RandomOnClickListener());
		
    }
    
    /**
     * Both listeners ignore the clicked view and only start their target activity; Menu does not
     * finish, so it stays beneath that activity.
     */
    private class RandomOnClickListener implements OnClickListener {
	    public void onClick(View v) {
	      
	        Intent intent=new Intent();
			intent.setClass(Menu.this, RandomMovie.class);
			startActivity(intent);
			
	    }
	}
	
	private class WeeklyOnClickListener implements OnClickListener {
	    public void onClick(View v) {
			
			Intent intent=new Intent();
			intent.setClass(Menu.this, WeeklyMovies.class);
			startActivity(intent);			
	    }
	}

}
