/*
 * Supplies a theme's texts by key and whether the theme is final.
 */
package dorlerel.pinball;

public interface Theme {
  
  public enum Text {
    
    FULL_NAME,
    SIMPLE_NAME,
    UPPER_AREA_NAME;
    
  }
  
  String getText(Text textKey);
  
  boolean isFinal();
  
}
