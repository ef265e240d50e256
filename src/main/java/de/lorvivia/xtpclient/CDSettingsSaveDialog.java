/*
 * Saves the user's settings while a modal dialog reports progress and outcome. saveSettings picks
 * a title and message from a reason code, builds the dialog, starts the save and then blocks in
 * setVisible until the dialog is hidden. Completion arrives either through a login listener
 * callback or, after 20 seconds, through a timer that treats the save as failed. Both paths end in
 * settingsSavingEnded, which unhooks the listener, stops the timer and updates the status text.
 * The dialog hides itself only after a successful forced save; otherwise the user closes it.
 */
package de.lorvivia.xtpclient;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.plaf.sion.SionUtilities;
import de.lorvivia.niftywindow.NiftyDialog;
import de.lorvivia.niftywindow.NiftyUtilities;
import de.lorvivia.xtpclient.net.LoginNetHandler;
import de.lorvivia.xtpclient.progressindicator.ProgressIndicator;
import de.lorvivia.xtpclient.progressindicator.WindowTitleIconProgressIndicator;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

/**
 * This dialog provides a method for asynchronously saving the settings.
 *
 */
public class CDSettingsSaveDialog extends NiftyDialog {

   /**
    * Milliseconds to wait for a reply before the save is reported as failed.
    */
   private static final int SETTINGS_SAVE_TIMEOUT_MILLIS = 20000;

   /**
    * Reason 0 is logout, 1 is disconnect and 2 is session timeout; any other value, including 4,
    * uses the generic save texts.
    */
   public static void saveSettings(int reason) {
      String title;
      String message;

      switch (reason) {
         case 0: // logout
            title = Messages.getString("CDSettingsSaveDialog.logoutTitle");
            message = Messages.getString("CDSettingsSaveDialog.logoutMessage");
            break;
         case 1: // disconnect
            // The disconnect message embeds the current network status code through ICU
            // MessageFormat.
            int statusCode = LoginManager.simpleNetStatus.getStatusCode();
            title = Messages.getString("CDSettingsSaveDialog.disconnectedTitle");
            message = MessageFormat.format(Messages.getString("CDSettingsSaveDialog.disconnectedMessageFormat"), statusCode);
            break;
         case 2: // session timeout
            title = Messages.getString("CDSettingsSaveDialog.sessionTimeoutTitle");
            message = Messages.getString("CDSettingsSaveDialog.sessionTimeoutMessage");
            break;
         default:
            title = Messages.getString("CDSettingsSaveDialog.saveSettingsTitle");
            message = Messages.getString("CDSettingsSaveDialog.saveSettingsMessage");
            break;
      }
      Window parent = NiftyUtilities.getFrameOrDialogForComponent(XTPDesktop
            .getLastActiveDesktop());
      // reason 4 forces saving and shows the messages without red text
      boolean forceSave = reason == 0
            || reason == 4;
      CDSettingsSaveDialog dialog = new CDSettingsSaveDialog((Frame) parent,
            title, message, forceSave, reason != 4);
      dialog.setLocationRelativeTo(parent);
      // The save starts before setVisible because the dialog is modal and setVisible(true) blocks
      // until something hides it; dispose then releases the window.
      dialog.startSaveSettings();
      dialog.setVisible(true);
      dialog.dispose();
      dialog = null;
   }

   /**
    * Wraps a message in one of two HTML patterns from Messages, chosen by whether red text is
    * wanted.
    */
   private static String createHTMLMessage(String message, boolean messagesRedText) {
      String messageFormat = messagesRedText ?
            Messages.getString("CDSettingsSaveDialog.htmlFormatRedText") :
            Messages.getString("CDSettingsSaveDialog.htmlFormat");
      return MessageFormat.format(messageFormat, message);
   }

