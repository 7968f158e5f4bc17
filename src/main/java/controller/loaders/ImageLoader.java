package controller.loaders;

import controller.FileAction;

import gui.CassetteLogger;
import gui.widgets.CharacterComponent;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import model.PImage;

/**
 * This class allows importing of image files of any type, that can be read by Java's ImageIO,
 * and will attempt to reconstruct it using the machine's graphics characters and color combinations.
 */
public class ImageLoader extends FileAction {

	private static final int
		ROWS = 23,
		COLS = 40,
		CHAR_WIDTH = 8,
		CHAR_HEIGHT = 10;

	/**
	 * Holds information about a possible character reconstruction.
	 */
	private class GraphicsChar {
		int ch = 0, fg = 0, bg = 0;
		/**
		 * Starts at the maximum so the first scored combination always replaces it.
		 */
		double score = Double.MAX_VALUE;
	}
	
	@Override
	protected FileFilter[] getFilters() {
		return new FileFilter[]{ new FileNameExtensionFilter("Supported image formats (*.png, *.jpg, *.gif, *.bmp)", "png", "jpg", "gif", "bmp") };
	}
	
	@Override
	public String[] getMenuPath() {
		return new String[]{ "Import", "Image" };
	}
	
	@Override
	public boolean isLoadingAction() { return true; }
	

	/**
	 * The index into this table is the color code stored for foreground and background.
	 */
	private static int[] machineColors = new int[]{
			Color.BLACK.getRGB(), Color.RED.getRGB(), Color.GREEN.getRGB(), Color.YELLOW.getRGB(),
			Color.BLUE.getRGB(), Color.MAGENTA.getRGB(), Color.CYAN.getRGB(), Color.WHITE.getRGB()
	};

	/**
	 * Returns the most suitable graphics character for the existing image data.
	 * 
	 * @param data the image data, packed into integers as ARGB
	 * @return a <b>GraphicsChar</b> object, containing code, fore- &amp; background and score
	 */
	private GraphicsChar getBestMatchingChar(int[] data) {
		GraphicsChar g = new GraphicsChar();

		//packed color data - one foreground color and one background color per character (compare sub character grid, 0 = background, 1 = other color)
		int[] charData = new int[CHAR_WIDTH * CHAR_HEIGHT];
		boolean[] charSet = new boolean[CHAR_WIDTH * CHAR_HEIGHT];

		for(int code = 1; code < 128; code++) { //try all graphics characters except 0
			//unpack character into flags
			for(int y = 0; y < CHAR_HEIGHT; y++)
			for(int x = 0; x < CHAR_WIDTH; x++) charSet[y * CHAR_WIDTH + x] = (CharacterComponent.graphicsMode[code][y] & (1<<(7-x))) != 0;

			for(int fg = 0; fg < 8; fg++) for(int bg = 0; bg < 8; bg++) {
				//skip uniformly colored combinations
				if(fg == bg) continue;

				//assemble data buffer
				for(int i = 0; i < charSet.length; i++) charData[i] = machineColors[charSet[i] ? fg : bg];

				//sum up color differences, using Manhattan distance for colors instead of Euclid
				double score = 0;
				// Only the low 24 bits are compared, so alpha never affects the score. Each pixel
				// adds at most 765.
				for(int i = 0; i < charSet.length; i++) score +=
						Math.abs((charData[i]&255)-(data[i]&255)) +         //blue
						Math.abs(((charData[i]>>8)&255)-((data[i]>>8)&255)) +     //green
						Math.abs(((charData[i]>>16)&255)-((data[i]>>16)&255));    //red

				//compare with currently most suitable combination
				if(score < g.score) {
					g.ch = code;
					g.bg = bg;
					g.fg = fg;
					g.score = score;
				}
			}
		}

		return g;
	}
	
	/**
	 * Reads each of the files in turn and creates characters and colors representing them.
	 * Finished images are added as a new block.
	 */
	@Override
	public void start() {
		for(File file : source) {
			CassetteLogger.info("Importing " + file.getName() + "...");

			try {
				BufferedImage image = ImageIO.read(file);
				// No installed reader knows the file: it is skipped like an unreadable one.
				if(image == null) throw new IOException("not a known image format");

				//resize to 8x10 pixels per character for comparison
				Image scaled = image.getScaledInstance(COLS * CHAR_WIDTH, ROWS * CHAR_HEIGHT, Image.SCALE_SMOOTH);
				// TYPE_INT_RGB gives three bands. Red lands in bits 16 to 23 and blue in bits 0 to
				// 7, matching the masks used in the scoring.
				image = new BufferedImage(COLS * CHAR_WIDTH, ROWS * CHAR_HEIGHT, BufferedImage.TYPE_INT_RGB);
				image.createGraphics().drawImage(scaled, 0, 0, null);

				GraphicsChar[] chars = new GraphicsChar[COLS * ROWS];

				int[] data = new int[CHAR_WIDTH * CHAR_HEIGHT];  //character image data, packed into integers as ARGB (alpha is ignored)
				int[] tempData = new int[CHAR_WIDTH * CHAR_HEIGHT];   //samples of a single band

				//iterate over all columns and rows
				for(int y = 0; y < ROWS; y++)
				for(int x = 0; x < COLS; x++) {
					// Needed because the bands are OR-ed into data below.
					Arrays.fill(data, 0); //clear recycled array and fill it with sub-image

					Raster r = image.getData();
					int bands = r.getNumBands(); //number of channels

					//unpack each channel to the packed ARGB (sub)character data
					for(int band = 0; band < r.getNumBands(); band++) {
						tempData = r.getSamples(x*CHAR_WIDTH, y*CHAR_HEIGHT, CHAR_WIDTH, CHAR_HEIGHT, band, tempData);
						for(int j = 0; j < tempData.length; j++) data[j] |= tempData[j] << (8 * (bands-1-band)); //first band ends up in the highest byte
					}

					//calculate character with best fitting graphics glyph + color(s)
					chars[y*COLS+x] = getBestMatchingChar(data);
				}

				//create data block to fill in everything
				PImage im = new PImage();
				// Removes everything from the first dot onward, so "a.b.png" becomes "a".
				im.setName(file.getName().replaceFirst("\\..*$", ""));

				char[][] imChars = im.getChars();
				int[][] imColors = im.getColors();

				double totalScore = 0;

				for(int y = 0; y < ROWS; y++)
				for(int x = 0; x < COLS; x++) {
					GraphicsChar c = chars[y*COLS+x];

					totalScore += c.score;

					imChars[y][x] = (char) c.ch;
					// Example: bg 4 and fg 7 give 0x88 | 0x40 | 0x07 = 0xCF.
					imColors[y][x] = 0x88 | (c.bg<<4) | c.fg; //background in the upper, foreground in the lower nibble
				}

				cassette.addBlock(im, true);

				// A lower total means a closer match.
				CassetteLogger.info("Imported " + file.getName() + " (inaccuracy: " + totalScore + ")");
			} catch(IOException e) {
				CassetteLogger.warn("Could not import " + file.getName() + ": " + e.getMessage());
			}
		}
	}

}
