/*
 * Shows a 40 by 23 Teletext page as a JTable of ColoredChar cells, with a side panel whose
 * controls show the selected cell and write edits back to every selected cell. setData decodes the
 * image's char and format arrays into the table, and syncData encodes the table back into the same
 * arrays. Table writes reach tableChanged, which flags the image as modified. A timer flips a
 * shared blink phase while the panel is visible. The renderer reads doubleHeightStartRows, which
 * must be rebuilt after any change to double height or character codes.
 */
package gui.widgets;

import gui.EasyLayout;
import gui.PDataEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import model.PData;
import model.PImage;

/** Editor for full-screen Teletext images. */

public class ImageEditor extends JPanel implements PDataEditor, TableModelListener {
	private static final long serialVersionUID = -471604213466481965L;

	private final static int COLS = 40;
	private final static int ROWS = 23;

	/**
	 * One table cell: a character plus its colours and attributes, unpacked from a single format
	 * byte.
	 */
	public class ColoredChar{
		char c;
		Color fg;
		boolean blink;
		boolean graphicsMode;
		Color bg = machineColors[0];
		boolean doubleHeight;
		boolean doubleWidth;
		boolean reverse;

		ColoredChar(){}

		/**
		 * Bits 0-2 give the foreground, a clear bit 3 means blinking, and bit 7 selects graphics
		 * mode; bits 4-6 are then the background index, or otherwise the double height, double
		 * width and reverse flags. For example, 102 gives a cyan, blinking text cell with double
		 * width and reverse, and 128 gives black on black in graphics mode.
		 */
		ColoredChar(char c, int color){
			this.c = c;

			fg = machineColors[color & 7];
			blink = (color & 8) == 0;
			graphicsMode = (color & 128) != 0;

			if(graphicsMode){
				bg = machineColors[(color >> 4) & 7];
			}
			else{
				doubleHeight = (color & 16) != 0;
				doubleWidth = (color & 32) != 0;
				reverse = (color & 64) != 0;
			}
		}

		/** Get integer colour/format information */
		int getFormat(){
			// Rebuilds the byte packed by the constructor, keeping only the fields that its mode
			// uses: red background, white foreground, no blink in graphics mode gives 128|16|8|7 =
			// 159.
			if(graphicsMode){
				return 128 | (getColorIndex(bg) << 4) | (blink ? 0 : 8) | getColorIndex(fg);
			}
			else{
				return (reverse ? 64 : 0) | (doubleWidth ? 32 : 0) | (doubleHeight ? 16 : 0) | (blink ? 0 : 8) | getColorIndex(fg);
			}
		}
	}

	private DefaultTableModel model;
	private JTable table;
	private PImage img;
	private JSpinner charValue;
	private JComboBox foreground;
	private JCheckBox blink;
	private JCheckBox graphicsMode;
	private JComboBox background;
	private JCheckBox reverse;
	private JCheckBox doubleWidth;
	private JCheckBox doubleHeight;
	private JButton changeCustomChars;
	private JTextArea customCharArea;
	private JPanel customCharPanel;

	private CharacterComponent comp = new CharacterComponent();

	/**
	 * Set while the selection listener loads the side panel, so the control listeners do not write
	 * those values back into the cells.
	 */
	private boolean updatingFields;

	/**
	 * Cleared only during paintTable, so exported images show no selection highlight.
	 */
	private boolean reverseSelected = true;

	/**
	 * First rows of each run of rows that hold double-height text, in ascending order; rebuilt by
	 * updateDoubleHeightStartRow.
	 */
	private ArrayList<Integer> doubleHeightStartRows = new ArrayList<Integer>();

	/** Colours in Teletext order. */
	private static Color[] machineColors = {Color.BLACK, Color.RED, Color.GREEN, Color.YELLOW, Color.BLUE, Color.MAGENTA, Color.CYAN, Color.WHITE};
	private static String[] colorNames = {"Black", "Red", "Green", "Yellow", "Blue", "Magenta", "Cyan", "White"};

	/**
	 * Colours outside the palette map to index 0, black.
	 */
	private static int getColorIndex(Color c){
		for(int i = 0; i < machineColors.length; ++i){
			if(machineColors[i].equals(c)){
				return i;
			}
		}

		return 0;
	}

	public ImageEditor(){
		init();
	}


