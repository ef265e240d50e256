/*
 * Lets the user pick any on-screen component and shows a LayoutDebugger for it. Choose installs an
 * application-wide AWT mouse listener. The next ctrl+left-button event on a component removes that
 * listener, replaces the held debugger with one for that component, and re-enables both buttons.
 * Clear removes the debugger from its holder. The actions enable and disable each other so only
 * the valid next step is offered.
 */
package de.lorvivia.xtpclient.debug;

import de.lorvivia.clienttoolkit.LayoutDebugger;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.xtpclient.XTPEnvironment;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A debugging panel for the GUI layout.
 */
public class LayoutPanel extends JPanel
{
  private static final Logger L = Logger.getLogger(LayoutPanel.class.getName());

  /**
   * These anonymous actions refer to fields declared further down; that works because the fields
   * are read only when an action fires, after construction.
   */
  private Action clearComponentAction = new AbstractAction("Clear")
  {
    public void actionPerformed(ActionEvent event)
    {
      layoutDebuggerHolder.remove(layoutDebugger);
      // Inside the anonymous action, setEnabled refers to the action itself, so Clear disables
      // itself.
      setEnabled(false);
      chooseComponentAction.setEnabled(true);
    }
  };

  private Action chooseComponentAction = new AbstractAction("Choose component (ctrl-click)")
  {
    public void actionPerformed(ActionEvent event)
    {
      setEnabled(false);
      clearComponentAction.setEnabled(false);
      // Choose stays disabled until the listener has matched and removed itself, so the listener
      // is never registered twice.
      Toolkit.getDefaultToolkit().addAWTEventListener(awtEventListener, AWTEvent.MOUSE_EVENT_MASK);
    }
  };

  private JPanel layoutDebuggerHolder;
  private LayoutDebugger layoutDebugger;

  private AWTEventListener awtEventListener = new AWTEventListener()
  {
    public void eventDispatched(AWTEvent event)
    {
      // Logs every mouse event the listener receives at info level, including events that select
      // nothing.
      L.info(event.toString());
      if (event instanceof MouseEvent)
      {
        MouseEvent mouseEvent = (MouseEvent)event;
        if (mouseEvent.getButton() == MouseEvent.BUTTON1 &&
            (mouseEvent.getModifiers() & MouseEvent.CTRL_MASK) != 0)
        {
          Component c = mouseEvent.getComponent();
          if (c != null)
          {
            // Removing the listener first makes it one-shot, so further clicks cannot replace the
            // debugger.
            Toolkit.getDefaultToolkit().removeAWTEventListener(this);
            if (layoutDebugger != null)
            {
              layoutDebuggerHolder.remove(layoutDebugger);
            }
            layoutDebugger = new LayoutDebugger(c);
            layoutDebuggerHolder.add(layoutDebugger, BorderLayout.CENTER);
            revalidate();
            chooseComponentAction.setEnabled(true);
            clearComponentAction.setEnabled(true);
          }
        }
      }
    }
  };

  public LayoutPanel(XTPEnvironment environment)
  {
    // Nothing is shown yet, so only Choose starts enabled.
    clearComponentAction.setEnabled(false);
    layoutDebuggerHolder = new JPanel(new BorderLayout());
    setLayout(new Lameout());
    GBCHelper gbc = new GBCHelper().y(1);
    add(layoutDebuggerHolder, gbc.xywh(0,0,2,1).fillBoth().weightxy(1, 1));
    add(new JButton(chooseComponentAction), gbc.xywh(0,1,1,1).weightxy(1, 0).fillH().insets(2,2,2,1));
    add(new JButton(clearComponentAction), gbc.x(1).insets(2,1,2,2));
  }
}
