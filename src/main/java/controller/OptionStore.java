/*
 * Accessors for decoding settings: demodulator choice, signal cutoff, pre-amplification, block
 * filtering and log clearing.
 */
package controller;

public interface OptionStore {
	public boolean ignoreUnrecognizedBlocks();
	public boolean onlyImportRaw();
	public Demodulator getDemodulator();
	public int getSignalCutoff();
	public int getPreAmplification();
	public boolean autoClearLog();
}
