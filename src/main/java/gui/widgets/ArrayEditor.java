package gui.widgets;

import gui.EasyLayout;
import gui.PDataEditor;
import gui.editor.ArrayTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import model.PArray;
import model.PData;

/**
 * A dynamic implementation of a 2D array editor.
 * The editor can adapt to multiple layouts, such as one where
 * y-values for x-inputs take up one row, or one where it's the reverse,
 * or a series of numbers with a 3-dimensional array.
 */
public class ArrayEditor extends JPanel implements PDataEditor, ActionListener, TableModelListener {
    private static final long serialVersionUID = 8506046541319240251L;
    /**
     * The data that's being edited
     */
    private PArray data;
    /**
     * The modification listener
     */
    private ModificationListener modificationListener;
    /**
     * The dimensions of the array after the leading N.
     */
    private ArrayList<Integer> extraDimensions = new ArrayList<Integer>();
    /**
     * Dimension text field.
     */
    private JTextField dimensionField;
    /**
     * Button to insert a row before.
     */
    private JButton insertRowBefore;
    /**
     * Button to insert a row after.
     */
    private JButton insertRowAfter;
    /**
     * Button to delete rows.
     */
    private JButton deleteRows;
    /**
     * Button to append a column.
     */
    private JButton appendColumn;
    /**
     * Button to delete columns.
     */
    private JButton deleteColumns;
    /**
     * Combo box to select layout.
     */
    private JComboBox layoutMode;
    /**
     * A list of all tables that may provide layouts.
     */
    private ArrayList<ArrayTable> tables = new ArrayList<ArrayTable>();
    /**
     * The current table.
     */
    private ArrayTable currentTable = null;
    /**
     * Button to apply a new layout.
     */
    private JButton applyLayout;
    /**
     * Scroll pane containing the current table.
     */
    private JScrollPane scrollPane;
    
    /**
     * Creates a new, empty array editor.
     * This is to be used with {@link #setData(PData)}
     */
    public ArrayEditor() {
        init();
    }
    
