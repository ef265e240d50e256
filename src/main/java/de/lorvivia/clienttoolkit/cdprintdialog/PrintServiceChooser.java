/*
 * Lets the user pick a print service and shows its state. The services are looked up once, when
 * the panel is built. The popup button lists them and reports a pick through firePrinterChange,
 * with the cached current printer as the old value. update() stores the printer it is given, shows
 * its name and whether it accepts jobs, and enables the properties link only when the service
 * supplies a Swing dialog. With no printer it proposes the first service, or clears the panel if
 * there is none.
 */
package de.lorvivia.clienttoolkit.cdprintdialog;

import de.lorvivia.clienttoolkit.CDPopupButton;
import de.lorvivia.clienttoolkit.CTMessages;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.ServiceUIFactory;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;

import net.miginfocom.swing.MigLayout;

/**
 * This panel is used to display the available printers on the system
 * and get the current one.
 */
class PrintServiceChooser extends CDPrintDialog.PrintDialogPanel {
    /**
     * Popup button that shows the current printer name as text and an optional icon at its east
     * edge; its menu entries come from availablePrinters.
     */
    private class PrinterPopupButton extends CDPopupButton {
        private final JLabel textLabel = new JLabel();
        private final JLabel iconLabel = new JLabel();
        private Icon icon;
        
        public PrinterPopupButton() {
            if(icon != null) iconLabel.setIcon(icon);
            setLayout(new BorderLayout());
            add(textLabel);
            add(iconLabel, BorderLayout.EAST);
        }
        
        public void setText(String text) {
            textLabel.setText(text);
        }
        
        public void setIcon(Icon icon) {
            this.icon = icon;
            if(iconLabel != null) iconLabel.setIcon(icon);
        }
        
        @Override
        protected JPopupMenu createPopup() {
            JPopupMenu popup = new JPopupMenu();
            // One menu entry per looked-up service, in lookup order; services installed after
            // construction don't appear because the array is fixed.
            for(PrintService printer : availablePrinters) {
                // Final copy so the anonymous action can capture this iteration's printer.
                final PrintService finalPrinter = printer;
                popup.add(new AbstractAction(finalPrinter.getName()) {
                    public void actionPerformed(ActionEvent e) {
                        // currentPrinter is read when the entry is clicked, so the old value is
                        // whichever printer update() last stored.
                        firePrinterChange(currentPrinter, finalPrinter);
                    }
                });
            }
            return popup;
        }
    }
    
    /**
     * Create a new <code>PrintServiceChooser</code> object 
     */
    public PrintServiceChooser() {
        setLayout(new MigLayout());
        add(new JLabel(CTMessages.getString("PrintServiceChooser.printerLabelText")), "gapright 20");
        printerPopupButton = new PrinterPopupButton();
        add(printerPopupButton, "grow, push, wrap");
        add(new JLabel(CTMessages.getString("PrintServiceChooser.statusLabelText")));
        printerStatusLabel = new JLabel();
        add(printerStatusLabel, "wrap");
        // Underlined HTML text, with border, fill and focus painting switched off below, makes
        // this button look like a link.
        propertiesButton = new JButton("<html><u>" +
                CTMessages.getString("PrintServiceChooser.propertiesButtonText") + "</u><html>");
        propertiesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The dialog is requested anew from the current printer's UI factory on each
                // click.
                getPropertiesDialog().setVisible(true);
            }
        });
        propertiesButton.setBorderPainted(false);
        propertiesButton.setContentAreaFilled(false);
        propertiesButton.setFocusPainted(false);
        propertiesButton.putClientProperty("paintBackgroundEnabled", Boolean.FALSE);
        add(propertiesButton, "span, align right, wrap");
    }
    
    /**
     * Update this printer chooser panel to the current job settings.
     * @param printer current printer
     * @param attributes current print attributes
     * @param paper printer paper
     */
    @Override
    public void update(PrintService printer, PrintRequestAttributeSet attributes, Paper paper) {
        currentPrinter = printer;
        if(currentPrinter != null) {
            printerPopupButton.setText(currentPrinter.getName());
            // Identity comparison works because the attribute values are shared constants; a
            // service that doesn't report the attribute (null) is shown as rejecting jobs.
            if(currentPrinter.getAttribute(PrinterIsAcceptingJobs.class) ==
                    PrinterIsAcceptingJobs.ACCEPTING_JOBS) {
                printerStatusLabel.setText(CTMessages.getString("PrintServiceChooser.isAcceptingJobsText"));
            }
            else {
                printerStatusLabel.setText(CTMessages.getString("PrintServiceChooser.isRejectingJobsText"));
            }
            // Enabled only if the service has a UI factory that returns a main-role JDialog.
            propertiesButton.setEnabled(getPropertiesDialog() != null);
        }
        else if(availablePrinters.length > 0) {
            // No printer chosen yet but services exist: propose availablePrinters[0] as the new
            // printer, with null as the old value, without touching the labels here.
            firePrinterChange(null, availablePrinters[0]);
        }
        else {
            // No printer and no services: blank the name and status and disable the properties
            // link.
            printerPopupButton.setText("");
            printerStatusLabel.setText("");
            propertiesButton.setEnabled(false);
        }
    }
    
    /**
     * Try to get the printers native dialog.
     * @return printer properties dialog or null
     */
    private JDialog getPropertiesDialog() {
        // Precondition: currentPrinter is non-null; update() calls this only in its non-null
        // branch.
        ServiceUIFactory uiFactory = currentPrinter.getServiceUIFactory();
        if(uiFactory == null) return null;
        // getUI returns Object, so the result is cast to the class named in the request.
        return (JDialog)uiFactory.getUI(ServiceUIFactory.MAIN_UIROLE, "javax.swing.JDialog");
    }
    
    /**
     * List of all available printers
     */
    private final PrintService[] availablePrinters = PrinterJob.lookupPrintServices();
    
    /**
     * popup button to choose the current printer
     */
    private final CDPopupButton printerPopupButton;
    
    /**
     * Label which displays whether the printer accepts jobs
     */
    private final JLabel printerStatusLabel;
    
    /**
     * Button to open the current printers dialog
     */
    private final JButton propertiesButton;
    
    /**
     * cache the current printer
     */
    private PrintService currentPrinter;
}
