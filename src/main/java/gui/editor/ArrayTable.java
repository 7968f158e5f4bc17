/*
 * Shows a flat list of long values as an editable Swing table and turns the edited cells back into
 * that list, with one subclass per way of splitting a value into cells. setArray builds a fresh
 * model whose columns come from getColumnIdentifiers, moves the stored model listener onto it, and
 * then lets the subclass's setValues add the rows. getArray reads the cells back in row-major
 * order through valueToLong and keeps only the non-null results. Column 0 holds a read-only row
 * label, which renumber rewrites after rows are inserted or deleted.
 */
package gui.editor;

import java.awt.Component;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import model.PArray;

/**
 * Manager that handles structure of P arrays
 */
public abstract class ArrayTable extends JTable {
    private static final long serialVersionUID = -6460093934806630553L;

    public abstract String getDescription();

    /**
     * Returns the long stored for one cell, or null when the cell adds nothing to getArray; each
     * subclass picks which columns yield values, e.g. StringTable yields only from column 0,
     * joining two cells into one value.
     */
    protected abstract Long valueToLong(int row, int col);

    /**
     * Called by setArray after the new model is installed and holds its columns, so
     * implementations can set column editors first and then add one row per value.
     */
    protected abstract void setValues(ArrayList<Long> arr);

    /**
     * Header values for the model built in setArray; that model makes column 0 read-only, so
     * subclasses put their row label there.
     */
    protected abstract Object[] getColumnIdentifiers();

    /**
     * Labels a row by its position in the multi-dimensional array, using the dimensions last given
     * to setArray.
     */
    protected Object getRowIdentifier(int row) {
        return getPosition(row, extraDimensions);
    }

    /**
     * Sizes of the dimensions after the first; setArray stores the caller's list itself rather
     * than a copy, so later changes the caller makes to it are seen here.
     */
    protected ArrayList<Integer> extraDimensions = new ArrayList<Integer>();

    /**
     * Turns a flat row index into space-separated indices, one per dimension, by taking remainders
     * from the innermost dimension outward; what is left becomes the first index. For row 23 with
     * extra dimensions [3, 4]: 23 % 4 = 3, then 5 % 3 = 2, leaving 1, so the result is "1 2 3"
     * (1*12 + 2*4 + 3 = 23). With no extra dimensions the result is the row number alone, and a
     * zero dimension throws ArithmeticException.
     */
    public static String getPosition(int row, ArrayList<Integer> extraDimensions) {
        ArrayList<Integer> pos = new ArrayList<Integer>();
        ArrayList<Integer> reverseDimensions = new ArrayList<Integer>(extraDimensions);
        Collections.reverse(reverseDimensions);
        for (int d : reverseDimensions) {
            pos.add(row % d);
            row /= d;
        }
        pos.add(row);
        // Remainders were collected innermost first, so reversing puts the outermost index first.
        Collections.reverse(pos);

        StringBuffer result = new StringBuffer();
        for (int p : pos) {
            result.append(p);
            result.append(" ");
        }
        // Drops the trailing space; pos always holds at least the final quotient, so the buffer is
        // never empty here.
        result.deleteCharAt(result.length() - 1);
        return result.toString();
    }

    /**
     * Cells are read row by row and left to right, so a matrix comes back flattened one row after
     * another.
     */
    public ArrayList<Long> getArray() {
        ArrayList<Long> arr = new ArrayList<Long>();
        DefaultTableModel m = (DefaultTableModel) getModel();
        for (int row = 0; row < m.getRowCount(); row++) {
            for (int col = 0; col < m.getColumnCount(); col++) {
                Long l = valueToLong(row, col);
                if (l != null)
                    arr.add(l);
            }
        }
        return arr;
    }

    /**
     * Builds a new model instead of clearing the old one; the table's columns are recreated from
     * it, which is why setValues has to set column editors and renderers again on every call.
     */
    public void setArray(ArrayList<Long> arr, ArrayList<Integer> extraDimensions) {
        this.extraDimensions = extraDimensions;

        DefaultTableModel m = new DefaultTableModel() {
            private static final long serialVersionUID = -9182477619517593426L;

            // Only the label column is read-only.
            public boolean isCellEditable(int row, int column) {
                if (column > 0)
                    return true;
                else
                    return false;
            }
        };

        for (Object identifier : getColumnIdentifiers())
            m.addColumn(identifier);

        // The listener is moved from the old model to the new one so it keeps receiving events
        // after setModel; since it is attached before setValues, it is also told about every row
        // added there.
        if (listener != null)
            getModel().removeTableModelListener(listener);
        setModel(m);
        getColumnModel().getColumn(0).setWidth(32);
        if (listener != null)
            m.addTableModelListener(listener);

        setValues(arr);
    }

