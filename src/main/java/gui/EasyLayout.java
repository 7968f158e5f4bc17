package gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.LayoutManager2;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.JLabel;

/**
 * Easy to use layout manager where dimensions are specified statically. Kindof
 * like a grid layout. The components are placed in rows according to the
 * strings that are added as constraints.
 */
public class EasyLayout implements LayoutManager2 {

	private int hgap, vgap;

	// Constraints
	public static final String NEW_ROW = "n", // Start a new row at this
												// component
			HORIZONTAL_FILL = "h", // Expand this component to use all
									// available space
			VERTICAL_FILL = "v", // Expand this component's row to use all
									// available space
			IGNORE_HORIZONTAL_WIDTH = "i"; // Don't include this component in
											// the horizontal width of the layout

	/**
	 * Create a layout manager with the specified gap on all sides
	 * 
	 * @param hgap
	 * @param vgap
	 */
	public EasyLayout(int hgap, int vgap) {
		this.hgap = hgap;
		this.vgap = vgap;
	}

	/**
	 * Create a layout with a gap of 5 on all sides
	 */
	public EasyLayout() {
		this(5, 5);
	}

	// For storing the constraints of each component
	private class ConstrainedComponent {
		Component c;
		boolean horizontalFill, verticalFill, ignoreHorizontalWidth;
	}

	/**
	 * Rows in the order they were added; each row holds its components from left to right.
	 */
	private ArrayList<ArrayList<ConstrainedComponent>> components = new ArrayList<ArrayList<ConstrainedComponent>>();

	@Override
	public void addLayoutComponent(Component comp, Object constraints) {
		if (constraints == null || !(constraints instanceof String))
			constraints = "";
		String s = (String) constraints;

		// Any constraint string that contains "n" starts a new row, and so does the first
		// component added. The flags are matched as substrings, so "nh" sets both.
		if (s.contains(NEW_ROW) || components.size() == 0)
			components.add(new ArrayList<ConstrainedComponent>());

		ArrayList<ConstrainedComponent> row = components.get(components.size() - 1);

		ConstrainedComponent c = new ConstrainedComponent();
		c.c = comp;

		c.horizontalFill = s.contains(HORIZONTAL_FILL);
		c.verticalFill = s.contains(VERTICAL_FILL);
		c.ignoreHorizontalWidth = s.contains(IGNORE_HORIZONTAL_WIDTH);

		row.add(c);
	}

	@Override
	public float getLayoutAlignmentX(Container target) {
		return 0;
	}

	@Override
	public float getLayoutAlignmentY(Container target) {
		return 0;
	}

	@Override
	public void invalidateLayout(Container target) {
	}

	@Override
	public Dimension maximumLayoutSize(Container target) {
		return preferredLayoutSize(target);
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
		// Do nothing
	}

