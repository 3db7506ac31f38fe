/*
 * Declares three calls: initialize with an FBOTexture, addFrame, and finish.
 */
package dorlerel.pinball.capture;

import dorlerel.engine3d.gl.texturing.FBOTexture;

public interface Capture {
  
  void initialize(FBOTexture display);
  
  void addFrame();

  void finish();
  
}
