/*
 * Holds a text string that travels as one byte per character. It can be read from a text stream
 * with an optional header line, written back with that header, or converted to and from byte
 * arrays.
 */
package model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

public class PString extends PData {

	private String str = "";

	public String getString() {
		return str;
	}

	public void setString(String str) {
		this.str = str;
	}

	public void fromInputStream(InputStream in) throws IOException {
		
		String header = decodeVerboseHeader(in);

		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuffer sb = new StringBuffer();
		if (header != null) {
			// When the first line is not a header, decodeVerboseHeader returns it with its line
			// terminator, so the terminator is stripped and a single newline is added back.
			sb.append(header.replaceAll("[\n\r]+$","")+"\n");
		}
		String line;
		while ((line=reader.readLine()) != null) {
			sb.append(line);
			sb.append('\n');
		}
		// Drops the newline added after the last line, so lines "a" and "b" become "a\nb".
		if (sb.length() > 0) sb.deleteCharAt(sb.length()-1);
		str = sb.toString();
	}

	public void toOutputStream(OutputStream out) throws IOException {
		encodeVerboseHeader(out);
		PrintWriter writer = new PrintWriter(out);
		writer.print(str);
		writer.flush();
	}

	public short[] encode() {
		short[] data = new short[str.length()];
		int i = 0;
		for (char c : str.toCharArray()) {
			// Keeps only the low 8 bits of each character.
			data[i++] = (short)(c & 0xff);
		}
		return data;
	}

	public void decode(short[] data) {
		StringBuffer b = new StringBuffer();
		for (short s : data) {
			// Zero values are skipped, so zero padding in a block never enters the string.
			if (s > 0) b.append((char)s);
		}
		str = b.toString();
	}

	public String getDefaultExtension() {
		return "str";
	}
	
	@Override
	public char getFormat() {
		return 'X';
	}
}
