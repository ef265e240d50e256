/*
 * Keeps a process-wide, in-memory list of network status messages and shows it in one lazily
 * created window as a three-column table of time, network icon and text. addStatus appends to the
 * static list at any time, even before the window exists. The table model reads that same list
 * directly, so entries logged earlier appear once the window is first opened. Later additions fire
 * a row-inserted event only when a window instance exists. Copy and clear are reachable through
 * keyboard bindings and a right-click popup menu, and both paths end in copyEntries and
 * clearEntries.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.NetStatus;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.niftywindow.NiftyWindowPane;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/**
 * Singleton window that displays a log of network status messages.
 */
public final class NetworkLogWin extends NiftyWindowPane
{
    /*
     * the log table model
     */
    private final static class LogModel extends AbstractTableModel
    {
        /**
         * Shared by the table and by copyEntries, so clipboard text shows the same
         * hour:minute:second stamp as the time column; only the time of day is shown, not the
         * date.
         */
        private final static DateFormat LOG_DF = new SimpleDateFormat("HH:mm:ss");

        public int getColumnCount()
        {
            return 3;
        }

        public int getRowCount()
        {
            // Reads the static entries list, so the model holds no storage of its own and
            // addStatus or clearEntries only have to fire the matching event.
            return entries.size();
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            LEntry le = entries.get(rowIndex);
            switch (columnIndex)
            {
                case 0: return LOG_DF.format(le.date);
                case 1: return le.icon;
                case 2: return le.txt;
            }
            // Only columns 0 to 2 exist, so any other index yields null.
            return null;
        }

        @Override
        public Class<?> getColumnClass(int col)
        {
            // Declaring column 1 as ImageIcon makes JTable use its icon renderer there; the other
            // columns render as text.
            return col==1 ? ImageIcon.class : String.class;
        }

        @Override
        public String getColumnName(int col)
        {
            switch (col)
            {
                case 0: return Messages.getString("NetworkLogWin.timeColumnName");
                case 1: return Messages.getString("NetworkLogWin.serverColumnName");
                case 2: return Messages.getString("NetworkLogWin.messageColumnName");
            }
            return null;
        }
    }

    @SuppressWarnings("hiding")
    private final static class LEntry
    {
        public Date date;
        public ImageIcon icon;
        public String txt;

        public LEntry(Icon icon, String txt)
        {
            this.date = new Date();
            // The skin icon must be an ImageIcon or this cast throws ClassCastException; the date
            // taken here at construction is the logged time.
            this.icon = (ImageIcon)icon;
            this.txt = txt;
        }
    }
    private static NetworkLogWin instance;
    private static List<LEntry> entries = new ArrayList<LEntry>();

    public static void showNetworkLog()
    {
        // The window is built on the first request and reused afterwards, so a single table model
        // is the only view of the entries.
        if (instance == null) instance = new NetworkLogWin();
        instance.open();
    }

    public static void addStatus(NetStatus.NetType network, String txt)
    {
        final Icon icon = XTPSkin.getInstance().getNetworkIcon(network);
        LEntry e = new LEntry(icon, txt);
        entries.add(e);
        if (instance != null)
        {
            AbstractTableModel tm = (AbstractTableModel)instance.tab_log.getModel();
            // The new entry is always the last element, so only its index is announced; with three
            // entries the event covers row 2 only.
            tm.fireTableRowsInserted(entries.size()-1,entries.size()-1);
        }
    }

