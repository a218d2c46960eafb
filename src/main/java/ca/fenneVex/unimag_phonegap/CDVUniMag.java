/*
 * Bridges an IDTech uniMag card reader to JavaScript through Cordova. execute dispatches named
 * actions. activateSDK creates and registers the reader and holds one long-lived callback,
 * notifCallback, for plain status strings. The startTask actions store a second callback,
 * taskCallback, which receives JSON task notifications built by sendTaskNotif. The reader answers
 * through the uniMagReaderMsg methods, which feed those same two callbacks, and a task ends with
 * Stopped or StartFailed. activateSDK must run before any task; startTaskConnect reads a per-model
 * profile from an XML file with a SAX handler before it connects.
 */
package ca.fenneVex.unimag_phonegap;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Vibrator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Cordova plugin bridging the IDTech uniMag card reader to JavaScript.
 */

public class CDVUniMag extends CordovaPlugin implements uniMagReaderMsg {
	private static final int REQUEST_GET_XML_FILE = 1;
	private static final int REQUEST_GET_BIN_FILE = 2;
	private static final int REQUEST_GET_ENCRYPTED_BIN_FILE = 3;
	
	/**
	 * Command codes that JavaScript passes as the first argument of startTaskSendCommand, which
	 * maps each one to a single reader call; any other value, including cmdUnknown, reports
	 * StartFailed.
	 */
	public static final int cmdUnknown = 0;
	public static final int cmdEnableTDES = 1;
	public static final int cmdEnableAES = 2;
	public static final int cmdGetVersion = 3;
	public static final int cmdGetSettings = 4;
	public static final int cmdSwipeCard = 5;
	public static final int cmdDefaultGeneralSetting = 6;
	public static final int cmdGetSerialNumber = 7;
	public static final int cmdGetNextKSN = 8;
	public static final int cmdEnableErrorNotification = 9;
	public static final int cmdDisableErrorNotification = 10;
	public static final int cmdEnableExpDate = 11;
	public static final int cmdDisableExpDate = 12;
	public static final int cmdEnableForceEncryption = 13;
	public static final int cmdDisableForceEncryption = 14;
	public static final int cmdSetPrePAN = 15;
	public static final int cmdClearBuffer = 16;
	
	public static final int typeToPowerupUniMag = 0;
	public static final int typeToUpdateXML = 1;
	public static final int typeToOverwriteXML = 2;
	public static final int typeToTryAutoConfig = 3;
	public static final int typeToReportToIdtech = 4;
	
	/**
	 * Null until activateSDK runs and again after deactivateSDK; the actions that touch the reader
	 * either check it or end up in a catch when it is null.
	 */
	private uniMagReader myUniMagReader = null;
	private Context context = null;
	private boolean isUseAutoConfigProfileChecked = false;
	private int percent = 0;
	private long beginTime = 0;
	private long beginTimeOfAutoConfig = 0;
	private boolean autoconfig_running = false;
	private StructConfigParameters profile = null;
	
	/**
	 * Kept open across calls to carry reader lifecycle strings: Activated, Deactivated, Attached,
	 * E_timeout and E_failure. It is assigned in execute before activateSDK creates the reader, so
	 * reader events always find it set.
	 */
	private CallbackContext notifCallback;
	/**
	 * Callback of the latest task action; each new task overwrites it, so only one task's
	 * notifications are delivered at a time. stopTask sets it to null, and sendTaskNotif then
	 * drops notifications.
	 */
	private CallbackContext taskCallback;
	/**
	 * Task name returned by getRunningTask; it goes back to None when a task ends with Stopped or
	 * StartFailed, or on stopTask.
	 */
	private String runningTask = "None";
	
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
	    boolean wasExecuted = true;
		
