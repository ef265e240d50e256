/*
 * Shows one position's profit, unrealised profit and net size, with optional close-position
 * buttons. Which buttons exist depends on the ExitButtons value passed in: null gives none,
 * FULL_HALF gives full and half exit, and FULL_HALF_SWITCH adds a switch button. setPosition reads
 * values from a PosEntry, or shows the unknown text when given null. It stores the net size and
 * currency and hands the entry to each exit button. setRange, setAccount and setInstrumentExchange
 * forward their values to the same buttons. Every button click passes the stored net size to a
 * protected hook that does nothing here, so a subclass supplies the behaviour.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.beans.ExitSignButton;
import de.lorvivia.xtpclient.positions.PosEntry;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class PositionPanel extends JPanel {
    private static final Logger logger = Logger.getLogger(PositionPanel.class.getName());

    public enum ExitButtons {
        FULL_HALF,
        FULL_HALF_SWITCH
    }

    private final XTPEnvironment environment;
    /**
     * Starts at zero, so before any position arrives the hooks receive zero and isOpenPosition
     * returns true for both sides.
     */
    private BigDecimal netSize = BigDecimal.ZERO;
    private final DecimalFormat priceFormat;
    private final JLabel unrealisedProfitLabel = new JLabel(Messages.getString("PositionPanel.unknownLabelText"));
    private final JLabel profitLabel = new JLabel(Messages.getString("PositionPanel.unknownLabelText"));
    private final JButton netSizeBut;
    private ExitSignButton fullExitBut;
    private ExitSignButton halfExitBut;
    private ExitSignButton switchPosBut;
    /**
     * When null, the exit-button fields stay null; every method that touches them checks this
     * field first.
     */
    private final ExitButtons exitButtons;
    private final JLabel nameLabel;
    private HistoryRange range;
    private String curr;

    public PositionPanel(XTPEnvironment environment, DecimalFormat priceFormat, ExitButtons exitButtons) {
        this.environment = environment;
        this.priceFormat = priceFormat;
        this.exitButtons = exitButtons;
        setBackground(Color.WHITE);
        setLayout(new Lameout());

        netSizeBut = new JButton(Messages.getString("PositionPanel.unknownLabelText"));
        netSizeBut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                positionButtonPressed(netSize);
            }
        });
        nameLabel = new JLabel(Messages.getString("PositionPanel.nameLabelText"));
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
        // Row 0 holds the name label across both columns. Rows 1 to 3 hold captions in column 0
        // and values in column 1. After three addY(1) steps the helper is at row 3, so addY(-2)
        // returns to row 1 for the first value.
        GBCHelper gbch = new GBCHelper().xy(0, 0);
        add(nameLabel, gbch.insets(4, 4, 0, 0).w(2).weightx(1).center());
        add(new JLabel(Messages.getString("PositionPanel.profitLabelText")), gbch.addY(1).insets(0, 4, 0, 2).w(1).east());
        add(new JLabel(Messages.getString("PositionPanel.unrealisedProfitLabelText")), gbch.addY(1));
        add(new JLabel(Messages.getString("PositionPanel.positionLabelText")), gbch.addY(1));
        add(profitLabel, gbch.addX(1).addY(-2).insets(0, 2, 0, 0).west());
        add(unrealisedProfitLabel, gbch.addY(1));
        add(netSizeBut, gbch.addY(1));
        JLabel closePosLabel = new JLabel(Messages.getString("PositionPanel.closePositionLabelText"));
        closePosLabel.setFont(closePosLabel.getFont().deriveFont(Font.BOLD));
        closePosLabel.setHorizontalAlignment(SwingConstants.CENTER);
        if (exitButtons != null) {
            fullExitBut = createCloseButton(XTPMain.addWithCostsText(Messages.getString("PositionPanel.fullExitButtonText")), new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    exitButtonPressed(netSize);
                }
            });
            halfExitBut = createCloseButton(XTPMain.addWithCostsText(Messages.getString("PositionPanel.halfExitButtonText")), new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    halfExitButtonPressed(netSize);
                }
            });

            JPanel closePositionPanel = new JPanel(new Lameout());
            closePositionPanel.setOpaque(false);

            GBCHelper closeGCBH = new GBCHelper();
            closePositionPanel.add(closePosLabel, closeGCBH.x(0).y(0).w(2).weightx(1).fillH().center());
            // With explicit creation costs, full and half exit are stacked on separate rows
            // spanning both columns; the second add reuses the helper, so its span and insets
            // carry over. Otherwise the two buttons sit side by side in one row.
            if (XTPMain.explicitOrderCreationCosts_enabled) {
                closePositionPanel.add(fullExitBut, closeGCBH.x(0).addY(1).w(2).fillH().insets(0, 2, 2, 2));
                closePositionPanel.add(halfExitBut, closeGCBH.x(0).addY(1));
            }
            else {
                closePositionPanel.add(fullExitBut, closeGCBH.x(0).addY(1).w(1).fillH().insets(0, 2, 2, 0));
                closePositionPanel.add(halfExitBut, closeGCBH.x(1).insets(0, 2, 2, 2));
            }
            // The switch button exists only for FULL_HALF_SWITCH and gets its own row across both
            // columns.
            if (exitButtons == ExitButtons.FULL_HALF_SWITCH) {
                switchPosBut = createCloseButton(XTPMain.addWithCostsText(Messages.getString("PositionPanel.switchPositionsButtonText")), new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        switchPositionButtonPressed(netSize);
                    }
                });
                closePositionPanel.add(switchPosBut, closeGCBH.x(0).addY(1).w(2));
            }
            add(closePositionPanel, gbch.fillH().x(0).addY(1).w(2).fillH().insets(0, 0, 0, 0));
        }
    }

    @Override
    public void setName(String name) {
        super.setName(name);
        // Child names get the panel name plus an underscore as prefix, so "left" gives
        // "left_netSizeBut"; a null name leaves them unprefixed. Buttons that were never created
        // are skipped.
        String prefix = name == null ? "" : name + "_";
        netSizeBut.setName(prefix + "netSizeBut");
        if (fullExitBut != null) {
            fullExitBut.setName(prefix + "fullClosePosBut");
        }
        if (switchPosBut != null) {
            switchPosBut.setName(prefix + "switchPosBut");
        }
        if (halfExitBut != null) {
            halfExitBut.setName(prefix + "halfClosePosBut");
        }
    }

    /**
     * The overridden maximum size lets the button grow to any width while keeping its preferred
     * height, so the horizontal fill in the grid can stretch it.
     */
    private ExitSignButton createCloseButton(String text, ActionListener al) {
        ExitSignButton button = new ExitSignButton(environment, text) {
            @Override
            public Dimension getMaximumSize() {
                return new Dimension(Integer.MAX_VALUE, super.getMaximumSize().height);
            }
        };
        button.setBackground(Color.LIGHT_GRAY);
        button.addActionListener(al);
        button.setUsePortfolio(true);
        return button;
    }

    /**
     * Profit and unrealised profit are both computed against the entry's own local price stats and
     * formatted with the shared price format. The net size uses Util.formatSize. A null entry
     * clears the currency, resets the net size to zero and shows the unknown text in all three
     * places.
     */
    public void setPosition(PosEntry posEntry) {
        String profitText;
        String unrealisedProfitText;
        String netSizeText;
        if (posEntry != null) {
            double unrealisedProfit = posEntry.getUnrealisedProfitValue(posEntry.getLocalPriceStats()).value;
            double profit = posEntry.getProfitValue(posEntry.getLocalPriceStats()).value;

            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("posEntry.currency: " + posEntry.getCurrency());
                logger.finest("unrealisedProfit: " + unrealisedProfit);
                logger.finest("profit: " + profit);
            }

            curr = posEntry.getCurrency();
            netSize = posEntry.netSize;
            profitText = priceFormat.format(profit);
            unrealisedProfitText = priceFormat.format(unrealisedProfit);
            netSizeText = Util.formatSize(netSize);
        } else {
            curr = null;
            netSize = BigDecimal.ZERO;
            profitText = Messages.getString("PositionPanel.unknownLabelText");
            unrealisedProfitText = Messages.getString("PositionPanel.unknownLabelText");
            netSizeText = Messages.getString("PositionPanel.unknownLabelText");
        }

        // The currency may have changed, and the name label depends on it.
        updateNameLabel();

        profitLabel.setText(profitText);
        unrealisedProfitLabel.setText(unrealisedProfitText);
        netSizeBut.setText(netSizeText);

        // Each existing exit button receives the entry even when it is null, so the buttons follow
        // the cleared state too.
        if (exitButtons != null) {
            fullExitBut.checkIncomingPosition(posEntry);
            halfExitBut.checkIncomingPosition(posEntry);
            if (exitButtons == ExitButtons.FULL_HALF_SWITCH) {
                switchPosBut.checkIncomingPosition(posEntry);
            }
        }
    }

    /**
     * Picks one of four texts from whether a currency and a range are set. With a currency, the
     * chosen format gets the currency as argument {0}; for example "EUR" with a range uses the
     * within-range format.
     */
    private void updateNameLabel() {
        String text;
        if (curr == null) {
            text = range == null ? Messages.getString("PositionPanel.totalNameLabelText") : Messages.getString("PositionPanel.withinRangeNameLabelText");
        } else {
            text = MessageFormat.format(
                    range == null ? Messages.getString("PositionPanel.totalNameLabelFormat") : Messages.getString("PositionPanel.withinRangeNameLabelFormat"),
                    curr
            );
        }
        nameLabel.setText(text);
    }

    /**
     * The range is stored for the name label and forwarded to each existing exit button before the
     * label is redrawn.
     */
    public void setRange(HistoryRange range) {
        this.range = range;

        if (exitButtons != null) {
            fullExitBut.setRange(range);
            halfExitBut.setRange(range);
            if (exitButtons == ExitButtons.FULL_HALF_SWITCH) {
                switchPosBut.setRange(range);
            }
        }
        updateNameLabel();
    }

    public void setAccount(Account account) {
        if (exitButtons != null) {
            fullExitBut.setAccount(account);
            halfExitBut.setAccount(account);
            if (exitButtons == ExitButtons.FULL_HALF_SWITCH) {
                switchPosBut.setAccount(account);
            }
        }
    }

    public void setInstrumentExchange(InstrumentExchange ie) {
        if (exitButtons != null) {
            fullExitBut.setInstrumentExchange(ie);
            halfExitBut.setInstrumentExchange(ie);
            if (exitButtons == ExitButtons.FULL_HALF_SWITCH) {
                switchPosBut.setInstrumentExchange(ie);
            }
        }
    }

    /**
     * For a sell, true when the net size is zero or negative; for a buy, when it is zero or
     * positive. Example: net size 5 gives false for a sell and true for a buy, and zero gives true
     * for both.
     */
    public boolean isOpenPosition(boolean isSell) {
        return (isSell ? netSize.signum() <= 0 : netSize.signum() >= 0);
    }

    /** called if position button is pressed */
    protected void positionButtonPressed(BigDecimal netSize) {
    }

    /** called if exit button is pressed */
    protected void exitButtonPressed(BigDecimal netSize) {
    }

    /** called if half exit button is pressed */
    protected void halfExitButtonPressed(BigDecimal netSize) {
    }

    /** called if switch position button is pressed */
    protected void switchPositionButtonPressed(BigDecimal netSize) {
    }
}
