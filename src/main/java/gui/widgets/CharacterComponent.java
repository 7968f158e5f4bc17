package gui.widgets;

import gui.widgets.ImageEditor.ColoredChar;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;

/**
 * Paints one character cell of the video memory: a text glyph or a graphics-mode mosaic
 * character. Used as the cell renderer of the image editor.
 */
public class CharacterComponent extends JComponent {
	private static final long serialVersionUID = 3302176432915626164L;

	/**
	 * A cell is 8 pixels wide and 10 rows high; pattern tables and custom patterns use this size.
	 */
	private static final int CHAR_WIDTH = 8, CHAR_HEIGHT = 10;

	/**
	 * The graphics-mode characters, 10 rows of 8 pixels each, bit 7 the leftmost pixel.
	 */
	public static final int[][] graphicsMode = new int[128][CHAR_HEIGHT];

	static {
		// Bits 0-5 light the 2 x 3 blocks row by row, left then right; bit 6 separates them.
		int[] blockRow = {0, 0, 0, 1, 1, 1, 1, 2, 2, 2};
		for(int code = 0; code < 128; code++){
			for(int y = 0; y < CHAR_HEIGHT; y++){
				// Each block row uses two bits of the code. For example, code 4 lights the left
				// block of the middle row, so rows 3 to 6 come out as 0xf0.
				int bits = code >> (2 * blockRow[y]);
				// Bit 7 is the leftmost pixel, so the left block is the high nibble and the right
				// block the low one.
				int row = ((bits & 1) != 0 ? 0xf0 : 0) | ((bits & 2) != 0 ? 0x0f : 0);
				if((code & 64) != 0){
					// A separated block loses its rightmost column and its bottom row.
					row &= 0xee;
					// Testing y == 9 first keeps blockRow[y + 1] inside the array. A row followed
					// by a different block row is that block's bottom row.
					if(y == 9 || blockRow[y] != blockRow[y + 1])
						row = 0;
				}
				graphicsMode[code][y] = row;
			}
		}
	}

	/** Patterns set by SETET (text mode) and SETEG (graphics mode) lines, by code. */
	private HashMap<Integer, int[]> customText = new HashMap<Integer, int[]>();
	private HashMap<Integer, int[]> customGraphics = new HashMap<Integer, int[]>();

	/**
	 * Twenty hex digits give two per row for the ten rows. Matching ignores case, so "seteg" also
	 * counts. A code too long for an int makes parseInt throw NumberFormatException.
	 */
	private static final Pattern SET_CHAR = Pattern.compile("SETE([TG])\\s*(\\d+)\\s*,\\s*\"(\\p{XDigit}{20})\"", Pattern.CASE_INSENSITIVE);

	private Font glyphFont;
	private int glyphWidth, glyphHeight;

	private ColoredChar ch;
	private boolean startDoubleHeight = true, startDoubleWidth = true;
	private boolean focus, selected, blink;

	public void setFocus(boolean focus){
		this.focus = focus;
	}

	public void setSelected(boolean selected){
		this.selected = selected;
	}

	public void setBlink(boolean blink){
		this.blink = blink;
	}

	public boolean isBlink(){
		return blink;
	}

	public void setChar(ColoredChar ch){
		setChar(ch, true, true);
	}

	/**
	 * @param startDoubleHeight whether a double-height glyph shows its top half here
	 * @param startDoubleWidth whether a double-width glyph shows its left half here
	 */
	public void setChar(ColoredChar ch, boolean startDoubleHeight, boolean startDoubleWidth){
		this.ch = ch;
		this.startDoubleHeight = startDoubleHeight;
		this.startDoubleWidth = startDoubleWidth;
	}

	/**
	 * Reads every SETET/SETEG code,"20 hex digits" statement in the text and makes that code draw
	 * with the given pattern, top row first.
	 */
	public void parseChars(String text){
		Matcher m = SET_CHAR.matcher(text);
		while(m.find()){
			int[] pattern = new int[CHAR_HEIGHT];
			for(int y = 0; y < CHAR_HEIGHT; y++)
				pattern[y] = Integer.parseInt(m.group(3).substring(2 * y, 2 * y + 2), 16);
			(m.group(1).equalsIgnoreCase("T") ? customText : customGraphics).put(Integer.parseInt(m.group(2)), pattern);
		}
	}

