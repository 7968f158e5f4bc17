package gui;

import controller.Demodulator;
import controller.IOAction;
import controller.WaveParser;
import controller.WaveParser2;
import controller.loaders.AudioFileLoader;
import controller.loaders.CaptureLoader;
import controller.loaders.HexLoader;
import controller.loaders.ImageLoader;
import controller.loaders.NativeFileLoader;
import controller.loaders.TemplateLoader;
import controller.loaders.ZipFileLoader;
import controller.savers.AudioFileSaver;
import controller.savers.HexSaver;
import controller.savers.MigrationSaver;
import controller.savers.NativeFileSaver;
import controller.savers.PlaybackSaver;
import controller.savers.ZipFileSaver;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import main.Main;

import model.Cassette;
import model.PData;

/**
 * Main GUI frame for our program. Contains menu and also our MainPanel, which in 
 * turn contains the source view (tabbed pane) and option view.
 */
public class MainFrame extends JFrame implements ActionListener {

	private MainPanel panel;
	
	/* Model component */
	private Cassette cassette;
	
	private HashMap<JMenuItem, IOAction> actions = new HashMap<JMenuItem, IOAction>();
	private HashMap<JMenuItem, ActionFilter> actionEnablers = new HashMap<JMenuItem, ActionFilter>();
	
	/**
	 * Decides whether a non-loading menu item is enabled for the current selection;
	 * setItemsEnabled re-evaluates it on every selection change.
	 */
	private abstract class ActionFilter {
		abstract boolean accept();
	}
	
	/**
	 * Default enabler: saving actions need a selected block, so they are disabled while the
	 * cassette has no selection.
	 */
	ActionFilter savedActionFilter = new ActionFilter() {
		boolean accept() {
			if (cassette.getSelected() != null) {
				return true;
			}
			
			return false;
		}
	};
	
	public MainFrame() {
		super();
		
		cassette = new Cassette();
		
		this.init();
	}
	
	private void init() {
		this.setTitle("Data manager for the Philips G7400 + C7420 BASIC module");
		
		// Set our default frame icon
		// A missing icon resource leaves the platform default icon; a read failure is ignored
		// for the same reason.
		try( InputStream icon = Main.getResource("res/icon.png")) {
			if( icon != null) {
				this.setIconImage(ImageIO.read(icon));
			}
		} catch( IOException fnfe) {
		}
				
		panel = new MainPanel(cassette);
		panel.addActionListener(this);
		this.setContentPane(panel);
		
		// Must run after the panel exists, because initMenu attaches the menu bar to the panel and
		// hands demodulators to its option panel.
		this.initMenu();
	
		this.setMinimumSize(new Dimension(780,400));
		
		this.pack();
	}
	
	/**
	 * Adds a menu entry to our menu structure.
	 * 
	 * The menu structure is dependent on the entry point of the action, obtainable from its
	 * method <code>getMenuPath()</code>.
	 * 
	 * @param menu The JMenu structure to go over and add the JMenuItem to. Defaults to main menu.
	 * @param action The IOAction that should be added to the menu.
	 * @param shortcut As a first guess, use this as the shortkey. Specify <code>\0</code> if you wish to autoselect a key.
	 * @param enabler The ActionFilter to use. Differs for loading saving actions. If in doubt, use <code>savedActionFilter</code>.
	 */
	private void addAction(JMenu menu, IOAction action, char shortcut, ActionFilter enabler) {
		// The last path element is the item label and every earlier element names a submenu, so a
		// path of length one puts the item straight into the given menu.
		String[] path = action.getMenuPath();
		int i = 0;
		
		/* Browse the menu, find the submenu where we should append this action */
		for( ; i < path.length - 1; i++) {			
			boolean foundMenu = false;
			// Submenus are matched by their visible text, so two actions sharing a path prefix end
			// up in the same submenu.
			for( Component c : menu.getMenuComponents()) {
				if( c instanceof JMenu && path[i].equals(((JMenu)c).getText())) {
					menu = (JMenu) c;
					foundMenu = true;
					break;
				}
			}
			
			/* Did not find submenu, create menu */
			if( !foundMenu) {
				JMenu subMenu = new JMenu(path[i]);
				// The mnemonic is the first character of the label, so an empty path element would
				// throw here.
				subMenu.setMnemonic(path[i].charAt(0));
				
				menu.add(subMenu);
				
				menu = subMenu;
			}
		}
		
		JMenuItem menuItem = new JMenuItem(path[i]);
		if( shortcut != '\0') {
			menuItem.setMnemonic(shortcut);
			// A given shortcut becomes both the mnemonic and the Ctrl accelerator, e.g. 'S' gives
			// Ctrl+S.
			menuItem.setAccelerator(KeyStroke.getKeyStroke("control "+shortcut));
		} else {
			menuItem.setMnemonic(path[i].charAt(0));
		}
		// Both maps are keyed by the same menu item; setItemsEnabled expects every item in actions
		// to have an enabler.
		actions.put(menuItem, action);	
		actionEnablers.put(menuItem, enabler);
		menuItem.addActionListener(this);
		
		menu.add(menuItem);
	}
	
