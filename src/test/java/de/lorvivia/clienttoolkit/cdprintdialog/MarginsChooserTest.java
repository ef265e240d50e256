package de.lorvivia.clienttoolkit.cdprintdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.JSpinner;

import org.junit.Before;
import org.junit.Test;

public class MarginsChooserTest {

    /** A PostScript printer, its job and a request for A4 paper. */
    private final PrintService printer = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
            DocFlavor.SERVICE_FORMATTED.PRINTABLE, "application/postscript")[0].getPrintService(new ByteArrayOutputStream());
    private final PrinterJob job = PrinterJob.getPrinterJob();
    private final HashPrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();

    @Before
    public void choosePrinterAndA4() throws Exception {
        job.setPrintService(printer);
        attributes.add(MediaSizeName.ISO_A4);
    }

    /**
     * A PostScript printer on A4 (12.7 mm hardware margins) with margins left 20, top 20, right 20,
     * bottom 10 mm: turned to landscape the bottom 10 mm would become the left margin, which does
     * not fit, and turned to reverse landscape nothing is rotated. Neither may drop the margins.
     */
    @Test
    public void orientationChangeKeepsMarginsThatCannotBeRotated() throws Exception {
        attributes.add(OrientationRequested.PORTRAIT);
        MarginsChooser chooser = new MarginsChooser();
        List<Object> fired = new ArrayList<>();
        chooser.addPropertyChangeListener(CDPrintDialog.PrintDialogPanel.ATTRIBUTE_PROPERTY, e -> fired.add(e.getNewValue()));
        update(chooser);
        attributes.add(new MediaPrintableArea(20, 20, 170, 267, MediaPrintableArea.MM));

        attributes.add(OrientationRequested.LANDSCAPE);
        update(chooser);
        attributes.add(OrientationRequested.REVERSE_LANDSCAPE);
        update(chooser);
        assertFalse(fired.toString(), fired.contains(null));
    }

    /**
     * The same printer's A4 max area runs from 12.7 to 197.3 mm across: margins left 50, right 20
     * fit, but a right margin of 1 mm would put the right edge at 209 mm, so the spinner reverts.
     */
    @Test
    public void rightMarginPastMaxAreaIsRefused() throws Exception {
        MarginsChooser chooser = new MarginsChooser();
        update(chooser);
        attributes.add(new MediaPrintableArea(50, 20, 140, 267, MediaPrintableArea.MM));
        update(chooser);

        JSpinner right = (JSpinner) chooser.getComponent(7);
        right.setValue(1d);
        assertEquals(20d, ((Number) right.getValue()).doubleValue(), 0.01d);
    }

    /** Updates the chooser as the print dialog does, with the paper the job gives for the request. */
    private void update(MarginsChooser chooser) {
        chooser.update(printer, attributes, job.getPageFormat(attributes).getPaper());
    }
}
