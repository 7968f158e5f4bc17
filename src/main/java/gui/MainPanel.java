/*
 * Shows each data block of a Cassette as a tab whose editor is chosen by the block's class, next
 * to an OptionPanel, and runs IOActions on background threads. The cassette reports new blocks
 * through blockAdded, which appends a tab, so tab positions and cassette positions are kept in
 * step and every tab operation uses the tab index as the cassette index. startAction first pushes
 * editor contents into the model with sync, then lets the action pick its source, and only then
 * runs it in an ActionThread. Registered listeners receive an ActionEvent whenever the selection
 * or the set of tabs changes.
 */
package gui;

import controller.IOAction;
import controller.OptionStore;
import controller.StopCallback;

import gui.widgets.ArrayEditor;
import gui.widgets.BasicEditor;
import gui.widgets.HexEditor;
import gui.widgets.ImageEditor;
import gui.widgets.ModificationListener;
import gui.widgets.StringEditor;
import gui.widgets.WidgetSyncListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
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

public class MainPanel extends JPanel implements CassetteListener, WidgetSyncListener, ChangeListener, ActionListener, ModificationListener {
	
	private static final long serialVersionUID = 129012418626985897L;

	/**
	 * Keys are exact classes: a PData subclass that is not listed here gets no mapped editor and
	 * falls back to HexEditor in getWidget.
	 */
	private HashMap<Class<? extends PData>, Class<? extends Component>> componentMap = new HashMap<Class<? extends PData>, Class<? extends Component>>();
	private LinkedList<ActionListener> listeners = new LinkedList<ActionListener>();
	
	private JTabbedPane tabs;
	
	private Cassette cassette; 
	
	private OptionPanel options;
	
	/**
	 * Set only when an action finishes in ActionThread.stop; the "start last action" button
	 * repeats it.
	 */
	private IOAction lastAction;
	
	/**
	 * Holds the actions still running, so the same action instance cannot be started twice; an
	 * action leaves it only when its stop() runnable has run on the event thread.
	 */
	private ConcurrentLinkedQueue<IOAction> runningActions = new ConcurrentLinkedQueue<IOAction>();
	
	public MainPanel(Cassette cassette) {
		super();
		
		this.cassette = cassette;
		// Registering here is what makes blocks added to the cassette appear as tabs through
		// blockAdded.
		cassette.addListener(this);
		
		init();
	}

	public void addActionListener(ActionListener l) {
		listeners.add(l);
	}
	public void removeActionListener(ActionListener l) {
		listeners.remove(l);
	}
	public void notifyListeners() {
		// The event's source is this panel, so a listener can tell these change notices apart from
		// its other events.
		ActionEvent e = new ActionEvent(this, 0, "");
		
		for( ActionListener l : listeners) {
			l.actionPerformed(e);
		}
	}
	
	private void init() {
		this.setLayout(new BorderLayout());
		
		JSplitPane p = new JSplitPane();
		
		tabs = new JTabbedPane();
		tabs.setPreferredSize(new Dimension(500,300));
				
		options = new OptionPanel();
		
		// The cassette gets the option panel, so both share the same option settings.
		cassette.setOptions(options);
				
		p.add(tabs, "right");			
		p.add(options, "left");
		
		this.add(p);
		
		tabs.addChangeListener(this);
		
		options.getStartLastAction().addActionListener(this);
		options.getCloseTabs().addActionListener(this);
		
		componentMap.put(PArray.class, ArrayEditor.class);
		componentMap.put(PBasicProgram.class, BasicEditor.class);
		componentMap.put(PImage.class, ImageEditor.class);
		componentMap.put(PString.class, StringEditor.class);
		componentMap.put(PMachineCode.class, HexEditor.class);
	}
	
