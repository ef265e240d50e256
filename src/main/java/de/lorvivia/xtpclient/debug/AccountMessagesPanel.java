/*
 * Debug form for entering a new account message: pick an account, type a message line and a body,
 * then press the button to pass them to the environment's account message manager. The input
 * components are kept in final fields so the button action reads whatever they hold at click time.
 */
package de.lorvivia.xtpclient.debug;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.orderentry.OrderAccountCombo;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * A GUI element provides simple fields to test add new account messages into the system.
 */
public class AccountMessagesPanel extends JPanel
{
    private final OrderAccountCombo accountCombo;
    private final JTextField messageField;
    private final JEditorPane bodyPane;

    /**
     * Creates the panel.
     * @param environment Get the instance of the environment.
     */
    public AccountMessagesPanel(final XTPEnvironment environment)
    {
        setLayout(new Lameout());
        // One helper object is reused for every cell; each add call sets the grid position through
        // xy before the component is placed.
        GBCHelper gbc = new GBCHelper().fillH().weightx(1).insets(1, 1, 1, 1);
        accountCombo = new OrderAccountCombo(environment);
        messageField = new JTextField();
        bodyPane = new JEditorPane();
        add(new JLabel("Account:"), gbc.xy(0,0));
        add(accountCombo, gbc.xy(1, 0));
        add(new JLabel("Message:"), gbc.xy(0,1));
        add(messageField, gbc.xy(1, 1));
        add(new JLabel("Body:"), gbc.xy(0,2));
        // The vertical weight and fill-both are set on a clone, not on the shared helper. Only the
        // body pane stretches in both directions.
        add(new JScrollPane(bodyPane), gbc.xy(1,2).clone().weighty(1).fillBoth());

        Action addAction = new AbstractAction("Add message") {
            public void actionPerformed(ActionEvent e)
            {
                // Reads the combo and both text components at click time and passes a fixed 0 as
                // the second argument. Empty text is sent as it is, with no check.
                environment.getAccountMessageManager().addAccountMessage(accountCombo.getAccount(), 0, messageField.getText(), bodyPane.getText());
            }
        };
        // The button starts in column 0 and spans both columns through w(2).
        add(new JButton(addAction), gbc.xy(0, 3).w(2));
    }
}
