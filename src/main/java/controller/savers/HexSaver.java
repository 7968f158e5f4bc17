/*
 * Copies the selected block into a new raw-data block, keeping its name and address, and adds the
 * copy to the cassette. The copy's contents are the bytes from encodeFull, decoded as raw data.
 * The action needs no source and cannot be stopped.
 */
package controller.savers;

import controller.IOAction;
import controller.StopCallback;

import model.Cassette;
import model.PData;
import model.PRawData;

public class HexSaver implements IOAction
{
  private Cassette c;

  @Override
  public boolean isLoadingAction()
  {
    return false;
  }

  @Override
  public boolean canStop()
  {
    return false;
  }

  @Override
  public String[] getMenuPath()
  {
    return new String[] { "Convert tab to binary" };
  }

  @Override
  public void setController(Cassette c, StopCallback s)
  {
    this.c = c;
  }

  @Override
  public boolean setSource()
  {
    // Nothing to choose; the action works on the selected block.
    return true;
  }

  @Override
  public void start()
  {
    PData d = this.c.getSelected();
    PRawData rawData = new PRawData();
    rawData.setName(d.getName());
    rawData.setAddress(d.getAddress());
    // The raw block receives the selected block's full encoded bytes as its contents.
    rawData.decode(d.encodeFull());
    this.c.addBlock(rawData, true);
  }

  @Override
  public void stop()
  {
    // not supported
  }
}
