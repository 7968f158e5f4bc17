package model;

import gui.CassetteLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Represents a BASIC array.
 *
 */
public class PArray extends PData {
	private ArrayList<Long> arr;
	private ArrayList<Integer> extraDimensions;
	private boolean isNumber;
	
	public PArray() {
		super();
		arr = new ArrayList<Long>();
		extraDimensions = new ArrayList<Integer>();
		isNumber = false;
	}
	
	@Override
	public void fromInputStream(InputStream in) throws IOException {
		arr.clear();
		extraDimensions.clear();
		String line = decodeVerboseHeader(in);
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		
		// Was no verbose header found? Then use this line as the header
		if (line == null) {
			line = reader.readLine();
		}
		isNumber = false;
		if (line != null) {
			// Parse header
			if (line.startsWith("num")) {
				isNumber = true;
			} 
			else if (line.startsWith("str")) {
				isNumber = false;
			}
			else {
				throw new IOException("Missing num/str qualifier for array");
			}
			// Both prefixes are three characters, so what remains, trimmed, is the space-separated
			// extra dimension list.
			line = line.substring(3).trim();
			if (line.length() > 0) {
				for (String s : line.split(" ")) {
					try {
						extraDimensions.add(Integer.parseInt(s));
					} catch (NumberFormatException e) {
						throw new IOException("Could not parse dimensions: "+e.getMessage());
					}
				}
			}
		}
		while ((line = reader.readLine()) != null) {
			// Number elements are written as decimal doubles; string elements are raw hex
			// descriptors.
			arr.add(isNumber ? fromFloat(Double.parseDouble(line)) : Long.parseLong(line, 16));
		}
	}
	
	@Override
	public void toOutputStream(OutputStream out) throws IOException {
		encodeVerboseHeader(out);
		PrintWriter writer = new PrintWriter(out);
		writer.print(isNumber ? "num" : "str");
		for (int s : extraDimensions) {
			writer.print(" "+Integer.toString(s));
		}
		writer.println();
		for (long i : arr) {
			writer.println(isNumber ? Double.toString(toFloat(i)) : Long.toHexString(i));
		}
		writer.flush();
	}

	public ArrayList<Long> getArray() {
		return arr;
	}
	public ArrayList<Integer> getExtraDimensions() {
		return extraDimensions;
	}
	public boolean isNumber() {
		return isNumber;
	}
	public void setNumber(boolean isNumber) {
		this.isNumber = isNumber;
	}
	
	@Override
	public short[] encode() {
		// Out array: first entry: number of dimensions
		// Then 2 bytes per dimension: size of that dimension
		// Then 4 bytes per element (element-by-element)
		
		int z = 1;
		for (int x : extraDimensions) {
			z *= x;
		}
		// calculate the first dimension so that all elements of arr fit
		int x = (arr.size()+z-1) / z;
		
		z *= x;
			
		// Layout: 1 count byte, 2 little-endian bytes per dimension, then 4 bytes per element.
		short data[] = new short[1+(extraDimensions.size()+1)*2+z*4];

		
		data[0] = (short) (extraDimensions.size()+1);
		data[1] = (short) ((x)&0xff);
		data[2] = (short) ((x>>8)&0xff);

		x=3;
		for (int y : extraDimensions) {
			data[x+0] = (short) ((y)&0xff);
			data[x+1] = (short) ((y>>8)&0xff);
			x+=2;
		}
		for (long y : arr) {
			data[x+0] = (short) ((y)&0xff);
			data[x+1] = (short) ((y>>8)&0xff);
			data[x+2] = (short) ((y>>16)&0xff);
			data[x+3] = (short) ((y>>24)&0xff);
			x+=4;
		}
		
		// Pad the remaining elements with zeros
		for (int i = 0; i < z-arr.size(); i++)
		{
			data[x+0] = 0;
			data[x+1] = 0;
			data[x+2] = 0;
			data[x+3] = 0;
			x+=4;
		}
		return data;		
	}
	
	@Override
	public void decode(short[] data) {
		arr.clear();
		if (data.length < 3) return;
		int x = data[0];
		
		if (x < 1) {
			CassetteLogger.warn(getName()+": Array has 0 dimensions, leaving empty!");
			extraDimensions.clear();
			return;
		}

		ArrayList<Integer> z = new ArrayList<Integer>();
		long len = 1;
		for (int i = 0; i < x; i++) {
			// Each dimension size is a little-endian 16-bit value read from data[2i+1] and
			// data[2i+2].
			z.add((data[2*i+1] | (data[2*i+2]<<8)));
			len *= (data[2*i+1] | (data[2*i+2]<<8));
		}
		int offs = 1+2*z.size();
		// If the byte count disagrees with the product of the dimensions, as many whole elements
		// as the data holds are read.
		if (data.length-2*x-1 != 4*len) {
			CassetteLogger.warn(getName()+": wrong amount of elements, expected "+len+", found "+(data.length-x*2-1)/4.0);
			len = (data.length-x*2-1) / 4;
		}
		for (int i = 0; i < len; i++) {
			arr.add(data[offs+4*i] | (data[offs+4*i+1]<<8) | (data[offs+4*i+2]<<16) | (((long)data[offs+4*i+3])<<24));
		}
		// The first dimension is derived again on encode, so only the extra dimensions are kept.
		z.remove(0);
		extraDimensions = z;
	}

	@Override
	public String getDefaultExtension() {
		return "arr";
	}

	@Override
	public char getFormat() {
		return '\u00b7';
	}

	/**
	 * Converts a 32-bit BASIC floating point number into a double
	 * @param addr A 32-bit BASIC floating point number
	 * @return A 64-bit double-precision floating point number
	 */
	public static double toFloat(long addr) {
		double result = 0;
		// Low 23 bits are the mantissa with an implicit leading 1; bit 23 is the sign.
		result = addr & 0x007fffff;
		result /= 8388608.0;
		result += 1.0;
		
		if ((addr & (1<<23)) != 0) result = -result;

		// The exponent byte is biased by 129, and exponent byte 0 means the value is exactly zero.
		double exp = Math.pow(2, (double)(addr>>24)-129.0);

		if ((addr >> 24) == 0) {
			result = 0.0;
		}
		else {
			result *= exp;
		}
		return result;
	}
	
	/**
	 * Converts a double into a 32-bit BASIC floating point number
	 * @param num A double
	 * @return 32-bit BASIC floating point number representing num
	 */
	public static long fromFloat(double num) {
		boolean negative = num < 0;
		if (negative) num=-num;
		
		int exp = 0;
		
		exp = Math.getExponent(num);
		
		if (num == 0.0) {
			// Exponent -129 yields exponent byte 0, the zero encoding toFloat recognises.
			exp = -129;
		}
		else {
			// Normalises to [1,2), then scales the fraction to 23 bits: 3.0 gives exponent 1 and
			// mantissa 4194304.
			num /= Math.pow(2, exp);
			num -= 1;
			num *= 8388608.0;
		}
		int mantissa = (int) num;

		return mantissa | ((negative?1:0)<<23) | (((long)(exp+129))<<24);
	}
	
	public static long stringAddress(long l) {
		return l >> 16;
	}

	public static long stringLength(long l) {
		return l & 0xff;
	}
	
	public static long fromAddrLen(long addr, long len) {
		// Packs length in the low byte, 0xff in byte 1 and the address in the upper 16 bits.
		return (len & 0xff) | (0xff << 8) | ((addr << 16) & 0xffff_0000);
	}
}
