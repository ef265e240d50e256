/*
 * Lets the user pick an account from a list or type part of its id or description to narrow that
 * list. The constructor installs a filtering model, a text-field editor and a renderer that show
 * accounts as display text. Key releases refilter the model and open or close the popup. Enter,
 * Tab, focus changes and Escape commit the selection or restore lastValidAccount.
 * syncEditorWithModel pushes the model's selection into the editor and fires the "account"
 * property change. While the combo is attached, AccountManager notifications reload the list
 * through updateAccounts.
 */
package de.lorvivia.xtpclient.orderentry;

import de.lorvivia.clienttoolkit.XTPComboBox;
import de.lorvivia.clienttoolkit.dnd.DnDSupport;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.AccountManager;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * Combo box that allows to select an account from a given list of accounts or to
 * enter an account number directly. In contrast to an editable combo box, this control
 * eliminates lots of dependencies to Object.toString() for display, selection and user input.
 * Instead, the user input is directly parsed (and will be tested for validity when the edit field
 * is left), and the display is controlled by the supplied list cell renderer and a flag
 * that the rendered objects are of class Account.
 */
public class OrderAccountCombo extends XTPComboBox implements AccountManager.AccountChangeListener {
   private static final Logger LOG = Logger.getLogger(OrderAccountCombo.class.getName());
   /**
    * Drags from the editor carry the Account object itself under this flavor.
    */
   public static final DataFlavor ACCOUNT_FLAVOR = DnDSupport.createLocalDataFlavor(Account.class);
   public static final String ACCOUNT_PROPERTY = "account";
   /**
    * JComboBox uses this action command for selection changes; only these, and not editor actions,
    * record the selection as the last valid account.
    */
   private static final String COMBOBOX_CHANGED_ACTIONCOMMAND = "comboBoxChanged";

   /**
    * Keeps the full account list in accountBase and the rows the popup shows in filteredAccounts.
    * The selection is held apart from both lists, and setting it fires no list event.
    */
   private static class AccountComboBoxModel extends AbstractListModel implements ComboBoxModel {
      private List<Account> filteredAccounts = new ArrayList<Account>();
      private List<Account> accountBase = new ArrayList<Account>();
      private String filter = null;
      private Account selectedAccount = null;
      private boolean keepSelected = false;

      /**
       * A null filter lists every account, while an empty string lists none. The result is true
       * only when a non-empty filter matched something.
       */
      public boolean setFilter(String filter, boolean keepSelected) {
         this.filter = filter;
         this.keepSelected = keepSelected;
         return applyFilter(null);
      }

