/*
 * Swing transfer handler that exports one fixed Transferable and imports by matching offered
 * flavors against an ordered list of DataFlavorWrappers, passing unmatched transfers to an
 * optional chained handler. Acceptance checks, drop-location feedback and the import itself go to
 * a DnDSupport when one was given. While a drag is accepted, a DropTargetHandler sits on the drop
 * target to hide feedback and detach itself on exit or drop.
 */
package de.lorvivia.clienttoolkit.dnd;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.TooManyListenersException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * default DnD Handler, delegating to a DnDSupport Instance if one is provided
 * 
 */
public class DefaultTransferHandler extends TransferHandler {
	private static final Logger LOGGER = Logger.getLogger(DefaultTransferHandler.class.getName());
	/**
	 * May be null; every hook below then returns a constant answer or does nothing.
	 */
	protected final DnDSupport dndSupport;

	/**
	 * protected helper class
	 */
	protected class DropTargetHandler extends DropTargetAdapter {
		/**
		 * Uses the outer field to find the listener to remove, then clears it so the next
		 * canImport attaches a fresh one.
		 */
		@Override
		public void dragExit(final DropTargetEvent event) {
			hideDropLocation();
			event.getDropTargetContext().getComponent().getDropTarget().removeDropTargetListener(dropTargetHandler);
			dropTargetHandler = null;
		}
		/**
		 * A drop ends the drag like an exit, so the same cleanup runs.
		 */
		@Override
		public void drop(final DropTargetDropEvent event) {
			dragExit(event);
		}
	}

	/**
	 * Returned as-is for every drag out, so all exports share this instance.
	 */
	protected final Transferable transferableComponent;
	protected final int supportedDnDActions;
	/**
	 * Searched in order, so earlier entries take priority.
	 */
	protected final DataFlavorWrapper[] importFlavors;
	/**
	 * Set in canImport and cleared on drag exit or drop.
	 */
	protected DropTargetListener dropTargetHandler;
	protected TransferHandler chainedTransferHandler;


	public DefaultTransferHandler(final DnDSupport dndSupport) {
		this.dropTargetHandler = null;
		this.chainedTransferHandler = null;
		this.dndSupport = dndSupport;
		this.transferableComponent = dndSupport.transferableComponent;
		this.supportedDnDActions = dndSupport.supportedDnDActions;
		this.importFlavors = dndSupport.importFlavors;
	}

	/**
	 * @deprecated exportFlavors will be ignored
	 */
	@Deprecated
	public DefaultTransferHandler(final Transferable transferableComponent, final DataFlavor[] exportFlavors, final int supportedDnDActions) {
		this(transferableComponent, supportedDnDActions);
	}

	public DefaultTransferHandler(final Transferable transferableComponent, final int supportedDnDActions) {
		this.dropTargetHandler = null;
		this.chainedTransferHandler = null;
		this.dndSupport = null;
		this.transferableComponent = transferableComponent;
		this.supportedDnDActions =  supportedDnDActions;
		// No import flavors, so every import falls through to the chained handler or is refused.
		this.importFlavors = new DataFlavorWrapper[0];
	}

	public DefaultTransferHandler(final DataFlavorWrapper[] importFlavors) {
		this.dropTargetHandler = null;
		this.chainedTransferHandler = null;
		this.dndSupport = null;
		this.importFlavors = DnDSupport.checkForNull(importFlavors);
		this.transferableComponent = null;
		this.supportedDnDActions = TransferHandler.NONE;
	}

	/**
	 * @deprecated exportFlavors will be ignored
	 */
	@Deprecated
	public DefaultTransferHandler(final Transferable transferableComponent, final DataFlavor[] exportFlavors, final int supportedDnDActions, final DataFlavorWrapper[] importFlavors) {
		this(transferableComponent, supportedDnDActions, importFlavors);
	}

	public DefaultTransferHandler(final Transferable transferableComponent, final int supportedDnDActions, final DataFlavorWrapper[] importFlavors) {
		this.dropTargetHandler = null;
		this.chainedTransferHandler = null;
		this.dndSupport = null;
		this.transferableComponent = transferableComponent;
		this.supportedDnDActions = supportedDnDActions;
		this.importFlavors = DnDSupport.checkForNull(importFlavors);
	}

	//////////////////// TransferHandler interface ///////////////////////////
	@Override
	public int getSourceActions(final JComponent component) {
		return this.supportedDnDActions;
	}

	@Override
	protected Transferable createTransferable(final JComponent component) {
		return this.transferableComponent;
	}


