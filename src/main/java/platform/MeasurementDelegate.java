/*
 * Callback passed to Platform's measureStart methods; newMeasurement receives JSON text.
 */
package platform;

public interface MeasurementDelegate {
	public void newMeasurement(String json);
}
