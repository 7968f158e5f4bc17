package controller;

import static org.junit.jupiter.api.Assertions.fail;

import gui.MainFrame;
import gui.MainPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import model.Cassette;

/**
 * The program as MainFrame joins it, for tests: its cassette, main panel and options.
 * File actions get their files through their source list instead of the file dialog.
 */
public class Bench {

	public final MainFrame frame;
	public final MainPanel panel;
	public final Cassette cassette;

	public Bench() {
		frame = onEdt(MainFrame::new);
		onEdt(() -> frame.setVisible(true));
		panel = (MainPanel) frame.getContentPane();
		// Blocks go into the cassette the default demodulator holds, so it must be a WaveParser.
		cassette = ((WaveParser) panel.getOptions().getDemodulator()).cassette;
	}

	/** Runs an action as MainPanel does, with the given files as its chosen source. */
	public void run(IOAction action, File... files) {
		// Syncing first moves pending editor edits into the blocks before the action reads them.
		onEdt(() -> panel.sync());
		if (action instanceof FileAction) {
			((FileAction) action).source = new ArrayList<File>(Arrays.asList(files));
		}
		action.setController(cassette, () -> {});
		// The event thread is kept busy while the action runs, as when it paints, so the blocks
		// that the action adds all reach the tabs after it has ended.
		CountDownLatch done = new CountDownLatch(1);
		// This task holds the event thread until the action ends.
		SwingUtilities.invokeLater(() -> {
			try {
				done.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		try {
			action.start();
		} finally {
			// Releasing in finally frees the event thread even when the action throws.
			done.countDown();
		}
		flush();
	}

	/** Waits until the event thread has handled everything queued so far, layout included. */
	public static void flush() {
		// Two passes also run tasks that the first pass queued, such as revalidation.
		onEdt(() -> {});
		onEdt(() -> {});
	}

	/** Waits up to 20 seconds for the condition to hold. */
	public static boolean waitFor(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early; the result is still checked below.
				break;
			}
		}
		flush();
		return condition.getAsBoolean();
	}

	public static void onEdt(Runnable r) {
		onEdt(() -> {
			r.run();
			return null;
		});
	}

	public static <T> T onEdt(java.util.concurrent.Callable<T> c) {
		Object[] result = new Object[1];
		try {
			// invokeAndWait throws when called on the event thread, so the call runs directly
			// there.
			if (SwingUtilities.isEventDispatchThread()) return c.call();
			SwingUtilities.invokeAndWait(() -> {
				try {
					result[0] = c.call();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		} catch (Exception e) {
			// Checked exceptions, and those rethrown by invokeAndWait, reach the test unchecked.
			throw new RuntimeException(e);
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	public JTabbedPane tabs() {
		return find(panel, JTabbedPane.class).get(0);
	}

	/** All components of the given type below c, in tree order. */
	public static <T> List<T> find(Component c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(c)) found.add(type.cast(c));
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) found.addAll(find(child, type));
		}
		return found;
	}

	public static AbstractButton button(Component c, String text) {
		for (AbstractButton b : find(c, AbstractButton.class)) {
			if (text.equals(b.getText())) return b;
		}
		return null;
	}

	/**
	 * Waits for a dialog to show, types the text into its field (when not null) and presses the
	 * button.
	 */
	public static void answer(String text, String buttonText) {
		Window w = dialog(buttonText);
		onEdt(() -> {
			if (text != null) find(w, JTextComponent.class).get(0).setText(text);
			button(w, buttonText).doClick();
		});
	}

	/** Waits for a dialog with the given button to show. */
	public static Window dialog(String buttonText) {
		Window[] found = new Window[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// When several dialogs match, the last one found is used.
				if (w instanceof JDialog && w.isShowing() && button(w, buttonText) != null) found[0] = w;
			}
			return found[0] != null;
		});
		if (found[0] == null) fail("no dialog with a button " + buttonText);
		return found[0];
	}
}
