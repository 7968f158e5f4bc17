/*
 * Callback invoked with no arguments when an editor's data is modified.
 */
package gui.widgets;

public interface ModificationListener {

	public void modified();

}
