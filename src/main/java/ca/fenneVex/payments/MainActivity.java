/*
 * Starts the Cordova web app: the activity lets the Cordova base class set itself up, loads its
 * launch URL, and turns on WebView remote debugging only when the installed build is marked
 * debuggable.
 */
package ca.fenneVex.payments;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{

	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        loadUrl(launchUrl);
        
        // allows to debug the web interface of a debug build of your app in Google Chrome.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
        	WebView.setWebContentsDebuggingEnabled(true);
        }
    }
	
}
