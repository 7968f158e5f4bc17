/*
 * Tests of the file jobs: a new block from the template dialog, opening and saving native files,
 * zip export and import, conversion to raw binary and back, and array files. Each test builds a
 * Bench, hands files from the JUnit temporary directory to an action through Bench.run, then
 * checks the cassette's blocks, the tab count and the editors in the tabs. The block helpers come
 * from AudioJobsTest.
 */
package controller;

import static controller.AudioJobsTest.add;
import static controller.AudioJobsTest.assertSameBlocks;
import static controller.AudioJobsTest.basic;
import static controller.AudioJobsTest.numbers;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import controller.loaders.HexLoader;
import controller.loaders.NativeFileLoader;
import controller.loaders.TemplateLoader;
import controller.loaders.ZipFileLoader;
import controller.savers.HexSaver;
import controller.savers.NativeFileSaver;
import controller.savers.ZipFileSaver;

import gui.widgets.ArrayEditor;
import gui.widgets.BasicEditor;
import gui.widgets.StringEditor;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import model.PArray;
import model.PBasicProgram;
import model.PData;
import model.PRawData;
import model.PString;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileJobsTest {

	@TempDir
	Path dir;

	File write(String name, String text) throws Exception {
		// Writes the text as a file of that name in the temporary directory, in UTF-8 since no
		// charset is given.
		return Files.writeString(dir.resolve(name), text).toFile();
	}

	@Test
	void newBlockFromTheTemplateDialog() {
		Bench b = new Bench();
		// Queued without waiting, so the test thread stays free to find and answer the dialog the
		// action shows.
		SwingUtilities.invokeLater(() -> b.panel.startAction(new TemplateLoader()));
		Window dialog = Bench.dialog("OK");
		// The block kind is chosen in the dialog's first combo box before answer types the name
		// and presses OK.
		Bench.onEdt(() -> Bench.find(dialog, JComboBox.class).get(0).setSelectedItem("Array"));
		Bench.answer("DATA", "OK");

		// The block appears only after the dialog is answered, so the tab count is polled rather
		// than read at once.
		assertTrue(Bench.waitFor(() -> b.tabs().getTabCount() == 1));
		PArray array = assertInstanceOf(PArray.class, b.cassette.get(0));
		assertEquals("DATA", array.getName());
		assertTrue(array.getArray().isEmpty());
		assertInstanceOf(ArrayEditor.class, b.panel.getEditorTab(0));
	}

	@Test
	void openBasicAndStringFilesTogether() throws Exception {
		Bench b = new Bench();
		File bas = write("HELLO.bas", "10 PRINT \"HI\"\n20 END\n");
		File str = write("GREET.str", "Hi there");
		// raw bytes of 128 and above in the first line stay single bytes
		File bin = Files.write(dir.resolve("RAW.bin"), new byte[] { 'A', (byte) 0xe9, (byte) 0x80, '\n', 'B' }).toFile();
		b.run(new NativeFileLoader(), bas, str, bin);

		assertEquals(3, b.tabs().getTabCount());
		// The data is read as shorts, so the bytes 0xe9 and 0x80 stay 233 and 128 and are not
		// sign-extended.
		assertArrayEquals(new short[] { 'A', 0xe9, 0x80, '\n', 'B' }, ((PRawData) b.cassette.get(2)).getData());
		PBasicProgram program = (PBasicProgram) b.cassette.get(0);
		PString string = (PString) b.cassette.get(1);
		// Block names come from the file names without their extensions.
		assertEquals("HELLO", program.getName());
		assertEquals("GREET", string.getName());
		// Each opened block keeps its own file, which the later save without a chooser writes to.
		assertArrayEquals(new File[] { bas }, program.getDiskFiles());
		assertArrayEquals(new File[] { str }, string.getDiskFiles());
		assertEquals("10 PRINT \"HI\"\n20 END\n", ((BasicEditor) b.panel.getEditorTab(0)).getText());
		assertEquals("Hi there", ((StringEditor) b.panel.getEditorTab(1)).getText());
	}

	@Test
	void saveAsWritesTheHeaderAndSaveWritesToTheBlocksFile() throws Exception {
		Bench b = new Bench();
		add(b, basic("PROG", "10 PRINT 1\n"));
		File as = dir.resolve("PROG.bas").toFile();
		b.run(new NativeFileSaver(true), as);
		// The saver built with true writes a header comment with address, init data (empty here,
		// hence two spaces) and name, then the program text.
		assertEquals("' address: 0x88c1 init:  name: PROG\n10 PRINT 1\n", Files.readString(as.toPath()));

		File file = write("OLD.bas", "10 END\n");
		b.run(new NativeFileLoader(), file);
		// The opened file becomes the second block, after the one saved above, so its editor is at
		// tab 1.
		Document text = ((BasicEditor) b.panel.getEditorTab(1)).getDocument();
		Bench.onEdt(() -> {
			try {
				text.insertString(text.getLength(), "20 STOP\n", null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The tab header's first label shows an asterisk once the editor's text changes.
		JLabel changed = Bench.find(b.tabs().getTabComponentAt(1), JLabel.class).get(0);
		assertEquals("*", changed.getText());

		// The saver built with false is started as the panel starts it, with no file given, and
		// the asserts show it writes to the block's own file.
		Bench.onEdt(() -> b.panel.startAction(new NativeFileSaver(false)));
		assertTrue(Bench.waitFor(() -> changed.getText().isEmpty()));
		assertFalse(b.cassette.get(1).isModified());
		// The header is written even though the file did not have one when it was opened.
		assertEquals("' address: 0x88c1 init:  name: OLD\n10 END\n20 STOP\n", Files.readString(file.toPath()));
	}

	@Test
	void zipExportAndImportKeepEveryBlock() throws Exception {
		Bench out = new Bench();
		PString s = new PString();
		s.setName("A");
		s.setString("text");
		// Two blocks share the name A, so the zip entries need distinct names.
		add(out, basic("A", "10 END\n"), basic("A", "10 STOP\n"), s);
		File zip = dir.resolve("all.zip").toFile();
		out.run(new ZipFileSaver(), zip);

		List<String> entries = new ArrayList<String>();
		try (ZipFile zf = new ZipFile(zip)) {
			zf.stream().forEach(e -> entries.add(e.getName()));
		}
		// Entry names follow the block order; the second A gets .1 before its extension, and each
		// extension follows the block kind.
		assertEquals(List.of("A.bas", "A.1.bas", "A.str"), entries);

		Bench in = new Bench();
		in.run(new ZipFileLoader(), zip);
		assertSameBlocks(out.cassette, in.cassette);
		assertEquals("text", ((PString) in.cassette.get(2)).getString());
	}

	@Test
	void convertToBinaryThenEvaluateGivesTheProgramBack() {
		Bench b = new Bench();
		PBasicProgram program = basic("PROG", "10 PRINT \"A\"\n20 GOTO 10\n");
		add(b, program);
		b.run(new HexSaver());
		// The converted block is appended after the program, and its data is the program's full
		// encoding.
		PRawData raw = assertInstanceOf(PRawData.class, b.cassette.get(1));
		assertArrayEquals(program.encodeFull(), raw.getData());

		b.run(new HexLoader());
		// Evaluating appends a third block that is a program again, with the name of the original.
		PBasicProgram back = assertInstanceOf(PBasicProgram.class, b.cassette.get(2));
		assertEquals("PROG", back.getName());
		assertEquals("00010 PRINT \"A\"\n00020 GOTO 10", back.getProgramString());
	}

	@Test
	void arraysSurviveSaveAndOpen() throws Exception {
		Bench out = new Bench();
		PArray flat = numbers("FLAT", 1, -2.5, 3);
		PArray matrix = numbers("MATRIX", 1, 2, 3, 4, 5, 6);
		matrix.getExtraDimensions().add(3);
		add(out, flat, matrix);
		File[] files = { dir.resolve("FLAT.arr").toFile(), dir.resolve("MATRIX.arr").toFile() };
		for (int i = 0; i < 2; i++) {
			// Copied into an effectively final local so the lambda can use it; each array is saved
			// with its own tab selected.
			int tab = i;
			Bench.onEdt(() -> out.tabs().setSelectedIndex(tab));
			out.run(new NativeFileSaver(true), files[i]);
		}

		Bench in = new Bench();
		in.run(new NativeFileLoader(), files);
		// Synced on the event thread before the blocks are read, as Bench.run does before an
		// action.
		Bench.onEdt(() -> in.panel.sync());
		PArray flatBack = (PArray) in.cassette.get(0), matrixBack = (PArray) in.cassette.get(1);
		// Values come back through PArray.toFloat, so -2.5 shows the fraction and sign both
		// survive.
		assertEquals(List.of(1.0, -2.5, 3.0), flatBack.getArray().stream().map(PArray::toFloat).toList());
		assertEquals(List.of(), flatBack.getExtraDimensions());
		assertEquals(List.of(1.0, 2.0, 3.0, 4.0, 5.0, 6.0), matrixBack.getArray().stream().map(PArray::toFloat).toList());
		assertEquals(List.of(3), matrixBack.getExtraDimensions());
		assertTrue(flatBack.isNumber() && matrixBack.isNumber());
		// read again into the same block, the dimensions are replaced, not added to
		try (FileInputStream again = new FileInputStream(files[1])) {
			matrixBack.fromInputStream(again);
		}
		assertEquals(List.of(3), matrixBack.getExtraDimensions());

		// A file with no header: its first line num 2 gives the extra dimension 2, and the four
		// lines that follow give the values.
		in.run(new NativeFileLoader(), write("M.arr", "num 2\n1\n2\n3\n4\n"));
		PArray headerless = (PArray) in.cassette.get(2);
		assertEquals(List.of(2), headerless.getExtraDimensions());
		assertEquals(List.of(PArray.fromFloat(1), PArray.fromFloat(2), PArray.fromFloat(3), PArray.fromFloat(4)), headerless.getArray());
	}
}
