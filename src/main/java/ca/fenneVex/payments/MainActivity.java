package ca.fenneVex.payments;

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
        
        // allows to debug the web interface of your app in Google Chrome.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	WebView.setWebContentsDebuggingEnabled(true);
        }
    }
	
}
