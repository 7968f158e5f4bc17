/*
 * Wraps an audio source as an AudioInputStream that reports the source's format and frame length.
 * Its read returns zero and leaves the buffer untouched. Its close goes to the wrapped delegate
 * when one was given.
 */
package controller;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.TargetDataLine;

/**
 * Stream meant to convert 8 BPS audio to 16 BPS; reading currently yields no data.
 */
public class Wave8To16BpsConverter extends AudioInputStream {

	private void setInputFormat(AudioFormat f) {
	}
	
	public Wave8To16BpsConverter(InputStream stream, AudioFormat format, long length) {
		super(stream, format, length);
		setInputFormat(format);
	}

	public Wave8To16BpsConverter(TargetDataLine target) {
		super(target);
		setInputFormat(target.getFormat());
	}

	private AudioInputStream delegate;
	private int bps;

	public Wave8To16BpsConverter(AudioInputStream delegate) {
		// The superclass reads from an empty byte stream, but the delegate's format and frame
		// length are kept so callers see its metadata.
		super(new ByteArrayInputStream(new byte[0]), delegate.getFormat(), delegate.getFrameLength());
		setInputFormat(delegate.getFormat());
		this.delegate = delegate;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return 0;
	}
	
	@Override
	public void close() throws IOException {
		// Only the delegate constructor sets delegate; streams built by the other two constructors
		// close the superclass stream instead.
		if (delegate != null) delegate.close();
		else super.close();
	}
}
