package gui;

import gui.widgets.ModificationListener;

import model.PData;

/**
 * Editor for a single data block, shown in a tab.
 */
public interface PDataEditor {

	/**
	 * Loads the block into the editor.
	 */
	public void setData(PData data);

	/**
	 * Writes the editor's pending changes back into the block.
	 */
	public void syncData();

	/**
	 * Tells whether a surrounding scroll pane should be used.
	 * @return {@code true} if the implementing component wants to be scrolled
	 */
	public boolean useScrollbars();

	/**
	 * Sets a listener to notify if the Editor has changed something.
	 * @param l The listener to set
	 */
	public void setModificationListener(ModificationListener l);

}
