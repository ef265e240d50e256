/*
 * Builds the Swing actions for a browser window, each bound to a BrowserPanel: navigation, loading
 * and reload, font size, print preview, rendering debug toggles, the DOM inspector and
 * anti-aliasing levels. Most actions call a method on the panel or its view's shared context and
 * then repaint the view, because the changes only show up on the next paint. The constructor
 * creates every public action once, and menus and toolbars share those instances, so enabling or
 * renaming one action updates every bound component. Navigation failures are caught and passed to
 * Uu.p instead of reaching the event dispatch thread.
 */
package de.lorvivia.webbrowser;

import de.lorvivia.niftywindow.NiftyFrame;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.swing.DOMInspector;
import org.xhtmlrenderer.util.Uu;

/**
 *  Represents the actions available for a browser application
 *
 */
public class BrowserActions {
    /**
     * Every action reads the panel's view through this field when it fires, so it always works on
     * the document currently shown.
     */
    private final BrowserPanel panel;

    public final Action forward;
    public final Action backward;
    public final Action refresh;
    public final Action reload;
    public final Action load;
    public final Action print_preview;
    public final Action goHome;
    public final Action increase_font;
    public final Action decrease_font;
    public final Action reset_font;
    public final Action goToPage;

    public final BoxOutlinesAction boxOutlinesAction;
    public final FontMetricsAction fontMetricsAction;
    public final InlineBoxesAction inlineBoxesAction;
    public final LineBoxOutlinesAction lineBoxOutlinesAction;
    public ShowDOMInspectorAction showDOMInspectorAction;


    /**
     * Base for actions that need a tooltip; SHORT_DESCRIPTION is the Swing key for tooltip text.
     */
    private abstract static class EmptyAction extends AbstractAction {
        public EmptyAction(String name, String shortDesc) {
            super(name);
            this.putValue(SHORT_DESCRIPTION, shortDesc);
        }
    }

    private enum FontSizeChange {
        DECREMENT, INCREMENT, RESET
    }

    /**
     * One class covers all three font-size commands; the enum value given at construction picks
     * which view method actionPerformed calls.
     */
    private class FontSizeAction extends AbstractAction {
        private final FontSizeChange whichDirection;

        public FontSizeAction(FontSizeChange which) {
            // This placeholder name is replaced by setName in the constructor with "Increase",
            // "Normal" or "Decrease".
            super("FontSize");
            whichDirection = which;
        }

        public void actionPerformed(ActionEvent evt) {
            switch (whichDirection) {
                case INCREMENT: panel.view.incrementFontSize(); break;
                case RESET: panel.view.resetFontSize(); break;
                case DECREMENT: panel.view.decrementFontSize(); break;
            }
        }
    };

    /**
     * Creates the inspector frame and inspector on first use; later calls point the existing
     * inspector at the current document instead of opening another window.
     */
    private class ShowDOMInspectorAction extends AbstractAction {
        private DOMInspector inspector;
        private NiftyFrame inspectorFrame;