   /**
    * A Swing timer fires on the event dispatch thread after the timeout; settingsSavingEnded stops
    * it, so a reply in time prevents the failure report.
    */
   private final Timer settingsSavingFailedTimer = new Timer(SETTINGS_SAVE_TIMEOUT_MILLIS, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
         settingsSavingEnded(true);
      }
   });
   private final LoginNetHandler.LoginListener settingsListener = new LoginNetHandler.LoginAdapter() {
      @Override
      public void loginUpdateSettingsStore(int errorCode, String errorText) {
         // Any error code other than -1, or any error text, counts as failure.
         final boolean error = errorCode != -1 || errorText != null;
         CDSettingsSaveDialog.this.settingsSavingEnded(error);
      }
   };

   private ProgressIndicator progressIndicator;

   private JLabel messageLabel;

   private JLabel statusLabel;

   private JButton closeButton;

   private final boolean forceSave;

   private final boolean messagesRedText;

   private CDSettingsSaveDialog(Frame owner, String title, String message,
         boolean forceSave, boolean messageRedText) {
      // Modal dialog with a minimum width of 400 and a height left to pack.
      super(owner, title, true);
      this.forceSave = forceSave;
      this.messagesRedText = messageRedText;
      XTPSkin.getInstance().setIcons(this, "winicon_warning");
      setMinimumSize(new Dimension(400, 0));
      initComponents();
      messageLabel.setText(createHTMLMessage(message, this.messagesRedText));
      pack();
   }

   private void initComponents() {
      this.progressIndicator = new WindowTitleIconProgressIndicator(this);
      this.progressIndicator.setIndeterminate(true);
      JPanel contentPane = new JPanel(new MigLayout("", "16 [grow] 10", // columns
            "16 [] 16 [] 16 [] 10")); // rows
      contentPane.setName("contentPane");
      contentPane.putClientProperty("backgroundPaintSource",
            SionUtilities.getPaintSource("tbmx.view.backgroundPaintSource"));
      messageLabel = new JLabel();
      messageLabel.setName("messageLabel");
      contentPane.add(messageLabel, "wrap");
      statusLabel = new JLabel(createHTMLMessage(Messages.getString("CDSettingsSaveDialog.busyStatusText"), this.messagesRedText));
      statusLabel.setName("statusLabel");
      contentPane.add(statusLabel, "wrap");
      // The button starts as a quit-without-saving action and is relabelled once saving ends; in
      // both states it only hides the dialog, which returns control to saveSettings.
      closeButton = new JButton(Messages.getString("CDSettingsSaveDialog.quitWithoutSavingButtonText"));
      closeButton.setName("closeButton");
      closeButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            setVisible(false);
         }
      });
      contentPane.add(closeButton, "align right, width :pref + 40, height :pref + 4");
      setContentPane(contentPane);
   }

   private void startSaveSettings() {
      // The listener is registered before the save request so that a quick reply is not missed.
      LoginNetHandler.addLoginListener(settingsListener);
      progressIndicator.showProgress();
      settingsSavingFailedTimer.start();
      XTPEnvironment environment = XTPEnvironment.maybeGetCurrentEnvironment();
      if (environment != null) {
         environment.saveSettings(forceSave, false);
      } else {
         settingsSavingEnded(true);
      }
   }

   private void settingsSavingEnded(boolean error) {
      // Removing the listener and stopping the timer first keeps a later reply or timeout from
      // running this method again with a different result.
      LoginNetHandler.removeLoginListener(settingsListener);
      progressIndicator.hideProgress();
      settingsSavingFailedTimer.stop();
      String statusMessage;
      if (error) {
         statusMessage = Messages.getString("CDSettingsSaveDialog.errorStatusText");
      } else {
         statusMessage = Messages.getString("CDSettingsSaveDialog.successStatusText");
      }
      statusLabel.setText(createHTMLMessage(statusMessage, this.messagesRedText));
      closeButton.setText(Messages.getString("CDSettingsSaveDialog.closeButtonText"));
      // Only a successful forced save closes the dialog automatically; failures and unforced saves
      // wait for the user to close it.
      if (forceSave && !error) {
         setVisible(false);
      }
   }
}
