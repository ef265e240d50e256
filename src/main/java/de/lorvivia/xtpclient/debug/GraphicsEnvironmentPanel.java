/*
 * Shows a browsable snapshot of the local AWT graphics setup as a tree on the left and a read-only
 * HTML pane in the centre. rebuildTree walks the graphics environment, each screen device, and
 * each device's display modes and graphics configurations. It builds one tree node per item, whose
 * hidden user object is an HTML table of properties and whose displayed label is a short title.
 * Selecting a node copies that node's HTML into the pane. The tree stays a single placeholder node
 * until Refresh calls rebuildTree, which swaps in a whole new root through the shared tree model.
 */
package de.lorvivia.xtpclient.debug;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.xtpclient.XTPEnvironment;

import java.awt.BorderLayout;
import java.awt.BufferCapabilities;
import java.awt.DisplayMode;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.color.ColorSpace;
import java.awt.event.ActionEvent;
import java.awt.image.ColorModel;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class GraphicsEnvironmentPanel extends JPanel
{
  /**
   * Kept as a field so rebuildTree can replace the root after construction; the JTree observes
   * this model and redraws when setRoot fires.
   */
  private DefaultTreeModel treeModel;

  public GraphicsEnvironmentPanel(XTPEnvironment environment)
  {
    super();

    setLayout(new BorderLayout());

    // Placeholder root shown until the first refresh; nothing is read from the graphics
    // environment at construction time.
    DefaultMutableTreeNode root = new DefaultMutableTreeNode("Refresh Me");
    treeModel = new DefaultTreeModel(root);
    final JTree tree = new JTree(treeModel);
    add(new JScrollPane(tree), BorderLayout.WEST);
    final JEditorPane textArea = new JEditorPane();
    textArea.setEditable(false);
    // The HTML content type makes the tables built by addProp render as rows and cells instead of
    // raw tags.
    textArea.setContentType("text/html");

    JScrollPane textAreaScrollPane = new JScrollPane(textArea);
    add(textAreaScrollPane, BorderLayout.CENTER);

    // Only calls the toolkit helper and does not rebuild the tree, so Refresh has to be pressed
    // afterwards to see any change in the tree.
    final Action resetHackAction = new AbstractAction("Reset Hack")
    {
      public void actionPerformed(ActionEvent event)
      {
        Util.displayChangedHack();
      }
    };
    Action refreshAction = new AbstractAction("Refresh")
    {
      public void actionPerformed(ActionEvent event)
      {
        // Revalidating after the rebuild lets the scroll pane re-measure the tree, whose preferred
        // width can change with the new titles.
        rebuildTree();
        revalidate();
      }
    };

    tree.addTreeSelectionListener(new TreeSelectionListener()
    {
      public void valueChanged(TreeSelectionEvent evt)
      {
        TreePath selectionPath = tree.getSelectionPath();
        // A null path means nothing is selected, so the pane is emptied instead of keeping the
        // previous node's text.
        if (selectionPath == null)
        {
          textArea.setText("");
          return;
        }
        // Every node here is a DefaultMutableTreeNode, either the placeholder or one from
        // makeNode, so the cast holds. The user object is the HTML (or the placeholder string),
        // not the displayed title.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectionPath.getLastPathComponent();
        Object userObject = node.getUserObject();
        textArea.setText(userObject.toString());
      }
    });

    // GridLayout places the two buttons in add order in one row with 2-pixel gaps; the
    // BorderLayout constraints passed below do not position them.
    JPanel buttonPanel = new JPanel(new GridLayout(1,2,2,2));
    buttonPanel.add(new JButton(resetHackAction), BorderLayout.WEST);
    buttonPanel.add(new JButton(refreshAction), BorderLayout.EAST);
    add(buttonPanel, BorderLayout.SOUTH);
  }

  /**
   * The user object carries the HTML shown in the pane, while overriding toString makes the tree
   * label show the title instead, since the tree renders a node through its toString. Passing ""
   * gives a grouping node whose pane stays empty.
   */
  private DefaultMutableTreeNode makeNode(final String title, String html)
  {
    return new DefaultMutableTreeNode(html)
    {
      public String toString()
      {
        return title;
      }
    };
  }

  private void addProp(StringBuilder html, String text, boolean value)
  {
    addProp(html, text, Boolean.valueOf(value));
  }

  private void addProp(StringBuilder html, String text, int value)
  {
    addProp(html, text, Integer.valueOf(value));
  }

  /**
   * Appends one two-cell table row "label: value". The value goes through
   * StringBuilder.append(Object), so its toString is used and null prints as "null". The boolean
   * and int overloads box their value and forward here.
   */
  private void addProp(StringBuilder html, String text, Object value)
  {
    html.append("<tr><td>");
    html.append(text);
    html.append(":</td><td>");
    html.append(value);
    html.append("</td></tr>");
  }

  /**
   * Wraps the title in html and b tags so Swing's label rendering draws it bold. It is used to
   * mark the default device, the current display mode and the default configuration. Example:
   * makeTitle("GC 42", true) returns "<html><b>GC 42</b></html>".
   */
  private String makeTitle(String title, boolean embolden)
  {
    if (embolden)
    {
      return "<html><b>" + title + "</b></html>";
    }
    else
    {
      return title;
    }
  }

  /**
   * Builds a fresh node tree on each call instead of editing the old one, then installs it with a
   * single setRoot at the end, so the visible tree is replaced in one step. It is called from the
   * Refresh action on the Swing event thread.
   */
  public void rebuildTree()
  {
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    StringBuilder html = new StringBuilder("<html><table>");
    addProp(html, "Center Point", ge.getCenterPoint());
    addProp(html, "Maximum Window Bounds", ge.getMaximumWindowBounds());
    // Arrays.toString flattens the font family array into one bracketed, comma-separated string.
    addProp(html, "Available Font Family Names", Arrays.toString(ge.getAvailableFontFamilyNames()));
    addProp(html, "Headless", ge.isHeadlessInstance());
    addProp(html, "toString()", ge);
    html.append("</table></html>");

    DefaultMutableTreeNode root = makeNode("Local GraphicsEnvironment", html.toString());

    for (GraphicsDevice gd: ge.getScreenDevices())
    {
      // Devices are compared by identity with the default device to decide which device title is
      // bold.
      boolean gdIsDefault = (gd == ge.getDefaultScreenDevice());
      html = new StringBuilder("<html><table>");
      // Identity hash codes serve as the short label for devices and configurations. The same
      // number appears in the node title, so pane and tree can be matched.
      addProp(html, "Identity HashCode", System.identityHashCode(gd));
      addProp(html, "Default Screen Device", (gd == ge.getDefaultScreenDevice()));
      addProp(html, "Available accelerated memory", gd.getAvailableAcceleratedMemory());
      addProp(html, "ID string", gd.getIDstring());
      addProp(html, "Type", gd.getType());
      addProp(html, "Display Change Supported", gd.isDisplayChangeSupported());
      addProp(html, "Full Screen Supported", gd.isFullScreenSupported());
      addProp(html, "toString()", gd.toString());
      html.append("</table></html>");

      DefaultMutableTreeNode deviceNode = makeNode(makeTitle("Graphics Device " + System.identityHashCode(gd), gdIsDefault), html.toString());
      root.add(deviceNode);

      // Grouping node with empty HTML; selecting it clears the pane.
      DefaultMutableTreeNode displayModesNode = makeNode("Display Modes", "");
      deviceNode.add(displayModesNode);
      for (DisplayMode displayMode: gd.getDisplayModes())
      {
        // DisplayMode.equals compares width, height, bit depth and refresh rate rather than
        // identity, so the current mode is found by value.
        boolean isCurrent = displayMode.equals(gd.getDisplayMode());
        html = new StringBuilder("<html><table>");
        addProp(html, "Current", isCurrent);
        addProp(html, "Bit Depth", displayMode.getBitDepth());
        addProp(html, "Height", displayMode.getHeight());
        addProp(html, "Refresh Rate", displayMode.getRefreshRate());
        addProp(html, "Width", displayMode.getWidth());
        addProp(html, "toString()", displayMode);
        html.append("</table></html>");

        // The title reads width x height x depth @ rate; for example, a 1920 by 1080 mode at 32
        // bits and 60 Hz gives "1920x1080x32@60".
        String title = displayMode.getWidth() + "x" + displayMode.getHeight() + "x" + displayMode.getBitDepth() + "@" + displayMode.getRefreshRate();
        displayModesNode.add(makeNode(makeTitle(title, isCurrent), html.toString()));
      }

      DefaultMutableTreeNode graphicsConfigurationsNode = makeNode("Graphics Configurations", "");
      deviceNode.add(graphicsConfigurationsNode);
      for (GraphicsConfiguration gc: gd.getConfigurations())
      {
        // Unlike display modes, configurations are matched to the default by identity.
        boolean isDefault = (gc == gd.getDefaultConfiguration());
        html = new StringBuilder("<html><table>");
        addProp(html, "Identity HashCode", System.identityHashCode(gc));
        addProp(html, "Default", isDefault);
        addProp(html, "Bounds", gc.getBounds());
        addProp(html, "Default Transform", gc.getDefaultTransform());
        addProp(html, "Image Capabilities: Accelerated", gc.getImageCapabilities().isAccelerated());
        addProp(html, "Image Capabilities: True Volatile", gc.getImageCapabilities().isTrueVolatile());
        addProp(html, "Normalizing Transform", gc.getNormalizingTransform());
        addProp(html, "Screen Insets", toolkit.getScreenInsets(gc));
        addProp(html, "toString()", gc);

        BufferCapabilities bufferCapabilities = gc.getBufferCapabilities();
        // A header row spanning both columns splits the single table into sections. The buffer,
        // colour model and colour space sections follow the configuration's own properties.
        html.append("<tr><th colspan=\"2\">Buffer Capabilities</th></tr>");
        addProp(html, "Flip Contents", bufferCapabilities.getFlipContents());
        addProp(html, "Full Screen Required", bufferCapabilities.isFullScreenRequired());
        addProp(html, "Multi Buffer Available", bufferCapabilities.isMultiBufferAvailable());
        addProp(html, "Page Flipping", bufferCapabilities.isPageFlipping());
        addProp(html, "Back Buffer Capabilities: Accelerated", bufferCapabilities.getBackBufferCapabilities().isAccelerated());
        addProp(html, "Back Buffer Capabilities: True Volatile", bufferCapabilities.getBackBufferCapabilities().isTrueVolatile());
        addProp(html, "Front Buffer Capabilities: Accelerated", bufferCapabilities.getFrontBufferCapabilities().isAccelerated());
        addProp(html, "Front Buffer Capabilities: True Volatile", bufferCapabilities.getFrontBufferCapabilities().isTrueVolatile());
        addProp(html, "toString()", bufferCapabilities);

        ColorModel colorModel = gc.getColorModel();
        html.append("<tr><th colspan=\"2\">Color Model</th></tr>");
        addProp(html, "Component Size", Arrays.toString(colorModel.getComponentSize()));
        addProp(html, "Num Color Components", colorModel.getNumColorComponents());
        addProp(html, "Num Components", colorModel.getNumComponents());
        addProp(html, "Pixel Size", colorModel.getPixelSize());
        addProp(html, "Transfer Type", colorModel.getTransferType());
        addProp(html, "Transparancy", colorModel.getTransparency());
        addProp(html, "Alpha Premultiplied", colorModel.isAlphaPremultiplied());
        addProp(html, "toString()", colorModel);

        ColorSpace space = colorModel.getColorSpace();
        html.append("<tr><th colspan=\"2\">Color Space</th></tr>");
        addProp(html, "Num Components", space.getNumComponents());
        addProp(html, "Type", space.getType());
        addProp(html, "toString()", space);
        // Adds one row per colour-space component with its name and value range; for example, a
        // three-component space yields rows #0 to #2.
        for (int i = 0; i < space.getNumComponents(); i++)
        {
          addProp(html, "Component #" + i, space.getName(i) + " [" + space.getMinValue(i) + " - " + space.getMaxValue(i) + "]");
        }
        html.append("</table></html>");

        graphicsConfigurationsNode.add(makeNode(makeTitle("GC " + System.identityHashCode(gc), isDefault), html.toString()));
      }
    }

    // Replacing the root fires a structure change, so the JTree discards the old nodes and
    // displays the new tree.
    treeModel.setRoot(root);
  }
}
