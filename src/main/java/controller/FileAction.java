package controller;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import model.Cassette;

/**
 * Base class for actions which let the user choose one or more files
 * to be loaded or saved.
 */
public abstract class FileAction implements IOAction {
	
	// directory shared by all file actions, updated after each selection
	private static File defaultDir = null;

	/**
	 * List of selected files.
	 */
	protected ArrayList<File> source = new ArrayList<File>();

	@Override
	public boolean canStop() {
		return false;
	}

	@Override
	public void stop() { }

	/**
	 * Subclasses implement this to determine the supported filters.
	 */
	protected abstract FileFilter[] getFilters();
	
	/**
	 * Subclasses may implement this to indicate a preferred filter. 
	 * A null value can be used to indicate no preference and is the 
	 * default if this method is not implemented.
	 */
	@SuppressWarnings("static-method")
	protected FileFilter getPreferredFilter() {
		return null;
	}
	
	protected Cassette cassette;
	private File lastDir = null;
	
	/**
	 * This holds the filter last selected by the user.
	 */
	protected FileFilter selectedFilter;
	
	
	private String getDotExtension(FileFilter ff) {
		if (!(ff instanceof FileNameExtensionFilter)) return null;
		String[] exts = ((FileNameExtensionFilter)ff).getExtensions();
		if (exts.length > 0) return exts[0];
		return null;
	}
	
	@Override
	public boolean setSource() {
		// Starts in this action's own last directory, or else in the directory last used by any
		// file action. A null directory lets JFileChooser pick its default.
		JFileChooser f = new JFileChooser(lastDir == null ? defaultDir : lastDir);
		f.setMultiSelectionEnabled(true);
		if (getFilters() == null) return false;
		
		// Install all filters; the preferred one becomes the active filter
		FileFilter preferredFilter = getPreferredFilter();
		for (FileFilter filter : getFilters()) {
			// The preferred filter is left out here because setFileFilter also adds it to the
			// choosable list, which would otherwise list it twice.
			if (filter != preferredFilter) f.addChoosableFileFilter(filter);
		}
		if (preferredFilter != null) f.setFileFilter(preferredFilter);

		if ((isLoadingAction() ? f.showOpenDialog(null) : f.showSaveDialog(null)) != JFileChooser.APPROVE_OPTION) return false;
		ArrayList<File> selectedFiles = new ArrayList<File>();
		
		// append the extension of the selected filter to files that have none
		for (File sf : f.getSelectedFiles()) {
			String dotExtension = null;
			// Only names with no dot get an extension, taken as the first extension of the active
			// filter. For example, "tape" with extensions {"cas"} becomes "tape.cas". A filter
			// that is not a FileNameExtensionFilter leaves the name unchanged.
			if ((sf.getName().indexOf('.')) < 0 && ((dotExtension = getDotExtension(f.getFileFilter())) != null)) {
				selectedFiles.add(new File(sf.getAbsoluteFile()+"."+dotExtension));
			} else {
				selectedFiles.add(sf);
			}
		}
		
		// if a save, and file already exists...
		if (!isLoadingAction()) {
			StringBuffer filesToOverwrite = new StringBuffer();
			for (File fi : selectedFiles) if (fi.exists()) filesToOverwrite.append("\n"+fi.getName());
			if (filesToOverwrite.length() != 0) {
				int confirm = JOptionPane.showConfirmDialog(null,"Overwrite the following file(s)?" + filesToOverwrite.toString(),"Overwrite files?", JOptionPane.YES_NO_OPTION);
				if (confirm != JOptionPane.YES_OPTION) return false;
			}
		}
		// Fields change only after the dialog is approved and any overwrite is confirmed, so
		// cancelling keeps the previous selection.
		source.clear();
		// The remembered directory comes from the first selected file.
		lastDir = f.getSelectedFile().getParentFile();
		defaultDir = lastDir;
		selectedFilter = f.getFileFilter();
		source.addAll(selectedFiles);
		return true;
	}

	@Override
	public void setController(Cassette cassette, StopCallback callback) {
		this.cassette = cassette;
	}	

}
