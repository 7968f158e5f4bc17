/*
 * Round-trips the model's codecs: BASIC text to token codes and back, data blocks with a bad
 * checksum or length, packing of floats and string descriptors for arrays, and the text header
 * written before a string. Faulty blocks must still decode, with their warnings sent to a document
 * that is registered with the logger.
 */
package model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gui.CassetteLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.swing.text.DefaultStyledDocument;

import org.junit.jupiter.api.Test;

class RulesTest {

	/**
	 * Narrows each int with a plain cast, so byte tables can mix char and hex literals.
	 */
	static short[] bytes(int... values) {
		short[] s = new short[values.length];
		for (int i = 0; i < values.length; i++) s[i] = (short) values[i];
		return s;
	}

	@Test
	void basicTokensAndSpecialCharacters() {
		PBasicProgram p = new PBasicProgram();
		p.setProgramString("10 PRINT \"GOTO £\"\n20 A$=B^2:REM TO ¨#\n30 goto 10\n");
		short[] encoded = bytes(
				0xd0, 0x88, 10, 0, 0x94, ' ', '"', 'G', 'O', 'T', 'O', ' ', 3, '"', 0,
				0xe3, 0x88, 20, 0, 'A', 4, 0xbd, 'B', 0xb9, '2', ':', 0x8e, ' ', 'T', 'O', ' ', 0x7e, 6, 0,
				0xec, 0x88, 30, 0, 0x88, ' ', '1', '0', 0,
				0, 0);
		assertArrayEquals(encoded, p.encode());

		PBasicProgram back = new PBasicProgram();
		back.decode(encoded);
		// On decoding, line numbers are padded to five digits, the lower-case goto comes back
		// upper-case, and the final newline is dropped.
		assertEquals("00010 PRINT \"GOTO £\"\n00020 A$=B^2:REM TO ¨#\n00030 GOTO 10", back.getProgramString());

		// a line longer than 80 codes
		String text = "PRINT \"" + "A".repeat(90) + "\"";
		p.setProgramString("10 " + text + "\n");
		back = new PBasicProgram();
		back.decode(p.encode());
		assertEquals("00010 " + text, back.getProgramString());
	}

	@Test
	void dataBlocksWithFaultsStillDecode() {
		DefaultStyledDocument log = new DefaultStyledDocument();
		// Registering the document lets the test read back the logged warnings. The finally block
		// removes it, so later tests do not write into it.
		CassetteLogger.addDocument(log);
		try {
			PString s = new PString();
			s.setName("TEXT");
			s.setString("HELLO");
			short[] tape = s.encodeFull();
			// Overwriting this byte turns the first payload character H into J without updating
			// the checksum. Decoding must keep the changed data and log a wrong-checksum warning.
			tape[417] = 'J';
			PString read = assertInstanceOf(PString.class, PData.fromDataBlock(tape));
			assertEquals("JELLO", read.getString());
			assertEquals("TEXT", read.getName());

			// one byte more than the header's length, before the 10 closing zeroes
			short[] longer = Arrays.copyOf(s.encodeFull(), tape.length + 1);
			longer[417 + 5] = '!';
			assertEquals("HELLO!", ((PString) PData.fromDataBlock(longer)).getString());
			String text = log.getText(0, log.getLength());
			assertTrue(text.contains("TEXT: wrong checksum"), text);
			assertTrue(text.contains("TEXT: read 6 bytes, expected 5"), text);

			// without the 10 closing zeroes; the payload ends in bytes with zeroes among them
			PArray a = new PArray();
			a.setName("ARR");
			a.getArray().addAll(Arrays.asList(PArray.fromFloat(1), PArray.fromFloat(2)));
			short[] unpadded = Arrays.copyOf(a.encodeFull(), a.encodeFull().length - 10);
			assertEquals(a.getArray(), ((PArray) PData.fromDataBlock(unpadded)).getArray());

			// A block that matches no known type comes back as raw data named "unknown", and it
			// keeps every value, header bytes included.
			short[] raw = bytes(0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 1, 2, 0, 5);
			PRawData data = assertInstanceOf(PRawData.class, PData.fromDataBlock(raw));
			assertEquals("unknown", data.getName());
			assertArrayEquals(raw, data.getData());
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			CassetteLogger.removeDocument(log);
		}
	}

	@Test
	void arrayFloatsAndStringDescriptors() {
		assertEquals(0L, PArray.fromFloat(0));
		assertEquals(0.0, PArray.toFloat(0L));
		assertEquals(0x82a00000L, PArray.fromFloat(-2.5));
		assertEquals(-2.5, PArray.toFloat(0x82a00000L));
		assertEquals(0x80400000L, PArray.fromFloat(0.75));
		assertEquals(0.75, PArray.toFloat(0x80400000L));
		assertEquals(0x81000000L, PArray.fromFloat(1));

		long descriptor = PArray.fromAddrLen(0x1234, 5);
		// The expected value holds the address in the upper 16 bits, 0xff in the next byte and the
		// length in the lowest byte.
		assertEquals(0x1234ff05L, descriptor);
		assertEquals(0x1234, PArray.stringAddress(descriptor));
		assertEquals(5, PArray.stringLength(descriptor));
	}

	@Test
	void verboseHeaderKeepsSpacesAndBackslashes() throws Exception {
		PString s = new PString();
		s.setName("N\\ 1");
		s.setInitData("A B\\");
		s.setAddress(0x10);
		s.setString("text");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		s.toOutputStream(out);
		// In the init value, the space is written as \s and the backslash as \\. The name's
		// backslash is doubled, but its space is kept. A newline separates the header from the raw
		// text.
		assertEquals("' address: 0x10 init: A\\sB\\\\ name: N\\\\ 1\ntext", out.toString("ISO-8859-1"));

		PString back = new PString();
		back.fromInputStream(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("N\\ 1", back.getName());
		assertEquals("A B\\", back.getInitData());
		assertEquals(0x10, back.getAddress());
		assertEquals("text", back.getString());
	}
}