    /**
     * Does this ArrayTable use the concept of columns?
     * 
     * @return Whether columns are used
     */
    public boolean usesColumns() {
        // Number2DArrayTable returns true; the base appendColumn and deleteColumns do nothing.
        return false;
    }

    /**
     * Listener kept across model swaps: setArray and setModelListener each detach it from the old
     * model and attach it to the current one.
     */
    protected TableModelListener listener;

    /**
     * Detaches the previous listener before storing the new one, so a replaced listener does not
     * stay registered; passing null only removes the old one.
     */
    public void setModelListener(TableModelListener listener) {
        if (this.listener != null && getModel() != null)
            getModel().removeTableModelListener(this.listener);
        this.listener = listener;
        if (this.listener != null)
            getModel().addTableModelListener(this.listener);
    }

    /**
     * Cells for a newly inserted row; the label cell may stay blank because insertRow calls
     * renumber right after inserting.
     */
    public abstract Object[] defaultRow();

    /**
     * Rewrites column 0 of every row from getRowIdentifier, since inserting or deleting shifts the
     * positions the labels show; each setValueAt fires a model event to the listener.
     */
    public void renumber() {
        DefaultTableModel m = (DefaultTableModel) getModel();
        for (int i = 0; i < m.getRowCount(); i++)
            m.setValueAt(getRowIdentifier(i), i, 0);
    }

    /**
     * Inserts at the selected row (before) or just below it (after). With nothing selected
     * getSelectedRow gives -1: before turns that into 0 and inserts at the top, while after gives
     * 0 and is sent to the end. A selection at row 0 with after gives 1, so 0 with after only
     * arises from no selection.
     */
    public void insertRow(boolean before) {
        int row = getSelectedRow() + (before ? 0 : 1);
        if (row == -1)
            row = 0;
        else if (!before && row == 0)
            row = getRowCount();
        ((DefaultTableModel) getModel()).insertRow(row, defaultRow());
        renumber();
    }

    public void appendColumn() {
    }

    public void deleteColumns() {
    }

    /**
     * Each removal moves later rows up one, so the index is lowered by the number already removed:
     * selected rows 1, 3 and 4 are removed as 1, then 2, then 2. This depends on getSelectedRows
     * returning indices in ascending order.
     */
    public void deleteRows() {
        DefaultTableModel model = (DefaultTableModel) getModel();
        int rowOffset = 0;
        for (int row : getSelectedRows()) {
            model.removeRow(row - rowOffset);
            rowOffset++;
        }
        renumber();
    }

    /**
     * Each row stands for one value, split by PArray into a string address and a length.
     */
    public static class StringTable extends ArrayTable {
        private static final long serialVersionUID = 527038576086925756L;

        public String getDescription() {
            return "Flat string array";
        }

        protected Object[] getColumnIdentifiers() {
            return new Object[] { "Position", "Address (hex)", "Length" };
        }

        protected void setValues(ArrayList<Long> arr) {
            DefaultTableModel m = (DefaultTableModel) getModel();
            // Addresses are edited in hex up to 65535 and lengths in decimal up to 255;
            // RadixFormat rejects anything larger.
            getColumnModel().getColumn(1).setCellEditor(new NumberEditor(Long.class, 16, 65535));
            getColumnModel().getColumn(2).setCellEditor(new NumberEditor(Long.class, 10, 255));
            getColumnModel().getColumn(1).setCellRenderer(new HexRenderer());
            int i = 0;
            for (long value : arr) {
                m.addRow(new Object[] { getRowIdentifier(i), PArray.stringAddress(value), PArray.stringLength(value) });
                i++;
            }
        }

        /**
         * Only column 0 yields a value, so each row contributes one long joined from the address
         * and length cells; both cells must hold Long values, as setValues and defaultRow put
         * there.
         */
        protected Long valueToLong(int row, int col) {
            DefaultTableModel m = (DefaultTableModel) getModel();
            if (col != 0)
                return null;
            else
                return PArray.fromAddrLen((Long) m.getValueAt(row, 1), (Long) m.getValueAt(row, 2));
        }

        public Object[] defaultRow() {
            return new Object[] { "", 0L, 0L };
        }
    }

    /**
     * Cell editor backed by a JFormattedTextField with a RadixFormat; for radix 16 the field also
     * rewrites its text as "0x" plus lowercase hex. A max of -1 means no upper limit, and
     * Double.class makes the format parse decimal fractions instead of integers.
     */
    public static class NumberEditor extends DefaultCellEditor {
        private static final long serialVersionUID = 5488269334290188570L;
        private JFormattedTextField ft;

