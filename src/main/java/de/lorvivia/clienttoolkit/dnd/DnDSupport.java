package de.lorvivia.clienttoolkit.dnd;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * Registers drag and drop support for a {@link JComponent}. The supported drag actions are
 * specified in the constructor call for creating this instance.
 */
public class DnDSupport
{
    private static final Logger L = Logger.getLogger(DnDSupport.class.getName());

    /**
     * The modifier mask of the trigger event which marks a popup action
     */
    public static final int POPUP_TRIGGER_MODIFIER = InputEvent.BUTTON3_MASK;

    /**
     * Returns a zero-length array for null so callers can read length and iterate without a null
     * check; a non-null argument is returned as is, not copied.
     */
    public static DataFlavor[] checkForNull (DataFlavor[] flavorList)
    {
        if (flavorList == null)
        {
            flavorList = new DataFlavor[0];
        }

        return flavorList;
    }

    /**
     * Same null-to-empty rule as the DataFlavor overload, for wrapped flavors.
     */
    public static DataFlavorWrapper[] checkForNull (DataFlavorWrapper[] flavorList)
    {
        if (flavorList == null)
        {
            flavorList = new DataFlavorWrapper[0];
        }

        return flavorList;
    }

    /**
     * Builds a JVM-local flavor, so the transferred object is passed by reference within this VM
     * only. The representation class is looked up by name, so it must be loadable.
     */
    public static DataFlavor createLocalDataFlavor (Class<?> dataContainerClass)
    {
        return new DataFlavor(
                String.format(
                        "application/x-java-jvm-local-objectref;class=\"%s\"",
                        dataContainerClass.getName()
                ),
                dataContainerClass.getName()
        );
    }

    /**
     * Returns the cursor from the DnDConstant
     *
     * @see java.awt.dnd.DnDConstants
     */
    public static Cursor getDragCursor (int dragAction)
    {
        Cursor cursor;

        // Only the exact single actions map to a drop cursor; combined masks such as
        // ACTION_COPY_OR_MOVE and ACTION_NONE fall through to the no-drop cursor.
        switch (dragAction)
        {
            case DnDConstants.ACTION_COPY:
                cursor = DragSource.DefaultCopyDrop;
                break;
            case DnDConstants.ACTION_MOVE:
                cursor = DragSource.DefaultMoveDrop;
                break;
            case DnDConstants.ACTION_LINK:
                cursor = DragSource.DefaultLinkDrop;
                break;
            default:
                cursor = DragSource.DefaultMoveNoDrop;
                break;
        }

        return cursor;
    }

    /**
     * Shared by every instance and set just before each drag starts, so it holds the trigger of
     * the most recent drag in the VM, or null before any drag.
     */
    protected static InputEvent dragTriggerEvent = null;

    public static InputEvent getTriggerEvent ()
    {
        return dragTriggerEvent;
    }

    /**
     * Throws NullPointerException if called before any drag has stored a trigger event.
     */
    public static boolean isPopupTriggerEvent ()
    {
        return (dragTriggerEvent.getModifiers() & POPUP_TRIGGER_MODIFIER) != 0;
    }

    /**
     * Both checked exceptions are logged and turned into a null result, so null means missing
     * input, a failed read or data that was null itself.
     */
    public static Object getTransferData (final Transferable transferable, final DataFlavor flavor)
    {
        if (transferable == null || flavor == null)
            return null;

        Object value = null;

        try
        {
            value = transferable.getTransferData(flavor);
        }
        catch (IOException e)
        {
            L.log(Level.WARNING, "THROW", e);
        }
        catch (UnsupportedFlavorException e)
        {
            L.log(Level.WARNING, "THROW", e);
        }

        return value;
    }