        ShowDOMInspectorAction() {
            super("DOM Tree Inspector");
            this.putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_D));
        }

        public void actionPerformed(ActionEvent evt) {
            if (inspectorFrame == null)
                inspectorFrame = new NiftyFrame("DOM Tree Inspector");

            if (inspector == null) {
                inspector = new DOMInspector(
                                panel.view.getDocument(),
                                panel.view.getSharedContext(),
                                panel.view.getSharedContext().getCss());
                // The frame is packed first and then given a fixed 500 by 600 size, so the packed
                // size is not kept.
                inspectorFrame.getContentPane().add(inspector);
                inspectorFrame.pack();
                inspectorFrame.setSize(500, 600);
                inspectorFrame.setVisible(true);
            } else {
                // Re-binds the inspector to the view's current document, shared context and CSS so
                // it does not show a page that has since been replaced.
                inspector.setForDocument(
                                panel.view.getDocument(),
                                panel.view.getSharedContext(),
                                panel.view.getSharedContext().getCss());
            }

            // Shows the frame again in case the user closed it after an earlier use.
            inspectorFrame.setVisible(true);
        }
    }

    private class BoxOutlinesAction extends AbstractAction {
        BoxOutlinesAction() {
            super("Show Box Outlines");
            this.putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_B));
        }

        public void actionPerformed(ActionEvent evt) {
            // Reads the current flag and stores its inverse, so each call switches box outlines on
            // or off; the other debug actions follow the same pattern for their own flag.
            panel.view.getSharedContext().setDebug_draw_boxes(!panel.view.getSharedContext().debugDrawBoxes());
            panel.view.repaint();
        }
    }

    private class LineBoxOutlinesAction extends AbstractAction {
        LineBoxOutlinesAction() {
            super("Show Line Box Outlines");
            this.putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_L));
        }

        public void actionPerformed(ActionEvent evt) {
            panel.view.getSharedContext().setDebug_draw_line_boxes(!panel.view.getSharedContext().debugDrawLineBoxes());
            panel.view.repaint();
        }
    }

    private class InlineBoxesAction extends AbstractAction {
        InlineBoxesAction() {
            super("Show Inline Boxes");
            this.putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_I));
        }

        public void actionPerformed(ActionEvent evt) {
            panel.view.getSharedContext().setDebug_draw_inline_boxes(!panel.view.getSharedContext().debugDrawInlineBoxes());
            panel.view.repaint();
        }
    }

    private class FontMetricsAction extends AbstractAction {
        FontMetricsAction() {
            super("Show Font Metrics");
            this.putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_F));
        }

        public void actionPerformed(ActionEvent evt) {
            panel.view.getSharedContext().setDebug_draw_font_metrics(!panel.view.getSharedContext().debugDrawFontMetrics());
            panel.view.repaint();
        }
    }

    /**
     * Each instance holds one smoothing threshold; firing it sets that value on the view's text
     * renderer and repaints.
     */
    private class AntiAliasedAction extends AbstractAction {
        private final int fontSizeThreshold;

        AntiAliasedAction(String text, int fontSizeThreshold) {
            super(text);
            this.fontSizeThreshold = fontSizeThreshold;
        }

        public void actionPerformed(ActionEvent evt) {
            panel.view.getSharedContext().getTextRenderer().setSmoothingThreshold(fontSizeThreshold);
            panel.view.repaint();
        }
    }

    /**
     * "Name" is the value of Action.NAME, so this changes the text that menus show for the action.
     */
    private static void setName(Action act, String name) {
        act.putValue("Name", name);
    }

    public BrowserActions(final BrowserPanel panel) {
        this.panel = panel;

        this.backward = new EmptyAction("Back", "Go back one page") {
            public void actionPerformed(ActionEvent evt) {
                try {
                    panel.goBack();
                    panel.view.repaint();
                } catch (Exception ex) {
                    Uu.p(ex);
                }
            }
        };
        // Starts disabled, so bound buttons and menu items stay greyed out until setEnabled(true)
        // is called on this action.
        this.backward.setEnabled(false);
        // Alt+Left goes back; ALT_MASK is the older modifier constant.
        this.backward.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.ALT_MASK));

        this.forward = new EmptyAction("Forward", "Go forward one page") {
            public void actionPerformed(ActionEvent evt) {
                try {
                    panel.goForward();
                    panel.view.repaint();
                } catch (Exception ex) {
                    Uu.p(ex);
                }
            }
        };
        this.forward.setEnabled(false);
        this.forward.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.ALT_MASK));

        // Refresh only invalidates and repaints the view; unlike Reload it does not call
        // reloadPage.
        this.refresh = new EmptyAction("Refresh", "Refresh page") {
            public void actionPerformed(ActionEvent evt) {
                try {
                    panel.view.invalidate();
                    panel.view.repaint();
                } catch (Exception ex) {
                    Uu.p(ex);
                }
            }
        };
        this.refresh.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke("F5"));

        this.reload = new EmptyAction("Reload", "Reload page") {
            public void actionPerformed(ActionEvent evt) {
                try {
                    panel.reloadPage();
                    panel.view.repaint();
                } catch (Exception ex) {
                    Uu.p(ex);
                }
            }
        };
        // Shift+F5 separates Reload from the plain F5 bound to Refresh.
        this.reload.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, InputEvent.SHIFT_MASK));
        this.reload.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_R));

        // Delegates to togglePrintPreview, which already catches its own exceptions.
        this.print_preview = new EmptyAction("Print Preview", "Print preview mode") {
            public void actionPerformed(ActionEvent evt) {
                togglePrintPreview();
            }
        };
        this.print_preview.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_V));

        // Loads whatever text is in the panel's address field; as a plain AbstractAction it has no
        // tooltip.
        this.load = new AbstractAction("Load") {
            public void actionPerformed(ActionEvent evt) {
                try {
                    String url_text = panel.url.getText();
                    panel.loadPage(url_text);
                    panel.view.repaint();
                } catch (Exception ex) {
                    Uu.p(ex);
                }
            }
        };


        this.goToPage = new EmptyAction("Go", "Go to URL in address bar") {
            public void actionPerformed(ActionEvent evt) {
                try {
                    String url_text = panel.url.getText();
                    panel.loadPage(url_text);
                    panel.view.repaint();
                } catch (Exception ex) {
                    Uu.p(ex);
                }
            }
        };

        this.goHome = new EmptyAction("Home", "Go to browser homepage") {
            public void actionPerformed(ActionEvent evt) {
                try {
                    panel.goHome();
                    panel.view.repaint();
                } catch (Exception ex) {
                    Uu.p(ex);
                }
            }
        };

        this.increase_font = new FontSizeAction(FontSizeChange.INCREMENT);
        // getMenuShortcutKeyMask returns the platform menu modifier, so Ctrl+plus on most systems
        // and Command+plus on macOS.
        this.increase_font.putValue(Action.ACCELERATOR_KEY,
                KeyStroke.getKeyStroke(
                        KeyEvent.VK_PLUS,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        this.increase_font.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_I));

        this.reset_font = new FontSizeAction(FontSizeChange.RESET);
        this.reset_font.putValue(Action.ACCELERATOR_KEY,
                KeyStroke.getKeyStroke(
                        KeyEvent.VK_0,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        this.reset_font.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_N));

        this.decrease_font = new FontSizeAction(FontSizeChange.DECREMENT);
        this.decrease_font.putValue(Action.ACCELERATOR_KEY,
                KeyStroke.getKeyStroke(
                        KeyEvent.VK_MINUS,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        this.decrease_font.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_D));

        setName(increase_font, "Increase");
        setName(reset_font, "Normal");
        setName(decrease_font, "Decrease");

        // These four and the inspector action are created last; their inner classes read the panel
        // field set at the top of the constructor.
        this.boxOutlinesAction = new BoxOutlinesAction();
        this.fontMetricsAction = new FontMetricsAction();
        this.inlineBoxesAction = new InlineBoxesAction();
        this.lineBoxOutlinesAction = new LineBoxOutlinesAction();
        this.showDOMInspectorAction = new ShowDOMInspectorAction();
    }

    /**
     * Adding the item to the group makes the anti-aliasing levels mutually exclusive; the item is
     * returned so the caller can preselect one.
     */
    public JRadioButtonMenuItem addAntiAliasLevel(JMenu menu, ButtonGroup group, String title, int level) {
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(this.createAntiAliasedAction(title, level));
        group.add(item);
        menu.add(item);
        return item;
    }

    public AntiAliasedAction createAntiAliasedAction(String title, int level) {
        return new AntiAliasedAction(title, level);
    }

    /**
     * Print and interactive modes are always set together and opposite each other, so the shared
     * context is never in both modes or in neither. For example, if isPrint() is false, the call
     * sets print to true and interactive to false.
     */
    private void togglePrintPreview() {
        try {
            SharedContext sharedContext = panel.view.getSharedContext();
            if (sharedContext.isPrint()) {
                sharedContext.setPrint(false);
                sharedContext.setInteractive(true);
            } else {
                sharedContext.setPrint(true);
                sharedContext.setInteractive(false);
            }
            // After the switch the tooltip names the mode that the next click will switch to, so
            // it reads "Normal view" while print mode is on.
            print_preview.putValue(Action.SHORT_DESCRIPTION, sharedContext.isPrint() ? "Normal view" : "Print preview");
            // Reloads the page so it is laid out again under the new mode; a repaint alone would
            // keep the old layout.
            panel.reloadPage();
            panel.view.repaint();
        } catch (Exception ex) {
            Uu.p(ex);
        }
    }
}