        public NumberEditor(final Class<?> c, int radix, long max) {
            super(radix == 16 ? new JFormattedTextField(new RadixFormat(radix, max, c == Double.class)) {
                private static final long serialVersionUID = 1L;

                // Normalizes any text given to the field: empty becomes 0, text with a "0x" prefix
                // is read as hex and anything else as decimal, so "255" and "0xff" both show as
                // "0xff". Text that is not a number throws NumberFormatException.
                public void setText(String t) {
                    boolean hexPrefix = false;
                    if(t.length() == 0)
                        t = "0";
                    if (t.startsWith("0x")) {
                        t = t.substring(2);
                        hexPrefix = true;
                    }
                    super.setText("0x" + Long.toHexString(Long.parseLong(t, hexPrefix ? 16 : 10)));
                }
            } : new JFormattedTextField(new RadixFormat(radix, max, c == Double.class)));
            // DefaultCellEditor keeps the component passed to its constructor, so this is the same
            // formatted field, used below for commitEdit and validity checks.
            ft = (JFormattedTextField) getComponent();
        }

        /**
         * commitEdit runs the text through RadixFormat into the field's value; when it cannot be
         * parsed the editor reports null.
         */
        public Object getCellEditorValue() {
            try {
                ft.commitEdit();
            } catch (ParseException e) {
                return null;
            }
            return ft.getValue();
        }

        /**
         * Keeps the editor open while the text does not parse, so the model only receives values
         * RadixFormat accepted, upper limit included.
         */
        public boolean stopCellEditing() {
            if (ft.isEditValid()) {
                if (super.stopCellEditing()) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * One row per value, shown as the number PArray.toFloat decodes from it.
     */
    public static class NumberArrayTable extends ArrayTable {
        private static final long serialVersionUID = -3384392024733893154L;

        public String getDescription() {
            return "Flat numeric array";
        }

        protected Object[] getColumnIdentifiers() {
            return new Object[] { "Position", "Value" };
        }

        protected void setValues(ArrayList<Long> arr) {
            DefaultTableModel m = (DefaultTableModel) getModel();
            // Double.class makes RadixFormat parse with Double.valueOf, so edited cells hold
            // Double values.
            getColumnModel().getColumn(1).setCellEditor(new NumberEditor(Double.class, 10, -1));
            getColumnModel().getColumn(1).setCellRenderer(new MildDoubleRenderer());
            int i = 0;
            for (long value : arr) {
                m.addRow(new Object[] { getRowIdentifier(i), PArray.toFloat(value) });
                i++;
            }
        }

        /**
         * Only column 1 yields a value; a cell that is not a Double is written back as
         * PArray.fromFloat(0d).
         */
        protected Long valueToLong(int row, int col) {
            if (col != 1)
                return null;
            Object o = getModel().getValueAt(row, col);
            if (o == null || !(o instanceof Double))
                return PArray.fromFloat(0d);
            return PArray.fromFloat((Double) o);
        }

        public Object[] defaultRow() {
            return new Object[] { "", 0d };
        }
    }

    /**
     * Shows a two-dimensional array as a matrix: extraDimensions.get(0) is the column count, each
     * table row is one matrix row, and every cell but the label is a value.
     */
    public static class Number2DArrayTable extends ArrayTable {
        private static final long serialVersionUID = 8609196897933416432L;

        public String getDescription() {
            return "Matrix (2D numeric arrays only)";
        }

        /**
         * Plain row index, since the column index is shown by the headers.
         */
        protected Object getRowIdentifier(int row) {
            return Integer.toString(row);
        }

        protected Object[] getColumnIdentifiers() {
            // extraDimensions must not be empty; the headers are a blank label column followed by
            // "0" to "n-1".
            int n = extraDimensions.get(0);
            Object[] o = new Object[n + 1];
            o[0] = "";
            for (int i = 0; i < n; i++)
                o[i + 1] = Integer.toString(i);
            return o;
        }

        protected void setValues(ArrayList<Long> arr) {
            DefaultTableModel m = (DefaultTableModel) getModel();
            // Set as defaults for Object because DefaultTableModel reports Object as every
            // column's class, so they cover all value columns; the String labels pass through the
            // renderer unchanged.
            setDefaultEditor(Object.class, new NumberEditor(Double.class, 10, -1));
            setDefaultRenderer(Object.class, new MildDoubleRenderer());
            int col = 0, row = 0;
            ArrayList<Double> tmp = new ArrayList<Double>();
            // Values fill a row buffer, and each time it reaches the column count it becomes a
            // labelled table row. With 3 columns and 7 values, rows 0 and 1 are full and one value
            // is left over.
            for (long value : arr) {
                tmp.add(PArray.toFloat(value));
                col++;
                if (col == extraDimensions.get(0)) {
                    Object[] o = new Object[col + 1];
                    o[0] = Integer.toString(row);
                    for (int i = 0; i < col; i++)
                        o[i + 1] = tmp.get(i);
                    m.addRow(o);
                    tmp.clear();
                    col = 0;
                    row++;
                }
            }
            // A leftover partial row is added with fewer cells than columns; DefaultTableModel
            // pads it with nulls, which valueToLong reads back as 0. In the example above the last
            // row becomes the 7th value, 0, 0.
            if (tmp.size() > 0) {
                Object[] o = new Object[col + 1];
                o[0] = Integer.toString(row);
                for (int i = 0; i < col; i++)
                    o[i + 1] = i < tmp.size() ? tmp.get(i) : 0d;
                m.addRow(o);
            }
        }

        protected Long valueToLong(int row, int col) {
            if (col == 0)
                return null;
            Object o = getModel().getValueAt(row, col);
            if (o == null || !(o instanceof Double))
                return PArray.fromFloat(0d);
            return PArray.fromFloat((Double) o);
        }

        public boolean usesColumns() {
            return true;
        }

        public Object[] defaultRow() {
            // Sized from the current column count, so rows inserted after appendColumn or
            // deleteColumns still match the table width.
            Object[] objs = new Object[getModel().getColumnCount()];
            objs[0] = "";
            for (int i = 0; i < (objs.length - 1); i++) {
                objs[i + 1] = 0d;
            }
            return objs;
        }

        public void appendColumn() {
            DefaultTableModel m = (DefaultTableModel) getModel();
            // With headers "" and "0" to "n-1" the count is n + 1, so the new header is the number
            // n; existing rows get null there, read back as 0.
            m.addColumn(m.getColumnCount() - 1);
        }

        /**
         * Removes the selected matrix columns from every row; the headers then run from 0 to n-1
         * again, n being the column count that the editor has already set.
         */
        public void deleteColumns() {
            DefaultTableModel m = (DefaultTableModel) getModel();
            // Selected view columns are converted to model indices, since the columns may have
            // been reordered in the view.
            int[] cols = getSelectedColumns();
            for (int i = 0; i < cols.length; i++)
                cols[i] = convertColumnIndexToModel(cols[i]);
            Arrays.sort(cols);
            // Removing from the highest index down keeps the lower indices still to be removed
            // valid. The row vectors are edited directly; setColumnIdentifiers then resizes the
            // model and fires a structure change so the table rebuilds its columns.
            for (int i = cols.length - 1; i >= 0; i--)
                for (Object row : m.getDataVector())
                    ((Vector<?>) row).remove(cols[i]);
            m.setColumnIdentifiers(getColumnIdentifiers());
        }

    }

    public static class HexRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 2626826516492917019L;

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            // The cell value must be a non-null Long.
            return super.getTableCellRendererComponent(table, "0x" + Long.toHexString((Long) value), isSelected,
                    hasFocus, row, column);
        }
    }

