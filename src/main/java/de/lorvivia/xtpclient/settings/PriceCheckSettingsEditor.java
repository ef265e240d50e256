/*
 * Builds a Swing panel that edits the price-check settings object held by the environment:
 * order-creation checks, click-trading limits, FX and grid confirmation, and cancellation with
 * cancel-on-logout. The constructor creates every control, registers the panel itself as the
 * listener on each, and stacks four titled sub-panels vertically. It then loads the current values
 * and sets the enabled states. After that, each user edit runs the same pipeline: actionPerformed
 * or propertyChange calls componentsToSettings, which writes all groups back, and then
 * updatedEnabledStates, which greys out controls based on the stored settings. The updating flag
 * is the state shared between loading and saving, and WarnComboBox translates between ConfirmMode
 * values and list positions.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.clienttoolkit.GeneralComboBox;
import de.lorvivia.clienttoolkit.NumericTextField;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.xtpclient.Currencies;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class PriceCheckSettingsEditor extends JPanel
  implements PropertyChangeListener, ActionListener, SettingsEditor
{
  /**
   * The FX combo is built in two-state mode and offers only the always and never entries; the
   * other three combos also offer the conditional entry.
   */
  private final WarnComboBox combo_createWarn, combo_fxWarn, combo_cancelWarn, combo_gridviewWarn;
  private final NumericTextField tf_clicktradingvol, tf_clicktradingsize, tf_createRejectMaxVolume, tf_cancelWarnMaxOrders,
    tf_createWarnMaxDiff, tf_createWarnMaxVolume, tf_cancelOnLogoutDelay;
  private final JCheckBox cb_col, cb_cao_warn, cb_nomarketorders, cb_openonly, cb_nearonly, cb_createWarnMarket,
    cb_lastDayTotalSizeChecked, cb_createRejectMaxOrderVolumeEnabled, cb_gridViewCreateWarnImmFilled;
  private final GeneralComboBox<PriceCheckSettings.ConfirmInactive> combo_confirmInactive;
  /**
   * These labels are kept as fields only so updatedEnabledStates can grey them out together with
   * the inputs they describe.
   */
  private final JLabel lab_createWarnMaxVolume, lab_createWarnMaxDelta, lab_cancelWarnMaxOrders, lab_cancelOnLogoutDelay1, lab_cancelOnLogoutDelay2;

  /**
   * The panel reads from and writes to this one instance; each write replaces a whole settings
   * group rather than a single value.
   */
  private final PriceCheckSettings priceCheckSettings;
  /**
   * True only while settingsToComponents is filling the controls, so that listener callbacks
   * triggered by that filling do not write values back.
   */
  private boolean updating;

  /**
   * Registers the editor under the key "priceCheck" together with its class.
   */
  public static final SettingsEditorDescriptor<PriceCheckSettingsEditor> DESCRIPTOR =
    new SettingsEditorDescriptor<>("priceCheck", PriceCheckSettingsEditor.class, true);

  public PriceCheckSettingsEditor(XTPEnvironment environment)
  {
    super(new Lameout());

    // The settings instance is fetched once here; all later loads, saves and enabled-state checks
    // go through this reference.
    priceCheckSettings = environment.getPriceCheckSettings();


    // Every checkbox and combo box reports to actionPerformed, so any click immediately rewrites
    // all settings groups and refreshes the enabled states.
    cb_lastDayTotalSizeChecked = new JCheckBox(Messages.getString("PriceCheckSettingsEditor.lastDayTotalSizeCheckedCBText"));
    cb_lastDayTotalSizeChecked.setName("lastDayTotalSizeChecked");
    cb_lastDayTotalSizeChecked.addActionListener(this);
    cb_nearonly = new JCheckBox(Messages.getString("PriceCheckSettingsEditor.pricecheckNearerToMarketOnlyCBText")); //$NON-NLS-1$
    cb_nearonly.setName("PricecheckNearerToMarketOnly"); //$NON-NLS-1$
    cb_nearonly.addActionListener(this);
    cb_openonly = new JCheckBox(Messages.getString("PriceCheckSettingsEditor.pricecheckOpenOnlyCBText"));
    cb_openonly.setName("PricecheckOpenOnly");
    cb_openonly.addActionListener(this);
    cb_nomarketorders = new JCheckBox(Messages.getString("PriceCheckSettingsEditor.nomarketordersCBText"));
    cb_nomarketorders.setName("nomarketorders");
    cb_nomarketorders.addActionListener(this);
    cb_cao_warn = new JCheckBox(Messages.getString("PriceCheckSettingsEditor.cancelAllOrdersWarnCBText")); //$NON-NLS-1$
    cb_cao_warn.setName("CancelAllOrdersWarn"); //$NON-NLS-1$
    cb_cao_warn.addActionListener(this);
    cb_col = new JCheckBox(Messages.getString("PriceCheckSettingsEditor.cancelOnLogoutCBText"));
    cb_col.setName("cancelOnLogout");
    cb_col.addActionListener(this);
    combo_createWarn = new WarnComboBox();
    combo_createWarn.setName("createWarn");
    combo_createWarn.addActionListener(this);
    combo_cancelWarn = new WarnComboBox();
    combo_cancelWarn.setName("cancelWarn");
    combo_cancelWarn.addActionListener(this);
    // Passing true drops the conditional entry, leaving this combo with two items.
    combo_fxWarn = new WarnComboBox(true);
    combo_fxWarn.setName("fxWarn");
    combo_fxWarn.addActionListener(this);

    combo_gridviewWarn = new WarnComboBox(false);
    combo_gridviewWarn.setName("gridViewWarn");
    combo_gridviewWarn.addActionListener(this);

    cb_gridViewCreateWarnImmFilled = new JCheckBox(Messages.getString("PriceCheckSettingsEditor.gridViewCreateWarnImmFilledCBText"));
    cb_gridViewCreateWarnImmFilled.setName("gridViewCreateWarnImmFilled");
    cb_gridViewCreateWarnImmFilled.addActionListener(this);

    cb_createWarnMarket = new JCheckBox(Messages.getString("PriceCheckSettingsEditor.createWarnMarketCBText")); //$NON-NLS-1$
    cb_createWarnMarket.setName("createWarnMarket"); //$NON-NLS-1$
    cb_createWarnMarket.addActionListener(this);

    // Numeric fields report to propertyChange through the "immediateValue" property, which runs
    // the same write-back path as the checkboxes.
    tf_cancelWarnMaxOrders = NumericTextField.createForUnsignedInt();
    tf_cancelWarnMaxOrders.setName("cancelWarnMaxOrders");
    tf_cancelWarnMaxOrders.setGroupingShownWhenUnfocused(true);
    tf_cancelWarnMaxOrders.addPropertyChangeListener("immediateValue", this);
    tf_createWarnMaxVolume = new NumericTextField(true, false, true);
    tf_createWarnMaxVolume.setName("warnMaxVolume");
    tf_createWarnMaxVolume.setGroupingShownWhenUnfocused(true);
    tf_createWarnMaxVolume.addPropertyChangeListener("immediateValue", this);
    tf_createWarnMaxDiff = new NumericTextField(true, false, false);
    tf_createWarnMaxDiff.setName("createWarnMaxDiff");
    tf_createWarnMaxDiff.setGroupingShownWhenUnfocused(true);
    tf_createWarnMaxDiff.addPropertyChangeListener("immediateValue", this);

    cb_createRejectMaxOrderVolumeEnabled = new JCheckBox(Messages.getString("PriceCheckSettingsEditor.createRejectMaxOrderVolumeEnabledCBText")); //$NON-NLS-1$
    cb_createRejectMaxOrderVolumeEnabled.setName("createRejectMaxOrderVolumeEnabled"); //$NON-NLS-1$
    cb_createRejectMaxOrderVolumeEnabled.addActionListener(this);
    tf_createRejectMaxVolume = new NumericTextField(true, false, true);
    tf_createRejectMaxVolume.setName("createRejectMaxVolume"); //$NON-NLS-1$
    tf_createRejectMaxVolume.setGroupingShownWhenUnfocused(true);
    tf_createRejectMaxVolume.addPropertyChangeListener("immediateValue", this);

    // The combo is filled with every ConfirmInactive constant, in declaration order.
    combo_confirmInactive = new GeneralComboBox<>(PriceCheckSettings.ConfirmInactive.values());
    combo_confirmInactive.setName("confirmInactive"); //$NON-NLS-1$
    combo_confirmInactive.addActionListener(this);

    tf_clicktradingsize = NumericTextField.createForUnsignedLong();
    tf_clicktradingsize.setName("clickTradingMaxSize");
    tf_clicktradingsize.setGroupingShownWhenUnfocused(true);
    tf_clicktradingsize.addPropertyChangeListener("immediateValue", this);
    tf_clicktradingsize.setColumns(16);
    tf_clicktradingvol = new NumericTextField(true, false, true);
    tf_clicktradingvol.setName("clickTradingMaxVolume");
    tf_clicktradingvol.setGroupingShownWhenUnfocused(true);
    tf_clicktradingvol.addPropertyChangeListener("immediateValue", this);
    tf_clicktradingvol.setColumns(16);
    tf_cancelOnLogoutDelay = new NumericTextField(false, false, false);
    tf_cancelOnLogoutDelay.setName("cancelOnLogoutDelay");
    // The cancel-on-logout delay field does not go above 180.
    tf_cancelOnLogoutDelay.setMaxValue(180.0);
    tf_cancelOnLogoutDelay.setGroupingShownWhenUnfocused(true);
    tf_cancelOnLogoutDelay.addPropertyChangeListener("immediateValue", this);

    // These outer constraints stretch each titled sub-panel horizontally; only the position is
    // changed for each of the four panels added below.
    GBCHelper outercs = new GBCHelper().fillH().weightx(1.0);

    JPanel p_pc = new JPanel(new Lameout());
    p_pc.setBorder(BorderFactory.createTitledBorder(Messages.getString("PriceCheckSettingsEditor.priceCheckTitle")));
    add(p_pc, outercs);

    // The left-hand column gets an 8-pixel left indent, while the right-hand controls keep a
    // 1-pixel margin all round.
    Insets leftInsets = new Insets(1, 8, 1, 1);
    Insets rightInsets = new Insets(1, 1, 1, 1);
    GBCHelper cs = new GBCHelper();
    cs.insets(leftInsets).xy(0, 0).east().fillNone();
    p_pc.add(new JLabel(Messages.getString("PriceCheckSettingsEditor.confirmCreationChangeOrdersLabelText")), cs);
    // Column zero skips ahead here so the volume label, the price-difference label and the reject
    // checkbox line up beside tf_createWarnMaxVolume, tf_createWarnMaxDiff and
    // tf_createRejectMaxVolume, which are added to column one further down.
    cs.y(4);

    p_pc.add(lab_createWarnMaxVolume = new JLabel(Messages.getString("PriceCheckSettingsEditor.orderVolumeLabelText")), cs);
    cs.addY(2);
    p_pc.add(lab_createWarnMaxDelta = new JLabel(Messages.getString("PriceCheckSettingsEditor.priceDiffersLabelText")), cs);
    cs.addY(3);
    p_pc.add(cb_createRejectMaxOrderVolumeEnabled, cs);
    // The same constraints object is reused for the right-hand column, so every attribute set
    // earlier carries over unless it is changed again here.
    cs.xy(1, 0).w(1).insets(rightInsets).west().fillH();
    p_pc.add(combo_createWarn, cs);
    cs.addY(1).w(2);
    p_pc.add(new JSeparator(), cs);
    cs.addY(1);
    p_pc.add(cb_createWarnMarket, cs);
    cs.addY(1);
    p_pc.add(cb_lastDayTotalSizeChecked, cs);
    cs.addY(1).w(1);
    p_pc.add(tf_createWarnMaxVolume, cs);
    cs.addX(1);
    p_pc.add(new JLabel(Currencies.getSystemCurrencySymbol()), cs);
    cs.x(1).addY(1).w(2);
    p_pc.add(cb_openonly, cs);
    cs.x(1).addY(1).w(1);

    p_pc.add(tf_createWarnMaxDiff, cs);
    cs.addX(1);

    p_pc.add(new JLabel(Messages.getString("PriceCheckSettingsEditor.percentLabelText")), cs);

    cs.x(1).addY(1).w(2);
    p_pc.add(cb_nearonly, cs);

    cs.x(0).addY(1).w(3);
    p_pc.add(new JSeparator(), cs);
    cs.x(1).addY(1).w(1);
    p_pc.add(tf_createRejectMaxVolume, cs);
    cs.addX(1);
    p_pc.add(new JLabel(Currencies.getSystemCurrencySymbol()), cs);
    cs.x(1).addY(1).w(2);
    p_pc.add(cb_nomarketorders, cs);
    cs.x(0).addY(1).w(3);
    p_pc.add(new JSeparator(), cs);
    cs.x(0).addY(1).w(1).east().fillNone();
    p_pc.add(new JLabel(Messages.getString("PriceCheckSettingsEditor.confirmInactiveLabelText")), cs);
    cs.addX(1);
    p_pc.add(combo_confirmInactive, cs);

    // The click-trading panel has two rows, size and total volume; the currency symbol is placed
    // only beside the volume field.
    JPanel p_ct = new JPanel(new Lameout());
    p_ct.setBorder(BorderFactory.createTitledBorder(Messages.getString("PriceCheckSettingsEditor.clickTradingTitle")));

    cs = new GBCHelper().insets(leftInsets).east().fillNone();

    p_ct.add(new JLabel(Messages.getString("PriceCheckSettingsEditor.sizeLimitLabelText")), cs);

    p_ct.add(new JLabel(Messages.getString("PriceCheckSettingsEditor.totalVolumeLimitLabelText")), cs.y(1));

    p_ct.add(tf_clicktradingsize, cs.xy(1, 0).west().fillBoth().weightx(0.0));
    p_ct.add(tf_clicktradingvol, cs.addY(1));
    cs.addX(1);
    p_ct.add(new JLabel(Currencies.getSystemCurrencySymbol()), cs.insets(rightInsets));

    add(p_ct, outercs.xy(0, 1));

    // The confirmation panel puts the FX combo on the first row and the grid combo on the second;
    // the grid checkbox sits below them after a separator.
    JPanel p_sp = new JPanel(new Lameout());
    p_sp.setBorder(BorderFactory.createTitledBorder(Messages.getString("PriceCheckSettingsEditor.confirmationTitle")));

    cs = new GBCHelper().insets(leftInsets).east().fillNone().weightx(0.0);
    p_sp.add(new JLabel(Messages.getString("PriceCheckSettingsEditor.confirmClicksInFXLabelText")), cs);
    p_sp.add(combo_fxWarn, cs.xy(1, 0).west().fillH());

    p_sp.add(new JLabel(Messages.getString("PriceCheckSettingsEditor.confirmClicksInGridLabelText")), cs.xy(0, 1).h(1));

    p_sp.add(combo_gridviewWarn, cs.x(1).west().fillH());

    p_sp.add(new JSeparator(), cs.x(1).addY(1).w(2));

    p_sp.add(cb_gridViewCreateWarnImmFilled, cs.addY(1));

    add(p_sp, outercs.xy(0, /*gridY*/ 2));

    // In the cancellation panel, the confirm-mode combo comes first, then the max-orders field,
    // the cancel-all checkbox and the cancel-on-logout checkbox with its delay row, separated by
    // separators.
    JPanel p_cancel = new JPanel(new Lameout());
    p_cancel.setBorder(BorderFactory.createTitledBorder(Messages.getString("PriceCheckSettingsEditor.cancelationTitle")));
    cs = new GBCHelper().xy(0, 0).insets(leftInsets).east();
    p_cancel.add(new JLabel(Messages.getString("PriceCheckSettingsEditor.confirmCancelationLabelText")), cs);

    p_cancel.add(combo_cancelWarn, cs.addX(1).insets(rightInsets).fillH());

    p_cancel.add(new JSeparator(), cs.x(1).addY(1).w(1));

    p_cancel.add(lab_cancelWarnMaxOrders = new JLabel(Messages.getString("PriceCheckSettingsEditor.numberOfOrdersLabelText")),
      cs.x(0).addY(1).w(1).insets(leftInsets).fillNone());
    p_cancel.add(tf_cancelWarnMaxOrders, cs.addX(1).insets(rightInsets).fillH());

    p_cancel.add(new JSeparator(), cs.x(0).addY(1).w(2));
    p_cancel.add(cb_cao_warn, cs.x(0).addY(1).insets(leftInsets));

    p_cancel.add(new JSeparator(), cs.x(0).addY(1).w(2).insets(rightInsets).fillH());
    p_cancel.add(cb_col, cs.x(0).addY(1).insets(leftInsets).west().fillNone());

    p_cancel.add(lab_cancelOnLogoutDelay1 = new JLabel(Messages.getString("PriceCheckSettingsEditor.afterLabelText")),
        cs.x(0).addY(1).w(1).insets(leftInsets).east().fillNone());

    p_cancel.add(lab_cancelOnLogoutDelay2 = new JLabel(Messages.getString("PriceCheckSettingsEditor.secondsLabelText")),
        cs.x(2).insets(rightInsets).west());

    p_cancel.add(tf_cancelOnLogoutDelay, cs.x(1).fillH().weightx(1.0));

    p_cancel.add(Box.createGlue(), cs.xy(2, 0).weightx(1.0));

    add(p_cancel, outercs.xy(0, /*gridY*/3));

    // Values are loaded before the enabled states are computed, because updatedEnabledStates reads
    // the settings object rather than the controls.
    settingsToComponents();
    updatedEnabledStates();
  }

  /**
   * Copies each settings group (create, cancel, click trading, cancel on logout, grid, FX) into
   * its controls, one field at a time.
   */
  private void settingsToComponents()
  {
    // guard against listener callbacks fired while components are being filled
    if (updating)
      return;
    // Combo selection calls such as setSelectedItem fire action events. Without this flag, those
    // events would run componentsToSettings midway and overwrite the stored settings with a
    // half-filled form.
    updating = true;
    try {
      PriceCheckSettings.CreateCheckSettings createSettings = priceCheckSettings.getCreateCheckSettings();
      cb_lastDayTotalSizeChecked.setSelected(createSettings.lastDayTotalSizeChecked);
      cb_nearonly.setSelected(createSettings.nearMarketOnly);
      cb_openonly.setSelected(createSettings.openingOnly);
      cb_nomarketorders.setSelected(createSettings.noMarketOrders);
      combo_createWarn.setWarn(createSettings.createWarn);
      cb_createWarnMarket.setSelected(createSettings.createWarnMarket);
      tf_createWarnMaxVolume.setDoubleValue(createSettings.maxOrderVol);
      tf_createWarnMaxDiff.setDoubleValue(createSettings.maxPriceDiff);
      cb_createRejectMaxOrderVolumeEnabled.setSelected(createSettings.createRejectMaxOrderVolumeEnabled);
      tf_createRejectMaxVolume.setDoubleValue(createSettings.createRejectMaxOrderVolume);

      combo_confirmInactive.setSelectedItem(createSettings.confirmInactive);

      PriceCheckSettings.CancelCheckSettings cancelSettings = priceCheckSettings.getCancelSettings();
      cb_cao_warn.setSelected(cancelSettings.confirmCancelAllOrders);
      combo_cancelWarn.setWarn(cancelSettings.cancelConfirmMode);
      tf_cancelWarnMaxOrders.setIntValue(cancelSettings.cancelConfirmMaxOrders);

      PriceCheckSettings.ClickTradingLimitSettings clickTradingLimitSettings = priceCheckSettings.getClickTradingLimitSettings();
      tf_clicktradingsize.setLongValue(clickTradingLimitSettings.clickTradingMaxSize);
      tf_clicktradingvol.setDoubleValue(clickTradingLimitSettings.clickTradingMaxVolume);

      PriceCheckSettings.CancelOnLogoutSettings cancelOnLogoutSettings = priceCheckSettings.getCancelOnLogoutSettings();
      cb_col.setSelected(cancelOnLogoutSettings.cancelOnLogout);
      tf_cancelOnLogoutDelay.setDoubleValue(cancelOnLogoutSettings.cancelOnLogoutDelay);

      PriceCheckSettings.GridLadderCheckSettings gridViewCheckSettings = priceCheckSettings.getGridLadderCheckSettings();
      combo_gridviewWarn.setWarn(gridViewCheckSettings.gridViewWarn);
      cb_gridViewCreateWarnImmFilled.setSelected(gridViewCheckSettings.gridViewCreateWarnImmFilled);

      PriceCheckSettings.FXCheckSettings fxViewCheckSettings = priceCheckSettings.getFXCheckSettings();
      combo_fxWarn.setWarn(fxViewCheckSettings.fxWarn);

    } finally {
      // Resetting in finally means an exception during loading cannot leave the flag set and
      // silently block every later edit.
      updating = false;
    }
  }
  /**
   * Builds a fresh object for each of the six groups from the current controls and hands each to
   * its setter, so a change to one control rewrites all groups; it returns at once while a load is
   * in progress.
   */
  private void componentsToSettings()
  {
    if (updating)
      return;
    try {
      // The constructor arguments follow the CreateCheckSettings parameter order (confirm
      // inactive, create warn, near market only, last day size, opening only, max volume, max
      // diff, warn on market, reject enabled, reject volume, no market orders), not the order the
      // fields are loaded in. Keep the positions aligned when adding a field.
      priceCheckSettings.setCreateCheckSettings(new PriceCheckSettings.CreateCheckSettings(combo_confirmInactive.getSelectedItem(),
        combo_createWarn.getWarn(), cb_nearonly.isSelected(), cb_lastDayTotalSizeChecked.isSelected(), cb_openonly.isSelected(), tf_createWarnMaxVolume.getDoubleValue(),
        tf_createWarnMaxDiff.getDoubleValue(), cb_createWarnMarket.isSelected(),
        cb_createRejectMaxOrderVolumeEnabled.isSelected(), tf_createRejectMaxVolume.getDoubleValue(), cb_nomarketorders.isSelected()));

      priceCheckSettings.setCancelCheckSettings(new PriceCheckSettings.CancelCheckSettings(cb_cao_warn.isSelected(),
        combo_cancelWarn.getWarn(), tf_cancelWarnMaxOrders.getIntValue()));

      priceCheckSettings.setClickTradingLimitSettings(new PriceCheckSettings.ClickTradingLimitSettings(
        tf_clicktradingsize.getLongValue(), tf_clicktradingvol.getDoubleValue()));

      priceCheckSettings.setFXCheckSettings(new PriceCheckSettings.FXCheckSettings(combo_fxWarn.getWarn()));

      priceCheckSettings.setGridLadderCheckSettings(new PriceCheckSettings.GridLadderCheckSettings(combo_gridviewWarn.getWarn(),
        cb_gridViewCreateWarnImmFilled.isSelected()));

      priceCheckSettings.setCancelOnLogoutSettings(new PriceCheckSettings.CancelOnLogoutSettings(cb_col.isSelected(),
        tf_cancelOnLogoutDelay.getIntValue()));
    } finally {
      updating = false;
    }
  }

  /**
   * Derives every enabled flag from the stored settings instead of from the controls, so it must
   * run after componentsToSettings has saved the latest edit.
   */
  private void updatedEnabledStates()
  {
    PriceCheckSettings.CreateCheckSettings createCheckSettings = priceCheckSettings.getCreateCheckSettings();
    // Only CONDITIONAL enables the condition controls; for example, choosing always or never in
    // combo_createWarn disables the volume, price-difference and market checks.
    boolean createWarnConditionsEnabled = createCheckSettings.createWarn == PriceCheckSettings.ConfirmMode.CONDITIONAL;
    cb_createWarnMarket.setEnabled(createWarnConditionsEnabled);
    lab_createWarnMaxVolume.setEnabled(createWarnConditionsEnabled);
    tf_createWarnMaxVolume.setEnabled(createWarnConditionsEnabled);
    lab_createWarnMaxDelta.setEnabled(createWarnConditionsEnabled);
    tf_createWarnMaxDiff.setEnabled(createWarnConditionsEnabled);
    cb_nearonly.setEnabled(createWarnConditionsEnabled);
    cb_lastDayTotalSizeChecked.setEnabled(createWarnConditionsEnabled);
    cb_openonly.setEnabled(createWarnConditionsEnabled);

    // The reject-volume field depends only on its own checkbox, independent of the create confirm
    // mode.
    tf_createRejectMaxVolume.setEnabled(createCheckSettings.createRejectMaxOrderVolumeEnabled);

    // The immediately-filled checkbox is usable only when the grid confirm mode is CONDITIONAL.
    boolean gridViewWarnConditionsEnabled = priceCheckSettings.getGridLadderCheckSettings().gridViewWarn == PriceCheckSettings.ConfirmMode.CONDITIONAL;
    cb_gridViewCreateWarnImmFilled.setEnabled(gridViewWarnConditionsEnabled);

    boolean cancelWarnConditionsEnabled = priceCheckSettings.getCancelSettings().cancelConfirmMode == PriceCheckSettings.ConfirmMode.CONDITIONAL;
    lab_cancelWarnMaxOrders.setEnabled(cancelWarnConditionsEnabled);
    tf_cancelWarnMaxOrders.setEnabled(cancelWarnConditionsEnabled);

    // Both the delay field and its two surrounding labels follow the cancel-on-logout checkbox.
    boolean cancelOnLogoutParametersEnabled = priceCheckSettings.getCancelOnLogoutSettings().cancelOnLogout;
    tf_cancelOnLogoutDelay.setEnabled(cancelOnLogoutParametersEnabled);
    lab_cancelOnLogoutDelay1.setEnabled(cancelOnLogoutParametersEnabled);
    lab_cancelOnLogoutDelay2.setEnabled(cancelOnLogoutParametersEnabled);
  }

  /**
   * Checkbox and combo events take the same save-then-refresh path; the order matters because the
   * enabled states are read back from the settings just saved.
   */
  public void actionPerformed(ActionEvent ev)
  {
    componentsToSettings();
    updatedEnabledStates();
  }

  /**
   * Numeric field value changes are handled exactly like action events.
   */
  public void propertyChange(PropertyChangeEvent evt)
  {
    componentsToSettings();
    updatedEnabledStates();
  }

  /**
   * A combo of localized strings whose meaning is carried only by position. In three-state mode,
   * index 0 is always, 1 is conditional and 2 is never; in two-state mode, 0 is always and 1 is
   * never.
   */
  public static class WarnComboBox extends JComboBox
  {
    private boolean twoStateMode;

    public WarnComboBox(boolean twoStateMode)
    {
      this.twoStateMode = twoStateMode;
      addItem(Messages.getString("PriceCheckSettingsEditor.alwaysComboBoxText")); //$NON-NLS-1$
      if (!twoStateMode)
        addItem(Messages.getString("PriceCheckSettingsEditor.onlyWhenComboBoxText")); //$NON-NLS-1$
      addItem(Messages.getString("PriceCheckSettingsEditor.neverComboBoxText")); //$NON-NLS-1$
    }
    public WarnComboBox()
    {
      this(/*twoStateMode*/ false);
    }
    /**
     * Maps a mode to an index. For example, NEVER selects 2 in three-state mode and 1 in two-state
     * mode, and ALWAYS selects 0 in both. In two-state mode CONDITIONAL also selects 0, and a null
     * mode throws NullPointerException from the switch.
     */
    public void setWarn(PriceCheckSettings.ConfirmMode warn)
    {
      int index;
      switch (warn) {
        case CONDITIONAL:
          index = twoStateMode ? 0 : 1;
          break;
        case NEVER:
          index = twoStateMode ? 1 : 2;
          break;
        default:
          index = 0;
          break;
      }
      setSelectedIndex(index);
    }

    /**
     * Reverses setWarn by position. Index 1 means NEVER in two-state mode and CONDITIONAL
     * otherwise, and -1 (nothing selected) falls into the default branch and reads as ALWAYS.
     */
    public PriceCheckSettings.ConfirmMode getWarn()
    {
      switch (getSelectedIndex()) {
        case 0:
        default:
          return PriceCheckSettings.ConfirmMode.ALWAYS;
        case 1:
          return twoStateMode ? PriceCheckSettings.ConfirmMode.NEVER : PriceCheckSettings.ConfirmMode.CONDITIONAL;
        case 2:
          return PriceCheckSettings.ConfirmMode.NEVER;
      }
    }
  }


}
