/*
 * Plays the whole cassette, or only the selected tab, through the sound output. start opens a 48
 * kHz, 16-bit mono line and lets WaveEncoder stream samples straight into it through
 * PassthroughOutputStream. When encoding returns, start calls stop and then the StopCallback. stop
 * may also come from another thread while start is blocked; the synchronized method and the
 * stopped flag make its work run only once per start.
 */
package controller.savers;

import controller.IOAction;
import controller.StopCallback;
import controller.WaveEncoder;

import gui.CassetteLogger;

import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import model.Cassette;

public class PlaybackSaver implements IOAction
{
  private Cassette c;
  private StopCallback s;
  private boolean isSingle;

  private SourceDataLine line;
  private WaveEncoder enc;

  public PlaybackSaver(boolean isSingle)
  {
    this.isSingle = isSingle;
  }

  @Override
  public boolean isLoadingAction()
  {
    return false;
  }

  @Override
  public boolean canStop()
  {
    return true;
  }

  @Override
  public String[] getMenuPath()
  {
    return new String[] { "Export", "To audio playback" + (this.isSingle ? " (selected tab)" : "") };
  }

  @Override
  public void setController(Cassette c, StopCallback s)
  {
    this.c = c;
    this.s = s;
  }

  @Override
  public boolean setSource()
  {
    return true;
  }

  @Override
  public void start()
  {
    // Cleared at each start, so the next stop shuts the new line down.
    this.stopped = false;
    try
    {
      AudioFormat targetFormat = new AudioFormat(48000.0F, 16, 1, true, false);
      // The line is bound to this format here; open() without arguments then uses it.
      this.line = AudioSystem.getSourceDataLine(targetFormat);
      this.enc = new WaveEncoder(this.c, false);
      this.line.open();
      this.line.start();
      PassthroughOutputStream out = new PassthroughOutputStream(this.line);
      if (this.isSingle)
      {
        this.enc.encodeSelectedTab(out);
      }
      else
      {
        this.enc.encode(out);
      }
      // stop drains the line first, so the end of the recording is still heard before the line
      // closes.
      this.stop();
      this.s.stop();
      CassetteLogger.info("Playback complete");
    }
    catch (Exception e)
    {
      CassetteLogger.warn("Could not play back:\n" + e.getClass().getName() + ": " + e.getMessage());
      // The callback is still notified on failure, so the caller is not left in a playing state.
      this.s.stop();
    }
  }

  /**
   * Adapts the audio line to an OutputStream. SourceDataLine.write blocks until the data fits in
   * the line's buffer, so the encoder is paced by playback speed.
   */
  public class PassthroughOutputStream extends OutputStream
  {
    private SourceDataLine line;

    public PassthroughOutputStream(SourceDataLine line)
    {
      this.line = line;
    }

    @Override
    public void write(int b) throws IOException
    {
      byte[] buf = new byte[1];
      buf[0] = (byte) b;
      this.line.write(buf, 0, 1);
    }

    @Override
    public void write(byte[] b) throws IOException
    {
      this.line.write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
      this.line.write(b, off, len);
    }
  }

  /**
   * Set by the first stop call; later calls return at once instead of stopping the encoder and
   * line again.
   */
  boolean stopped = false;

  @Override
  public synchronized void stop()
  {
    if (this.stopped)
    {
      return;
    }
    this.stopped = true;
    // The encoder is told to stop before the line is drained and closed.
    this.enc.stop();
    this.line.drain();
    this.line.stop();
    this.line.close();
  }
}
