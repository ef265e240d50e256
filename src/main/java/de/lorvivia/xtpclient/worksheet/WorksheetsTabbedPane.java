/*
 * Shows one tab per worksheet of the desktop's environment, in the environment's list order, and
 * keeps the tabs in step with the desktop through the WorksheetHolder calls. Only the current
 * worksheet is real tab content; every other tab holds an empty panel, and selecting such a tab
 * asks the environment, on a later event, to switch to that worksheet. Each tab's header is a
 * TabTitleComponent that renames the worksheet inline, shows its view count and may offer a close
 * button. When tab extensions are shown, a trailing disabled "+" tab is added and clicking it
 * creates a worksheet. updateWorksheets rebuilds all tabs from scratch under a re-entrancy flag,
 * and getComponent lazily wraps the pane for tab reordering and dropping internal frames onto
 * tabs.
 */
package de.lorvivia.xtpclient.worksheet;

import de.lorvivia.clienttoolkit.MousePopupAdapter;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.dnd.TabbedPaneDnDWrapper;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.plaf.sion.SionUtilities;
import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.UniqueNameUtil;
import de.lorvivia.xtpclient.XTPDesktop;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.NavigationFilter;
import javax.swing.text.Position;

/**
 * The desktop pushes the current worksheet through setWorksheet and asks for rebuilds and title
 * refreshes; callers embed the component returned by getComponent rather than this pane directly.
 */
public class WorksheetsTabbedPane extends JTabbedPane implements XTPDesktop.WorksheetHolder {
    /**
     * Pixel bounds for the title editor's preferred width: a title measuring 12 px is widened to
     * 20, one measuring 450 px is cut to 300.
     */
    private static final int MIN_TAB_TITLE_WIDTH = 20;
    private static final int MAX_TAB_TITLE_WIDTH = 300;

    /**
     * Target of create and delete requests, and the route to the environment that owns the
     * worksheet list.
     */
    private final XTPDesktop desktop;

    /**
     * Empty panel used as tab content for every worksheet other than the current one; its only job
     * is to carry the worksheet so the change listener knows which one to activate.
     */
    private static class WorksheetPlaceholder extends JPanel {
        XTPWorksheet worksheet;

        WorksheetPlaceholder(XTPWorksheet worksheet) {
            this.worksheet = worksheet;
        }
    }

    /**
     * Shared by every tab header; uses the skin's three button-state icons when a normal icon
     * exists, otherwise the text "X", and is made non-focusable and borderless so it adds no focus
     * ring or padding to the tab.
     */
    private static JButton createTabCloseButton() {
        JButton tabButton = new JButton();
        tabButton.setName("closeButton");

        // get the close icon from skin
        Icon normalIcon = XTPSkin.getInstance().getTabCloseButtonIcon(XTPSkin.ButtonState.NORMAL);
        if (normalIcon != null) {
            tabButton.setIcon(normalIcon);
            tabButton.setRolloverIcon(XTPSkin.getInstance().getTabCloseButtonIcon(XTPSkin.ButtonState.ROLLOVER));
            tabButton.setPressedIcon(XTPSkin.getInstance().getTabCloseButtonIcon(XTPSkin.ButtonState.PRESSED));
            tabButton.putClientProperty("paintBackgroundEnabled", false);
        } else
            tabButton.setText("X");

        tabButton.setFocusable(false);
        tabButton.setOpaque(false);
        tabButton.setBorder(BorderFactory.createEmptyBorder());
        return tabButton;
    }

    /**
     * Label that enables text antialiasing.
     */
    private static class AntialiasedLabel
            extends JLabel {
        /**
         * Bounds applied to the computed width; the no-argument constructor uses 0 and
         * Integer.MAX_VALUE, which clamps nothing.
         */
        private final int minWidth;

        private final int maxWidth;

        public AntialiasedLabel() {
            this(0, Integer.MAX_VALUE);
        }

        public AntialiasedLabel(int minWidth, int maxWidth) {
            this.minWidth = minWidth;
            this.maxWidth = maxWidth;
        }

        @Override
        public void paint(Graphics g) {
            // Turns on text antialiasing in the Graphics before the normal label painting.
            SionUtilities.updateTextAntialiasingHints((Graphics2D) g, true);
            super.paint(g);
        }

        /**
         * Overridden to change width to fill the tab.
         */
        @Override
        public Dimension getMinimumSize() {
            // Starts from the preferred size plus 3 px of slack, then clamps: text measuring 40 px
            // gives 43, or 50 if minWidth is 50; preferred and maximum size return this same
            // value, so the label never stretches or shrinks in the layout.
            Dimension d = super.getPreferredSize();
            d.width += 3;

            if (d.width < minWidth)
                d.width = minWidth;
            else if (d.width > maxWidth)
                d.width = maxWidth;

            return d;
        }

        /**
         * Overridden to change width to fill the tab.
         */
        @Override
        public Dimension getPreferredSize() {
            return getMinimumSize();
        }

        /**
         * Overridden to change width to fill the tab.
         */
        @Override
        public Dimension getMaximumSize() {
            return getMinimumSize();
        }
    }

