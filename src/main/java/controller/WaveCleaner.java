package controller;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.TargetDataLine;

/**
 * Replaces the audio signal by a clean generated wave wherever the
 * measured arc length of the input exceeds a threshold, and by silence
 * elsewhere. Requires mono 16-bit audio, otherwise an
 * IllegalArgumentException is thrown.
 */
public class WaveCleaner extends AudioInputStream {

	boolean bigEndian; 
	int sampleSizeInBits=0;
	float sampleRate;

	short[] freqRing; 
	int freqRingPos=0;
	
	double arcLen = 7.640395578;
	
	// Real amplitude, not to be confused with result from ring1
	int amplitudeCutoff = 8000;
	
	// scales the size of the meter ring
	float meterRingLambda = 1.0f; 
	
	short[] meterRing;
	int meterRingPos = 0;
	
	int arcLenAbsolute = 0;
	
	int outputBitSamples = 0;
	
	// how many samples represent 1 bit at 1200 baud
	int samplesPerBit;
	
	
	AudioInputStream delegate;
	
	public WaveCleaner(InputStream stream, AudioFormat format, long length) {
		super(stream, format, length);
		setupData(format);
	}

	public WaveCleaner(TargetDataLine target) {
		super(target);
		setupData(target.getFormat());
	}

	public WaveCleaner(AudioInputStream delegate) {
		super(new ByteArrayInputStream(new byte[0]), delegate.getFormat(), delegate.getFrameLength());
		this.delegate = delegate;
		setupData(delegate.getFormat());
	}

	private void setupData(AudioFormat format) {
		// This check runs before any ring is sized, so other formats fail at construction.
		if (format.getChannels() != 1 || format.getSampleSizeInBits() != 16) throw new IllegalArgumentException("Require mono, signed, 16-bit");
		System.out.println("big endian: "+format.isBigEndian());
		bigEndian = format.isBigEndian();
		sampleSizeInBits = format.getSampleSizeInBits();
		sampleRate = format.getSampleRate();
		
		// At 48000 Hz this is 20 samples holding two sine periods, so each period is 10 samples,
		// which is 4800 Hz.
		freqRing = new short[(int)(sampleRate / 2400)];
		// two full sine periods over the frequency ring
		for (int i=0;i<freqRing.length;i++) {
			freqRing[i] = (short)(Short.MAX_VALUE * Math.sin( (4*i*Math.PI / freqRing.length) ));
		}
		// At 48000 Hz with lambda 1 this gives 10 samples.
		meterRing = new short[(int)(sampleRate * meterRingLambda / 4800)];
		// The ratio term equals roughly lambda, so the threshold scales with ring size. At 48000
		// Hz: 7.64 * 8000 * 1 gives about 61123.
		arcLenAbsolute = (int)( arcLen * amplitudeCutoff * (meterRing.length / (sampleRate / 4800)) );

		// At 48000 Hz this is 40 samples.
		samplesPerBit = (int)(sampleRate / 1200);
		
		System.out.println("frequency ring has "+freqRing.length+" samples, meter ring "+meterRing.length);
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		byte[] samples = new byte[len];
		int read = delegate != null ? delegate.read(samples,0,len) : super.read(samples,0,len);
		
		for (int i=0;i<read;i+=2) {		
			short s = (short)(bigEndian 
						? ((samples[i  ] <<  8) | (samples[i+1] + 0x100 & 0xff))
						: ((samples[i+1] <<  8) | (samples[i  ] + 0x100 & 0xff))
					);
			// push the sample on to the meter buffer
			meterRing[meterRingPos++] = s;
			
			// sum of absolute differences between neighbouring samples in the meter ring
			long arcLenMeter = 0;
			for (int j=1;j<meterRing.length;j++) {
				arcLenMeter += Math.abs(meterRing[j-1] - meterRing[j]);
			}
			
			boolean set = arcLenMeter > arcLenAbsolute;
			
			// now generate the out-values
			s = set ? freqRing[freqRingPos++] : 0;
			
			// The generated wave restarts at phase zero after each full ring and whenever the
			// signal drops, so every burst begins at zero.
			if (freqRingPos == freqRing.length || !set) {
				freqRingPos = 0;
			}
			
			// Wraps the write position so the meter ring always holds the most recent samples.
			if (meterRingPos == meterRing.length) meterRingPos = 0;
			
			b [i+off  ] = (byte)(bigEndian ? s >> 8      : s & 0xff);
			b [i+1+off] = (byte)(bigEndian ? s & 0xff    : s >> 8);
			
		}


		return read;
	}
	
	@Override
	public void close() throws IOException {
		if (delegate != null) delegate.close();
		else super.close();
	}
	
	@Override
	public String toString() {
		return super.toString()+"WAVE Cleaner v2.5 - now with a mathematical background";
	}
}
