/*
 * Holds a BASIC program as text and converts it to and from a tokenised byte image. encode walks
 * the text line by line, replaces keywords with codes of 128 plus their index in bascom and a few
 * characters with low codes, and chains each line record to the next through an absolute link
 * address starting at 35009. decode follows those links back into text. fromInputStream and
 * toOutputStream move the plain text after the verbose header handled by PData, and getAddress
 * defaults to the same 35009 base that both codecs assume.
 */
package model;

import gui.CassetteLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Represents a BASIC text program. This class can encode and decode programs.
 *
 */
public class PBasicProgram extends PData {
	/**
	 * A token byte is 128 plus the entry's index, so "END" is 128, "REM" 142 and "MID$" 218
	 * (0xda), the highest code decode accepts; entries are tried in order and the first match
	 * wins.
	 */
	static String bascom[] = new String[] {
		"END", "FOR", "NEXT", "DATA", "INPUT", "DIM", "READ", "LET",
		"GOTO", "RUN", "IF", "RESTORE", "GOSUB", "RETURN", "REM", "STOP",
		"ON", "LPRINT", "DEF", "POKE", "PRINT", "CONT", "LIST", "LLIST",
		"CLEAR", "CLOAD", "CSAVE", "TX", "GR", "SCREEN", "LINE", "DISPLAY",
		"STORE", "INIT", "CURSORX", "CURSORY", "SCROLL", "PAGE", "BRIGHT", "SOUND",
		"DELIM", "SETET", "SETEG", "ET", "EG", "NEW", "TAB(", "TO",
		"FN", "SPC(", "THEN", "NOT", "STEP", "+", "-", "*",
		"/", "^", "AND", "OR", ">", "=", "<", "SGN",
		"INT", "ABS", "USR", "FRE", "LPOS", "POS", "SQR", "RND",
		"LOG", "EXP", "COS", "SIN", "TAN", "ATN", "PEEK", "LEN",
		"STR$", "VAL", "ASC", "STICKX", "STICKY", "ACTION", "KEY", "CHR$",
		"LEFT$", "RIGHT$", "MID$" };
	/**
	 * One BASIC line per newline-terminated text line, each starting with its line number.
	 */
	protected String programString;
	
	public PBasicProgram() {
		super();
		programString = "";
	}

	public String toString() {
		return programString;
	}
	
	public String getProgramString() {
		return programString;
	}
	public void setProgramString(String programString) {
		this.programString = programString;
	}

	@Override
	public void fromInputStream(InputStream in) throws IOException {
		String line = decodeVerboseHeader(in);

		StringBuffer sb = new StringBuffer();
		
		// If line has actual contents, we need to add it first
		// in order to not miss anything
		if (line != null) {
			line = line.replaceAll("[\n\r]+$", ""); // Remove trailing newlines
			if (line.length() > 0) {
				sb.append(line+"\n");
			}
		}
		line = null;
		
		// Every appended line gets a trailing newline, so a non-empty programString always ends in
		// '\n'.
		BufferedReader in2 = new BufferedReader(new InputStreamReader(in));
		while ((line = in2.readLine()) != null) {
			sb.append(line+"\n");
		}
		
		programString = sb.toString();		
	}
	
