/*
 * Drives CDVUniMag's execute actions inside a Robolectric-built MainActivity. Each call goes
 * through execute(), which hands the plugin a fresh Results context, runs the main looper so the
 * reader's posted answers arrive, and returns what was sent. texts() flattens those results into
 * short strings for comparison. A headset-plug broadcast attaches or detaches the reader, and the
 * config file is written to external storage, so a test writes the file and activates the SDK
 * before plugging in.
 */
package ca.fenneVex.unimag_phonegap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;

import ca.fenneVex.payments.MainActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CDVUniMagTest {
	/**
	 * This is the text of a successful connection in the format texts() builds.
	 */
	private static final String CONNECTED = "Connect/Stopped {\"message\":\"Connected\"}";

	private MainActivity activity;
	private CordovaWebView webView;
	private CDVUniMag plugin;

	/** The callback context that execute is handed: keeps what it sends the page, as the page reads it. */
	private class Results extends CallbackContext {
		private final List<PluginResult> sent = new ArrayList<PluginResult>();

		Results() {
			super("UniMag", webView);
		}

		@Override
		public void sendPluginResult(PluginResult pluginResult) {
			// Once a result without keepCallback has finished the context, later results are no
			// longer recorded, so a list holds only what the page could still receive on that
			// callback.
			if (!isFinished()) sent.add(pluginResult);
			super.sendPluginResult(pluginResult);
		}

		List<String> texts() throws JSONException {
			List<String> texts = new ArrayList<String>();
			for (PluginResult result : sent) {
				// getMessage returns the payload as JSON, so parsing gives a String for text, a
				// Boolean for a flag and a JSONObject for a notification.
				Object value = new JSONTokener(result.getMessage()).nextValue();
				if (value instanceof JSONObject) {
					JSONObject notif = (JSONObject) value;
					// For example, taskEnum Connect, taskNotifEnum Stopped and info
					// {"message":"Connected"} give CONNECTED. JSONObject.toString escapes slashes,
					// which is why card data shows CARD\/TEST.
					value = notif.getString("taskEnum") + "/" + notif.getString("taskNotifEnum") + " " + notif.getJSONObject("info");
				}
				texts.add(String.valueOf(value));
			}
			return texts;
		}
	}

	@Before
	public void startApp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivityTest uses the same view id 100 for the SystemWebView.
		webView = ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
		plugin = (CDVUniMag) webView.getPluginManager().getPlugin("UniMag");
	}

	private Results execute(String action, Object... args) throws JSONException {
		Results results = new Results();
		plugin.execute(action, new JSONArray(Arrays.asList(args)), results);
		// The reader answers connections, commands and auto-config through posts to the main
		// looper, so idling delivers those answers before the results are read.
		shadowOf(Looper.getMainLooper()).idle();
		return results;
	}

	private void writeConfig() throws IOException {
		// The reader's loadingConfigurationXMLFile only checks that this file exists in the
		// external storage root.
		FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "IDT_uniMagCfg.xml"));
		writer.write("<config>\n <other><baudRate>none</baudRate></other>\n <robolectric>\n"
				+ "  <support_status>Supported</support_status>\n  <directionOutputWave>1</directionOutputWave>\n  <InputFreq>48000</InputFreq>\n"
				+ "  <OutputFreq>48000</OutputFreq>\n  <baudRate>9600</baudRate>\n </robolectric>\n</config>\n");
		writer.close();
	}

	private void plug(int state) {
		// State 1 attaches the reader and any other value detaches it. Idling runs the reader's
		// headset receiver.
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Order matters: without the file, activateSDK answers Deactivated, and the reader only hears
	 * a plug while its headset listener is registered.
	 */
	private void connect() throws Exception {
		writeConfig();
		execute("activateSDK");
		plug(1);
		assertEquals(Arrays.asList(CONNECTED), execute("startTaskConnect").texts());
	}

	@Test
	public void activateSDKAnswersActivatedOnlyWithTheConfigFile() throws Exception {
		assertEquals(Arrays.asList("Deactivated"), execute("activateSDK").texts());
		AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Even without the config file, activation sets the music stream to its maximum volume.
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));

		writeConfig();
		assertEquals(Arrays.asList("Activated"), execute("activateSDK").texts());
	}

	@Test
	public void readerEventsReachThePage() throws Exception {
		assertEquals(Arrays.asList("false"), execute("isReaderAttached").texts());
		writeConfig();
		Results notifications = execute("activateSDK");
		assertEquals(Arrays.asList("false"), execute("isReaderAttached").texts());
		plug(1);
		assertEquals(Arrays.asList("true"), execute("isReaderAttached").texts());
		plugin.onReceiveMsgFailureInfo(0, "failure");
		plug(0);
		assertEquals(Arrays.asList("false"), execute("isReaderConnected").texts());
		execute("deactivateSDK");
		execute("stopTask");
		// The activateSDK context keeps its callback, so it collects the later events: the plug-in
		// as Attached, the failure info as E_ plus its message, then Deactivated.
		assertEquals(Arrays.asList("Activated", "Attached", "E_failure", "Deactivated"), notifications.texts());
	}

	@Test
	public void startTaskConnectNeedsTheConfigFileAndTheReader() throws Exception {
		Results notifications = execute("activateSDK");
		assertEquals(Arrays.asList("Connect/StartFailed {\"message\":\"Config file doesn't exist. Contact support.\"}"),
				execute("startTaskConnect").texts());

		writeConfig();
		// With the file present but nothing plugged in, the call itself sends nothing. The
		// reader's posted timeout arrives on the activateSDK context as E_timeout, after the
		// Deactivated it got for the missing file.
		assertEquals(Arrays.asList(), execute("startTaskConnect").texts());
		assertEquals(Arrays.asList("Deactivated", "E_timeout"), notifications.texts());

		plug(1);
		assertEquals(Arrays.asList(CONNECTED), execute("startTaskConnect").texts());
		assertEquals(Arrays.asList("true"), execute("isReaderConnected").texts());

		plug(0);
		assertTrue(execute("startTaskConnect").texts().get(0).startsWith("Connect/StartFailed"));
	}

	@Test
	public void startTaskSwipeEndsWithTheCardData() throws Exception {
		assertEquals(Arrays.asList("Swipe/StartFailed {\"message\":\"Reader not connected.\"}"), execute("startTaskSwipe").texts());
		connect();
		Results swipe = execute("startTaskSwipe");
		// The card data comes from the device, so the test calls the callback directly; its flag
		// and bytes end the swipe.
		plugin.onReceiveMsgCardData((byte) 0, "%B4111111111111111^CARD/TEST^2912?".getBytes());
		assertEquals(Arrays.asList("Swipe/Update {\"message\":\"Ready\"}",
				"Swipe/Started {\"message\":\"Swipe process started\"}",
				"Swipe/Stopped {\"flag\":\"0\",\"cardData\":\"%B4111111111111111^CARD\\/TEST^2912?\"}"), swipe.texts());
	}

	@Test
	public void swipeCardReceivesTheNextCardData() throws Exception {
		execute("activateSDK");
		Results swipe = execute("swipeCard");
		// swipeCard needs only activation, not a connection, and vibrates for 1200 ms.
		assertEquals(1200, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		plugin.onReceiveMsgCardData((byte) 0, "%B4111111111111111?".getBytes());
		assertEquals(Arrays.asList("Swipe/Stopped {\"flag\":\"0\",\"cardData\":\"%B4111111111111111?\"}"), swipe.texts());
	}

	@Test
	public void getRunningTaskFollowsTheSwipeUntilStopTask() throws Exception {
		connect();
		assertEquals(Arrays.asList("None"), execute("getRunningTask").texts());
		execute("startTaskSwipe");
		assertEquals(Arrays.asList("Swipe"), execute("getRunningTask").texts());
		assertEquals(Arrays.asList("true"), execute("stopTask").texts());
		plugin.onReceiveMsgCardData((byte) 0, "%B4111111111111111?".getBytes());
		assertEquals(Arrays.asList("None"), execute("getRunningTask").texts());
	}

	@Test
	public void deactivateSDKReleasesTheReader() throws Exception {
		writeConfig();
		Results notifications = execute("activateSDK");
		execute("deactivateSDK");
		plug(1);
		// After deactivateSDK, a plug produces no Attached event.
		assertEquals(Arrays.asList("Activated"), notifications.texts());
	}

	@Test
	public void startTaskSendCommandAnswersWithTheReadersResult() throws Exception {
		assertEquals(Arrays.asList("SendCommand/StartFailed {\"message\":\"Reader not connected.\"}"), execute("startTaskSendCommand", CDVUniMag.cmdGetVersion).texts());
		connect();
		assertEquals(Arrays.asList("SendCommand/StartFailed {\"message\":\"Unknown command.\"}"),
				execute("startTaskSendCommand", CDVUniMag.cmdUnknown).texts());
		// The reader answers every command with result 0 and the command's name as its data.
		assertEquals(Arrays.asList("SendCommand/Started {\"message\":\"Command sent\"}",
				"SendCommand/Stopped {\"result\":\"0\",\"data\":\"GetVersion\"}"),
				execute("startTaskSendCommand", CDVUniMag.cmdGetVersion).texts());
	}

	@Test
	public void autoConfigStartConnectsWithTheProfileFound() throws Exception {
		assertEquals(Arrays.asList("Connect/StartFailed {\"message\":\"Reader not activated.\"}"), execute("autoConfigStart").texts());
		execute("activateSDK");
		plug(1);
		// Auto-config needs no config file. After activation and a plug-in, it sends Connecting
		// twice and then the same Connected text as startTaskConnect.
		assertEquals(Arrays.asList("Connect/Update {\"message\":\"Connecting\"}", "Connect/Update {\"message\":\"Connecting\"}", CONNECTED),
				execute("autoConfigStart").texts());
	}
}
