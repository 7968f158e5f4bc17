/*
 * Imports every entry of each chosen zip archive as a block on the cassette. start walks the files
 * in source and passes each entry's name and stream to PData.fromNative to build a block. It logs
 * each entry and each archive. An IOException ends only the current archive, and later archives
 * are still read.
 */
package controller.loaders;

import controller.FileAction;

import gui.CassetteLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import model.PData;

public class ZipFileLoader extends FileAction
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
    return true;
  }

  @Override
  public String[] getMenuPath()
  {
    return new String[] { "Import", "Zip Archive" };
  }

  @Override
  public void start()
  {
    for (File f : this.source)
    {
      // try-with-resources closes the archive whether reading succeeds or fails.
      try (ZipFile zf = new ZipFile(f))
      {
        Enumeration<? extends ZipEntry> entries = zf.entries();
        while (entries.hasMoreElements())
        {
          ZipEntry e = entries.nextElement();
          InputStream zinput = zf.getInputStream(e);
          this.cassette.addBlock(PData.fromNative(e.getName(), zinput), true);
          CassetteLogger.debug("Loaded " + e.getName() + " from " + f.getName());
        }
        CassetteLogger.info("Loaded " + f.getName());
      }
      catch (IOException e)
      {
        CassetteLogger
            .warn("Error while loading " + f.getName() + ":\n" + e.getClass().getName() + ": " + e.getMessage());
      }
    }
  }
}