    /**
     * Initializes the array editor.
     */
    private void init() {
        tables.add(new ArrayTable.NumberArrayTable());
        tables.add(new ArrayTable.Number2DArrayTable());
        tables.add(new ArrayTable.StringTable());
        tables.add(new ArrayTable.RawTable());
        setLayout(new BorderLayout());
        JPanel buttonPane = new JPanel(new EasyLayout());
        insertRowBefore = new JButton("Insert row before");
        insertRowBefore.setActionCommand("insertRowBefore");
        insertRowBefore.addActionListener(this);
        buttonPane.add(insertRowBefore, "nh");
        insertRowAfter = new JButton("Insert row after");
        insertRowAfter.setActionCommand("insertRowAfter");
        insertRowAfter.addActionListener(this);
        buttonPane.add(insertRowAfter, "nh");
        deleteRows = new JButton("Delete selected rows");
        deleteRows.setActionCommand("deleteRows");
        deleteRows.addActionListener(this);
        buttonPane.add(deleteRows, "nh");
        appendColumn = new JButton("Append column");
        appendColumn.setActionCommand("appendColumn");
        appendColumn.addActionListener(this);
        buttonPane.add(appendColumn, "nh");
        deleteColumns = new JButton("Delete selected columns");
        deleteColumns.setActionCommand("deleteColumns");
        deleteColumns.addActionListener(this);
        buttonPane.add(deleteColumns, "nh");
        buttonPane.add(new JSeparator(), "nh");
        buttonPane.add(new JLabel("Dimension: "), "nh");
        buttonPane.add(new JLabel("N x "));
        dimensionField = new JFormattedTextField(new Format() {
            private static final long serialVersionUID = -3114760524562762258L;

            @Override
            public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
                toAppendTo.append(obj);
                return toAppendTo;
            }

            @Override
            public Object parseObject(String source, ParsePosition pos) {
                // Accepts digit groups joined by 'x', with spaces ignored, or an empty string; for
                // example "3 x 4". The text itself is returned as the parsed value.
                if (source.replaceAll(" ", "").matches("([0-9]+x)*([0-9]+)?")) {
                    pos.setIndex(source.length());
                    return source;
                } else {
                    pos.setErrorIndex(0);
                    return null;
                }
            }
            
        });
        dimensionField.setPreferredSize(new Dimension(40, dimensionField.getPreferredSize().height));
        buttonPane.add(dimensionField);
        buttonPane.add(new JLabel("Layout: "), "nh");
        layoutMode = new JComboBox();
        for (ArrayTable t: tables) {
            layoutMode.addItem(t.getDescription());
        }
        layoutMode.setSelectedIndex(0);
        layoutMode.setPreferredSize(new Dimension(96, layoutMode.getPreferredSize().height));
        buttonPane.add(layoutMode);
        applyLayout = new JButton("Apply dimension & layout");
        applyLayout.setActionCommand("applyLayout");
        applyLayout.addActionListener(this);
        buttonPane.add(applyLayout, "nh");
        add(buttonPane, BorderLayout.EAST);
        updateLayout();
        for (ArrayTable t: tables) {
            t.setModelListener(this);
        }
    }
    
    /**
     * Called when a new layout is selected.
     * (Make an effort to) set this as the new layout for the
     * sub-table that contains all the data.
     */
    private void updateLayout() {
        ArrayList<Integer> newDimensions = new ArrayList<Integer>();
        // An empty field means there are no dimensions after N, i.e. a flat list.
        if (dimensionField.getText().length() > 0) {
            for (String part: dimensionField.getText().split("x")) {
                part = part.trim();
                newDimensions.add(Integer.valueOf(part));
            }
        }
        // The 2D number layout needs exactly one extra dimension (N x M). On a mismatch the method
        // returns and the current layout stays in place.
        if (tables.get(layoutMode.getSelectedIndex()) instanceof ArrayTable.Number2DArrayTable
                && newDimensions.size() != 1) {
            JOptionPane.showMessageDialog(this, "This layout will only work for 2D arrays");
            return;
        }
        // On the first call there is no table yet, so the new layout starts from an empty array.
        ArrayList<Long> arr = new ArrayList<Long>();
        if (currentTable != null) {
            // The flat array is carried over from the old layout into the new one.
            arr = currentTable.getArray();
            remove(scrollPane);
        }
        extraDimensions = newDimensions;
        currentTable = tables.get(layoutMode.getSelectedIndex());
        currentTable.setArray(arr, extraDimensions);
        scrollPane = new JScrollPane(currentTable);
        currentTable.setFillsViewportHeight(true);
        add(scrollPane);
        // Column buttons are only enabled for layouts that use columns.
        boolean columnsEnabled = currentTable.usesColumns();
        appendColumn.setEnabled(columnsEnabled);
        deleteColumns.setEnabled(columnsEnabled);
        validate();
    }
    
    /**
     * Set the data that needs to be edited and show it in the current layout.
     */
    @Override
    public void setData(PData data) {
        this.data = (PArray) data;
        extraDimensions = new ArrayList<Integer>(this.data.getExtraDimensions());
        updateDimensionField();
        currentTable.setArray(this.data.getArray(), extraDimensions);
    }
    
    /**
     * Commit data changes towards the edited PData object
     */
    @Override
    public void syncData() {
        // Fills the PData's own lists in place instead of handing it new ones.
        ArrayList<Long> arrData = data.getArray();
        arrData.clear();
        data.getExtraDimensions().clear();
        data.getExtraDimensions().addAll(extraDimensions);
        arrData.addAll(currentTable.getArray());
        // The number flag follows the kind of layout in use, not the contents.
        data.setNumber(currentTable instanceof ArrayTable.NumberArrayTable
                || currentTable instanceof ArrayTable.Number2DArrayTable);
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
    
    /**
     * Forward the modification event towards the modification listener.
     */
    @Override
    public void tableChanged(TableModelEvent e) {
        // Only the first change is reported while the data is still flagged as modified.
        if (modificationListener != null && !data.isModified()) {
            data.setModified(true);
            modificationListener.modified();
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource().equals(applyLayout)) {
            updateLayout();
        } else if (e.getSource().equals(insertRowBefore)) {
            currentTable.insertRow(true);
        } else if (e.getSource().equals(insertRowAfter)) {
            currentTable.insertRow(false);
        } else if (e.getSource().equals(deleteRows)) {
            currentTable.deleteRows();
        } else if (e.getSource().equals(appendColumn)) {
            currentTable.appendColumn();
            // Entry 0 of extraDimensions is the column count, so this requires at least one extra
            // dimension.
            extraDimensions.set(0, extraDimensions.get(0) + 1);
            updateDimensionField();
        } else if (e.getSource().equals(deleteColumns)) {
            // The selected column count is read before deleteColumns() runs, while the selection
            // still exists.
            extraDimensions.set(0, extraDimensions.get(0) - currentTable.getSelectedColumnCount());
            currentTable.deleteColumns();
            updateDimensionField();
        }
    }

    /**
     * Update the dimension text field that reflects the dimensions of the current
     * array. (Example: 3x15x4).
     */
    private void updateDimensionField() {
        StringBuffer b = new StringBuffer();
        for (int d: extraDimensions) {
            b.append(d + "x");
        }
        // Drops the trailing 'x'; for example [3, 15, 4] gives "3x15x4".
        if (b.length() != 0) {
            b.deleteCharAt(b.length() - 1);
        }
        dimensionField.setText(b.toString());
    }
}