	/**
	 * Returns the corresponding <code>Component</code> from <code>componentMap</code>.
	 * Attention: The component <b>must</b> have a no-argument constructor!
	 * 
	 * @param c The <code>PData</code> subclass you want an editor for.
	 * @return A component suitable for editing the specified data subclass.
	 */
	private Component getWidget( Class<? extends PData> c) {
		Component result = null;

		if( componentMap.containsKey(c)) {
			try {
				// Needs a public no-argument constructor; if instantiation throws, the exception
				// is dropped and result stays null, which leads to the HexEditor fallback below.
				result = componentMap.get(c).newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
			}			
		}
	
		if( result == null) {
			result = new HexEditor();
		}
		
		return result;
	}

	public void sync() {
		// Editors may be wrapped in a JScrollPane (see blockAdded), so the view is unwrapped
		// before checking for PDataEditor.
		for( Component c : tabs.getComponents()) {
			if( c instanceof JScrollPane) c = ((JScrollPane)c).getViewport().getView();
			if( c instanceof PDataEditor) {
				((PDataEditor)c).syncData();
			}
		}
	}

	@Override
	public synchronized void blockAdded(PData data) {
		// Tab work must run on the event thread, while blocks may be added from an action's
		// background thread; setData hands the block to the runnable, because the anonymous class
		// cannot take constructor arguments.
		SwingUtilities.invokeLater(new Runnable() {
			private PData data;

			public void run() {
				Component c = getWidget( data.getClass());
				
				Component addMe = c;
				// Components that are not PDataEditors, and editors asking for scrollbars, go into
				// a JScrollPane; the tab then holds the scroll pane, not the editor.
				if( !(c instanceof PDataEditor) || ((PDataEditor) c).useScrollbars()) {
					addMe = new JScrollPane(c);
				}
				
				tabs.addTab(data.getName(), addMe);
				
				tabs.setTabComponentAt(tabs.getTabCount() - 1, new TabClosingPanel(addMe, data.getName(), data.getAddress(), data.getInitData()));
				tabs.setSelectedIndex(tabs.getTabCount() - 1);
				// The new tab is last, so its index is also taken as the cassette index of the new
				// block.
				cassette.setSelected(tabs.getTabCount() - 1);
				
				// The modification listener is set before setData, so changes reported while the
				// data loads already reach modified().
				if( c instanceof PDataEditor) {
					((PDataEditor)c).setModificationListener(MainPanel.this);
					((PDataEditor)c).setData(data);
				}
				
				notifyListeners();
			}
			
			public Runnable setData(PData data) {
				this.data = data;
				return this;
			}
		}.setData(data));
	}
	
	public void removeTab(Component c) {
		// Removing from cassette and tabs at the same index keeps the two lists parallel.
		int idx = tabs.indexOfComponent(c);
				
		cassette.remove(idx);
		tabs.remove(idx);
		this.notifyListeners();
		
		/* Did we delete the last tab? If a load action took place, don't disable
		 * the button */
		if( cassette.isEmpty() && (lastAction != null && !lastAction.isLoadingAction())) {
			/* If no more tabs we can't repeat the last action anyway, as it can't be possible
			 * to have saved a tab. */
			options.getStartLastAction().setEnabled(false);
		}
	}
	
	public void moveTab(Component c) {
		int idx = tabs.indexOfComponent(c);
		// Moves one place to the right and wraps: with 3 blocks, index 2 becomes 0, so the last
		// tab jumps to the front.
		int newIdx = (idx + 1) % cassette.size();
				
		// The custom header is read before removal, because removing the tab discards it; it is
		// then placed on the reinserted tab.
		Component tabComponent = tabs.getTabComponentAt(idx);
		
		PData data = cassette.remove(idx);
		cassette.add(newIdx, data);
		tabs.remove(c);
		tabs.insertTab(null, null, c, null, newIdx);		
		
		tabs.setTabComponentAt(newIdx, tabComponent);
		
		tabs.setSelectedIndex(newIdx);
	}
	
	public void renameTab(Component c, String newName) {
		int idx = tabs.indexOfComponent(c);
				
		cassette.get(idx).setName(newName);
	}
	
