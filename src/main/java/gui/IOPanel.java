/*
 * Builds a titled panel where the user picks one of several registered IOActions from a combo box,
 * sets its source, and starts or stops it with a toggle button. All three controls report to
 * actionPerformed and are told apart by their action commands. The combo box index and the actions
 * list are kept aligned, so the selected index picks selectedAction. The panel is also the
 * StopCallback that ends a run by clicking the toggle.
 */
package gui;

import controller.IOAction;
import controller.StopCallback;

import gui.widgets.WidgetSyncListener;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * JPanel for controlling the reading/writing process of PData to/from some
 * media
 */
public class IOPanel extends JPanel implements ActionListener, StopCallback {

	/**
	 * action is both the border title and the start button's text, and description is the label
	 * above the combo box.
	 */
	private String description, action;
	private JComboBox optionBox;
	private JButton sourceButton;
	private JLabel sourceLabel;
	private JToggleButton startButton;
	private WidgetSyncListener listener;

	private ArrayList<IOAction> actions = new ArrayList<IOAction>();

	private IOAction selectedAction;

	private static final String OPTION_CHANGED = "option", BUTTON_TOGGLED = "button", SOURCE_CHANGE = "source";

	public IOPanel(String description, String action, WidgetSyncListener listener) {
		this.description = description;
		this.action = action;
		this.listener = listener;
		init();
	}

	private void init() {

		this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),
				BorderFactory.createTitledBorder(action)));

		BorderLayout layout = new BorderLayout();
		this.setLayout(layout);

		JPanel centerPanel = new JPanel(new GridLayout(0, 1));
		this.add(centerPanel, BorderLayout.CENTER);

		JLabel descriptionLabel = new JLabel(description);
		centerPanel.add(descriptionLabel);

		optionBox = new JComboBox();
		centerPanel.add(optionBox);
		optionBox.setActionCommand(OPTION_CHANGED);
		optionBox.addActionListener(this);

		sourceLabel = new JLabel("Source");
		centerPanel.add(sourceLabel);

		JPanel bottomPanel = new JPanel(new GridLayout(1, 0, 5, 5));
		this.add(bottomPanel, BorderLayout.SOUTH);

		sourceButton = new JButton("Source");
		sourceButton.setActionCommand(SOURCE_CHANGE);
		sourceButton.addActionListener(this);

		startButton = new JToggleButton(action);
		startButton.setActionCommand(BUTTON_TOGGLED);
		startButton.addActionListener(this);

		bottomPanel.add(sourceButton);
		bottomPanel.add(startButton);

	}

	private void updateSelectedAction() {
		// An empty box reports index -1, so selectedAction keeps its previous value, which is null
		// before any action is added.
		if (optionBox.getSelectedIndex() < 0 | optionBox.getSelectedIndex() >= actions.size())
			return;
		selectedAction = actions.get(optionBox.getSelectedIndex());
	}

	public void addAction(IOAction action) {
		// The menu path pieces are joined for display, so Load and Tape give "Load ▸ Tape". The
		// update runs again after the list grows, so an index that already points at the new item
		// resolves to it.
		optionBox.addItem(String.join(" ▸ ", action.getMenuPath()));
		actions.add(action);
		updateSelectedAction();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (OPTION_CHANGED.equals(e.getActionCommand())) {
			updateSelectedAction();
		} else if (BUTTON_TOGGLED.equals(e.getActionCommand()) && selectedAction != null) {
			// Turning the toggle on syncs the widgets and clears the log before starting. An
			// action that cannot stop releases the toggle at once, so it never stays in the on
			// state.
			if (startButton.isSelected()) {
				listener.sync();
				CassetteLogger.clear();
				selectedAction.start();
				if (!selectedAction.canStop())
					startButton.setSelected(false);
			} else
				selectedAction.stop();
		} else if (SOURCE_CHANGE.equals(e.getActionCommand()) && selectedAction != null) {
			// A true result means a new source was chosen. A running action is stopped first
			// through stop(), whose click turns the toggle off, and the following click turns it
			// on again, so the action always restarts with the new source.
			boolean newSource = selectedAction.setSource();
			if (newSource) {
				updateSelectedAction();
				if (startButton.isSelected())
					stop();
				startButton.doClick();
			}
		}
	}

	@Override
	public void stop() {
		// A programmatic click: from the on state it takes the stop branch of actionPerformed and
		// turns the toggle off.
		startButton.doClick();
	}

}
