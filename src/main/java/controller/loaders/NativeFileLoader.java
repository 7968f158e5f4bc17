/*
 * Turns each chosen file into a data block: the file name and a stream of its contents go to
 * PData.fromNative, the file is recorded on the result, and the block is added to the cassette.
 * Files are handled one at a time, and a failing file is logged without stopping the rest.
 */
package controller.loaders;

import controller.FileAction;

import gui.CassetteLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import model.PData;

/**
 * Class implementing a file chooser for binary BASIC, string, array, video memory, machine code and generic data files
 */
public class NativeFileLoader extends FileAction {

	@Override
	protected FileFilter[] getFilters() {
		return new FileFilter[]{
				new FileNameExtensionFilter("Strings (*.str)", "str"),
				new FileNameExtensionFilter("Arrays (*.arr)", "arr"),
				new FileNameExtensionFilter("Video Memory (*.img)", "img"),
				new FileNameExtensionFilter("Machine Code (*.bin)", "bin"),
				new FileNameExtensionFilter("Binary Format data (*.dat)", "dat"),
				new FileNameExtensionFilter("BASIC Files (*.bas, *.txt)", "bas", "txt")
			};
	}

	@Override
	public boolean isLoadingAction() { return true; }

	@Override
	public String[] getMenuPath() {
		return new String[]{ "Open" };
	}

	@Override
	public void start() {
		for(File file : source) {
			try {
				PData data = PData.fromNative(file.getName(), new FileInputStream(file));
				// Links the block to the file it was read from.
				data.setDiskFiles(new File[]{ file });

				cassette.addBlock(data, true);
				CassetteLogger.info("Loaded " + file.getName());
			} catch(IOException e) {
				CassetteLogger.warn("Error while loading " + file.getName() + ":\n" + e.getClass().getName() + ": " + e.getMessage());
			}
		}
	}
}