    /**
     * DefaultMouseInputHandler which handles the mouse events for the allowed drag actions
     * and manages the drag-trigger events, using a threshold to divide a click
     * from a drag action.
     * <p>
     * Must be registered in the same Component as the DnDSupport component with
     * <code>
     * <p>
     * myComponent.addMouseListener(...);
     * myComponent.addMouseMotionListener(...);
     * </p>
     * </code>
     *
     * @see DnDSupport#createMouseInputListener()
     */
    public static class DefaultMouseInputHandler extends MouseInputAdapter
    {
        /**
         * Minimum mouse move for drag recognition
         */
        private static int mouseMotionThreshold = DragSource.getDragThreshold();

        /**
         * Stored as an absolute value, so -5 and 5 give the same threshold. The field is static
         * and applies to every handler.
         */
        public static void setMouseMotionThreshold (int mouseMotionThreshold)
        {
            DefaultMouseInputHandler.mouseMotionThreshold = Math.abs(mouseMotionThreshold);
        }

        public static int getMouseMotionThreshold ()
        {
            return mouseMotionThreshold;
        }

        /**
         * Reference to the DnDSupport Class from which the Handler is created.
         */
        protected final DnDSupport dndSupport;

        /**
         * Copy of the value of {@link DnDSupport#supportedDnDActions}.
         */
        protected int supportedDnDActions;

        /**
         * The event which trigger the drag action
         */
        private MouseEvent triggerEvent = null;

        /**
         * Create the default mouse handler without DnDSupport
         *
         * @param supportedDnDActions The drag actions to support
         */
        public DefaultMouseInputHandler (int supportedDnDActions)
        {
            this.dndSupport = null;
            this.supportedDnDActions = supportedDnDActions;
        }

        /**
         * Create the default mouse handling instance from the DnDSupport Class
         */
        public DefaultMouseInputHandler (DnDSupport dndSupport)
        {
            this.dndSupport = dndSupport;
            this.supportedDnDActions = dndSupport.supportedDnDActions;
        }

        /**
         * Intercept the MouseEvent in the MouseInputAdapter of the MousePressed event
         * and prepare triggerEvent for new drag.
         */
        @Override
        public void mousePressed (MouseEvent ev)
        {
            triggerEvent = ev;
        }

        @Override
        public void mouseDragged (MouseEvent ev)
        {
            // Assumes mousePressed ran first; a drag event without a preceding press would fail
            // here on a null trigger.
            Point p = triggerEvent.getPoint();
            int dX = Math.abs(ev.getPoint().x - p.x);
            int dY = Math.abs(ev.getPoint().y - p.y);

            // Chebyshev distance: with threshold 5, a move of (3, 6) starts a drag, (5, 5) does
            // not.
            if (Math.max(dX, dY) <= mouseMotionThreshold)
                return;

            // Start drag not allowed
            int supportedActions = this.canStartDrag(p);
            if (supportedActions == 0)
                return;

            int actionDrag;
            // When several actions are allowed the preference order is move, then copy, then link;
            // the fallback picks link even if the mask has no link bit.
            if ((supportedActions & DnDConstants.ACTION_MOVE) != 0)
                actionDrag = DnDConstants.ACTION_MOVE;
            else if ((supportedActions & DnDConstants.ACTION_COPY) != 0)
                actionDrag = DnDConstants.ACTION_COPY;
            else
                actionDrag = DnDConstants.ACTION_LINK;

            // Assumes the listener is registered on a JComponent; any other source fails the cast.
            JComponent comp = (JComponent) ev.getSource();
            TransferHandler th = comp.getTransferHandler();
            // Without a transfer handler nothing is exported and the global trigger event is left
            // unchanged.
            if (th != null)
            {
                // Store the original MouseEvent instance which started the drag action
                dragTriggerEvent = triggerEvent;

                th.exportAsDrag(comp, ev, actionDrag);
            }
        }

        /**
         * Returns the owning DnDSupport's decision when present, otherwise the fixed action mask
         * given to the constructor.
         */
        public int canStartDrag (Point p)
        {
            // Start drag allowed with default implementation
            return dndSupport == null
                    ? supportedDnDActions
                    : dndSupport.canStartDrag(p);
        }
    }

