package de.lorvivia.clienttoolkit;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import javax.accessibility.Accessible;
import javax.swing.ComboBoxEditor;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.text.Document;

/**
 * A combo box that remembers the selected entry unless modified, and 
 * commits it when the text field loses focus.
 * <br><br>
 * {@link #setAcknowledgeDuringPopup(boolean)} can be used to modify
 * whether listeners are notified when the enter key is hit in the text
 * field while showing matching entries (acknowledge mode during popup).
 * <br><br>
 * Also note that the CompletionComboBox will substitute a CompletionComboBoxEditor
 * when initializing while selection is limited. {@link #setSelectionLimited(boolean)}
 * removes the completion editor and restores its delegate.
 */
@SuppressWarnings("serial")
public abstract class CompletionComboBox<T> extends GeneralComboBox<T> {
	/**
	 * This combo box needs a String editor item for completion to work, because
	 * CompletionComboBoxEditor casts every set item to String.
	 */
	private static final Logger L = Logger.getLogger(CompletionComboBox.class.getName());
	
	/**
	 * A ComboBoxEditor that "remembers" values passed to setItem(Object)
	 * and can delegate calls to either be handled directly (when autoCommit
	 * is set to true) or remembered until specifically committed.
	 */
    public static class CompletionComboBoxEditor implements ComboBoxEditor {
    	/** The editor delegate to which calls are "forwarded" */
        public final ComboBoxEditor delegate;
        
        /** Last Object passed to setItem(Object) */
        private String lastSetItem;
        
        /** Last Object actually committed to the delegate, or null if none */
        private String lastCommittedItem;
        
        /** Flag forwarding calls to setItem(Object) immediately */
        private boolean autoCommit;
        
        /**
         * Constructs a CompletionComboBoxEditor
         * 
         * @param delegate The delegate this ComboBoxEditor "forwards" calls to
         */
        public CompletionComboBoxEditor(ComboBoxEditor delegate) {
			this.delegate = delegate;
		}
        
        /** @return The delegate this ComboBoxEditor "forwards" calls to */
        public ComboBoxEditor getDelegate() {
			return delegate;
		}
        
        /** @return Last Object actually committed to the delegate, or null if none */
        public String getLastCommittedItem() {
			return lastCommittedItem;
		}
                
        public void setAutoCommit(boolean autoCommit) {
        	this.autoCommit = autoCommit;
        }
        
        // ComboBoxEditor methods
        
		@Override
		public void addActionListener(ActionListener l) { delegate.addActionListener(l); }
		@Override
		public Component getEditorComponent() { return delegate.getEditorComponent(); }
		@Override
		public Object getItem() { return delegate.getItem(); }
		@Override
		public void removeActionListener(ActionListener l) { delegate.removeActionListener(l); }
		@Override
		public void selectAll() { delegate.selectAll(); }

		@Override
		public void setItem(Object anObject) {
			// remember item set; a differing item invalidates the last commit
			lastSetItem = (String)anObject;
			// Setting null keeps the last commit. Any different non-null item clears it, so
			// completions can pop up again.
			if ((lastSetItem != null) && (!lastSetItem.equals(lastCommittedItem))) {
				lastCommittedItem = null;
			}
			// With autoCommit, every set item goes straight to the delegate and becomes the last
			// committed item.
			if (autoCommit) commitLastSetItem();
		}
		
		/** @return Last Object passed to setItem(Object) */
		public String getLastSetItem() {
			return lastSetItem;
		}
		
		/** Commit the last Object passed to setItem(Object). Completions
		 * will no longer be automatically shown until the editor value
		 * differs from last set item again.
		 * 
		 * @return True if a last set item existed that could be committed.
		 */
		public boolean commitLastSetItem() {
			// Commits at most once per set item. lastSetItem is cleared, so a second call returns
			// false until setItem runs again.
			if (lastSetItem != null) {
				lastCommittedItem = lastSetItem;
				delegate.setItem(lastSetItem);
				lastSetItem = null;
				return true;
			}
			
			return false;
		}
		
		/** Discard the last Object passed to setItem(Object).
		 * 
		 * @return True if there was a last set item that was discarded.
		 */
		public boolean discardLastSetItem() {
			if (lastSetItem != null) {
				lastSetItem = null;
				return true;
			}
			
			return false;
		}
    }
    
    //## Construction and event listening #########################
    
	/** Listener that is notified when the text field content is acknowledged.
	 * This happens when the enter key is hit in the text field (while the popup
	 * is shown only if {@link CompletionComboBox#setAcknowledgeDuringPopup(boolean)}
	 * was set).
	 */
	public interface AcknowledgementListener {
		/**
		 * Called when the editor content was acknowledged.
		 * 
		 * @param source The source CompletionComboBox
		 */
		public void acknowledged(Object source);
	}
	
