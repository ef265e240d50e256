/*
 * Button that shows a popup from the subclass's createPopup on each click, builds a fresh menu
 * every time and places it under the button. PopupMenuHandler and ignoreNextClick make a click on
 * the button while its popup is open close the popup rather than reopen it.
 */
package de.lorvivia.clienttoolkit;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public abstract class CDPopupButton extends JButton {
  protected class PopupMenuHandler implements PopupMenuListener {
    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
      // This check is deferred so it runs after the cancel caused by the press. If the button is
      // still held down, the coming action event belongs to that same click and is skipped.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          ignoreNextClick = getModel().isPressed();
        }
      });
    }
  }

  private boolean ignoreNextClick = false;
  protected JPopupMenu popup;

  protected PopupMenuListener popupMenuHandler = new PopupMenuHandler();

  public CDPopupButton() {
    addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!ignoreNextClick) {
          showPopup();
        }
        // Reset after each click, so at most one click is swallowed.
        ignoreNextClick = false;
      }
    });

    setHorizontalTextPosition(SwingConstants.LEFT);
    setIcon(XTPSkin.getInstance().getFilterStateIcon(false));
  }

  protected abstract JPopupMenu createPopup();

  /**
   * Fills p, or a new point when p is null, with (0, button height), which places the popup just
   * below the button.
   */
  protected Point getPreferredPopupLocation(Point p) {
    if (p == null) {
      p = new Point();
    }

    p.x = 0;
    p.y = getHeight();
    return p;
  }

  protected void showPopup() {
    // Remove existing popup
    if (popup != null) {
      // The old menu is hidden and detached from the handler, so its cancel events no longer
      // change ignoreNextClick.
      popup.setVisible(false);
      popup.removePopupMenuListener(popupMenuHandler);
    }

    // Create new popup
    popup = createPopup();
    // When there is no new popup, nothing is shown; the previous menu is already hidden.
    if (popup == null) {
      return;
    }

    if (popupMenuHandler != null) {
      popup.addPopupMenuListener(popupMenuHandler);
    }

    Point p = new Point();
    getPreferredPopupLocation(p);

    popup.show(this, p.x, p.y);
  }
}
