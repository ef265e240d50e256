package de.lorvivia.clienttoolkit;

import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Authenticator asking the user for a user name and password in a dialog, e.g. for a proxy
 * that requires authentication. Gives no credentials when there is no display or the user
 * cancels.
 */
public class DialogAuthenticator extends Authenticator {
	private static final Logger L = Logger.getLogger(DialogAuthenticator.class.getName());

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// With no display no dialog can be shown, so the request gets no credentials and the
		// connection goes on without them.
		if (GraphicsEnvironment.isHeadless())
			return null;
		// invokeAndWait throws when called on the event dispatch thread itself, so the dialog is
		// shown directly there.
		if (SwingUtilities.isEventDispatchThread())
			return askUser();
		// Network threads ask here; the dialog itself runs on the event dispatch thread.
		final PasswordAuthentication[] result = new PasswordAuthentication[1];
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					result[0] = askUser();
				}
			});
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the caller still sees it; result[0] stays null,
			// meaning no credentials.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			// A failure inside the dialog is logged and gives no credentials rather than an
			// exception in the network thread.
			L.log(Level.WARNING, "THROW", e); //$NON-NLS-1$
		}
		return result[0];
	}

	private PasswordAuthentication askUser() {
		JTextField userField = new JTextField(20);
		JPasswordField passwordField = new JPasswordField(20);
		JPanel panel = new JPanel(new GridLayout(0, 1, 0, 2));
		// If neither host nor site is known, String.valueOf turns the null into the text "null".
		String host = getRequestingHost() != null ? getRequestingHost()
				: String.valueOf(getRequestingSite());
		String prompt = getRequestingPrompt() == null ? "" : getRequestingPrompt() + " "; //$NON-NLS-1$ //$NON-NLS-2$
		panel.add(new JLabel(prompt + host + ":" + getRequestingPort())); //$NON-NLS-1$
		panel.add(new JLabel("User name:")); //$NON-NLS-1$
		panel.add(userField);
		panel.add(new JLabel("Password:")); //$NON-NLS-1$
		panel.add(passwordField);
		int answer = JOptionPane.showConfirmDialog(null, panel, "Authentication Required", //$NON-NLS-1$
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		// Cancel and closing the dialog both give null.
		if (answer != JOptionPane.OK_OPTION)
			return null;
		return new PasswordAuthentication(userField.getText(), passwordField.getPassword());
	}
}
