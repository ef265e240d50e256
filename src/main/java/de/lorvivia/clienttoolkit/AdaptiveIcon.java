/*
 * Icon that picks one of two icons at paint time from the brightness of the host component's
 * button background: the light icon on dark backgrounds and the dark icon otherwise. Its size is
 * the larger of the two in each dimension, so layout doesn't depend on which one is painted.
 */
package de.lorvivia.clienttoolkit;

import de.lorvivia.clienttoolkit.plaf.sion.SionColors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class AdaptiveIcon implements Icon {
  private final Icon lightIcon;
  private final Icon darkIcon;

  public AdaptiveIcon(Icon lightIcon, Icon darkIcon) {
    this.lightIcon = lightIcon;
    this.darkIcon = darkIcon;
  }

  @Override
  public int getIconHeight() {
    return Math.max(lightIcon.getIconHeight(), darkIcon.getIconHeight());
  }

  @Override
  public int getIconWidth() {
    return Math.max(lightIcon.getIconWidth(), darkIcon.getIconWidth());
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    // With no component to inspect, a dark background is assumed, so the light icon is drawn.
    boolean darkBackground = true;
    if (c != null) {
      Color background = SionColors.getButtonBackground(c);
      darkBackground = SionColors.isDark(SionColors.getBrightness(background));
    }
    if (darkBackground) {
      lightIcon.paintIcon(c, g, x, y);
    } else {
      darkIcon.paintIcon(c, g, x, y);
    }
  }
}
