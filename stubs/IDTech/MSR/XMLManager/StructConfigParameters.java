/*
 * Stand-in for the IDTech uniMag reader SDK (a device driver no registry serves):
 * a reader profile, holding the four values that CDVUniMag sets.
 */
package IDTech.MSR.XMLManager;

public class StructConfigParameters {
	private short directionOutputWave;
	private int frequenceInput;
	private int frequenceOutput;
	private short baudRate;

	public void setDirectionOutputWave(short directionOutputWave) {
		this.directionOutputWave = directionOutputWave;
	}

	public void setFrequenceInput(int frequenceInput) {
		this.frequenceInput = frequenceInput;
	}

	public void setFrequenceOutput(int frequenceOutput) {
		this.frequenceOutput = frequenceOutput;
	}

	public void setBaudRate(short baudRate) {
		this.baudRate = baudRate;
	}
}
