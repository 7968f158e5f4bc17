package gui;

/**
 * Receives progress percentages broadcast by CassetteLogger.
 */
public interface LoggerMeter {

	/**
	 * Set the meter to the given percentage.
	 * 
	 * @param percent
	 */
	public void setMeter(int percent);

	/**
	 * Set the auxiliary meter to the given percentage.
	 * 
	 * @param percent
	 */
	public void setAuxMeter(int percent);

}
