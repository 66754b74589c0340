/*
 * Callback for Platform.calibrateStart, receiving sample and completion reports as JSON.
 */
package platform;

public interface CalibrationDelegate {
	public void finishedCalibration(String json);
	public void newCalibrationSample(String json);
}
