/*
 * Attaches a substitution picker to a Swing text component for an event class. The getters of the
 * class's ScriptGettableClass become a popup menu: each leaf item inserts a ${...} placeholder at
 * the caret, and each getter whose value type is itself script-gettable becomes a nested submenu
 * with a dotted path prefix. The popup opens on the mouse popup trigger, on ctrl-space, or when
 * the context-menu key is released. The same getter tree is also rendered as an HTML table for the
 * component's tooltip; the menu and the tooltip each walk the tree on their own and skip getters
 * without an ID.
 */
package de.lorvivia.clienttoolkit;

import de.lorvivia.toolkit.scripting.ScriptGettableClass;
import de.lorvivia.toolkit.scripting.ScriptGettableClass.Getter;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

public final class ScriptGettableAutocomplete {

    private ScriptGettableAutocomplete() {

    }

    /**
     * Makes a context menu available in the given text component to insert substitutions to be used
     * in scripts to give out useful outputs from within events which have occured.
     *
     * <p>This method also makes the text component show substitutions suggestions when the user
     * presses ctrl-space or the "context menu"-key or right-clicks into the component.</p>
     *
     * @param textComponent The text component to add the substitution tool to. This component
     *                      will get its caret position set through user interaction.
     * @param c The event class to find substitutions for.
     */
    public static void makeSubstitutionTextComponent(final JTextComponent textComponent, Class<?> c) {
        // When the class has no script-gettable description, the component gets no menu, no
        // listeners and no tooltip.
        ScriptGettableClass<?> sgc = ScriptGettableClass.getScriptGettableClass(c);
        if (sgc == null) {
            return;
        }

        final JPopupMenu popup = new JPopupMenu();
        JLabel caption = new JLabel(" Substitutions");
        caption.setForeground(Color.GRAY);
        popup.add(caption);

        // A null submenu and an empty prefix make the top-level getters go straight into the
        // popup, below the caption.
        createMenu(sgc, popup, null, textComponent, "");

        textComponent.addMouseListener(new MousePopupAdapter() {
            @Override
            public void popupTriggered(MouseEvent e) {
                popup.show(textComponent, e.getX(), e.getY());
            }
            @Override
            public void mousePressed(MouseEvent e) {
                // Moves the caret to the clicked point before the popup can appear, because menu
                // items insert at the caret position; without this, a right-click would insert at
                // the previous caret.
                textComponent.setCaretPosition(
                        textComponent.viewToModel(e.getPoint())
                );

                super.mousePressed(e);
            }
        });
        textComponent.addKeyListener(new KeyAdapter() {
            private void popup(KeyEvent e) {
                try {
                    // The caret rectangle, in component coordinates, places the popup 5 pixels
                    // below and right of the caret; a location error only prints a stack trace and
                    // shows nothing.
                    Rectangle rect = textComponent.modelToView(textComponent.getCaretPosition());
                    popup.show(textComponent, rect.x + 5, rect.y + 5);
                } catch (BadLocationException e1) {
                    e1.printStackTrace();
                }
            }
            @Override
            public void keyTyped(KeyEvent e) {
                if (e.isControlDown() && e.getKeyChar() == ' ') {
                    popup(e);
                }
            }
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_CONTEXT_MENU) {
                    popup(e);
                }
            }
        });

        textComponent.setToolTipText(getSubstitutionTooltipText(c));
    }

    private static void createMenu(
            ScriptGettableClass<?> sgc, final JPopupMenu popup, JMenu subMenu, final JTextComponent textComponent, String startingSubstitutionText) {
        // Walks the getters depth-first and skips any with a null or empty ID. The prefix collects
        // the IDs of the enclosing submenus, each followed by a dot.
        List<? extends Getter<?>> getters = sgc.getGetters();
        for (Getter<?> g: getters) {
            String id = g.getID();
            if (id != null && id.length() > 0) {
                ScriptGettableClass<?> subSgc = ScriptGettableClass.getScriptGettableClass(g.getValueClass());
                if (subSgc != null) {
                    JMenu m = new JMenu(id);
                    if (subMenu != null) {
                        subMenu.add(m);
                    } else {
                        popup.add(m);
                    }
                    // Example: a top-level getter player whose value class has a getter name
                    // yields submenu player holding item name, which inserts ${player.name}.
                    createMenu(subSgc, popup, m, textComponent, startingSubstitutionText + id + ".");

                } else {
                    JMenuItem idMI = new JMenuItem(id);
                    final String substitutionText = "${" + startingSubstitutionText + id + "}";
                    idMI.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            try {
                                // Inserts at the caret without replacing any selection; a bad
                                // location silently inserts nothing.
                                textComponent.getDocument().insertString(
                                        textComponent.getCaretPosition(),
                                        substitutionText,
                                        null
                                );
                            } catch (BadLocationException blex) {
                                // well, just don't insert anything
                            }
                        }
                    });
                    String tooltip = "<html>" + substitutionText;
                    // The description goes below a rule only when it differs from the ID, so
                    // entries without their own description show just the placeholder.
                    if (!id.equals(g.getDescription())) {
                        tooltip += "<hr noshade size=1 width=90%>" + g.getDescription();
                    }
                    tooltip += "</html>";
                    idMI.setToolTipText(tooltip);

                    if (subMenu != null) {
                        subMenu.add(idMI);
                    } else {
                        popup.add(idMI);
                    }
                }
            }
        }
    }

    /**
     * Returns null when the class is not script-gettable, which leaves the component without a
     * tooltip; otherwise it returns a table with one row per ID-bearing getter at any depth.
     */
    private static String getSubstitutionTooltipText(Class<?> c) {
        ScriptGettableClass<?> sgc = ScriptGettableClass.getScriptGettableClass(c);
        if (sgc == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("<html><body>");
        sb.append("<p>List of substitutions for this event:</p>");
        sb.append("<table border=0 cellpadding=0 cellspacing=0>");

        resolveSubScriptGettableClassesForTooltipText(sgc, sb, 0, null);

        sb.append("</table>");
        sb.append("</body></html>");
        return sb.toString();
    }


    /**
     * moreToCome records, for each ancestor depth, whether that ancestor still had later siblings.
     * It is pushed before and popped after each recursion, so its size equals the level of the
     * rows being written.
     */
    private static void resolveSubScriptGettableClassesForTooltipText(
            ScriptGettableClass<?> sgc, StringBuilder sb, int level, List<Boolean> moreToCome) {

        if (moreToCome == null) {
            moreToCome = new ArrayList<Boolean>();
        }

        // Filtering first lets it.hasNext() below see only rows that will be printed; otherwise a
        // trailing getter without an ID would give the last printed row a branch connector instead
        // of a closing one.
        List<Getter<?>> gettersWithId = new ArrayList<Getter<?>>();

        for (Getter<?> g: sgc.getGetters()) {
            String id = g.getID();
            if (id == null || id.length() == 0) {
                continue;
            }
            gettersWithId.add(g);
        }

        Iterator<Getter<?>> it = gettersWithId.iterator();
        while (it.hasNext()) {
            Getter<?> g = it.next();
            String id = g.getID();

            sb.append("<tr><td><tt>");
            // Index 0 is never read because top-level rows have no connector column; at level 2,
            // for example, only the flag of the level-1 parent chooses between the continuation
            // glyph and blank space.
            for (int i = 1; i < level; ++i) {
                // Comparing by identity works because only the Boolean.TRUE and Boolean.FALSE
                // constants are ever added.
                if (moreToCome.get(i) == Boolean.TRUE) {
                    sb.append("&#9474;");
                } else {
                    sb.append("&nbsp;&nbsp;");
                }
                sb.append("&nbsp;&nbsp;&nbsp;");
            }
            if (level != 0) {
                if (it.hasNext()) {
                    sb.append("&#9500;&#9472;&nbsp;."); // |-
                } else {
                    sb.append("&#9492;&#9472;&nbsp;."); // \-
                }
            }
            sb.append("</tt><b>");
            sb.append(id);
            sb.append("</b>");
            sb.append("</td>");
            sb.append("<td> : " + g.getDescription() + "</td></tr>");

            ScriptGettableClass<?> subSgc = ScriptGettableClass.getScriptGettableClass(g.getValueClass());
            if (subSgc != null) {
                ++level;
                moreToCome.add(it.hasNext() ? Boolean.TRUE : Boolean.FALSE);
                resolveSubScriptGettableClassesForTooltipText(subSgc, sb, level, moreToCome);
                --level;
                moreToCome.remove(level);
                // After a top-level getter's subtree has been written, an empty row separates it
                // from the next top-level entry.
                if (level < 1) {
                    sb.append("<tr><td></td><td></td></tr>");
                }
            }
        }
    }
}
