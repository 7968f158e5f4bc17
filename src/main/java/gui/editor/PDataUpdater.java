/*
 * Marks a PData object as modified on any insert, removal or attribute change in the document it
 * listens to, and tells an optional ModificationListener.
 */
package gui.editor;

import gui.widgets.ModificationListener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import model.PData;

/**
 * DocumentListener class that listens for changes to a PData document
 */
public class PDataUpdater implements DocumentListener {
    private PData d;
    private ModificationListener m;

    public PDataUpdater(PData d) {
        this.d = d;
    }

    public PDataUpdater(PData d, ModificationListener m) {
        this.d = d;
        this.m = m;
    }

    /**
     * Acts only on the first change while the data is unmodified, so the listener hears once per
     * transition, not once per keystroke; with the one-argument constructor no listener is told.
     */
    private void setModified() {
        if (!d.isModified()) {
            d.setModified(true);
            if (m != null)
                m.modified();
        }
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        setModified();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        setModified();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        setModified();
    }
}
