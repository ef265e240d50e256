/*
 * Shows the user's saved client settings snapshots in a sortable table and lets the user restore,
 * rename or delete them through buttons, a right-click popup, the Delete and F2 keys, or a double
 * click. Each of these actions first empties the table and sets the progress bar spinning, then
 * passes the request to XTPSettings. Replies come back through the LoginNetHandler listener
 * registered in the constructor, which moves its work onto the Swing thread with invokeLater. A
 * successful restore reply for the pending item applies it and closes the window, while rename,
 * delete and failed-restore replies show a status text and reload the list. The window also saves
 * and reloads its geometry and column layout as a SettingsStorable.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableCellRenderer;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.niftywindow.NiftyWindowPane;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.net.APIAcceptor;
import de.lorvivia.xtpclient.net.LoginNetHandler;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SettingsRestoreWin extends NiftyWindowPane implements XTPSettings.SettingsStorable {

    /**
     * Element name that save writes and load requires; load rejects a node with any other name.
     */
    private static final String SETTINGS_RESTORE_WIN_EL = "settingsRestoreWin";
    /**
     * Shared default-locale date-time format, used for the status label and for the table's Date
     * column.
     */
    private static DateFormat formatter = DateFormat.getDateTimeInstance();

    /**
     * Label for the progress bar and confirm dialogs: the formatted time, plus the name in
     * parentheses when the name is neither null nor only whitespace. A name of "  " gives just the
     * time, and "Morning" gives "<time> (Morning)". The name is appended untrimmed.
     */
    private static String makeSettingsStr(Date date, String name) {
        String settingsStr = formatter.format(date);
        if (name!=null && name.trim().length()!=0) settingsStr += " ("+name+")";
        return settingsStr;
    }

    private static String makeSettingsStr(LoginNetHandler.SettingsListItem settingsListItem) {
        return makeSettingsStr(settingsListItem.time,settingsListItem.name);
    }

    private final XTPEnvironment environment;
    private final SettingsRestoreModel model = new SettingsRestoreModel();

    private JScrollPane scrollPane;
    private final JPopupMenu popupMenu = new JPopupMenu();
    private JButton but_restore;
    private JButton but_rename;
    private JButton but_delete;

    private final GeneralTable settingsTable = new GeneralTable();

    private JProgressBar progressBar;

    /**
     * Item whose restore is pending. restoreSettings() sets it, and the matching retrieve reply
     * clears it. Null means no restore is pending, so retrieve replies are ignored.
     */
    private LoginNetHandler.SettingsListItem lastSettingsRequest = null;

    /**
     * Last status text from a rename, delete or failed restore. It is shown again when the
     * selection becomes empty and is cleared once a row is selected, so an old status does not
     * reappear later.
     */
    private String processing = "";

    private class PopupListener extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent evt) {
            // A right press first moves the selection to the clicked row, so the popup actions use
            // the row under the pointer rather than an earlier selection.
            if (SwingUtilities.isRightMouseButton(evt)) {
                Point p = evt.getPoint();
                // select the right-clicked row so that the popup menu
                // acts upon the row the user right-clicked.
                int rowNumber = settingsTable.rowAtPoint(p);
                ListSelectionModel model = settingsTable.getSelectionModel();
                model.setSelectionInterval(rowNumber, rowNumber);
            }
        }
        @Override
        public void mouseReleased(MouseEvent evt) {
            // The menu opens only when the release event is the platform's popup trigger.
            showPopup(evt);
        }

        private void showPopup(MouseEvent evt) {
            if (evt.isPopupTrigger()) {
                popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
            }
        }
    }

    /**
     * Each callback defers its work with invokeLater, so fields and components are updated only on
     * the Swing event thread.
     */
    private LoginNetHandler.LoginListener loginListener = new LoginNetHandler.LoginAdapter() {
        @Override
        public void loginUpdateSettingsRetrieve(final int error, final String errorText, final LoginNetHandler.Settings settings) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Snapshots are identified by their time, so only an XTPCLIENT reply whose
                    // time equals the pending request's time is handled. Replies for other
                    // requests fall through untouched.
                    if ((lastSettingsRequest!=null) && (settings!= null) &&
                            ("XTPCLIENT".equals(settings.appID)) &&
                            lastSettingsRequest.time.equals(settings.time)) {
                        lastSettingsRequest = null;
                        // Error 0 means success: the snapshot is applied and the window closed.
                        // Otherwise errorText is shown and the list is reloaded, because
                        // changeStarted emptied the table.
                        if (error==0) {
                            restoreSettings(settings);
                            dispose();
                        } else {
                            processing = errorText;
                            progressBar.setString(processing);
                            updateList();
                        }
                    }
                }
            });
        }

        @Override
        public void loginUpdateSettingsDelete(int error, final String errorText) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // A null errorText counts as success and shows the localized "deleted" text;
                    // the error code is not consulted. The list is reloaded either way because the
                    // table was emptied when the request started.
                    processing = (errorText==null)?Messages.getString("SettingsRestoreWin.deletedProgressText"):errorText;
                    progressBar.setString(processing);
                    updateList();
                }
            });
        }

        @Override
        public void loginUpdateSettingsRename(int error, final String errorText) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Same pattern as delete: a null errorText means the rename succeeded.
                    processing = (errorText==null)?Messages.getString("SettingsRestoreWin.renamedProgressText") : errorText;
                    progressBar.setString(processing);
                    updateList();
                }
            });
        }

        @Override
        public void loginUpdateSettingsList(String appID, final List<LoginNetHandler.SettingsListItem> settingsList) {
            // Lists for other application IDs are dropped before any hand-off to the Swing thread.
            if (!("XTPCLIENT".equals(appID))) return;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setSettingsList(settingsList);
                }
            });

        }
    };

    /**
     * Each action is shared by a button and a popup item, so both show the same text and run the
     * same method.
     */
    private final Action restoreAction;
    private final Action deleteAction;
    private final Action renameAction;

    public SettingsRestoreWin(XTPEnvironment environment) {
        this.setName("Restore Settings");
        this.setTitle(Messages.getString("SettingsRestoreWin.dialogTitle"));
        this.environment = environment;
        restoreAction = new AbstractAction(Messages.getString("SettingsRestoreWin.restoreButtonText")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                restoreSettings();
            }
        };
        deleteAction = new AbstractAction(Messages.getString("SettingsRestoreWin.deleteButtonText")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteSettings();
            }
        };
        // The accelerators appear as key hints on the popup items. On the table, Delete and F2 are
        // also handled by the key listener added below.
        deleteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        renameAction = new AbstractAction(Messages.getString("SettingsRestoreWin.renameButtonText")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                renameSettings();
            }
        };
        renameAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));

        JMenuItem restoreMenuItem = new JMenuItem(restoreAction);
        JMenuItem deleteMenuItem = new JMenuItem(deleteAction);
        JMenuItem renameMenuItem = new JMenuItem(renameAction);
        popupMenu.add(restoreMenuItem);
        popupMenu.add(renameMenuItem);
        popupMenu.add(deleteMenuItem);
        scrollPane = new GeneralTableScrollPane(settingsTable);
        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        progressBar.setIndeterminate(true);
        but_restore = new JButton(restoreAction);
        but_restore.setName("but_restore");
        but_rename = new JButton(renameAction);
        but_rename.setName("but_rename");
        but_delete = new JButton(deleteAction);
        but_delete.setName("but_delete");
        // Buttons start disabled until a row is selected; see settingsTableSelectionChanged.
        setAllEnabled(false);

        // Multi-row selection is allowed only when the server supports multi-delete; otherwise the
        // table selects one row at a time.
        if (!LoginNetHandler.isSettingsMultiDeleteSupported()) {
            settingsTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        // The row sorter makes view and model indices differ, so every selected index is converted
        // with convertRowIndexToModel before the model is read.
        settingsTable.setAutoCreateRowSorter(true);
        settingsTable.setName("SettingsTable");
        settingsTable.setModel(model);
        settingsTable.setDefaultRenderer(Date.class, new GeneralTableCellRenderer() {
            @Override
            public void setValue(Object value) {
                // Null dates render as an empty cell instead of reaching the formatter.
                setText((value == null) ? "" : formatter.format(value));
            }
        });
        settingsTable.addKeyListener(new KeyAdapter(){
            @Override
            public void keyReleased(KeyEvent evt) {
                settingsNameTableKeyReleased(evt);
            }
        });

        setPreferredSize(new Dimension(400, 200));
        getContentPane().setLayout(new Lameout());
        GBCHelper gbc = new GBCHelper().fillBoth().weightxy(1, 1);
        Container contentPane = getContentPane();
        // Layout: the table spans three columns in row 0, the three buttons share row 1, and the
        // progress bar spans row 2.
        contentPane.add(scrollPane, gbc.xy(0, 0).w(3));
        contentPane.add(but_restore, gbc.xy(0, 1).w(1).insets(2, 2, 2, 2).weighty(0));
        contentPane.add(but_rename, gbc.xy(1, 1));
        contentPane.add(but_delete, gbc.xy(2, 1));
        contentPane.add(progressBar, gbc.xy(0, 2).w(3).insets(0, 0, 0, 0));

        settingsTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // The first click of the pair has already selected the row that restoreSettings()
                // reads.
                if(evt.getClickCount() == 2) {
                    restoreSettings();
                }
            }
        });

        ListSelectionModel rowSM = settingsTable.getSelectionModel();
        rowSM.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent evt) {
                // Events sent mid-adjustment, such as during a drag-select, are skipped so the
                // buttons and label update once per final selection.
                if ((evt != null) && evt.getValueIsAdjusting()) return;
                settingsTableSelectionChanged();
            }
        });
        MouseListener popupListener = new PopupListener();
        settingsTable.addMouseListener(popupListener);
        this.pack();
        // Registered last, once the model and progress bar that the callbacks touch exist;
        // destroy() removes it.
        LoginNetHandler.addLoginListener(loginListener);
    }

    /**
     * Unregisters the constructor's listener. Without this call, LoginNetHandler keeps delivering
     * replies to this window.
     */
    public void destroy() {
        LoginNetHandler.removeLoginListener(loginListener);
    }

    /**
     * Loads the retrieved snapshot into this environment's trade managers and properties, then
     * passes the current environment to APIAcceptor.maybeCreateAcceptor.
     */
    public void restoreSettings(LoginNetHandler.Settings settings) {
        XTPEnvironment.loadEnvironmentSettings(environment.getTradeManagers(), environment.getProperties(), settings);
        APIAcceptor.maybeCreateAcceptor(XTPEnvironment.getCurrentEnvironment());
    }

    private void setAllEnabled(boolean allEnabled) {
        but_restore.setEnabled(allEnabled);
        but_rename.setEnabled(allEnabled);
        but_delete.setEnabled(allEnabled);
    }

    /**
     * Run before each request: the bar spins and the table is emptied so stale rows cannot be
     * acted on while the request is open.
     */
    private void changeStarted() {
        progressBar.setIndeterminate(true);
        clearList();
    }

    private void clearList() {
        model.setSettingsList(Collections.<LoginNetHandler.SettingsListItem>emptyList());
    }

    /**
     * After a status reply, the table is emptied and XTPSettings is asked to reload the list. In
     * this class, rows return only through loginUpdateSettingsList, which calls setSettingsList.
     */
    private void updateList() {
        clearList();
        XTPSettings.loadEnvironmentSettingsList();
    }

    public void setSettingsList(List<LoginNetHandler.SettingsListItem> settingsList) {
        model.setSettingsList(settingsList);
        // Leaving indeterminate mode is how the bar signals that no request is open.
        progressBar.setIndeterminate(false);
    }

    private void renameSettings() {
        // The rename button stays enabled for a multi-selection, so the limit is enforced here
        // with an information dialog.
        if (settingsTable.getSelectedRowCount()>1) {
            NiftyOptionPane.showMessageDialog(SettingsRestoreWin.this, Messages.getString("SettingsRestoreWin.cannotRenameMultipleSettingsDialogText"), Messages.getString("SettingsRestoreWin.cannotRenameMultipleSettingsDialogTitle"), JOptionPane.INFORMATION_MESSAGE,"cannotRenameMultipleSettings");
            return;
        }
        int rowViewIndex = settingsTable.getSelectedRow();
        // -1 means no selection; otherwise the sorted view row is mapped to its model row.
        int rowModelIndex = rowViewIndex == -1 ? -1 : settingsTable.convertRowIndexToModel(rowViewIndex);
        if (rowModelIndex >= 0) {
            LoginNetHandler.SettingsListItem settingsListItem = model.getSettingsListItem(rowModelIndex);
            Date settingsTime = settingsListItem.time;
            String settingsName = settingsListItem.name;
            String message = MessageFormat.format(Messages.getString("SettingsRestoreWin.renameDialogFormat"), makeSettingsStr(settingsListItem));
            // The dialog filters input with SETTINGS_NAME_DOCUMENT_FILTER and pre-fills the
            // current name. A null result means the user cancelled, and nothing is sent. The
            // snapshot's time, read before the dialog, identifies it on the rename.
            String newName = NiftyOptionPane.showFilteredInputDialog(SettingsRestoreWin.this, "<html>" + message + "</html>", Messages.getString("SettingsRestoreWin.renameDialogTitle"), XTPSettings.SETTINGS_NAME_DOCUMENT_FILTER, settingsName,"RenameDialog");
            if (newName!=null) {
                changeStarted();
                XTPSettings.renameEnvironmentSettings(settingsTime, newName);
            }
        }
    }

    private void deleteSettings() {
        int selection[] = settingsTable.getSelectedRows();
        List<LoginNetHandler.SettingsListItem> itemsToDelete = new ArrayList<LoginNetHandler.SettingsListItem>();
        for (int i = 0; i < selection.length; i++) {
            // Each selected view row is mapped to its model item before any dialog opens.
            int modelIx = settingsTable.convertRowIndexToModel(selection[i]);
            if (modelIx >= 0) {
                itemsToDelete.add(model.getSettingsListItem(modelIx));
            }
        }
        if (itemsToDelete.size()>0) {
            // A single item is named in the confirm dialog, while several show only their count,
            // for example 3. Any answer other than YES returns without sending anything.
            if (itemsToDelete.size()==1) {
                String message = MessageFormat.format(Messages.getString("SettingsRestoreWin.settingsDeleteDialogFormat"),makeSettingsStr(itemsToDelete.get(0)));
                if (NiftyOptionPane.showConfirmDialog(SettingsRestoreWin.this, "<html>" +message+"</html>", Messages.getString("SettingsRestoreWin.settingsDeleteDialogTitle"), JOptionPane.YES_NO_OPTION,"SettingsDeleteDialog")!=JOptionPane.YES_OPTION) return;
            } else {
                String message = MessageFormat.format(Messages.getString("SettingsRestoreWin.multiSettingsDeleteDialogFormat"), itemsToDelete.size());
                if (NiftyOptionPane.showConfirmDialog(SettingsRestoreWin.this, "<html>" +message+"</html>", Messages.getString("SettingsRestoreWin.multiSettingsDeleteDialogTitle"), JOptionPane.YES_NO_OPTION,"MultiSettingsDeleteDialog")!=JOptionPane.YES_OPTION) return;
            }
            changeStarted();
            // Snapshots are deleted by their time, the key that identifies each one.
            Date[] dates = new Date[itemsToDelete.size()];
            for (int i = 0; i < dates.length; i++) {
                dates[i] = itemsToDelete.get(i).time;
            }
            XTPSettings.deleteEnvironmentSettings(dates);
        }
    }

    private void restoreSettings() {
        int rowViewIndex = settingsTable.getSelectedRow();
        int rowModelIndex = rowViewIndex == -1 ? -1 : settingsTable.convertRowIndexToModel(rowViewIndex);
        if (rowModelIndex >= 0) {
            LoginNetHandler.SettingsListItem item = model.getSettingsListItem(rowModelIndex);
            // Stored before the request so that loginUpdateSettingsRetrieve can match the reply by
            // time.
            lastSettingsRequest = item;
            changeStarted();
            XTPSettings.loadSpecificEnvironmentSettings(item.time);
        }
    }

    /**
     * Keys are handled on release; both checks run, but a single key code matches at most one of
     * them.
     */
    private void settingsNameTableKeyReleased(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
            deleteSettings();
        }
        if (evt.getKeyCode() == KeyEvent.VK_F2) {
            renameSettings();
        }

    }

    private void settingsTableSelectionChanged() {
        // Several rows selected: all buttons are enabled and the bar shows the count, for example
        // "3 settings selected". The old status is cleared.
        if (settingsTable.getSelectedRowCount()>1) {
            setAllEnabled(true);
            processing = "";
            progressBar.setString(settingsTable.getSelectedRowCount()+" settings selected");
        } else {
            int rowViewIndex = settingsTable.getSelectedRow();
            int rowModelIndex = rowViewIndex == -1 ? -1 : settingsTable.convertRowIndexToModel(rowViewIndex);
            // Nothing selected: the buttons are disabled and the bar falls back to the last status
            // text, which is empty if none is pending.
            if (rowModelIndex == -1) {
                setAllEnabled(false);
                progressBar.setString(processing);
            } else {
                setAllEnabled(true);
                // One row selected: the bar shows that snapshot's label, and the old status is
                // dropped.
                progressBar.setString(makeSettingsStr(model.getSettingsListItem(rowModelIndex)));
                processing = "";
            }

        }
    }

    @Override
    public boolean load(UElement settingsRestoreWinEl) {
        // Returns false without touching the window when the element has another name.
        if (!(SETTINGS_RESTORE_WIN_EL.equals(settingsRestoreWinEl.getNodeName()))) {
            return false;
        }
        // Window state is applied first, then the column layout is restored from the same element.
        XTPSettings.loadToWindow(settingsRestoreWinEl, this);
        settingsTable.getGeneralColumnModel().loadSettings(settingsRestoreWinEl);
        return true;
    }

    @Override
    public void save(UElement parentEL) {
        // Counterpart of load: window state and column layout go into one new child of parentEL,
        // named so that load will accept it.
        UElement settingsEl = parentEL.createChildElement(SETTINGS_RESTORE_WIN_EL);
        XTPSettings.saveFromWindow(settingsEl, this);
        settingsTable.getGeneralColumnModel().saveSettings(settingsEl);
    }

}