	private void addAction(JMenu menu, IOAction action, char shortcut) {
		this.addAction(menu, action, shortcut, savedActionFilter);
	}
	
	private void initMenu() {
		JMenuBar menuBar = new JMenuBar();
				
		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic('f');
		menuBar.add(fileMenu);
		
		panel.setMenu(menuBar);
		
		this.addAction(fileMenu, new TemplateLoader(), 'N');
		
		this.addAction(fileMenu, new NativeFileLoader(), 'O');				
		this.addAction(fileMenu, new NativeFileSaver(false), 'S');
		this.addAction(fileMenu, new NativeFileSaver(true), '\0');
	
		MigrationSaver migrationSaver = new MigrationSaver(panel);
		// Migration is enabled only when the saver accepts the currently selected block, not
		// merely when something is selected.
		this.addAction(fileMenu, migrationSaver, 'M', new ActionFilter() {
			boolean accept() {
				return migrationSaver.accept(cassette.getSelected());
			}
		});
		this.addAction(fileMenu, new AudioFileLoader(true, false), '\0');				
		this.addAction(fileMenu, new CaptureLoader(false), 'T');
		this.addAction(fileMenu, new CaptureLoader(true), '\0');
		this.addAction(fileMenu, new ZipFileLoader(), '\0');
		this.addAction(fileMenu, new ImageLoader(), '\0');
		
		this.addAction(fileMenu, new AudioFileSaver(false), '\0');
		this.addAction(fileMenu, new AudioFileSaver(true), '\0');
		this.addAction(fileMenu, new PlaybackSaver(true), 'P');
		this.addAction(fileMenu, new ZipFileSaver(), '\0');
		
		this.addAction(fileMenu, new HexSaver(), '\0');
		this.addAction(fileMenu, new HexLoader(), '\0');

		fileMenu.add(new JSeparator());
		
		JMenuItem quit = new JMenuItem("Exit");
		quit.setMnemonic('x');
		quit.setAccelerator(KeyStroke.getKeyStroke("control Q"));
		quit.setActionCommand("exit");
		quit.addActionListener(this);
		fileMenu.add(quit);	
		
		// The order of this array is the order in which the option panel receives the
		// demodulators.
		panel.getOptions().setDemodulators(new Demodulator[] {
				new WaveParser2(cassette),
				new WaveParser(cassette)
			});
		
		// Sets the initial state; with an empty cassette all saving items start disabled.
		this.setItemsEnabled();
	}

	protected void setItemsEnabled() {
		for( JMenuItem i : actions.keySet()) {
			// Leave the enabled state of loading actions untouched
			if( !actions.get(i).isLoadingAction()) {
				i.setEnabled(actionEnablers.get(i).accept());
			}
		}	
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The panel fires this event on tab selection changes, tab removal and block addition.
		if( panel.equals(e.getSource())) {
			// Event saying that our list selection has changed -> disable items accordingly
			this.setItemsEnabled();
		} else if( actions.containsKey(e.getSource())) {
			// A menu item was activated
			IOAction action = actions.get(e.getSource());
			
			panel.startAction(action);
		} else if( "exit".equals(e.getActionCommand())) {
			boolean anyModified = false;
			for( PData d : cassette) {
				// A block that has never been written to disk counts as unsaved even if
				// unmodified.
				anyModified |= (d.isModified() || d.getDiskFiles() == null);
			}
			
			if( anyModified) {
				if( JOptionPane.showConfirmDialog(this, "Some tabs still have unsaved changes, exit without saving?", "Unsaved changes", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
					return;
				}
			}
			
			// Ends the JVM directly, so running background actions are not stopped first.
			System.exit(0);
		}
	}
}
