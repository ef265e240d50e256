/*
 * Tab component that draws its tab's title itself, with the font and colour depending on whether
 * its tab is selected. getPreferredSize measures every tab's title in both states and forces one
 * common size onto all tab components, so tabs keep their size when the selection moves. Fonts,
 * colours and insets are read from UIManager once, at construction.
 */
package de.lorvivia.clienttoolkit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class CDTabbedPaneTabRenderer extends JComponent {
  private final JTabbedPane tabs;
  private final int tabIndex;
  private Insets tabInsets;
  private Font selectedFont;
  private Font unselectedFont;
  private Color selectedForeground;
  private Color unselectedForeground;

  public CDTabbedPaneTabRenderer(JTabbedPane tabs, int tabIndex) {
    this.tabs = tabs;
    this.tabIndex = tabIndex;

    // Missing UIManager values fall back: zero insets, and the selected font and colour default to
    // the unselected ones.
    tabInsets = UIManager.getInsets("CDTabbedPaneTabRenderer.tabInsets");
    if (tabInsets == null) {
      tabInsets = new Insets(0, 0, 0, 0);
    }

    unselectedFont = UIManager.getFont("CDTabbedPaneTabRenderer.unselectedFont");
    selectedFont = UIManager.getFont("CDTabbedPaneTabRenderer.selectedFont");
    if (selectedFont == null) {
      selectedFont = unselectedFont;
    }

    unselectedForeground = UIManager.getColor("TabbedPane.foreground");
    selectedForeground = UIManager.getColor("TabbedPane.selectedForeground");
    if (selectedForeground == null) {
      selectedForeground = unselectedForeground;
    }
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);

    // color for this tab
    Color fg = tabs.getSelectedIndex() == tabIndex ? selectedForeground : unselectedForeground;

    if (fg != null) {
      g.setColor(fg);
    }

    // The baseline is the top inset plus the font ascent; for example, inset 2 and ascent 12 draw
    // the title at y 14.
    FontMetrics metrics = getFontMetrics(getFont());
    g.drawString(tabs.getTitleAt(tabIndex), tabInsets.left, tabInsets.top + metrics.getAscent());
  }

  @Override
  public Dimension getPreferredSize() {
    // compute max size of all tabs
    Dimension size = new Dimension();
    for (int i = 0; i < tabs.getTabCount(); i++) {
      // Every tab component in the pane must be a CDTabbedPaneTabRenderer, or this cast throws.
      CDTabbedPaneTabRenderer renderer = (CDTabbedPaneTabRenderer) tabs.getTabComponentAt(i);

      // Both states are measured, so the common width fits whichever tab is selected.
      Dimension unselectedSize = renderer.computeTitleSize(false);
      Dimension selectedSize = renderer.computeTitleSize(true);
      size.width = Math.max(unselectedSize.width, size.width);
      size.width = Math.max(selectedSize.width, size.width);
      size.height = Math.max(unselectedSize.height, size.height);
      size.height = Math.max(selectedSize.height, size.height);
    }

    // update preferred size of all tabs
    for (int i = 0; i < tabs.getTabCount(); i++) {
      // Pinning the preferred, minimum and maximum sizes holds every tab at this common size; any
      // renderer's call produces the same result.
      Component c = tabs.getTabComponentAt(i);
      c.setPreferredSize(size);
      c.setMaximumSize(size);
      c.setMinimumSize(size);
    }

    return size;
  }

  @Override
  public Font getFont() {
    return getFont(tabs.getSelectedIndex() == tabIndex);
  }

  public Font getFont(boolean selected) {
    Font font = selected ? selectedFont : unselectedFont;
    // With no font from UIManager, the inherited component font is used.
    return font != null ? font : super.getFont();
  }

  public Dimension computeTitleSize(boolean selected) {
    Dimension size = new Dimension();

    Font font = getFont(selected);
    if (font != null) {
      FontMetrics metrics = getFontMetrics(font);
      // Title width plus horizontal insets; for example, text 40 wide with insets 4 and 6 gives
      // 50. A null font leaves the size at 0 by 0.
      size.width = SwingUtilities.computeStringWidth(metrics, tabs.getTitleAt(tabIndex)) + tabInsets.left + tabInsets.right;
      size.height = metrics.getHeight() + tabInsets.top + tabInsets.bottom;
    }

    return size;
  }
}