      /**
       * A non-empty filter keeps the accounts whose id or description contains the filter text,
       * ignoring case. With the filter "ab", an account described as "LAB 1" is listed. The result
       * stays false for a null filter even though every account is then listed.
       */
      private boolean applyFilter(Account defaultAccount) {
         boolean foundAccounts = false;
         filteredAccounts.clear();
         if (filter != null) {
            if (filter.length() > 0) {
               try {
                  // LITERAL makes typed characters such as '.' or '[' match only themselves, not
                  // act as regex syntax.
                  Pattern pattern = Pattern.compile(filter, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
                  for (Account account : accountBase) {
                     String description = account.getDescription();
                     if (pattern.matcher(account.getID()).find() || (description != null && pattern.matcher(description).find())) {
                        filteredAccounts.add(account);
                        foundAccounts = true;
                     }
                  }
               } catch (PatternSyntaxException e) {
                  LOG.log(Level.WARNING, "PatternSyntaxException", e);
               }
            }
         } else {
            filteredAccounts.addAll(accountBase);
         }
         // With keepSelected set, the current selection stays if it is still listed. Otherwise
         // defaultAccount is chosen if it is listed, and nothing is selected if it is not. When
         // there is no default, the first row is chosen. Without keepSelected, the first row is
         // always chosen.
         if (filteredAccounts.size() > 0) {
            if (keepSelected) {
               if (selectedAccount != null && filteredAccounts.contains(selectedAccount)) {
                  setSelectedItem(selectedAccount);
               } else if (defaultAccount != null) {
                  if (filteredAccounts.contains(defaultAccount)) {
                     setSelectedItem(defaultAccount);
                  } else {
                     setSelectedItem(null);
                  }
               } else {
                  setSelectedItem(filteredAccounts.get(0));
               }
            } else {
               setSelectedItem(filteredAccounts.get(0));
            }
         } else {
            setSelectedItem(null);
         }
         return foundAccounts;
      }

      /**
       * The list is copied only when it differs. Without an explicit default, the current
       * selection serves as the default. Setting keepSelected then stops a reload from moving the
       * selection, and the flag stays set until the next setFilter call.
       */
      public void replaceAccountBase(List<Account> newAccounts, Account defaultAccount) {
         int oldSize = filteredAccounts.size();
         if (!newAccounts.equals(accountBase)) {
            accountBase.clear();
            accountBase.addAll(newAccounts);
         }
         if (defaultAccount == null) {
            defaultAccount = selectedAccount;
         }
         // make sure the selected account stays unchanged!
         if (defaultAccount != null) {
            keepSelected = true;
         }
         applyFilter(defaultAccount);
         // The reloaded rows are announced so a popup list that is shown takes them. Refiltering
         // while typing fires nothing, as the popup is reopened then and an event would put the
         // selected account over the typed text.
         if (oldSize > 0) {
            fireIntervalRemoved(this, 0, oldSize - 1);
         }
         if (filteredAccounts.size() > 0) {
            fireIntervalAdded(this, 0, filteredAccounts.size() - 1);
         }
      }

      public Account getSelectedItem() {
         return selectedAccount;
      }

      /**
       * Values that are neither null nor an Account, such as raw typed strings, leave the
       * selection unchanged.
       */
      public void setSelectedItem(Object toSelect) {
         if (toSelect == null) {
            selectedAccount = null;
         } else if (toSelect instanceof Account) {
            selectedAccount = (Account) toSelect;
         }
      }

      public Object getElementAt(int index) {
         return filteredAccounts.get(index);
      }

      public int getSize() {
         return filteredAccounts.size();
      }
   }

   /**
    * Accounts are turned into XTPUtilities display text before the wrapped renderer draws them, so
    * the list never depends on Account.toString.
    */
   private static class AccountCellRenderer implements ListCellRenderer {
      private final ListCellRenderer delegate;

      public AccountCellRenderer(ListCellRenderer delegate) {
         this.delegate = delegate;
      }

      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
         if (value instanceof Account) {
            value = XTPUtilities.makeAccountDisplayText((Account) value);
         }
         return delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      }
   }

   /**
    * The text field is its own editor component. It maps its text back to accounts in getItem and
    * shows a red border in setItem when it has nothing valid to display.
    */
   private static final class AccountComboBoxEditor extends JTextField implements ComboBoxEditor {
      public Component getEditorComponent() {
         return this;
      }

      /**
       * The whole text is looked up first, then the text with its " [...]" description cut off. If
       * neither lookup finds an account, the raw string comes back.
       */
      public Object getItem() {
         String text = getText();
         // now if we have already the full account text display we want to get the Account object
         Account account = Account.findAccount(text);
         if (account == null) {
            account = Account.findAccount(stripAccountDescription(text));
         }
         if (account != null) {
            return account;
         }
         return text;
      }

      public void setItem(Object toSet) {
         Border border = null;
         String text;
         if (toSet instanceof Account) {
            text = XTPUtilities.makeAccountDisplayText((Account) toSet);
         } else if (toSet instanceof String) {
            text = (String) toSet;
         } else {
            // Null or any value that is neither an Account nor a String shows an empty field with
            // a red border.
            border = new LineBorder(Color.RED);
            text = "";
         }
         // super.setBorder is called directly because the override below ignores every other
         // border change, so only setItem can set or clear the red border.
         super.setBorder(border);
         setText(text);
      }

      public void setBorder(Border border) {
      }
   }

   /**
    * Cuts the text at the space before the first '['; for example "4711 [Main]" gives "4711". At
    * least two characters must come before the bracket, so " [x]" comes back unchanged.
    */
   private static String stripAccountDescription(String accountStr) {
      if (accountStr == null) {
         return null;
      }
      int bracketIx = accountStr.indexOf('[');
      if (bracketIx > 1 && accountStr.charAt(bracketIx - 1) == ' ') {
         return accountStr.substring(0, bracketIx - 1);
      }
      return accountStr;
   }