	@Override
	public void toOutputStream(OutputStream out) throws IOException {
		encodeVerboseHeader(out);
		PrintWriter writer = new PrintWriter(out);
		writer.print(programString);
		writer.flush();
	}
	
	
	@Override
	public short[] encode() {
		// Fixed scratch buffer, trimmed to BINDataUsage once all lines are encoded.
		int BINDataUsage = 0;
		short[] BINData = new short[17000];

		// A line can't hold more codes than the program has characters.
		short[] baslin = new short[programString.length() + 3];
		int pos = 0, linenum = 0, i = 0, found, numlin = 0;
		int prevline = 0;

		// Absolute address of the first line record; each record begins with the address of the
		// record after it.
		int addr = 35009;
		int lineLen;
		short code, code1;
		int offs;
		int strng;
		String readstr = "";

		// Skip non-numbers
		while (pos < programString.length() && (programString.charAt(pos) < '0' || programString.charAt(pos) > '9')) {
			pos++;
		}
		// Parse line number
		linenum = 0;
		// Only text before the first line is skipped; later lines must start with a digit right
		// after the line break, or encoding stops.
		while (pos < programString.length() && 
				programString.charAt(pos) >= '0' && programString.charAt(pos) <= '9') {
			linenum = linenum * 10 + (programString.charAt(pos++) - '0');
		}


		// A line number of 0, or a line not starting with a digit, ends the program and nothing
		// after it is encoded.
		while (linenum > 0) {
			// Count the lines
			numlin++;

			// Out-of-order lines are still encoded in text order; prevline keeps the highest
			// number seen so each later drop is reported.
			if (linenum < prevline) {
				CassetteLogger.warn("Warning: line number "+linenum+" lower than previous line number "+
						prevline+".");
			} else {
				prevline = linenum;
			}

			// Stored low byte first, e.g. 300 becomes 44, 1.
			code = (short) (linenum % 256);
			code1 = (short) (linenum / 256);
			baslin[0] = code;
			baslin[1] = code1;

			lineLen = 2;

			readstr = "";
			while (pos < programString.length() && 
					(programString.charAt(pos) != '\n' && programString.charAt(pos) != '\r')) 
			{
				readstr += programString.charAt(pos++);
			}

			if (readstr.length() > 35) {
				CassetteLogger.warn("Warning: line "+linenum+" is too long.");
			}
			// Starting at 1 skips the character right after the line number, normally the
			// separating space that decode puts back.
			offs = 1;

			strng = 0;
			if (linenum == 60) strng = 0;
			// A control character below 32 ends tokenising of the line early.
			while ((offs < readstr.length()) && readstr.charAt(offs) >= 32) {

				found = 0;
				// A quote toggles string mode, in which no keyword is matched and text is copied
				// character by character; the quote itself is stored as a plain character.
				if (readstr.charAt(offs) == '\"') {
					if (strng == 0) strng = 1;
					else strng = 0;
				}
				if (strng == 0) {
					// The break leaves i at the matched index when found is 1; matching
					// upper-cases the source text, so keywords are case-insensitive.
					for (i = 0; (i < bascom.length) && found == 0; i++) {
						if (readstr.length() >= 
								offs + bascom[i].length()) {

							if (readstr.substring
									(offs, offs + bascom[i].length()).toUpperCase().compareTo(
									bascom[i]) == 0) {
								found = 1;
								break;
							}
						}
					}
				}

				if (found == 1) {
					code = (short) (i + 128);

					offs += bascom[i].length();

					// After REM the rest of the line is kept literally, as inside a string.
					if (code == 142) { // REM starts string
						strng = 1;
					}
				} else {

					//filter characters
					code = (short) readstr.charAt(offs);
					// These substitutions apply only to characters not matched as keywords, so '^'
					// becomes 127 only inside strings or REM text, and elsewhere is token 185.
					switch (code){
						case '£': code = 3; break;
						case '^': code = 127;break;
						case '¨': code = 126;break;
						case '$': code = 4; break;
						case '#': code = 6; break;
					}
					offs++;
				}

				baslin[lineLen] = code;
				lineLen++;
			}

			// Zero byte ends the line; decode reads it as the end-of-line marker.
			baslin[lineLen] = 0;

			// Record size is 2 link bytes, lineLen bytes of number and codes, and the terminator.
			// E.g. "10 END" gives lineLen 3, so addr goes from 35009 to 35015 and the record is
			// 199, 136, 10, 0, 128, 0.
			addr += lineLen + 3;

			code = (short) (addr % 256);
			code1 = (short) (addr / 256);
			BINData[BINDataUsage++] = code;
			BINData[BINDataUsage++] = code1;

			for (i = 0; i <= lineLen; i++)
				BINData[BINDataUsage++] = baslin[i];

			linenum = 0;

			// Skip line breaks
			while (pos < programString.length() && 
					(programString.charAt(pos) == '\n' 
					|| programString.charAt(pos) == '\r')) 
			{
				pos++;
			}

			// Parse line number
			linenum = 0;
			while ((pos < programString.length()) && 
					programString.charAt(pos) >= '0' &&
					programString.charAt(pos) <= '9') {
				linenum = linenum * 10 +
						(programString.charAt(pos++) - '0');
			}
		}

		// Two zero bytes in place of a link mark the end of the program.
		BINData[BINDataUsage++] = 0;
		BINData[BINDataUsage++] = 0;

        CassetteLogger.info(numlin+" lines read.");

		// Trim the data block to the used size
		short briefjes[] = BINData;
		BINData = new short[BINDataUsage];
		System.arraycopy(briefjes, 0, BINData, 0, BINDataUsage);

        CassetteLogger.info("encoded: "+BINDataUsage+" data bytes.");

		// Hex dump to standard output: 32 bytes per row, a five-digit offset, hex pairs, then the
		// bytes as characters with those below 0x20 shown as '.'.
		int width = 32;
		int count = 0;
		int lineAddr = 0;
		String asc = "";
		String hex = "";
		String hexDigits = "";
		NumberFormat formatter = new DecimalFormat("00000");
		for (int index = 0; index < BINDataUsage; index++)
		{
			hexDigits = Integer.toHexString(BINData[index]);
			if ( hexDigits.length() ==1 ) 
				hex += "0" + hexDigits + " ";
			else hex += hexDigits + " ";
			if ( BINData[index] < 0x20) 
				asc += "."; 
			else 
				asc += (char)BINData[index] ;
			if ( ++count == width ) {
				System.out.println( formatter.format(lineAddr) + ": " +
						hex + asc );
				lineAddr += count;
				count = 0;
				hex = "";
				asc = "";
			}
		}

		// The last partial row is padded with blanks so its character column lines up.
		if ( hex.length() != 0 ) {
			for ( int index = count; index < width; index++) {
				hex += "   ";
			}
			System.out.println( formatter.format(lineAddr) + ": " + hex + asc );
		}
		
		return BINData;
	}
	
