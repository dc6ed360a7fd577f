/*
 * A settings entry whose layout holds a logout button. Binding the view attaches a listener that
 * calls Utils.facebookLogout with the stored context.
 */
package com.zallalix.bugme;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.zallalix.bugme2.pro.R;

public class FacebookLogoutPreference extends Preference {
    
	private Button mButton;
	private Context mContext;
	
	private android.view.View.OnClickListener logoutButtonClickListener = new android.view.View.OnClickListener() {
        public void onClick(View v) {
        	Utils.facebookLogout(mContext);
            
        }   
    };
	
	public FacebookLogoutPreference(Context context, AttributeSet attrs) {
        // Only this constructor stores mContext, which the click listener passes to the logout
        // call.
        this(context, attrs, 0);
        mContext = context;
    }
    
    public FacebookLogoutPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.facebook_logout_preference);
    }
    
    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        // Runs on each bind, so the listener is attached to whichever view the list supplies.
        Button
        logoutButton = (Button)view.findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(logoutButtonClickListener);

    }
}
