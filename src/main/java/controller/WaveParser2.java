package controller;

import gui.CassetteLogger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import model.Cassette;
import model.PData;

/**
 * Implements a modified, arc-length based analysis.
 */
public class WaveParser2 extends WaveParser {
	
	/**
	 * At 48000 Hz one block holds 256 16-bit samples, and AVERAGE_SPAN samples give one meter
	 * update.
	 */
	private static final int
		BLOCK_SIZE = 512,      //single read block size
		AVERAGE_SPAN = 256;    //samples used to calculate the average update frequency and amplitude deviation

	private static final double ARC_LEN = 7.640395578; //length of the arc for a maximum absolute change

	private short[] meterSamples = new short[AVERAGE_SPAN];
	private int meterPos = 0;  //this is the position in this sample buffer for the update meter

	private short[] data; //list of all bytes (not dividing random binary data into blocks)
	private int dataSize; //number of bytes received

	/**
	 * Records the magnitude of each sample and refreshes both meters once every AVERAGE_SPAN
	 * samples.
	 */
	protected void updateMeters(short val) {
		meterSamples[meterPos%AVERAGE_SPAN] = (short)(val<0 ? -(val+1) : val); //abs() cannot return a lower bound due to the signed short
		meterPos++;

		// Statistics are computed only when the buffer has just been filled completely.
		if(meterPos%AVERAGE_SPAN != 0) return;

		long avg = 0;
		for(int s : meterSamples) avg += s;
		avg /= AVERAGE_SPAN;

		long deviation = 0;
		for(int s : meterSamples) deviation += (avg-s)*(avg-s);
		deviation /= AVERAGE_SPAN; //variance, turned into the standard deviation below
		deviation = (long)Math.sqrt(deviation);

		// avg is at most 32767, so the main meter stays within 0 to 99.
		CassetteLogger.setMeter((int)(avg*100L/32768L));
		CassetteLogger.setAuxMeter((int)(deviation*100L/65536L));
	}

	public WaveParser2(Cassette cassette) {
		super(cassette);
	}

	/**
	 * Integer mean of ring[start] to ring[start+num-1]; num must be positive, and indices do not
	 * wrap.
	 */
	protected long averageAmplitude(short[] ring, int start, int num) {
		long result = 0;
		for(int n = start; n < start + num; n++) result += ring[n];
		result /= num;
		return result;
	}

	/**
	 * Square root of the summed squared differences, not divided by num.
	 */
	protected long deviation(short[] ring, int start, int num, long average) {
		double result = 0;
		for(int n = start; n < start + num; n++) result += (average-ring[n])*(average-ring[n]);
		return (long) Math.sqrt(result);
	}

	/**
	 * Sums the absolute differences between neighbouring samples over num samples, wrapping modulo
	 * the ring length. start may be as low as -ring.length, because ring.length is added before
	 * the modulo.
	 */
	protected int arcLength(short[] ring, int start, int num) {
		int result = 0;
		for(int n = 1; n < num; n++) result +=
				Math.abs(ring[(n+ring.length+start-1)%ring.length] -
				         ring[(n+ring.length+start  )%ring.length]);

		return result;
	}

	protected int absoluteArcLength(int level, int splits) {
		//expected arc length for a signal of the given level, scaled by the number of splits
		return (int) (level * (4.0/splits) * ARC_LEN);
	}

	protected int averageLengths(int signal, int silence) {
		/*
		 * calculates the arc length cutoff value from the signal and silence arc lengths,
		 * weighted towards the silence level
		 */
		return (signal + 2*silence) / 3;
	}

	protected void initData() {
		data = new short[1024];
		dataSize = 0;
	}

	/**
	 * The array doubles as soon as it is full, so the next write always has room; initData must
	 * have run first.
	 */
	protected void addByte(short b) {
		data[dataSize++] = b;
		if(dataSize == data.length) {
			short[] newData = new short[data.length*2];
			System.arraycopy(data, 0, newData, 0, data.length);
			data = newData;
		}
	}

	protected void processData() {
		//create a correctly sized copy of the received bytes
		short[] sizedData = new short[dataSize];
		System.arraycopy(data, 0, sizedData, 0, dataSize);

		// fromDataBlock may return null, which is reported as a parse failure below.
		PData modelData = PData.fromDataBlock(sizedData, cassette.getOptions().onlyImportRaw());

		if(modelData != null && !(cassette.getOptions().ignoreUnrecognizedBlocks() && "unknown".equals(modelData.getName()))) {
			cassette.addBlock(modelData, true);
			CassetteLogger.info("Finished parsing " + modelData.getName() + "...");
		} else if(modelData != null) CassetteLogger.info("Ignored unrecognized block");
		else CassetteLogger.warn("Could not parse data!");

		// Clears the buffer so the next block starts empty.
		initData();
	}

