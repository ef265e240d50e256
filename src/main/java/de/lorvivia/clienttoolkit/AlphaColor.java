/*
 * Color subclass whose three constructors all keep the alpha channel, including an int's top byte.
 */
package de.lorvivia.clienttoolkit;

import java.awt.Color;

public class AlphaColor extends Color {
  public AlphaColor(Color color) {
    super(color.getRGB(), true);
  }

  public AlphaColor(int srgb) {
    super(srgb, true);
  }

  public AlphaColor(int r, int g, int b, int alpha) {
    super(r, g, b, alpha);
  }
}
