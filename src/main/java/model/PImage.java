/*
 * Holds a text-screen image as a grid of 40 columns of character codes, with a color value for
 * each cell. encode walks the cells row by row and writes each character followed by its color.
 * decode rebuilds the grids from such pairs, with as many rows as the data needs. New instances
 * start with 23 blank rows.
 */
package model;

import java.util.Arrays;

public class PImage extends PData {
    private static final int COLS = 40;
    private static final int ROWS = 23;
	private char[][] chars = new char[ROWS][COLS];
	private int[][] colors = new int[ROWS][COLS];
	private int size = ROWS*COLS*2;
	public PImage() {
		for (int i=0; i<ROWS; i++) {
			Arrays.fill(chars[i], (char)32);
			// Zeichen, die width und height definieren, immer aktiv!
			chars[i][0] = (char)128;
			Arrays.fill(colors[i], 8);
			colors[i][0] = 102;
		}
	}
	public char[][] getChars() {
		return chars;
	}
	public int[][] getColors() {
		return colors;
	}
	
	public short[] encode() {
		short[] data = new short[size];
		// Cell i sits at row i/40, column i%40; for example, i=41 is row 1, column 1 and goes to
		// data[82] and data[83].
		for (int i = 0; i < size/2; i++) {
			data[2*i] = (short)chars[i/COLS][i%COLS];
			data[2*i+1] = (short)colors[i/COLS][i%COLS];
		}
		return data;
	}
	
	public void decode(short[] data) {
		// Rounds up so that a partial last row still gets storage: 925 values give 462 cells and
		// (462+39)/40 = 12 rows.
		int rows = (data.length/2+COLS-1) / COLS;
		
		size = data.length;
		System.err.println("decoding "+rows+" rows...");
		chars = new char[rows][COLS];
		colors = new int[rows][COLS];
		for (int i = 0; i < data.length/2; i++) {
			chars[i/COLS][i%COLS] = (char)data[i*2];
			colors[i/COLS][i%COLS] = data[i*2+1];
		}
	}
	
	public String getDefaultExtension() {
		return "img";
	}

	@Override
	public char getFormat() {
		return 'S';
	}
	
	public int getAddress() {
		int value = super.getAddress();
		// A stored address of zero falls back to 0x8008.
		return value == 0 ? 0x8008 : value;
	}
}