	@Override
	public void layoutContainer(Container parent) {

		int width = parent.getWidth() - 2 * hgap, height = parent.getHeight() - 2 * vgap, vfillPreferred = 0;

		ArrayList<Integer> verticalSizes = new ArrayList<Integer>();
		HashMap<ArrayList<ConstrainedComponent>, Integer> verticalFill = new HashMap<ArrayList<ConstrainedComponent>, Integer>();

		int remainingHeight = height;

		for (ArrayList<ConstrainedComponent> row : components) {
			int rowHeight = 0, hfillPreferred = 0;

			LinkedList<ConstrainedComponent> horizFill = new LinkedList<ConstrainedComponent>();

			// The extra hgap cancels the gap subtracted after the last component, so only the gaps
			// between components are counted.
			int remainingWidth = width + hgap;
			for (ConstrainedComponent c : row) {
				if (!c.horizontalFill) {
					remainingWidth -= preferredSizeHack(c.c).width;
				} else {
					horizFill.add(c);
					hfillPreferred += preferredSizeHack(c.c).width;
				}
				c.c.setSize(preferredSizeHack(c.c));
				if (c.c.getHeight() > rowHeight)
					rowHeight = c.c.getHeight();
				if (c.verticalFill)
					verticalFill.put(row, rowHeight);
				remainingWidth -= hgap;
			}

			if (verticalFill.containsKey(row)) {
				verticalFill.put(row, rowHeight);
				vfillPreferred += rowHeight;
			} else
				remainingHeight -= rowHeight + vgap;
			verticalSizes.add(rowHeight);

			for (ConstrainedComponent c : horizFill) {
				// If every fill component has zero preferred width, this skips a division by zero
				// and gives the component all the remaining width.
				if (c.c.getWidth() == 0 && hfillPreferred == 0)
					c.c.setSize(remainingWidth, c.c.getHeight());
				else
					c.c.setSize(c.c.getWidth() * remainingWidth / hfillPreferred, c.c.getHeight());
			}
		}

		for (int i = 0; i < components.size(); i++) {
			ArrayList<ConstrainedComponent> row = components.get(i);
			if (verticalFill.containsKey(row))
				verticalSizes.set(i, verticalSizes.get(i) * remainingHeight / vfillPreferred);
		}

		int j = 0, xpos = hgap, ypos = vgap;

		for (ArrayList<ConstrainedComponent> row : components) {
			int rowSize = verticalSizes.get(j);
			xpos = hgap;
			for (ConstrainedComponent c : row) {
				int yoffset = baselineHack(c.c, c.c.getWidth(), rowSize);
				// A component with no baseline gets yoffset equal to the row height, so it is
				// placed at the row's top.
				if (yoffset < 0)
					yoffset = rowSize;
				// A component with a baseline is aligned so that its baseline sits at the bottom
				// edge of the row.
				c.c.setLocation(xpos, ypos + rowSize - yoffset);
				if (c.verticalFill)
					c.c.setSize(c.c.getWidth(), rowSize);
				xpos += hgap + c.c.getWidth();
			}
			ypos += rowSize + vgap;
			j++;
		}
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		int x = 0, y = 0;

		for (ArrayList<ConstrainedComponent> row : components) {
			int rowX = 0, rowY = 0;
			for (ConstrainedComponent c : row) {
				// Components marked "i" add no width, but they still count toward the row's height
				// and its gaps.
				rowX += c.ignoreHorizontalWidth ? 0 : preferredSizeHack(c.c).width;
				if (preferredSizeHack(c.c).height > rowY)
					rowY = preferredSizeHack(c.c).height;
			}
			rowX += hgap * (row.size() - 1);
			if (rowX > x)
				x = rowX;
			y += rowY;
		}
		if (components.size() > 0)
			y += vgap * (components.size() - 1);

		return new Dimension(x + 2 * hgap, y + 2 * vgap);
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		for (int row = 0; row < components.size(); row++) {
			ArrayList<ConstrainedComponent> componentRow = components.get(row);
			for (int col = 0; col < componentRow.size(); col++) {
				if (componentRow.get(col).c == comp) {
					componentRow.remove(col);
					// The index is stepped back after a removal so the element that shifted into
					// this slot is still checked.
					col--;
				}
			}
			// Rows left empty are dropped, so the layout never keeps an empty row.
			if (componentRow.size() == 0) {
				components.remove(row);
				row--;
			}
		}
	}

	/**
	 * HACK: Returns the preferred size of a component, checking to ensure it is
	 * nonzero
	 * 
	 * @return The preferred size of the component
	 */
	private Dimension preferredSizeHack(Component c) {
		Dimension d = c.getPreferredSize();
		if (d.height != 0 && d.width != 0)
			return d;

		// Used when a JLabel reports a zero preferred size; this needs the label to already have a
		// Graphics context.
		if (c instanceof JLabel) {
			// A zero preferred size on a JLabel is replaced by its text bounds
			JLabel l = (JLabel) c;
			Rectangle2D r = l.getFont().getStringBounds(l.getText(), ((Graphics2D) l.getGraphics()).getFontRenderContext());
			return new Dimension((int) r.getWidth(), (int) r.getHeight());
		} else
			return d;

	}

	/**
	 * HACK: Return the baseline of a component
	 * 
	 * @return The baseline of the component, or -1 if no baseline
	 */
	private int baselineHack(Component c, int width, int height) {
		if (c instanceof JLabel)
			return c.getBaseline(width, height);
		else
			return -1;
	}

}