    /**
     * Stand-alone implementation for the Transferable which can used if the DnDSupport
     * instance is not available.
     */
    public static class TransferableComponent implements Transferable
    {
        protected final DnDSupport dndSupport;
        protected final DataFlavor[] exportFlavors;
        protected final DataFlavorWrapper defaultFlavor;
        protected final JComponent component;

        public TransferableComponent (DnDSupport dndSupport)
        {
            this.dndSupport = dndSupport;
            // Shares the owner's array by reference; getTransferDataFlavors hands out copies so
            // callers cannot change it.
            this.exportFlavors = dndSupport.exportFlavors;
            this.defaultFlavor = dndSupport.defaultFlavor;
            this.component = dndSupport.component;
        }

        public TransferableComponent (DataFlavor[] exportFlavors)
        {
            this.dndSupport = null;
            this.exportFlavors = checkForNull(exportFlavors);
            this.defaultFlavor = null;
            this.component = null;
        }

        public TransferableComponent (DataFlavor[] exportFlavors, DataFlavorWrapper defaultFlavor, JComponent component)
        {
            this.dndSupport = null;
            this.exportFlavors = checkForNull(exportFlavors);
            this.defaultFlavor = defaultFlavor;
            this.component = component;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors ()
        {
            return Arrays.copyOf(exportFlavors, exportFlavors.length);
        }

        @Override
        public boolean isDataFlavorSupported (DataFlavor flavor)
        {
            return Arrays.asList(exportFlavors).contains(flavor);
        }

        @Override
        public Object getTransferData (DataFlavor flavor) throws UnsupportedFlavorException, IOException
        {
            Object data;

            // The default flavor yields the component itself, even if that flavor is missing from
            // the export list.
            if (defaultFlavor != null && flavor.equals(defaultFlavor.flavor))
            {
                data = component;
            }
            else if (isDataFlavorSupported(flavor))
            {
                // Without an owning DnDSupport this returns null for every supported export
                // flavor.
                data = exportData(flavor);
            }
            else
            {
                throw new UnsupportedFlavorException(flavor);
            }

            return data;
        }

        protected Object exportData (DataFlavor flavor)
        {
            return dndSupport == null
                    ? null
                    : dndSupport.exportData(flavor);
        }
    }

    protected final JComponent component;
    protected final Transferable transferableComponent;
    protected final int supportedDnDActions;
    protected final DataFlavorWrapper defaultFlavor;
    protected final DataFlavor[] exportFlavors;
    protected final DataFlavorWrapper[] importFlavors;
    protected final DragSourceListener dragSourceHandler;
    protected final DragGestureRecognizer dragGestureRecognizer;

    public DnDSupport (JComponent comp, int supportedActions)
    {
        this.component = comp;

        // Built before the export and import lists because the default create methods read
        // defaultFlavor; overrides called here run before subclass fields are initialised.
        this.defaultFlavor = new DataFlavorWrapper(
                createLocalDataFlavor(comp.getClass()),
                supportedActions,
                true
        );

        this.exportFlavors = checkForNull(createExportFlavors());
        this.importFlavors = checkForNull(createImportFlavors());

        // The transferable copies exportFlavors, so it must be created after they are set.
        this.transferableComponent = createTransferableComponent();

        // Must be set before the recognizer and mouse listener are created, as both read it; with
        // 0 neither is installed.
        this.supportedDnDActions = supportedActions;
        this.dragGestureRecognizer = createDragGestureRecognizer();
        this.dragSourceHandler = createDragSourceHandler();

        // Only used when no gesture recognizer was created, which with the default factory means
        // never, because a nonzero action mask always creates a recognizer.
        MouseInputListener mouseListener = createMouseInputListener();
        if (mouseListener != null)
        {
            comp.addMouseListener(mouseListener);
            comp.addMouseMotionListener(mouseListener);
        }

        comp.setTransferHandler(createTransferHandler());
    }

