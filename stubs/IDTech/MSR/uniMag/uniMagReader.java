/*
 * Stand-in for the IDTech uniMag reader SDK (a device driver no registry serves).
 * The reader sits in the headset jack, so plugging it in or out is the headset broadcast.
 * With no device behind it, it connects with any profile while attached, and answers
 * connections, commands and auto-config after the call has returned, on the main looper.
 * The card itself is the device's: a swipe's data reaches the host through onReceiveMsgCardData.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

public class uniMagReader {
	private static final int COMMAND_SUCCEEDED = 0;

	private final uniMagReaderMsg msg;
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BroadcastReceiver receiver;
	private boolean attached = false;
	private boolean connected = false;

	public uniMagReader(uniMagReaderMsg msg, Context context) {
		this.msg = msg;
		this.context = context;
	}

	public void registerListen() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				attached = intent.getIntExtra("state", 0) == 1;
				if (attached) {
					msg.onReceiveMsgToConnect();
				} else {
					connected = false;
					msg.onReceiveMsgDisconnected();
				}
			}
		};
		context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	public void unregisterListen() {
		if (receiver != null) context.unregisterReceiver(receiver);
		receiver = null;
	}

	public void release() {
		unregisterListen();
		connected = false;
	}

	public void setVerboseLoggingEnable(boolean enable) {
	}

	public String getAttachedReaderType() {
		return attached ? "uniMag" : null;
	}

	public boolean isReaderConnected() {
		return connected;
	}

	public String getInfoModel() {
		return Build.MODEL;
	}

	public void setXMLFileNameWithPath(String path) {
	}

	public boolean loadingConfigurationXMLFile(boolean download) {
		return new File(Environment.getExternalStorageDirectory(), "IDT_uniMagCfg.xml").exists();
	}

	public void connectWithProfile(StructConfigParameters profile) {
		handler.post(() -> {
			connected = attached;
			if (connected) msg.onReceiveMsgConnected();
			else msg.onReceiveMsgTimeout("No reader attached");
		});
	}

	public void startSwipeCard() {
		if (connected) msg.onReceiveMsgToSwipeCard();
	}

	public void stopSwipeCard() {
	}

	public void sendCommandEnableTDES() {
		answer("EnableTDES");
	}

	public void sendCommandEnableAES() {
		answer("EnableAES");
	}

	public void sendCommandGetVersion() {
		answer("GetVersion");
	}

	public void sendCommandGetSettings() {
		answer("GetSettings");
	}

	public void sendCommandSwipeCard() {
		answer("SwipeCard");
	}

	public void sendCommandDefaultGeneralSetting() {
		answer("DefaultGeneralSetting");
	}

	public void sendCommandGetSerialNumber() {
		answer("GetSerialNumber");
	}

	public void sendCommandGetNextKSN() {
		answer("GetNextKSN");
	}

	public void sendCommandEnableErrorNotification() {
		answer("EnableErrorNotification");
	}

	public void sendCommandDisableErrorNotification() {
		answer("DisableErrorNotification");
	}

	public void sendCommandEnableExpDate() {
		answer("EnableExpDate");
	}

	public void sendCommandDisableExpDate() {
		answer("DisableExpDate");
	}

	public void sendCommandEnableForceEncryption() {
		answer("EnableForceEncryption");
	}

	public void sendCommandDisableForceEncryption() {
		answer("DisableForceEncryption");
	}

	public void sendCommandSetPrePAN(int prePAN) {
		answer("SetPrePAN");
	}

	public void sendCommandClearBuffer() {
		answer("ClearBuffer");
	}

	/**
	 * Every command is answered here with result 0 and the command's own name as bytes, with no
	 * reader consulted, whereas the SDK reports the bytes the attached reader sent back.
	 */
	private void answer(String command) {
		handler.post(() -> msg.onReceiveMsgCommandResult(COMMAND_SUCCEEDED, command.getBytes()));
	}

	public void startAutoConfig() {
		handler.post(() -> {
			if (attached) {
				msg.onReceiveMsgAutoConfigProgress(100);
				// Auto-config here jumps straight to 100 and hands back a profile whose four
				// values stay at zero, where the SDK works out a profile for the phone and reports
				// its progress along the way.
				msg.onReceiveMsgAutoConfigCompleted(new StructConfigParameters());
			} else {
				msg.onReceiveMsgTimeout("No reader attached");
			}
		});
	}
}
