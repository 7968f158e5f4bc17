package controller.loaders;

import controller.IOAction;
import controller.StopCallback;

import model.Cassette;
import model.PData;

/**
 * Re-evaluates the data of the selected block and adds the result as a new block.
 */
public class HexLoader implements IOAction {

	private Cassette c;

	@Override
	public boolean isLoadingAction() { return false; }

	@Override
	public boolean canStop() { return false; }

	@Override
	public String[] getMenuPath() {
		return new String[]{ "Evaluate data in tab" };
	}

	@Override
	public void setController(Cassette c, StopCallback s) {
		this.c = c;
	}

	@Override
	public boolean setSource() {
		return true;
	}

	@Override
	public void start() {
		PData selected = c.getSelected();

		// The selected block is encoded in full and decoded again; the result is added as a
		// separate block.
		PData decoded = PData.fromDataBlock(selected.encodeFull());

		c.addBlock(decoded, true);
	}

	@Override
	public void stop() {
		//nothing to stop
	}
}
