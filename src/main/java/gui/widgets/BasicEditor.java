package gui.widgets;

import gui.PDataEditor;
import gui.editor.BasicDocument;
import gui.editor.PDataUpdater;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import model.PBasicProgram;
import model.PData;

/**
 * BASIC editor component, features are:
 * <ul>
 * <li> Directly editing BASIC source code
 * <li> Syntax highlighting
 * <li> Undo & redo
 * </ul>
 */
public class BasicEditor extends JTextPane implements PDataEditor {
    private static final long serialVersionUID = 3990983001573576658L;
    
    private UndoManager undo = new UndoManager();
    /**
     * BASIC program that's being edited.
     */
    private PBasicProgram program;
    /**
     * Context menu containing the option to renumber lines.
     */
    private JPopupMenu popup;
    /**
     * Document changes listener that updates the modification-status of the PData target.
     */
    private PDataUpdater modifiedUpdater;
    
    /**
     * Listens for edit events on this editor.
     */
    private ModificationListener modificationListener;
    
    /**
     * Construct a new BASIC Editor widget
     */
    public BasicEditor() {
        setBackground(UIManager.getDefaults().getColor("TextPane.background"));
        setFont(Font.decode("Monospaced"));
        setDocument(new BasicDocument());
        addUndoHooks();
        addPopup();
    }
    
    /**
     * Wrapper class which only informs the undo manager about undoable edits
     * that mean real changes in the document.
     * (Example: a change in style is not a change deserving of an undo.)
     */
    private class SignificanceWrapper implements UndoableEdit {
        /**
         * Whether or not the undo manager should treat this edit as significant.
         */
        private boolean significant;
        private UndoableEdit proxy;
        public SignificanceWrapper(UndoableEdit proxy, boolean significant) {
            this.proxy = proxy;
            this.significant = significant;
        }
        @Override
        public boolean addEdit(UndoableEdit anEdit) {
            return proxy.addEdit(anEdit);
        }
        @Override
        public boolean canRedo() {
            return proxy.canRedo();
        }
        @Override
        public boolean canUndo() {
            return proxy.canUndo();
        }
        @Override
        public void die() {
            proxy.die();
        }
        @Override
        public String getPresentationName() {
            return proxy.getPresentationName();
        }
        @Override
        public String getRedoPresentationName() {
            return proxy.getRedoPresentationName();
        }
        @Override
        public String getUndoPresentationName() {
            return proxy.getUndoPresentationName();
        }
        @Override
        public boolean isSignificant() {
            return significant;
        }
        @Override
        public void redo() throws CannotRedoException {
            proxy.redo();
        }
        @Override
        public boolean replaceEdit(UndoableEdit anEdit) {
            return proxy.replaceEdit(anEdit);
        }
        @Override
        public void undo() throws CannotUndoException {
            proxy.undo();
        }
        
    }
    
