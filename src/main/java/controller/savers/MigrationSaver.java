/*
 * Exports the selected block to another format through Migrator objects: two CSV variants, PNG and
 * GIF. Each migrator is paired with a file filter built from its description and extension.
 * getFilters offers only the filters whose migrator can handle the selected block. start finds the
 * migrator whose filter the user picked and has it write each chosen file, also passing the main
 * panel's editor tab for the selected index.
 */
package controller.savers;

import controller.FileAction;
import controller.savers.migration.CSVMigrator;
import controller.savers.migration.GIFMigrator;
import controller.savers.migration.Migrator;
import controller.savers.migration.PNGMigrator;

import gui.CassetteLogger;
import gui.MainPanel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import model.PData;

public class MigrationSaver extends FileAction
{
  /**
   * Keyed by migrator; the filter objects stored here are the ones the chooser offers and the ones
   * start compares against.
   */
  private HashMap<Migrator, FileNameExtensionFilter> registeredFilters = new HashMap<Migrator, FileNameExtensionFilter>();
  private MainPanel p;

  public MigrationSaver(MainPanel p)
  {
    this.registerFilter(new CSVMigrator(false));
    this.registerFilter(new CSVMigrator(true));
    this.registerFilter(new PNGMigrator());
    this.registerFilter(new GIFMigrator());
    this.p = p;
  }

  private void registerFilter(Migrator m)
  {
    this.registeredFilters.put(m, new FileNameExtensionFilter(m.getDescription(), m.getExtension()));
  }

  @Override
  protected FileFilter[] getFilters()
  {
    PData d = this.cassette.getSelected();
    ArrayList<FileFilter> filters = new ArrayList<FileFilter>();
    for (Migrator m : this.registeredFilters.keySet())
    {
      if (m.canMigrate(d))
      {
        filters.add(this.registeredFilters.get(m));
      }
    }
    // With no suitable migrator this returns null rather than an empty array.
    if (filters.size() == 0)
    {
      return null;
    }
    return filters.toArray(new FileFilter[0]);
  }

  /**
   * True only for a non-null block that at least one registered migrator can handle, the same test
   * getFilters applies.
   */
  public boolean accept(PData d)
  {
    if (d == null)
    {
      return false;
    }
    for (Migrator m : this.registeredFilters.keySet())
    {
      if (m.canMigrate(d))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public String[] getMenuPath()
  {
    return new String[] { "Migrate selected tab" };
  }

  @Override
  public boolean isLoadingAction()
  {
    return false;
  }

  @Override
  public void start()
  {
    for (File f : this.source)
    {
      // The check runs inside the file loop but returns, so an unknown filter stops the action
      // before any file is written.
      if (!this.registeredFilters.containsValue(this.selectedFilter))
      {
        CassetteLogger.warn("Could not migrate to unknown format!");
        return;
      }
      for (Migrator m : this.registeredFilters.keySet())
      {
        // Compares by reference: only the migrator whose own stored filter was selected writes the
        // file.
        if (this.registeredFilters.get(m) != this.selectedFilter)
        {
          continue;
        }
        try (FileOutputStream fo = new FileOutputStream(f))
        {
          // The migrator writes the selected block into the open file stream, using the editor tab
          // at the selected index.
          m.migrate(this.cassette.getSelected(), fo, this.p.getEditorTab(this.cassette.getSelectedIndex()));
          fo.close();
          CassetteLogger.info("Migrated to " + m.getDescription() + ": " + f.getName());
        }
        catch (Exception e)
        {
          e.printStackTrace();
          CassetteLogger.warn("Could not migrate " + f.getName() + " (" + m.getDescription() + "):\n " + e.getClass().getName() + ": " + e.getMessage());
        }
      }
    }
  }
}