	@Override
	public boolean canImport(final TransferSupport support) {
		// Local-only wrappers are considered only when the transferable counts as local.
		DataFlavorWrapper flavor = findSuitableFlavor(support.getDataFlavors(), isLocalTransfer(support.getTransferable()));
		if (flavor == null) {
			if (this.chainedTransferHandler != null) {
				// Disables Swing's drop-location painting for this drag before deferring to the
				// chained handler.
				support.setShowDropLocation(false);
				return this.chainedTransferHandler.canImport(support);
			}

			hideDropLocation();
			return false;
		}

		int dropAction = support.getDropAction();
		// The user's action is not allowed for this flavor, so pick MOVE, then COPY, then LINK
		// among those both flavor and source allow; e.g. flavor COPY|LINK, source COPY|MOVE, user
		// MOVE leads to COPY.
		if ((dropAction & flavor.supportedDnDActions) == 0) {
			int supportedActions = flavor.supportedDnDActions & support.getSourceDropActions();
			if ((supportedActions & TransferHandler.MOVE) != 0) {
				support.setDropAction(TransferHandler.MOVE);
			} else if ((supportedActions & TransferHandler.COPY) != 0) {
				support.setDropAction(TransferHandler.COPY);
			} else if ((supportedActions & TransferHandler.LINK) != 0) {
				support.setDropAction(TransferHandler.LINK);
			} else {
				hideDropLocation();
				return false;
			}
		}

		// Attach the cleanup listener once per drag; it clears this field on exit or drop.
		if (this.dropTargetHandler == null) {
			setDropTargetListener(support.getComponent());
		}

		if (!canAcceptDrop(support, flavor) || !canAcceptDropLocation(support.getDropLocation(), flavor.flavor)) {
			hideDropLocation();
			return false;
		}

		showDropLocation(support.getDropLocation(), flavor.flavor);
		return true;
	}


	@Override
	public boolean importData(final TransferSupport support) {
		Transferable transferable = support.getTransferable();
		// Reads flavors from the transferable itself rather than the support, and repeats the
		// flavor choice made in canImport.
		DataFlavorWrapper flavor = findSuitableFlavor(transferable.getTransferDataFlavors(), isLocalTransfer(transferable));
		if (flavor == null) {
			return (this.chainedTransferHandler == null) ? false : this.chainedTransferHandler.importData(support);
		}

		Object data = DnDSupport.getTransferData(transferable, flavor.flavor);
		// handleImport may take over the whole import, even when data is null, before the generic
		// drop or paste routing runs.
		if (handleImport(flavor, data, support)) {
			return true;
		}

		if (data == null) return false;

		// A drop carries an action and location; anything else is treated as a paste.
		if (support.isDrop()) {
			return handleDrop(support.getDropAction(), flavor, data, support.getDropLocation());
		}
		return handlePaste(flavor, data);
	}

	//////////////////// implemented detail methods ///////////////////////////

	protected boolean canAcceptDropLocation(final DropLocation dropLocation, final DataFlavor flavor) {
		return (this.dndSupport == null) ? true : this.dndSupport.canAcceptDropLocation(dropLocation.getDropPoint(), flavor);
	}


	protected boolean handleDrop(final int dropAction, final DataFlavorWrapper flavor, final Object data, final DropLocation dropLocation) {
		// Without a DnDSupport, drops and pastes are reported as not handled, so a handler built
		// only from import flavors accepts matching drags in canImport yet imports nothing.
		return (this.dndSupport == null) ? false : this.dndSupport.handleDrop(dropAction, flavor, data, dropLocation);
	}


	protected boolean handlePaste(final DataFlavorWrapper flavor, final Object data) {
		return (this.dndSupport == null) ? false : this.dndSupport.handlePaste(flavor, data);
	}


	protected boolean canAcceptDrop(final TransferSupport support, final DataFlavorWrapper flavor) {
		return (this.dndSupport == null) ? true : this.dndSupport.canAcceptDrop(support, flavor);
	}


	protected boolean handleImport(final DataFlavorWrapper flavor, final Object data, final TransferSupport support) {
		return (this.dndSupport == null) ? false : this.dndSupport.handleImport(flavor, data, support);
	}

	//////////////////// detail methods ///////////////////////////

	protected DataFlavorWrapper findSuitableFlavor(final DataFlavor[] transferFlavors, final boolean localTransfer) {
		for (final DataFlavorWrapper importFlavor : this.importFlavors) {
			// A local-only wrapper is skipped for non-local transfers; the first wrapper in list
			// order that equals any offered flavor is returned, or null when none matches.
			if (!importFlavor.isLocalTransfersOnly() || localTransfer) {
				for (final DataFlavor transferFlavor : transferFlavors) {
					if (importFlavor.flavor.equals(transferFlavor)) {
						return importFlavor;
					}
				}
			}
		}
		return null;
	}


	protected void setDropTargetListener(final Component component) {
		// If the drop target refuses another listener, the field is cleared so the next canImport
		// tries again.
		this.dropTargetHandler = new DropTargetHandler();
		try {
			component.getDropTarget().addDropTargetListener(this.dropTargetHandler);
		} catch (TooManyListenersException e) {
			LOGGER.log(Level.WARNING, "THROW", e);
			this.dropTargetHandler = null;
		}
	}


	protected void showDropLocation(final DropLocation dropLocation, final DataFlavor flavor) {
		if (this.dndSupport != null) {
			this.dndSupport.showDropLocation(dropLocation.getDropPoint(), flavor);
		}
	}


	public void hideDropLocation() {
		if (this.dndSupport != null) {
			this.dndSupport.hideDropLocation();
		}
	}


	/**
	 * Receives canImport and importData when no own import flavor matches; null disables the
	 * fallback.
	 */
	public void setChainedTransferHandler(final TransferHandler chainedTransferHandler) {
		this.chainedTransferHandler = chainedTransferHandler;
	}


	/**
	 * transferable may come from another VM 
	 * @param transferable
	 * @return true if local transferable or if the check is not available; otherwise false
	 */
	protected boolean isLocalTransfer(final Transferable transferable) {
		// When the local check is unavailable, every transfer counts as local, so local-only
		// flavors are then accepted from anywhere.
		return !(TransferableProxyAccessor.isLocalTransferCheckAvailable()) || TransferableProxyAccessor.isLocal(transferable);
	}
}
