/*
 * Decodes cassette audio into data blocks and adds them to the cassette. parse converts the input
 * to signed 16-bit mono and marks each sample quiet or loud against a cutoff. A state machine then
 * waits for long silence, a long run of signal and a short gap before it starts reading bytes at
 * 1200 baud. Once the header yields a program length and enough bytes have arrived, the block goes
 * to PData and the decoder starts over. stop sets a volatile flag that the loop checks between
 * buffers, and reset clears it for reuse.
 */
package controller;

import gui.CassetteLogger;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import model.Cassette;
import model.PData;

/**
 * Parses cassette audio into data blocks.
 */
public class WaveParser implements Demodulator {

	/**
	 * Bytes per read, that is 256 16-bit samples.
	 */
	private static final int BLOCK_SIZE = 512;
	/**
	 * Samples per level-meter update.
	 */
	private static final int AVERAGE_SPAN = 256;
	/**
	 * Volatile so a stop from another thread is seen by the read loop, which checks it once per
	 * buffer.
	 */
	protected volatile boolean stopped = false;
	protected Cassette cassette;
	
	public WaveParser(Cassette cassette) {
		this.cassette = cassette;
	}
	
	@Override
	public synchronized void stop() {
		stopped = true;
	}
	
	@Override
	public void parse(AudioInputStream sourceStream) throws Exception {
		CassetteLogger.info("Using demodulator: "+getName());
		// Scales the cutoff by pre-amplification relative to 0x8000; a cutoff of 0x4000 with
		// pre-amplification 0x4000 gives 0x2000.
		int cutoff = cassette.getOptions().getSignalCutoff() * cassette.getOptions().getPreAmplification() / 0x8000;
		CassetteLogger.debug("Adjusted cutoff: "+cutoff);
		AudioFormat f = sourceStream.getFormat();
		// Keeps the source rate and byte order, so the endianness test below on f matches the
		// converted stream.
		AudioFormat targetFormat = new AudioFormat(f.getSampleRate(), 16, 1, true, f.isBigEndian());
		AudioInputStream i = AudioSystem.getAudioInputStream(targetFormat, sourceStream);
		
		byte[] block=new byte[BLOCK_SIZE]; 
		short[] convertedBlock = new short[BLOCK_SIZE/2+1];
		
		int numRead = 0;
		int databyte=0;
		int mask=0, bitnum=0;
		float bitcnt=0;
		int cnt=0, datacnt = 0;
		int     numb0=0, numb1=0;
		int stat = 0;
		int prevstat = 0;
		int is0 = 1;
		int plength=0;
		int p;
		boolean newprog = true;
		// Can be fractional, for example 44100/1200 = 36.75, so bitcnt keeps the remainder instead
		// of rounding each bit.
		float bytesamples = f.getSampleRate()/1200;        // no of samples per bit
		int BINDataUsage = 0;
		short[] BINData = new short[17000];

		byte[] nextbyte = new byte[2];
		int[]  meterSamples = new int[AVERAGE_SPAN];

		// Ends when stopped or when read returns 0 or -1.
		while (!stopped && (numRead = i.read(block)) > 0) {
			for (int x=0;x<numRead / 2;x++) {
				nextbyte[0]=block[x*2  ];
				nextbyte[1]=block[x*2+1];
				int low,high;
				if (f.isBigEndian()) {
					low  = nextbyte[1] & 0xff;
					high = nextbyte[0] & 0xff;
				} else {
					low  = nextbyte[0] & 0xff;
					high = nextbyte[1] & 0xff;
				}
				int res = high << 8 | low;
				// Sign-extends the 16-bit value, for example 0xFFFE gives ~res & 0xffff = 1, so p
				// = -2.
				if ((res & 0x8000) == 0x8000) {
					int x_npm = ~res;        // one's complement
					x_npm = x_npm & 0xffff;  // mask the irrelevant bits
					p = -(x_npm+1);        // add 1 to it
				} else {
					p = res; // use it as is
				}
				convertedBlock[x] = (short)p;
			}
			cnt = 0;
			if (newprog) {
				CassetteLogger.info("Searching for program header...");
				newprog = false;
			}

			while (cnt<numRead/2) {
			    int c=convertedBlock[cnt];
				cnt++;
				datacnt++;
				
				// Absolute values go into a ring indexed by sample count.
				meterSamples[(datacnt-1) % AVERAGE_SPAN] = c < 0 ? -c : c;

				// Every 256 samples the mean and standard deviation are sent as percentages; a
				// mean of 0x4000 shows as 50.
				if ((datacnt % AVERAGE_SPAN) == 0) {
					long avg = 0;
					// average
					for (int val : meterSamples) avg += val;
					avg /= AVERAGE_SPAN;
					long deviation = 0;
					// standard deviation
					for (int val : meterSamples) deviation += (avg-val)*(avg-val);
					deviation /= AVERAGE_SPAN;
					deviation = (long)Math.sqrt(deviation);
					// send to log meter
					CassetteLogger.setMeter((int)(avg       * 100 / 0x8000));
					CassetteLogger.setAuxMeter((int)(deviation * 100 / 0x10000));
				}
				
				// numb0 counts consecutive quiet samples; a loud sample resets it and sets is0 to
				// 1.
				if (c > -cutoff && c < cutoff) {
					numb0++;
				} else {
					numb1++;
					is0 = 1;
					numb0 = 0;                    // sign <2400 Hz
				}
				// More than two quiet samples in a row set is0 to 0 and clear the loud count.
				if (numb0 > 2) {
					is0 = 0;
					numb1 = 0;                    // teken >2400 Hz
				}
				// States: 0 waits for over 460 quiet samples, state 0 or 1 moves to 2 after over
				// 400 loud ones, 2 moves to 3 after over 6 quiet ones, and in state 3 over 460
				// quiet samples give state 4, which stops bit reading.
				if (stat == 0 && numb0 > 460) {
					stat = 1;
					numb1 = 0;                    // stilte gehad
				}
				if (stat < 2 && numb1 > 400) {
					stat = 2;
					numb0 = 0;                    // sinus gehad
				}
				if (stat == 2 && numb0 > 6) {
					stat = 3;
					numb0 = 0;
					numb1 = 0;
					bitnum = 0;
					bitcnt = 0;             // stilte; rapportage
				}
				if (stat == 3 && numb0 > 460) {
					stat = 4;                      // programma ev. eindigt
				}
				if (prevstat != stat) CassetteLogger.debug("State "+stat+" reached at position "+(datacnt));
				prevstat = stat;
				if (stat == 3) {
					// interpreteer alleen als goede sinus binnen gehad
					bitcnt++;           // subsampling
					// A start bit is exactly 20 consecutive loud samples while no byte is in
					// progress.
					if (bitnum== 0 && is0== 1 && numb1 == 20) {
						// startbit gehad
						bitnum = 1;                 // start = 1
						bitcnt = 0;
						databyte = 0;            // byte initialiseren
						mask = 1;                // masker op 00000001
					}
					// At bitnum 1 to 8, is0 sets bits 0 to 7, least significant first. At 9 the
					// byte is stored, and 10 ends the byte and clears numb1 so the next start can
					// be found.
					if (bitnum > 0 && (bitcnt >= bytesamples)) {     // subsample ok?
						bitcnt = bitcnt - bytesamples;   // reset subsampler
						if (bitnum < 9 && is0 == 1) {
							// bit=positief?
							databyte |= mask;       // zet juiste bit
						}
						mask <<= 1;                   // schuif masker op
						if (bitnum == 9) {
							// databit op array
							BINData[BINDataUsage++] = (short)databyte;
						}
						if (bitnum == 10) {
							// stopbit gehad
							bitnum = 0;          // start = 0
							numb1 = 0;
						} else {
							bitnum++;
						}
					}
				}
				// Runs once, when the 286th byte arrives. The length is little-endian, so bytes
				// 0x34 and 0x12 give 4660.
				if (BINDataUsage == 286 && plength == 0) {
					// bepaal programma naam
					String fname="";
					for (int t=0;(t<=5 && BINData[t+256+10+1]!= 0);t++) {
						fname+=(char)BINData[t+256+10+1];
					}
					// program length, little-endian in bytes 284 and 285
					plength = BINData[284] | BINData[285] << 8;
				}

				// programma blok einde bereikt?
				if (BINDataUsage >= 417+plength+10) {
					// ja. Kopieer binaire blok
					short[] binblock = new short[BINDataUsage];
					System.arraycopy(BINData, 0, binblock, 0, BINDataUsage); 
					
					CassetteLogger.debug("Prepared: "+BINDataUsage+" data bytes.");
					showHex(binblock,BINDataUsage);
					PData dataBlock = PData.fromDataBlock(binblock, cassette.getOptions().onlyImportRaw());

					// A null block is reported as unparsable. A block named "unknown" is dropped
					// only when ignoreUnrecognizedBlocks is set.
					if (dataBlock != null && (!cassette.getOptions().ignoreUnrecognizedBlocks() || !"unknown".equals(dataBlock.getName()))) {
						cassette.addBlock(dataBlock, true);
						CassetteLogger.info("Finished reading "+dataBlock.getName()+"...");
					} else if (dataBlock != null) {
						CassetteLogger.info("Ignoring unrecognized block");
					} else {
						CassetteLogger.warn("Could not parse data!");
					}
					
					newprog = true;
					// Resets all decoder state, including the sample count, so the next block is
					// searched for from scratch; the rest of this buffer is still read.
					BINDataUsage = stat = numb0 = numb1 = datacnt = databyte = mask = bitnum = prevstat = plength = 0;
					bitcnt = 0;
					is0 = 1; 
				}
			}
		}
		// A partial block is kept only when its header length was read; fewer than 286 bytes, or a
		// zero length, are discarded.
		if (plength != 0) {
			// End of stream reached. Add whatever has been received.
			short[] binblock = new short[BINDataUsage];
			System.arraycopy(BINData, 0, binblock, 0, BINDataUsage); 
			
			CassetteLogger.debug("Prepared: "+BINDataUsage+" data bytes.");
			showHex(binblock,BINDataUsage);
			PData dataBlock = PData.fromDataBlock(binblock, cassette.getOptions().onlyImportRaw());

			if (dataBlock != null && (!cassette.getOptions().ignoreUnrecognizedBlocks() || !"unknown".equals(dataBlock.getName()))) {
				cassette.addBlock(dataBlock, true);
				CassetteLogger.warn("Incomplete program "+dataBlock.getName()+" detected...");
			} else if (dataBlock != null) {
				CassetteLogger.info("Ignoring unrecognized block");
			} else {
				CassetteLogger.warn("Could not parse data!");
			}
		}
	}


