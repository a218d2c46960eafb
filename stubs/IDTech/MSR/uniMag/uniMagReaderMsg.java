/*
 * Stand-in for the IDTech uniMag reader SDK (a device driver no registry serves):
 * the callbacks through which the reader reports to its host.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

public interface uniMagReaderMsg {
	void onReceiveMsgCommandResult(int result, byte[] data);
	void onReceiveMsgCardData(byte flag, byte[] cardData);
	void onReceiveMsgToConnect();
	void onReceiveMsgConnected();
	void onReceiveMsgDisconnected();
	void onReceiveMsgTimeout(String strTimeoutMsg);
	void onReceiveMsgSDCardDFailed(String strMsrData);
	void onReceiveMsgProcessingCardData();
	void onReceiveMsgToSwipeCard();
	void onReceiveMsgFailureInfo(int index, String strMessage);
	void onReceiveMsgToCalibrateReader();
	void onReceiveMsgAutoConfigProgress(int progressValue);
	void onReceiveMsgAutoConfigProgress(int percent, double result, String resultInString);
	void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile);
	boolean getUserGrant(int nType, String strMessage);
}
