package controller.loaders;

import controller.Demodulator;
import controller.FileAction;
import controller.WaveCleaner;

import gui.CassetteLogger;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * An {@link controller.IOAction} implementation, representing a factory for streams filled with samples read from a physical file on disk.
 * The formats supported depend on the Java version.
 */
public class AudioFileLoader extends FileAction {

	/**
	 * When set, samples pass through a WaveCleaner before demodulation.
	 */
	private boolean filter;

	/**
	 * Constructs a new AudioFileLoader.
	 * 
	 * @param useV2 not used
	 * @param filter whether to pass the input through a {@link WaveCleaner}
	 */
	public AudioFileLoader(boolean useV2, boolean filter) {
		this.filter = filter;
	}

	/**
	 * Calls {@link #AudioFileLoader(boolean, boolean)}, passing true and false.
	 */
	public AudioFileLoader() {
		this(true, false);
	}

	@Override
	protected FileFilter[] getFilters() {
		return new FileFilter[]{ new FileNameExtensionFilter("Audio files (*.wav, *.flac)", "wav", "flac") };
	}

	@Override
	public boolean isLoadingAction() { return true; }

	@Override
	public String[] getMenuPath() {
		return new String[]{ "Import", "Audio file" };
	}

	@Override
	public void start() {
		for(File file : source) {
			// The demodulator is fetched and reset for each file, so no decoder state carries over
			// between files.
			Demodulator demodulator = cassette.getOptions().getDemodulator();
			AudioFormat format = null;

			// The file's stream is closed whether or not reading it fails.
			try(AudioInputStream fileInput = AudioSystem.getAudioInputStream(file)) {
				AudioInputStream input = fileInput;
				if(filter) input = new WaveCleaner(input);

				// Kept outside the try body's scope so the format can be printed in the error
				// branch.
				format = input.getFormat();

				demodulator.reset();
				demodulator.parse(input);

				CassetteLogger.info("Loaded " + file.getName());
				input.close();
			} catch(Exception e) {
				// AudioSystem reports unreadable or unconvertible audio with
				// IllegalArgumentException, so it gets the user-facing format dialog.
				if(e instanceof IllegalArgumentException) {
					JOptionPane.showMessageDialog(null, "File " + file.getName() + " is in an unsupported format.\nPlease convert it to 16-bit mono first.");
					CassetteLogger.warn("Could not load " + file.getName() + ": " + e.getMessage());

					CassetteLogger.debug("Format: " + format.getSampleRate() + "Hz, " + format.getSampleSizeInBits()
							+ " bits per sample, channels: " + format.getChannels() + ", big endian: " + format.isBigEndian()
							+ ", encoding: " + format.getEncoding()); //will crash if no format has been read yet, but this is debug info
				} else {
					// Other errors are only logged, and the loop moves on to the next file.
					CassetteLogger.warn("Error while loading " + file.getName() + ":\n" + e.getClass().getName()
							+ ": " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}
}
