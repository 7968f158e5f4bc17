/*
 * Writes every block of the cassette into each chosen zip archive, one entry per block, holding
 * the block's native output. Entries are named name.extension, and a repeated name gets a counter:
 * two blocks "A" with extension "bas" become "A.bas" and "A.1.bas". On an IOException the warning
 * names the block being written, or "ZIP header" if no block was reached.
 */
package controller.savers;

import controller.FileAction;

import gui.CassetteLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import model.PData;

public class ZipFileSaver extends FileAction
{
  @Override
  protected FileFilter[] getFilters()
  {
    return new FileFilter[] {
    /* */new FileNameExtensionFilter("Zip files (*.zip)", "zip")
    /* */
    };
  }

  @Override
  public boolean isLoadingAction()
  {
    return false;
  }

  @Override
  public String[] getMenuPath()
  {
    return new String[] { "Export", "Zip Archive" };
  }

  @Override
  public void start()
  {
    String currentData = "ZIP header";
    // Records entry names already used, so each new entry name differs from the earlier ones.
    HashSet<String> usedNames = new HashSet<String>();
    for (File f : this.source)
    {
      try (ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(f)))
      {
        for (PData d : this.cassette)
        {
          currentData = d.getName();
          String currentName = d.getName() + "." + d.getDefaultExtension();
          int i = 0;
          // Counts up from 1 until a free name is found: with "A.bas" and "A.1.bas" taken, the
          // next block "A" becomes "A.2.bas".
          while (usedNames.contains(currentName))
          {
            i++;
            currentName = d.getName() + "." + i + "." + d.getDefaultExtension();
          }
          usedNames.add(currentName);
          zo.putNextEntry(new ZipEntry(currentName));
          d.toOutputStream(zo);
          // Finishes this entry before the next putNextEntry starts another.
          zo.closeEntry();
          CassetteLogger.debug("Saved " + currentName + " to " + f.getName());
        }
        zo.close();
        CassetteLogger.info("Saved " + f.getName());
      }
      catch (IOException e)
      {
        CassetteLogger.warn("Could not save " + currentData + " to " + f.getName() + ":\n" + e.getMessage());
      }
    }
  }
}
