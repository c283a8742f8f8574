/*
 * Shows the user's credit count taken from GroupsManager plus two explanatory texts, each
 * formatted with the value 1 for both arguments. A custom title bar hides its done button and its
 * left buttons close the screen with a slide animation.
 */
package com.meldevo.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meldevo.android.R;
import com.meldevo.android.app.GroupsManager;

public class CreditsActivity extends AppActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credits);
        setupTitle();
        
        TextView textView= (TextView)findViewById(R.id.num_of_credits);
        GroupsManager groupsManager= GroupsManager.getInstance();
        // Appending "" makes the count a String, so setText does not treat the int as a resource
        // id.
        String numOfCredits= groupsManager.getUserCredits() + "";
        textView.setText(numOfCredits);
        
        TextView creditsWorth= (TextView)findViewById(R.id.credits_worth);
        // Both format arguments are fixed at 1.
        creditsWorth.setText(String.format(getString(R.string.credits_worth, 
        												Integer.valueOf(1),
        												Integer.valueOf(1))));
        

        TextView creditsExplenation= (TextView)findViewById(R.id.credits_explenation);
        creditsExplenation.setText(String.format(getString(R.string.credits_explenation, 
        												Integer.valueOf(1),
        												Integer.valueOf(1))));
	}
		
    private void setupTitle() {
		// Nothing on this screen needs confirming, so the done button is hidden.
		findViewById(R.id.done).setVisibility(View.INVISIBLE);
		TextView textView= (TextView)findViewById(R.id.title);
		textView.setText(R.string.credits_title);
		findViewById(R.id.title_left_buttons).setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
		    	finish();
			}
		});
	}
    
	@Override
	public void finish() {
		super.finish();
		// Plays the slide-out animation on every close, including the system back button.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);	
	}	

}
