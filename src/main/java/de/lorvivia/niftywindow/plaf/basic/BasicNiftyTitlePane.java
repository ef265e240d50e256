/*
 * Draws and manages the title bar of a NiftyWindow. It paints the background, which is a color, a
 * PaintSource, or a fill of a custom shape, then a bottom shadow line and the title text clipped
 * to fit. It hosts an icon label, iconify, maximize/restore and close buttons, an optional menu
 * bar, and left and right title components. The constructor builds defaults, actions, buttons and
 * color keys, then reads every window property once. addNotify installs a property change listener
 * that keeps the pane in sync, and removeNotify removes it. The inner TitlePaneLayout positions
 * children from the leading and trailing edges, and MouseHandler handles the popup menu, dragging
 * and double clicks.
 */
package de.lorvivia.niftywindow.plaf.basic;

import de.lorvivia.clienttoolkit.CTMessages;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.paintsource.PaintSource;
import de.lorvivia.clienttoolkit.plaf.sion.SionUtilities;
import de.lorvivia.niftywindow.NiftyRootPane;
import de.lorvivia.niftywindow.NiftyWindow;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

/**
 * All state is read from the window passed at construction; the root pane is cached from that
 * window rather than found through the component hierarchy.
 */
public class BasicNiftyTitlePane extends JComponent {
    /**
     * One shared instance is returned by getButtonSize for hidden components, so callers must not
     * modify the Dimension they get back.
     */
    private static final Dimension EMPTY_DIMENSION = new Dimension(0, 0);
    /**
     * UIManager boolean key; when true and the window has a menu bar, the icon label gets no icon
     * and is hidden.
     */
    private static final String MENU_REPLACES_ICON_BUTTON_PROPERTY = "NiftyTitlePane.menuReplacesIconButton";
    /**
     * UIManager key read by setActive; only an explicit Boolean.FALSE stops button opacity from
     * following the active state, so a missing key lets it follow.
     */
    private static final String ACTIVE_CAPTION_BUTTONS_OPAQUE_PROPERTY = "NiftyTitlePane.activeCaptionButtonsOpaque";
    /**
     * Base insets; their vertical sum of 4 is used when centering the title/menu bar group and the
     * non-frame title height.
     */
    private static final Insets SPACING = new Insets(2, 2, 2, 0);
    /**
     * Resolves to top 5, left 2, bottom 5, right 0, and feeds the default button margins built in
     * setSkinMargins.
     */
    private static final Insets WINDOW_BUTTON_SPACING = new Insets(5, SPACING.left, 5, SPACING.right);
    /**
     * Resolves to top 1, left 4, bottom 2, right 1: horizontal sum 5, vertical sum 3.
     */
    private static final Insets TITLE_COMPONENT_SPACING = new Insets(1, 4, SPACING.bottom, 1);
    /**
     * Space around the painted title text; its horizontal sum of 5 is added to the text width when
     * the layout reserves room for the title.
     */
    private static final Insets TITLE_TEXT_SPACING = new Insets(2, 4, 2, 1);
    private static final Dimension MAX_DIMENSION = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    private static final Border HANDY_EMPTY_BORDER = new EmptyBorder(0, 0, 0, 0);

    /**
     * determineColors overwrites the active background, foreground, shadow and paint source keys
     * for every decoration style, so these active defaults only hold until the constructor runs
     * it; the inactive keys keep their defaults.
     */
    protected static final String DEFAULT_ACTIVEBACKGROUNDKEY = "InternalFrame.activeTitleBackground";
    protected static final String DEFAULT_ACTIVEFOREGROUNDKEY = "InternalFrame.activeTitleForeground";
    protected static final String DEFAULT_ACTIVESHADOWKEY = "InternalFrame.borderShadow";
    protected static final String DEFAULT_INACTIVEBACKGROUNDKEY = "InternalFrame.inactiveTitleBackground";
    protected static final String DEFAULT_INACTIVEFOREGROUNDKEY = "InternalFrame.inactiveTitleForeground";
    protected static final String DEFAULT_INACTIVESHADOWKEY = "InternalFrame.borderDarkShadow";
    protected static final String DEFAULT_ACTIVE_BACKGROUND_PAINTSOURCE_KEY = "InternalFrame.activeTitleBackgroundPaintSource";
    protected static final String DEFAULT_INACTIVE_BACKGROUND_PAINTSOURCE_KEY = "InternalFrame.inactiveTitleBackgroundPaintSource";

    /**
     * Looks up skinID plus the suffix first, then "NiftyTitlePane" plus the suffix; a null or
     * empty skin goes straight to the second key, and the result may still be null, which callers
     * replace with hard-coded insets.
     */
    private static Insets getSkinMargin(String skinID, String keySuffix) {
        if (skinID != null && !skinID.isEmpty()) {
            Insets margin = UIManager.getInsets(skinID + keySuffix);
            if (margin != null) {
                return margin;
            }
        }
        return UIManager.getInsets("NiftyTitlePane" + keySuffix);
    }

    protected boolean isPalette = false;

    protected Icon          paletteCloseIcon;
    protected int			paletteTitleHeight;

    /**
     * Set by setSkinMargins and non-null after it runs, because each lookup has a hard-coded
     * fallback; the layout reads them for widths, heights and positions.
     */
    protected Insets        windowControlGroupMargin;
    protected Insets        closeButtonMargin;
    protected Insets        toggleButtonMargin;
    protected Insets        iconifyButtonMargin;
    protected Insets        iconButtonMargin;
    protected Insets        menuBarMargin;

    /**
     * When non-null, paintComponent fills this shape instead of the whole rectangle and the pane
     * is made non-opaque.
     */
    protected Shape         shape;
    /**
     * Kept so uninstallListeners removes the same instance that installListeners added.
     */
    private PropertyChangeListener  propertyChangeListener;

    /**
     * Null for any decoration style other than FRAME; every place that shows it checks for null
     * first.
     */
    private JPopupMenu      popupMenu;
    /**
     * Created only when the window supports always-on-top; otherwise it stays null and
     * updateAlwaysOnTop does nothing.
     */
    private JCheckBoxMenuItem alwaysOnTopMI;
    /**
     * These actions are shared by the buttons and the popup menu items, so enabling or disabling
     * one affects both.
     */
    private Action          closeAction;
    private Action          iconifyAction;
    private Action          restoreAction;
    private Action          maximizeAction;
    private JSeparator      separator;
    private TitleIconButton iconButton;
    /**
     * Rebound between restoreAction and maximizeAction by updateToggleButton depending on the
     * maximized state.
     */
    private JButton         toggleButton;
    private JButton         iconifyButton;
    private JButton         closeButton;
    /**
     * Loaded once in createButtons; the minimize pair is shown on the toggle button while the
     * window is maximized, and the maximize pair otherwise.
     */
    private Icon            maximizeIcon;
    private Icon            maximizeRolloverIcon;
    private Icon            minimizeIcon;
    private Icon            minimizeRolloverIcon;

    private JMenuBar        jMenuBar;

    protected NiftyWindow        window;
    protected NiftyRootPane      rootPane;

    private String          activeBackgroundKey = DEFAULT_ACTIVEBACKGROUNDKEY;
    private String          activeForegroundKey = DEFAULT_ACTIVEFOREGROUNDKEY;
    private String          activeShadowKey = DEFAULT_ACTIVESHADOWKEY;
    private String          inactiveBackgroundKey = DEFAULT_INACTIVEBACKGROUNDKEY;
    private String          inactiveForegroundKey = DEFAULT_INACTIVEFOREGROUNDKEY;
    private String          inactiveShadowKey = DEFAULT_INACTIVESHADOWKEY;
    private String          activeBackgroundPaintSourceKey = DEFAULT_ACTIVE_BACKGROUND_PAINTSOURCE_KEY;
    private String          inactiveBackgroundPaintSourceKey = DEFAULT_INACTIVE_BACKGROUND_PAINTSOURCE_KEY;

    private JComponent titleComponent;
    private JComponent rightTitleComponent;
    /**
     * When set, takes precedence over every icon the window or UIManager would otherwise supply.
     */
    private Icon overriddenIcon;