    protected DataFlavor[] createExportFlavors ()
    {
        return new DataFlavor[]{defaultFlavor.flavor};
    }

    protected DataFlavorWrapper[] createImportFlavors ()
    {
        return new DataFlavorWrapper[]{defaultFlavor};
    }

    protected Transferable createTransferableComponent ()
    {
        return new TransferableComponent(this);
    }

    protected MouseInputListener createMouseInputListener ()
    {
        // No mouse listener needed if nothing can be dragged or a drag gesture recognizer handles the drag
        return (supportedDnDActions == 0 || dragGestureRecognizer != null)
                ? null
                : new DefaultMouseInputHandler(this);
    }

    protected TransferHandler createTransferHandler ()
    {
        return new DefaultTransferHandler(this);
    }

    protected DragGestureRecognizer createDragGestureRecognizer ()
    {
        if (supportedDnDActions == 0)
            return null;

        DragSource source = DragSource.getDefaultDragSource();
        // Passing the component registers the recognizer on it directly, so no separate mouse
        // listener is needed.
        return source.createDefaultDragGestureRecognizer(
                component,
                supportedDnDActions,
                new DragGestureHandler()
        );
    }

    /**
     * A null listener is passed to startDrag, so by default drag source events are not observed.
     */
    protected DragSourceListener createDragSourceHandler ()
    {
        return null;
    }

    /**
     * Callback for the Listener when the drag action start. It can prevent a desired
     * drag.
     * <p>
     * Cancel the drag action the Drag actions returned should be the DnDConstants.ACTION_NONE(0).
     * </p>
     *
     * @param p The point for drag start
     * @return DnDConstants for the drag actions.
     * @see DnDConstants
     */
    protected int canStartDrag (Point p)
    {
        return supportedDnDActions;
    }

    protected Object exportData (DataFlavor dataFlavor)
    {
        return null;
    }

    protected boolean canAcceptDropLocation (Point p, DataFlavor flavor)
    {
        return true;
    }

    protected void showDropLocation (Point p, DataFlavor flavor)
    {
    }

    protected void hideDropLocation ()
    {
    }

    protected boolean handleDrop (int action, DataFlavorWrapper flavor, Object data, TransferHandler.DropLocation dl)
    {
        return false;
    }

    protected boolean handlePaste (DataFlavorWrapper flavor, Object data)
    {
        return false;
    }

    /**
     * Callback to check whether a transfer with the given flavor is accepted.
     */
    protected boolean canAcceptDrop (TransferHandler.TransferSupport ts, DataFlavorWrapper flavor)
    {
        return true;
    }

    protected boolean handleImport (DataFlavorWrapper flavor, Object data, TransferHandler.TransferSupport ts)
    {
        return false;
    }

    public class DragGestureHandler implements DragGestureListener
    {
        @Override
        public void dragGestureRecognized (DragGestureEvent dge)
        {
            // Returning ACTION_NONE or having no export flavors both cancel the gesture.
            int dragAction = canStartDrag(dge.getDragOrigin());

            // Start drag not allowed
            if (dragAction == DnDConstants.ACTION_NONE || exportFlavors.length == 0)
                return;

            // Store the original MouseEvent instance which started the drag action
            dragTriggerEvent = dge.getTriggerEvent();

            // Narrows the recognizer to the actions allowed for this drag; the full mask is
            // restored once the drag has started so later gestures are not affected.
            dragGestureRecognizer.setSourceActions(dragAction);
            try
            {
                // A null cursor lets the drag source choose the cursor for the current action.
                dge.startDrag(
                        null,
                        transferableComponent,
                        dragSourceHandler
                );
            }
            finally
            {
                dragGestureRecognizer.setSourceActions(supportedDnDActions);
            }
        }
    }
}