    /**
     * Tab component showing the worksheet title, view count and close button.
     */
    public class TabTitleComponent extends JPanel {

        /**
         * Text editor to allow renaming the worksheet.
         */
        private TitleEditor textEditor;

        /**
         * Displays the number of views within the worksheet.
         */
        private JLabel viewCountLabel;

        /**
         * Button to close the worksheet.
         */
        private JButton closeButton;
        /**
         * Worksheet this header belongs to; the close button, the rename and updateWorkSheetTitles
         * all work on it rather than on the selected worksheet.
         */
        private final XTPWorksheet ws;
        /**
         * Holds the title editor, horizontal glue and view count, so the glue pushes the count to
         * the right edge of the title area.
         */
        private JPanel titlePanel;

        /**
         * Set while finishTitleEditing runs, because stopEditing makes the editor non-focusable
         * and the rename dialog takes focus; both can fire focusLost, which would call
         * finishTitleEditing again.
         */
        private boolean renameSaveInProgress;

        /**
         * Text field used both to display the title and to edit it; outside editing it is
         * transparent, non-focusable and ignores hits, so it looks and behaves like a label.
         */
        private class TitleEditor extends JTextField {
            /**
             * Together with rollover, picks the foreground colour and font in updateAppearance.
             */
            private boolean selected;

            private boolean rollover;

            public TitleEditor() {
                setBorder(BorderFactory.createEmptyBorder());
                // Pressing Enter commits the new name.
                addActionListener(new java.awt.event.ActionListener() {

                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        finishTitleEditing(true);
                    }
                });
                addKeyListener(new KeyAdapter() {

                    @Override
                    public void keyTyped(KeyEvent event) {
                        // keyTyped delivers the Escape key as its character, which equals
                        // VK_ESCAPE, so Escape cancels without saving.
                        if (event.getKeyChar() == KeyEvent.VK_ESCAPE)
                            finishTitleEditing(false);
                    }
                });
                addFocusListener(new FocusAdapter() {

                    @Override
                    public void focusLost(FocusEvent event) {
                        // Temporary focus loss, such as switching windows, keeps editing open;
                        // only a permanent loss commits.
                        if (!event.isTemporary())
                            finishTitleEditing(true);
                    }

                    @Override
                    public void focusGained(FocusEvent e) {
                        // Selecting everything on focus lets the user replace the whole name by
                        // typing.
                        selectAll();
                    }
                });

                // Caret moves are swallowed while not editable, so clicks on the tab cannot scroll
                // the displayed text away from its start.
                setNavigationFilter(new NavigationFilter() {

                    @Override
                    public void moveDot(FilterBypass fb, int dot, Position.Bias bias) {
                        if (isEditable())
                            super.moveDot(fb, dot, bias);
                    }

                    @Override
                    public void setDot(FilterBypass fb, int dot, Position.Bias bias) {
                        if (isEditable())
                            super.setDot(fb, dot, bias);
                    }
                });

                updateAppearance();
            }

            /**
             * Called before the name is validated, so the tab is back in display mode even if the
             * worksheet is not renamed.
             */
            public void stopEditing() {
                setOpaque(false);
                setFocusable(false);
                setEditable(false);
            }

            /**
             * Reverse of stopEditing; focus is requested only after the field has become
             * focusable, otherwise the request would fail.
             */
            public void startEditing() {
                setOpaque(true);
                setFocusable(true);
                setEditable(true);
                requestFocusInWindow();

                // Enable and show blinking caret.
                getCaret().setVisible(true);
            }

