/*
 * Builds the main window panel, with a log and two progress meters on top, import and export
 * action lists beside them, and one tab per data block of a Cassette in the centre. The panel
 * creates the cassette and listens to it, so each blockAdded call builds an editor chosen by the
 * block's class and a tab header with address, rename, move and close buttons. Those header
 * buttons call back into removeTab, moveTab, renameTab and setTabAddress. These methods rely on
 * tab index and cassette index naming the same block, and apply each change to both. Tab selection
 * is forwarded to the cassette, and sync asks every editor to write its state back.
 */
package gui;

import controller.IOAction;
import controller.loaders.AudioFileLoader;
import controller.loaders.CaptureLoader;
import controller.loaders.NativeFileLoader;
import controller.loaders.TemplateLoader;
import controller.loaders.ZipFileLoader;
import controller.savers.AudioFileSaver;
import controller.savers.HexSaver;
import controller.savers.NativeFileSaver;
import controller.savers.PlaybackSaver;
import controller.savers.ZipFileSaver;

import gui.widgets.ArrayEditor;
import gui.widgets.BasicEditor;
import gui.widgets.HexEditor;
import gui.widgets.ImageEditor;
import gui.widgets.StringEditor;
import gui.widgets.WidgetSyncListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import model.Cassette;
import model.CassetteListener;
import model.PArray;
import model.PBasicProgram;
import model.PData;
import model.PImage;
import model.PMachineCode;
import model.PString;

public class MainPanelOld extends JPanel implements CassetteListener, WidgetSyncListener, ChangeListener {

	private Cassette cassette;

	private IOPanel importPanel;
	private IOPanel exportPanel;
	private JTabbedPane tabs;
	private JProgressBar meter;
	private JProgressBar auxMeter;

	public MainPanelOld() {
		// The listener is registered before init creates tabs and fills componentMap, so blocks
		// must only reach blockAdded after construction has finished.
		this.cassette = new Cassette();
		cassette.addListener(this);

		init();
	}