	void init(){
		model = new DefaultTableModel();

		for(int x = 0; x < COLS; ++x){
			model.addColumn(null);
		}

		for(int y = 0; y < ROWS; ++y){
			ColoredChar[] row = new ColoredChar[COLS];
			// Each row starts with code 0x80 in format 102 and is filled with blank graphics cells
			// in format 128.
			row[0] = new ColoredChar((char) 0x80, 102);

			for(int i = 1; i < COLS; ++i)
				row[i] = new ColoredChar(' ', 128);

			model.addRow(row);
		}

		setLayout(new BorderLayout());

		table = new JTable(model);
		table.setTableHeader(null);
		table.setShowGrid(false);
		table.setRowMargin(0);
		table.getColumnModel().setColumnMargin(0);
		table.setCellSelectionEnabled(true);

		// One shared CharacterComponent is reconfigured and returned for every cell, so each call
		// must set all of its state before returning it.
		table.setDefaultRenderer(Object.class, new TableCellRenderer(){

			// The background carries over from the last cell left of col whose code is above 127
			// or that is in graphics mode; with no such cell it stays black.
			private Color backgroundForRow(int row, int col){
				Color ret = machineColors[0];
				for(int i = 0; i < col; ++i){
					ColoredChar c = (ColoredChar) table.getValueAt(row, i);
					if(c != null && (c.c > 127 || c.graphicsMode))
						ret = c.graphicsMode ? c.bg : machineColors[(c.doubleHeight ? 1 : 0) + (c.doubleWidth ? 2 : 0) + (c.reverse ? 4 : 0)];
				}

				return ret;
			}

			// For double-width text, walks left over the run of adjacent double-width text cells,
			// flipping parity for each one. With double-width cells at columns 3, 4 and 5, column
			// 3 and column 5 get true (left half) and column 4 gets false.
			private boolean startDoubleWidth(int row, int column) {
				ColoredChar ch = (ColoredChar) table.getValueAt(row, column);
				if (ch.graphicsMode || !ch.doubleWidth)
					return true;

				boolean mod = true;
				for (int x = column - 1; x >= 0; --x) {
					ColoredChar c = (ColoredChar) table.getValueAt(row, x);
					if (c == null || (!c.graphicsMode && !c.doubleWidth))
						break;
					if (c.graphicsMode)
						break;
					mod = !mod;
				}
				return mod;
			}

			// Takes the last run start at or above row from the ascending list and treats an even
			// distance as the top half: with starts [2], row 3 is a bottom half and row 4 a top
			// half. With no start at or above row, the distance is counted from row 0.
			private boolean startDoubleHeight(int row, int column) {
				ColoredChar ch = (ColoredChar) table.getValueAt(row, column);
				if (ch.graphicsMode || !ch.doubleHeight)
					return true;

				int lastRow = 0;
				for (int startRow : doubleHeightStartRows) {
					if (startRow > row)
						break;
					lastRow = startRow;
				}
				if (Math.abs(lastRow - row) % 2 == 0)
					return true;
				else
					return false;
			}

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
				comp.setFocus(hasFocus);
				comp.setSelected(isSelected && reverseSelected);
				comp.setBackground(backgroundForRow(row, column));
				if(value == null)
					comp.setChar(new ColoredChar(' ', 8));
				else {
					boolean startDoubleHeight = startDoubleHeight(row, column);
					boolean startDoubleWidth = startDoubleWidth(row, column);
					comp.setChar((ColoredChar)value, startDoubleHeight, startDoubleWidth);
				}
				return comp;
			}

		});

