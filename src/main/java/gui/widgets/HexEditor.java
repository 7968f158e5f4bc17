package gui.widgets;

import gui.PDataEditor;
import gui.editor.HexDocument;
import gui.editor.PDataUpdater;

import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;

import model.PData;
import model.PRawData;

/**
 * Hex viewing component, supports the following features:
 * <ul>
 * <li> Directly editing hex code
 * <li> Viewing the ascii-result to the right, so you can detect strings
 * (The cursor selector lights up a character to the right).
 * </ul>
 */
public class HexEditor extends JSplitPane implements PDataEditor, CaretListener {
    private static final long serialVersionUID = -1257391058728225031L;
    private JTextArea asciiArea;
    private JTextArea hexArea;
    /**
     * The data that's being edited.
     */
    private PData data;
    /**
     * Document changes listener that updates the modification-status of the PData target.
     */
    private PDataUpdater modifiedUpdater;
    
    /**
     * Listens for edit events on this editor.
     */
    private ModificationListener modificationListener;
    
    /**
     * Create a new, empty HexEditor.
     */
    public HexEditor() {
        init();
    }
    
    /**
     * Initialize this editor.
     */
    private void init() {
        setOrientation(JSplitPane.HORIZONTAL_SPLIT);
        HexDocument d = new HexDocument();
        asciiArea = new JTextArea(d.getAsciiDocument(), "", 5, 20);
        asciiArea.setLineWrap(true);
        asciiArea.setEditable(false);
        asciiArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        add(new JScrollPane(asciiArea), JSplitPane.RIGHT);
        hexArea = new JTextArea(d, "", 5, 60);
        hexArea.setLineWrap(true);
        hexArea.setWrapStyleWord(true);
        hexArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        add(new JScrollPane(hexArea), JSplitPane.LEFT);
        hexArea.addCaretListener(this);
    }
    
    /**
     * The user selected a certain position. Select this position
     * to the right too.
     * @param dot
     *      The position inside of the hex document
     */
    protected void updateCaretSelection(int dot) {
        try {
            int pos = 0;
            for (char c: hexArea.getText(0, dot).toCharArray()) {
                if (c != ' ' && c != '\n') {
                    pos++;
                }
            }
            // Focus moves briefly to the ASCII area so its selection is shown, then returns to the
            // hex area for typing.
            asciiArea.requestFocus(true);
            // pos counts hex digits, so pos/2 is the byte index. pos/40 adds one character per
            // full 20-byte row. For example, pos 42 selects character 21 + 1 = 22.
            asciiArea.select(pos / 2 + pos / 40, pos / 2 + pos / 40 + 1);
            hexArea.requestFocus();
            asciiArea.validate();
        } catch (BadLocationException | IllegalArgumentException e) {
        }
    }

    @Override
    public void caretUpdate(CaretEvent e) {
        updateCaretSelection(e.getDot());
    }

    @Override
    public void setData(PData data) {
        this.data = data;
        short[] encodedData;
        if (data instanceof PRawData) {
            encodedData = ((PRawData) data).getData();
        } else {
            encodedData = data.encode();
        }
        StringBuffer sb = new StringBuffer();
        // With no encoded data nothing is shown and no modification listener is attached.
        if (encodedData == null) return;
        int cnt = 0;
        for (short value: encodedData) {
            // Pads values below 16 to two hex digits.
            sb.append((value < 16 ? "0" : "") + Integer.toHexString(value));
            // Twenty bytes per line, separated by spaces.
            sb.append(cnt % 20 == 19 ? '\n' : ' ');
            cnt++;
        }
        if (modifiedUpdater != null) {
            hexArea.getDocument().removeDocumentListener(modifiedUpdater);
        }
        hexArea.setText(sb.toString());
        // Attached after the text is set, so loading it does not mark the data as modified.
        hexArea.getDocument().addDocumentListener(modifiedUpdater = new PDataUpdater(data, modificationListener));
        
        // Place the divider once the split pane has been laid out.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Deferred so the ratio is applied once the pane has a real size.
                HexEditor.this.setDividerLocation(0.8);
                HexEditor.this.validate();
            }
        });
    }

    @Override
    public void syncData() {
        try {
            // Everything except hex digits is stripped before bytes are read two digits at a time;
            // a trailing odd digit is ignored.
            String bytes = hexArea.getDocument().getText(0, hexArea.getDocument().getLength()).replaceAll("[^0-9a-fA-F]", "");
            short[] shorts = new short[bytes.length() / 2];
            for (int i = 0; i < shorts.length; i++) {
                shorts[i] = Short.valueOf(bytes.substring(i * 2, i * 2 + 2), 16);
            }
            if (data instanceof PRawData) {
                ((PRawData) data).setData(shorts);
            } else {
                data.decode(shorts);
            }
        } catch (BadLocationException e) {
            
        }
    }

    @Override
    public boolean useScrollbars() {
        return false;
    }
    
    /**
     * Set the modification listener to modificationListener.
     */
    @Override
    public void setModificationListener(ModificationListener m) {
        modificationListener = m;
    }
}
