/*
 * Pairs an import DataFlavor with the drag-and-drop action bitmask it accepts and a flag limiting
 * it to local transfers.
 */
package de.lorvivia.clienttoolkit.dnd;

import java.awt.datatransfer.DataFlavor;

/**
 * helper class 
 */
public class DataFlavorWrapper {
	public final DataFlavor flavor;
	public final int supportedDnDActions;
	public final boolean localTransfersOnly;


	public DataFlavorWrapper(final DataFlavor flavor, final int supportedDropActions) {
		this.flavor = flavor;
		this.supportedDnDActions = supportedDropActions;
		// Derived as local-only when the flavor has the JVM-local object MIME type and a
		// serializable representation class.
		this.localTransfersOnly = flavor.isMimeTypeEqual(DataFlavor.javaJVMLocalObjectMimeType) && flavor.isRepresentationClassSerializable();
	}

	public DataFlavorWrapper(final DataFlavor flavor, final int supportedDropActions, final boolean localTransfersOnly) {
		this.flavor = flavor;
		this.supportedDnDActions = supportedDropActions;
		this.localTransfersOnly = localTransfersOnly;
	}

	public DataFlavor getDataFlavor() {
		return this.flavor;
	}

	public int getSupportedDnDActions() {
		return this.supportedDnDActions;
	}

	public boolean isLocalTransfersOnly() {
		return this.localTransfersOnly;
	}
}
