/*
 * Renders a PImage to PNG by painting the editor's table into an ARGB image the size of the table
 * and encoding that image to the stream; migrate needs an ImageEditor as the editor and throws
 * IllegalArgumentException otherwise.
 */
package controller.savers.migration;

import gui.PDataEditor;
import gui.widgets.ImageEditor;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import model.PData;
import model.PImage;

/**
 * Converts PData objects to a simple PNG displaying the PData as an image.
 */
public class PNGMigrator implements Migrator {

	@Override
	public String getDescription() {
		return "PNG";
	}

	@Override
	public String getExtension() {
		return "png";
	}

	@Override
	public boolean canMigrate(Object data) {
		return data instanceof PImage;
	}

	@Override
	public void migrate(PData data, OutputStream out, PDataEditor editor) throws IOException {
		if (!(data instanceof PImage) || editor == null || (!(editor instanceof ImageEditor)))
			throw new IllegalArgumentException();
		ImageEditor ie = (ImageEditor) editor;
		Dimension d = ie.getTableDimensions();
		BufferedImage bi = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
		ie.paintTable(bi.getGraphics(), false);
		// ImageIO.write does not close out, so the caller keeps ownership of the stream.
		ImageIO.write(bi, "png", out);
	}

}
