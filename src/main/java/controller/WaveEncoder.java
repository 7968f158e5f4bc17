package controller;

import java.io.IOException;
import java.io.OutputStream;

import model.Cassette;
import model.PData;

/**
 * Class to take data from the cassette and write it as wave audio.
 */
public class WaveEncoder {
	
	private Cassette cassette;
	/**
	 * 80 bytes is 40 16-bit samples, which is one bit.
	 */
	private static byte[] silenceBit = new byte[80];
	private static byte[] signalBitLittleEndian = new byte[80];
	private static byte[] signalBitBigEndian;
	
	static {
		for (int i=0;i<silenceBit.length;silenceBit[i++]=0);
		// Each bit holds four 10-sample periods. The first five samples are set directly and the
		// inner loop mirrors them.
		for (int i=0; i<4;i++) {
			signalBitLittleEndian[i*20 + 0] = (byte)0x00;
			signalBitLittleEndian[i*20 + 1] = (byte)0x80;
			signalBitLittleEndian[i*20 + 2] = (byte)0x00;
			signalBitLittleEndian[i*20 + 3] = (byte)0xa5;
			signalBitLittleEndian[i*20 + 4] = (byte)0x00;
			signalBitLittleEndian[i*20 + 5] = (byte)0x00;
			signalBitLittleEndian[i*20 + 6] = (byte)0x7f;
			signalBitLittleEndian[i*20 + 7] = (byte)0x5A;
			signalBitLittleEndian[i*20 + 8] = (byte)0xff;
			signalBitLittleEndian[i*20 + 9] = (byte)0x7f;
			for (int j=0;j<5;j++)
			{
				// mirror the first half of the period
				signalBitLittleEndian[i*20 + 10 +j*2  ] = signalBitLittleEndian[i*20 + (4-j)*2  ];
				signalBitLittleEndian[i*20 + 10 +j*2+1] = signalBitLittleEndian[i*20 + (4-j)*2+1];
			}
		}
		
		signalBitBigEndian = new byte[80];
		// The big-endian table is the same samples with the two bytes of each sample swapped.
		for (int i=0;i<signalBitBigEndian.length / 2;i++ ) {
			signalBitBigEndian[2*i  ] = signalBitLittleEndian[2*i+1];
			signalBitBigEndian[2*i+1] = signalBitLittleEndian[2*i  ];
		}
		// each bit holds 40 16-bit samples, which is 1/1200 seconds at 48000 Hz
	}

	
	private volatile boolean stopped = false;
	
	public synchronized void stop() {
		stopped = true;
	}
	
	/**
	 * @param cassette
	 */
	public WaveEncoder(Cassette cassette, boolean bigEndian) {
		this.cassette = cassette;
		// The chosen table is static and shared, so it must not be modified.
		this.signalBit = bigEndian ? signalBitBigEndian : signalBitLittleEndian;
	}

	private byte[] signalBit;
	/**
	 * Outputs an introductory block of 375 signal bits followed by
	 * half a silence bit.
	 * @param out
	 * @throws IOException
	 */
	private void outputSignalBlock(OutputStream out) throws IOException {
		// Stop is checked per bit, so stop() ends output within one bit.
		for (int i=0;i<375 && !stopped;i++) out.write(signalBit);
		if (!stopped) out.write(silenceBit,0,silenceBit.length / 2);
	}

	/**
	 * Outputs 600 silence bits.
	 */
	private void outputSilence(OutputStream out) throws IOException {
		// 600 bits is half a second at 1200 bits per second.
		for (int i=0;i<15*40 && !stopped;i++) out.write(silenceBit);
	}
	
	private void encodeData(OutputStream out, PData data) throws IOException {
		for (short s : data.encodeFull()) {
			if (stopped) break;
			// Puts a 1 start bit below the data; nine bits then go out LSB first. For example,
			// 0x41 becomes 0x83, sent as 1,1,0,0,0,0,0,1,0, followed by 2.5 silence bits.
			s = (short)((s<<1)|1);
			
			for (int i=0;i<9;i++) {
				if ((s&1)==1) out.write(signalBit);
				else out.write(silenceBit);
				s >>= 1;
			}
			out.write(silenceBit);
			out.write(silenceBit);
			out.write(silenceBit,0,silenceBit.length / 2);
		}		
	}
	
	/**
	 * Encodes the selected data to the given output stream.
	 * @param out
	 * @throws Exception
	 */
	public void encodeSelectedTab(OutputStream out) throws Exception {
		outputSignalBlock(out);
		encodeData(out, cassette.getSelected());
		outputSilence(out);
	}

	/**
	 * Encodes the lot to the given output stream.
	 * @param out
	 * @throws Exception
	 */
	public void encode(OutputStream out) throws Exception {
		for (PData d : cassette) {
			outputSignalBlock(out);
			encodeData(out, d);
			outputSilence(out);
			// Stop is checked after each block, so partial output of a block may precede the
			// break.
			if (stopped) break;
		}
	}
	
}
