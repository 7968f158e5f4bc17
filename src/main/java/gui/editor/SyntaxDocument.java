package gui.editor;

import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;

/**
 * Abstract class for a document with syntax highlighting.
 * Derived classes are responsible for informing the base class about
 * syntax highlighting to perform by implementing the {@link #highlight(String)}
 * method.
 */
public abstract class SyntaxDocument extends DefaultStyledDocument {
    private static final long serialVersionUID = -7183102753951502927L;
    
    /**
     * The default text attributes.
     */
    SimpleAttributeSet defaultAttributes;
    
    public SyntaxDocument() {
        defaultAttributes = new SimpleAttributeSet();
    }
    
    @Override
    public void insertString(int offs, String text, AttributeSet a) throws BadLocationException {
        super.insertString(offs, text, a);
        int startOffset = offs;
        // Runs once per line of the inserted text. Each pass starts at the end of the paragraph
        // handled before it, so the next pass reaches the following line.
        for (int i = 0; i < text.split("\n", -1).length; i++) {
            Element e = getParagraphElement(startOffset);
            int pos = e.getStartOffset();
            int len = e.getEndOffset() - pos;
            String line = getText(pos, len);
            highlightLine(pos, len, line);
            startOffset = pos + len;
        }
    }
    
    @Override
    public void remove(int offs, int len) throws BadLocationException {
        super.remove(offs, len);
        // After the removal, offs falls inside the single paragraph that now joins the text on
        // both sides of the deleted range, so only that line needs highlighting again.
        Element e = getParagraphElement(offs);
        int pos = e.getStartOffset();
        int elemLen = e.getEndOffset() - pos;
        String line = getText(pos, elemLen);
        highlightLine(pos, elemLen, line);
    }
    
    /**
     * The 'default' implementation just removes the old text
     * and inserts the new one. It does not normalize tabs/spaces
     * in the document, and it does not prevent inserting something
     * random into a word.
     */
    @Override
    public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        // Goes through the overridden remove and insertString so that both steps highlight the
        // lines they touch.
        remove(offset, length);
        insertString(offset, text, attrs);
    }
    
    /**
     * Highlights a given line. Derived classes need to return a list of line segments
     * and text attributes that need updating.
     * @param line the given line of text
     * @return a set of line segments that need highlighting updates
     */
    protected abstract List<TextAttribute> highlight(String line);
    
    /**
     * One line segment, and the corresponding text attributes that need to be applied for that length.
     */
    protected static class TextAttribute {
        private int start;
        private int len;
        private AttributeSet attrs;
        /**
         * Initialize a TextAttribute object with a start position and length
         * relative to a certain line, and the text attributes that need to be updated.
         * @param start
         *      the start position of the line segment
         * @param len
         *      the length of the line segment
         * @param attrs
         *      the text attributes that need updating
         */
        public TextAttribute(int start, int len, AttributeSet attrs) {
            this.start = start;
            this.len = len;
            this.attrs = attrs;
        }
    };
    
    /**
     * Highlights one line of text according to the line segments of various attributes
     * the current derived class asks to be highlighted.
     * @param pos
     *      the position of the start of the line
     * @param len
     *      the length of the line
     * @param line
     *      the current line
     * @throws BadLocationException
     */
    protected void highlightLine(int pos, int len, String line) throws BadLocationException {
        // Reset the whole line to the defaults first, with replace on, so highlighting left over
        // from before the edit does not survive on segments that highlight() no longer returns.
        setCharacterAttributes(pos, len, defaultAttributes, true);
        for (TextAttribute attribute : highlight(line)) {
            // Segments without attributes keep the default attributes set above.
            if (attribute.attrs != null) {
                // Segment starts are relative to the start of the line, so they are shifted by pos
                // into document offsets.
                setCharacterAttributes(pos + attribute.start, attribute.len, attribute.attrs, true);
            }
        }
    }
}