    boolean    lastMaximizable;

    boolean lastIconifiable;

    /**
     * The call order matters. installDefaults sets a font and non-null margins before anything
     * measures. installSubcomponents creates actions before the buttons that bind them.
     * determineColors sets the color keys that setActive reads inside updateFromWindowProperties.
     * The window listener is not added here, only in addNotify.
     */
    public BasicNiftyTitlePane(NiftyWindow window) {
        this.window = window;

        // Must be assigned before installSubcomponents, because createPopupMenu calls
        // getWindowDecorationStyle, which goes through getRootPane.
        rootPane = window.getNiftyRootPane();

        installDefaults();

        installSubcomponents();

        determineColors();

        updateFromWindowProperties();

        setLayout(createLayout());
        setOpaque(true);
        // One handler serves both press/release/click and drag events, so its drag state carries
        // from press to drag to release.
        MouseHandler mouseHandler = new MouseHandler();
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
    }

    /**
     * Takes the root pane's parent as the window; a parent that is not a NiftyWindow fails the
     * cast, and a null parent fails when the main constructor asks it for its root pane.
     */
    public BasicNiftyTitlePane(NiftyRootPane rootPane) {
        this((NiftyWindow) rootPane.getParent());
    }

    /**
     * Called from addNotify; each call creates a fresh handler and replaces the field, and
     * removeNotify removes it again, so the two stay paired.
     */
    private void installListeners() {
        if (window != null) {
            // add property change listener to window
            propertyChangeListener = createWindowPropertyChangeListener();
            window.addPropertyChangeListener(propertyChangeListener);
        }
    }

    public void uninstallListeners() {
        if (window != null) {
            // remove property change listener from window
            window.removePropertyChangeListener(propertyChangeListener);
        }

    }

    private PropertyChangeListener createWindowPropertyChangeListener() {
        return new PropertyChangeHandler();
    }

    /**
     * Returns the cached NiftyRootPane instead of walking parents, so it works before this pane is
     * added to any hierarchy.
     */
    @Override
    public JRootPane getRootPane() {
        return rootPane;
    }

    /**
     * Only windows that are Frames consult the root pane's decoration style; every other window is
     * treated as JRootPane.FRAME.
     */
    private int getWindowDecorationStyle() {
        if (window instanceof Frame) {
            return getRootPane().getWindowDecorationStyle();
        }
        return JRootPane.FRAME;
    }

    /**
     * Pulls every window-backed piece of state. It runs in the constructor and again in addNotify,
     * so changes made while detached, with no listener installed, are picked up. The skin is
     * applied last, so the final margins and font come from it.
     */
    private void updateFromWindowProperties() {
        updateMaximized();
        updateClosable();
        updateIconifiable();
        updateAlwaysOnTop();
        setJMenuBar(window.getJMenuBar());
        iconButton.updateIcon();
        setTitleComponent(window.getTitleComponent());
        setRightTitleComponent(window.getRightTitleComponent());
        setActive(window.isActive());
        setSkinID(window.getSkinID());
    }

    @Override
    public void addNotify() {
        // The superclass call runs first so the component is displayable before children are
        // synchronized and the listener is attached.
        super.addNotify();

        if (window != null) {
            updateFromWindowProperties();

            installListeners();
        }
    }

    @Override
    public void removeNotify() {
        // Detaching removes the listener; changes made while detached are caught by the next
        // addNotify.
        super.removeNotify();

        uninstallListeners();
    }

    /**
     * Actions must exist before the popup menu and the buttons, which both bind them. All four
     * buttons are added here, and the update methods later remove or re-add toggle, iconify and
     * close as window flags change.
     */
    private void installSubcomponents() {
        createActions();
        setPopupMenu(createPopupMenu());
        createButtons();
        add(iconButton);
        add(iconifyButton);
        add(toggleButton);
        add(closeButton);
    }

    /**
     * Uses skinID plus ".titleFont" when that font exists, otherwise "InternalFrame.titleFont";
     * both lookups use this component's locale.
     */
    private void setSkinFont(String skinID) {
        if (skinID != null) {
            Font font = UIManager.getFont(skinID + ".titleFont", getLocale());
            if (font != null) {
                setFont(font);
                return;
            }
        }

        setFont(UIManager.getFont("InternalFrame.titleFont", getLocale()));
    }

    /**
     * Each margin comes from the skin key, then the NiftyTitlePane key, then a hard-coded default.
     * For example, the default closeButtonMargin is top 5, left 4, bottom 5, right 8, giving 12
     * horizontal and 10 vertical. The default iconButtonMargin is top 2, left 4, bottom 2, right
     * 0.
     */
    private void setSkinMargins(String skinID) {
        iconButtonMargin = getSkinMargin(skinID, ".iconButtonMargin");
        if (iconButtonMargin == null) {
            iconButtonMargin = new Insets(SPACING.top, 4, SPACING.bottom, 0);
        }

        menuBarMargin = getSkinMargin(skinID, ".menuBarMargin");
        if (menuBarMargin == null) {
            menuBarMargin = new Insets(TITLE_COMPONENT_SPACING.left, 4, SPACING.bottom,
                            SPACING.right);
        }

        windowControlGroupMargin =
            getSkinMargin(skinID, ".windowControlGroupMargin");
        if (windowControlGroupMargin == null) {
            windowControlGroupMargin = new Insets(0, 0, 0, 0);
        }

        closeButtonMargin = getSkinMargin(skinID, ".closeButtonMargin");
        if (closeButtonMargin == null) {
            closeButtonMargin =
                new Insets(WINDOW_BUTTON_SPACING.top, 4, WINDOW_BUTTON_SPACING.bottom, 8);
        }

        toggleButtonMargin = getSkinMargin(skinID, ".toggleButtonMargin");
        if (toggleButtonMargin == null) {
            toggleButtonMargin =
                new Insets(WINDOW_BUTTON_SPACING.top, 2, WINDOW_BUTTON_SPACING.bottom, 0);
        }

        iconifyButtonMargin = getSkinMargin(skinID, ".iconifyButtonMargin");
        if (iconifyButtonMargin == null) {
            iconifyButtonMargin =
                new Insets(WINDOW_BUTTON_SPACING.top, 2, WINDOW_BUTTON_SPACING.bottom, 0);
        }
    }

    /**
     * Does not revalidate or repaint; the skinID branch of the property handler does that after
     * calling it.
     */
    private void setSkinID(String skinID) {
        setSkinFont(skinID);
        setSkinMargins(skinID);
    }

    /**
     * Compares by identity, so setting the same component again is a no-op. The old component is
     * removed as a child before the new one is added.
     */
    public void setTitleComponent(JComponent titleComponent) {
        if (this.titleComponent != titleComponent) {
            if (this.titleComponent != null) {
                remove(this.titleComponent);
            }

            this.titleComponent = titleComponent;

            if (titleComponent != null) {
                add(titleComponent);
            }

            revalidate();
            repaint();
        }
    }

    /**
     * Same identity rule as setTitleComponent; the right title component is placed below the
     * window control buttons by the layout.
     */
    public void setRightTitleComponent(JComponent rightTitleComponent) {
        if (this.rightTitleComponent != rightTitleComponent) {
            if (this.rightTitleComponent != null) {
                remove(this.rightTitleComponent);
            }

            this.rightTitleComponent = rightTitleComponent;

            if (rightTitleComponent != null) {
                add(rightTitleComponent);
            }

            revalidate();
            repaint();
        }
    }

    /**
     * There is no identity check, so passing the current bar removes and re-adds it and always
     * triggers a revalidate and repaint.
     */
    public void setJMenuBar(JMenuBar jMenuBar) {
        if (this.jMenuBar != null) {
            remove(this.jMenuBar);
        }

        this.jMenuBar = jMenuBar;

        if (jMenuBar != null) {
            add(jMenuBar);
        }

        revalidate();
        repaint();
    }

    public JPopupMenu getPopupMenu() {
        return popupMenu;
    }

    /**
     * Only stores the menu; it is shown by showSystemMenu and by the mouse handler on a popup
     * trigger.
     */
    public void setPopupMenu(JPopupMenu popupMenu) {
        this.popupMenu = popupMenu;
    }