	@Override
	public void decode(short[] data) {
		
		// predestination holds the offset where the next record should begin, derived from the
		// previous link.
		int prevline = 0, predestination = 0;
		boolean end, firstline = true;
		int value = 0;
		end=false;
		predestination=0;
		prevline=0;
		NumberFormat formatter = new DecimalFormat("00000"); 
		int pos = 0;
		int code = 0, code1;

    	while (pos < data.length && !end) {
    		// code is 0 at the start and after each line terminator, so the next two bytes are a
    		// link.
    		if (code == 0) {
    			// new line
    			if (pos != predestination) {
                	CassetteLogger.warn("Warning: address mismatch at "+(pos)+
        				  ", expected: "+predestination);
    			}
    			code = data[pos++];
    			code1 = data[pos++];
      
    			value = 256 * code1 + code;
    			if (value == 0) {
    				end=true;
    			}
    			
    			else {
	    			// Offsets in data are addresses minus 35009, the base that encode starts from.
	    			predestination = value - 35009;
	      
	    			code = data[pos++];
	    			code1 = data[pos++];
	      
	    			value = 256 * code1 + code;

	    			if ( !firstline ) 
	    				programString += "\n";
	    			firstline=false;
	    			if ( value < prevline ) {
	                    CassetteLogger.warn("Warning: line number "+value+" lower than previous line "+prevline);
	    			}
	    			else prevline = value;
	    			// Line numbers come back zero-padded to five digits plus one space, so "10
	    			// END" decodes to "00010 END".
	    			programString += formatter.format(value)+" ";
    			} 
    		} 

    		// Now get the BASIC-tokens
    		else if (code == 3) {
    			code1 = 163;
    			programString += (char) code1;
    		} else if (code == 4) 
    			programString += "$";
    		else if (code == 6) 
    			programString += "#";
    		else {

    			// Bytes outside 0x20 to 0xda have no character or keyword here, so they are
    			// reported and dropped.
    			if ((code < 0x20) || (code > 0xda))
    			{ 
                    CassetteLogger.warn("Warning: Illegal byte "+code+" at address "+(pos-1));
    			}
    			else if (code < 0x7e ) programString += (char) code;
    			else if (code == 0x7e ) {
    				code1 = 168;
    				programString += (char) code1;  //filter characters
    			}
    			else if (code == 0x7f ) programString += "^";
    			else if (code == 0x80 ) programString += "END";
    			else programString += 
    					bascom[code-128];   
    			// Add the token to the string
    		}
    		// Running out of data ends decoding even without the zero end link.
    		if ( pos < data.length ) 
    			code = data[pos++];
			else
				end = true;
    	}
	}

	@Override
	public String getDefaultExtension() {
		return "bas";
	}

	@Override
	public char getFormat() {
		return ' ';
	}
	
	@Override
	public int getAddress() {
		// Zero means no address was set, so the 35009 base of the codecs is used.
		if (super.getAddress() == 0) return 35009;
		return super.getAddress();
	}
}
