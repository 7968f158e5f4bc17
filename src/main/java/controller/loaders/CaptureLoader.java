package controller.loaders;

import controller.Demodulator;
import controller.IOAction;
import controller.StopCallback;

import gui.CassetteLogger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.swing.JOptionPane;

import model.Cassette;

/**
 * {@link controller.IOAction} implementation, representing a factory for streams filled with samples received
 * directly from an audio capture device.
 */
public class CaptureLoader implements IOAction {

	private Cassette c;
	private Demodulator p;

	private TargetDataLine mic;
	private AudioInputStream micStream;

	private Mixer.Info mixerInfo;
	private boolean customSource;

	/**
	 * Constructs a new CaptureLoader.
	 * 
	 * @param customSource whether to present an option dialog to let the user choose the device
	 */
	public CaptureLoader(boolean customSource) {
		this.customSource = customSource;
	}

	@Override
	public boolean isLoadingAction() { return true; }

	@Override
	public boolean canStop() { return true; }

	@Override
	public String[] getMenuPath() {
		return new String[]{ "Import", "From audio capture" + (customSource ? " (custom source)" : "") };
	}

	@Override
	public void setController(Cassette c, StopCallback s) {
		// The StopCallback is not kept.
		this.c = c;
	}

	@Override
	public boolean setSource() {
		// Without a custom source, the default capture device is used.
		if(!customSource) return true;

		//let the user pick a mixer
		StringBuffer sb = new StringBuffer();
		sb.append("Please choose an appropriate mixer:\n");
		// Entries are listed from 1, and 0 selects the default mixer.
		sb.append("0. (Default mixer)\n");

		int index = 1;

		Mixer.Info[] mixers = AudioSystem.getMixerInfo();

		for(Mixer.Info mixer : AudioSystem.getMixerInfo()) sb.append(index++ + ". " + mixer.getName() + " - " + mixer.getDescription() + "\n");

		String opt = JOptionPane.showInputDialog(sb.toString(), "0");

		// Cancelling the dialog returns false.
		if(opt == null) return false;

		try {
			int pos = Integer.parseInt(opt);
			// Numbers out of range keep the previous choice and still return true.
			if(pos > 0 && pos <= mixers.length) mixerInfo = mixers[pos-1];
			else if(pos == 0) mixerInfo = null;
		} catch(NumberFormatException e) {
			// Input that is not a number returns false, like a cancel.
			return false;
		}

		return true;
	}

	/**
	 * Starts the import process from audio capture.<br>
	 * If an error occurs, it is logged.
	 */
	@Override
	public void start() {
		p = c.getOptions().getDemodulator();

		try {
			// 48 kHz, 16-bit, mono, signed, big-endian.
			AudioFormat f = new AudioFormat(48000, 16, 1, true, true);

			if(mixerInfo != null) mic = AudioSystem.getTargetDataLine(f, mixerInfo);
			else mic = AudioSystem.getTargetDataLine(f);

			mic.open();
			mic.start();

			micStream = new AudioInputStream(mic);

			p.reset();
			// Blocks until the stream ends or stop() is called.
			p.parse(micStream);
		} catch(Exception e) {
			CassetteLogger.warn("Error while capturing :\n" + e.getClass().getName() + ": " + e.getMessage());
			// The line is released on failure; stop() closing it again does no harm.
			if(mic != null) mic.close();
		}
	}

	@Override
	public void stop() {
		// The demodulator is stopped before the line it reads from is closed. No line is open if
		// getting one failed.
		p.stop();
		if(mic != null) mic.close();
	}
}
