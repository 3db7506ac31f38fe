/*
 * Later constants outrank earlier ones, and the controller indexes effects by ordinal.
 */
package dorlerel.pinball.world.objects.scoredisplay;

public enum Priority {
   BACKGROUND,
   BASE,
   BASE_SPECIAL_MODE,
   SCROLLING_TEXT,
   FLASH,
   IMPORTANT,
   SPECIAL_MODE,
   SPECIAL_MODE_FLASH,
   MACHINE
}
