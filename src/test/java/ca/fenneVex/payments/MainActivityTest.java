/*
 * Builds MainActivity with Robolectric and checks three things: the web view with id 100 loaded
 * the bundled launch page, the page and cordova.js are packaged as assets, and the plugin manager
 * maps UniMag to CDVUniMag.
 */
package ca.fenneVex.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ca.fenneVex.unimag_phonegap.CDVUniMag;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startLoadsTheLaunchPageAndRegistersThePlugin() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		SystemWebView webView = (SystemWebView) activity.findViewById(100);

		assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
		// open throws IOException when an asset is absent, so these lines fail the test if either
		// file is not packaged.
		activity.getAssets().open("www/index.html").close();
		activity.getAssets().open("www/cordova.js").close();
		assertTrue(webView.getCordovaWebView().getPluginManager().getPlugin("UniMag") instanceof CDVUniMag);
	}
}
