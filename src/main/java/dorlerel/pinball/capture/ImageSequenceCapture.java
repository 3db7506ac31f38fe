package dorlerel.pinball.capture;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import dorlerel.engine3d.gl.texturing.FBOTexture;

/**
 * Saves every frame of the capture target as a numbered PNG image (frame_000000.png, ...) in a
 * directory.
 */
public class ImageSequenceCapture implements Capture {

  private final File directory;
  private FBOTexture display;
  private int frameCount;
  private boolean finished;

  public ImageSequenceCapture(File directory) {
    this.directory = directory;
  }

  @Override
  public void initialize(FBOTexture display) {
    this.display = display;
    directory.mkdirs();
  }

  /**
   * Frames that come after finish() are not saved.
   */
  @Override
  public void addFrame() {
    if (finished) {
      return;
    }
    File file = new File(directory, String.format("frame_%06d.png", frameCount++));
    try {
      ImageIO.write(display.captureImage(), "png", file);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void finish() {
    finished = true;
  }

}
