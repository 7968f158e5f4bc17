/*
 * Edits a PString as plain text in a text area. setData loads the string, then attaches a new
 * PDataUpdater built from the data and the current modification listener, so
 * setModificationListener must be called before setData to take effect. syncData copies the text
 * back into the string.
 */
package gui.widgets;

import gui.PDataEditor;
import gui.editor.PDataUpdater;

import javax.swing.JTextArea;

import model.PData;
import model.PString;

/** Editor for strings */
public class StringEditor extends JTextArea implements PDataEditor {

	private static final long serialVersionUID = -40073156395726094L;

	private PDataUpdater modifiedUpdater;

	private PString data;

	private ModificationListener modificationListener;

	@Override
	public void setData(PData data){
		this.data = (PString) data;

		// Removing the previous updater before setText keeps the load from reaching the old
		// updater.
		if(modifiedUpdater != null){
			getDocument().removeDocumentListener(modifiedUpdater);
		}
		setText(this.data.getString());

		getDocument().addDocumentListener(modifiedUpdater = new PDataUpdater(data, modificationListener));
	}

	@Override
	public void syncData(){
		data.setString(getText());
	}

	@Override
	public boolean useScrollbars(){
		return true;
	}

	@Override
	public void setModificationListener(ModificationListener m){
		modificationListener = m;
	}

}