	/**
	 * Prints a hex dump to standard output, 32 bytes per line, with a five-digit decimal offset
	 * and an ASCII column that shows values below 32 as dots.
	 */
	void showHex(short[] BINData, int BINDataUsage) {
		int width=32; // bytes per line
		int l = 0;
		int s = 0;
		String asc = ""; // ascii line
		String hex = ""; // hex line
		String h = "";

		NumberFormat formatter = new DecimalFormat("00000");

		int r;
		for (r=0;r<BINDataUsage;r++) {
			h = Integer.toHexString(BINData[r]);

			if (h.length() == 1) hex += "0"+h+" "; 
			else hex += h+" ";

			if (BINData[r] < 32) asc += "."; // non-printable
			else asc += (char)BINData[r];

			if (++l == width) {
				System.out.println(formatter.format(s)+": "+hex+asc);
				s+=l;
				l = 0;
				hex = "";
				asc = "";
			}
		}
		// Pads a short last line with three spaces per missing byte so the ASCII column lines up.
		if (hex.length() != 0) { 
			for (r=l;r<width;r++) {
				hex += "   ";
			}
			System.out.println(formatter.format(s)+": "+hex+asc);
		}
	}

	@Override
	public String getName() {
		return "WaveParser (based on Jordan's work)";
	}

	@Override
	public int getDefaultCutoff() {
		// Half of the positive 16-bit range, before parse scales it by pre-amplification.
		return 0x4000;
	}

	@Override
	public void reset() {
		// Only the flag needs clearing, because all decoder state is local to parse.
		stopped = false;
	}
}
