/*
 * Shows a bold caption, the given text plus a colon, above a wrapped component, and tints the
 * caption's background while a focus target holds keyboard focus. The panel follows the wrapped
 * component's shown and hidden events, so the whole group appears and disappears with it. Focus
 * events come from the first JTextField found inside each target, or from the target itself when
 * it holds none. focusGained and focusLost set the shared focused flag and the caption's opacity,
 * and the caption's own getBackground reads that flag each time it is asked for a color.
 */
package de.lorvivia.clienttoolkit;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.plaf.sion.SionColors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class FocusLabelGroup extends JPanel implements FocusListener {

    private static final Border LABEL_BORDER = BorderFactory.createEmptyBorder(1, 0, 0, 0);

    private JLabel label;
    private JComponent component;
    private boolean focused;

    public FocusLabelGroup(String lab, JComponent comp) {
        this(lab, comp, comp);
    }

    public FocusLabelGroup(String lab, JComponent comp, JComponent focusComp) {
        setLayout(new Lameout());
        // The caption computes its color on demand from the group's focus state, so a focus change
        // only needs a repaint, not a setBackground call.
        label = new JLabel(lab + ":") {
            @Override
            public Color getBackground() {
                // Returning null here keeps makeOffsetBackground from passing a null label to
                // SionColors.
                if (label == null) {
                    //this happens in construktor
                    return null;
                }
                return makeOffsetBackground();
            }
        };
        // Only the hidden and shown events are handled, so the group mirrors the wrapped
        // component's visibility; moves and resizes are ignored.
        comp.addComponentListener(new ComponentListener() {
            @Override
            public void componentHidden(ComponentEvent e) {
                FocusLabelGroup.this.setVisible(false);
            }

            @Override
            public void componentMoved(ComponentEvent e) {
            }

            @Override
            public void componentResized(ComponentEvent e) {
            }

            @Override
            public void componentShown(ComponentEvent e) {
                FocusLabelGroup.this.setVisible(true);
            }

        });
        // The listener reacts only to later changes, so the starting visibility is copied once
        // here.
        setVisible(comp.isVisible());
        label.setBorder(LABEL_BORDER);
        // The caption font is the panel's font, bold at size 10; the setFont override below keeps
        // it in step when the panel font changes.
        label.setFont(getFont().deriveFont(Font.BOLD, 10));
        GBCHelper gbc = new GBCHelper().weightx(1).fillH();
        add(label, gbc);
        add(comp, gbc.y(1));
        component = comp;
        // With the two-argument constructor the focus target is the wrapped component itself; the
        // three-argument form lets focus be watched on a different component.
        addTarget(focusComp);
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        // setFont can run during superclass construction, before label is assigned, hence the null
        // check.
        if (label != null) {
            label.setFont(getFont().deriveFont(Font.BOLD, 10));
        }
    }

    /**
     * Can be called for several targets; each registration adds this group as a listener again,
     * with no check for duplicates.
     */
    public void addTarget(JComponent focusComp) {
        JComponent txtComp = findJTextField(focusComp);
        if (txtComp == null) {
            txtComp = focusComp;
        }
        txtComp.addFocusListener(this);
    }

    public JLabel getJLabel() {
        return label;
    }

    public JTextField getJTextField() {
        return findJTextField(component);
    }

    /**
     * Depth-first search in child order: returns comp itself if it is a JTextField, else the first
     * match among its descendants, else null.
     */
    private JTextField findJTextField(Component comp) {
        if (comp instanceof JTextField) {
            return (JTextField) comp;
        }
        if (comp instanceof Container) {
            Component[] comps = ((Container) comp).getComponents();
            for (int c = 0; c < comps.length; c++) {
                JTextField result = findJTextField(comps[c]);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Unfocused, this is the opaque parent background color from SionColors; focused, it is
     * SionColors.deriveSelectedColor of that color.
     */
    private Color makeOffsetBackground() {
        Color opaqueBack = SionColors.getOpaqueParentBackgroundColor(label);
        if (!focused) {
            return opaqueBack;
        }
        return SionColors.deriveSelectedColor(opaqueBack);
    }

    @Override
    public void focusGained(FocusEvent e) {
        focused = true;
        // The caption is opaque only while focused, so the tint is painted then and the caption is
        // transparent otherwise.
        label.setOpaque(true);
        label.repaint();
    }

    @Override
    public void focusLost(FocusEvent e) {
        focused = false;
        label.setOpaque(false);
        label.repaint();
    }
}
