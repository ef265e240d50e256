/*
 * Tells whether a drop's transferable came from this JVM by reflectively reading the isLocal field
 * of DropTargetContext's nested TransferableProxy class. The class and field are looked up once in
 * the static initializer. If either lookup fails, both stay null and every query answers true.
 */
package de.lorvivia.clienttoolkit.dnd;

import java.awt.dnd.DropTargetContext;
import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TransferableProxyAccessor {
    private static final Logger LOG = Logger.getLogger(TransferableProxyAccessor.class.getName());

    private static Class<?> transferableProxyClass;
    private static Field isLocalField;

    static {
        // discover if the implementation has a protected field 'isLocal' from DropTargetContext$TransferableProxy
        try {
            // A nested class's binary name joins the outer name with '$'.
            transferableProxyClass = Class.forName(DropTargetContext.class.getName() + "$TransferableProxy");
            Field f = transferableProxyClass.getDeclaredField("isLocal");
            f.setAccessible(true);
            isLocalField = f;
        } catch (Throwable t) {
            // Any throwable is caught, including a refused setAccessible, so loading this class
            // itself does not fail.
            LOG.log(Level.CONFIG, "Protected field DropTargetContext.TransferableProxy.isLocal " +
                    "unavailable - unable to prevent invalid local drops to other JVMs.", t);
            transferableProxyClass = null;
            isLocalField = null;
        }
    }

    public static boolean isLocalTransferCheckAvailable() {
        return transferableProxyClass != null && isLocalField != null;
    }

    /**
     * Returns false only when the object is a TransferableProxy and its flag reads false. An
     * unavailable check, any other object or a failed read all give true.
     */
    public static boolean isLocal(Object transferableProxy) {
        try {
            if (transferableProxyClass == null || isLocalField == null ||
                    !transferableProxyClass.isInstance(transferableProxy)) {
                return true;
            }
            return isLocalField.getBoolean(transferableProxy);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "THROW", e);
            return true;
        }
    }

}
