/*
 * Declares one callback, sync(), taking and returning nothing.
 */
package gui.widgets;

public interface WidgetSyncListener {
	public void sync();
}