	/**
	 * Returns the address the block holds after the update, which the header then shows instead of
	 * the typed value.
	 */
	public int setTabAddress(Component c, Integer address) {
		int idx = tabs.indexOfComponent(c);
		
		cassette.get(idx).setAddress(address);
		return cassette.get(idx).getAddress();
	}
	
	public void setTabInitData(Component c, String newInitData) {
		int idx = tabs.indexOfComponent(c);
		
		cassette.get(idx).setInitData(newInitData);
	}
	
	/**
	 * A small, but convenient panel for going into the tab header (the button from that tab
	 * which you click to move to and between tabs).
	 */
	private class TabClosingPanel extends JPanel implements ActionListener, MouseListener {
		private static final long serialVersionUID = -3118049219378876395L;

		private Component contents;

		private String title;
		private String address;
		private String initData;

		private JButton addressButton;
		private JButton nameButton;
		private JButton initDataButton;
		private JLabel changed;
		
		public TabClosingPanel(Component contents, String title, int address, String initData) {
			super(new FlowLayout(FlowLayout.LEFT, 0, 0));
			this.setOpaque(false);
			this.contents = contents;
			this.title = title;
			// Shown as at least four hex digits, e.g. 416 gives "1a0", padded to "01a0".
			this.address = Integer.toHexString(address);
			this.initData = initData;
			
			while( this.address.length() < 4) this.address = "0" + this.address;
			
			init();
		}