	@Override
	protected void paintComponent(Graphics g){
		int w = getWidth(), h = getHeight();
		// In text mode, codes below 32 or above 127 are attributes: only the background is
		// painted.
		boolean attribute = !ch.graphicsMode && (ch.c < 32 || ch.c > 127);
		Color fore = ch.fg, back = ch.graphicsMode ? ch.bg : getBackground();
		// Reverse swaps only text glyphs; graphics cells and attributes keep their colours.
		if(!ch.graphicsMode && ch.reverse && !attribute){
			fore = back;
			back = ch.fg;
		}
		// Selection swaps after reverse, so a selected reversed cell shows its plain colours.
		if(selected){
			Color c = fore;
			fore = back;
			back = c;
		}

		g.setColor(back);
		g.fillRect(0, 0, w, h);

		// blink is the phase for the whole screen, ch.blink marks the cell; both set hides the
		// glyph.
		if(!attribute && !(blink && ch.blink)){
			g.setColor(fore);
			if(ch.graphicsMode){
				int[] pattern = customGraphics.get(ch.c & 127);
				paintPattern(g, pattern != null ? pattern : graphicsMode[ch.c & 127], w, h);
			}
			else{
				// A double-size glyph is drawn stretched, shifted so this cell shows its own half.
				Graphics2D g2 = (Graphics2D) g.create();
				// The translation comes before the scale, so it is in cell pixels: a right or
				// bottom half moves back by one whole cell.
				g2.translate(ch.doubleWidth && !startDoubleWidth ? -w : 0, ch.doubleHeight && !startDoubleHeight ? -h : 0);
				g2.scale(ch.doubleWidth ? 2 : 1, ch.doubleHeight ? 2 : 1);
				// The cast matters because the keys are Integer; a boxed char would never match
				// them.
				int[] pattern = customText.get((int) ch.c);
				if(pattern != null)
					paintPattern(g2, pattern, w, h);
				else
					paintGlyph(g2, w, h);
				g2.dispose();
			}
		}

		if(focus){
			g.setColor(Color.GRAY);
			g.drawRect(0, 0, w - 1, h - 1);
		}
	}

	private static void paintPattern(Graphics g, int[] pattern, int w, int h){
		for(int y = 0; y < CHAR_HEIGHT; y++)
			for(int x = 0; x < CHAR_WIDTH; x++)
				if((pattern[y] & (1 << (7 - x))) != 0)
					g.fillRect(x * w / CHAR_WIDTH, y * h / CHAR_HEIGHT, (x + 1) * w / CHAR_WIDTH - x * w / CHAR_WIDTH, (y + 1) * h / CHAR_HEIGHT - y * h / CHAR_HEIGHT);
	}

	/** Draws the character in the platform's monospaced font, scaled to fill the cell. */
	private void paintGlyph(Graphics2D g, int w, int h){
		// The fitted font depends only on the cell size, so it is worked out once per size.
		if(glyphFont == null || glyphWidth != w || glyphHeight != h){
			Font font = new Font(Font.MONOSPACED, Font.PLAIN, h);
			FontMetrics fm = g.getFontMetrics(font);
			// The smaller ratio fits the font both ways; the width is measured on 'M'.
			glyphFont = font.deriveFont(font.getSize2D() * Math.min((float) w / fm.charWidth('M'), (float) h / fm.getHeight()));
			glyphWidth = w;
			glyphHeight = h;
		}
		g.setFont(glyphFont);
		FontMetrics fm = g.getFontMetrics();
		String s = Character.toString(ch.c);
		// The glyph is centred, and the baseline sits one ascent below the top of the text box.
		g.drawString(s, (w - fm.stringWidth(s)) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
	}
}
