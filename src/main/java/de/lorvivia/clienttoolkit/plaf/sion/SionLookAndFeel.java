package de.lorvivia.clienttoolkit.plaf.sion;

import de.lorvivia.clienttoolkit.CTMessages;

import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The Sion look and feel. It builds on Metal, so colors and fonts come from the current Metal
 * theme, and installs the Sion UI delegates, borders and popup factory on top. The skin adds or
 * overrides defaults after installation.
 */
public class SionLookAndFeel extends MetalLookAndFeel
{
    /**
     * Makes the messages locale of the client toolkit the locale of Swing's own texts (option pane
     * buttons, title pane menu and the like), for components made from now on and for defaults
     * looked up without a locale.
     */
    public static void installLocaleDependentStrings() {
        // Swing keeps a separate default locale in each place below, so all three are set.
        Locale locale = CTMessages.getCurrentLocale();
        JComponent.setDefaultLocale(locale);
        UIManager.getDefaults().setDefaultLocale(locale);
        UIManager.getLookAndFeelDefaults().setDefaultLocale(locale);
    }

    @Override
    public String getName() {
        return "Sion";
    }

    @Override
    public String getID() {
        // The ID equals the name.
        return "Sion";
    }

    @Override
    public String getDescription() {
        return "Sion Look & Feel";
    }

    @Override
    public boolean isNativeLookAndFeel() {
        return false;
    }

    @Override
    public boolean isSupportedLookAndFeel() {
        // It is offered on every platform.
        return true;
    }

    /**
     * Tooltips and popup menus may be forced heavy-weight while this look and feel is installed.
     */
    @Override
    public void initialize() {
        super.initialize();
        // The popup factory is installed after Metal's setup and removed before Metal's teardown,
        // in reverse order.
        SionPopupFactory.install();
    }

    @Override
    public void uninitialize() {
        SionPopupFactory.uninstall();
        super.uninitialize();
    }

    /**
     * Maps the uiClassIDs to the Sion UI delegates; components without a Sion delegate keep
     * Metal's.
     */
    @Override
    protected void initClassDefaults(UIDefaults table) {
        // Metal's mappings come first so that the Sion entries replace them for the same IDs.
        super.initClassDefaults(table);

        // UIDefaults loads these classes by name on first use, so every delegate must stay in this
        // package under exactly these names.
        String pkg = SionLookAndFeel.class.getPackage().getName() + ".";
        Object[] uiDefaults = {
            "ButtonUI", pkg + "SionButtonUI",
            "CheckBoxUI", pkg + "SionCheckBoxUI",
            "CheckBoxMenuItemUI", pkg + "SionCheckBoxMenuItemUI",
            "ComboBoxUI", pkg + "SionComboBoxUI",
            "EditorPaneUI", pkg + "SionEditorPaneUI",
            "FormattedTextFieldUI", pkg + "SionFormattedTextFieldUI",
            "LabelUI", pkg + "SionLabelUI",
            "ListUI", pkg + "SionListUI",
            "MenuBarUI", pkg + "SionMenuBarUI",
            "MenuItemUI", pkg + "SionMenuItemUI",
            "MenuUI", pkg + "SionMenuUI",
            "NiftyRootPaneUI", pkg + "SionNiftyRootPaneUI",
            "PanelUI", pkg + "SionPanelUI",
            "PopupMenuUI", pkg + "SionPopupMenuUI",
            "RadioButtonUI", pkg + "SionRadioButtonUI",
            "RadioButtonMenuItemUI", pkg + "SionRadioButtonMenuItemUI",
            "ScrollBarUI", pkg + "SionScrollBarUI",
            "ScrollPaneUI", pkg + "SionScrollPaneUI",
            "SeparatorUI", pkg + "SionSeparatorUI",
            "SplitPaneUI", pkg + "SionSplitPaneUI",
            "TabbedPaneUI", pkg + "SionTabbedPaneUI",
            "TableUI", pkg + "SionTableUI",
            "TextAreaUI", pkg + "SionTextAreaUI",
            "TextFieldUI", pkg + "SionTextFieldUI",
            "TextPaneUI", pkg + "SionTextPaneUI",
            "ToggleButtonUI", pkg + "SionToggleButtonUI",
            "ToolBarUI", pkg + "SionToolBarUI",
            "ToolTipUI", pkg + "SionToolTipUI",
        };
        table.putDefaults(uiDefaults);
    }

    @Override
    protected void initComponentDefaults(UIDefaults table) {
        // Metal's defaults come first so the Sion entries override them and the lazy border can
        // read Metal's colors.
        super.initComponentDefaults(table);

        Object[] defaults = {
            "Button.border", SionBorders.getButtonBorder(),
            "ToggleButton.border", SionBorders.getButtonBorder(),
            "ComboBox.border", SionBorders.getComboBoxBorder(),
            // Created on first use, when the colors it takes from the defaults are this table's.
            "TextField.border", (UIDefaults.LazyValue) t -> SionBorders.getTextFieldBorder(),
            "RadioButton.icon", new SionIconFactory.RadioButtonIcon(null),
        };
        table.putDefaults(defaults);
    }
}
