/*
 * Swing panel that shows layout details for whichever component the mouse is over inside a given
 * root tree. While the panel is displayable, addNotify puts one shared mouse listener on every
 * component then in the root tree, and removeNotify takes it off again. Entering a component calls
 * setTargetComponent and leaving one clears the display. setTargetComponent fills the value labels
 * with the component's name, class, layout, bounds, sizes, parent and the parent's constraints,
 * and can paint the target, its parent and its siblings. Each colour change is first recorded in a
 * ComponentSave, and resetSaves puts those backgrounds and opacity back.
 */
package de.lorvivia.clienttoolkit;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class LayoutDebugger extends JPanel {
    private JLabel nameLabel;
    private JLabel classLabel;

    private JLabel layoutLabel;

    private JLabel posLabel;

    private JLabel sizeLabel;
    private JLabel minSizeLabel;
    private JLabel preferredSizeLabel;
    private JLabel maxSizeLabel;
    private JLabel parentClassLabel;
    private JLabel parentLayoutLabel;
    private JLabel constraintsLabel;
    private JLabel extraLabel;
    private ComponentSave selectedSave;
    private ComponentSave parentSave;
    private List<ComponentSave> siblingSaves;
    private Component root;
    private Component target;
    private JCheckBox useColoursCheck;
    private boolean useColours;

    /**
     * Snapshot of one component's background and opacity, taken before the debugger recolours it,
     * so that restore can put both back.
     */
    private static class ComponentSave {
        public Component component;
        public boolean opaque;
        public Color background;

        public ComponentSave(Component component) {
            this.component = component;
            this.opaque = component.isOpaque();
            this.background = component.getBackground();
        }

        public void restore() {
            component.setBackground(this.background);
            maybeSetOpaque(component, opaque);
        }
    }

    /**
     * Opens the debugger for root in its own packed, visible frame. Passing true lets the debugger
     * hide that frame once root, or one of its ancestors, is removed or hidden.
     */
    public static void createJFrame(Component root) {
        LayoutDebugger debugger = new LayoutDebugger(root, true);
        JFrame frame = new JFrame();
        frame.setContentPane(debugger);
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Only JComponent can change opacity; a plain AWT component gets the background change alone.
     */
    private static void maybeSetOpaque(Component c, boolean opaque) {
        if (c instanceof JComponent) {
            ((JComponent) c).setOpaque(opaque);
        }
    }

    public Component getTargetComponent() {
        return target;
    }

    /**
     * The colouring from the previous target is always undone first by resetSaves, so at most one
     * set of colours is on screen. A null c only resets every value label to a dash.
     */
    public void setTargetComponent(Component c) {
        target = c;
        resetSaves();
        if (c == null) {
            nameLabel.setText("-");
            classLabel.setText("-");
            layoutLabel.setText("-");
            posLabel.setText("-");
            sizeLabel.setText("-");
            minSizeLabel.setText("-");
            preferredSizeLabel.setText("-");
            maxSizeLabel.setText("-");
            parentClassLabel.setText("-");
            parentLayoutLabel.setText("-");
            constraintsLabel.setText("-");
            extraLabel.setText("-");
            return;
        }
        Container p = c.getParent();
        // A JLabel inside a FocusLabelGroup is reported as the group itself, so the group's layout
        // and its place in the grandparent are shown.
        if (c instanceof JLabel && p instanceof FocusLabelGroup) {
            c = p;
            p = p.getParent();
        }
        // The original state is saved before the green is applied; otherwise resetSaves would have
        // nothing to restore.
        if (useColours) {
            selectedSave = new ComponentSave(c);
            c.setBackground(Color.GREEN);
            maybeSetOpaque(c, true);
        }
        // Only a Container has a layout, so for a plain component lm stays null and the Layout row
        // shows a dash.
        LayoutManager lm = c instanceof Container ? ((Container) c).getLayout() : null;
        // Extra is cleared for every target and refilled only when the target's own layout is a
        // Lameout, whose debug info is shown as HTML.
        extraLabel.setText("-");
        if (lm == null) {
            layoutLabel.setText("-");
        } else {
            layoutLabel.setText(lm.getClass().getName());
            if (lm instanceof Lameout) {
                Lameout lame = (Lameout) lm;
                String html = Lameout.debugGetHTML(lame.debugGetLayoutInfo((Container) c));
                extraLabel.setText("<html>" + html + "</html>");
            }
        }

        classLabel.setText(c.getClass().getName());
        if (c.getName() != null) {
            nameLabel.setText(c.getName());
        } else {
            nameLabel.setText("-");
        }
        if (p == null) {
            parentClassLabel.setText("-");
            parentLayoutLabel.setText("-");
            constraintsLabel.setText("-");
        } else {
            // The parent is saved before anything is painted. setSiblingColors skips c, so the
            // target keeps its green.
            if (useColours) {
                parentSave = new ComponentSave(p);
                setSiblingColors(Color.BLUE, p, c);
                p.setBackground(Color.RED);
                maybeSetOpaque(p, true);
            }

            parentClassLabel.setText(p.getClass().getName());
            LayoutManager parentLM = p.getLayout();
            if (parentLM == null) {
                parentLayoutLabel.setText("-");
            } else {
                parentLayoutLabel.setText(parentLM.getClass().getName());
                // GridBagLayout and Lameout both give a GridBagConstraints for c, shown as an HTML
                // table. A BorderLayout constraint is shown as text, and any other layout shows a
                // dash.
                GridBagConstraints gbc = null;
                if (parentLM instanceof GridBagLayout) {
                    gbc = ((GridBagLayout) parentLM).getConstraints(c);
                } else if (parentLM instanceof Lameout) {
                    gbc = ((Lameout) parentLM).getConstraints(c);
                }
                if (gbc != null) {
                    String fillText;
                    // A fill or anchor value that is not one of the named constants still shows,
                    // as its raw number.
                    switch (gbc.fill) {
                        case GridBagConstraints.NONE:
                            fillText = "NONE";
                            break;
                        case GridBagConstraints.BOTH:
                            fillText = "BOTH";
                            break;
                        case GridBagConstraints.HORIZONTAL:
                            fillText = "HORIZONTAL";
                            break;
                        case GridBagConstraints.VERTICAL:
                            fillText = "VERTICAL";
                            break;
                        default:
                            fillText = "Undefined (" + gbc.fill + ")";
                    }
                    String anchorText;
                    switch (gbc.anchor) {
                        case GridBagConstraints.CENTER:
                            anchorText = "CENTER";
                            break;
                        case GridBagConstraints.NORTH:
                            anchorText = "NORTH";
                            break;
                        case GridBagConstraints.NORTHEAST:
                            anchorText = "NORTHEAST";
                            break;
                        case GridBagConstraints.EAST:
                            anchorText = "EAST";
                            break;
                        case GridBagConstraints.SOUTHEAST:
                            anchorText = "SOUTHEAST";
                            break;
                        case GridBagConstraints.SOUTH:
                            anchorText = "SOUTH";
                            break;
                        case GridBagConstraints.SOUTHWEST:
                            anchorText = "SOUTHWEST";
                            break;
                        case GridBagConstraints.WEST:
                            anchorText = "WEST";
                            break;
                        case GridBagConstraints.NORTHWEST:
                            anchorText = "NORTHWEST";
                            break;
                        case GridBagConstraints.PAGE_START:
                            anchorText = "PAGE_START";
                            break;
                        case GridBagConstraints.PAGE_END:
                            anchorText = "PAGE_END";
                            break;
                        case GridBagConstraints.LINE_START:
                            anchorText = "LINE_START";
                            break;
                        case GridBagConstraints.LINE_END:
                            anchorText = "LINE_END";
                            break;
                        case GridBagConstraints.FIRST_LINE_START:
                            anchorText = "FIRST_LINE_START";
                            break;
                        case GridBagConstraints.FIRST_LINE_END:
                            anchorText = "FIRST_LINE_END";
                            break;
                        case GridBagConstraints.LAST_LINE_START:
                            anchorText = "LAST_LINE_START";
                            break;
                        case GridBagConstraints.LAST_LINE_END:
                            anchorText = "LAST_LINE_END";
                            break;
                        default:
                            anchorText = "Undefined (" + gbc.anchor + ")";
                    }
                    constraintsLabel.setText("<html><table border=0>" +
                            "<tr><td>gridx<td>" + gbc.gridx + "<td>gridy<td>" + gbc.gridy +
                            "<tr><td>gridwidth<td>" + gbc.gridwidth + "<td>gridheight<td>" + gbc.gridheight +
                            "<tr><td>weightx<td>" + gbc.weightx + "<td>weighty<td>" + gbc.weighty +
                            "<tr><td>ipadx<td>" + gbc.ipadx + "<td>ipady<td>" + gbc.ipady +
                            "<tr><td>insets<td colspan=3>" + gbc.insets +
                            "<tr><td>fill<td colspan=3>" + fillText +
                            "<tr><td>anchor<td colspan=3>" + anchorText);
                } else if (parentLM instanceof BorderLayout) {
                    // BorderLayout gives the region object c was added with, or null, which shows
                    // as a dash.
                    Object constraints = ((BorderLayout) parentLM).getConstraints(c);
                    if (constraints == null) {
                        constraintsLabel.setText("-");
                    } else {
                        constraintsLabel.setText(constraints.toString());
                    }
                } else {
                    constraintsLabel.setText("-");
                }
            }
        }
        // The position is relative to the parent, as getX and getY are. Sizes print through
        // Dimension's toString after a leading space.
        posLabel.setText(c.getX() + " , " + c.getY());
        sizeLabel.setText(c.getWidth() + " x " + c.getHeight());
        maxSizeLabel.setText(" " + c.getMaximumSize());
        minSizeLabel.setText(" " + c.getMinimumSize());
        preferredSizeLabel.setText(" " + c.getPreferredSize());
    }

    /**
     * One instance is shared by every watched component, so treeListen can remove exactly this
     * listener again.
     */
    private MouseListener mouseHandler = new MouseAdapter() {
        public void mouseExited(MouseEvent e) {
            setTargetComponent(null);
        }

        public void mouseEntered(MouseEvent e) {
            setTargetComponent(e.getComponent());
        }
    };

    public LayoutDebugger(Component root) {
        this(root, false);
    }

    /**
     * Builds a two-column grid: lgbc puts the captions in column 0 and gbc the values in column 1.
     * Both move down one row after each pair, so they stay aligned.
     */
    public LayoutDebugger(Component root, boolean createdWithJFrame) {
        assert root != null;
        this.root = root;
        GBCHelper gbc = new GBCHelper().xywh(1, 0, 1, 1).weightxy(1, 0).insets(2, 2, 2, 2).fillH().west();
        GBCHelper lgbc = gbc.clone().x(0).fillH().weightx(0);

        setLayout(new Lameout());

        add(new JLabel("Name"), lgbc);
        nameLabel = new JLabel("-");
        add(nameLabel, gbc.x(1));
        gbc.addY(1);
        lgbc.addY(1);

        add(new JLabel("Class"), lgbc);
        classLabel = new JLabel("-");
        // A fixed preferred width of 150 keeps the panel from changing its width with each class
        // name shown.
        Dimension d = classLabel.getPreferredSize();
        d.width = 150;
        classLabel.setPreferredSize(d);
        add(classLabel, gbc.x(1));
        gbc.addY(1);
        lgbc.addY(1);

        add(new JLabel("Layout"), lgbc);
        layoutLabel = new JLabel("-");
        add(layoutLabel, gbc.x(1));
        gbc.addY(1);
        lgbc.addY(1);

        add(new JLabel("Position"), lgbc);
        posLabel = new JLabel("-");
        add(posLabel, gbc.x(1));
        gbc.addY(1);
        lgbc.addY(1);

        add(new JLabel("Size"), lgbc);
        sizeLabel = new JLabel("-");
        add(sizeLabel, gbc.x(1));
        gbc.addY(1);
        lgbc.addY(1);

        add(new JLabel("Minimum Size"), lgbc);
        minSizeLabel = new JLabel("-");
        add(minSizeLabel, gbc.x(1));
        gbc.addY(1);
        lgbc.addY(1);

        add(new JLabel("Preferred Size"), lgbc);
        preferredSizeLabel = new JLabel("-");
        add(preferredSizeLabel, gbc.x(1));
        gbc.addY(1);
        lgbc.addY(1);

        add(new JLabel("Maximum Size"), lgbc);
        maxSizeLabel = new JLabel("-");
        add(maxSizeLabel, gbc.x(1));
        gbc.addY(1);
        lgbc.addY(1);

        add(new JLabel("Parent class"), lgbc);
        parentClassLabel = new JLabel("-");
        add(parentClassLabel, gbc.x(1));
        gbc.addY(1);
        lgbc.addY(1);

        add(new JLabel("Parent layout"), lgbc);
        parentLayoutLabel = new JLabel("-");
        add(parentLayoutLabel, gbc.x(1));
        gbc.addY(1);
        lgbc.addY(1);

        add(new JLabel("Constraints"), lgbc);
        constraintsLabel = new JLabel("-");
        // The constraints table gets 150 pixels of preferred height and may grow without limit.
        // Its fillBoth is applied to a clone, so gbc keeps its horizontal fill for the rows that
        // follow.
        constraintsLabel.setPreferredSize(new Dimension(10, 150));
        constraintsLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        add(constraintsLabel, gbc.x(1).clone().fillBoth());
        gbc.addY(1);
        lgbc.addY(1);

        add(new JLabel("Extra"), lgbc);
        extraLabel = new JLabel("-");
        extraLabel.setPreferredSize(new Dimension(10, 150));
        extraLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        // Only this row takes vertical weight, so any extra panel height goes to the scrollable
        // Lameout dump.
        add(new GeneralScrollPane(extraLabel), gbc.x(1).clone().fillBoth().weighty(1));
        gbc.addY(1);
        lgbc.addY(1);

        gbc.w(2);
        useColoursCheck = new JCheckBox("Colour components to show relationships?");
        useColoursCheck.setSelected(false);
        useColoursCheck.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Turning colours off restores everything at once. Turning them on paints nothing
                // here; it takes effect at the next target change.
                useColours = useColoursCheck.isSelected();
                if (!useColours) {
                    resetSaves();
                }
            }
        });
        add(useColoursCheck, gbc.fillNone());
        gbc.addY(1);
        add(new JLabel("Green - component, Red - Parent, Blue - Siblings, Dark blue - Nieces/Nephews"), gbc);

        // Only the frame form closes itself. It reacts when root or one of its ancestors is
        // removed or hidden.
        if (createdWithJFrame && root instanceof JComponent) {
            JComponent jc = (JComponent) root;
            jc.addAncestorListener(new AncestorListener() {
                public void ancestorRemoved(AncestorEvent event) {
                    doClose();
                }

                public void ancestorMoved(AncestorEvent event) {
                }

                public void ancestorAdded(AncestorEvent event) {
                }
            });
        }
    }

    private void doClose() {
        // Hides, rather than disposes, the window that holds this panel.
        Window w = SwingUtilities.getWindowAncestor(LayoutDebugger.this);
        w.setVisible(false);
    }

    /**
     * Listeners are added only while the panel is displayable, and only to the components in the
     * root tree at this moment.
     */
    public void addNotify() {
        super.addNotify();
        treeListen(root, 0, true);
    }

    /**
     * Takes the same listener off the same tree and undoes any colouring left on the inspected
     * components.
     */
    public void removeNotify() {
        super.removeNotify();
        treeListen(root, 0, false);
        resetSaves();
    }

    /**
     * Depth-first walk that adds or removes mouseHandler on root and on every descendant reached
     * through Container children.
     */
    private void treeListen(Component root, int level, boolean add) {
        if (add) {
            root.addMouseListener(mouseHandler);
        } else {
            root.removeMouseListener(mouseHandler);
        }
        if (root instanceof Container) {
            Container c = (Container) root;
            Component[] components = c.getComponents();
            for (int i = 0; i < components.length; i++) {
                treeListen(components[i], level + 1, add);
            }
        }
    }

    /**
     * Each save is set to null after it is restored, so a second call does nothing.
     */
    private void resetSaves() {
        if (selectedSave != null) {
            selectedSave.restore();
            selectedSave = null;
        }
        if (parentSave != null) {
            parentSave.restore();
            parentSave = null;
        }
        if (siblingSaves != null) {
            for (ComponentSave siblingSave : siblingSaves) {
                siblingSave.restore();
            }
            siblingSaves = null;
        }
    }

    /**
     * A call with except set is the top-level call: it starts a new siblingSaves list and paints
     * c's siblings in color. Each sibling that is a container is then walked with except null,
     * which adds to the same list and paints every descendant in color.darker(). Because color is
     * passed down unchanged, all nested levels share one shade: BLUE for the siblings, and
     * BLUE.darker() for their children and grandchildren alike. A call with a null except needs
     * that list to exist already.
     */
    private void setSiblingColors(Color color, Container parent, Component except) {
        Component[] components = parent.getComponents();
        Color usecolor;
        if (except != null) {
            siblingSaves = new ArrayList<>();
            usecolor = color;
        } else {
            usecolor = color.darker();
        }
        for (int lop = 0; lop != components.length; lop++) {
            if (components[lop] != except) {
                siblingSaves.add(new ComponentSave(components[lop]));
                components[lop].setBackground(usecolor);
                maybeSetOpaque(components[lop], true);
                if (components[lop] instanceof Container) {
                    setSiblingColors(color, (Container) components[lop], null);
                }
            }
        }
    }
}