		private void init() {
			
			/* Create the different components */
			/* Display the "modified" state */
			changed = new JLabel("");
			this.add(changed);
			
			/* Name */
			nameButton = new JButton(title);
			nameButton.setToolTipText("Double-click to rename");
			nameButton.setBorderPainted(false);
			nameButton.setContentAreaFilled(false);
			nameButton.setActionCommand("rename");
			
			nameButton.addMouseListener(this);
	
			this.add(nameButton);
			
			/* Address */
			addressButton = new JButton(address);
			addressButton.setFont(addressButton.getFont().deriveFont(addressButton.getFont().getSize2D()*.8f));
			addressButton.setToolTipText("Double-click to set start address");
			addressButton.setBorderPainted(false);
			addressButton.setContentAreaFilled(false);
			addressButton.setActionCommand("address");
			
			addressButton.addMouseListener(this);
			this.add(addressButton);
			
			/* Init data */
			initDataButton = new JButton("ⁱ" + initData);
			initDataButton.setFont(initDataButton.getFont().deriveFont(initDataButton.getFont().getSize2D()*.8f));
			initDataButton.setToolTipText("Double-click to set init data");
			initDataButton.setBorderPainted(false);
			initDataButton.setContentAreaFilled(false);
			initDataButton.setActionCommand("initData");
			
			initDataButton.addMouseListener(this);
			this.add(initDataButton);
			
			JButton moveRight = new JButton("→");
			moveRight.setToolTipText("Move tab to the right");
			moveRight.setBorderPainted(false);
			moveRight.setContentAreaFilled(false);
			moveRight.setActionCommand("move");
			
			moveRight.addActionListener(this);
			this.add(moveRight);			
			
			JButton closeButton = new JButton("✖");
			closeButton.setToolTipText("Close tab");
			closeButton.setBorderPainted(false);
			closeButton.setContentAreaFilled(false);
			closeButton.setActionCommand("close");
			
			closeButton.addActionListener(this);
			this.add(closeButton);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Every command other than "move" (only "close" is left) goes down the closing path.
			if( "move".equals(e.getActionCommand())) {
				moveTab(contents);
			} else {
				boolean isModified = cassette.get(tabs.indexOfComponent(contents)).isModified();
				boolean isUnnamed = cassette.get(tabs.indexOfComponent(contents)).getDiskFiles() == null;
				
				// A block never written to disk takes precedence over one that is only modified;
				// if neither applies the text is empty.
				String reason = (isUnnamed 
									? "\nThis file has not yet beed saved to disk." 
									: isModified 
										? "\nThis file has been modified since the last save."
										: "");
				
				// Closing needs no prompt when the block is unmodified and has disk files;
				// otherwise it needs a Yes from the user.
				if( (!isModified && !isUnnamed) 
						|| (JOptionPane.showConfirmDialog(this, "Close '" + title + "'?" 
								+ reason, "Close tab", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)) 
				{
					removeTab(contents);
				}
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			// Double-clicks on the name, address or init-data button open an edit dialog; any
			// other click only selects this tab.
			if( e.getClickCount() == 2) {
				// One of our buttons has been clicked twice
				if( nameButton.equals(e.getSource())) {
					// Name button
					String newName = JOptionPane.showInputDialog("Enter new name for " + title, title);
					
					// Cancel returns null and leaves the name unchanged; an empty string is still
					// accepted.
					if( newName != null) {
						title = newName;
						renameTab(contents, title);
						
						nameButton.setText(title);
					}
				} else if( addressButton.equals(e.getSource())) {
					// Start address button
					String newAddress = JOptionPane.showInputDialog("Enter new start address for " + title, address);
					
					// Accepts one to four hex digits, such as "c0" or "C000"; anything else,
					// including cancel, leaves the address untouched.
					if( newAddress != null && newAddress.matches("[0-9a-fA-F]{1,4}")) {
						// The value returned by the model is shown, padded to four digits, e.g. a
						// result of 192 shows as "00c0".
						newAddress = Integer.toHexString(setTabAddress(contents, Integer.valueOf(newAddress, 16)));
						while( newAddress.length() != 4) newAddress = "0"+newAddress;
						
						address = newAddress;
						
						addressButton.setText(address);
					}						
				} else if( initDataButton.equals(e.getSource())) {
					// Init data button
					String newInitData = JOptionPane.showInputDialog("Enter new init data for " + title, initData);
					
					if( newInitData != null) {
						initData = newInitData;
						setTabInitData(contents, initData);
						
						initDataButton.setText("ⁱ" + initData);
					}
				}				
			} else {
				// One click would switch to the appropriate tab
				tabs.setSelectedIndex(tabs.indexOfComponent(contents));
			}			
		}

		@Override public void mouseEntered(MouseEvent e) {}
		@Override public void mouseExited(MouseEvent e) {}
		@Override public void mousePressed(MouseEvent e) {}
		@Override public void mouseReleased(MouseEvent e) {}

		/**
		 * Shows "*" in the header while the block is modified; modified() sets this for every tab.
		 */
		public void setChanged(boolean changed) {
			if( changed) {
				this.changed.setText("*");
			} else {
				this.changed.setText("");
			}
		}
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// The selected index is -1 once no tab is left, so the cassette selection is only updated
		// for a real tab; listeners are told either way.
		if( tabs.getSelectedIndex() >= 0) {
			cassette.setSelected(tabs.getSelectedIndex());
		}
		
		this.notifyListeners();
	}

	public void setMenu(JMenuBar menuBar) {
		this.add(menuBar, BorderLayout.NORTH);
	}

	public OptionPanel getOptions() {
		return options;
	}
	
	public OptionStore getOptionStore() {
		return options;
	}

	public void startAction(IOAction action) {
		if( runningActions.contains(action)) {
			JOptionPane.showMessageDialog(this, "Operation already running!");
			return;
		}
		
		// The controller is set without a stop callback first, so setSource can already use the
		// cassette; the ActionThread is attached only once it exists.
		action.setController(cassette, null);
		
		// Editor contents are written into the model first, so the action sees the user's latest
		// edits.
		this.sync();
		
		// A false result means no source was chosen, and then nothing is started or logged.
		if( action.setSource()) {
			/* Make sure we only start actions when needed information has been filled in! */
			ActionThread t = new ActionThread(action);
			action.setController(cassette, t);
			
			if( options.autoClearLog()) {
				CassetteLogger.clear();
			}			
			
			// Added before the thread starts, so a second start request fails the check above even
			// if the thread has not run yet.
			runningActions.add(action);
			new Thread(t).start();			
		}
	}
	 
	/* Inner classes */
	private class ActionThread implements Runnable, StopCallback, ActionListener {
		private IOAction action;
		
		private JLabel actionLabel;
		private JButton stopButton;
		
		ActionThread(IOAction action) {
			this.action = action;
		}

		@Override
		public void run() {
			try {
				// The label and button are built and added on the event thread, and invokeAndWait
				// blocks until that is done, so stop() later finds both fields set; interruption
				// or failure here is ignored and the action still starts.
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						JPanel p = options.getActionPanel();
						
						actionLabel = new JLabel(joinMenuPath(action.getMenuPath()));
						stopButton = new JButton("Stop");
						stopButton.addActionListener(ActionThread.this);

						if( !action.canStop()) {
							stopButton.setEnabled(false);
						}
						
						p.add(actionLabel, "nh");
						p.add(stopButton);

						options.validate();						
					}
				});
			} catch( InterruptedException|InvocationTargetException iae) {
			}
				