    /**
     * Feed document edits into the undo manager and bind undo and redo
     * to Ctrl+Z and Ctrl+Y.
     */
    private void addUndoHooks() {
        getDocument().addUndoableEditListener(new UndoableEditListener() {

            @Override
            public void undoableEditHappened(UndoableEditEvent e) {
                // Attribute-only CHANGE edits, such as re-highlighting, are marked as not
                // significant. UndoManager then undoes and redoes them together with the text edit
                // next to them, not as separate steps.
                undo.addEdit(new SignificanceWrapper(
                    e.getEdit(),
                    e.getEdit() instanceof AbstractDocument.DefaultDocumentEvent 
                    ? ((AbstractDocument.DefaultDocumentEvent) e.getEdit()).getType() != DocumentEvent.EventType.CHANGE
                    : true
                ));
            }
            
        });
        getActionMap().put("undo", new AbstractAction("Undo") {
            private static final long serialVersionUID = 4730393484390514941L;
            
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The canUndo check plus the empty catch make Ctrl+Z a no-op when there is nothing
                // to undo.
                try {
                    if (undo.canUndo()) {
                        undo.undo();
                    }
                } catch (CannotUndoException e) {
                }
            }
        });
        getInputMap().put(KeyStroke.getKeyStroke("control Z"), "undo");
        getActionMap().put("redo", new AbstractAction("Redo") {
            private static final long serialVersionUID = 6710119039950190635L;
            
            @Override
            public void actionPerformed(ActionEvent evt) {
                try {
                    if (undo.canRedo()) {
                        undo.redo();
                    }
                } catch (CannotRedoException e) {
                }
            }
        });
        getInputMap().put(KeyStroke.getKeyStroke("control Y"), "redo");
    }
    
    /**
     * Give every non-empty line without a line number one, placed between
     * the numbers of its neighbours, or 10 past the previous one at the end.
     */
    private void numberLines() {
        ArrayList<String> pureLines = new ArrayList<String>();
        ArrayList<Integer> lineNumbers = new ArrayList<Integer>();
        for (String line: getText().split("\n")) {
            // Empty lines are dropped and do not appear in the renumbered text.
            if (line.isEmpty()) continue;
            // Leading digits are taken as the line number; the rest of the line is trimmed.
            if (line.matches("^[0-9]+.*")) {
                String lineStr = line.replaceAll("^([0-9]+).*$", "$1");
                line = line.substring(lineStr.length()).trim();
                lineNumbers.add(Integer.parseInt(lineStr));
            } else {
                lineNumbers.add(null);
            }
            pureLines.add(line);
        }
        StringBuffer newLines = new StringBuffer();
        for (int i = 0; i < lineNumbers.size(); i++) {
            if (lineNumbers.get(i) == null) {
                // Gaps are spread evenly between the neighbours. For example, 10, -, -, 40 gives
                // distance 3 and 10 + 30/3 = 20; the next gap then gives 20 + 20/2 = 30. With no
                // numbered line before it, the previous number counts as 0.
                int prevLine = i == 0 ? 0 : lineNumbers.get(i - 1);
                int nextLine = 0;
                int distance = 1;
                while (i + distance < lineNumbers.size()) {
                    if (lineNumbers.get(i + distance) != null) {
                        nextLine = lineNumbers.get(i + distance);
                        break;
                    }
                    distance++;
                }
                int lineNum;
                // No numbered line follows, so the number is 10 past the previous one; for
                // example, 30 followed by an unnumbered last line becomes 40.
                if (i + distance == lineNumbers.size()) {
                    lineNum = prevLine + 10;
                } else {
                    lineNum = prevLine + (nextLine - prevLine) / (distance + 1);
                }
                lineNumbers.set(i, lineNum);
            }
            newLines.append(lineNumbers.get(i) + " " + pureLines.get(i) + '\n');
        }
        if (newLines.length() != 0) {
            newLines.deleteCharAt(newLines.length() - 1);
        }
        setText(newLines.toString());
    }
    
    private void addPopup() {
        popup = new JPopupMenu();
        popup.add("Re-number lines").addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {numberLines();}
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Platforms differ on whether press or release is the popup trigger, so both are
                // checked.
                mouseReleased(e);
            }
            
            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
    }
    
    /**
     * Set the program that needs to be edited.
     */
    @Override
    public void setData(PData data) {
        program = (PBasicProgram) data;
        try {
            // Replaces any earlier updater, so only one listener marks this data as modified.
            if (modifiedUpdater != null) {
                getDocument().removeDocumentListener(modifiedUpdater);
            }
            // Any earlier program is replaced, not added to.
            getDocument().remove(0, getDocument().getLength());
            getDocument().insertString(0, program.getProgramString(), new SimpleAttributeSet());
            // Loading is not an edit the user can undo.
            undo.discardAllEdits();
            // The listener is attached after the text is loaded, so loading itself does not count
            // as a modification.
            getDocument().addDocumentListener(modifiedUpdater = new PDataUpdater(data, modificationListener));
        } catch (Exception e) {}
    }
    
    /**
     * Commit data changes in this editor to be applied to data.
     */
    @Override
    public void syncData() {
        try {
            program.setProgramString(getDocument().getText(0, getDocument().getLength()));
        } catch (Exception e) {
        }
    }
    
    /**
     * This editor is meant to be shown with scrollbars.
     */
    @Override
    public boolean useScrollbars() {
        return true;
    }
    
    /**
     * Set the modification listener to modificationListener.
     */
    @Override
    public void setModificationListener(ModificationListener m) {
        modificationListener = m;
    }
}