	private void init() {
		setLayout(new BorderLayout());
		JPanel topPanel = new JPanel(new BorderLayout());
		tabs = new JTabbedPane();
		tabs.addChangeListener(this);
		JPanel bottomPanel = new JPanel(new BorderLayout());

		add(topPanel, BorderLayout.NORTH);
		add(tabs, BorderLayout.CENTER);
		add(bottomPanel, BorderLayout.SOUTH);

		JButton exitButton = new JButton("Exit application");
		exitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// showConfirmDialog offers Yes/No/Cancel here; OK_OPTION has the same value as
				// YES_OPTION, so only Yes exits.
				if (JOptionPane.showConfirmDialog(MainPanelOld.this, "Are you sure you want to exit?") == JOptionPane.OK_OPTION) {
					System.exit(0);
				}
			}
		});
		bottomPanel.add(exitButton, BorderLayout.EAST);

		JPanel logPanel = new JPanel(new BorderLayout());
		JTextPane logPane = new JTextPane();
		logPane.setEditable(false);
		// Registering the pane's document lets CassetteLogger write its messages into this pane.
		CassetteLogger.addDocument(logPane.getStyledDocument());
		JScrollPane logScroll = new JScrollPane(logPane);
		logScroll.setPreferredSize(new Dimension(360, 120));
		logPanel.add(logScroll, BorderLayout.CENTER);
		JPanel meterPanel = new JPanel(new GridLayout(0, 1));
		logPanel.add(meterPanel, BorderLayout.SOUTH);
		meter = new JProgressBar();
		meter.setBorderPainted(false);
		auxMeter = new JProgressBar();
		auxMeter.setForeground(Color.RED);
		auxMeter.setBorderPainted(false);
		// Routes the percentages reported through CassetteLogger to the two bars, the auxiliary
		// one drawn in red.
		CassetteLogger.addMeter(new LoggerMeter() {
			@Override
			public void setMeter(int percent) {
				meter.setValue(percent);
			}
			@Override
			public void setAuxMeter(int percent) {
				auxMeter.setValue(percent);
			}
		});
		meterPanel.add(meter);
		meterPanel.add(auxMeter);

		topPanel.add(logPanel, BorderLayout.CENTER);

		importPanel = new IOPanel("Import data from:", "Import", this);
		exportPanel = new IOPanel("Export data to:", "Export", this);
		topPanel.add(importPanel, BorderLayout.WEST);
		topPanel.add(exportPanel, BorderLayout.EAST);

		// Each action is bound to the shared cassette and to the panel that lists it before it is
		// added.
		addAction(importPanel, new TemplateLoader());
		addAction(importPanel, new ZipFileLoader());
		addAction(importPanel, new NativeFileLoader());
		addAction(importPanel, new CaptureLoader(true));
		addAction(importPanel, new AudioFileLoader(true,false));

		addAction(exportPanel, new ZipFileSaver());
		addAction(exportPanel, new NativeFileSaver());
		addAction(exportPanel, new PlaybackSaver(true));
		addAction(exportPanel, new PlaybackSaver(false));
		addAction(exportPanel, new AudioFileSaver(true));
		addAction(exportPanel, new AudioFileSaver(false));
		addAction(exportPanel, new HexSaver());

		// Lookup uses the block's exact class as key, so a class with no entry here falls back to
		// HexEditor in getWidget.
		componentMap.put(PArray.class, ArrayEditor.class);
		componentMap.put(PBasicProgram.class, BasicEditor.class);
		componentMap.put(PImage.class, ImageEditor.class);
		componentMap.put(PString.class, StringEditor.class);
		componentMap.put(PMachineCode.class, HexEditor.class);
	}


	public void setMenu(JMenuBar b) {
		add(b, BorderLayout.SOUTH);
	}


	/**
	 * setController must precede addAction so that the action knows its cassette and panel once it
	 * is listed.
	 */
	private void addAction(IOPanel panel, IOAction action) {
		action.setController(cassette, panel);
		panel.addAction(action);
	}

	@Override
	public void blockAdded(PData data) {
		// A component that is not a PDataEditor is always wrapped in a scroll pane; an editor is
		// wrapped only if useScrollbars returns true.
		Component c = getWidget(data.getClass());
		Component addMe = c;
		if (! (c instanceof PDataEditor) || ((PDataEditor) c).useScrollbars()) {
			addMe = new JScrollPane(c);
		}
		tabs.addTab(null, addMe);
		// The tab is added without a title because the TabClosingPanel header replaces it; the
		// header is placed at the last index, where addTab just put the tab.
		tabs.setTabComponentAt(tabs.getTabCount() - 1, new TabClosingPanel(addMe, data.getName(), data.getAddress()));
		if (c instanceof PDataEditor) {
			((PDataEditor) c).setData(data);
		}
	}


	/**
	 * The index is looked up before anything is removed, then the same index is dropped from the
	 * cassette and the tabs to keep them aligned.
	 */
	public void removeTab(Component c) {
		int idx = tabs.indexOfComponent(c);
		cassette.remove(idx);
		tabs.remove(idx);
	}

	public void moveTab(Component c) {
		int idx = tabs.indexOfComponent(c);
		// The target wraps around: with 3 blocks, index 0 goes to 1, and index 2 goes to (2+1)%3 =
		// 0, the front. The header is saved first because removing the tab discards it, and it is
		// reattached at the new index.
		int newIdx = (idx + 1) % cassette.size();
		Component tabComponent = tabs.getTabComponentAt(idx);
		PData data = cassette.remove(idx);
		cassette.add(newIdx, data);
		tabs.remove(c);
		tabs.insertTab(null, null, c, null, newIdx);
		tabs.setTabComponentAt(newIdx, tabComponent);
	}

	public void renameTab(Component c, String newName) {
		int idx = tabs.indexOfComponent(c);
		cassette.get(idx).setName(newName);
	}

	/**
	 * Returns the address read back from the block after setting it, so the header shows the value
	 * the block really holds.
	 */
	public int setTabAddress(Component c, Integer address) {
		int idx = tabs.indexOfComponent(c);
		cassette.get(idx).setAddress(address);
		return cassette.get(idx).getAddress();
	}


	/**
	 * Header for one tab, holding the block's title, its start address as a button, and rename,
	 * move and close buttons that act on the tab showing contents.
	 */
	private class TabClosingPanel extends JPanel implements ActionListener {

		private Component contents;
		private String title;
		private String address;

		private JButton addressButton;

		private JLabel l;

		public TabClosingPanel(Component contents, String title, int address) {
			super(new FlowLayout(FlowLayout.LEFT, 0, 0));
			setOpaque(false);
			this.contents = contents;
			this.title = title;
			// Shown as hexadecimal padded with zeros to four digits, e.g. 2049 becomes "801" and
			// then "0801".
			this.address = Integer.toHexString(address);
			while (this.address.length() < 4) {
				this.address = "0" + this.address;
			}
			init();
		}

		private void init() {
			l = new JLabel(title + "   ");
			add(l);
			add(new JSeparator());
			addressButton = new JButton(address);
			// Draws the address at 80% of the button's normal font size.
			addressButton.setFont(addressButton.getFont().deriveFont(addressButton.getFont().getSize2D() * 0.8f));
			addressButton.setToolTipText("Set start address");
			addressButton.setBorderPainted(false);
			addressButton.setContentAreaFilled(false);
			addressButton.setActionCommand("address");
			addressButton.addActionListener(this);
			add(addressButton);
			JButton rename = new JButton("+");
			rename.setToolTipText("Rename tab");
			rename.setBorderPainted(false);
			rename.setContentAreaFilled(false);
			rename.setActionCommand("rename");
			rename.addActionListener(this);
			add(rename);
			JButton moveRight = new JButton("\u2192");
			moveRight.setToolTipText("Move tab to the right");
			moveRight.setBorderPainted(false);
			moveRight.setContentAreaFilled(false);
			moveRight.setActionCommand("move");
			moveRight.addActionListener(this);
			add(moveRight);
			JButton b = new JButton("\u2716");
			b.setToolTipText("Close tab");
			b.setBorderPainted(false);
			b.setContentAreaFilled(false);
			b.setActionCommand("close");
			b.addActionListener(this);
			add(b);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Dispatches on the action command; any command other than move, rename and address,
			// including "close", falls to the close branch.
			if ("move".equals(e.getActionCommand())) {
				moveTab(contents);
			} else if ("rename".equals(e.getActionCommand())) {
				// The dialog returns null on cancel, which leaves the name unchanged; an empty
				// string is accepted as a name.
				String newName = JOptionPane.showInputDialog("Enter new name for " + title, title);
				if (newName != null) {
					title = newName;
					renameTab(contents, title);
					l.setText(title + "   ");
				}
			} else if ("address".equals(e.getActionCommand())) {
				String newAddress = JOptionPane.showInputDialog("Enter new start address for " + title, address);
				// Only one to four hex digits are accepted, so the value is 0 to FFFF, e.g. "801"
				// gives 2049; other input is ignored without a message.
				if (newAddress != null && newAddress.matches("[0-9a-fA-F]{1,4}")) {
					newAddress = Integer.toHexString(setTabAddress(contents, Integer.valueOf(newAddress, 16)));
					while (newAddress.length() != 4) {
						newAddress = "0" + newAddress;
					}
					address = newAddress;
					addressButton.setText(address);
				}
			} else {
				if (JOptionPane.showConfirmDialog(this, "Close '" + title + "'?") == JOptionPane.OK_OPTION) {
					removeTab(contents);
				}
			}
		}

	}


	@Override
	public void stateChanged(ChangeEvent e) {
		// The index is -1 when no tab remains, and that value is not passed on to the cassette.
		if (tabs.getSelectedIndex() >= 0) {
			cassette.setSelected(tabs.getSelectedIndex());
		}
	}

	private HashMap<Class<? extends PData>, Class<? extends Component>> componentMap = new HashMap<Class<? extends PData>, Class<? extends Component>>();

	/**
	 * Creates the editor through its no-argument constructor; if instantiation fails the exception
	 * is swallowed and a HexEditor is used, as for unmapped classes.
	 */
	private Component getWidget(Class<? extends PData> c) {
		Component result = null;
		if (componentMap.containsKey(c)) {
			try {
				result = componentMap.get(c).newInstance();
			} catch (InstantiationException | IllegalAccessException e) {}
		}
		if (result == null) {
			result = new HexEditor();
		}
		return result;
	}

	@Override
	public void sync() {
		// Scroll panes added by blockAdded are unwrapped to their view so that wrapped editors are
		// synced as well.
		for (Component c : tabs.getComponents()) {
			if (c instanceof JScrollPane) {
				c = ((JScrollPane) c).getViewport().getView();
			}
			if (c instanceof PDataEditor) {
				((PDataEditor) c).syncData();
			}
		}
	}

}
