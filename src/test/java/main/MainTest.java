/*
 * Starts the application through its entry point, finds the visible main window, checks every
 * label in the File menu in order, and then disposes of the window.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import controller.Bench;

import gui.MainFrame;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

class MainTest {

	/**
	 * Walks the menu depth-first, so labels keep their menu order. Each item inside a submenu is
	 * prefixed with the submenu's label and " > ". Null entries, which Swing returns for
	 * separators, are skipped.
	 */
	private static void collect(JMenu menu, String prefix, List<String> items) {
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			if (item instanceof JMenu) collect((JMenu) item, prefix + item.getText() + " > ", items);
			else if (item != null) items.add(prefix + item.getText());
		}
	}

	@Test
	void startsTheMainWindowWithEveryFileAction() {
		Main.main(new String[0]);
		Bench.flush();
		MainFrame frame = null;
		// If more than one showing MainFrame exists, the last one that getFrames returns is the
		// one checked.
		for (Frame f : Frame.getFrames()) {
			if (f instanceof MainFrame && f.isShowing()) frame = (MainFrame) f;
		}
		JMenu file = Bench.find(frame, JMenuBar.class).get(0).getMenu(0);
		List<String> items = new ArrayList<String>();
		collect(file, "", items);
		assertEquals(List.of("New...", "Open", "Save", "Save as...", "Migrate selected tab",
				"Import > Audio file", "Import > From audio capture", "Import > From audio capture (custom source)",
				"Import > Zip Archive", "Import > Image",
				"Export > Audio file", "Export > Audio file (selected tab)", "Export > To audio playback (selected tab)",
				"Export > Zip Archive", "Convert tab to binary", "Evaluate data in tab", "Exit"), items);
		frame.dispose();
	}
}
