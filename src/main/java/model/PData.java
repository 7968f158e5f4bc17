package model;

import gui.CassetteLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PData {
	
	/** 
	 * Stores the name of the data block (up to 6 characters)
	 */
	protected String name;
	
	/**
	 * Stores the load address of the data block
	 */
	protected int address;
	
	/**
	 * Stores the init data (up to 5 characters)
	 */
	protected String initData = "";

	protected File[] diskFiles;
	
	/**
	 * True if this object has been modified compared to its saved version.
	 */
	protected boolean modified;	
	
	/**
	 * This abstract method has to be implemented by all derived classes to return
	 * an array of the data block content.
	 * @return The encoded data
	 */
	public abstract short[] encode();
	
	/**
	 * This method resets the contents of this data block and sets the data as input.
	 * @param data The data array to be parsed and imported as input.
	 */
	public abstract void decode(short[] data);
	
	/**
	 * Returns a default extension for this type of file (without leading dot).
	 * @return The default extension for this data type.
	 */
	public abstract String getDefaultExtension();
	
	/**
	 * Returns the format character, e.g. 'S'
	 * @return The format character written to the tape header.
	 */
	public abstract char getFormat();

	/**
	 * Returns the identifying name of the data block (without extension).
	 * @return The name of the data.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the identifying name of the data. Corresponds to the file name
	 * when loading or saving native file formats.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the start address of the raw data block. This is one of the header fields
	 * when loading from or saving to a tape.
	 * @param address The desired start address.
	 */
	public void setAddress(int address) {
		this.address = address;
	}

	/**
	 * Returns the start address of the raw data.
	 * @return The start address.
	 */
	public int getAddress() {
		return address;
	}

	/**
	 * Sets the init data string (up to 5 characters, optional parameter).
	 * @param initData The init data string.
	 */
	public void setInitData(String initData) {
		this.initData = initData;
	}

	/**
	 * Retrieves the init data string (up to 5 characters, optional parameter).
	 * @return The init data string.
	 */
	public String getInitData() {
		return initData;
	}

	/**
	 * Retrieves the list of mounted disk image files (from which this block can be loaded).
	 * @return The list of mounted disk image files.
	 */
	public File[] getDiskFiles() {
		return diskFiles;
	}

	/**
	 * Stores the list of mounted disk image files (from which this block can be loaded).
	 * @param diskFile The list of mounted disk image files.
	 */
	public void setDiskFiles(File[] diskFile) {
		this.diskFiles = diskFile;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * Creates and returns a new instance of a descendant of PData and initializes it from a given input stream.<br/>
	 * To decide which sub-class to instantiate, the extension of the given file name is checked. If this is not
	 * a supported native type format, an instance of PRawData will be created regardless of what data is read from
	 * the stream.<br/>
	 * Side effects: the name property is set from the given file name.
	 * @param filename Name of the file the stream belongs to
	 * @param in Stream to read from (closed afterwards)
	 * @return The newly created instance of PData
	 * @throws IOException 
	 */
	public static PData fromNative(String filename, InputStream in) throws IOException {
		String extension = filename.replaceFirst("^.*\\.([^.]+)$","$1").toLowerCase();
		String baseName = filename.replaceFirst("^([^.]+).*", "$1");
		PData data = null;

		if ("txt".equals(extension) || "bas".equals(extension)) data = new PBasicProgram();
		else if ("arr".equals(extension)) data = new PArray();
		else if ("str".equals(extension)) data = new PString();
		else if ("img".equals(extension)) data = new PImage();
		if (data == null) data = new PRawData();
		data.setName(baseName);
		data.fromInputStream(in);
		in.close();
		return data;
	}

	/**
	 * Creates and returns a new instance of a descendant of PData and initializes it from a given array of bytes.
	 * @param data Data to create the PData object from
	 * @return The newly created instance of PData
	 */
	public static PData fromDataBlock(short[] data) {
		return fromDataBlock(data, false);
	}
	
	/**
	 * Creates and returns a new instance of a descendant of PData and initializes it from a given array of bytes.
	 * @param data Data to create the PData object from
	 * @return The newly created instance of PData
	 */
	public static PData fromDataBlock(short[] data, boolean returnRaw) {
		PData modelBlock = null;
		
		// At most 16 consecutive non-0xff bytes may follow the lead-in before the scan stops; any
		// 0xff resets the count, so the loop ends just after the last 0xff run or 16 bytes past
		// it.
		int maxFaulty = 16;
		int faultyBytes = 0;
		int d3count = 0;
		int type = 0, checksum = 0, length = 0, startAddr = 0;
		int pos = 0;
		StringBuffer nameBuffer = new StringBuffer();
		StringBuffer initDataBuffer = new StringBuffer();

		// count and skip faulty bytes at beginning
		for (pos=0; faultyBytes<maxFaulty && pos<data.length; pos++) {
			if (data[pos] != 0xff)
			 faultyBytes++;
			else {
				faultyBytes = 0;
			}
		}
		// If more than 9 non-0xff bytes were seen, pos is rewound so that exactly 9 remain behind
		// it, e.g. 16 seen gives pos -= 7.
		if (faultyBytes>9) {
			// only 9 allowed, i.e. counting 0xff bytes, reading 0xXX, checking 0xff bytes (0xXX d3 d3 d3 d3 d3 d3 d3 d3)
			pos -= faultyBytes-9;
			faultyBytes=9;
		}
	
		// check 0xD3 bytes before
		for (int i=pos-faultyBytes; i<pos; i++) {
			if (data[i]==0xd3) d3count++;
		}

		int startPos = pos;
		
		// check 0xD3 bytes after or data bytes directly
		while (pos<data.length && data[pos]==0xd3) { 
			d3count++;
			pos++;
		}

		// 22 is the header size after the sync bytes: type 1, name 6, separator 1, init data 5,
		// padding 3, address 2, length 2, checksum 2.
		if (d3count > 0 && data.length-pos >= 22) {
			
			// decode header
			type = data[pos++];
			// Name and init data stop at the first zero, but pos always advances by the full field
			// width.
			for (int i=0; i<6 && data[pos+i]!=0; i++)
				nameBuffer.append((char)data[pos+i]);
			pos += 6;
			pos++; // skip 0x00
			for (int i=0; i<5 && data[pos+i]!=0; i++) 
				initDataBuffer.append((char)data[pos+i]);
			pos += 5;
			pos += 3; // skip 0x00 0x00 0x00

			// Address, length and checksum are little-endian, e.g. bytes 0x08 0x80 give 0x8008.
			startAddr = data[pos+1] << 8 | data[pos];
			pos += 2;
			length = data[pos+1] << 8 | data[pos];
			pos += 2;
			checksum = data[pos+1] << 8 | data[pos];
			pos += 2;
			
			// first block data always 128 bytes - not actually needed
			if (data.length-pos >= 128) pos+=128; 
		} else if (d3count == 0) {
			// try raw data 
		
			pos = startPos;
			int ffcount = 0;
			while (pos < data.length) {
				if (ffcount<6) {
					if (data[pos]==0xff) ffcount++;
					else ffcount = 0;
				}
				else if (data[pos]==0) break;
				pos++;
			}
		}
		
		CassetteLogger.info("Found \""+((nameBuffer.length()==0) ? "<unknown>" : nameBuffer.toString()) +"\": type: 0x"+Integer.toHexString(type)+", address: 0x"+Integer.toHexString(startAddr)+", init data: "+initDataBuffer.toString()+", length: "+length);
		
		// Skips the zero separator; this runs in every branch, including when no header was
		// decoded.
		pos++; // skip 0x00
		
		// compare read data length with header, but ignore up to 10 zeroes at the end (they might be counted to the block...)
		int trailingZeroes = 0;
		// Counts the run of zeros that ends the data, at most the last 10 bytes.
		for (int i=data.length-1; i>=0 && data.length-i<=10 && data[i]==0; i--) {
			++trailingZeroes;
		}
		// A length of 0 means no header length was read, so no warning is given.
		if (data.length-pos-trailingZeroes != length && length != 0) {
			CassetteLogger.warn(nameBuffer.toString()+": read "+(data.length-pos-trailingZeroes)+" bytes, expected "+length);
		}
		
		// verify checksum (warn if wrong!)
		int actualChecksum = 0;
		// The checksum is the 16-bit sum of every byte after the separator, trailing zeros
		// included, unlike the length check.
		for (int i=pos; i<data.length; i++)	actualChecksum = (actualChecksum + data[i]) & 0xffff;
		if (actualChecksum != checksum)
			CassetteLogger.warn(nameBuffer.toString()+": wrong checksum, expected 0x"+Integer.toHexString(checksum)+", got 0x"+Integer.toHexString(actualChecksum));
		
		if (returnRaw) modelBlock = new PRawData();

		else {
			// decode data
			switch (type) {
			case 0x20:
				modelBlock = new PBasicProgram();
				break;
			case 0xb7:
				modelBlock = new PArray();
				break;
			case 0x58:
				modelBlock = new PString();
				break;
			case 0x53:
				modelBlock = new PImage();
				break;
			default:
				modelBlock = new PRawData();
			}
		}

		
		// The substring(1) drops the leading 'P' of the class name.
		CassetteLogger.debug("Parsing as "+modelBlock.getClass().getSimpleName().substring(1)+"...");

		modelBlock.setName(nameBuffer.length() == 0 ? "unknown" : nameBuffer.toString());
		modelBlock.setInitData(initDataBuffer.toString());
		modelBlock.setAddress(startAddr);

		short[] actualData;
		// Raw data always keeps the whole input array, header and lead-in included.
		if (modelBlock instanceof PRawData) {
			actualData = data;
		} else {
			actualData = new short[data.length - pos - trailingZeroes];
			System.arraycopy(data, pos, actualData, 0, data.length - pos - trailingZeroes);
		}
		
		modelBlock.decode(actualData);
		
		return modelBlock;
	}

	/**
	 * The layout is 256 bytes of 0xff, 10 bytes of 0xd3, the 22-byte header, 128 bytes of 0xff, a
	 * zero, then the payload. The array allocation also reserves 16 unwritten bytes, which stay
	 * zero at the end.
	 */
	public short[] encodeFull() {
		short[] dataPart = encode();
		short[] data = new short[256+10+1+6+9+6+128+1+10+dataPart.length];
		
		// header: 0xff 0xff ... over a length of at least 256 bytes
		Arrays.fill(data, 0, 256, (short)0xff);
		
		// start track: 10x 0xd3
		Arrays.fill(data, 256, 256+10, (short)0xd3);
		
		// header                                 len
		data[266] = (short)getFormat();                // 1
		for (int i=0; i<6; i++) {                      // 6
			// A name shorter than 6 characters gets a zero right after it and spaces after that;
			// only the first 6 characters are written.
			data[267+i] = (short)(name.length()>i ? name.charAt(i) : name.length()==i ? 0 : ' ');
		}
		data[273] = 0;                                 // 1
		for (int i=0; i<5; i++) {                      // 5
			data[274+i] = (short)(initData.length()>i ? initData.charAt(i) : 0);
		}
		Arrays.fill(data, 279, 282, (short)0);         // 3
		data[282] = (short)(getAddress() & 0xff);      // 2
		data[283] = (short)((getAddress() >> 8) & 0xff);
		int length = dataPart.length;
		data[284] = (short)(length & 0xff);            // 2
		data[285] = (short)((length >> 8) & 0xff);
		int checksum = 0;
		// The checksum covers the payload only, matching what fromDataBlock verifies.
		for (short s : dataPart) {
			checksum = (checksum + s) & 0xffff;
		}
		data[286] = (short)(checksum & 0xff);          // 2
		data[287] = (short)((checksum >> 8) & 0xff);

		Arrays.fill(data, 288, 288+128, (short)0xff);  // 128 (first block data always 128 bytes?!)
	
		data[288+128] = 0;                             // 1
		
		System.arraycopy(dataPart, 0, data, 288+128+1, dataPart.length);

		return data;
	}

	public void fromInputStream(InputStream in) throws IOException {
		String header = decodeVerboseHeader(in);
			
		byte[] buf = new byte[512];
		// leave room for the header line plus one full buffer
		short[] data = new short[512 + (header != null ? header.length() : 0)];
		int offset = 0;
		int numRead = 0;
		if (header != null) {
			// The header line holds one char per byte read, so each char goes back as that byte.
			byte[] headerBytes = header.getBytes(StandardCharsets.ISO_8859_1);
			for (int j=0; j<headerBytes.length; j++) {
				// Converts signed bytes to the range 0..255.
				data[j+offset] = (short)((headerBytes[j]+256)%256);
			}
			offset += headerBytes.length;
		}
		while ((numRead=in.read(buf)) > 0) {
			for (int j=0; j<numRead; j++) {
				data[j+offset] = (short)((buf[j]+256)%256);
			}
			offset += numRead;
			// The buffer doubles whenever fewer than 512 free slots remain, so the next read
			// always fits.
			if (data.length-offset < buf.length) {
				short[] newData = new short[data.length*2];
				System.arraycopy(data, 0, newData, 0, data.length);
				data = newData;
			}
		}
		short[] finalData = new short[offset];
		System.arraycopy(data, 0, finalData, 0, offset);
		data = finalData;
		decode(data);
	}

	public void toOutputStream(OutputStream out) throws IOException {
		encodeVerboseHeader(out);
		short[] data = encode();
		byte[] bytes = new byte[data.length];
		for (int i=0; i<data.length; i++) {
			bytes[i] = (byte)data[i];
		}
		out.write(bytes);
	}

	public void encodeVerboseHeader(OutputStream out) throws IOException {
		PrintWriter writer = new PrintWriter(out);
		writer.println("' address: 0x"+Integer.toHexString(this.getAddress())+" init: "+
			this.getInitData().
    			replace("\\", "\\\\").
				replace("\n", "\\n").
				replace(" ", "\\s")+" name: "+
			this.getName().
				replace("\\", "\\\\").
				replace("\n", "\\n"));
		writer.flush();
	}

	public String decodeVerboseHeader(InputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
		int val;
		// Reading stops at end of stream, at a line break, or at a zero byte.
		while ((val=in.read()) > 0 && (val != '\n' && val != '\r')) {
			sb.append((char)val);
		}
		String line = sb.toString();
		if (!line.matches("' address: 0x[0-9a-fA-F]{1,4} (?:init: [^ ]* )?name: .*")) {
			// The terminating character is appended back so that no byte is lost from the data.
			return line + (val<0 ? "":""+(char)val);
		}

		Pattern pattern = Pattern.compile("' address: 0x([0-9a-fA-F]{1,4}) (?:init: ([^ ]*) )?name: (.*)");
		Matcher matcher = pattern.matcher(line);
		matcher.matches();
		setAddress(Integer.parseInt(matcher.group(1), 16));
		if (matcher.group(2) != null) {
			setInitData(matcher.group(2).
				replace("\\s", " ").
				replace("\\n", "\n").
				replace("\\\\", "\\"));
		}
		setName(matcher.group(3).
			replace("\\n", "\n").
			replace("\\\\", "\\"));

		// null means the header was consumed and applied to this object.
		return null;
	}

	
}
