/*
 * Lets the user change their login password: three password fields with the same character filter,
 * a change and a cancel button, and a progress bar whose text is the status line. changePassword
 * checks the input, marks the pane busy and sends the request through LoginNetHandler. The reply
 * comes back through loginListener to passwordChanged, which applies it on the Swing event thread.
 * The progress bar's indeterminate flag is the shared "request pending" marker, read by addNotify,
 * removeNotify and windowClosed. initComponents must run before addNotify, because addNotify reads
 * progressBar.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.FilteredLengthLimitedDocumentFilter;
import de.lorvivia.niftywindow.NiftyWindowPane;
import de.lorvivia.xtpclient.net.LoginNetHandler;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;

@SuppressWarnings("serial")
public class ChangePasswordWin extends NiftyWindowPane {

	/**
	 * Two constraint templates reused for every row: addField changes only gridy before each add,
	 * and GridBagLayout copies the constraints when a component is added.
	 */
	private GridBagConstraints labgdc = new GridBagConstraints();
	private GridBagConstraints fieldgdc = new GridBagConstraints();

	private JPanel fieldPanel = new JPanel(new GridBagLayout());	
	
	/**
	 * Forwards only the reply text and ignores the error code; passwordChanged treats a null text
	 * as success.
	 */
	private final LoginNetHandler.LoginListener loginListener = new LoginNetHandler.LoginAdapter() {
		@Override
		public void loginUpdatePasswordChange(int error, String errorText) {
			passwordChanged(errorText);
		}
	};

	/**
	 * Indeterminate while a change request is pending; several methods use that state as the
	 * pending flag.
	 */
	private JProgressBar progressBar;
	private JButton changeButton;
	private JButton cancelButton;

	private JPasswordField oldPasswordField;
	private JPasswordField newPasswordField;
	private JPasswordField repPasswordField;

	/**
	 * Shared by the Escape key and the cancel button, so both close the pane the same way.
	 */
	private ActionListener closeActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			close();
		}
	};

	public ChangePasswordWin() {
		setEscapeActionListener(closeActionListener);
		setName("ChangePasswordWin");
		initComponents();
	}

	/**
	 * The login listener is registered while the pane is displayable and, after a close, until the
	 * pending request's reply has come, so a closed window is not kept reachable by the static
	 * listener list once nothing is pending.
	 */
	@Override
	public void addNotify() {
		// When the pane is shown again while a request is still pending, the listener was never
		// removed, so adding it again would register it twice.
		super.addNotify();
		// a pending request's listener is still registered
		if (!progressBar.isIndeterminate())
			LoginNetHandler.addLoginListener(loginListener);
	}

	@Override
	public void removeNotify() {
		// While a request is pending the listener stays registered so the reply still arrives;
		// passwordChanged removes it once the pane is no longer displayable.
		super.removeNotify();
		if (!progressBar.isIndeterminate())
			LoginNetHandler.removeLoginListener(loginListener);
	}
	
	/**
	 * Adds a label and a password field as row "level" and returns the field. The label goes in
	 * the first column and the field spans the rest of the row.
	 */
	private JPasswordField addField(int level, String name) {
		GridBagConstraints fieldgdc = this.fieldgdc;

		labgdc.gridy = level;
		fieldgdc.gridy = level;

		JLabel lab = new JLabel(name);
		lab.setHorizontalAlignment(SwingConstants.TRAILING);
		fieldPanel.add(lab, labgdc);

		JPasswordField field = new JPasswordField();
		// The component name is the label text without spaces plus "Txt", so "New password" gives
		// "NewpasswordTxt"; it depends on the localized label text.
		field.setName(name.replaceAll(" ", "") + "Txt");
		field.setColumns(30);

		// Every field gets a filter built from LoginNetHandler's forbidden-character pattern, so
		// typed or pasted text is filtered before it reaches the document.
		Document doc = field.getDocument();
		((AbstractDocument) doc).setDocumentFilter(new FilteredLengthLimitedDocumentFilter(LoginNetHandler.FORBIDDEN_CHARACTERS_PATTERN));

		fieldPanel.add(field, fieldgdc);

		return field;
	}

	private void clearFields() {
		oldPasswordField.setText("");
		oldPasswordField.setCaretPosition(0);
		
		newPasswordField.setText("");
		newPasswordField.setCaretPosition(0);
		
		repPasswordField.setText("");
		repPasswordField.setCaretPosition(0);
	}

	/**
	 * Runs the checks in order and stops at the first one that fails, showing its message: the old
	 * password is not empty, the new one is not empty, the repeat matches, and the new one differs
	 * from the old. Only when all pass is the pane set busy and the request sent.
	 */
	private void changePassword() {

		if (oldPasswordField.getPassword().length < 1) {
			progressBar.setString(Messages.getString("ChangePasswordWin.oldPasswordIncorrectProgressText")); //$NON-NLS-1$
			return;
		}

		if (newPasswordField.getPassword().length < 1) {
			progressBar.setString(Messages.getString("ChangePasswordWin.newPasswordShortProgressText")); //$NON-NLS-1$
			return;
		}
		
		if (!String.valueOf(repPasswordField.getPassword()).equals(String.valueOf(newPasswordField.getPassword()))) {
			progressBar.setString(Messages.getString("ChangePasswordWin.passwordsNotMatchProgressText")); //$NON-NLS-1$
			return;
		}

		if (String.valueOf(oldPasswordField.getPassword()).equals(String.valueOf(newPasswordField.getPassword()))) {
			progressBar.setString(Messages.getString("ChangePasswordWin.identicalPasswordsProgressText")); //$NON-NLS-1$
			return;
		}

		progressBar.setString(Messages.getString("ChangePasswordWin.updatingProgressText")); //$NON-NLS-1$
		setBusy(true);

		LoginNetHandler.changePassword(oldPasswordField.getPassword(), newPasswordField.getPassword(), ChangePasswordWin.this);
	}

	/**
	 * Busy makes the progress bar indeterminate, which marks the request as pending, and disables
	 * all fields and both buttons until the reply comes.
	 */
	public void setBusy(boolean busy) {
		progressBar.setIndeterminate(busy);
		oldPasswordField.setEnabled(!busy);
		newPasswordField.setEnabled(!busy);
		repPasswordField.setEnabled(!busy);
		changeButton.setEnabled(!busy);
		cancelButton.setEnabled(!busy);
	}

	@Override
	public void windowClosed() {
		// Fields are kept while a request is pending, because a successful reply still reads the
		// new password from its field.
		if (!progressBar.isIndeterminate()) {
			clearFields();
			progressBar.setString(""); //$NON-NLS-1$
		}
	}

	public void initComponents() {
		setTitle(Messages.getString("ChangePasswordWin.windowTitle")); //$NON-NLS-1$

		((BorderLayout) getLayout()).setVgap(4);
		labgdc.insets = new Insets(0, 2, 2, 4);
		labgdc.anchor = GridBagConstraints.LINE_END;

		fieldgdc.insets = new Insets(0, 0, 2, 2);
		fieldgdc.fill = GridBagConstraints.HORIZONTAL;
		fieldgdc.weightx = 1;
		fieldgdc.gridx = 1;
		fieldgdc.gridwidth = GridBagConstraints.REMAINDER;

		oldPasswordField = addField(0, Messages.getString("ChangePasswordWin.currentPasswordFieldName")); //$NON-NLS-1$
		newPasswordField = addField(1, Messages.getString("ChangePasswordWin.newPasswordFieldName")); //$NON-NLS-1$
		repPasswordField = addField(2, Messages.getString("ChangePasswordWin.newPasswordAgainFieldName")); //$NON-NLS-1$

		add(fieldPanel, BorderLayout.CENTER);

		JPanel lowerPanel = new JPanel(new BorderLayout(0, 4));

		JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 2, 0));
		buttonPanel.setBorder(new EmptyBorder(0, 2, 0, 2));
		
		changeButton = new JButton(Messages.getString("ChangePasswordWin.changeButtonText")); //$NON-NLS-1$
		changeButton.setName("changeButton"); //$NON-NLS-1$
		changeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				changePassword();
			}
		});
		buttonPanel.add(changeButton);

		// Uses the look and feel's cancel text, so it matches the standard dialogs.
		cancelButton = new JButton(UIManager.getString("OptionPane.cancelButtonText")); //$NON-NLS-1$
		cancelButton.setName("cancelButton"); //$NON-NLS-1$
		cancelButton.addActionListener(closeActionListener);
		buttonPanel.add(cancelButton);

		lowerPanel.add(buttonPanel, BorderLayout.CENTER);

		progressBar = new JProgressBar();
		progressBar.setName("progressBar"); //$NON-NLS-1$
		progressBar.setString(""); //$NON-NLS-1$
		progressBar.setStringPainted(true);
		lowerPanel.add(progressBar, BorderLayout.SOUTH);
	
		add(lowerPanel, BorderLayout.SOUTH);
	}

	public void passwordChanged(final String error) {
		// The reply is applied with invokeLater so that the components are changed only on the
		// Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// a window closed while the request was pending kept its listener for this reply only
				if (!isDisplayable())
					LoginNetHandler.removeLoginListener(loginListener);
				if (error == null) {
					// password change successful
					progressBar.setString(Messages.getString("ChangePasswordWin.successProgressText")); //$NON-NLS-1$
					setBusy(false);

					// The new password must be read before clearFields empties the field.
					LoginManager.getInstance().updatePasswordAndSave(String.valueOf(newPasswordField.getPassword()));

					clearFields();

					close();
				} else {
					// The server's error text is added after the localized prefix, and the fields
					// are enabled again so the user can retry.
					progressBar.setString(Messages.getString("ChangePasswordWin.errorProgressText")+error); //$NON-NLS-1$
					setBusy(false);
				}
			}
		});
	}
}