	    // context and notifCallback are assigned first because activateSDK builds the reader from
	    // context and reports through notifCallback.
	    if (action.equals("activateSDK")) {
			context = this.cordova.getActivity().getApplicationContext();
			notifCallback = callbackContext;
			activateSDK();
	    }
	    else if (action.equals("deactivateSDK")) {
	    	deactivateSDK();
	    }
	    else if (action.equals("isReaderAttached")) {
	    	// The reader counts as attached when it reports an attached reader type; with no
	    	// reader the answer is false rather than an error.
	    	boolean isAttached = false;
	    	if (myUniMagReader != null && myUniMagReader.getAttachedReaderType() != null)
	    		isAttached = true;
	    	PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, isAttached);
	        callbackContext.sendPluginResult(pluginResult);
	    }
	    else if (action.equals("isReaderConnected")) {
	    	boolean isConnected = myUniMagReader != null && myUniMagReader.isReaderConnected();
	    	PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, isConnected);
	        callbackContext.sendPluginResult(pluginResult);
	    }
	    else if (action.equals("getRunningTask")) {
	    	PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, runningTask);
	        callbackContext.sendPluginResult(pluginResult);
	    }
	    else if (action.equals("stopTask")) {
	    	// Clearing taskCallback before stopSwipeCard means any notification the stop triggers
	    	// is dropped by the null check in sendTaskNotif instead of reaching the old task.
	    	taskCallback = null;
	    	runningTask = "None";
	    	if (myUniMagReader != null) myUniMagReader.stopSwipeCard();
	    	PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, true);
	        callbackContext.sendPluginResult(pluginResult);
	    }
	    else if (action.equals("startTaskConnect")) {
	    	taskCallback = callbackContext;
	    	startTaskConnect();
	    }
	    else if (action.equals("startTaskSwipe")) {
	    	taskCallback = callbackContext;
	    	startTaskSwipe();
	    }
	    else if (action.equals("startTaskSendCommand")) {
	    	taskCallback = callbackContext;
	    	startTaskSendCommand(args);
	    }
	    else if (action.equals("swipeCard")) {
	    	// Only stores the callback and vibrates; later Swipe notifications from the reader go
	    	// to this callback.
	    	taskCallback = callbackContext;
			Vibrator v = (Vibrator) this.cordova.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrate for 1200 milliseconds
			v.vibrate(1200);
	    }
	    else if (action.equals("autoConfigStart")) {
	    	Vibrator v = (Vibrator) this.cordova.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrate for 4500 milliseconds
			v.vibrate(4500);
			// Progress and completion arrive in the onReceiveMsgAutoConfig methods as Connect
			// Update notifications, and onReceiveMsgConnected finally sends Connect Stopped.
			taskCallback = callbackContext;
			runningTask = "Connect";
			if (myUniMagReader != null) myUniMagReader.startAutoConfig();
			else {
				ArrayList<String> info = new ArrayList<String>();
				info.add("message"); info.add("Reader not activated.");
				sendTaskNotif("Connect", "StartFailed", info);
			}
	    }
		else
			wasExecuted = false;
		
		// An unknown action name leaves this false, and Cordova reports it to JavaScript as an
		// invalid action.
		return wasExecuted;
	}
	
	private void activateSDK() {
		// Tearing down an existing reader first keeps a repeated activateSDK from leaving a second
		// registered listener behind.
		if (myUniMagReader != null) {
			myUniMagReader.unregisterListen();
			myUniMagReader.stopSwipeCard();
			myUniMagReader.release();
			myUniMagReader= null;
		}
		
		myUniMagReader = new uniMagReader(this, context);
		myUniMagReader.setVerboseLoggingEnable(true);
		myUniMagReader.registerListen();
		
		// Raises the music stream to its maximum and makes the hardware volume keys control that
		// stream.
		AudioManager am = (AudioManager) this.cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		this.cordova.getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		myUniMagReader.setXMLFileNameWithPath(null);
		// Both outcomes keep notifCallback open so later events reach the same JavaScript
		// callback; Deactivated here means the configuration did not load.
		if (myUniMagReader.loadingConfigurationXMLFile(true)) {
	    	PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "Activated");
	    	pluginResult.setKeepCallback(true);
	        notifCallback.sendPluginResult(pluginResult);
		} else {
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "Deactivated");
	    	pluginResult.setKeepCallback(true);
	        notifCallback.sendPluginResult(pluginResult);
		}
	}
	
	private void deactivateSDK() {
		// Returns at once when there is no reader, so a repeated call, or a call after a
		// disconnect, does nothing.
		if (myUniMagReader == null) return;
		myUniMagReader.stopSwipeCard();
		myUniMagReader.release();
		myUniMagReader= null;
	}
	
	private void startTaskConnect() {
		// The profile comes from IDT_uniMagCfg.xml at the root of external storage; without that
		// file the task fails at once with StartFailed.
		File xmlFile = new File(Environment.getExternalStorageDirectory(), "IDT_uniMagCfg.xml");
		if(xmlFile.exists())
		{
			try {
				saxParser = factory.newSAXParser();
				// modelNumber must be set before parsing, because the handler uses it to find this
				// model's element. If activateSDK has not run, myUniMagReader is null here and the
				// catch reports StartFailed.
				modelNumber = myUniMagReader.getInfoModel();

				// Create InputStream for underlying file
	            InputStream inputStream = new FileInputStream(xmlFile);

	            // Create InputSource from Reader for SAX Parser
	            Reader reader = new InputStreamReader(inputStream, "UTF-8");

				InputSource is = new InputSource(reader);
				is.setEncoding("UTF-8");
				// The reader is closed even when parsing throws; the exception then goes to the
				// catch below.
				try { saxParser.parse(is, saxHandler); } finally { reader.close(); }
				
				// Each get needs its key in profileProperties; a missing key yields null, unboxing
				// throws and the task ends in StartFailed. The map is never cleared, so entries
				// from earlier parses remain.
				StructConfigParameters deviceProfile = new StructConfigParameters();
				deviceProfile.setDirectionOutputWave(profileProperties.get("directionOutputWave").shortValue());
				deviceProfile.setFrequenceInput(profileProperties.get("InputFreq").intValue());
				deviceProfile.setFrequenceOutput(profileProperties.get("OutputFreq").intValue());
				deviceProfile.setBaudRate(profileProperties.get("baudRate").shortValue());
				// Connect Stopped comes later from onReceiveMsgConnected, not from this method.
				runningTask = "Connect";
				myUniMagReader.connectWithProfile(deviceProfile);
				
			} catch (Exception e) {
				e.printStackTrace();
				ArrayList<String> info = new ArrayList<String>();
				info.add("message"); info.add(e.toString());
				sendTaskNotif("Connect", "StartFailed", info);
			}
		} else {
			// alarm the file doesn't exist
			ArrayList<String> info = new ArrayList<String>();
			info.add("message"); info.add("Config file doesn't exist. Contact support.");
			sendTaskNotif("Connect", "StartFailed", info);
		}
	}
	
	private void startTaskSwipe() {
		// Swiping needs a connected reader, not just an activated one; Started keeps taskCallback
		// open until onReceiveMsgCardData sends Stopped.
		if (myUniMagReader != null && myUniMagReader.isReaderConnected())
			{
				ArrayList<String> info = new ArrayList<String>();
				info.add("message"); info.add("Swipe process started");
				runningTask = "Swipe";
				myUniMagReader.startSwipeCard();
				sendTaskNotif("Swipe", "Started", info);
			}
		else {
			ArrayList<String> info = new ArrayList<String>();
			info.add("message"); info.add("Reader not connected.");
			sendTaskNotif("Swipe", "StartFailed", info);
		}
	}
	
	private void startTaskSendCommand(JSONArray args) throws JSONException {
		if (myUniMagReader != null && myUniMagReader.isReaderConnected())
			{
				ArrayList<String> info = new ArrayList<String>();
				runningTask = "SendCommand";
				// args[0] selects the command; cmdSetPrePAN also reads args[1], and a missing
				// argument throws JSONException out of execute.
				switch (args.getInt(0)) {
				case cmdEnableTDES: myUniMagReader.sendCommandEnableTDES(); break;
				case cmdEnableAES: myUniMagReader.sendCommandEnableAES(); break;
				case cmdGetVersion: myUniMagReader.sendCommandGetVersion(); break;
				case cmdGetSettings: myUniMagReader.sendCommandGetSettings(); break;
				case cmdSwipeCard: myUniMagReader.sendCommandSwipeCard(); break;
				case cmdDefaultGeneralSetting: myUniMagReader.sendCommandDefaultGeneralSetting(); break;
				case cmdGetSerialNumber: myUniMagReader.sendCommandGetSerialNumber(); break;
				case cmdGetNextKSN: myUniMagReader.sendCommandGetNextKSN(); break;
				case cmdEnableErrorNotification: myUniMagReader.sendCommandEnableErrorNotification(); break;
				case cmdDisableErrorNotification: myUniMagReader.sendCommandDisableErrorNotification(); break;
				case cmdEnableExpDate: myUniMagReader.sendCommandEnableExpDate(); break;
				case cmdDisableExpDate: myUniMagReader.sendCommandDisableExpDate(); break;
				case cmdEnableForceEncryption: myUniMagReader.sendCommandEnableForceEncryption(); break;
				case cmdDisableForceEncryption: myUniMagReader.sendCommandDisableForceEncryption(); break;
				case cmdSetPrePAN: myUniMagReader.sendCommandSetPrePAN(args.getInt(1)); break;
				case cmdClearBuffer: myUniMagReader.sendCommandClearBuffer(); break;
				// The return skips the Command sent notification; StartFailed has already reset
				// runningTask to None.
				default:
					info.add("message"); info.add("Unknown command.");
					sendTaskNotif("SendCommand", "StartFailed", info);
					return;
				}
				info.add("message"); info.add("Command sent");
				sendTaskNotif("SendCommand", "Started", info);
			}
		else {
			ArrayList<String> info = new ArrayList<String>();
			info.add("message"); info.add("Reader not connected.");
			sendTaskNotif("SendCommand", "StartFailed", info);
		}
	}
	
	/**
	 * infoArray alternates keys and values, so it needs an even length. For example, [message,
	 * Connected] with task Connect and type Stopped gives {taskEnum: Connect, taskNotifEnum:
	 * Stopped, info: {message: Connected}}.
	 */
	private void sendTaskNotif(String task, String type, ArrayList infoArray) {
		JSONObject returnDict = new JSONObject();
		JSONObject info = new JSONObject();
		PluginResult pluginResult;
		try {
			returnDict.put("taskEnum", task);
			returnDict.put("taskNotifEnum", type);
			for (int i = 0; i < infoArray.size(); i += 2) {
				info.put((String)infoArray.get(i), (String)infoArray.get(i + 1));
			}
			returnDict.put("info", info);
			
			pluginResult = new PluginResult(PluginResult.Status.OK, returnDict); 
		} catch (JSONException e) {
			// A JSON failure still reaches the task callback, as an ERROR result carrying the
			// exception text.
			pluginResult = new PluginResult(PluginResult.Status.ERROR, e.toString());
		}
    	// Stopped and StartFailed end the task: the callback is not kept, so Cordova closes it,
    	// and runningTask returns to None. Started and Update keep it open for more notifications.
    	if (!type.equals("Stopped") && !type.equals("StartFailed")) pluginResult.setKeepCallback(true);
    	else runningTask = "None";
        if (taskCallback != null) taskCallback.sendPluginResult(pluginResult);
	}
	
	@Override
	public void onReceiveMsgCommandResult(int result, byte[] data) {
		// Ends the SendCommand task with the result code and the response bytes decoded with the
		// platform default charset.
		ArrayList info = new ArrayList<String>();
		info.add("result"); info.add(String.valueOf(result));
		info.add("data"); info.add(new String(data));
		sendTaskNotif("SendCommand", "Stopped", info);
	}

	@Override
	public void onReceiveMsgCardData(byte flag, byte[] cardData) {
		// The card bytes are decoded with the platform default charset and the flag byte is
		// printed as a signed number; together they end the Swipe task.
		ArrayList info = new ArrayList<String>();
		String strCardData = new String(cardData);
		info.add("flag"); info.add(String.valueOf(flag));
		info.add("cardData"); info.add(strCardData);
		sendTaskNotif("Swipe", "Stopped", info);
	}

	@Override
	public void onReceiveMsgToConnect() {
		Vibrator v = (Vibrator) this.cordova.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrate for 200 milliseconds
		v.vibrate(200);
		
		// Goes to notifCallback rather than taskCallback, because attachment is not tied to any
		// task.
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "Attached");
    	pluginResult.setKeepCallback(true);
        notifCallback.sendPluginResult(pluginResult);
	}

	@Override
	public void onReceiveMsgConnected() {
		Vibrator v = (Vibrator) this.cordova.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrate for 250 milliseconds
		v.vibrate(250);
		
		// Closes the Connect task, whether startTaskConnect or autoConfigStart began it.
		ArrayList info = new ArrayList<String>();
		info.add("message"); info.add("Connected");
		sendTaskNotif("Connect", "Stopped", info);
	}

	@Override
	public void onReceiveMsgDisconnected() {
		Vibrator v = (Vibrator) this.cordova.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrate for 250 milliseconds
		v.vibrate(250);
		
		// Releasing the reader makes isReaderAttached and isReaderConnected report false, and
		// activateSDK must run again before any task.
		deactivateSDK();
		
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "Deactivated");
    	pluginResult.setKeepCallback(true);
        notifCallback.sendPluginResult(pluginResult);
	}

	@Override
	public void onReceiveMsgTimeout(String strTimeoutMsg) {
		// The timeout message is not passed on; JavaScript receives only the fixed code.
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "E_timeout");
    	pluginResult.setKeepCallback(true);
        notifCallback.sendPluginResult(pluginResult);
	}

	@Override
	public void onReceiveMsgSDCardDFailed(String strMsrData) {
	}

	@Override
	public void onReceiveMsgProcessingCardData() {
		
	}

	@Override
	public void onReceiveMsgToSwipeCard() {
		// Update keeps the Swipe task open and marks the point where the reader waits for a card.
		ArrayList info = new ArrayList<String>();
		info.add("message"); info.add("Ready");
		sendTaskNotif("Swipe", "Update", info);
	}

	@Override
	public void onReceiveMsgFailureInfo(int index, String strMessage) {
		// Only the fixed code is sent; index and strMessage are not passed on.
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "E_failure");
    	pluginResult.setKeepCallback(true);
        notifCallback.sendPluginResult(pluginResult);
	}
	
	@Override
	public void onReceiveMsgToCalibrateReader() {
		Vibrator v = (Vibrator) this.cordova.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrate for 4500 milliseconds
		v.vibrate(4500);
	}

	@Override
	public void onReceiveMsgAutoConfigProgress(int progressValue) {
		Vibrator v = (Vibrator) this.cordova.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrate for 250 milliseconds
		v.vibrate(250);
		
		// The progress value is not forwarded; every step sends the same Connecting update.
		ArrayList info = new ArrayList<String>();
		info.add("message"); info.add("Connecting");
		sendTaskNotif("Connect", "Update", info);
	}
	
	@Override
	public void onReceiveMsgAutoConfigProgress(int percent, double result,
			String resultInString) {
		Vibrator v = (Vibrator) this.cordova.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrate for 250 milliseconds
		v.vibrate(250);
		
		// Same as the one-argument form: percent and result are not passed on.
		ArrayList info = new ArrayList<String>();
		info.add("message"); info.add("Connecting");
		sendTaskNotif("Connect", "Update", info);
	}
	
	@Override
	public void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile) {
		Vibrator v = (Vibrator) this.cordova.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrate for 1500 milliseconds
		v.vibrate(1500);
		
		// Connects with the profile that auto-config found; onReceiveMsgConnected then closes the
		// Connect task.
		myUniMagReader.connectWithProfile(profile);
		ArrayList info = new ArrayList<String>();
		info.add("message"); info.add("Connecting");
		sendTaskNotif("Connect", "Update", info);
	}
	
	/**
	 * Parser state for startTaskConnect: saxParser is made fresh from factory for each parse, the
	 * handler writes into profileProperties, and modelNumber selects which model's element is
	 * read.
	 */
	SAXParser saxParser;
	SAXParserFactory factory = SAXParserFactory.newInstance();
	HashMap<String, Integer> profileProperties = new HashMap<String, Integer>();
	String modelNumber;
	
	// Collects the integer properties listed under the current model's element in the config XML
	DefaultHandler saxHandler = new DefaultHandler() {
	
		// True between the start and end tags of the element named like modelNumber, compared
		// case-insensitively; only then are child names and text recorded.
		boolean inModel = false;
		String currentProperty;
		String propertyValue;
		int printCount = 0;
		int printCount2 = 0;
	
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Inside the model, each start tag names the property whose text follows; outside it,
			// only the model's own tag is watched for.
			if(inModel) currentProperty = qName;
			else if(qName.equalsIgnoreCase(modelNumber)) inModel = true;
		}
	
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if(!inModel) return;
			// support_status text is thrown away; every other child must close with integer text,
			// or parseInt throws and startTaskConnect reports StartFailed.
			if(qName.equalsIgnoreCase(modelNumber)) inModel = false;
			else if(qName.equals("support_status")) propertyValue = null;
			else {
				// Text can include whitespace gathered between tags, and trim removes it; for
				// example, accumulated text "\n  3 " stores 3 under currentProperty.
				profileProperties.put(currentProperty, Integer.parseInt(propertyValue.trim()));
				propertyValue = null;
			}
		}
	
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// SAX may split one text node across several calls, so fragments are appended until
			// endElement uses them.
			if(inModel) {
				String charFragment = new String(ch, start, length);
				if(charFragment != null) {
					if (propertyValue == null) propertyValue = charFragment;
					else propertyValue += charFragment;
				}
			}
		}
	};

	
	@Override
	public boolean getUserGrant(int nType, String strMessage) {
		// Answers yes to every grant request from the reader, whatever nType and message it
		// passes.
		return true;
	}
}
