/*
 * Sets up the Simple Facebook library once, when the process starts, before any component runs. It
 * passes the app id, namespace, requested permissions and a friends-only default audience.
 */
package com.zendatia.android;

import android.app.Application;

import com.facebook.SessionDefaultAudience;
import com.sromku.simple.fb.Permissions;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.sromku.simple.fb.utils.Logger;

public class ZendaTiaApplication extends Application {
	
	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private static final String APP_NAMESPACE = "apostasmmaapp";
	
	@Override 
    public void onCreate() {

        super.onCreate();
        
        // Makes the library's logging include stack traces.
        Logger.DEBUG_WITH_STACKTRACE = true;
        
        // Set your application ID
    	Permissions[] permissions = new Permissions[] {
                Permissions.BASIC_INFO,
                Permissions.EMAIL,
                Permissions.USER_BIRTHDAY,
                Permissions.PUBLISH_ACTION
        };
        SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
        .setAppId(APP_ID)
        .setNamespace(APP_NAMESPACE)
        .setPermissions(permissions)
        .setDefaultAudience(SessionDefaultAudience.FRIENDS)
        .build();
    	
    	// Stored as a static setting that later SimpleFacebook calls read.
    	SimpleFacebook.setConfiguration(configuration);
    }
	

}
