/*
 * Contract each desktop toolbar item meets: adding itself, drag support and how its width is
 * sized.
 */
package de.lorvivia.xtpclient.desktop;

public interface DesktopToolbarComponent {
  public static enum WidthType {
    FILLER, MAX_OF_ALL, OWN_WIDTH
  }

  public void addToToolbar(DesktopToolbar toolbar);

  public boolean isDragable();

  public void attachDndWrapper(DesktopToolbarDnDWrapper dndWrapper);

  public WidthType getWidthType();
}
