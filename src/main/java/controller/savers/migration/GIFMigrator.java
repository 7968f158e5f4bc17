package controller.savers.migration;

import gui.PDataEditor;
import gui.widgets.ImageEditor;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import model.PData;
import model.PImage;

import org.w3c.dom.Node;

/**
 * Converts image data to a looping two-frame animated GIF, painting the image
 * editor's table once in each of its two display modes.
 */
public class GIFMigrator implements Migrator {

	@Override
	public String getDescription() {
		return "Animated GIF";
	}

	@Override
	public String getExtension() {
		return "gif";
	}

	@Override
	public boolean canMigrate(Object data) {
		return data instanceof PImage;
	}

	@Override
	public void migrate(PData data, OutputStream out, PDataEditor editor) throws IOException {
		// An ImageEditor is required because the frames are painted from its table, not from the
		// PImage itself.
		if (!(data instanceof PImage) || editor == null || (!(editor instanceof ImageEditor)))
			throw new IllegalArgumentException("Internal error, try again");
		ImageEditor ie = (ImageEditor) editor;

		// We have a PImage and an ImageEditor
		Iterator<ImageWriter> gifWriters = ImageIO.getImageWritersByFormatName("gif");
		// ImageIO may have no GIF writer registered; failing here means nothing has been written
		// to the stream yet.
		if (!gifWriters.hasNext())
			throw new UnsupportedOperationException();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);

		ImageWriter gifWriter = gifWriters.next();
		Dimension d = ie.getTableDimensions();
		// An indexed-colour image is used because GIF frames are palette based.
		BufferedImage bi = new BufferedImage(d.width, d.height, BufferedImage.TYPE_BYTE_INDEXED);

		// Set up the GIF writer
		gifWriter.setOutput(ios);
		gifWriter.prepareWriteSequence(null);
		// Both frames share this one metadata object, so the delay and loop settings apply to each
		// frame.
		IIOMetadata metadata = gifWriter.getDefaultImageMetadata(new ImageTypeSpecifier(bi), null);

		Node node = metadata.getAsTree(metadata.getNativeMetadataFormatName());

		// Make the "graphic control" node (frame delay and disposal)
		IIOMetadataNode gcNode = new IIOMetadataNode("GraphicControlExtension");
		gcNode.setAttribute("disposalMethod", "none");
		gcNode.setAttribute("userInputFlag", "FALSE");
		gcNode.setAttribute("transparentColorFlag", "FALSE");
		// delayTime is in hundredths of a second, so 100 shows each frame for one second.
		gcNode.setAttribute("delayTime", "100");
		gcNode.setAttribute("transparentColorIndex", "0");
		node.appendChild(gcNode);

		// Also make an application extensions node (loop mode)
		IIOMetadataNode aesNode = new IIOMetadataNode("ApplicationExtensions");
		IIOMetadataNode aeNode = new IIOMetadataNode("ApplicationExtension");
		aeNode.setAttribute("applicationID", "NETSCAPE");
		aeNode.setAttribute("authenticationCode", "2.0");
		// In this three-byte loop block the first byte is 1 and the loop count in the next two
		// bytes is 0, which means loop forever.
		byte[] appData = new byte[3];
		appData[0] = 0x01;
		aeNode.setUserObject(appData);
		aesNode.appendChild(aeNode);
		node.appendChild(aesNode);

		// Save the new metadata namespace back into the metadata
		metadata.setFromTree(metadata.getNativeMetadataFormatName(), node);

		// The same image is repainted for the second frame; frame 1 uses display mode false and
		// frame 2 mode true.
		ie.paintTable(bi.getGraphics(), false);
		gifWriter.writeToSequence(new IIOImage(bi, null, metadata), null);

		ie.paintTable(bi.getGraphics(), true);
		gifWriter.writeToSequence(new IIOImage(bi, null, metadata), null);

		// The sequence must be ended before flushing, or the GIF trailer is never written.
		gifWriter.endWriteSequence();
		ios.flush();
		// Releases the image stream's cache and the writer; the caller closes out itself.
		ios.close();
		gifWriter.dispose();

	}

}
