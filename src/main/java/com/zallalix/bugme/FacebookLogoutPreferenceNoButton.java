/*
 * A settings entry that shows session text instead of a button: setLoggedIn chooses the text, and
 * onBindView writes it into the layout's logout_text view.
 */
package com.zallalix.bugme;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zallalix.bugme2.pro.R;

public class FacebookLogoutPreferenceNoButton extends Preference {
	
    private String mText;
	
	public FacebookLogoutPreferenceNoButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public FacebookLogoutPreferenceNoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.facebook_logout_preference_no_button);
    }
    
    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        TextView logoutText = (TextView)view.findViewById(R.id.logout_text);
        logoutText.setText(mText);

    }
    
    /**
     * Only stores the text; it reaches the screen when the view is next bound, and until this is
     * called mText is null.
     */
    public void setLoggedIn(boolean loggedIn) {
    	if (loggedIn) {
    		mText = "End Session";
    	} else {
    		mText = "No Session";
    	}
    }
}
