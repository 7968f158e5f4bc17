package controller.savers.migration;

import gui.PDataEditor;

import java.io.IOException;
import java.io.OutputStream;

import model.PData;

/**
 * Interface which migrates PData types to various other file types, offering
 * several alternative migration paths.
 */
public interface Migrator {

	/**
	 * Generate a human readable description of this migration technique
	 * 
	 * @return a human-readable description of the migration technique
	 */
	public String getDescription();

	/**
	 * Get the file extension associated with this type of file, without the
	 * leading dot.
	 * 
	 * @return the file extension
	 */
	public String getExtension();

	/**
	 * True if this migrator knows how to migrate the given data type without any
	 * typecasting issues, false otherwise.
	 * 
	 * @param data the data which needs to be migrated
	 * @return true if migration should be possible
	 */
	public boolean canMigrate(Object data);

	/**
	 * Start a migration of a data object to an output stream.
	 * 
	 * @param data
	 * @param out
	 * @param editor
	 * @throws IOException if there is a problem writing the file
	 */
	public void migrate(PData data, OutputStream out, PDataEditor editor) throws IOException;

}
