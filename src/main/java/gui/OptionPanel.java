/*
 * Side panel that gathers import settings, shows progress meters and the log, and answers
 * OptionStore queries by reading its widgets' current state. It registers itself as a
 * CassetteLogger meter and registers its log pane's document with CassetteLogger. The demodulator
 * combo box holds only names, and the demodulators array is indexed by the combo's selected index,
 * so setDemodulators must run before getDemodulator is called. Choosing a demodulator resets the
 * cutoff slider to that demodulator's default. The action panel, the Execute button and the
 * close-tabs button are handed out through getters for other code to fill and wire.
 */
package gui;

import controller.Demodulator;
import controller.OptionStore;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextPane;

public class OptionPanel extends JPanel implements LoggerMeter, ActionListener, OptionStore, ItemListener {

	private static final long serialVersionUID = -6620711071356133289L;

	/**
	 * Left empty here; callers fill it through getActionPanel.
	 */
	private JPanel actionPanel = new JPanel(new EasyLayout());

	private JCheckBox ignoreUnrecognized;
	private JCheckBox rawOutput;

	private JProgressBar meter;
	private JProgressBar auxMeter;
	private JSlider cutoff;
	private JSlider preamp;
	private JComboBox parser;
	private JCheckBox autoClear;
	private JButton clearButton;
	private Demodulator[] demodulators;
	private JLabel lastAction = new JLabel("");
	private JButton startLastAction = new JButton("Execute");
	private JButton closeTabs;

	public OptionPanel() {
		super();
		// Starts disabled, and nothing in this class enables it or attaches a listener.
		startLastAction.setEnabled(false);
		// Gets no listener here; callers wire it through getCloseTabs.
		closeTabs = new JButton("Close all tabs");

		JPanel meterPanel = new JPanel(new GridLayout(0, 1));
		meter = new JProgressBar();
		meter.setBorderPainted(false);
		auxMeter = new JProgressBar();
		auxMeter.setBorderPainted(false);
		meterPanel.add(meter);
		meterPanel.add(auxMeter);
		CassetteLogger.addMeter(this);

		ignoreUnrecognized = new JCheckBox("Ignore unrecongnized blocks");
		rawOutput = new JCheckBox("Only import raw data");
		parser = new JComboBox();
		parser.setPreferredSize(new Dimension(192, parser.getPreferredSize().height));
		parser.addItemListener(this);
		// The initial cutoff of 8192 is replaced by the selected demodulator's default as soon as
		// setDemodulators runs.
		cutoff = new JSlider(0, 32768, 8192);
		preamp = new JSlider(0, 1000, 100);

		JTextPane logPane = new JTextPane();
		logPane.setEditable(false);
		CassetteLogger.addDocument(logPane.getStyledDocument());
		autoClear = new JCheckBox("Clear log automatically");
		autoClear.setSelected(true);
		clearButton = new JButton("Clear log");
		clearButton.addActionListener(this);
		JScrollPane logScroll = new JScrollPane(logPane);
		JPanel logPanel = new JPanel(new EasyLayout());
		logPanel.add(logScroll, "nhv");
		logPanel.add(autoClear, "nh");
		logPanel.add(clearButton);

		setLayout(new EasyLayout());
		add(lastAction, "nh");
		add(startLastAction);
		add(closeTabs);
		add(new JSeparator(), "nh");
		add(actionPanel, "nh");
		add(meterPanel, "nh");
		add(ignoreUnrecognized, "n");
		add(rawOutput, "n");
		add(new JLabel("Demodulator:"), "nh");
		add(parser);
		add(new JLabel("Signal cutoff:"), "nh");
		add(cutoff);
		add(new JLabel("Pre-amplification:"), "nh");
		add(preamp);
		add(logPanel, "nhvi");
	}

	@Override
	public void setAuxMeter(int percent) {
		auxMeter.setValue(percent);
	}

	@Override
	public void setMeter(int percent) {
		meter.setValue(percent);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only clearButton registers this listener, so other sources are ignored.
		if (clearButton.equals(e.getSource())) {
			CassetteLogger.clear();
		}
	}

	public void setDemodulators(Demodulator[] demodulators) {
		// All entries are removed one by one before new ones are added. Each removal can fire
		// itemStateChanged, which indexes demodulators, so the new array is taken only after.
		while (parser.getItemCount() > 0) {
			parser.removeItemAt(0);
		}
		this.demodulators = demodulators;
		for (Demodulator d: demodulators) {
			// Adding the first name normally selects it and fires itemStateChanged, which is safe
			// because demodulators already holds the new array.
			parser.addItem(d.getName());
		}
		// An empty array leaves no item to select, and setSelectedIndex(0) then throws
		// IllegalArgumentException.
		if (parser.getSelectedIndex() == -1) {
			parser.setSelectedIndex(0);
		}
		// Set explicitly as well, because no selection event fires when the selected index ends up
		// where it already was.
		cutoff.setValue(demodulators[parser.getSelectedIndex()].getDefaultCutoff());
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Selecting a demodulator resets the cutoff slider to that demodulator's default,
		// discarding any manual cutoff setting. Deselection leaves it alone.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			cutoff.setValue(demodulators[parser.getSelectedIndex()].getDefaultCutoff());
		}
	}

	@Override
	public boolean autoClearLog() {
		return autoClear.isSelected();
	}

	@Override
	public Demodulator getDemodulator() {
		// Reads the array at the combo's selected index; before setDemodulators the array is null
		// and this call fails.
		return demodulators[parser.getSelectedIndex()];
	}

	@Override
	public int getPreAmplification() {
		return preamp.getValue();
	}

	@Override
	public int getSignalCutoff() {
		return cutoff.getValue();
	}

	@Override
	public boolean ignoreUnrecognizedBlocks() {
		return ignoreUnrecognized.isSelected();
	}

	@Override
	public boolean onlyImportRaw() {
		return rawOutput.isSelected();
	}

	public JPanel getActionPanel() {
		return actionPanel;
	}

	public JButton getStartLastAction() {
		return startLastAction;
	}

	public void setLastAction(String action) {
		lastAction.setText(action);
	}

	public JButton getCloseTabs() {
		return closeTabs;
	}

}
