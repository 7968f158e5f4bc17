/*
 * Tests of the editors, the tab headers and the option panel. Edits made through Swing components
 * must reach their blocks and mark their tabs, and header buttons with their dialogs must rename,
 * readdress, move and close blocks with the tabs kept in step. Most steps run on the event thread
 * through Bench.onEdt; a step that opens a dialog is queued with invokeLater so the test thread
 * can answer it with Bench.answer. Block contents are compared only after panel.sync.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import controller.Bench;
import controller.Demodulator;
import controller.WaveParser;
import controller.loaders.ZipFileLoader;
import controller.savers.HexSaver;

import gui.editor.BasicDocument;
import gui.editor.SimpleScanner;
import gui.widgets.HexEditor;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;

import model.PArray;
import model.PBasicProgram;
import model.PData;
import model.PImage;
import model.PMachineCode;
import model.PRawData;
import model.PString;

import org.junit.jupiter.api.Test;

class EditingTest {

	static PBasicProgram basic(String name) {
		PBasicProgram p = new PBasicProgram();
		p.setName(name);
		p.setProgramString("10 END\n");
		return p;
	}

	static void type(JTextComponent c, String text) {
		// Moves the caret to the end, then replaces the empty selection, so the text is inserted
		// at the end as typing would insert it.
		c.setCaretPosition(c.getDocument().getLength());
		c.replaceSelection(text);
	}

	@Test
	void editsReachTheBlocksAndMarkTheTabs() {
		Bench b = new Bench();
		PString string = new PString();
		string.setString("AB");
		PMachineCode code = new PMachineCode();
		code.decode(new short[] { 1, 2, 3 });
		PArray array = new PArray();
		array.getArray().add(PArray.fromFloat(7));
		PData[] blocks = { basic("PROG"), string, code, array, new PImage() };
		for (PData d : blocks) {
			b.cassette.addBlock(d, true);
			// Flushed per block so each tab exists in order, then the flag is cleared so the later
			// checks show that the edits set it.
			Bench.flush();
			d.setModified(false);
		}

		Bench.onEdt(() -> {
			type((JTextComponent) b.panel.getEditorTab(0), "20 STOP\n");
			type((JTextComponent) b.panel.getEditorTab(1), "C");
			// The machine code editor has several text areas; only the editable ones get typed
			// into, and the test expects one more byte, 0xff.
			for (JTextArea area : Bench.find((Component) b.panel.getEditorTab(2), JTextArea.class)) {
				if (area.isEditable()) type(area, "ff");
			}
			// Inserting after the only row adds a zero, as the later assert on the array shows.
			Bench.button((Component) b.panel.getEditorTab(3), "Insert row after").doClick();
			Component image = (Component) b.panel.getEditorTab(4);
			// selects a cell as a mouse click does
			JTable table = Bench.find(image, JTable.class).get(0);
			table.getSelectionModel().setValueIsAdjusting(true);
			table.getColumnModel().getSelectionModel().setValueIsAdjusting(true);
			table.changeSelection(5, 7, false, false);
			table.getSelectionModel().setValueIsAdjusting(false);
			table.getColumnModel().getSelectionModel().setValueIsAdjusting(false);
			// With cell (5, 7) selected, setting the first spinner to 65 stores character code 65
			// there.
			Bench.find(image, JSpinner.class).get(0).setValue(65);
			// a ctrl-click on the only selected cell leaves no selection
			table.changeSelection(5, 7, true, false);
		});
		for (int i = 0; i < blocks.length; i++) {
			assertTrue(blocks[i].isModified(), "block " + i);
			// Each tab header's first label must show the asterisk, in the same order as the
			// blocks.
			assertEquals("*", Bench.find(b.tabs().getTabComponentAt(i), JLabel.class).get(0).getText(), "tab " + i);
		}

		Bench.onEdt(() -> b.panel.sync());
		assertEquals("10 END\n20 STOP\n", ((PBasicProgram) blocks[0]).getProgramString());
		assertEquals("ABC", string.getString());
		// The typed ff is appended as one byte after the three decoded ones.
		assertArrayEquals(new short[] { 1, 2, 3, 0xff }, code.encode());
		assertEquals(List.of(PArray.fromFloat(7), PArray.fromFloat(0)), array.getArray());
		assertEquals('A', ((PImage) blocks[4]).getChars()[5][7]);
	}

	@Test
	void arrayEditorColumnsAndMovedRawColumns() {
		Bench b = new Bench();
		PArray matrix = new PArray();
		for (int i = 1; i <= 6; i++) matrix.getArray().add(PArray.fromFloat(i));
		matrix.getExtraDimensions().add(3);
		b.cassette.addBlock(matrix, true);
		Bench.flush();
		Component editor = (Component) b.panel.getEditorTab(0);
		// The first combo box selects the layout that Apply dimension & layout uses.
		JComboBox<?> layout = Bench.find(editor, JComboBox.class).get(0);

		Bench.onEdt(() -> {
			layout.setSelectedIndex(1);
			Bench.button(editor, "Apply dimension & layout").doClick();
			Bench.find(editor, JTable.class).get(0).changeSelection(0, 2, false, false);
			Bench.button(editor, "Delete selected columns").doClick();
			b.panel.sync();
		});
		// Deleting table column 2 in layout 1 removes the values 2 and 5 and lowers the extra
		// dimension from 3 to 2.
		assertEquals(List.of(2), matrix.getExtraDimensions());
		List<Long> left = List.of(PArray.fromFloat(1), PArray.fromFloat(3), PArray.fromFloat(4), PArray.fromFloat(6));
		assertEquals(left, matrix.getArray());

		// the raw layout with its two columns swapped by dragging a header
		Bench.onEdt(() -> {
			layout.setSelectedIndex(3);
			Bench.button(editor, "Apply dimension & layout").doClick();
			// Moving a column only changes the view; after sync, the values keep their order.
			Bench.find(editor, JTable.class).get(0).moveColumn(1, 0);
			b.panel.sync();
		});
		assertEquals(left, matrix.getArray());
	}

	@Test
	void editorsAndPanelsAcceptNewContents() {
		Bench b = new Bench();
		Bench.onEdt(() -> {
			HexEditor hex = new HexEditor();
			PMachineCode first = new PMachineCode(), second = new PMachineCode();
			first.decode(new short[] { 1, 2 });
			second.decode(new short[] { 0xab });
			hex.setData(first);
			hex.setData(second);
			// After the second setData, the second text area shows only the new byte, in upper
			// case with a space after it, and the first block stays unmodified.
			assertEquals("AB ", Bench.find(hex, JTextArea.class).get(1).getText());
			assertFalse(first.isModified());

			// a second set of demodulators replaces the first
			WaveParser only = new WaveParser(b.cassette);
			b.panel.getOptions().setDemodulators(new Demodulator[] { only });
			assertEquals(only, b.panel.getOptions().getDemodulator());

			IOPanel io = new IOPanel("Import data from:", "Import", () -> {});
			io.addAction(new ZipFileLoader());
			// The combo box item joins the panel's button text, an arrow and the action's name.
			assertEquals("Import ▸ Zip Archive", Bench.find(io, JComboBox.class).get(0).getItemAt(0));
		});
	}

	@Test
	void basicHighlightingAndScanning() throws Exception {
		BasicDocument doc = new BasicDocument();
		String line = "10 A$=STR$(5) + 1";
		doc.insertString(0, line, null);
		for (String keyword : new String[] { "STR$", "+" }) {
			// Both the function name and the operator must be bold in the highlighted document.
			assertTrue(StyleConstants.isBold(doc.getCharacterElement(line.indexOf(keyword)).getAttributes()), keyword);
		}

		SimpleScanner scanner = new SimpleScanner("10 PRINT A");
		// moveBefore gives 3, the index where PRINT starts, and next then returns the token
		// itself.
		assertEquals(3, scanner.moveBefore("PRINT"));
		assertEquals("PRINT", scanner.next("PRINT"));
	}

	static void doubleClick(Component c) {
		// A click event with a click count of 2 at (1, 1), queued so the dialog it opens does not
		// block the test thread.
		SwingUtilities.invokeLater(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false)));
	}

	static Component header(Bench b, int tab) {
		return Bench.onEdt(() -> b.tabs().getTabComponentAt(tab));
	}

	@Test
	void tabHeaderAndOptionPanelKeepTabsAndCassetteInStep() {
		Bench b = new Bench();
		for (String name : new String[] { "A", "B", "C" }) b.cassette.addBlock(basic(name), true);
		Bench.flush();

		// The header buttons show the name, the address in hex and the init data after a
		// superscript i; double-clicking each opens a dialog that takes the new value.
		doubleClick(Bench.button(header(b, 0), "A"));
		Bench.answer("X", "OK");
		doubleClick(Bench.button(header(b, 0), "88c1"));
		Bench.answer("1a2b", "OK");
		doubleClick(Bench.button(header(b, 0), "ⁱ"));
		Bench.answer("RUN", "OK");
		Bench.flush();
		PData x = b.cassette.get(0);
		assertEquals("X", x.getName());
		assertEquals(0x1a2b, x.getAddress());
		assertEquals("RUN", x.getInitData());
		// After the edits, the buttons show the new address and the init data after the
		// superscript i.
		assertTrue(Bench.button(header(b, 0), "1a2b") != null && Bench.button(header(b, 0), "ⁱRUN") != null);

		// The arrow button moves the block one place right, so X becomes the second block and its
		// header moves with it.
		Bench.onEdt(() -> Bench.button(header(b, 0), "→").doClick());
		assertEquals("X", b.cassette.get(1).getName());
		assertTrue(Bench.button(header(b, 1), "X") != null);

		// Closing tab 0 asks for confirmation; after Yes, the block there, B by now, is gone from
		// both the cassette and the tabs.
		SwingUtilities.invokeLater(() -> Bench.button(header(b, 0), "✖").doClick());
		Bench.answer(null, "Yes");
		Bench.flush();
		assertEquals(List.of("X", "C"), b.cassette.stream().map(PData::getName).toList());
		assertEquals(2, b.tabs().getTabCount());
		assertTrue(Bench.button(header(b, 0), "X") != null && Bench.button(header(b, 1), "C") != null);

		Bench.onEdt(() -> b.tabs().setSelectedIndex(0));
		// HexSaver runs once with tab 0 selected; starting the last action again adds a second raw
		// block, giving four tabs.
		Bench.onEdt(() -> b.panel.startAction(new HexSaver()));
		assertTrue(Bench.waitFor(() -> b.panel.getOptions().getStartLastAction().isEnabled()));
		Bench.onEdt(() -> b.panel.getOptions().getStartLastAction().doClick());
		assertTrue(Bench.waitFor(() -> b.tabs().getTabCount() == 4));
		assertTrue(b.cassette.get(2) instanceof PRawData && b.cassette.get(3) instanceof PRawData);

		// Closing all tabs also asks for confirmation, and after Yes both the tabs and the
		// cassette are empty.
		SwingUtilities.invokeLater(() -> b.panel.getOptions().getCloseTabs().doClick());
		Bench.answer(null, "Yes");
		Bench.flush();
		assertEquals(0, b.tabs().getTabCount());
		assertTrue(b.cassette.isEmpty());
	}
}