    public static class MildDoubleRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = -6631402688152678358L;

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            // Doubles get at most seven decimal places with trailing zeros dropped, e.g. 2.50 as
            // "2.5" and 3.0 as "3"; other values are shown unchanged.
            return super.getTableCellRendererComponent(table, value != null && value instanceof Double ? new DecimalFormat(
                    "#.#######").format((Double) value) : value, isSelected, hasFocus, row, column);
        }
    }

    /**
     * Each value is kept unchanged as a Long and shown in hex, one per row.
     */
    public static class RawTable extends ArrayTable {
        private static final long serialVersionUID = -5282326476272790471L;

        public String getDescription() {
            return "Flat raw array";
        }

        protected Object[] getColumnIdentifiers() {
            return new Object[] { "Position", "Data (hex)" };
        }

        protected void setValues(ArrayList<Long> arr) {
            DefaultTableModel m = (DefaultTableModel) getModel();
            getColumnModel().getColumn(1).setCellEditor(new NumberEditor(Long.class, 16, -1));
            getColumnModel().getColumn(1).setCellRenderer(new HexRenderer());
            int i = 0;
            for (long value : arr) {
                m.addRow(new Object[] { getRowIdentifier(i), value });
                i++;
            }
        }

        /**
         * Only column 1 yields a value; a null cell gives null and getArray skips it.
         */
        protected Long valueToLong(int row, int col) {
            if (col != 1)
                return null;
            return (Long) getModel().getValueAt(row, col);
        }

        public Object[] defaultRow() {
            return new Object[] { "", 0L };
        }
    }
}