    private final List<AcknowledgementListener> acknowledgementListeners = new ArrayList<>();
	
	// editor to track text field and editing events
	private Document lastDocument;
	private JTextField lastTextField;
	
	// combo box editor to protect last accepted selection
	private CompletionComboBoxEditor completionEditor;
	
	/** Whether the combobox limits selection to strings in the list. Important for
	 * interpretation of selection events, typically enabled. */
	private boolean selectionLimited = true;
	
	/** Whether the first found item from list will be selected automatically. */
	private boolean autoSelectFirst = false;
	
	/**
	 * flag controlling acknowledgement behavior during popup. Set to false if hitting the enter
	 * key while the selection popup is shown should only close the popup, and a second hit on 
	 * the enter key should then deliver the acknowledgement.<br><br>
	 * If this field is true, hitting enter in the text field will always trigger the
	 * acknowledgement, including closing the popup.
	 */
	private boolean acknowledgeDuringPopup = true;
	
	/** Last item for which completion was searched. */
	private T lastItem;
	
	/** Track text edits. */
	private final DocumentListener documentHandler = new DocumentListener() {
		// Any text change, whether insert, remove or attribute change, schedules a completion
		// lookup.
		@Override public void removeUpdate(DocumentEvent e) { startLookupLater(); }
		@Override public void insertUpdate(DocumentEvent e) { startLookupLater(); }
		@Override public void changedUpdate(DocumentEvent e) { startLookupLater(); }
	};
	
	/** When the text field loses focus, wrap up editing and collect final result */
	private final FocusListener focusHandler = new FocusAdapter() {
		@Override
		public void focusLost(FocusEvent e) {
			// Leaving the text field commits a pending list choice into the editor.
			commitLastSetItem();
		}
	};
	