			action.start();
			
			// Remove non-stoppable components (if any)
			if( !action.canStop()) {
				stop();
			}				
		}

		public void stop() {
			// All cleanup runs on the event thread: the widgets are removed, the label text
			// becomes the last-action name, headers are refreshed and the action leaves
			// runningActions.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					options.getActionPanel().remove(stopButton);
					options.getActionPanel().remove(actionLabel);
					
					options.setLastAction(actionLabel.getText());
					options.getStartLastAction().setEnabled(true);
					
					lastAction = action;
					
					modified();
					
					options.validate();
					
					// We are done executing
					runningActions.remove(action);
				}				
			});
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Disabled first so a second click cannot stop the action twice.
			stopButton.setEnabled(false);

			action.stop();
			stop();
		}
		
		/**
		 * Joins the path with " ▸ ", e.g. {"A", "B", "C"} gives "A ▸ B ▸ C"; an empty path gives
		 * "".
		 */
		private String joinMenuPath( String path[]) {
			if( path.length == 0) {
				return "";
			}			
			
			StringBuffer joined = new StringBuffer();
			joined.append(path[0]);
			
			for( int i = 1; i < path.length; i++) {
				joined.append(" ▸ " + path[i]);
			}			
			
			return joined.toString();
		}
				
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if( e.getSource().equals(options.getStartLastAction())) {
			// The button is only enabled after some action has finished in ActionThread.stop, so
			// lastAction is set by then.
			startAction(lastAction);
		} else if( e.getSource().equals(options.getCloseTabs())) {
			if( JOptionPane.showConfirmDialog(this, "Really close all tabs?", "Close all tabs", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return;
			}
			
			// Tabs and cassette are cleared together so they stay parallel.
			tabs.removeAll();
			cassette.clear();
			
			notifyListeners();
			
			/* Same as in removeTab(): Did we delete the last tab after a load operation? If yes don't disable
			 * the button  */
			if( lastAction != null && !lastAction.isLoadingAction()) {
				options.getStartLastAction().setEnabled(false);
			}			
		}
	}

	@Override
	public void modified() {
		// Blocks added by a running action may not have their tab yet.
		for( int i = 0; i < tabs.getTabCount(); i++) {
			((TabClosingPanel)tabs.getTabComponentAt(i)).setChanged(cassette.get(i).isModified());
		}
	}
	
	public PDataEditor getEditorTab(int index) {
		// Unwraps the scroll pane as in sync; returns null when the tab does not hold a
		// PDataEditor.
		Component c = tabs.getComponentAt(index);
		
		if( c instanceof JScrollPane) {
			c = ((JScrollPane) c).getViewport().getView();
		}
		
		if( c instanceof PDataEditor) {
			return (PDataEditor) c;
		}		
		
		return null;
	}
}
