/*
 * Computes highlight spans for one line of BASIC at a time, each a TextAttribute of start offset,
 * length and one of the attribute sets built in the constructor. highlight applies regexes in
 * turn: the leading line number, further digit runs, keywords, quoted strings, REM comment text
 * and an unterminated string. Spans can overlap; digits inside quotes, for example, get both a
 * number and a string span. A line that does not start with digits gets one error span over the
 * whole line and nothing else.
 */
package gui.editor;

import java.awt.Color;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * BASICDocument class that holds rules for highlighting BASICProgram data.
 */
public class BasicDocument extends SyntaxDocument {
    private static final long serialVersionUID = -2211198181286020507L;

    /**
     * Style for the leading line number; highlight's parameter of the same name hides this field,
     * hence this.line there.
     */
    SimpleAttributeSet line = new SimpleAttributeSet();
    SimpleAttributeSet keyword = new SimpleAttributeSet();
    SimpleAttributeSet string = new SimpleAttributeSet();
    SimpleAttributeSet number = new SimpleAttributeSet();
    SimpleAttributeSet comment = new SimpleAttributeSet();
    SimpleAttributeSet error = new SimpleAttributeSet();

    /**
     * Keyword alternatives for keywordRegex; with the boundary checks a keyword only matches as a
     * whole token, so INT does not match the start of INPUT.
     */
    static String[] bascom = { "END", "FOR", "NEXT", "DATA", "INPUT", "DIM", "READ", "LET", "GOTO", "RUN", "IF",
            "RESTORE", "GOSUB", "RETURN", "REM", "STOP", "ON", "LPRINT", "DEF", "POKE", "PRINT", "CONT", "LIST",
            "LLIST", "CLEAR", "CLOAD", "CSAVE", "TX", "GR", "SCREEN", "LINE", "DISPLAY", "STORE", "INIT", "CURSORX",
            "CURSORY", "SCROLL", "PAGE", "BRIGHT", "SOUND", "DELIM", "SETET", "SETEG", "ET", "EG", "NEW", "TAB(", "TO",
            "FN", "SPC(", "THEN", "NOT", "STEP", "+", "-", "*", "/", "^", "AND", "OR", ">", "=", "<", "SGN", "INT",
            "ABS", "USR", "FRE", "LPOS", "POS", "SQR", "RND", "LOG", "EXP", "COS", "SIN", "TAN", "ATN", "PEEK", "LEN",
            "STR$", "VAL", "ASC", "STICKX", "STICKY", "ACTION", "KEY", "CHR$", "LEFT$", "RIGHT$", "MID$" };

    private static Pattern keywordRegex, numberRegex, stringRegex, remRegex, openStringRegex;
    static {
        StringBuffer sb = new StringBuffer();
        for (String com : bascom) {
            sb.append(Pattern.quote(com));
            sb.append("|");
        }
        sb.deleteCharAt(sb.length() - 1);
        // Keywords are quoted so that "$", "(" and the operators match literally. A \b where the
        // keyword begins or ends with a letter keeps it from matching inside longer words.
        // Matching ignores case.
        keywordRegex = Pattern.compile("(?:\\b|(?=\\W))(" + sb.toString() + ")(?:\\b|(?<=\\W))", Pattern.CASE_INSENSITIVE);
        numberRegex = Pattern.compile("[0-9]+");
        stringRegex = Pattern.compile("\\\"[^\"]*\\\"");
        // Group 2 is the text after "REM " to the end of the line, found after a line number and
        // spaces or after a colon; the REM itself already gets a keyword span.
        remRegex = Pattern.compile("(^[0-9]+ +|:)REM (.*)", Pattern.CASE_INSENSITIVE);
        // Matches only a line with an odd number of quotes: complete pairs are consumed first, and
        // group 2 runs from the last, unclosed quote to the end. For 10 PRINT "A" "B, group 2 is
        // "B.
        openStringRegex = Pattern.compile("^([^\"]*\\\"[^\"]*\\\")*[^\"]*(\\\"[^\"]*)\n?$");
        // ^([^"]*"[^"]*")*[^"]*("[^"]*)\n?$
    }

    public BasicDocument() {
        line.addAttribute(StyleConstants.Italic, true);
        keyword.addAttribute(StyleConstants.Bold, true);
        string.addAttribute(StyleConstants.Foreground, Color.RED);
        number.addAttribute(StyleConstants.Foreground, Color.BLUE);
        comment.addAttribute(StyleConstants.Foreground, Color.GRAY);
        error.addAttribute(StyleConstants.Foreground, Color.DARK_GRAY);
    }

    protected List<TextAttribute> highlight(String line) {
        LinkedList<TextAttribute> res = new LinkedList<TextAttribute>();

        // Match beginning linenumbers
        Matcher numberMatcher = numberRegex.matcher(line);
        // lookingAt anchors at offset 0 but not at the end, so an empty line or one with leading
        // spaces counts as unnumbered.
        if (!numberMatcher.lookingAt()) {
            // No linenumber = error
            res.add(new TextAttribute(0, line.length(), error));
            return res;
        } else {
            // Highlight linenumber
            res.add(new TextAttribute(0, numberMatcher.end(), this.line));

            // Match other numbers
            while (numberMatcher.find(numberMatcher.end()))
                res.add(new TextAttribute(numberMatcher.start(), numberMatcher.end() - numberMatcher.start(), number));
        }

        // Match keywords
        Matcher keywordMatcher = keywordRegex.matcher(line);
        while (keywordMatcher.find())
            res.add(new TextAttribute(keywordMatcher.start(), keywordMatcher.end() - keywordMatcher.start(), keyword));

        // Match strings
        Matcher stringMatcher = stringRegex.matcher(line);
        while (stringMatcher.find())
            res.add(new TextAttribute(stringMatcher.start(), stringMatcher.end() - stringMatcher.start(), string));

        // Match comments
        Matcher remMatcher = remRegex.matcher(line);
        while (remMatcher.find())
            res.add(new TextAttribute(remMatcher.start(2), remMatcher.end(2) - remMatcher.start(2), comment));

        // Match badly-terminated strings
        Matcher openString = openStringRegex.matcher(line);
        if (openString.matches()) {
            res.add(new TextAttribute(openString.start(2), openString.end(2) - openString.start(2), error));
        }

        return res;
    }
}
