/*
 * Holds hex text limited to the digits 0-9 and A-F, spaces and newlines, and after every insert or
 * removal rebuilds a second document showing the same bytes as characters. Each pair of hex
 * digits, whitespace ignored, becomes one character, and values below 32 are shown as '.'.
 */
package gui.editor;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;

/**
 * HexDocument to format binary PData files into a browsable format.
 */
public class HexDocument extends DefaultStyledDocument {
    private static final long serialVersionUID = -8332732994940372756L;

    private DefaultStyledDocument asciiDocument = new DefaultStyledDocument();

    /**
     * Rebuilds the whole character view on each edit. A newline follows every 40 digits, that is
     * 20 characters, and an odd final digit is held in first but never shown. For example the
     * digits 0 and A give 10, below 32, so '.' appears.
     */
    private void refreshAsciiDocument(AttributeSet attributes) throws BadLocationException {
        StringBuffer entireBuffer = new StringBuffer();

        asciiDocument.remove(0, asciiDocument.getLength());

        char first = 0;
        int pos = 0;
        boolean middle = false;

        for (char c : getText(0, getLength()).toCharArray()) {
            if (c == ' ' || c == '\n')
                continue;

            if (middle) {
                char ch = (char) Integer.parseInt(first + "" + c, 16);
                entireBuffer.append(ch < 32 ? '.' : ch);
            } else
                first = c;
            middle = !middle;
            pos++;
            if (pos % 40 == 0) {
                entireBuffer.append('\n');
            }
        }

        asciiDocument.insertString(0, entireBuffer.toString(), attributes);
    }

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        // Lowercase hex is uppercased and all other characters dropped, so "ab,c d\t" is stored as
        // "ABC D".
        super.insertString(offs, str.toUpperCase().replaceAll("[^0-9A-F \n]", ""), a);
        refreshAsciiDocument(a);
    }

    @Override
    public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        // Going through the overridden methods filters the new text and refreshes the view, which
        // is therefore rebuilt twice per replace.
        remove(offset, length);
        insertString(offset, text, attrs);
    }

    public void remove(int offs, int len) throws BadLocationException {
        super.remove(offs, len);
        refreshAsciiDocument(new SimpleAttributeSet());
    }

    /**
     * Same instance for the document's lifetime; only its contents change, so a component showing
     * it stays current.
     */
    public DefaultStyledDocument getAsciiDocument() {
        return asciiDocument;
    }
}
