/*
 * Renders the whole cassette, or only its selected tab, to an audio file for each chosen path.
 * WaveEncoder writes samples into a memory buffer. That buffer is wrapped as a 48 kHz, 16-bit,
 * mono, signed little-endian stream, and AudioSystem writes it as WAVE, or as FLAC when the name
 * ends in ".flac". If one file fails, the error is logged and the loop goes on.
 */
package controller.savers;

import controller.FileAction;
import controller.WaveEncoder;

import gui.CassetteLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jflac.sound.spi.FlacFileFormatType;

public class AudioFileSaver extends FileAction
{
  /**
   * When true only the selected tab is encoded, and the menu label says so.
   */
  private boolean isSingle;

  public AudioFileSaver(boolean isSingle)
  {
    this.isSingle = isSingle;
  }

  @Override
  protected FileFilter[] getFilters()
  {
    return new FileFilter[] {
    /* */new FileNameExtensionFilter("Audio files (*.wav)", "wav")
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
    return new String[] { "Export", "Audio file" + (this.isSingle ? " (selected tab)" : "") };
  }

  @Override
  public void start()
  {
    // The encoder's bytes are read in this format without conversion: 48000 frames per second,
    // each one 2 bytes.
    AudioFormat targetFormat = new AudioFormat(48000.0F, 16, 1, true, false);
    for (File f : this.source)
    {
      WaveEncoder e = new WaveEncoder(this.cassette, false);
      AudioFileFormat.Type type;
      // The check ignores case, so "tape.FLAC" is also written as FLAC.
      if (f.getName().toLowerCase().endsWith(".flac"))
      {
        type = FlacFileFormatType.FLAC;
      }
      else
      {
        type = AudioFileFormat.Type.WAVE;
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream(16384);
      try
      {
        if (this.isSingle)
        {
          e.encodeSelectedTab(out);
          out.close();
        }
        else
        {
          e.encode(out);
          out.close();
        }
        // A length of -1 leaves the frame count unspecified, so the stream is read until the
        // buffered bytes run out.
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(out.toByteArray()), targetFormat, -1);
        AudioSystem.write(in, type, f);
        CassetteLogger.info("Saved " + f.getName());
      }
      catch (Exception ex)
      {
        CassetteLogger.warn("Could not save to " + f.getName() + ":\n" + ex.getMessage());
        ex.printStackTrace();
      }
    }
  }
}
