package de.lorvivia.clienttoolkit;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Helping fast debugging and event handling features around the input events of
 * an input element witch register this EventDebugger to a listener that is
 * supported by the input objects.
 *
 * If you are unsure witch object to listen use the detecting constructor, so
 * you can detect all listeneres active in the target.
 */
public class EventDebugger implements ActionListener, ChangeListener, ItemListener, FocusListener, MouseListener, PropertyChangeListener {
  /**
   * The SimpleDateFormat is shared and not thread-safe, so printEvent is meant to be called from a
   * single thread such as the event dispatch thread.
   */
  private static final Logger L = Logger.getLogger(EventDebugger.class.getName());
  private static final SimpleDateFormat FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");

  /**
   * Helping to hold on the required informations
   */
  private static final class Listener {
    public final Class<? extends EventListener> listener;
    public final String name;
    private Listener(Class<? extends EventListener> listener) {
      this.listener = listener;
      // Derives the expected registration method name from the simple interface name, for example
      // ActionListener gives "addActionListener".
      String[] split = listener.getName().split("\\.");
      name = "add"+split[split.length-1];
    }
  }

  /**
   * The listenern we are supporting
   */
  private static Listener[] listeners = {
    new Listener(ActionListener.class),
    new Listener(FocusListener.class),
    new Listener(ItemListener.class),
    new Listener(ChangeListener.class),
    new Listener(MouseListener.class),
    new Listener(PropertyChangeListener.class)};

  /**
   * The text used to identify the event element on occur
   */
  private final String text;

  public EventDebugger(String text) {
    this.text = text;
  }

  /**
   * Creates a new EventDebugger by searching all listeners it's implements and adding
   * this debugger to the listener. A nameing pattern is used (therefore issues are
   * possible [to much catch Exceptions]).
   *
   * @param field   The Swing Object to apply search for listeners
   * @param text    The text user for logging
   */
  public EventDebugger(Component field, String text) {
    this.text = text;
    Method[] methoden = field.getClass().getMethods();
    L.info(text+" has "+field.getClass());
    l1:
    for (int i=0; i<methoden.length; i++) {
      Method method = methoden[i];
      if (method.getName().matches("^add.+Listener$") && method.getParameterTypes().length == 1) {
        for (int j=0; j<listeners.length; j++) {
          Listener listen = listeners[j];
          if (listen.name.equals(method.getName()) && method.getParameterTypes()[0] == listen.listener) {
            try {
              method.invoke(field, this);
              L.info(text+" Object has "+method.getName()+", EventDebugger added");
              // On success the search moves to the next method; a method that failed to register,
              // or matches no supported listener, is logged as not supported.
              continue l1;
            } catch (Exception e) {
              L.info(text+" EventDebugger init failed for "+method.getName());
              L.log(Level.INFO,"THROW", e);
              // not possible to init listener
            }
          }
        }
        L.info(text+" Object has "+method.getName()+", which is not supportet from EventDebugger");
      }
    }
  }

  /**
   * Handling the message by printing the ID and a standard description of the event
   * using the {@code Logger} from java.util.logging.
   *
   * @param eventType the name of the event type to print
   * @param event the event to describe
   */
  private void printEvent(String eventType, EventObject event) {
    // Any runtime failure while building the message is logged and swallowed, so a debugging
    // listener never breaks event handling.
    try {
      StringBuffer buf = new StringBuffer();
      buf.append(text);
      buf.append(" ");
      buf.append(eventType);
      if (event instanceof AWTEvent) {
        buf.append("(");
        buf.append(((AWTEvent)event).getID());
        buf.append(")");
      }
      buf.append(" at ");
      buf.append(FORMAT.format(new Date(System.currentTimeMillis())));
      buf.append(":");
      // A null event is written as "null"; property changes also print their name and their old
      // and new values.
      if (event == null)
        buf.append("null");
      else if (event instanceof PropertyChangeEvent) {
        PropertyChangeEvent prop = (PropertyChangeEvent)event;
        buf.append("Change '"); buf.append(prop.getPropertyName());
        buf.append("' from '"); buf.append(prop.getOldValue());
        buf.append("' to '"); buf.append(prop.getNewValue());
        buf.append("', "); buf.append(prop);
      } else {
        buf.append(event);
      }
      L.info(buf.toString());
    } catch(RuntimeException e) {
      L.log(Level.WARNING,"THROW", e);
      // not possible to log event (?)
    }
  }

  /**
   * Handling action events from Buttons or Checkboxes
   *
   * @param e The ActionEvent of the listener
   * @see printEvent
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    printEvent("Action", e);
  }

  /**
   * Handling change events from models
   *
   * @param e The ChangeEvent from the listener
   * @see printEvent
   */
  @Override
  public void stateChanged(ChangeEvent e) {
    printEvent("Change", e);
  }

  /**
   * Handling item state changes from Combo Boxes and checkbox
   *
   * @param e ItemEvent from the state chnage
   * @see printEvent
   */
  @Override
  public void itemStateChanged(ItemEvent e) {
    printEvent("Item", e);
  }

  /**
   * Handling focus lost and gained events from focusble elements
   *
   * @param e FocusEvent from the lister
   * @see printEvent
   */
  @Override
  public void focusGained(FocusEvent e) {
    printEvent("FocusGained", e);
  }

  /**
   * Handling focus lost and gained events from focusble elements
   *
   * @param e FocusEvent from the lister
   * @see printEvent
   */
  @Override
  public void focusLost(FocusEvent e) {
    printEvent("FocusLost", e);
  }

  /**
   * Handling clic events on a MouseListener of a gui element
   *
   * @param e The MouseEvent from the clic
   * @see printEvent
   */
  @Override
  public void mouseClicked(MouseEvent e) {
    printEvent("Mouse Clicked", e);
  }

  @Override
  public void mouseEntered(MouseEvent e) {
    printEvent("Mouse Entered", e);
  }

  @Override
  public void mouseExited(MouseEvent e) {
    printEvent("Mouse Exited", e);
  }

  @Override
  public void mousePressed(MouseEvent e) {
    printEvent("Mouse Pressed", e);
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    printEvent("Mouse Released", e);
  }

  /**
   * Handling property change events from obect that support a PropertyChange {@code PropertyChangeListener}
   *
   * @param e The PropertyChangeEvent from the Object
   * @see printEvent
   */
  @Override
  public void propertyChange(PropertyChangeEvent e) {
    printEvent("Property Changed", e);
  }
}