	@Override
	public void parse(AudioInputStream sourceStream) throws Exception {
		CassetteLogger.info("Using demodulator: " + getName());

		//init parser-specific variables on invocation
		meterSamples = new short[AVERAGE_SPAN];
		meterPos = 0;
		data = null;
		dataSize = 0;

		AudioFormat sourceFormat = sourceStream.getFormat();
		// Same sample rate and byte order, but 16-bit signed mono, so the byte assembly below only
		// needs the two-byte cases.
		AudioFormat targetFormat = new AudioFormat(sourceFormat.getSampleRate(), 16, 1, true, sourceFormat.isBigEndian());

		AudioInputStream stream = AudioSystem.getAudioInputStream(targetFormat, sourceStream);
		byte[] block = new byte[BLOCK_SIZE];

		short[] convertedBlock = new short[BLOCK_SIZE/2 + 1];

		int numRead = 0;

		int
			datapos = 0,
			databyte = 0,       //buffering var for deserialized byte
			mask = 0, bitnum = 0;

		float
			bitSamples = sourceFormat.getSampleRate()/1200,
			byteSamples = bitSamples* 11.5f;

		int
			splits = 2,
			littleRingSize = (int)(bitSamples/splits);
		// At 48000 Hz the window is 20 samples and the ring holds 40.
		short[] littleRing = new short[littleRingSize*splits];

		int ringPos = 0;

		int
			ampLevel = 3276800/(100 + cassette.getOptions().getPreAmplification()),
			signalArcLength = absoluteArcLength(ampLevel, splits),
			silenceArcLength = absoluteArcLength(0, splits),
			cutoff = cassette.getOptions().getSignalCutoff() * ampLevel / 32768,
			arcLenCutoff = absoluteArcLength(cutoff, splits);

		CassetteLogger.debug("Initial signal level: " + ampLevel + ", cutoff: " + cassette.getOptions().getSignalCutoff() + " (adjusted: " + cutoff + ")");

		int
			errorWidth = (int) (bitSamples/16),
			fine = 0, invalid = 0;

		int state = 0, prevstate = 0;

		short sample = 0;

		initData(); //start with empty block and buffer

		while(!stopped && (numRead = stream.read(block)) > 0) {
			for(int x = 0; x < numRead/2; x++) {
				// Joins two bytes into a signed sample; (b + 256) & 255 takes the low byte as
				// unsigned. An odd trailing byte is dropped.
				sample = (short) (
					sourceFormat.isBigEndian() ?
						(block[x*2]<<8 | ((block[x*2+1]+256) & 255)) :
						(block[x*2+1]<<8 | ((block[x*2]+256) & 255))
				);

				convertedBlock[x] = sample;

				updateMeters(convertedBlock[x]);

				littleRing[ringPos++] = convertedBlock[x];

				datapos++;

				// After the increment, this covers the littleRingSize most recent samples.
				int arcLen = arcLength(littleRing, ringPos - littleRingSize, littleRingSize);

				boolean isSet = arcLen > arcLenCutoff, end0 = false, end1 = false;
				int lastNum = 0;

				if(isSet) {
					// The finished silent run length is reported only on the first sample past
					// errorWidth, because invalid is zeroed then.
					if(++fine > errorWidth) { //peak change started
						lastNum = invalid;
						end0 = lastNum > errorWidth;
						invalid = 0;
					}
				} else {
					if(++invalid > errorWidth) { //peak change started
						lastNum = fine;
						end1 = lastNum > errorWidth;
						fine = 0;
					}
				}

				//start writing beginning at 0 again
				if(ringPos == littleRing.length) ringPos = 0;

				// States: 0 waits for silence of at least 4 byte times, 1 waits for a lead-in of
				// at least 8 byte times, 2 waits for 2 bit times of silence, and 3 decodes.
				if(state == 0 && end0 && lastNum >= byteSamples * 4) { //long silence before a signal
					state = 1;
				} else if(state < 2 && end1 && lastNum >= byteSamples * 8) { //long lead-in signal ended
					state = 2;

					// The whole ring spans splits windows, so dividing by splits gives the length
					// of one window.
					signalArcLength = arcLength(littleRing, 0, littleRing.length) / splits;
					arcLenCutoff = averageLengths(signalArcLength, silenceArcLength);
				} else if(state == 2 && end0 && lastNum >= bitSamples * 2) {
					state = 3;

					silenceArcLength = arcLength(littleRing, 0, littleRing.length) / splits;
					arcLenCutoff = averageLengths(signalArcLength, silenceArcLength);

					//parsing preparations
					databyte = 0;
					mask = 1;
					bitnum = 0;

					addByte((short) 0xFF); //put sync byte first
				} else if(state == 3 && (end0 || end1)) {   //deserialize bits from the length of the finished run
					// Example: an 85-sample run at 40 samples per bit counts as 2 bits.
					int numBits = Math.round(lastNum/bitSamples);
					for(int bit = 0; bit < numBits; bit++) {
						// A byte must begin with a signal run; otherwise the rest of this run is
						// discarded.
						if(bitnum == 0 && !end1) {
							CassetteLogger.warn("Byte around position " + datapos + " starts incorrectly, assuming silence");
							break;
						}

						// Bits are collected least significant first. >>1 drops the first bit, and
						// & 255 keeps the next eight.
						if(bitnum < 10) {
							if(end1) databyte |= mask;
							mask <<= 1;

							if(++bitnum == 10) {
								addByte((short) ((databyte>>1)&255));
								databyte = 0;
								mask = 1;
							}
						}
					}

					// Bits of the run that completed a byte are not carried into the next byte.
					if(bitnum >= 10) {
						if(bitnum >= 13) CassetteLogger.warn("Byte ending at position " + datapos + " too long (" + (lastNum/bitSamples) + ")");
						bitnum = 0;
					}
				} else if(state >= 2 && (invalid > 2*byteSamples || fine > 2*byteSamples)) {
					//long run without transitions ends the current block
					if(state == 3) addByte((short) ((databyte>>1)&255));
					if(dataSize > 0) processData();             //process complete block
					state = 0;
				}

				//debugging code
				if(state < 5 && state != prevstate) {
					CassetteLogger.debug("Entered state " + state + " at position " + datapos);
					prevstate = state;
				}
			}
		}

		// Flushes the pending byte when the stream ends or the parser is stopped.
		if(state == 3) addByte((short) ((databyte>>1)&255)); //put last byte in between or at end
		if(dataSize > 0) processData();
	}

	@Override
	public String getName() {
		return "WaveParser2 (Arc length analysis)";
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return 16384
	 */
	@Override
	public int getDefaultCutoff() {
		return 16384;
	}
}
