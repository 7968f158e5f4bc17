/*
 * Writes a PArray as comma-separated text, either as a grid with one line per row of its single
 * extra dimension, or as a table with a header and one line per element giving its coordinates and
 * value.
 */
package controller.savers.migration;

import gui.PDataEditor;
import gui.editor.ArrayTable;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;

import model.PArray;
import model.PData;

/**
 * Converts data to CSV files by creating a row and column of data for each
 * entry.
 */
public class CSVMigrator implements Migrator {

	public boolean matrix;

	public CSVMigrator(boolean matrix) {
		this.matrix = matrix;
	}

	@Override
	public String getDescription() {
		return "CSV File" + (matrix ? " (as 2D-matrix)" : "");
	}

	@Override
	public String getExtension() {
		return "csv";
	}

	@Override
	public boolean canMigrate(Object data) {
		return data instanceof PArray && (!matrix || ((PArray) data).getExtraDimensions().size() == 1);
	}

	@Override
	public void migrate(PData data, OutputStream out, PDataEditor editor) throws IOException {
		if (!(data instanceof PArray))
			throw new IllegalArgumentException();

		PArray arr = (PArray) data;
		PrintWriter writer = new PrintWriter(out);
		DecimalFormat df = new DecimalFormat("#.#######");

		if (matrix) {
			// The extra dimension sets the row width: with a width of 3, elements 0-2 form the
			// first line and 3-5 the second.
			int cols = arr.getExtraDimensions().get(0);
			int i = 0;
			String[] row = new String[cols];

			for (Long l : arr.getArray()) {
				// Numbers keep at most seven decimals, so 2.0 prints as "2"; other values print as
				// hex, so 255 prints as "0xff".
				row[i] = (arr.isNumber() ? df.format(PArray.toFloat(l)) : "0x" + Long.toHexString(l));
				if (++i == cols) {
					writer.println(join(row, ","));
					i = 0;
				}
			}
		} else {
			ArrayList<Integer> extraDimensions = arr.getExtraDimensions();
			// With one extra dimension the header reads "Dimension 1","Dimension 2","Value".
			String[] row = new String[extraDimensions.size() + 2];
			for (int i = 0; i < extraDimensions.size() + 1; i++) {
				row[i] = "\"Dimension " + (i + 1) + "\"";
			}
			row[row.length - 1] = "\"Value\"";
			writer.println(join(row, ","));
			int n = 0;
			for (Long l : arr.getArray()) {
				// getPosition gives the coordinates of flat index n; they overwrite the start of
				// the reused row and the value goes in the cell after them.
				String[] dims = ArrayTable.getPosition(n, extraDimensions).split(" ");
				System.arraycopy(dims, 0, row, 0, dims.length);
				row[dims.length] = (arr.isNumber() ? df.format(PArray.toFloat(l)) : "0x" + Long.toHexString(l));
				writer.println(join(row, ","));
				n++;
			}
		}

		// Flushes without closing, so out stays open for the caller.
		writer.flush();
	}

	/**
	 * For example {"a","b"} with "," gives "a,b", and an empty array gives an empty string.
	 */
	public static String join(String[] items, String sep) {
		boolean first = true;
		StringBuffer sb = new StringBuffer();
		for (String piece : items) {
			if (!first)
				sb.append(sep);
			first = false;
			sb.append(piece);
		}
		return sb.toString();
	}

}