    public Shape getShape() {
        return shape;
    }

    /**
     * Returns early only when the old shape is non-null and equal to the new one. A non-null shape
     * makes the pane non-opaque so the area outside the shape is not filled, and a "shape"
     * property change is fired for listeners.
     */
    public void setShape(Shape shape) {
        Shape oldShape = this.shape;
        if (oldShape != null && oldShape.equals(shape)) {
            return;
        }

        this.shape = shape;
        setOpaque(shape == null);
        putClientProperty("backgroundColorRoot", Boolean.TRUE);
        firePropertyChange("shape", oldShape, shape);
        repaint();
    }

    /**
     * Maps the decoration style to UIManager key sets: the error, warning and question-like
     * dialogs (question, color chooser, file chooser) get OptionPane keys, and any other style,
     * FRAME included, gets the system caption keys. It runs once from the constructor.
     */
    private void determineColors() {
        switch (getWindowDecorationStyle()) {
        case JRootPane.ERROR_DIALOG:
            activeBackgroundKey = "OptionPane.errorDialog.titlePane.background";
            activeForegroundKey = "OptionPane.errorDialog.titlePane.foreground";
            activeShadowKey = "OptionPane.errorDialog.titlePane.shadow";
            activeBackgroundPaintSourceKey = "OptionPane.errorDialog.titlePane.backgroundPaintSource";
            break;

        case JRootPane.QUESTION_DIALOG:
        case JRootPane.COLOR_CHOOSER_DIALOG:
        case JRootPane.FILE_CHOOSER_DIALOG:
            activeBackgroundKey = "OptionPane.questionDialog.titlePane.background";
            activeForegroundKey = "OptionPane.questionDialog.titlePane.foreground";
            activeShadowKey = "OptionPane.questionDialog.titlePane.shadow";
            activeBackgroundPaintSourceKey = "OptionPane.questionDialog.titlePane.backgroundPaintSource";
            break;

        case JRootPane.WARNING_DIALOG:
            activeBackgroundKey = "OptionPane.warningDialog.titlePane.background";
            activeForegroundKey = "OptionPane.warningDialog.titlePane.foreground";
            activeShadowKey = "OptionPane.warningDialog.titlePane.shadow";
            activeBackgroundPaintSourceKey = "OptionPane.warningDialog.titlePane.backgroundPaintSource";
            break;

        default:
            activeBackgroundKey = "activeCaption";
            activeForegroundKey = "activeCaptionText";
            activeShadowKey = "activeCaptionBorder";
            activeBackgroundPaintSourceKey = "activeCaptionBackgroundPaintSource";
            break;
        }
    }

    /**
     * Background comes from the window's own color when set, else UIManager. Foreground comes from
     * UIManager only, with the key chosen by the active state.
     */
    private void changeColors() {
        Color background = getCurrentWindowBackground(window);
        setBackground(background);

        if (window.isActive()) {
            setForeground(UIManager.getColor(activeForegroundKey));
        } else {
            setForeground(UIManager.getColor(inactiveForegroundKey));
        }
    }

    /**
     * The font set here is replaced when updateFromWindowProperties applies the skin. Margins are
     * loaded with a null skin so the layout has non-null insets before any skin is known.
     */
    private void installDefaults() {
        setFont(UIManager.getFont("InternalFrame.titleFont", getLocale()));

        paletteTitleHeight = UIManager.getInt("InternalFrame.paletteTitleHeight");
        paletteCloseIcon = UIManager.getIcon("InternalFrame.paletteCloseIcon");
        activeForegroundKey = DEFAULT_ACTIVEFOREGROUNDKEY;
        activeBackgroundKey = DEFAULT_ACTIVEBACKGROUNDKEY;
        activeShadowKey = DEFAULT_ACTIVESHADOWKEY;

        setSkinMargins(null);
    }

    /**
     * Does nothing unless the window is closable; otherwise the window decides what closing means
     * via doDefaultCloseAction.
     */
    private void close() {
        NiftyWindow window = getWindow();

        if (window != null && window.isClosable()) {
            window.doDefaultCloseAction();
        }
    }

    /**
     * There is no iconifiable check here; the iconify action's enabled state and the button's
     * visibility gate this path instead.
     */
    private void iconify() {
        NiftyWindow window = getWindow();
        if (window != null) {
            window.iconifyFrame();
        }
    }

    /**
     * Requires the window to be unlocked and resizable, to allow every bit of MAXIMIZED_BOTH in
     * its maximizable mask, and to not already be maximized in both directions. A maximizable mask
     * with only one of those bits makes this a no-op.
     */
    private void maximize() {
        NiftyWindow window = getWindow();
        if (window != null && !window.isLocked()
                        && window.isResizable()
                        && (window.getMaximizable() & NiftyWindow.MAXIMIZED_BOTH) == NiftyWindow.MAXIMIZED_BOTH
                        && window.getMaximized() != NiftyWindow.MAXIMIZED_BOTH) {
            window.maximizeFrame();
        }
    }

    /**
     * Restores when any bit of MAXIMIZED_BOTH is set, so a window maximized in only one direction
     * can also be restored, unless it is locked.
     */
    private void restore() {
        NiftyWindow window = getWindow();

        if (window != null && !window.isLocked()
                        && (window.getMaximized() & NiftyWindow.MAXIMIZED_BOTH) != 0) {
            window.restoreFrame();
        }
    }

    /**
     * Each action's label is read through getMenuText at construction, so the locale in effect
     * then is used.
     */
    protected void createActions() {
        closeAction = new CloseAction();
        iconifyAction = new IconifyAction();
        restoreAction = new RestoreAction();
        maximizeAction = new MaximizeAction();
    }