	public KeyListener keyHandler = new KeyAdapter() {
		@Override
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				// acknowledge press (always if the popup was already closed beforehand,
				// otherwise only with acknowledgeDuringPopup = true)
				boolean popupWasShown = isPopupVisible();
				commitLastSetItem();
				
				if ((!popupWasShown) || acknowledgeDuringPopup) {
					fireAcknowledgement();
				}
			}
		}
	};
	
	public CompletionComboBox() {
		// keep track of editor changes
        addPropertyChangeListener("editor", new PropertyChangeListener() { //$NON-NLS-1$
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				updateDocumentListener();
	            updateTextFieldListeners();
			}
		});
        updateDocumentListener();
        updateTextFieldListeners();
        
        // can only react when the mouse is released on the list if we can get there at all
        final Accessible child = getUI().getAccessibleChild(this, 0);
        if (child instanceof ComboPopup) {
        	((ComboPopup)child).getList().addMouseListener(new MouseAdapter() {
        		@Override
        		public void mouseReleased(MouseEvent e) {
        			commitLastSetItem();
        		}
        	});
        }
        else {
        	L.warning("Unable to add mouse listener to popup list - clicking will not update text field!"); //$NON-NLS-1$
        }
                
        // Sends the current editor back through setEditor so it's wrapped in a
        // CompletionComboBoxEditor while selection is limited.
        setEditor(getEditor());
	}
	
	protected void commitLastSetItem() {
		// The popup only closes when there really was a pending item to commit.
		if ((completionEditor != null) && (completionEditor.commitLastSetItem())) {
        	hidePopup();
        }
	}

    public void setEditor(ComboBoxEditor anEditor) {
        // Wrap only once. An editor that's already a completion editor is passed through as is.
        if (selectionLimited && !(anEditor instanceof CompletionComboBoxEditor)) {
        	anEditor = completionEditor = new CompletionComboBoxEditor(anEditor);
        }
        
        super.setEditor(anEditor);
	}
    
    /**
     * Limit the combo box to item selections. Removes an installed completion editor
     * and restores its delegate.
     * 
     * @param selectionLimited <code>true</code> to allow only selections to create selection events
     * instead of maybe returning the current user editor item
     */
    public void setSelectionLimited(boolean selectionLimited) {
    	this.selectionLimited = selectionLimited;
    	
    	// Unwraps the completion editor whatever the new flag is. A later setEditor call wraps
    	// again if selection is limited.
    	if (completionEditor != null) {
    		ComboBoxEditor delegate = completionEditor.getDelegate();
    		completionEditor = null;
    		// super.setEditor bypasses this class's wrapping logic. The "editor" property listener
    		// then re-attaches the listeners to the delegate's text field.
    		super.setEditor(delegate);
    	}
    }
    
    /**
     * Set the flag controlling acknowledgement behavior during popup. Set to false if hitting the enter
	 * key while the selection popup is shown should only close the popup, and a second hit on 
	 * the enter key should then deliver the acknowledgement.<br><br>
	 * If this field is set to <code>true</code>, hitting enter in the text field will always
	 * trigger the acknowledgement, including closing the popup.
     * 
     * @param acknowledgeDuringPopup flag to acknowledge while the popup is shown
     */
    public void setAcknowledgeDuringPopup(boolean acknowledgeDuringPopup) {
    	this.acknowledgeDuringPopup = acknowledgeDuringPopup;
    }
	
    // underlying text field of the editor, or null if unavailable
    private JTextField getJTextField() {
    	final Component editorComponent = getEditor().getEditorComponent();
    	return (editorComponent instanceof JTextField) ? (JTextField)editorComponent : null; 
    }
    
	/** keep track of the current text document and attach/remove listener */
    private void updateDocumentListener() {
        // Detach from the old document first, so an editor swap doesn't leave two documents
        // triggering lookups.
        if (lastDocument != null) {
            lastDocument.removeDocumentListener(documentHandler);
        }

        lastDocument = null;
        final JTextField textField = getJTextField();
        if (textField != null) {
            lastDocument = textField.getDocument();
            lastDocument.addDocumentListener(documentHandler);
        }
    }
    
    /** keep track of the current editor text field and attach/remove listeners */
    private void updateTextFieldListeners() {
        if (lastTextField != null) {
            lastTextField.removeFocusListener(focusHandler);
            lastTextField.removeKeyListener(keyHandler);
        }

        lastTextField = getJTextField();
        if (lastTextField != null) {
            lastTextField.addFocusListener(focusHandler);
            lastTextField.addKeyListener(keyHandler);
        }
    }
    
    protected T getEditorItem() {
        // Unchecked cast. It assumes the editor item has type T.
        return (T) getEditor().getItem();
    }
    
	private void startLookupLater() {
		// text changed - drop any item set but not yet committed
        if (completionEditor != null) {
        	// Typing invalidates a list choice that hasn't been committed, so it can't overwrite
        	// what the user typed.
        	completionEditor.discardLastSetItem();
        }
        
		// delay looking for completions until AWT message loop is done
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// search only if the editor item differs from the last searched one
		        final T item = getEditorItem();
				// Searching the same text twice in a row is skipped. A null item never triggers a
				// search.
				if ((item != null) && ((lastItem == null) || (!lastItem.equals(item)))) {
					lastItem = item;
					findCompletions(item);
				}
			}
		});
	}
	
	/**
     * Add a listener that is notified when the contents from the edit field is acknowledged 
     * by hitting enter in the text field, depending on
     * {@link #setAcknowledgeDuringPopup(boolean)}
     * 
     * @param l listener to add
     */
    public void addAcknowledgementListener(AcknowledgementListener l) {
        if (l == null) {
            return;
        }

        acknowledgementListeners.add(l);
    }

    /**
     * Remove an AcknowledgementListener.
     * 
     * @param l listener to remove
     * 
     * @return true if a listener was actually removed
     */
    public boolean removeAcknowledgementListener(AcknowledgementListener l) {
        return acknowledgementListeners.remove(l);
    }
    
    public void fireAcknowledgement() {
        // Iterates over a copy, so listeners can add or remove listeners during notification.
        final AcknowledgementListener[] listeners = acknowledgementListeners.toArray(
                new AcknowledgementListener[acknowledgementListeners.size()]);
        for (AcknowledgementListener l: listeners) {
        	l.acknowledged(this);
        }
    }
    
    /**
     * Search for completions to the text in the current edit field. The found
     * completions are expected to be passed to {@link #setCompletions(Collection, boolean)}.
     *
     * @param search - search pattern
     */
    public abstract void findCompletions(T search);
    
    /**
     * Set the completions as selectables and pop up the combo.
     *
     * @param searchResult - search result collection
     * @param showPopup - whether the popup may be shown
     */
    public void setCompletions(Collection<T> searchResult, boolean showPopup) {
		// nothing found - close the popup
    	if ((searchResult == null) || (searchResult.size() == 0)) {
    		hidePopup();
    		return;
    	}

    	// set completions and pop up the combo
    	removeAllItems();
    	for (T item : searchResult) {
    		addSafeItem(item);
    	}

    	// do not predetermine what is selected unless the first item should be selected
    	if (!autoSelectFirst) { 
    		setSelectedItem(null);
    	}

    	// pop up only when focus remains here and it is allowed
    	if (getEditor().getEditorComponent().hasFocus() && isDisplayable() && showPopup) {
    		// no popup for an item that was just committed
    		if ((completionEditor != null) && 
    				(completionEditor.getLastCommittedItem() != null) && 
    				(completionEditor.getLastCommittedItem().equals(getEditorItem()))) {
    			return;
    		}
    		
    		showPopup();
    	}
	}
}
