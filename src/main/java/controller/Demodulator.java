package controller;

import javax.sound.sampled.AudioInputStream;

/**
 * Contract for audio decoders. parse runs until the audio is exhausted or stop is called, and stop
 * may come from another thread while parse is running.
 */
public interface Demodulator {

	/**
	 * Called to instruct the demodulator to start parsing an audio stream
	 * and pass parsed data to the cassette.
	 * 
	 * The parser must terminate when the audio data is exhausted, or when
	 * it has been stopped using the stop method. 
	 * @param sourceStream
	 * @throws Exception
	 */
	void parse(AudioInputStream sourceStream) throws Exception;
	
	/**
	 * Used to instruct the parser to terminate operation. The method must be 
	 * synchronized.
	 */
	void stop();

	/**
	 * Resets the parser so it can be used again after being stopped.
	 */
	void reset();

	/**
	 * Returns a String description for the parser.
	 * @return description String for the parser.
	 */
	String getName();
	
	/**
	 * Returns a suggested signal level cutoff. The value will be
	 * adjusted based on amplification.
	 * @return cutoff value.
	 */
	int getDefaultCutoff();
	
}
