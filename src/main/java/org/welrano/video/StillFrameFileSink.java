package org.welrano.video;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.welrano.io.MIME;

/**
 * Writes still frames to a file, using the file's content type for the stream.
 */
public class StillFrameFileSink extends StillFrameStreamSink
{
  protected File file;

  public void setFile(File file) throws FileNotFoundException
  {
    this.file = file;
    // The content type comes from the file, so the file's name selects the stream format.
    setStream(new FileOutputStream(file), MIME.getContentTypeFor(file));
  }
}