		// Edits only the character; the ColoredChar is changed in place, so its colours and flags
		// survive the edit.
		table.setDefaultEditor(Object.class, new DefaultCellEditor(new JTextField(1)){

			private ColoredChar c;

			@Override
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column){
				c = (ColoredChar) value;
				JTextField editor = (JTextField) super.getTableCellEditorComponent(table, Character.toString(c.c), isSelected, row, column);
				editor.selectAll();
				return editor;
			}

			@Override
			public Object getCellEditorValue(){
				String val = super.getCellEditorValue().toString();
				// Keeps the last character typed and turns empty input into a space.
				c.c = val.isEmpty() ? ' ' : val.charAt(val.length() - 1);
				return c;
			}

		});

		table.getDefaultEditor(Object.class).addCellEditorListener(new CellEditorListener(){

			@Override
			public void editingStopped(ChangeEvent e){
				// Shows the newly typed character's code in the spinner.
				charValue.setValue((int) ((ColoredChar) table.getValueAt(table.getSelectedRow(), table.getSelectedColumn())).c);
			}

			@Override
			public void editingCanceled(ChangeEvent e){
				// Do nothing
			}

		});

		// Center panel
		JPanel centerPanel = new JPanel(new EasyLayout());
		centerPanel.add(new JLabel(" "), "nhv");
		centerPanel.add(new JLabel(" "), "nh");
		// 16 by 20 pixels per cell, so the table is 640 by 460.
		table.setPreferredSize(new Dimension(COLS*16, ROWS*20));
		table.setRowHeight(20);
		centerPanel.add(table);
		centerPanel.add(new JLabel(" "), "h");
		centerPanel.add(new JLabel(" "), "nhv");
		add(new JScrollPane(centerPanel), BorderLayout.CENTER);

		// Side panel
		JPanel rightPanel = new JPanel(new EasyLayout());
		rightPanel.add(new JLabel("Character code:"), "nh");
		charValue = new JSpinner(new SpinnerNumberModel(0,0,255,1));
		rightPanel.add(charValue);

		blink = new JCheckBox("Blink");
		rightPanel.add(blink, "nh");

		foreground = new JComboBox(colorNames);

		background = new JComboBox(colorNames);

		foreground.setRenderer(new ColorRenderer());
		background.setRenderer(new ColorRenderer());
		int i = 0;
		for(Color c : machineColors){
	        BufferedImage im = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
	        Graphics g = im.getGraphics();

	        g.setColor(c);
	        g.fillRect(0, 0, im.getWidth(), im.getHeight());

			foreground.add(new JLabel(colorNames[i], new ImageIcon(im), JLabel.LEFT));
			background.add(new JLabel(colorNames[i], new ImageIcon(im), JLabel.LEFT));
			++i;
		}

		rightPanel.add(new JLabel("Foreground:"), "nh");
		rightPanel.add(foreground);

		graphicsMode = new JCheckBox("Graphics mode");
		rightPanel.add(graphicsMode, "nh");

		rightPanel.add(new JLabel("Background:"), "nh");
		rightPanel.add(background);

		doubleWidth = new JCheckBox("Double width");
		rightPanel.add(doubleWidth, "nh");

		doubleHeight = new JCheckBox("Double height");
		rightPanel.add(doubleHeight, "nh");

		reverse = new JCheckBox("Reverse");
		rightPanel.add(reverse, "nh");

		changeCustomChars = new JButton("Edit custom characters");
		rightPanel.add(changeCustomChars, "nh");

		// Listeners
		charValue.addChangeListener(new ChangeListener(){
			@Override
			public void stateChanged(ChangeEvent e){
				if(updatingFields)
					return;

				LinkedList<ColoredChar> sc = getSelectedChars();

				for(ColoredChar c : sc){
					// Rewriting a character code can move it across 0x80, which decides whether a
					// double-height cell counts.
					c.c = (char) (int) (Integer) charValue.getValue();
				}

				updateSelectedChars(sc);
				// Only text cells below 0x80 count for double height, so the runs may change too.
				updateDoubleHeightStartRow();
			}
		});

		foreground.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				if(updatingFields)
					return;

				LinkedList<ColoredChar> sc = getSelectedChars();

				for(ColoredChar c : sc){
					c.fg = machineColors[foreground.getSelectedIndex()];
				}

				updateSelectedChars(sc);
			}
		});

		blink.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				if(updatingFields)
					return;

				LinkedList<ColoredChar> sc = getSelectedChars();

				for(ColoredChar c : sc){
					c.blink = blink.isSelected();
				}

				updateSelectedChars(sc);
			}
		});

		// Shared by the graphics checkbox, background combo and the three text-flag checkboxes: it
		// copies the whole relevant state of the panel into each selected cell, not only the
		// control that fired, so the background applies to graphics cells and the flags to text
		// cells.
		ActionListener graphicsListener = new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				if(updatingFields)
					return;

				LinkedList<ColoredChar> sc = getSelectedChars();

				for(ColoredChar c : sc){
					c.graphicsMode = graphicsMode.isSelected();

					if(c.graphicsMode){
						c.bg = machineColors[background.getSelectedIndex()];
					}
					else{
						c.doubleHeight = doubleHeight.isSelected();
						c.doubleWidth = doubleWidth.isSelected();
						c.reverse = reverse.isSelected();
					}
				}
				updateSelectedChars(sc);
				updateDoubleHeightStartRow();
			}
		};

		graphicsMode.addActionListener(graphicsListener);
		// Enables the background in graphics mode and the text-only flags otherwise.
		graphicsMode.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e){
				if(updatingFields)
					return;
				boolean g = graphicsMode.isSelected();
				background.setEnabled(g);
				doubleWidth.setEnabled(!g);
				doubleHeight.setEnabled(!g);
				reverse.setEnabled(!g);
			}
		});
		background.addActionListener(graphicsListener);
		doubleHeight.addActionListener(graphicsListener);
		doubleWidth.addActionListener(graphicsListener);
		reverse.addActionListener(graphicsListener);

		// A cell selection changes the row model, the column model or both, so this listener is
		// attached to both.
		ListSelectionListener changeListener = new ListSelectionListener(){
			@Override
			public void valueChanged(ListSelectionEvent e){
				// An empty selection leaves the side panel as it is.
				if(e.getValueIsAdjusting() || table.getSelectedRow() < 0 || table.getSelectedColumn() < 0){
					return;
				}

				ColoredChar selectedItem = (ColoredChar) model.getValueAt(table.getSelectedRow(), table.getSelectedColumn());

				updatingFields = true; // Keep the field listeners from writing back to the selection

				charValue.setValue((int) selectedItem.c);
				foreground.setSelectedIndex(getColorIndex(selectedItem.fg));
				blink.setSelected(selectedItem.blink);
				background.setSelectedIndex(getColorIndex(selectedItem.bg));
				doubleHeight.setSelected(selectedItem.doubleHeight);
				doubleWidth.setSelected(selectedItem.doubleWidth);
				reverse.setSelected(selectedItem.reverse);
				graphicsMode.setSelected(selectedItem.graphicsMode);
				boolean g = graphicsMode.isSelected();
				background.setEnabled(g);
				doubleWidth.setEnabled(!g);
				doubleHeight.setEnabled(!g);
				reverse.setEnabled(!g);

				updatingFields = false;
				validate();
			}
		};

		table.getColumnModel().getSelectionModel().addListSelectionListener(changeListener);
		table.getSelectionModel().addListSelectionListener(changeListener);

		changeCustomChars.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent e){
				if(getCustomChars())
					table.repaint();
			}

		});

		customCharArea = new JTextArea(10, 30);
		customCharPanel = new JPanel(new BorderLayout());
		customCharPanel.add(new JLabel("Paste SETEG/SETET lines here to set the respective custom characters."), BorderLayout.NORTH);
		customCharPanel.add(new JScrollPane(customCharArea));

		add(rightPanel, BorderLayout.EAST);

		table.getModel().addTableModelListener(this);
	}

	/**
	 * Cells are read row by row, then column by column; updateSelectedChars relies on this order.
	 */
	private LinkedList<ColoredChar> getSelectedChars(){
		LinkedList<ColoredChar> l = new LinkedList<ColoredChar>();
		for(int row : table.getSelectedRows()){
			for(int col : table.getSelectedColumns()){
				l.add((ColoredChar) model.getValueAt(row, col));
			}
		}

		return l;
	}

	private void updateSelectedChars(LinkedList<ColoredChar> l){
		for(int row : table.getSelectedRows()){
			for(int col : table.getSelectedColumns()){
				// Pops in the order getSelectedChars added, so each object goes back to its own
				// cell; setValueAt fires the table events that flag the image as modified and
				// repaint.
				model.setValueAt(l.pop(), row, col);
			}
		}
	}

	/**
	 * A row counts when any text cell below 0x80 is double height; only the first row of each
	 * consecutive run is recorded. Rows 2, 3, 4 and 7 give [2, 7]. Starting lastRow at -2 lets row
	 * 0 begin a run.
	 */
	private void updateDoubleHeightStartRow() {
		doubleHeightStartRows.clear();
		int lastRow = -2;

		for (int row = 0; row < ROWS; ++row) {
			for (int col = 0; col < COLS; ++col) {
				ColoredChar coloredChar = (ColoredChar) model.getValueAt(row, col);
				if (coloredChar != null && !coloredChar.graphicsMode && coloredChar.c < 0x80 && coloredChar.doubleHeight) {
					if (lastRow != row-1)
						doubleHeightStartRows.add(Integer.valueOf(row));
					lastRow = row;
					break;
				}
			}
		}
	}

	@Override
	public void setData(PData data){
		img = (PImage) data;
		int[][] colors = img.getColors();
		char[][] chars = img.getChars();

		for(int row = 0; row < ROWS && row < chars.length; ++row){
			for(int col = 0; col < COLS && col < chars[row].length; ++col){
				ColoredChar coloredChar = new ColoredChar(chars[row][col], colors[row][col]);
				model.setValueAt(coloredChar, row, col);
			}
		}
		updateDoubleHeightStartRow();
	}

	@Override
	public void syncData(){
		int[][] colors = img.getColors();
		char[][] chars = img.getChars();

		for(int row = 0; row < ROWS && row < chars.length; ++row){
			for(int col = 0; col < COLS && col < chars[row].length; ++col){
				ColoredChar coloredChar = (ColoredChar) model.getValueAt(row, col);
				chars[row][col] = coloredChar.c;
				colors[row][col] = coloredChar.getFormat();
			}
		}
	}

	@Override
	public boolean useScrollbars(){
		return false;
	}

	@Override
	public void setModificationListener(ModificationListener m){
		modificationListener = m;
	}

	private class ColorRenderer implements ListCellRenderer{
		private JLabel l = new JLabel();
		private ArrayList<Icon> icons = new ArrayList<Icon>();

		public ColorRenderer(){
			for(Color c : machineColors){
		        BufferedImage im = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
		        Graphics g = im.getGraphics();

		        g.setColor(c);
		        g.fillRect(0, 0, im.getWidth(), im.getHeight());

		        icons.add(new ImageIcon(im));
			}
		}


		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus){
			isSelected |= cellHasFocus;
			boolean first = false;

			if(index == -1){
				index = list.getSelectedIndex();
				first = true;
			}

			if(index == -1){
				l.setIcon(null);
				l.setText("");
				return l;
			}

			l.setIcon(icons.get(index));
			l.setText(colorNames[index]);

			if(first){
				l.setBackground(UIManager.getColor("text"));
				l.setForeground(UIManager.getColor("textText"));
			}
			else{
				l.setBackground(isSelected ? UIManager.getColor("List.selectionBackground") : UIManager.getColor("List.background"));
				l.setForeground(isSelected ? UIManager.getColor("List.selectionForeground") : UIManager.getColor("List.foreground"));
			}

			l.setBorder(first ? BorderFactory.createBevelBorder(BevelBorder.LOWERED) : BorderFactory.createEmptyBorder());


			return l;
		}

	}

	private ModificationListener modificationListener;

	@Override
	public void tableChanged(TableModelEvent e){
		// Reports only the first change while the image is unmodified, so later edits do not
		// notify again until the modified flag is cleared elsewhere.
		if (modificationListener != null && !img.isModified()) {
			img.setModified(true);
			modificationListener.modified();
		}
	}

	private boolean blinkingStarted = false;
	private Timer blinkingTimer = null;
	@Override
	public synchronized void setVisible(boolean flag) {
		super.setVisible(flag);
		if (flag && !blinkingStarted) {
			blinkingTimer = new Timer(true);
			blinkingTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// Locked like paintTable, so an export keeps the phase it paints.
					synchronized (ImageEditor.this) {
						comp.setBlink(!comp.isBlink());
					}
					table.repaint();
				}
			}, 0, 1000);
			blinkingStarted = true;
		} else if (!flag && blinkingStarted) {
			blinkingTimer.cancel();
			blinkingStarted = false;
		}
	}

	/** Edit/Import custom character information */
	private boolean getCustomChars(){
		// The text area is kept between calls, so earlier pasted lines show again; only OK parses
		// them into the renderer and asks for a repaint.
		if(JOptionPane.showConfirmDialog(this, customCharPanel, "Custom character editor", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION){
			comp.parseChars(customCharArea.getText());
			return true;
		}
		return false;
	}

	public Dimension getTableDimensions(){
		return table.getPreferredSize();
	}

	/**
	 * Synchronized with the blink timer so the forced phase is not toggled mid-paint; the previous
	 * phase and selection highlight are restored afterwards.
	 */
	public synchronized void paintTable(Graphics g, boolean blink){
		boolean originalBlink = comp.isBlink();

		reverseSelected = false;

		comp.setBlink(blink);
		table.paintAll(g);
		comp.setBlink(originalBlink);

		reverseSelected = true;
	}

}