            /**
             * Overridden to ensure that the text is always left aligned.
             */
            @Override
            public void setText(String text) {
                super.setText(text);

                // Keeps the beginning of a long name in view when the width is cut to
                // MAX_TAB_TITLE_WIDTH.
                setCaretPosition(0);
            }

            /**
             * Sets selected status.
             *
             * @param selected selected status
             */
            public void setSelected(boolean selected) {
                // Only a real change recomputes colours and font.
                if (selected != this.selected) {
                    this.selected = selected;
                    updateAppearance();
                }
            }

            /**
             * Sets rollover status.
             *
             * @param rollover rollover status
             */
            public void setRollover(boolean rollover) {
                if (rollover != this.rollover) {
                    this.rollover = rollover;
                    updateAppearance();
                }
            }

            @Override
            public void setEditable(boolean b) {
                // Restyles immediately so the editing foreground appears as soon as editing starts
                // and disappears when it stops.
                super.setEditable(b);

                updateAppearance();
            }

            @Override
            public boolean contains(int x, int y) {
                // Ensure that the hit point only hits the textEditor if it is
                // editable. If it is not, the hit point should hit the panel
                // for
                // the tab title component.
                if (isEditable() == false)
                    return false;
                else
                    return super.contains(x, y);
            }

            /**
             * Updates the appearance of the text editor component.
             */
            private void updateAppearance() {
                // Selected wins over rollover for colour and font; while editing, the foreground
                // is replaced by TextPane.foreground; a missing UIManager key leaves the current
                // value unchanged.
                Color fg = null;
                Font font = null;

                if (selected) {
                    fg = UIManager.getColor(
                            "tbmx.worksheetsTabbedPane.selectedForeground");

                    font = UIManager.getFont("tbmx.worksheetsTabbedPane.titleLabelSelectedFont");
                } else {
                    fg = UIManager.getColor(rollover ?
                            "tbmx.worksheetsTabbedPane.rolloverForeground" :
                            "tbmx.worksheetsTabbedPane.foreground");

                    font = UIManager.getFont("tbmx.worksheetsTabbedPane.titleLabelUnselectedFont");
                }

                if (isEditable())
                    fg = UIManager.getColor("TextPane.foreground");

                // Copying into a plain Color matters because Swing's look-and-feel defaults
                // overwrite colours that are still UIResource instances.
                if (fg != null)
                    setForeground(new Color(fg.getRGB()));

                if (font != null)
                    setFont(font);
            }

            /**
             * Overridden to change width to fill the tab.
             */
            @Override
            public Dimension getMinimumSize() {
                // Minimum width equals the clamped preferred width, so the layout cannot squeeze
                // the title below it.
                Dimension minSize = super.getMinimumSize();
                minSize.width = getPreferredSize().width;
                return minSize;
            }

            /**
             * Overridden to change width to fill the tab.
             */
            @Override
            public Dimension getPreferredSize() {
                // Clamps the text field's natural width to 20..300 px.
                Dimension prefSize = super.getPreferredSize();
                prefSize.width = Math.max(prefSize.width, MIN_TAB_TITLE_WIDTH);
                prefSize.width = Math.min(prefSize.width, MAX_TAB_TITLE_WIDTH);
                return prefSize;
            }

            /**
             * Overridden to change width to fill the tab.
             */
            @Override
            public Dimension getMaximumSize() {
                // Maximum width and height are pinned to the preferred size, so the editor never
                // grows and the glue next to it takes up any extra tab width.
                Dimension maxSize = super.getMaximumSize();
                maxSize.width = getPreferredSize().width;
                maxSize.height = super.getPreferredSize().height;
                return maxSize;
            }
        }

        /**
         * Creates a tab component with a title given by the specified worksheet.
         *
         * @param worksheet worksheet
         */
        public TabTitleComponent(XTPWorksheet worksheet) {
            // The worksheet must be stored before initComponents, because the close button and
            // finishTitleEditing(false) read it.
            this.ws = worksheet;

            setOpaque(false);
            initComponents();
            updateTitle();
        }

