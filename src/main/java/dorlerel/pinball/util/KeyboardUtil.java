package dorlerel.pinball.util;

import java.util.HashSet;
import java.util.Set;

import org.lwjgl.input.Keyboard;

/**
 * Static utility class for buffered reading of keyboard keys and characters.
 */
public final class KeyboardUtil {
   
   /**
    * Keys already reported by checkPress and not yet seen released.
    */
   private static Set<Integer> keysPressed;
   
   private static boolean eventBufferHandled;
   
   private KeyboardUtil() {
   }
   
   static {
      keysPressed = new HashSet<Integer>();
   }
   
   /**
    * This method is used for retrieving a keystroke, i.e. the event when an
    * individual key was first pressed. Returns true only once while a key is
    * being pressed.
    * 
    * @param keyCode
    *    An LWJGL key code.
    * 
    * @return
    *    true if the specified key was just pressed down.
    */
   public static boolean checkPress(int keyCode) {
      boolean ret = false;
      // State changes only for the key being queried, so a key released and pressed again between
      // two calls for it is reported once.
      if (Keyboard.isKeyDown(keyCode)) {
         if (!keysPressed.contains(keyCode)) {
            ret = true;
            keysPressed.add(keyCode);
         }
      }
      else {
         if (keysPressed.contains(keyCode))
            keysPressed.remove(keyCode);
      }
      return ret;
   }
   
   /**
    * Removes all pending keyboard events by emptying the buffer.
    */
   public static void resetBuffer() {
      while (Keyboard.next()) {
         
      }
   }

   /**
    * Returns the next character in the keyboard buffer. Returns '\0' if no
    * character is available.
    * 
    * @return
    *    The next character in the keyboard buffer or '\0' if no character is
    *    available.
    */
   public static char getNextChar() {
      // Marks the buffer as in use, so endFrame leaves the remaining events queued for the next
      // frame.
      eventBufferHandled = true;
      return Keyboard.next() ? Keyboard.getEventCharacter() : '\0';
   }

   /**
    * Called when a new frame is started.
    */
   public static void startFrame() {
      // Reset buffer state
      eventBufferHandled = false;
   }
   
   /**
    * Called when a frame ends, i.e. when all input processing is completed.
    */
   public static void endFrame() {
      // Events nobody read this frame are dropped, so stale typing is not returned later.
      if (!eventBufferHandled) { // Event buffer of this frame was not tampered with
         resetBuffer(); // Remove all unhandled events
      }
   }
   
}
