/*
 * Shows an about screen that fills a version label from Prefs and wires four clickable views to
 * listeners. The listeners close the screen, open a store search, compose a support email, or open
 * LearnAboutPro.
 */
package com.zallalix.bugme;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.android.actionbarcompat.ActionBarActivity;
import com.zallalix.bugme2.pro.R;

public class About extends ActionBarActivity     
{
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);
        
        
        TextView versionText = (TextView)findViewById(com.zallalix.bugme2.pro.R.id.VersionTextView);
        
        // Built from two Prefs lookups: a version name 2.1 and build 40 give "Version 2.1 Pro
        // (build 40)".
        String version_string = "Version " + Prefs.getVersionName(this) + " Pro (build "+Prefs.getBuildNumber(this)+")";
        
        
        versionText.setText(version_string);
        
        
        
        Button contactSupportButton = (Button)findViewById(com.zallalix.bugme2.pro.R.id.ContactSupportButton);
        contactSupportButton.setOnClickListener(mBugMeSupportLinkListener);
        
        Button aboutOKButton = (Button)findViewById(com.zallalix.bugme2.pro.R.id.AboutOKButton);
        aboutOKButton.setOnClickListener(mOKListener);
        
        findViewById(R.id.AppNameTextView).setOnClickListener(mLearnAboutProListener);
        findViewById(R.id.CopyrightTextView).setOnClickListener(mEPLinkListener);
        
    }
    
    
    View.OnClickListener mOKListener = new View.OnClickListener()  {
    	public void onClick(View view)
    	{
    		// Finishing returns to the previous screen without setting any result.
    		finish();
    	}
    	       
    };
    

    
    View.OnClickListener mEPLinkListener = new View.OnClickListener()  {public void onClick(View v) {
    	
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"Electric Pocket\""));                    
        try{
        	startActivity(intent);
        }catch (Exception e) {}
    	} 			
    };
    
    View.OnClickListener mBugMeSupportLinkListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, 
                new String[] { "support@app-help.example" });
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
                "BugMe! Android Support Request");
            // The message/rfc822 type limits the chooser to apps that handle mail messages. The
            // whole send sits in the try, so any failure is silently ignored.
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent, "Contact BugMe! Support"));
            } catch (Exception e) {}
        }               
    };
    
  
    
    View.OnClickListener mLearnAboutProListener = new View.OnClickListener()  {
    	public void onClick(View view)
    	{
    		// Explicit intent to the in-app LearnAboutPro screen. It is built from the base
    		// context rather than the activity, and this start has no try around it.
    		Intent lapIntent = new Intent(getBaseContext(), LearnAboutPro.class);
    		startActivity(lapIntent);
    	}
    	       
    };
    
}
