/*
 * NumberFormat for NumberEditor: it writes longs in the given radix, with a "0x" prefix for hex,
 * and parses text as a long in that radix or, when allowDouble is set, always as a Double,
 * rejecting values above max.
 */
package gui.editor;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class RadixFormat extends NumberFormat {
    private static final long serialVersionUID = 4320952429209379869L;
    private int radix;
    private long max = -1;
    private boolean allowDouble = false;

    public RadixFormat(int radix, long max, boolean allowDouble) {
        this.radix = radix;
        // A max of zero or less turns the upper limit off.
        this.max = max;
        this.allowDouble = allowDouble;
    }

    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        toAppendTo.append(number);
        return toAppendTo;
    }

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        if(radix == 16)
            toAppendTo.append("0x");
        toAppendTo.append(Long.toString(number, radix));
        return toAppendTo;
    }

    @Override
    public Number parse(String source, ParsePosition parsePosition) {
        Number result = null;
        int end = source.length();
        try {
            if (radix == 16 && source.startsWith("0x"))
                source = source.substring(2);
            // Throwing here sends double-enabled formats straight to Double.valueOf, so they never
            // yield a Long.
            if (allowDouble)
                throw new NumberFormatException();
            result = Long.valueOf(source, radix);
        } catch (NumberFormatException e) {
            try {
                // Without allowDouble, an integer that failed to parse goes straight to the error
                // path.
                if (!allowDouble)
                    throw new NumberFormatException();
                result = Double.valueOf(source);
            } catch (NumberFormatException ex) {
                parsePosition.setErrorIndex(0);
                return null;
            }
        }
        if (max > 0 && result.doubleValue() > (double) max) {
            parsePosition.setErrorIndex(0);
            return null;
        }
        parsePosition.setIndex(end);
        return result;
    }

}
