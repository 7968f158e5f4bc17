/*
 * Broadcasts log lines and progress percentages to every registered StyledDocument and LoggerMeter
 * through static methods. info, warn and debug each append a line to every document in their own
 * style, and setMeter and setAuxMeter pass a percentage to every meter.
 */
package gui;

import java.awt.Color;
import java.util.LinkedList;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Logs output, along with some meter output, to some attached {@link StyledDocument} objects.
 */
public class CassetteLogger {

	/**
	 * Shared by every caller, so every method that reads or changes them is synchronized.
	 */
	private static LinkedList<StyledDocument> documents = new LinkedList<StyledDocument>();
	private static LinkedList<LoggerMeter> meters = new LinkedList<LoggerMeter>();

	/**
	 * info is bold, warn is bold red, and debug has no attributes, so it shows in the document's
	 * default style.
	 */
	private static SimpleAttributeSet info = new SimpleAttributeSet(), warn = new SimpleAttributeSet(),
			debug = new SimpleAttributeSet();
	static {
		info.addAttribute(StyleConstants.Bold, true);
		warn.addAttribute(StyleConstants.Bold, true);
		warn.addAttribute(StyleConstants.Foreground, Color.RED);
	}

	/**
	 * Inserting at getLength() appends, so each message lands on its own line after earlier ones;
	 * a BadLocationException skips only that document.
	 */
	private static synchronized void output(String msg, AttributeSet attributes) {
		for (StyledDocument d : documents) {
			try {
				d.insertString(d.getLength(), msg + "\n", attributes);
			} catch (BadLocationException e) {
			}
		}
	}

	public static synchronized void info(String msg) {
		output(msg, info);
	}

	public static synchronized void warn(String msg) {
		output(msg, warn);
	}

	public static synchronized void debug(String msg) {
		output(msg, debug);
	}

	public static synchronized void clear() {
		// Empties each document's text but keeps the documents registered.
		for (StyledDocument d : documents)
			try {
				d.remove(0, d.getLength());
			} catch (BadLocationException e) {
			}
	}

	public static synchronized void addDocument(StyledDocument doc) {
		documents.add(doc);
	}

	public static synchronized void removeDocument(StyledDocument doc) {
		documents.remove(doc);
	}

	/**
	 * The percentage is passed on unchanged; any range check is left to the meter.
	 */
	public static synchronized void setMeter(int percent) {
		for (LoggerMeter m : meters)
			m.setMeter(percent);
	}

	public static synchronized void setAuxMeter(int percent) {
		for (LoggerMeter m : meters)
			m.setAuxMeter(percent);
	}

	public static synchronized void addMeter(LoggerMeter m) {
		meters.add(m);
	}

	public static synchronized void removeMeter(LoggerMeter m) {
		meters.remove(m);
	}

}
