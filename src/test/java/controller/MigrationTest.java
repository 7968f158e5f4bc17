/*
 * Tests of the migration saver, which writes the selected block in the format whose file filter
 * has the given description, and of the image loader. migrate sets the filter a file dialog would
 * set, then runs the saver through Bench. The PNG and GIF tests read the pictures back and count
 * or compare pixels cell by cell, each cell being 16 by 20 pixels. The mosaic test checks every
 * pixel each graphics character shows against CharacterComponent.graphicsMode.
 */
package controller;

import static controller.AudioJobsTest.add;
import static controller.AudioJobsTest.numbers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import controller.loaders.ImageLoader;
import controller.savers.MigrationSaver;

import gui.widgets.CharacterComponent;
import gui.widgets.ImageEditor;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import model.PArray;
import model.PImage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigrationTest {

	@TempDir
	Path dir;

	/** Migrates the selected tab to the format the dialog would offer under this description. */
	File migrate(Bench b, String format, String name) {
		MigrationSaver saver = new MigrationSaver(b.panel);
		saver.setController(b.cassette, null);
		// The last filter with a matching description wins; with no match, selectedFilter keeps
		// its value.
		for (FileFilter f : ((FileAction) saver).getFilters()) {
			if (f.getDescription().equals(format)) saver.selectedFilter = f;
		}
		File file = dir.resolve(name).toFile();
		b.run(saver, file);
		return file;
	}

	/**
	 * Cells come in groups of four: row, column, character code and colour byte, so image(2, 5,
	 * 'A', 9) sets row 2, column 5.
	 */
	static PImage image(int... cells) {
		PImage im = new PImage();
		im.setName("SCREEN");
		for (int i = 0; i < cells.length; i += 4) {
			im.getChars()[cells[i]][cells[i + 1]] = (char) cells[i + 2];
			im.getColors()[cells[i]][cells[i + 1]] = cells[i + 3];
		}
		return im;
	}

	static int count(BufferedImage image, Rectangle r, Color c) {
		int n = 0;
		for (int y = r.y; y < r.y + r.height; y++)
			for (int x = r.x; x < r.x + r.width; x++)
				if ((image.getRGB(x, y) & 0xffffff) == (c.getRGB() & 0xffffff)) n++;
		return n;
	}

	static Rectangle cell(int row, int col) {
		// A cell of 8 by 10 pixels drawn at twice that size; cell(2, 5) covers x 80 to 95 and y 40
		// to 59, and 40 columns give the 640-pixel width checked below.
		return new Rectangle(col * 16, row * 20, 16, 20);
	}

	@Test
	void csvRowsAndMatrix() throws Exception {
		Bench b = new Bench();
		PArray a = numbers("M", 1, 2, 3, 4, 5, 6);
		a.getExtraDimensions().add(3);
		add(b, a);
		// One line per element with its indices, the last index running fastest; six values with
		// an extra dimension of 3 give two rows of three.
		assertEquals(List.of("\"Dimension 1\",\"Dimension 2\",\"Value\"", "0,0,1", "0,1,2", "0,2,3", "1,0,4", "1,1,5", "1,2,6"),
				Files.readAllLines(migrate(b, "CSV File", "m.csv").toPath()));
		assertEquals(List.of("1,2,3", "4,5,6"), Files.readAllLines(migrate(b, "CSV File (as 2D-matrix)", "mm.csv").toPath()));
	}

	@Test
	void pngShowsTheTextCellInItsForeground() throws Exception {
		Bench b = new Bench();
		add(b, image(2, 5, 'A', 9));
		BufferedImage png = ImageIO.read(migrate(b, "PNG", "s.png"));
		assertEquals(640, png.getWidth());
		assertTrue(count(png, cell(2, 5), Color.RED) > 10);
		// No red in the left neighbour shows the glyph is drawn in its own cell only.
		assertEquals(0, count(png, cell(2, 4), Color.RED));
	}

	@Test
	void gifFramesDifferOnlyInTheBlinkingCell() throws Exception {
		Bench b = new Bench();
		add(b, image(1, 3, 'B', 7, 1, 4, 'C', 15));
		File gif = migrate(b, "Animated GIF", "s.gif");
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
			reader.setInput(in);
			// Passing true makes the reader scan the whole stream to count frames.
			assertEquals(2, reader.getNumImages(true));
			BufferedImage first = reader.read(0), second = reader.read(1);
			int differ = 0;
			for (int y = 0; y < first.getHeight(); y++)
				for (int x = 0; x < first.getWidth(); x++)
					if (first.getRGB(x, y) != second.getRGB(x, y)) {
						// Every differing pixel must lie inside cell (1, 3), and more than ten
						// must differ, so that cell blinks and its neighbour does not.
						assertTrue(cell(1, 3).contains(x, y), x + "," + y);
						differ++;
					}
			assertTrue(differ > 10);
		}
	}

	@Test
	void customGraphicsCharacterPaintsItsPattern() throws Exception {
		Bench b = new Bench();
		add(b, image(3, 10, 65, 0x8f));
		ImageEditor editor = (ImageEditor) b.panel.getEditorTab(0);
		// Queued so the test thread can answer the dialog the button opens.
		SwingUtilities.invokeLater(() -> Bench.button(editor, "Edit custom characters").doClick());
		// The first five rows are F0 and the last five 0F, so the left half is lit on top and the
		// right half below.
		Bench.answer("10 SETEG 65,\"F0F0F0F0F00F0F0F0F0F\"\n", "OK");
		BufferedImage png = ImageIO.read(migrate(b, "PNG", "c.png"));
		for (int y = 0; y < 10; y++)
			for (int x = 0; x < 8; x++)
				assertEquals((y < 5) == (x < 4) ? Color.WHITE.getRGB() : Color.BLACK.getRGB(), png.getRGB(160 + 2 * x, 60 + 2 * y) | 0xff000000, x + "," + y);
	}

	@Test
	void imageImportBuildsAMosaic() throws Exception {
		// 320 by 230 is 40 columns of 8 and 23 rows of 10, one picture pixel per mosaic pixel; the
		// split at x 164 falls inside column 20, whose pixels 0 to 3 are red and 4 to 7 blue.
		BufferedImage picture = new BufferedImage(320, 230, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 230; y++)
			for (int x = 0; x < 320; x++)
				picture.setRGB(x, y, x < 164 ? Color.RED.getRGB() : Color.BLUE.getRGB());
		File file = dir.resolve("split.png").toFile();
		ImageIO.write(picture, "png", file);

		// a file that no image reader knows is skipped, and the next file is still imported
		File text = Files.writeString(dir.resolve("notes.png"), "no picture").toFile();
		Bench b = new Bench();
		b.run(new ImageLoader(), text, file);
		// Only the real picture gives a block, and it is named after its file.
		assertEquals(1, b.cassette.size());
		PImage im = (PImage) b.cassette.get(0);
		assertEquals("split", im.getName());
		Color[] colors = { Color.BLACK, Color.RED, Color.GREEN, Color.YELLOW, Color.BLUE, Color.MAGENTA, Color.CYAN, Color.WHITE };
		for (int row = 0; row < 23; row++)
			for (int col = 0; col < 40; col++) {
				int code = im.getChars()[row][col], color = im.getColors()[row][col];
				assertEquals(0x88, color & 0x88);
				for (int y = 0; y < 10; y++)
					for (int x = 0; x < 8; x++) {
						boolean lit = (CharacterComponent.graphicsMode[code][y] & (1 << (7 - x))) != 0;
						// A lit pixel takes the colour from the low three bits, an unlit one from
						// bits 4 to 6, both as indexes into the table above.
						Color shown = colors[lit ? color & 7 : (color >> 4) & 7];
						Color expected = col * 8 + x < 164 ? Color.RED : Color.BLUE;
						assertEquals(expected, shown, row + "," + col + "," + x + "," + y);
					}
			}
	}
}
