/*
 * Writes the selected block in its native format. "Save" reuses the files the block remembers from
 * getDiskFiles without asking. "Save as", and "Save" on a block with no remembered files, go
 * through the file chooser and store the chosen files on the block, so the next "Save" reuses
 * them. start warns when the extension differs from the block's default and writes with
 * toOutputStream.
 */
package controller.savers;

import controller.FileAction;

import gui.CassetteLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import model.PData;

public class NativeFileSaver extends FileAction
{
  private boolean saveAs = false;

  /**
   * The no-argument constructor builds the "Save as..." variant.
   */
  public NativeFileSaver()
  {
    this(true);
  }

  public NativeFileSaver(boolean saveAs)
  {
    this.saveAs = saveAs;
  }

  @Override
  protected FileFilter[] getFilters()
  {
    return new FileFilter[] {
    /* */new FileNameExtensionFilter("Strings (*.str)", "str"),
    /* */new FileNameExtensionFilter("Arrays (*.arr)", "arr"),
    /* */new FileNameExtensionFilter("Video Memory (*.img)", "img"),
    /* */new FileNameExtensionFilter("Machine Code (*.bin)", "bin"),
    /* */new FileNameExtensionFilter("Binary Format data (*.dat)", "dat"),
    /* */new FileNameExtensionFilter("Raw data (*.raw)", "raw"),
    /* */new FileNameExtensionFilter("BASIC Files (*.bas, *.txt)", "bas", "txt")
    /* */
    };
  }

  @Override
  protected FileFilter getPreferredFilter()
  {
    // Picks the filter that accepts a dummy name with the block's default extension, e.g. "bas"
    // gives "file.bas", which the BASIC filter accepts; null if none does.
    String ext = this.cassette.getSelected().getDefaultExtension();
    for (FileFilter f : this.getFilters())
    {
      if (f.accept(new File("file." + ext)))
      {
        return f;
      }
    }
    return null;
  }

  @Override
  public boolean setSource()
  {
    // Plain Save with remembered files skips the chooser and copies those files into a new source
    // list.
    if (!this.saveAs && this.cassette.getSelected().getDiskFiles() != null)
    {
      this.source = new ArrayList<File>();
      for (File f : this.cassette.getSelected().getDiskFiles())
      {
        this.source.add(f);
      }
      return true;
    }

    if (!super.setSource())
    {
      return false;
    }
    // Remembers the chosen files on the block for later plain Saves.
    this.cassette.getSelected().setDiskFiles(this.source.toArray(new File[0]));
    return true;
  }

  @Override
  public boolean isLoadingAction()
  {
    return false;
  }

  @Override
  public String[] getMenuPath()
  {
    return new String[] { this.saveAs ? "Save as..." : "Save" };
  }

  @Override
  public void start()
  {
    PData data = this.cassette.getSelected();
    for (File f : this.source)
    {
      // Keeps the text after the last dot, in lower case: "Game.BAS" gives "bas". A name without a
      // dot is returned whole, so it usually fails the comparison below.
      String extension = f.getName().replaceFirst("^.*\\.([^.]+)$", "$1").toLowerCase();
      if (!extension.equals(data.getDefaultExtension()))
      {
        // Any answer other than Yes, including closing the dialog, skips this file; YES_OPTION and
        // OK_OPTION share the value 0.
        if (JOptionPane.showConfirmDialog(null,
            "Chosen extension for " + f.getName() + " may be inadequate.\n" + "The default extension for this data format is '" + data.getDefaultExtension() + "'\n" + "Continue anyway?",
            "Inadequate extension", JOptionPane.YES_NO_OPTION) != JOptionPane.OK_OPTION)
        {
          continue;
        }
      }
      try (FileOutputStream out = new FileOutputStream(f))
      {
        data.toOutputStream(out);
        out.close();
        CassetteLogger.info("Saved " + f.getName());
        // The block is marked unmodified only after a write that did not throw.
        data.setModified(false);
      }
      catch (IOException e)
      {
        CassetteLogger.warn("Could not save " + data.getName() + " to " + f.getName() + ":\n" + e.getMessage());
      }
    }
  }
}
