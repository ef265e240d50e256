/*
 * Shows one shared, non-resizable window with HTML help for writing alert descriptions and
 * messages: length limits, forbidden characters and a table of bracketed variables.
 * showMessageHelpWin creates the window lazily and reopens the same instance. windowClosed clears
 * the static reference, so the next call builds a new window with freshly generated text.
 * getMessageHelp builds the text from fixed rows plus one row per TickType flagged for alert
 * messages, and getHtmlTable renders those rows.
 */
package de.lorvivia.xtpclient.alerts.task;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.niftywindow.NiftyWindowPane;
import de.lorvivia.toolkit.alert.TickType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class MessageHelpWin extends NiftyWindowPane {
    /**
     * The window currently in use; null before the first show and again after windowClosed.
     */
    static private MessageHelpWin helpWindow = null;
    private JEditorPane txt_help;
    private JButton bt_close;

    static void showMessageHelpWin() {
        if( helpWindow == null ) {
            helpWindow = new MessageHelpWin();
        }
        helpWindow.open();
    }
    public MessageHelpWin() {
        setTitle(Util.makeTitleString("Alert Message Help"));
        XTPSkin.getInstance().setIcons(this,"winicon_about");
        initComponents();
    }
    private void initComponents() {
        // The "text/html" content type makes the pane render the markup from getMessageHelp rather
        // than show the tags.
        txt_help = new JEditorPane("text/html",getMessageHelp());
        txt_help.setName("txt_help");
        txt_help.setEditable(false);
        bt_close = new JButton();
        bt_close.setName("bt_close");

        setLayout(new BorderLayout());

        setResizable(false);

        txt_help.setBackground(Color.WHITE);
        txt_help.setOpaque(true);
        txt_help.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));

        JScrollPane txtPane = new JScrollPane(txt_help);
        // Only vertical scrolling is offered; table cells are nowrap, so long rows are not broken.
        txtPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        add(txtPane, BorderLayout.CENTER);

        bt_close.setIcon(XTPSkin.getInstance().getCloseButtonIcon());
        bt_close.setText("Close");
        // Delegates to bt_closeActionPerformed, which disposes the window.
        bt_close.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                bt_closeActionPerformed(evt);
            }
        });

        add(bt_close,BorderLayout.SOUTH);
    }
    private static String getMessageHelp() {
        StringBuffer text = new StringBuffer();
        text.append("<html>");
        text.append("The Description  may consist of 250 characters, Messages of 500.<br>");
        text.append("Some alert methods may not support 500 characters (SMS supports 160).<br>");
        // The Java literal "\\" emits one backslash, so the listed forbidden characters are the
        // apostrophe and the backslash.
        text.append("The following characters are forbidden: ' \\ <br>");
        text.append("[ and ] are used for variables:<br>");
        // Each String[] becomes one table row. The first row acts as a header but is rendered with
        // ordinary td cells like the others.
        List<String[]> vars = new ArrayList<String[]>();
        vars.add(new String[] {"Variable","Description","Example"});
        vars.add(new String[] {"[taskinstrument]","Instruments(Symbol if Single), on which the Task operates","'DTE' or 'DAX30'"});
        vars.add(new String[] {"[taskexchange]","Exchanges, on which the Task operates","'XTR' or 'Germany'"});
        vars.add(new String[] {"[taskinstrumentexchange]","Instruments(Symbol if Single) and Exchanges, on which the Task operates","'DTE.XTR' or 'DAX30 on Germany'"});
        vars.add(new String[] {"[instrumentname] *)","Instrument Name","Deutsche Telekom AG ON"});
        vars.add(new String[] {"[isin] *)","ISIN of Instrument","DE0005557508"});
        vars.add(new String[] {"[symbol] *)","Symbol of InstrumentExchange","DTE"});
        vars.add(new String[] {"[instrumentexchange] *)","Symbol and Exchange","'DTE.XTR' or 'DTE on Germany'"});
        vars.add(new String[] {"[homeexchange] *)","Home Exchange of Instrument","BER"});
        vars.add(new String[] {"[exchange] *)","Exchange or Exchange Group","'XTR' or 'Germany'"});
        vars.add(new String[] {"[cause] *)","Technical reason for Alert","'Tick received' = normal Alert"});
        vars.add(new String[] {"[parameter1]","The value that the user entered for the first Parameter","'150' for 150 %"});
        vars.add(new String[] {"[Relative Volume]","The value that the user entered for the Parameter named 'Relative Volume'","'150' for 150 %"});
        // Rows here follow the TickType enum: each constant with isInAlertMessage set adds a
        // variable, so a publicname X yields "[Get_X]".
        for (TickType work : TickType.values() ) {
            if( work.isInAlertMessage ) {
                vars.add(new String[] {"[Get_"+work.publicname+"] *","The "+work.publicname+" at the time the alert is fired","10"});
            }
        }
        // The char '1' is concatenated as the text 1, giving border='1' cellspacing='0'
        // cellpadding='2'.
        getHtmlTable(text, vars,'1',0,2);
        text.append("<br>*) only usable in Message");
        text.append("</html>");
        return text.toString();
    }
    /**
     * Appends a table with one tr per list entry and one td per array element. Rows may have
     * different lengths, and an empty list still produces an empty table element. Cell text is
     * inserted as is, so markup inside a cell is interpreted as HTML.
     */
    public static void getHtmlTable(StringBuffer appendTo, List<String[]> al, char border, int cellspacing, int cellpadding ) {

        appendTo.append("\n<table border='"+border+"' cellspacing='"+cellspacing+"' cellpadding='"+cellpadding+"'>\n");
        for ( int ii = 0 ; ii < al.size() ; ii++ ) {
            appendTo.append("\t<tr>\n");
            String[] row = al.get(ii);
            for ( int jj = 0 ; jj < row.length ; jj++ ) {
                appendTo.append("\t\t<td nowrap>");
                appendTo.append( row[jj]);
                appendTo.append( "</td>\n");
            }
            appendTo.append("\t</tr>\n");
        }
        appendTo.append("</table>\n");
    }
    private void bt_closeActionPerformed(ActionEvent evt) {
        dispose();
    }

    @Override
    public void windowClosed() {
        super.windowClosed();
        helpWindow=null;
    }

}