   /**
    * The last selection accepted by Enter, Tab, focus or a selection change. Focus loss and Escape
    * return to it.
    */
   private Account lastValidAccount = null;
   private final XTPEnvironment environment;
   private final AccountComboBoxModel model = new AccountComboBoxModel();
   private final AccountComboBoxEditor editor = new AccountComboBoxEditor();

   public OrderAccountCombo(XTPEnvironment environment) {
      this.environment = environment;
      setModel(model);
      setEditor(editor);
      setEditable(true);
      // Wraps the renderer the look and feel installed, so only the value passed to it changes.
      setRenderer(new AccountCellRenderer(getRenderer()));
      updateAccounts();

      addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // Saves the popup state before syncing and restores it afterwards; if the popup was
            // open, the override below closes and reopens it.
            boolean wasVisible = isPopupVisible();
            syncEditorWithModel(e.getActionCommand().equals(COMBOBOX_CHANGED_ACTIONCOMMAND));
            setPopupVisible(wasVisible);
         }
      });
      editor.addFocusListener(new FocusListener() {
         public void focusGained(FocusEvent e) {
            syncEditorWithModel(true);
         }

         // Focus loss throws away unconfirmed typing and shows the last valid account from its
         // first character.
         public void focusLost(FocusEvent e) {
            model.setSelectedItem(lastValidAccount);
            syncEditorWithModel(true);
            editor.setCaretPosition(0);
         }
      });
      // Tab would otherwise be consumed by focus traversal. Turning that off lets keyPressed
      // commit the selection before moving focus by hand.
      editor.setFocusTraversalKeysEnabled(false);
      editor.addKeyListener(new KeyAdapter() {
         // Empty text lists all accounts and selects the first. Text containing a bracket is taken
         // to be a shown display text, so all accounts are listed and the selection is kept. Any
         // other text is used as a filter. The result tells whether the popup should open: "47"
         // with no match gives false.
         private boolean doFilter() {
            boolean isEmptyText = false, isAccountTextSet = false;
            String text = editor.getText();
            if (text.length() == 0) {
               isEmptyText = true;
            }
            if (text.indexOf('[') >= 0 || text.indexOf(']') >= 0) {
               isAccountTextSet = true;
            }
            boolean foundAccounts = false;
            if (isEmptyText) {
               model.setFilter(null, false);
            } else if (isAccountTextSet) {
               model.setFilter(null, true);
            } else {
               foundAccounts = model.setFilter(text, false);
            }
            return foundAccounts || isEmptyText;
         }

         public void keyPressed(KeyEvent e) {
            // Down with the popup closed refilters first, so the list matches the typed text.
            if (!isPopupVisible() && e.getKeyCode() == KeyEvent.VK_DOWN) {
               doFilter();
            }
            if (e.getKeyCode() == KeyEvent.VK_TAB) {
               syncEditorWithModel(true);
               if (e.isShiftDown()) {
                  e.getComponent().transferFocusBackward();
               } else {
                  e.getComponent().transferFocus();
               }
            }
         }

         public void keyReleased(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_SHIFT ||
                e.getKeyCode() == KeyEvent.VK_TAB ||
                e.getKeyCode() == KeyEvent.VK_UP ||
                e.getKeyCode() == KeyEvent.VK_DOWN ||
                e.getKeyCode() == KeyEvent.VK_LEFT ||
                e.getKeyCode() == KeyEvent.VK_RIGHT ||
                e.getKeyCode() == KeyEvent.VK_PAGE_UP ||
                e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
               // navigation and modifier keys don't change the filter
               return;
            }
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
               // enter accepts the currently selected account
               lastValidAccount = model.getSelectedItem();
               setPopupVisible(false);
               return;
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
               if (lastValidAccount != null) {
                  model.setSelectedItem(lastValidAccount);
                  syncEditorWithModel(true);
               }
               return;
            }
            // Any other key refilters the list and shows the popup only when there is something to
            // pick.
            setPopupVisible(doFilter());
         }
      });
      // Drags start only when the editor's text resolves to an Account. The whole text is then
      // selected and the Account is exported as a link.
      new DnDSupport(editor, DnDConstants.ACTION_LINK) {
         protected DataFlavor[] createExportFlavors() {
            return new DataFlavor[]{ACCOUNT_FLAVOR};
         }

         protected int canStartDrag(Point origin) {
            Object item = editor.getItem();
            if (item instanceof Account) {
               editor.selectAll();
               return supportedDnDActions;
            }
            return DnDConstants.ACTION_NONE;
         }

         protected Object exportData(DataFlavor flavor) {
            Object item = editor.getItem();
            return item instanceof Account ? (Account) item : null;
         }

         protected TransferHandler createTransferHandler() {
            return editor.getTransferHandler();
         }
      };
      // The editor gets no drop target, so it does not accept dropped data.
      editor.setDropTarget(null);
   }

   /**
    * Opening with at most one row first resets the filter to all accounts, keeping the selection.
    * After typing a unique id, the popup therefore still shows the full list. A request to open an
    * already open popup closes it first and then opens it again.
    */
   @Override
   public void setPopupVisible(boolean visible) {
      if (visible) {
         if (!isPopupVisible()) {
            if (model.getSize() <= 1) {
               model.setFilter(null, true);
            }
         } else {
            setPopupVisible(false);
         }
      }
      super.setPopupVisible(visible);
   }

   private void syncEditorWithModel(final boolean setLastValid) {
      // The editor first gets the full display text. Each call reports the "account" property as
      // changed, because the old value passed is null.
      editor.setItem(model.getSelectedItem());
      if (setLastValid) {
         lastValidAccount = model.getSelectedItem();
      }
      firePropertyChange(ACCOUNT_PROPERTY, null, getAccount());
      // Runs after the current event handling. A focused editor shows only the id, selected so
      // typing replaces it. An unfocused editor shows the full display text from its start.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            if (editor.hasFocus()) {
               editor.setText(stripAccountDescription(editor.getText()));
               editor.selectAll();
            } else {
               Account selected = model.getSelectedItem();
               editor.setText(selected != null ? XTPUtilities.makeAccountDisplayText(selected) : "");
               editor.setCaretPosition(0);
            }
         }
      });
   }

   public void updateAccounts() {
      int accountCount;
      List<Account> accounts;
      Account defaultAccount;
      // Count, list and default are read together under the Account class lock, so they describe
      // the same state. A default account is taken only when there is exactly one account.
      synchronized (Account.class) {
         accountCount = Account.getAccountCount();
         accounts = new ArrayList<Account>(Account.getAccountList());
         if (accountCount == 1) {
            defaultAccount = environment.getAccountManager().getDefaultAccount();
         } else {
            defaultAccount = null;
         }
      }
      model.replaceAccountBase(accounts, defaultAccount);
      // optimize the size of the combo to the displayed accounts
      int maxLength = 2;
      for (Account account : accounts) {
         String description = account.getDescription();
         if (description != null) {
            maxLength = Math.max(maxLength, description.length());
         }
      }
      char[] protoChars = new char[maxLength + 1];
      Arrays.fill(protoChars, 'X');
      setPrototypeDisplayValue(new String(protoChars));
      syncEditorWithModel(true);
      // With one account or none, the combo is hidden.
      setVisible(accountCount > 1);
   }

   @Override
   public Dimension getMinimumSize() {
      Dimension dim = super.getMinimumSize();
      // Only the width is lowered; the height stays what the superclass computed.
      dim.width = 20;  // allow to shrink the size down to a very low minimum size
      return dim;
   }

   public void setAccount(Account account) {
      setSelectedItem(account);
   }

   public Account getAccount() {
      return model.getSelectedItem();
   }

   /**
    * Listens only while attached, and reloads once on attach to pick up changes made while
    * detached.
    */
   @Override
   public void addNotify() {
      super.addNotify();
      environment.getAccountManager().addAccountChangeListener(this);
      accountListChanged();
   }

   @Override
   public void removeNotify() {
      super.removeNotify();
      environment.getAccountManager().removeAccountChangeListener(this);
   }

   /**
    * The reload is deferred to the Swing event thread through invokeLater.
    */
   public void accountListChanged() {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            updateAccounts();
         }
      });
   }

   @Override
   public void setName(String name) {
      super.setName(name);
      // The editor gets the same name as the combo.
      editor.setName(name);
   }
}
