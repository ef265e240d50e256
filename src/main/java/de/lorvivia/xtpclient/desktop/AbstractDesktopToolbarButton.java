/*
 * A toolbar button base that styles itself from UIManager keys built from a prefix, and takes its
 * icon and text from its Action when it is placed on a toolbar. The constructor reads the skin
 * values first, because the colour listener is only installed when a foreground colour was found.
 * Buttons whose skin gives a fixed size keep their own width, and the rest share the width of the
 * widest such item.
 */
package de.lorvivia.xtpclient.desktop;

import de.lorvivia.xtpclient.settings.DesktopSettings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AbstractDesktopToolbarButton extends JButton implements DesktopToolbarComponent {
    private Color foreground;
    private Color pressedForeground;
    private Color rolloverForeground;

    public AbstractDesktopToolbarButton(String name, Action action, String skinPropertyPrefix) {
        super(action);
        setName(name);
        setOpaque(false);

        installSkinDefaults(skinPropertyPrefix);

        setVerticalTextPosition(AbstractButton.BOTTOM);
        setHorizontalTextPosition(AbstractButton.CENTER);

        // The pressed and rollover colours fall back to the foreground, so once foreground is
        // non-null none of the three is null and fg below can be compared safely.
        if (this.foreground != null)
            getModel().addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // Pressed takes precedence over rollover. The colour is only set when it
                    // differs, so most model changes cause no foreground update.
                    Color fg = getModel().isPressed() ? pressedForeground
                            : getModel().isRollover() ? rolloverForeground : foreground;
                    if (!fg.equals(getForeground()))
                        setForeground(fg);
                }
            });
    }

    private void installSkinDefaults(String propertyPrefix) {
        Object iconTextGapPropValue = UIManager.get(propertyPrefix + "IconTextGap");
        if (iconTextGapPropValue instanceof Integer)
            setIconTextGap((Integer) iconTextGapPropValue);

        Font font = UIManager.getFont(propertyPrefix + "Font");
        if (font != null)
            setFont(font);

        Border border = UIManager.getBorder(propertyPrefix + "Border");
        if (border != null)
            setBorder(border);

        Insets fixedSizeInsets = UIManager.getInsets(propertyPrefix + "FixedSize");
        if (fixedSizeInsets != null) {
            // The insets only carry two numbers: top becomes the width and left becomes the
            // height. For example, top 64 and left 48 pin the button at 64x48 for preferred,
            // minimum and maximum size.
            Dimension fixedSize = new Dimension(fixedSizeInsets.top, fixedSizeInsets.left);
            setPreferredSize(fixedSize);
            setMinimumSize(fixedSize);
            setMaximumSize(fixedSize);
        }

        foreground = UIManager.getColor(propertyPrefix + "Foreground");
        if (foreground != null) {
            setForeground(foreground);

            pressedForeground = UIManager.getColor(propertyPrefix + "PressedForeground");
            if (pressedForeground == null)
                pressedForeground = foreground;

            rolloverForeground = UIManager.getColor(propertyPrefix + "RolloverForeground");
            if (rolloverForeground == null)
                rolloverForeground = foreground;
        }
    }

    public void addToToolbar(DesktopToolbar toolbar) {
        DesktopSettings.ItemStyle itemStyle = toolbar.getDesktop().getEnvironment().getDesktopSettings().getToolbarItemStyle();

        Icon icon = null;

        // The large icon is preferred, and the small one is used when the action has none.
        if (itemStyle.isIconShown()) {
            icon = (Icon) getAction().getValue(Action.LARGE_ICON_KEY);
            if (icon == null)
                icon = (Icon) getAction().getValue(Action.SMALL_ICON);
        }
        // Also clears the icon the constructor took from the action when no icon is shown.
        setIcon(icon);

        // The action name is shown whenever no icon resulted, even if the style hides text, so an
        // icon-only style still labels actions that have no icon.
        if (itemStyle.isTextShown() || icon == null)
            setText((String) getAction().getValue(Action.NAME));
        else
            setText(null);

        toolbar.add(this);
    }

    @Override
    public WidthType getWidthType() {
        // The fixed size from the skin sets the preferred size, so such buttons report OWN_WIDTH.
        // All other buttons are widened to the largest MAX_OF_ALL minimum width.
        return isPreferredSizeSet() ? WidthType.OWN_WIDTH : WidthType.MAX_OF_ALL;
    }
}