    /** Creates new form NetworkLogWin */
    public NetworkLogWin()
    {
        setName("NetworkLogWin");
        setTitle(Util.makeTitleString(Messages.getString("NetworkLogWin.windowTitle")));
        XTPSkin.getInstance().setIcons(this,"winicon_network");
        initComponents();
        final TableColumnModel cm = tab_log.getColumnModel();
        // The time column is fixed to the pixel width of a sample string in the table font so the
        // formatted time fits without resizing; the icon column is pinned at 16 pixels.
        final int fw = getFontMetrics(tab_log.getFont()).stringWidth("8888888:");
        cm.getColumn(0).setMinWidth(fw);
        cm.getColumn(0).setMaxWidth(fw);
        cm.getColumn(1).setMinWidth(16);
        cm.getColumn(1).setMaxWidth(16);
        // Binding in WHEN_IN_FOCUSED_WINDOW makes the shortcut work wherever focus is inside this
        // window, not just on the table; the popup menu items carry the same keystrokes as
        // accelerators.
        tab_log.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ctrl c"),"copy");
        tab_log.getActionMap().put("copy",new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                copyEntries();
            }
        });
        tab_log.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ctrl shift D"),"del");
        tab_log.getActionMap().put("del",new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                clearEntries();
            }
        });
    }

    private void copyEntries()
    {
        // Every entry is copied regardless of table selection, one line each in the form
        // [time][letter] text.
        final StringBuffer sb = new StringBuffer(1024);
        for (int c=0;c<entries.size();c++)
        {
            final LEntry l = entries.get(c);
            sb.append('[');
            sb.append(LogModel.LOG_DF.format(l.date));
            sb.append("][");
            final String icn = l.icon.toString();
            // The letter is the upper-cased character right after the last underscore of the
            // icon's string form, so "abc_def" gives 'D'; with no underscore lastIndexOf returns
            // -1 and the first character is used.
            final int icnix = icn.lastIndexOf('_');
            sb.append(Character.toUpperCase(icn.charAt(icnix+1)));
            sb.append("] ");
            sb.append(l.txt);
            sb.append('\n');
        }
        final StringSelection ss = new StringSelection(sb.toString());
        // The StringSelection also serves as clipboard owner, since it implements ClipboardOwner.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss,ss);
    }

    private void clearEntries()
    {
        // The shared list is cleared, so the log also stays empty for later openings; a
        // data-changed event is needed because the model has no copy of its own to drop.
        entries.clear();
        ((AbstractTableModel)tab_log.getModel()).fireTableDataChanged();
    }

    private void checkPopup(MouseEvent evt)
    {
        // Both press and release are checked because platforms differ in which mouse event reports
        // the popup trigger.
        if (evt.isPopupTrigger())
        {
            popup_log.show(evt.getComponent(),evt.getX(),evt.getY());
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        popup_log = new JPopupMenu();
        popup_log.setName("popup_log");
        mit_log_copy = new JMenuItem();
        mit_log_copy.setName("mit_log_copy");
        separator = new JSeparator();
        mit_log_del = new JMenuItem();
        mit_log_del.setName("mit_log_del");
        sp_log = new JScrollPane();
        tab_log = new JTable();
        tab_log.setName("tab_log");

        mit_log_copy.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_C, java.awt.event.InputEvent.CTRL_MASK));
        mit_log_copy.setMnemonic('c');
        mit_log_copy.setText(Messages.getString("NetworkLogWin.copyToClipboardMenuText"));
        mit_log_copy.setIcon(XTPSkin.getInstance().getCopyButtonIcon());
        mit_log_copy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                copyEntries();
            }
        });

        popup_log.add(mit_log_copy);
        popup_log.add(separator);

        mit_log_del.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_D, java.awt.event.InputEvent.CTRL_MASK | java.awt.event.InputEvent.SHIFT_MASK));
        mit_log_del.setText(Messages.getString("NetworkLogWin.deleteLogMenuText"));
        mit_log_del.setIcon(XTPSkin.getInstance().getClearButtonIcon());
        mit_log_del.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                clearEntries();
            }
        });

        popup_log.add(mit_log_del);

        sp_log.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        // LogModel has no state apart from the static list, so creating it here is enough to show
        // all earlier entries.
        tab_log.setModel(new LogModel());
        tab_log.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_LAST_COLUMN);
        tab_log.setShowHorizontalLines(false);
        tab_log.setShowVerticalLines(false);
        tab_log.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                checkPopup(evt);
            }
            @Override
            public void mouseReleased(MouseEvent evt) {
                checkPopup(evt);
            }
        });
        sp_log.setViewportView(tab_log);

        add(sp_log, java.awt.BorderLayout.CENTER);

    }

    private JMenuItem mit_log_copy;
    private JMenuItem mit_log_del;
    private JPopupMenu popup_log;
    private JScrollPane sp_log;
    private JSeparator separator;
    private JTable tab_log;

}
