package main;

import gui.MainFrame;

import java.io.InputStream;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts the program and serves resources from the class path.
 */
public class Main {

	/**
	 * @return the resource, or null when it is missing
	 */
	public static InputStream getResource(String name) {
		// Names are taken from the class-path root, with no leading slash.
		return Main.class.getClassLoader().getResourceAsStream(name);
	}

	public static void main(String[] args) {
		// The frame is built and shown on the event thread, as Swing requires.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				MainFrame frame = new MainFrame();
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setVisible(true);
			}
		});
	}
}
