/*
 * Consumes a string from the front: next returns a leading match and keeps the rest, and
 * moveBefore skips ahead to a pattern.
 */
package gui.editor;

import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regex scanner
 */
public class SimpleScanner {

    private String s;

    public SimpleScanner(String s) {
        this.s = s;
    }

    /**
     * The rest is the last group, since the pattern may have groups of its own; only a final
     * newline may follow. "10 PRINT" with "[0-9]+" returns "10" and keeps " PRINT"; on no match it
     * throws and s is unchanged.
     */
    public String next(String pattern) {
        Matcher m = Pattern.compile("^(" + pattern + ")(.*)\n?$").matcher(s);
        if (!m.matches())
            throw new NoSuchElementException("no match for " + pattern);
        s = m.group(m.groupCount());
        return m.group(1);
    }

    /**
     * Returns how many characters were skipped to the first match and keeps the text from there,
     * or returns -1 leaving s unchanged; "A:REM X" with "REM" gives 2 and keeps "REM X".
     */
    public int moveBefore(String pattern) {
        Matcher m = Pattern.compile("^(.*?)(" + pattern + ".*)\n?$").matcher(s);
        if (!m.matches())
            return -1;
        s = m.group(2);
        return m.group(1).length();
    }
}
