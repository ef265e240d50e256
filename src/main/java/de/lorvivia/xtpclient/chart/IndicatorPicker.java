/*
 * Gives a button that opens a list of the chart indicators held by the chart manager's indicator
 * manager; picking an entry asks the chart manager to show that indicator. When
 * XTPMain.chart_indicatorGrouping_enabled is set, the list is a JPopupMenu with one submenu per
 * indicator group; otherwise it is a scrollable panel inside the inherited popup window, with New
 * and Close buttons below it. Scripted indicators get an extra arrow button that opens a sub-popup
 * with edit, parameter and delete buttons. The list is rebuilt in addNotify and on every
 * indicator-list change, through a listener registered in addNotify and removed in removeNotify.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.PopupButton;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.plaf.sion.SionIconFactory;
import de.lorvivia.xtpclient.ChartManager;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPDesktop;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.worksheet.XTPWorksheet;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.RootPaneContainer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class IndicatorPicker extends PopupButton {

    /**
     * Private, unique key, so no other code's client property can collide with it; its value is
     * the class of the popup that owns a window, and the two focus handlers compare against it.
     */
    private static final Object INVOKER_CLASS_PROPERTY_KEY = new Object();

    private ChartManager chartManager;
    /**
     * Holds the Close button built in createPopup; its action calls closePopup.
     */
    protected JButton updateButton;

    /**
     * Stays null until createPopup runs, and populateIndicatorPanel skips the ungrouped list while
     * it is null.
     */
    protected JPanel indicatorPanel;
    
    /**
     * Only used in grouping mode and created lazily in doPopup, so rebuilds before the first popup
     * do nothing in that mode.
     */
    private JPopupMenu popupMenu;

    /**
     * Uses the skin's drop-down arrow and falls back to the toolkit's menu arrow icon when the
     * skin has none.
     */
    private static Icon getArrowIcon() {
        Icon icon = XTPSkin.getInstance().getIcon("comb_arrow_down");
        if (icon == null) {
            icon = SionIconFactory.getMenuArrowIcon();
        }
        return icon;
    }

    /**
     * Builds "short: long" and appends the parameter string in parentheses only when
     * makeParameterString(null) returns a non-empty string.
     */
    private static String getIndicatorName(AbstractIndicator indicator) {
        String indName = indicator.getShortName() + ": " + indicator.getLongName();
        String parameterString = indicator.makeParameterString(null);
        if (parameterString.length() > 0) {
            indName += " (" + parameterString + ")";
        }
        return indName;
    }

    /**
     * Rebuilds whichever list the current mode uses each time the indicator manager reports a
     * change.
     */
    private IndicatorManager.IndicatorListListener indicatorListHandler = new IndicatorManager.IndicatorListListener() {
        public void indicatorsUpdated() {
            populateIndicatorPanel();
        }
    };


    public IndicatorPicker(ChartManager chartManager) {
        this.chartManager = chartManager;
        setText(Messages.getString("IndicatorPicker.indicatorPickerText"));
        setName("IndicatorPicker");
        // Replaces the inherited handler: when focus leaves the main popup for a window tagged by
        // a ScriptIndicatorSubPopup, the inherited lost-focus handling is skipped; any other
        // target gets it as usual.
        popupWindowHandler = new PopupWindowHandler() {
            public void windowLostFocus(WindowEvent e) {
                Window oppositeWindow = e.getOppositeWindow();
                if (oppositeWindow instanceof RootPaneContainer) {
                    JRootPane rootPane = ((RootPaneContainer) oppositeWindow).getRootPane();
                    if (rootPane.getClientProperty(INVOKER_CLASS_PROPERTY_KEY) == ScriptIndicatorSubPopup.class) {
                        return;
                    }
                }
                super.windowLostFocus(e);
            }
        };
    }

    /**
     * Fills the list once before registering, so the first change event is not needed to show
     * current indicators.
     */
    public void addNotify() {
        super.addNotify();
        populateIndicatorPanel();
        chartManager.getIndicatorManager().addIndicatorListListener(indicatorListHandler);
    }

    /**
     * Unregisters so the indicator manager no longer holds this picker's listener once it leaves
     * the component tree.
     */
    public void removeNotify() {
        super.removeNotify();
        chartManager.getIndicatorManager().removeIndicatorListListener(indicatorListHandler);
    }

    /**
     * Chooses the target by mode: the grouped menu gets one submenu per group, and the flat panel
     * gets every entry.
     */
    private void populateIndicatorPanel() {
    	if (XTPMain.chart_indicatorGrouping_enabled) {
    		if (popupMenu != null) {
    			popupMenu.removeAll();
    			
    			// Submenus follow the enum order of the groups, and groups with no indicators are
    			// left out.
    			for (AbstractIndicator.IndicatorGroup group : AbstractIndicator.IndicatorGroup.values()) {
    				JMenu groupSubMenu = new JMenu(group.getDisplayName());
    				populateIndicatorPanel(groupSubMenu, group);
    				if (groupSubMenu.getItemCount() > 0) {
        				popupMenu.add(groupSubMenu);
    				}
    			}
    		}
    	} else {
    		if (indicatorPanel != null) {
    			populateIndicatorPanel(indicatorPanel, null);
    		}
    	}
    }
    
    /**
     * The parameter shadows the indicatorPanel field and may be a JPanel or a JMenu. A null group
     * means every entry is added, including null entries, which become separators.
     */
    private void populateIndicatorPanel(JComponent indicatorPanel, AbstractIndicator.IndicatorGroup group) {
        indicatorPanel.removeAll();

        GBCHelper gbc = new GBCHelper().xy(0, -1).west().fillBoth().insets(0,0,0,0);
        Icon triangleIcon = getArrowIcon();

        final List<AbstractIndicator> indicators = this.chartManager.getIndicatorManager().getIndicators();
        for (int i = 0; i < indicators.size(); i++) {
            AbstractIndicator indicator = indicators.get(i);

            // when grouping, separators (null entries) and indicators of other groups are skipped
            if ((group != null) && !((indicator != null) && (indicator.getIndicatorGroup() == group))) {
                continue;
            }
            
            if (indicator == null) {
                // A separator spans both columns; the width is set back to one afterwards so the
                // next row starts from a single column.
                indicatorPanel.add(new JSeparator(SwingConstants.HORIZONTAL), gbc.x(0).w(2));
                gbc.w(1);
            } else {
                Action indicatorAction = new NewIndicatorAction(indicator);
                JButton button = new JButton(indicatorAction);
                button.setHorizontalAlignment(SwingConstants.LEFT);
                
                // The cast relies on isScripted being set only on ScriptIndicator instances.
                if (indicator.isScripted) {
                    ScriptIndicatorSubPopup popup = new ScriptIndicatorSubPopup(null, (ScriptIndicator) indicator);
                    popup.setIcon(triangleIcon);
                    
                    // In a menu the row goes into its own panel so it becomes a menu item.
                    JComponent rowTarget = indicatorPanel;
                    // A JMenu only takes menu items, so the button and arrow are wrapped in their
                    // own row panel, which is then added to the menu.
                    if (indicatorPanel instanceof JMenu) {
                        rowTarget = new JPanel(new Lameout());
                        ((JMenu) indicatorPanel).add(rowTarget);
                    }
                    // The name button takes all extra width in column 0, while the arrow button
                    // stays at its preferred width in column 1.
                    rowTarget.add(button, gbc.x(0).w(1).weightx(1.0).fillH());
                    rowTarget.add(popup, gbc.x(1).weightx(0.0).fillV());
                } else if (indicatorPanel instanceof JMenu) {
                    ((JMenu)indicatorPanel).add(indicatorAction);
                } else {
                    // Plain indicators in the flat panel fill both columns, because they have no
                    // arrow button.
                    indicatorPanel.add(button, gbc.x(0).w(2).fillH());
                }
            }
        }

        // Needed because the children were replaced after the container may already have been laid
        // out and shown.
        indicatorPanel.revalidate();
        indicatorPanel.repaint();
    }

    /**
     * In grouping mode the inherited popup window is bypassed and a JPopupMenu opens instead.
     */
    protected void doPopup() {
    	if (XTPMain.chart_indicatorGrouping_enabled) {
    		if (popupMenu == null) {
    			popupMenu = new JPopupMenu();
    			
                // Only cancelling is handled: closing the menu without a choice calls windowClosed
                // on the popup window handler. invokeLater defers this until the current event has
                // been processed.
                popupMenu.addPopupMenuListener(new PopupMenuListener() {
                    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
                    
                    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
                    
                    public void popupMenuCanceled(PopupMenuEvent e) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                popupWindowHandler.windowClosed(null);
                            }
                        });
                    }
                });
    			
    			// Called right after creation, because earlier rebuilds skipped the menu while it
    			// was still null.
    			populateIndicatorPanel();
    		}
    		
    		// Opens the menu directly below the button's left edge.
    		popupMenu.show(this, 0, getHeight());
    	} else {
    		super.doPopup();
    	}
    }
    
    /**
     * Tags the main popup window so the sub-popup's focus handler can tell that focus went back to
     * it.
     */
    protected void setupPopupWindow() {
        popWindow.getRootPane().putClientProperty(INVOKER_CLASS_PROPERTY_KEY, IndicatorPicker.class);
    }

    /**
     * Built once and cached in popup; indicatorPanel must exist before populateIndicatorPanel
     * runs, or the flat list would stay empty.
     */
    @Override
    protected JComponent createPopup() {
        if (popup == null) {
            popup = new JPanel();
            popup.setLayout(new BorderLayout());

            popup.setName("popup");

            indicatorPanel = new JPanel();
            indicatorPanel.setLayout(new Lameout());

            populateIndicatorPanel();


            // Caps the preferred height at 300 pixels: content 520 high asks for 300 and scrolls,
            // while content 120 high asks for 120.
            JScrollPane scrollPane = new JScrollPane(indicatorPanel) {
                public Dimension getPreferredSize() {
                    Dimension pref = super.getPreferredSize();
                    return new Dimension(pref.width, Math.min(pref.height, 300));
                }
            };
            scrollPane.setBorder(null);
            scrollPane.getVerticalScrollBar().setUnitIncrement(5);

            scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

            popup.add(scrollPane, BorderLayout.CENTER);
            
            JPanel additionalButtons = new JPanel();
            additionalButtons.setLayout(new GridLayout(1, 2, 2, 2));
            additionalButtons.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
                  
            popup.add(additionalButtons, BorderLayout.SOUTH);

            Action closeAction = new AbstractAction(Messages.getString("IndicatorPicker.closeButtonText")) {
                public void actionPerformed(ActionEvent e) {
                    closePopup();
                }
            };
            updateButton = new JButton(closeAction);

            // Both buttons are inserted at index 0, so New, added last, ends up left of Close in
            // the one-row grid.
            additionalButtons.add(updateButton, 0);

            JButton newButton = new JButton(Messages.getString("IndicatorPicker.newButtonText"));
            newButton.setName("newbutton");
            newButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // A null indicator makes openScriptEditor open the editor for a new script.
                    openScriptEditor(null);
                }
            });
            additionalButtons.add(newButton, 0);
        }
        return popup;
    }

    public void deleteIndicator(AbstractIndicator indicator) {
        chartManager.getIndicatorManager().unregisterIndicator(indicator);
    }

    /**
     * Opens the script indicator editor on the indicator, or on a new one for null.
     */
    private void openScriptEditor(ScriptIndicator indicator) {
        // Opens the editor in the worksheet of the last active desktop, and does nothing when
        // there is no desktop or no worksheet.
        XTPDesktop desktop = XTPDesktop.getLastActiveDesktop();
        if (desktop != null) {
            XTPWorksheet ws = desktop.getWorksheet();
            if (ws != null) {
                ScriptIndicatorEditorPane editor = new ScriptIndicatorEditorPane(chartManager
                        .getIndicatorManager());
                editor.setIndicator(indicator);
                ws.add(editor);
                editor.open();
            }
        }
    }

    /**
     * Its label is getIndicatorName's text, and performing it passes the indicator to
     * chartManager.showIndicator.
     */
    private class NewIndicatorAction extends AbstractAction {
        AbstractIndicator indicator;

        public NewIndicatorAction(AbstractIndicator indicator) {
            super(getIndicatorName(indicator));
            this.indicator = indicator;
        }

        public void actionPerformed(ActionEvent e) {
            IndicatorPicker.this.chartManager.showIndicator(indicator);
        }
    }

    /**
     * Arrow button on a scripted indicator's row that opens a small window of buttons for that
     * script.
     */
    private class ScriptIndicatorSubPopup extends PopupButton {
        JLabel titleLabel;
        JButton editButton;

        ScriptIndicator indicator;


        public ScriptIndicatorSubPopup(String title, ScriptIndicator indicator) {
            setName("IndicatorPicker SubPopup");
            this.indicator = indicator;
            // Runs the inherited lost-focus handling first. If focus went to the main picker
            // window it stops there; otherwise it forwards the event to the picker's own handler,
            // so the main popup also reacts.
            popupWindowHandler = new PopupWindowHandler() {
                public void windowLostFocus(WindowEvent e) {
                    super.windowLostFocus(e);
                    Window oppositeWindow = e.getOppositeWindow();
                    if (oppositeWindow instanceof RootPaneContainer) {
                        JRootPane rootPane = ((RootPaneContainer) oppositeWindow).getRootPane();
                        if (rootPane.getClientProperty(INVOKER_CLASS_PROPERTY_KEY) == IndicatorPicker.class) {
                            return;
                        }
                    }
                    IndicatorPicker.this.popupWindowHandler.windowLostFocus(e);
                }
            };
        }

        @Override
        protected JComponent createPopup() {
            // Lays the buttons out in one column; the optional title label comes first when
            // present.
            JPanel subPopup = new JPanel();
            GridLayout l = new GridLayout(0, 1);
            subPopup.setLayout(l);


            if (titleLabel != null) {
                subPopup.add(titleLabel);
            }

            editButton = new JButton(Messages.getString("IndicatorPicker.editButtonText"));
            editButton.setName("editbutton");
            editButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    openScriptEditor(indicator);
                }
            });

            JButton paramButton = new JButton(Messages.getString("IndicatorPicker.parameterButtonText"));
            paramButton.setName("parambutton");
            paramButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                }
            });


            JButton deleteButton = new JButton(Messages.getString("IndicatorPicker.deleteButtonText"));
            deleteButton.setName("deletebutton");
            // Unregisters the script indicator, then closes this sub-popup.
            deleteButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    deleteIndicator(indicator);
                    closePopup();
                }
            });


            // Raises the grid's row count by three for the buttons added below; starting from the
            // zero given to the constructor, that makes three rows.
            l.setRows(l.getRows() + 3);

            subPopup.add(editButton);
            subPopup.add(paramButton);
            subPopup.add(deleteButton);
            return subPopup;
        }

        @Override
        protected void setupPopupWindow() {
            // Tags the sub-popup window so the main picker's handler ignores focus moving into it.
            popWindow.getRootPane().putClientProperty(INVOKER_CLASS_PROPERTY_KEY, ScriptIndicatorSubPopup.class);
        }

    }
}