    /**
     * Used by the close button, the popup menu's last item and the double click on the icon.
     */
    private class CloseAction extends AbstractAction {
        public CloseAction() {
            super(getMenuText("close"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            close();
        }
    }

    /**
     * Labelled with the "minimize" text, but calls iconify, which asks the window to iconify.
     */
    private class IconifyAction extends AbstractAction {
        public IconifyAction() {
            super(getMenuText("minimize"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            iconify();
        }
    }

    /**
     * Bound to the toggle button while the window is maximized and enabled only then by
     * updateResizable.
     */
    private class RestoreAction extends AbstractAction {
        public RestoreAction() {
            super(getMenuText("restore"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            restore();
        }
    }

    /**
     * Bound to the toggle button while the window is not maximized and enabled only then by
     * updateResizable.
     */
    private class MaximizeAction extends AbstractAction {
        public MaximizeAction() {
            super(getMenuText("maximize"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            maximize();
        }
    }

    /**
     * For example, the key "close" becomes "InternalFrameTitlePane.closeButtonText", looked up for
     * this component's locale.
     */
    protected String getMenuText(String key) {
        return UIManager.getString("InternalFrameTitlePane." + key +
                        "ButtonText", getLocale());
    }

    /**
     * Only FRAME decoration gets a system menu; every other style returns null, which disables
     * popup display.
     */
    private JPopupMenu createPopupMenu() {
        if (getWindowDecorationStyle() != JRootPane.FRAME)
            return null;
       JPopupMenu menu = new JPopupMenu();
        addMenuItems(menu);
        return menu;
    }

    /**
     * A label rather than a button; it hides itself when it has no icon, and the layout and
     * painting skip hidden components.
     */
    private class TitleIconButton extends JLabel {
        public TitleIconButton() {
            setBorder(HANDY_EMPTY_BORDER);
            updateIcon();
        }

        private void updateIcon() {
            setIcon(determineIcon());
            setVisible(getIcon() != null);
        }

        /**
         * Priority order: the overridden icon; no icon when a menu bar is present and
         * MENU_REPLACES_ICON_BUTTON_PROPERTY is true; the active icon while active; the inactive
         * icon, which is also the fallback when the active icon is null; finally UIManager
         * "InternalFrame.icon".
         */
        private Icon determineIcon() {
            if (overriddenIcon != null) {
                return overriddenIcon;
            }

            Icon icon;

            if (window != null) {
                if (window.getJMenuBar() != null && UIManager.getBoolean(MENU_REPLACES_ICON_BUTTON_PROPERTY)) {
                    return null;
                }

                icon = window.isActive()
                   ? window.getActiveIcon()
                   : null;

                    if (icon == null) {
                    icon = window.getInactiveIcon();
                }
            } else {
                icon = null;
            }

            if (icon == null) {
                icon = UIManager.getIcon("InternalFrame.icon");
            }
            return icon;
        }
    }

    /**
     * Passing null returns to the normal icon choice made by determineIcon.
     */
    public void setOverriddenIcon(Icon icon) {
        this.overriddenIcon = icon;
        iconButton.updateIcon();
    }

    /**
     * Items appear in this order: restore, minimize, maximize, then always-on-top when supported,
     * a separator and close.
     */
    protected void addMenuItems(JPopupMenu menu) {
        JMenuItem mi = menu.add(restoreAction);
        int mnemonic = -1;
        if (mnemonic != -1) {
            mi.setMnemonic(mnemonic);
        }

        mi = menu.add(iconifyAction);
        mnemonic = -1;
        if (mnemonic != -1) {
            mi.setMnemonic(mnemonic);
        }

        mi = menu.add(maximizeAction);

        mnemonic = -1;
        if (mnemonic != -1) {
            mi.setMnemonic(mnemonic);
        }

        // The window's support for always-on-top is read once here, so the menu item exists only
        // if it was supported when the menu was built.
        if (getWindow().isAlwaysOnTopSupported()) {
            alwaysOnTopMI =
                new JCheckBoxMenuItem(CTMessages.getString("BasicNiftyTitlePane.alwaysOnTopMenuText"));

            // A ChangeListener fires on any model change of the item, not only selection, and each
            // time it pushes the current selection to the window; updateAlwaysOnTop's setSelected
            // also reaches this listener.
            alwaysOnTopMI.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    NiftyWindow window = getWindow();

                    if (window != null) {
                        window.setAlwaysOnTop(alwaysOnTopMI.isSelected());
                    }
                }
            });

            menu.add(alwaysOnTopMI);
        }

        menu.addSeparator();

        mi = menu.add(closeAction);
        mnemonic = -1;
        if (mnemonic != -1) {
            mi.setMnemonic(mnemonic);
        }
    }

    /**
     * Not focusable, so clicking a title button leaves keyboard focus in the window's content.
     */
    private static class TitleButton extends JButton {
        public TitleButton() {
            setFocusPainted(false);
            setFocusable(false);
        }
    }

    /**
     * For example, the tag "maximize" gives the name "maximizeBtn" and the UIManager keys
     * "InternalFrame.maximizeIcon" and "InternalFrame.maximizeRolloverIcon". setAction copies the
     * action's name as text, so the text is cleared right after.
     */
    private JButton makeButton(Action action, String tag) {
        JButton but = new TitleButton();
        but.setName(tag + "Btn");
        but.setAction(action);
        but.setText(null);
        but.putClientProperty("paintActive", Boolean.TRUE); // for background
                                                            // painting
        but.getAccessibleContext().setAccessibleName(
            UIManager.getString("InternalFrameTitlePane." + tag + "ButtonAccessibleName"));
        but.setIcon(UIManager.getIcon("InternalFrame." + tag + "Icon"));
        but.setRolloverIcon(UIManager.getIcon("InternalFrame." + tag + "RolloverIcon"));
        but.setOpaque(false);

        // fix the button's size to its current preferred size
        Dimension pref = but.getPreferredSize();
        but.setPreferredSize(pref);
        but.setMinimumSize(pref);

        return but;
    }

    /**
     * The toggle button starts bound to restoreAction with the maximize icons; updateResizable
     * later rebinds it to match the window's maximized state.
     */
    private void createButtons() {
        maximizeIcon = UIManager.getIcon("InternalFrame.maximizeIcon");
        maximizeRolloverIcon = UIManager.getIcon("InternalFrame.maximizeRolloverIcon");
        minimizeIcon = UIManager.getIcon("InternalFrame.minimizeIcon");
        minimizeRolloverIcon = UIManager.getIcon("InternalFrame.minimizeRolloverIcon");

        iconButton = new TitleIconButton();
        closeButton = makeButton(closeAction, "close");

        iconifyButton = makeButton(iconifyAction, "iconify");
        toggleButton = makeButton(restoreAction, "maximize");
        separator = new JSeparator(SwingConstants.VERTICAL);

        // When the window reports it is not undecorated, all four buttons and the separator are
        // hidden.
        if (!window.isUndecorated()) {
            iconButton.setVisible(false);
            closeButton.setVisible(false);
            iconifyButton.setVisible(false);
            toggleButton.setVisible(false);
            separator.setVisible(false);
        }
    }

    /**
     * Only FRAME decoration touches the buttons: their opacity follows the active state unless the
     * UIManager property is Boolean.FALSE, and their "paintActive" client property is updated
     * regardless. Colors and the icon are then refreshed and the whole root pane repaints.
     */
    private void setActive(boolean isActive) {
        if (getWindowDecorationStyle() == JRootPane.FRAME) {
            Boolean activeB = isActive ? Boolean.TRUE : Boolean.FALSE;

            if (UIManager.get(ACTIVE_CAPTION_BUTTONS_OPAQUE_PROPERTY) != Boolean.FALSE) {
                iconifyButton.setOpaque(isActive);
                closeButton.setOpaque(isActive);
                toggleButton.setOpaque(isActive);
            }

            iconifyButton.putClientProperty("paintActive", activeB);
            closeButton.putClientProperty("paintActive", activeB);
            toggleButton.putClientProperty("paintActive", activeB);
        }

        changeColors();
        iconButton.updateIcon();
        getRootPane().repaint();
    }

    /**
     * True only when the window's title is visible and the preferred title, short title or full
     * title, is non-null and non-empty.
     */
    public boolean showTitle() {
        if (window.isTitleVisible()) {
            String title = getPreferredTitle();
            return title != null && title.length() > 0;
        }
        return false;
    }

    /**
     * Returns false here, so updateSeparator only removes the separator if it is attached;
     * subclasses can override it to show one.
     */
    public boolean showSeparator() {
        return false;
    }

    /**
     * Adds or removes the separator only when its attachment differs from showSeparator, so
     * repeated calls cause no extra revalidation.
     */
    public void updateSeparator() {
        boolean show = showSeparator();
        if (show) {
            if (this.separator.getParent() == null) {
                add(this.separator);
                revalidate();
                repaint();
            }
        } else {
            if (this.separator.getParent() != null) {
                remove(this.separator);
                revalidate();
                repaint();
            }
        }
    }

    /**
     * Title text is painted rather than held in a child, so a revalidate and repaint pick up the
     * new text and width.
     */
    public void updateTitle() {
        updateSeparator();
        revalidate();
        repaint();
    }

    /**
     * The toggle button's state depends on maximized, movable, resizable and locked together, so
     * all these paths share updateResizable.
     */
    protected void updateMaximized() {
        updateResizable();
    }

    protected void updateMovable() {
        updateResizable();
    }

    /**
     * The toggle appears only for an unlocked, resizable window whose maximizable mask is
     * non-zero.
     */
    protected boolean showToggle() {
        return !window.isLocked()
                        && window.isResizable()
                        && window.getMaximizable() != 0;
    }

    /**
     * While the toggle is shown, a maximized window gets restoreAction with the minimize icons,
     * and any other window gets maximizeAction with the maximize icons. Both toggle and iconify
     * are re-added if either was detached. When the toggle is hidden, both actions are disabled
     * and only the toggle is removed.
     */
    protected void updateResizable() {
        if (showToggle()) {
            if (window.getMaximized() != NiftyWindow.MAXIMIZED_NONE) {
                updateToggleButton(restoreAction, minimizeIcon, minimizeRolloverIcon);
                maximizeAction.setEnabled(false);
                restoreAction.setEnabled(true);
            } else {
                updateToggleButton(maximizeAction, maximizeIcon, maximizeRolloverIcon);
                maximizeAction.setEnabled(true);
                restoreAction.setEnabled(false);
            }
            if (this.toggleButton.getParent() == null ||
                            this.iconifyButton.getParent() == null) {
                add(this.toggleButton);
                add(this.iconifyButton);
                revalidate();
                repaint();
            }
            this.toggleButton.setText(null);
        } else {
            maximizeAction.setEnabled(false);
            restoreAction.setEnabled(false);
            if (this.toggleButton.getParent() != null) {
                remove(this.toggleButton);
                revalidate();
                repaint();
            }
        }

        // The iconify action follows the window's iconifiable flag whatever the toggle state.
        iconifyAction.setEnabled(window.isIconifiable());
    }

    /**
     * Acts only when the close button's attachment differs from the closable flag; the close
     * action's enabled state changes only at that moment.
     */
    protected void updateClosable() {
        if ((this.closeButton.getParent() != null) !=
                        window.isClosable()) {
            closeAction.setEnabled(window.isClosable());
            if (window.isClosable()) {
                add(this.closeButton);
            } else {
                remove(this.closeButton);
            }
            revalidate();
            repaint();
        }
    }

    /**
     * Unlike close, iconify is shown or hidden through visibility rather than by removing the
     * button; layoutButton and getButtonSize treat a hidden button as zero size.
     */
    protected void updateIconifiable() {
        boolean iconifiable = window.isIconifiable();

        iconifyAction.setEnabled(iconifiable);
        iconifyButton.setVisible(iconifiable);

        revalidate();
        repaint();
    }

    /**
     * The ChangeListener on the item pushes the selection back to the window when it is set here.
     */
    protected void updateAlwaysOnTop() {
        if (alwaysOnTopMI != null) {
            alwaysOnTopMI.setSelected(getWindow().isAlwaysOnTop());
        }
    }

    /**
     * Shows the popup at this pane's top-left corner, and does nothing when no menu exists.
     */
    public void showSystemMenu() {
        if (getPopupMenu() != null) {
            getPopupMenu().show(this, 0, 0);
        }
    }

    /**
     * The icons and text are set after setAction so they replace whatever the action configured on
     * the button.
     */
    private void updateToggleButton(Action action, Icon icon, Icon rolloverIcon) {
        toggleButton.setAction(action);
        toggleButton.setIcon(icon);
        toggleButton.setRolloverIcon(rolloverIcon);
        toggleButton.setText(null);
    }

    private NiftyWindow getWindow() {
        return window;
    }

    /**
     * Hidden components measure 0 by 0. The title component uses its preferred size; the buttons
     * use their minimum size, which makeButton pinned to their preferred size.
     */
    public Dimension getButtonSize(JComponent c) {
        if(!c.isVisible()) {
            return EMPTY_DIMENSION;
        }

        // the title component is sized by its preferred size, all others by their minimum size
        if(c == titleComponent) {
            return titleComponent.getPreferredSize();
        }
        return c.getMinimumSize();
    }

    /**
     * Returns zero whenever the window reports it is not undecorated; otherwise the current font's
     * line height.
     */
    private int computeTitleHeight() {
        if (!window.isUndecorated()) {
            return 0;
        }

        FontMetrics fm = getFontMetrics(getFont());
        return fm.getHeight();
    }

    /**
     * Measures the preferred title only when shouldRenderTitle allows it, so the layout reserves
     * no width for text that will not be painted.
     */
    private int computeTitleWidth() {
        FontMetrics fm = getFontMetrics(getFont());
        String frameTitle = getPreferredTitle();
        return shouldRenderTitle(frameTitle) ? fm.stringWidth(frameTitle) : 0;
    }

    /**
     * Title height and menu bar height are stacked. For example, a font height of 15 plus a
     * 20-pixel menu bar plus the default menu bar margin's vertical 3 gives 38.
     */
    private int computeGroup1Height() {
        int group1Height = 0;
        if (showTitle()) {
            group1Height = computeTitleHeight();
        }

        if (jMenuBar != null) {
            group1Height += jMenuBar.getPreferredSize().height + getVSpacing(menuBarMargin);
        }

        return group1Height;
    }

    /**
     * The minimum width ignores the title text, and the widths of text and menu bar are combined
     * with max, not summed. For example, a 100-pixel title gives 5 + 100 = 105; an 80-pixel bar
     * with the default margin (left 4, right 0) gives 84; the result is 105.
     */
    private int computeGroup1Width(boolean minimum) {
        int group1Width = 0;

        if (!minimum && showTitle()) {
            group1Width = getHSpacing(TITLE_COMPONENT_SPACING) + computeTitleWidth();
        }

        if (jMenuBar != null) {
            group1Width = Math.max(group1Width,
                            getHSpacing(menuBarMargin) +
                            jMenuBar.getPreferredSize().width);
        }

        return group1Width;
    }

    /**
     * For example, a height of 30, a group height of 15 and SPACING's vertical 4 give (30 - 15 -
     * 4) / 2 = 5, with integer division truncating.
     */
    public int calcCenteredYGroup1(int height) {
        return (height - computeGroup1Height() - getVSpacing(SPACING)) / 2;
    }

    ///////////// layout //////////////

    private LayoutManager createLayout() {
        return new TitlePaneLayout();
    }

    /**
     * A null inset counts as zero space.
     */
    private static int getVSpacing(Insets insets) {
        if (insets == null) {
            return 0;
        }

        return insets.top + insets.bottom;
    }

    private static int getHSpacing(Insets insets) {
        if (insets == null) {
            return 0;
        }
        return insets.left + insets.right;
    }

    /**
     * Caches the preferred width, minimum width and height between layouts. invalidateLayout only
     * sets a flag, and the cached values are cleared on the next size query or layout. Constraints
     * and add/remove calls are ignored because the layout works directly on the outer pane's
     * fields.
     */
    private class TitlePaneLayout implements LayoutManager2 {

        /**
         * Starting width for the width sum; a non-frame title pane reports exactly this width.
         */
        private static final int SPARE_WIDTH = 0;

        /**
         * A value of -1 marks a cache entry as not yet computed.
         */
        private int width = -1;

        private int height = -1;

        private int minWidth = -1;
        /**
         * Set by invalidateLayout and cleared by checkInvalid, which resets all three cached
         * values to -1 at once.
         */
        private volatile boolean invalid = true;

        private void checkInvalid() {
            if (!invalid) {
                return;
            }

            invalid = false;
            width = -1;
            height = -1;
            minWidth = -1;
        }

        public void addLayoutComponent(String name, Component c) {}

        public void removeLayoutComponent(Component c) {}

        /**
         * The height cache is shared with minimumLayoutSize, so both report the same height and
         * only the widths differ.
         */
        public Dimension preferredLayoutSize(Container c) {
            checkInvalid();

            if (height == -1) {
                height = computeHeight();
            }

            if (width == -1) {
                width = computeWidth(false);
            }

            return new Dimension(width, height);
        }

        /**
         * Uses computeWidth(true), which drops the title text and uses the title component's
         * minimum width.
         */
        public Dimension minimumLayoutSize(Container c) {
            checkInvalid();

            if (height == -1) {
                height = computeHeight();
            }

            if (minWidth == -1) {
                minWidth = computeWidth(true);
            }

            return new Dimension(minWidth, height);
        }

        /**
         * Takes the tallest shown button plus its own vertical margin, then adds the group margin
         * once. For example, a 16-pixel close button with the default 10 vertical margin gives 26.
         * A button counts only if its flag allows it and it is visible.
         */
        private int computeWindowControlButtonAreaHeight() {
            int height = 0;

            boolean closeShown = window.isClosable()
                && closeButton.isVisible();
            boolean toggleShown = showToggle()
                && toggleButton.isVisible();
            boolean iconifyShown = window.isIconifiable()
                && iconifyButton.isVisible();

            if (closeShown) {
                height = Math.max(height, getButtonSize(closeButton).height
                                + getVSpacing(closeButtonMargin));
            }
            if (toggleShown) {
                height = Math.max(height, getButtonSize(toggleButton).height
                                + getVSpacing(toggleButtonMargin));
            }
            if (iconifyShown) {
                height = Math.max(height, getButtonSize(iconifyButton).height
                                + getVSpacing(iconifyButtonMargin));
            }

            if (closeShown || toggleShown || iconifyShown) {
                height += getVSpacing(windowControlGroupMargin);
            }

            return height;
        }

        /**
         * For FRAME decoration the height is the largest of several values: the button area plus
         * the right title component, the icon plus its margin, the title/menu group plus 4, and
         * the title component plus 3. Other styles use only the title text height plus 4.
         */
        private int computeHeight() {
            int height = 0;

            if (getWindowDecorationStyle() == JRootPane.FRAME) {
                // window control + right title component height
                // (right title component is in margin boundaries)
                height = computeWindowControlButtonAreaHeight();

                if (rightTitleComponent != null) {
                    // The right title component is laid out directly below the button area, so its
                    // height adds to that area with a one-pixel gap.
                    height += rightTitleComponent.getPreferredSize().height + 1;
                }

                // compute icon height
                if (iconButton.isVisible()) {
                    height = Math.max(height, getButtonSize(iconButton).height
                                    + getVSpacing(iconButtonMargin));
                }

                // account in title text/menubar height
                int group1Height = computeGroup1Height();
                if (group1Height > 0) {
                    height = Math.max(height, group1Height
                                    + getVSpacing(SPACING));
                }

                // account in the title (component) height
                if (titleComponent != null) {
                    height = Math.max(height, titleComponent.getPreferredSize().height
                                    + getVSpacing(TITLE_COMPONENT_SPACING));
                }
            } else {
                height = Math.max(height, computeTitleHeight() + getVSpacing(SPACING));
            }

            return height;
        }

        /**
         * Unlike the height calculation, a button counts here when its flag allows it and it has
         * an icon, matching the test in layoutContainer. The right title component is compared
         * with max against the button row because it sits below that row rather than beside it.
         */
        private int computeWidth(boolean minimum) {
            if (getWindowDecorationStyle() != JRootPane.FRAME) {
        		return SPARE_WIDTH;
        	}

            int w = SPARE_WIDTH;

            boolean closeShown = window.isClosable()
                && closeButton != null
                && closeButton.getIcon() != null;

            boolean toggleShown = showToggle()
                && toggleButton != null
                && toggleButton.getIcon() != null;

            boolean iconifyShown = window.isIconifiable()
                && iconifyButton != null
                && iconifyButton.getIcon() != null;

            if (closeShown || toggleShown || iconifyShown) {
                w += getHSpacing(windowControlGroupMargin);
            }

            if (closeShown) {
                w += getHSpacing(closeButtonMargin)
                                + getButtonSize(closeButton).width;
            }
            if (toggleShown) {
                w += getHSpacing(toggleButtonMargin)
                                + getButtonSize(toggleButton).width;
            }
            if (iconifyShown) {
                w += getHSpacing(iconifyButtonMargin)
                                + getButtonSize(iconifyButton).width;
            }

            if (rightTitleComponent != null) {
                w = Math.max(w, rightTitleComponent.getPreferredSize().width);
            }

            // The title/menu group, the title component and the icon are added on top of the
            // button row width.
            w += computeGroup1Width(minimum);

            if (titleComponent != null) {
                w += getHSpacing(TITLE_COMPONENT_SPACING)
                    + (minimum
                        ? titleComponent.getMinimumSize()
                        : titleComponent.getPreferredSize()).width;
            }

            if (iconButton.isVisible()) {
        		w += getHSpacing(iconButtonMargin);
        		w += getButtonSize(iconButton).width;
        	}

            return w;
        }

        /**
         * Returns the next cursor position. Moving forward, the button starts after spacing.left.
         * Moving backward, x is a trailing edge and the button ends spacing.left before it. For
         * example, backward from x=400 with left 4, right 8 and width 16, the bounds start at 380
         * and 372 is returned. Hidden components leave x unchanged.
         */
        private int layoutButton(JComponent c, int x, int y, Insets spacing,
                        boolean leftToRight) {
            if (!c.isVisible()) {
                return x;
            }

            Dimension preferredSize = getButtonSize(c);

            x += (leftToRight ? spacing.left : -spacing.left
                            - preferredSize.width);
            y += spacing.top;

            c.setBounds(x, y, preferredSize.width, preferredSize.height);

            if (leftToRight) {
                x += preferredSize.width;
            }
            x += leftToRight ? spacing.right : -spacing.right;

            return x;
        }

        /**
         * Centers the component together with its margin. For example, with height 29, a 16-pixel
         * icon and a vertical margin of 4, the result is (29 - 20) / 2 = 4.
         */
        private int calcCenteredY(JComponent c, Insets spacing, int height) {
            int ch = getButtonSize(c).height;
            ch += getVSpacing(spacing);
            return (height - ch) / 2;
        }

        /**
         * The leading edge is laid out first (icon, then menu bar), then the trailing edge
         * (buttons, then right title component). The title component fills what remains between
         * them. Non-frame styles place nothing.
         */
        public void layoutContainer(Container c) {
            checkInvalid();

            if (getWindowDecorationStyle() != JRootPane.FRAME) {
        		return;
        	}

            // Falls back to the root pane's orientation only when there is no window.
            boolean leftToRight = (window == null) ?
                    getRootPane().getComponentOrientation().isLeftToRight() :
                            window.getComponentOrientation().isLeftToRight();

            int w = c.getWidth();
            // The bottom pixel row is excluded because paintComponent draws the shadow line there,
            // and the centering below must match the paint code.
            int h = c.getHeight() - 1;


            /// title pane 1st portion
            int y = 0;
            int x;
            boolean hasGroup1 = false;

            x = leftToRight ? 0 : w;

            // window icon
            if (iconButton.isVisible()) {
                x = layoutButton(iconButton, x,
                                calcCenteredY(iconButton, iconButtonMargin, h),
                                        iconButtonMargin, leftToRight);
            }

            // menubar and title text
            int titleTextWidth = 0;
            int menuBarWidth = 0;

            // first figure out menubar & title text widths
            int group1Y = y;
            // Centers the title/menu group vertically. When a title is shown, it is pushed down by
            // the title height so the menu bar sits below the painted text.
            group1Y += calcCenteredYGroup1(h) + SPACING.top;

            if (showTitle()) {
                titleTextWidth = getHSpacing(TITLE_TEXT_SPACING) + computeTitleWidth();
                hasGroup1 = true;

                group1Y += computeTitleHeight();
            }


            if (jMenuBar != null) {
                // get desired menubar dimensions
                Dimension d = jMenuBar.getPreferredSize();

                jMenuBar.setBounds(
                    leftToRight
                        // LTR orientation: placed after the window icon
                        ? (x + menuBarMargin.left)
                        // RTL orientation: placed at the right edge
                        : (w - menuBarMargin.right - d.width),

                    group1Y + menuBarMargin.top,
                    d.width, d.height);

                menuBarWidth = getHSpacing(menuBarMargin) + d.width;

                hasGroup1 = true;
            }

            // title component and rightmost buttons
            int group1MinWidth = leftToRight
                    ? Math.max(TITLE_COMPONENT_SPACING.left, menuBarWidth)
                    : Math.max(TITLE_COMPONENT_SPACING.right, menuBarWidth);
            // Title text and menu bar share the same horizontal span, so the wider of the two
            // determines where the title component prefers to start.
            int group1PrefWidth = Math.max(titleTextWidth, menuBarWidth);

            // group1 x-coordinates
            int titleComponentMinX = x + (leftToRight ? group1MinWidth : -group1MinWidth);
            int titleComponentX = x + (leftToRight ? group1PrefWidth : -group1PrefWidth);

            // 2nd portion of the title pane: rightmost buttons/title component
            x = leftToRight ? w : 0;

            // show close/iconify/toggle buttons
            boolean closeShown = window.isClosable()
                && closeButton != null
                && closeButton.getIcon() != null;

            boolean toggleShown = showToggle()
                && toggleButton != null
                && toggleButton.getIcon() != null;

            boolean iconifyShown = window.isIconifiable()
                && iconifyButton != null
                && iconifyButton.getIcon() != null;

            if (closeShown || toggleShown || iconifyShown) {
                x += leftToRight ? -windowControlGroupMargin.right : windowControlGroupMargin.left;
            }

            // Close is placed outermost, then the toggle, then iconify, each stepping the cursor
            // inward.
            if (closeShown) {
                x = layoutButton(closeButton, x,
                                windowControlGroupMargin.top,
                                closeButtonMargin, !leftToRight);
            }
            if (toggleShown) {
                x = layoutButton(toggleButton, x,
                                windowControlGroupMargin.top,
                                toggleButtonMargin, !leftToRight);
            }
            if (iconifyShown) {
                x = layoutButton(iconifyButton, x,
                                windowControlGroupMargin.top,
                                iconifyButtonMargin, !leftToRight);
            }

            if (closeShown || toggleShown || iconifyShown) {
                x += leftToRight ? -windowControlGroupMargin.left : windowControlGroupMargin.right;
            }

            // right title component
            if (rightTitleComponent != null) {
                Dimension rtcPref = rightTitleComponent.getPreferredSize();

                int rtcX = leftToRight ? w - rtcPref.width : 0;
                int rtcY = computeWindowControlButtonAreaHeight();

                rightTitleComponent.setBounds(rtcX, rtcY, rtcPref.width, rtcPref.height);

                // this may conflict with titleComponent
                x = leftToRight ? Math.min(x, rtcX) : Math.max(x, rtcPref.width);
            }

            // now that we know x, layout titleComponent if non-null
            if (titleComponent != null) {
                // When the space after the title text is smaller than the title component's
                // preferred width, the start moves back to give it that width, but not past the
                // minimum start. For example, with x 300, a start of 250, a preferred width of 80
                // and a minimum start of 20, the new start is 220 and the width is 80.
                int titleComponentAvailWidth = x - titleComponentX;

                int titleComponentMinWidthBeforeTitleCompressed = titleComponent
                                .getPreferredSize().width;
                if (titleComponentAvailWidth
                                < titleComponentMinWidthBeforeTitleCompressed) {
                    // assign only minimum width needed
                    titleComponentX = Math.max(titleComponentMinX, x
                                    - titleComponentMinWidthBeforeTitleCompressed);

                    titleComponentAvailWidth = Math.abs(x - titleComponentX);
                }

                // draw separator
                if(hasGroup1) {
                    // The separator sits at the trailing boundary of the title component; it is
                    // drawn only while showSeparator has attached it.
                    separator.setBounds(x, 0, 1, h);
                }

                // Height is capped by the component's maximum height. The
                // "NiftyTitleComponent.fill" client property chooses whether the width stretches
                // to the available space, which happens for HORIZONTAL and for BOTH, the default,
                // or stays at the preferred width. The component is centered vertically either
                // way.
                int preferredHeight = Math.min(h, titleComponent.getMaximumSize().height);
                Integer fillProperty = (Integer) titleComponent.getClientProperty("NiftyTitleComponent.fill");
                int fill = fillProperty == null ? GridBagConstraints.BOTH : fillProperty.intValue();
                int preferredWidth;
                if(fill == GridBagConstraints.HORIZONTAL || fill == GridBagConstraints.BOTH) {
                    preferredWidth = titleComponentAvailWidth;
                }
                else {
                    preferredWidth = titleComponent.getPreferredSize().width;
                }
                // beware: subtraction happens on int, not float
                int top = y + ((h - preferredHeight) / 2);

                // In right-to-left orientation the computed x is the component's right edge, so
                // its width is subtracted.
                titleComponent.setBounds(
                        titleComponentX - (!leftToRight ? preferredWidth : 0),
                        top, preferredWidth, preferredHeight);
            }
        }

        public float getLayoutAlignmentX(Container target) {
            return 0.5f;
        }

        public float getLayoutAlignmentY(Container target) {
            return 0.5f;
        }

        /**
         * Only marks the caches stale; the actual reset happens in checkInvalid on the next query.
         */
        public void invalidateLayout(Container target) {
            invalid = true;
        }

        public void addLayoutComponent(Component comp, Object constraints) {}

        public Dimension maximumLayoutSize(Container target) {
            return MAX_DIMENSION;
        }
    }

    ///////////// painting //////////////

    private Color getCurrentWindowBackground(NiftyWindow window) {
        Color background;

        if (window.isActive()) {
            background = window.getActiveBackground();

            if (background == null) {
                background = UIManager.getColor(activeBackgroundKey);
            }
        } else {
            background = window.getInactiveBackground();

            if (background == null) {
                background = UIManager.getColor(inactiveBackgroundKey);
            }
        }

        return background;
    }

    /**
     * May return null when UIManager has no entry for the key; a value of any other type fails the
     * cast.
     */
    private PaintSource getCurrentWindowBackgroundPaintSource(NiftyWindow window) {
        return window.isActive()
            ? (PaintSource) UIManager.get(activeBackgroundPaintSourceKey)
            : (PaintSource) UIManager.get(inactiveBackgroundPaintSourceKey);
    }

    /**
     * An empty or null short title falls back to the full title, which may itself be null.
     */
    protected String getPreferredTitle() {
        String shortTitle = window.getShortTitle();

        if (shortTitle == null || shortTitle.length() == 0) {
            return window.getTitle();
        }
        return shortTitle;
    }

	/**
	 * Both computeTitleWidth and the title painting pass through this test, so layout and painting
	 * agree on whether text exists.
	 */
	private boolean shouldRenderTitle(String theTitle) {
		 return window.isUndecorated() && window.isTitleVisible() &&
		 theTitle != null && theTitle.length() > 0;
	}

    /**
     * Fills the background, draws the shadow line on the bottom row, then paints the title text
     * between the icon and the trailing controls, clipped to fit that gap.
     */
    public void paintComponent(Graphics g) {
        NiftyWindow window = getWindow();
        boolean leftToRight = window.getComponentOrientation().isLeftToRight();
        boolean isSelected = window.isActive();
        int width = getWidth();
        int height = getHeight();
        Color foreground;
        Color shadow;

        if (isSelected) {
            foreground = UIManager.getColor(activeForegroundKey);
            shadow = UIManager.getColor(activeShadowKey);
        } else {
            foreground = UIManager.getColor(inactiveForegroundKey);
            shadow = UIManager.getColor(inactiveShadowKey);
        }

        g.setColor(getCurrentWindowBackground(window));

        // setPaint after setColor means a paint source, when present, replaces the plain
        // background color for the fill.
        PaintSource backgroundPaintSource = getCurrentWindowBackgroundPaintSource(window);
        if(backgroundPaintSource != null) {
            ((Graphics2D) g).setPaint(backgroundPaintSource.createPaint(SionUtilities.getBorderBox(this), this));
        }

        if (shape == null) {
            g.fillRect(0, 0, width, height);
        } else {
            // The shape is filled on a copy of the graphics, so the antialiasing hint does not
            // leak into the rest of the painting.
            Graphics2D g2D = (Graphics2D) g.create();
            if(UIManager.getBoolean("NiftyTitlePane.antialiased")) {
                g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }
            g2D.fill(shape);
        }

        g.setColor(shadow);
        g.drawLine(0, height - 1, width, height - 1);

        // After the shadow line, the remaining height matches the h that layoutContainer uses, so
        // the text centers the same way as the layout.
        height--;

        /////////////////////
        /// painting title (text)
        /////////////////////

	    String theTitle = getPreferredTitle();
	    if (shouldRenderTitle(theTitle)) {
            // compute xOffset
            int xOffset;
            // Text starts after the icon and its margin only for FRAME decoration with a visible
            // icon; otherwise it starts at the pane's edge.
            if(getWindowDecorationStyle() == JRootPane.FRAME && iconButton.isVisible()) {
                if (leftToRight) {
                    xOffset = iconButton.getX() + iconButton.getWidth() + iconButtonMargin.right;
                }
                else {
                	xOffset = iconButton.getX() - iconButtonMargin.left;
                }
            }
            else {
                xOffset = 0;
            }
            xOffset += leftToRight ? TITLE_TEXT_SPACING.left : -TITLE_TEXT_SPACING.right;

            FontMetrics fm = g.getFontMetrics();
            g.setColor(foreground);

            // The baseline is the group's centered top plus TITLE_TEXT_SPACING.top plus the font
            // ascent.
            int yOffset = TITLE_TEXT_SPACING.top + calcCenteredYGroup1(height)
                        + fm.getAscent();

            Rectangle rect;
            // The iconify button's bounds mark where the text must stop; when it is detached, a
            // zero rectangle triggers the window-width fallback below.
            if (iconifyButton != null && iconifyButton.getParent() != null) {
                rect = iconifyButton.getBounds();
            } else {
                rect = new Rectangle(0, 0, 0, 0);
            }

            int titleW;

            if (leftToRight) {
                // A zero x means there is no usable iconify bound, so the limit becomes the window
                // width minus its right inset and the text spacing. The limit is then tightened to
                // stop before the title component.
                if (rect.x == 0) {
                    rect.x = window.getWidth() - window.getInsets().right
                                -TITLE_TEXT_SPACING.right;
                }
                if(titleComponent != null) {
                    rect.x = Math.min(rect.x, titleComponent.getX() - TITLE_TEXT_SPACING.right);
                }
                titleW = rect.x - xOffset;
                theTitle = clippedText(theTitle, fm, titleW);
            } else {
                // In right-to-left orientation, the text ends at xOffset and must clear the
                // iconify button plus spacing. After clipping, xOffset is moved left by the text
                // width so drawString starts at the left end.
                titleW = xOffset - (rect.x + rect.width + TITLE_TEXT_SPACING.left);
                theTitle = clippedText(theTitle, fm, titleW);
                xOffset -= SwingUtilities.computeStringWidth(fm, theTitle);
            }

            // Nothing is drawn when there is no positive room.
            if (titleW > 0) {
                int titleLength = SwingUtilities.computeStringWidth(fm, theTitle);
                g.drawString(theTitle, xOffset, yOffset);
                xOffset += leftToRight ? titleLength + 5 : -5;
            }

        }
    }

    /**
     * Null or empty text gives "". Otherwise, when the text is too wide, characters are counted
     * from the start on top of the postfix width until the total would exceed the room. For
     * example, with room 50, a postfix width of 10 and 8-pixel characters, 5 characters fit (total
     * 50) and the 6th would make 58, giving 5 characters plus the postfix.
     */
    private String clippedText(String text, FontMetrics fm, int availTextWidth) {
        if (text == null || text.equals(""))  {
            return "";
        }

        int textWidth = SwingUtilities.computeStringWidth(fm, text);
        String clipString = SionUtilities.getTextTruncationPostfix(this, "Title");
        if (textWidth > availTextWidth) {
            int totalWidth = SwingUtilities.computeStringWidth(fm, clipString);
            int nChars;
            for (nChars = 0; nChars < text.length(); nChars++) {
                totalWidth += fm.charWidth(text.charAt(nChars));
                if (totalWidth > availTextWidth) {
                    break;
                }
            }
            text = text.substring(0, nChars) + clipString;
        }
        return text;
    }

//---- Inner Classes ----------------------------------------------------

    /**
     * Handles the popup menu, window dragging and double clicks on the
     * title pane.
     */
    class MouseHandler extends MouseInputAdapter {
        /**
         * dragOffset is the press point after Util.getCursorPosHack adjusts it, and
         * windowDragStart is the window location at press; each drag moves the window by the
         * difference from the press point.
         */
        private Point dragOffset;
        private Point windowDragStart;
        private boolean isMoving;

        /**
         * A popup trigger stops here, so the press does not also start a drag. Dragging starts
         * only with button 1 on an unlocked, movable, non-maximized window that reports it is
         * undecorated.
         */
        @Override
        public void mousePressed(MouseEvent e) {

            if (maybeShowPopup(e)) {
                return;
            }

            if (window.isUndecorated()
                            && !window.isLocked()
                            && window.getMovable() != NiftyWindow.MOVABLE_NONE
                            && window.getMaximized() == NiftyWindow.MAXIMIZED_NONE
                            && (e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
                window.beginDraggingFrame();
                dragOffset = (Point) e.getPoint().clone();
                Util.getCursorPosHack(dragOffset, (Component) e.getSource());
                windowDragStart = (Point) window.getLocation().clone();
                isMoving = true;
            }
        }

        /**
         * The popup trigger is checked on release as well as press, because platforms differ in
         * which event reports it. An active drag is then ended on the window.
         */
        @Override
        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);

            if (isMoving) {
                isMoving = false;
                window.endDraggingFrame();
            }
        }

        /**
         * Both points pass through the same helper, so only their difference matters. For example,
         * a press at (100, 10), a pointer now at (130, 25) and a start location of (200, 300) move
         * the window to (230, 315).
         */
        public void mouseDragged(MouseEvent e) {
            if (isMoving) {
                Point pos = (Point) e.getPoint().clone();
                Util.getCursorPosHack(pos, (Component) e.getSource());
                int deltaX = pos.x - dragOffset.x;
                int deltaY = pos.y - dragOffset.y;
                Point windowPt = (Point) windowDragStart.clone();
                windowPt.translate(deltaX, deltaY);

                window.dragFrame(windowPt.x, windowPt.y);
            }
        }

        /**
         * Only exactly two clicks act. A double click with button 1 on the icon closes the window;
         * any other double click toggles between restore and maximize, subject to the checks in
         * those methods.
         */
        @Override
        public void mouseClicked(MouseEvent e) {
            if (!window.isUndecorated()) {
                return;
            }

            if (e.getClickCount() == 2) {
                if (e.getButton() == MouseEvent.BUTTON1 && iconButton
                                .contains(SwingUtilities.convertPoint(BasicNiftyTitlePane.this,
                                e.getPoint(), iconButton))) {
                    close();
                } else {
                    if (window.getMaximized() != NiftyWindow.MAXIMIZED_NONE) {
                        restore();
                    } else {
                        maximize();
                    }
                }
            }
        }

        /**
         * Returns true for any popup trigger even when there is no menu, so mousePressed still
         * skips the drag start.
         */
        private boolean maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                if (getPopupMenu() != null) {
                    getPopupMenu().show(e.getComponent(), e.getX(), e.getY());
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Dispatches on the property name and ignores names it does not list. The skin uses the
     * event's new value, while the other branches read the current value back from the window.
     */
    private class PropertyChangeHandler implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent pce) {
            String name = pce.getPropertyName();
            if ("resizable".equals(name) || "locked".equals(name)) {
                updateResizable();
                getRootPane().repaint();
            } else if ("maximized".equals(name)) {
                updateMaximized();
            } else if ("alwaysOnTop".equals(name)) {
                updateAlwaysOnTop();
            } else if ("closable".equals(name)) {
                updateClosable();
            } else if ("movable".equals(name)) {
                updateMovable();
            } else if ("maximizable".equals(name)) {
                updateResizable();
            } else if ("iconifiable".equals(name)) {
                updateIconifiable();
            } else if ("titleComponent".equals(name)) {
                // The separator is updated before the component is swapped; the swap itself
                // revalidates and repaints.
                updateSeparator();
                setTitleComponent(window.getTitleComponent());
            } else if ("rightTitleComponent".equals(name)) {
                setRightTitleComponent(window.getRightTitleComponent());
            } else if ("title".equals(name)) {
                updateTitle();
            } else if ("shortTitle".equals(name)) {
                updateTitle();
            } else if ("skinID".equals(name)) {
                setSkinID((String) pce.getNewValue());
                updateSeparator();
                revalidate();
                repaint();
            } else if ("titleVisible".equals(name)) {
                updateSeparator();
                revalidate();
                repaint();
            } else if ("componentOrientation".equals(name)) {
                revalidate();
                repaint();
            } else if ("jMenuBar".equals(name)) {
                // The icon is refreshed after the menu bar changes because a present menu bar can
                // hide the icon.
                setJMenuBar(window.getJMenuBar());
                updateSeparator();
                iconButton.updateIcon();
            } else if ("active".equals(name)) {
                setActive(window.isActive());
            }
        }
    }
}