        /**
         * Builds the header as the title panel filling the space, then, only when tab extensions
         * are shown, the close button followed by a strut.
         */
        private void initComponents() {
            // set a border over the whole tab component object to be able to modify indents
            Border border = UIManager.getBorder("tbmx.worksheetsTabbedPane.tabComponent.border");
            // Fallback gives 2 px left and right when the look and feel defines no border.
            if (border == null)
                border = new EmptyBorder(0, 2, 0, 2);
            setBorder(border);

            textEditor = new TitleEditor();
            textEditor.setName("titleEditor");

            viewCountLabel = new AntialiasedLabel();
            viewCountLabel.setForeground(Color.GRAY);

            // The view count is drawn one point smaller than the default label font, in gray.
            final float newFontSize = viewCountLabel.getFont().getSize() - 1f;
            viewCountLabel.setFont(viewCountLabel.getFont().deriveFont(newFontSize));
            viewCountLabel.setName("viewCountLabel");

            closeButton = WorksheetsTabbedPane.createTabCloseButton();
            closeButton.addActionListener(
                    new AbstractAction() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Deletes this header's worksheet, which need not be the selected one.
                            desktop.deleteWorksheet(ws);
                        }
                    });

            // make component layout
            setLayout(new Lameout());
            // One helper is reused for consecutive adds, so settings from one add, such as insets,
            // carry over unless reset before the next.
            GBCHelper gbc = new GBCHelper();

            // create the title panel
            titlePanel = new JPanel(new Lameout());
            titlePanel.setOpaque(false);

            Insets titleInsets = (Insets) UIManager.get("tbmx.worksheetsTabbedPane.title.insets");
            Insets viewCountInsets = (Insets) UIManager.get("tbmx.worksheetsTabbedPane.viewCount.insets");
            Insets closeButtonInsets = (Insets) UIManager.get("tbmx.worksheetsTabbedPane.closeButton.insets");
            if (titleInsets == null)
                titleInsets = new Insets(0, 0, 1, 0);
            if (viewCountInsets == null)
                viewCountInsets = new Insets(1, 7, 1, 0);
            if (closeButtonInsets == null)
                closeButtonInsets = new Insets(0, 0, 0, 0);

            // Column 0 of the title panel, stretched vertically to the panel height.
            titlePanel.add(textEditor, gbc.xy(0, 0).weighty(1.0).fillV().insets(titleInsets));
            // add glue between the title and the view count
            titlePanel.add(Box.createHorizontalGlue(), gbc.addX(1).insets(0, 0, 0, 0).clone().weightx(1.0).fillH());

            titlePanel.add(viewCountLabel, gbc.addX(1).insets(viewCountInsets));
            // The outer panel gets a fresh helper; the title panel takes all extra width and
            // height.
            add(titlePanel, gbc = new GBCHelper().xy(0,0).weightxy(1.0,1.0).fillBoth());

            // create a close button
            if (WorksheetsTabbedPane.this.tabExtensionsShown) {
                // The right inset is taken out of the button's constraints and re-added as a strut
                // after the button, so the gap to the tab edge is a separate component.
                int rightInsets = closeButtonInsets.right;
                // reduce right border of the close icon
                closeButtonInsets = new Insets(closeButtonInsets.top, closeButtonInsets.left, closeButtonInsets.bottom, 0);
                add(closeButton, gbc.addX(1).weightxy(0.0, 0.0).fillNone().insets(closeButtonInsets).northwest());
                // add the removed right inset as a strut
                add(Box.createHorizontalStrut(rightInsets));
            }

            // Both calls need deleteCurrentWorksheetItem and getTabComponentAt of the enclosing
            // pane, so headers can only be built after the pane's constructor has run.
            updateTitleState(false);
            finishTitleEditing(false);    // initial state is "not editing"
        }

        /**
         * Left as a no-op; updateWorksheets calls it for the selected tab.
         */
        public void setCloseButtonHighlightEnabled(boolean highlightEnabled) {
            // Close button highlighting is not implemented.
        }

        /**
         * Updates the title and number-of-views label.
         */
        public void updateTitle() {
            // The view count label is hidden at zero, so an empty worksheet shows only its name.
            textEditor.setText(ws.getName());
            int viewCount = ws.getViewCount();
            viewCountLabel.setVisible(viewCount > 0);
            viewCountLabel.setText(String.valueOf(viewCount));

            // the delete button is visible if there is more than one worksheet or,
            // unless customer_cd is set, the worksheet contains views
            final int worksheetCount = desktop.getEnvironment().getWorksheets().size();
            closeButton.setVisible(worksheetCount > 1 || (!XTPMain.customer_cd && viewCount > 0));
            // The popup's delete item is shared by all tabs, so the header updated last decides;
            // with more than one worksheet every header makes it visible.
            deleteCurrentWorksheetItem.setVisible(closeButton.isVisible());
        }

        /**
         * Updates the selection and mouse rollover state.
         *
         * @param rollover rollover state
         */
        public void updateTitleState(boolean rollover) {
            textEditor.setRollover(rollover);

            // A tab counts as selected when the pane's selected tab component is this very header.
            textEditor.setSelected(getTabComponentAt(getSelectedIndex()) == this);
        }

        /**
         * Shows the text editor of the tab title component.
         */
        public void startTitleEditing() {
            textEditor.startEditing();
        }

        /**
         * Stops editing, hides the text editor, and rename the worksheet name when desired.
         *
         * @param save flag for storing the entered title to the worksheet.
         */
        private void finishTitleEditing(boolean save) {
            // Prevent recursive call to this method by the lost-focus event.
            if (renameSaveInProgress)
                return;
            // The guard is cleared in finally, so it is also reset by the early return after the
            // rename dialog.
            renameSaveInProgress = true;
            try {
                final String editorText = textEditor.getText();
                textEditor.stopEditing();
                // An unchanged name skips the uniqueness check, which would otherwise fail against
                // the worksheet's own name.
                if (save && !editorText.equals(ws.getName())) {
                    if (!UniqueNameUtil.isUnique(editorText, desktop.getEnvironment().getWorksheetNames())) {
                        NiftyOptionPane.showMessageDialog(this, Messages.getString("XTPDesktop.nameIsNotUniqueDialogText"),
                                "NameIsNotUniqueDialog");
                        // Example: renaming to a name another worksheet already has shows the
                        // dialog and reopens the editor with the typed text; updateTitle is
                        // skipped, so the old name is not restored into it.
                        textEditor.startEditing();    // set back to edit mode to allow modification
                        return;
                    } else
                        ws.setName(editorText);
                }

                updateTitle();
                updateTitleState(false);
            } finally {
                renameSaveInProgress = false;
            }
        }
    }


    /**
     * Index of the tab currently shown in rollover state, or -1 for none.
     */
    private int rolloverWorksheetTabIndex = -1;

    /**
     * Listeners registered to the worksheetsTabbedPane.
     */
    private List<MouseListener> worksheetsTabbedPaneMouseListeners;

    /**
     * Flag to avoid re-entrant updates while the tabs are being rebuilt.
     */

    private boolean updatingWorksheets;

    /**
     * Current worksheet, shown as real tab content; the popup's delete and rename actions act on
     * this field rather than on the tab under the mouse.
     */
    private XTPWorksheet worksheet;

    /**
     * Adds the trailing "+" tab and close buttons; headers read it only when they are built, so
     * any change needs the rebuild done in setTabExtensionsShown.
     */
    private boolean tabExtensionsShown;

    /**
     * Delete worksheet menu-item in popup menu.
     */
    private JMenuItem deleteCurrentWorksheetItem;

    public WorksheetsTabbedPane(XTPDesktop desktop) {
        this.desktop = desktop;

        // The first menu is for a worksheet tab; the second is used on empty space and on the "+"
        // tab.
        JPopupMenu popOnExistingWS = new JPopupMenu();
        JPopupMenu popOnNew = new JPopupMenu();

        Action createWorksheetAction = new AbstractAction(Messages.getString("XTPDesktop.newWorksheetMenuText")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                desktop.newWorksheet(null, true);
            }
        };

        Action deleteCurrentWorksheetAction = new AbstractAction(Messages.getString("XTPDesktop.deleteWorksheetMenuText")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Acts on the current worksheet field; the popup handler selects the clicked tab
                // first, but the switch itself happens later through the change listener.
                desktop.deleteWorksheet(worksheet);
            }
        };

        Action renameCurrentWorksheetAction = new AbstractAction(Messages.getString("XTPDesktop.renameWorksheetMenuText")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                desktop.renameWorksheet(worksheet, null);
            }
        };

        // fill popup menus with worksheet actions
        popOnExistingWS.add(createWorksheetAction);
        popOnExistingWS.addSeparator();
        // The returned item is kept so updateTitle can hide it whenever the close button is
        // hidden.
        deleteCurrentWorksheetItem = popOnExistingWS.add(deleteCurrentWorksheetAction);
        popOnExistingWS.add(renameCurrentWorksheetAction);
        popOnNew.add(createWorksheetAction);

        putClientProperty("horizontallyFillTabTitle", Boolean.TRUE);
        putClientProperty("labelShiftY", 4);

        worksheetsTabbedPaneMouseListeners = new ArrayList<MouseListener>();
        // getMouseListeners returns an array, so removing listeners inside the loop does not
        // disturb the iteration.
        for (MouseListener ml : getMouseListeners()) {
            worksheetsTabbedPaneMouseListeners.add(ml);
            removeMouseListener(ml);
        }

        // Replaces the removed listeners for clicks, popups and rollover tracking on the tab
        // headers.
        class WorksheetTabbedPaneMouseHandler extends MousePopupAdapter implements MouseMotionListener {
            @Override
            public void popupTriggered(MouseEvent e) {
                // tabForCoordinate gives -1 off all tabs; the "+" tab, when present, is always the
                // last index.
                int lastPopupTriggeredTab = getUI().tabForCoordinate(WorksheetsTabbedPane.this, e.getX(), e.getY());
                boolean onPlusTab = tabExtensionsShown && lastPopupTriggeredTab == getTabCount() - 1;

                if (lastPopupTriggeredTab >= 0 && !onPlusTab) {
                    // A popup on a worksheet tab opens only if the point lies inside that tab's
                    // bounds, and the tab is selected before the menu is shown.
                    if (getBoundsAt(lastPopupTriggeredTab).contains(e.getX(), e.getY())) {
                        setSelectedIndex(lastPopupTriggeredTab);   // only on the tab itself change the tabIndex
                        popOnExistingWS.show(WorksheetsTabbedPane.this, e.getX(), e.getY());
                    }
                } else {
                    popOnNew.show(WorksheetsTabbedPane.this, e.getX(), e.getY());
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // After forwarding, the pane's own rollover tab is cleared as well.
                for (MouseListener ml : worksheetsTabbedPaneMouseListeners)
                    ml.mouseExited(e);
                setRolloverTab(-1);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);

                // Handle left clicks
                if (e.getButton() == MouseEvent.BUTTON1) {
                    int clickedTabIndex = getUI().tabForCoordinate(WorksheetsTabbedPane.this, e.getX(), e.getY());

                    // double click outside of all tabs creates a new worksheet
                    if (clickedTabIndex < 0) {
                        // Even click counts create a worksheet: counts 2 and 4 create one, 1 and 3
                        // do nothing.
                        if (e.getClickCount() % 2 == 0)
                            desktop.newWorksheet(null, true);
                        return;
                    }
                    // click on the "+" tab creates a new worksheet
                    if (tabExtensionsShown && clickedTabIndex == getTabCount() - 1) {
                        desktop.newWorksheet(null, true);
                        return;
                    }

                    // else we clicked on a titleTab
                    if (e.getClickCount() % 2 == 1) {
                        setSelectedIndex(clickedTabIndex);   // only on the tab itself change the tabIndex
                        ((TabTitleComponent) getTabComponentAt(clickedTabIndex)).updateTitleState(true);
                        Component c = getSelectedComponent();
                        // Only the current worksheet is real content, so for a tab holding an
                        // empty panel nothing is brought to front here.
                        if (c instanceof XTPWorksheet)
                            ((XTPWorksheet) c).allDetachedViewsToFront();
                    } else {
                        // on double click start renaming the selected tab
                        final int selectedTabIndex = getSelectedIndex();
                        if (selectedTabIndex >= 0)
                            ((TabTitleComponent) getTabComponentAt(selectedTabIndex)).startTitleEditing();
                    }
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // Dragging, including tab drag-and-drop, clears any rollover highlight.
                setRolloverTab(-1);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                int tabIndex = getUI().tabForCoordinate(WorksheetsTabbedPane.this, e.getX(), e.getY());
                setRolloverTab(tabIndex);
            }

            /**
             * Updates the rollover tab.
             *
             * @param newIndex index of the tab with the rollover state
             */
            private void setRolloverTab(int newIndex) {
                // Does nothing when the index is unchanged; moving from tab 2 to tab 0 turns tab 2
                // off, then tab 0 on.
                if (rolloverWorksheetTabIndex == newIndex)
                    return;

                // Remove the rollover state of the previous rollover tab.
                if (rolloverWorksheetTabIndex > -1) {
                    setTabRolloverState(rolloverWorksheetTabIndex, false);
                }

                rolloverWorksheetTabIndex = newIndex;

                // Change the rollover state of the newly set rollover tab.
                if (newIndex > -1) {
                    setTabRolloverState(newIndex, true);
                }
            }

            /**
             * Sets the rolloverstate of a tab.
             *
             * @param tabIndex index of the tab that changes it state
             * @param rollover rollover state to be set
             */
            private void setTabRolloverState(int tabIndex, boolean rollover) {
                // The tab component is either a TabTitleComponent or, for the last tab with
                // extensions shown, the "+" label.
                Component tc = getTabComponentAt(tabIndex);

                // Handle worksheet tabs
                if (tc instanceof TabTitleComponent) {
                    TabTitleComponent ttc = (TabTitleComponent) tc;
                    ttc.updateTitleState(rollover);
                    return;
                }

                // Handle "worksheetCreateTab" label
                if (tabExtensionsShown && getTabCount() - 1 == tabIndex) {
                    JLabel label = (JLabel) tc;
                    // The icon is swapped only when the label uses one; the text "+" fallback has
                    // no rollover look.
                    if (label.getIcon() != null)
                        label.setIcon(XTPSkin.getInstance().getTabCreateButtonIcon(
                                rollover ? XTPSkin.ButtonState.ROLLOVER :
                                        XTPSkin.ButtonState.NORMAL));
                    return;
                }
            }
        }
        WorksheetTabbedPaneMouseHandler mouseHandler = new WorksheetTabbedPaneMouseHandler();
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);

        addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent evt) {
                // Switch worksheets only if not updating and displayable.
                if (updatingWorksheets || !isDisplayable())
                    return;

                // The selection is read again when the runnable runs; only a tab holding an empty
                // panel causes a switch, and choosing the current worksheet's tab does nothing.
                SwingUtilities.invokeLater(
                        new Runnable() {
                            @Override
                            public void run() {
                                Component selected = getSelectedComponent();
                                if (!(selected instanceof WorksheetPlaceholder))
                                    return;
                                desktop.getEnvironment().setWorksheet(desktop,
                                        ((WorksheetPlaceholder) selected).worksheet);
                            }
                        });
            }
        });
    }

    /**
     * Created on the first getComponent call and reused after that; null until then.
     */
    private TabbedPaneDnDWrapper dndWrapper;

    /**
     * Get tab extensions shown.
     *
     * @return tab extensions shown
     */
    public boolean isTabExtensionsShown() {
        return tabExtensionsShown;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTabExtensionsShown(boolean tabExtensionsShown) {
        // Only a real change rebuilds the tabs; the wrapper, if it already exists, is told whether
        // the last tab must stay in place.
        if (this.tabExtensionsShown != tabExtensionsShown) {
            // set property and consider if drag worksheets to + tab is allowed or not
            this.tabExtensionsShown = tabExtensionsShown;
            if (dndWrapper != null)
                dndWrapper.setLastTabFixed(tabExtensionsShown);
            // update worksheets
            updateWorksheets();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public XTPWorksheet getWorksheet() {
        return worksheet;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWorksheet(XTPWorksheet worksheet) {
        // Every call rebuilds all tabs, even if the same worksheet is passed again.
        this.worksheet = worksheet;
        updateWorksheets();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateWorksheets() {
        // A nested call is dropped, not queued, so changes made while a rebuild runs are not shown
        // until the next call.
        if (updatingWorksheets)
            return;
        updatingWorksheets = true;

        removeAll();
        // With no current worksheet no worksheet tabs are built, leaving at most the "+" tab.
        if (this.worksheet != null) {
            int tabNum = 0;
            int currentTabNum = -1;
            // Tab index equals the index in the environment's worksheet list, which the
            // drag-and-drop handler relies on when it maps tabs to worksheets.
            for (XTPWorksheet worksheet : desktop.getEnvironment().getWorksheets()) {
                if (worksheet == this.worksheet) {
                    addTab(worksheet.getTabName(), worksheet);
                    currentTabNum = tabNum;
                } else {
                    addTab(worksheet.getTabName(), new WorksheetPlaceholder(worksheet));
                }
                TabTitleComponent ttc = new TabTitleComponent(worksheet);
                ttc.setName("ttc_" + tabNum);
                // Each header is named ttc_ followed by its index.
                setTabComponentAt(tabNum++, ttc);
            }

            // If the current worksheet is not in the list, no tab is selected here.
            if (currentTabNum != -1) {
                setSelectedIndex(currentTabNum);
                // Reset the rollover state of the selected tab.
                final TabTitleComponent selectedTC = (TabTitleComponent) getTabComponentAt(currentTabNum);
                selectedTC.setCloseButtonHighlightEnabled(true);
                selectedTC.updateTitleState(false);
            }
        }
        // The "+" tab has no content and is disabled, so it can never become the selected tab.
        if (tabExtensionsShown) {
            JLabel label = new JLabel();
            label.setName("worksheetCreateTab");

            Icon icon = XTPSkin.getInstance().getTabCreateButtonIcon(XTPSkin.ButtonState.NORMAL);
            if (icon == null)
                label.setText("+");
            else
                label.setIcon(icon);

            label.setHorizontalAlignment(SwingConstants.CENTER);
            label.setVerticalAlignment(SwingConstants.CENTER);
            label.setOpaque(false);
            JComponent dummy = null;
            addTab("", dummy); // no content; the tab component is set below
            setTabComponentAt(getTabCount() - 1, label);
            setEnabledAt(getTabCount() - 1, false);
        }

        updatingWorksheets = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateWorkSheetTitles(XTPWorksheet ws) {
        // A null argument refreshes every header; otherwise only the first header whose worksheet
        // equals the argument is refreshed.
        for (int i = 0; i < getTabCount(); i++) {
            if (getTabComponentAt(i) instanceof TabTitleComponent) {
                TabTitleComponent ttc = (TabTitleComponent) getTabComponentAt(i);
                if (ws != null) {
                    if (ws.equals(ttc.ws)) {
                        ttc.updateTitle();
                        return; // stop here by finding this specific worksheet title and update it
                    }
                } else {
                    // if no specific worksheet need to be updated we have to update all
                    ttc.updateTitle();
                }
            }
        }
    }

    @Override
    public JComponent getComponent() {
        // Returns the cached wrapper, so the same component is embedded each time.
        if (dndWrapper != null)
            return dndWrapper;

        // create wrapper to enable the worksheet tab-panel for Drag&Drop
        final XTPEnvironment environment = desktop.getEnvironment();

        TabbedPaneDnDWrapper.Handler handler = new TabbedPaneDnDWrapper.Handler() {
            @Override
            public void moveTab(JTabbedPane tabbedPane, int oldTabIndex, int newTabIndex) {
                // Tab indices are passed straight to the environment as worksheet indices, which
                // holds because tab order mirrors the list and the "+" tab is kept last.
                environment.moveWorksheet(oldTabIndex, newTabIndex);
            }

            @Override
            public boolean handleInternalFrameDrop(
                    int dropAction, JInternalFrame frame, int dropTabIndex) {
                // Get source worksheet and view.
                XTPWorksheet srcWorksheet = environment.getWorksheetOfInternalFrame(frame);
                if (srcWorksheet == null)
                    return false;
                XTPView view = srcWorksheet.findViewByInternalFrame(frame);
                if (view == null)
                    return false;

                List<XTPWorksheet> worksheets = environment.getWorksheets();

                // Get destination worksheet.
                XTPWorksheet dstWorksheet;
                // Example: with 3 worksheets, dropping on tabs 0 to 2 targets that worksheet,
                // while -1 or the "+" tab at index 3 creates a new one.
                if (dropTabIndex >= 0 && dropTabIndex < worksheets.size()) {
                    // Drop on an existing worksheet.
                    dstWorksheet = worksheets.get(dropTabIndex);
                } else {
                    // Drop outside of all worksheets: create a new one.
                    dstWorksheet = desktop.newWorksheet(null, false);
                }
                if (dstWorksheet == null)
                    return false;

                // Move or copy view.
                if (srcWorksheet != dstWorksheet && dropAction == TransferHandler.MOVE) {
                    srcWorksheet.removeView(view);
                    dstWorksheet.addView(view);
                    return true;
                } else if (dropAction == TransferHandler.COPY) {
                    dstWorksheet.copyView(view);
                    return true;
                }

                return false;
            }
        };

        // The wrapper is told at once whether the "+" tab is shown, so it keeps the last tab
        // fixed.
        dndWrapper = new TabbedPaneDnDWrapper(this, handler);
        dndWrapper.setLastTabFixed(tabExtensionsShown);
        return dndWrapper;
    }
}
