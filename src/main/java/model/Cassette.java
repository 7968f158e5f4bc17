/*
 * Keeps an ordered list of PData blocks, a selected index and an OptionStore. addBlock appends a
 * block and, when dispatch is true, passes it to each registered listener in registration order.
 * getSelected returns null on an empty list, otherwise the block at the index stored by
 * setSelected.
 */
package model;

import controller.OptionStore;

import java.util.ArrayList;
import java.util.LinkedList;

public class Cassette extends ArrayList<PData> {
	private static final long serialVersionUID = 7505209620132021930L;
	private LinkedList<CassetteListener> listeners = new LinkedList<CassetteListener>();
	private int index;
	private OptionStore options;

	public void addListener(CassetteListener listener) {
		listeners.add(listener);
	}
	public void removeListener(CassetteListener listener) {
		listeners.remove(listener);
	}
	public synchronized void addBlock(PData data, boolean dispatch) {
		add(data);
		if (dispatch) {
			for (CassetteListener listener : listeners) {
				listener.blockAdded(data);
			}
		}
	}
	public void setSelected(int index) {
		this.index = index;
	}
	public PData getSelected() {
		if (size() == 0) return null;
		return get(index);
	}
	public int getSelectedIndex() {
		return index;
	}
	public void setOptions(OptionStore options) {
		this.options = options;
	}
	public OptionStore getOptions() {
		return options;
	}
}
