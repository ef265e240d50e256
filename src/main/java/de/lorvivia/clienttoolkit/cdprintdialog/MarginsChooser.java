package de.lorvivia.clienttoolkit.cdprintdialog;

import de.lorvivia.clienttoolkit.CTMessages;

import java.awt.print.Paper;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * A panel that allows the control of four margins by specifying the current margins for
 * top, bottom, left and right margins.
 * 
 */
class MarginsChooser extends CDPrintDialog.PrintDialogPanel {

    /**
     * Spinner bounds in millimetres. The paper and max area give the real limits, and
     * marginsToArea checks them.
     */
    private static double MIN_VALUE = 0d;

    private static double MAX_VALUE = 999d;

    private static double STEP = 1d;

    private static double INCH_TO_MM = 25.4;
	
    private final JSpinner topMarginSpinner;

    private final JSpinner bottomMarginSpinner;

    private final JSpinner leftMarginSpinner;

    private final JSpinner rightMarginSpinner;

    // The current printer and paper related attributes. These are used to
    // calculate the maximum printable area and to convert between margins
    // and printable areas.
    private PrintService currentPrinter;

    private Paper currentPaper;

    private OrientationRequested currentOrientation;

    private MediaPrintableArea currentMaxArea;

    // The current area that the user has chosen. Modified by this panel by
    // changing the local spinner values and causing "attribute" events to be
    // fired, and read back in update() to refresh the displayed values.
    private MediaPrintableArea currentArea;
    
    public MarginsChooser() {
        ChangeListener listener =
            new ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent e) {
                    handleSpinnerChanged();
                }
            };
        setLayout(new MigLayout());
                
        // construct the user-interface.
        add(new JLabel(CTMessages.getString("MarginsChooser.topMarginLabelText")));
        topMarginSpinner =
            new JSpinner(
                new SpinnerNumberModel(MIN_VALUE, MIN_VALUE, MAX_VALUE, STEP));
        topMarginSpinner.addChangeListener(listener);
        add(topMarginSpinner, "width :pref + 12:, height :pref + 4:, gapright 30");

        add(new JLabel(CTMessages.getString("MarginsChooser.bottomMarginLabelText")));
        bottomMarginSpinner =
            new JSpinner(
                new SpinnerNumberModel(MIN_VALUE, MIN_VALUE, MAX_VALUE, STEP));
        bottomMarginSpinner.addChangeListener(listener);
        add(bottomMarginSpinner, "width :pref + 12:, height :pref + 4:, wrap");
        
        add(new JLabel(CTMessages.getString("MarginsChooser.leftMarginLabelText")));
        leftMarginSpinner =
            new JSpinner(
                new SpinnerNumberModel(MIN_VALUE, MIN_VALUE, MAX_VALUE, STEP));
        leftMarginSpinner.addChangeListener(listener);
        add(leftMarginSpinner, "width :pref + 12:, height :pref + 4:, gapright 30");

        add(new JLabel(CTMessages.getString("MarginsChooser.rightMarginLabelText")));
        rightMarginSpinner =
            new JSpinner(
                new SpinnerNumberModel(MIN_VALUE, MIN_VALUE, MAX_VALUE, STEP));
        rightMarginSpinner.addChangeListener(listener);
        add(rightMarginSpinner, "width :pref + 12:, height :pref + 4:");
	}
    
	/**
	 * Margins stay at the same paper edges across orientation changes. A printer or paper change
	 * recomputes the max area first, because marginsToArea validates against it.
	 */
	@Override
	public void update(PrintService printer, PrintRequestAttributeSet attributes,
			Paper paper) {
        // This panel is only meaningful for a printer that allows
        // MediaPrintableArea to be specified. Check if this is the case. If
        // not, disable the whole panel.
        boolean enabled =
            (printer != null)
                && printer.isAttributeCategorySupported(
                    MediaPrintableArea.class);
        leftMarginSpinner.setEnabled(enabled);
        topMarginSpinner.setEnabled(enabled);
        rightMarginSpinner.setEnabled(enabled);
        bottomMarginSpinner.setEnabled(enabled);
        if (!enabled) {
            return;
        }

        // Grab the current margins from the attributes
        currentArea =
            (MediaPrintableArea) attributes.get(
                MediaPrintableArea.class);

        // if we have a different printer or paper type, we must recalculate
        // the maximum printable area.
        boolean printerChanged =
            currentPrinter == null || !currentPrinter.equals(printer);

        // Save the printer we see.
        currentPrinter = printer;

        // Check if a new paper type has been selected.
        boolean paperChanged =
            currentPaper == null
                || currentPaper.getWidth() != paper.getWidth()
                || currentPaper.getHeight() != paper.getHeight();

        // Save the paper we see.
        currentPaper = paper;

        // Grab the current orientation from the attributes. Also save any
        // previous orientation, to see if it has changed.
        OrientationRequested oldOrientation = currentOrientation;
        // Read after oldOrientation is saved, so an orientation change can be detected below.
        currentOrientation =
            (OrientationRequested) attributes.get(
                OrientationRequested.class);

        // What we do now depends on whether the printer, paper or current area
        // have changed

        if (!printerChanged && !paperChanged) {
            // Here the change is not too significant, so we can leave the
            // available max area alone
            if (currentArea == null) {
                // we want a default margin of 1 inch on all sides
                MediaPrintableArea validatedDefault =
                    marginsToArea(
                    		INCH_TO_MM,
                    		INCH_TO_MM,
                    		INCH_TO_MM,
                    		INCH_TO_MM
                        );
                // A 1 inch default can fail to fit on small paper or a small max area, and then
                // nothing is fired.
                if (validatedDefault != null) {
                    fireAttributeChange(null, validatedDefault);
                }
            } else {
                // Check if the orientation has changed. If so we must rotate
                // the margins, so that they stay with the same edges of the
                // print media.
                if (currentOrientation != oldOrientation) {
                    // Calculate the new margins by moving each margin to the
                    // neighbouring edge, depending on whether we're changing
                    // to landscape or portrait.
                    double[] spinnerValues = areaToMargins(currentArea);
                    double[] newSpinnerValues = spinnerValues.clone();
                    // Index order is left, top, right, bottom. Other orientation pairs, such as
                    // reverse landscape, keep the margins as they are.
                    if (currentOrientation
                        == OrientationRequested.LANDSCAPE
                        && oldOrientation
                            == OrientationRequested.PORTRAIT) {
                        // Rotate the current area clockwise [L->T->R->B->L]
                        newSpinnerValues[0] = spinnerValues[3];
                        newSpinnerValues[1] = spinnerValues[0];
                        newSpinnerValues[2] = spinnerValues[1];
                        newSpinnerValues[3] = spinnerValues[2];
                    } else if (
                        currentOrientation
                            == OrientationRequested.PORTRAIT
                            && oldOrientation
                                == OrientationRequested.LANDSCAPE) {
                        // Rotate the current area anti-clockwise [L->B->R->T->L]
                        newSpinnerValues[0] = spinnerValues[1];
                        newSpinnerValues[1] = spinnerValues[2];
                        newSpinnerValues[2] = spinnerValues[3];
                        newSpinnerValues[3] = spinnerValues[0];
                    }
                    // And fire the new-margins event:
                    MediaPrintableArea newArea =
                        marginsToArea(newSpinnerValues);
                    // When the rotated margins do not fit, nothing is fired and the current
                    // margins stay.
                    if (newArea != null) {
                        fireAttributeChange(currentArea, newArea);
                    }

                } else {
                    // The printer, paper and orientation haven't changed, so we just
                    // update the display.
                    double[] spinnerValues = areaToMargins(currentArea);
                    setSpinnerValues(spinnerValues);
                }
            }
        } else {
            // The printer or the paper changed, so we need to recalculate
            // the maximum printable area available for the new combination.
            currentMaxArea = findMaxArea(attributes);

            // We also need to re-validate the current margins, because
            // otherwise they could lie off the edge of the new paper.
            if (currentArea != null) {
                // The values come from the spinners rather than currentArea, so the margins the
                // user sees are checked against the new max area. The result is null if they no
                // longer fit.
                MediaPrintableArea validatedArea =
                    marginsToArea(getSpinnerValues());
                fireAttributeChange(currentArea, validatedArea);
            }
        }
	}

	/**
	 * Called only when the printer or paper changed. Uses currentPrinter and currentPaper, so both
	 * must be set before this runs.
	 */
	private MediaPrintableArea findMaxArea(PrintRequestAttributeSet attributes) {
        // Ask the current printer for the supported MediaPrintableArea and take
        // the first one. If none is advertised, the whole paper is used.

        // Determine the media size name, either from the attributes or by
        // looking up the size of the current paper.
        MediaSizeName sizeName = null;
    	Media media = (Media) attributes.get(Media.class);
        // A tray or other non-size Media gives no size, so the size name is looked up from the
        // paper's dimensions in millimetres instead.
        if(media instanceof MediaSizeName) {
        	sizeName = (MediaSizeName) media;
        } else {
            // look up a media size name matching the current paper
            float width = (float) (currentPaper.getWidth() / 72d * INCH_TO_MM);
            float height = (float) (currentPaper.getHeight() / 72d * INCH_TO_MM);
            sizeName =
                MediaSize.findMedia(width, height, MediaSize.MM);
        }

        PrintRequestAttributeSet queryAttributes;
        // If we found a media size name that isn't the one held in the
        // attributes, add it to a copy of the attributes for the query.
        if (sizeName != null && sizeName != media) {
        	// TODO: check if HashPrintRequestAttributeSet is correct. Maybe it would be enough to create AttributeSet?
            queryAttributes = new HashPrintRequestAttributeSet(attributes);
            queryAttributes.add(sizeName);
        } else {
            queryAttributes = attributes;
        }

        // Finally we are ready to perform the query.
        Object supported =
        	currentPrinter.getSupportedAttributeValues(
                MediaPrintableArea.class,
                null,
                queryAttributes);

        // Generally this will come back as a MediaPrintableArea[], but for safety
        // we ensure the class.
        MediaPrintableArea newMaxArea = null;
        // The query may return null or another type, and then the whole paper is used as the
        // maximum.
        if (supported instanceof MediaPrintableArea[]) {
            if (((MediaPrintableArea[]) supported).length == 0) {
                newMaxArea = null;
            } else {
                // Take the first advertised area.
                newMaxArea = ((MediaPrintableArea[]) supported)[0];
            }
        }
        if (newMaxArea == null) {
            // The printer did not advertise a printable area, so use the
            // whole paper as the maximum area.
            float width = (float) (currentPaper.getWidth() / 72d * INCH_TO_MM);
            float height =
                (float) (currentPaper.getHeight() / 72d * INCH_TO_MM);
            newMaxArea =
                new MediaPrintableArea(0, 0, width, height, MediaPrintableArea.MM);
        }
		return newMaxArea;
	}

	/**
	 * Any spinner edit ends here. An invalid combination makes the spinners revert to currentArea,
	 * which triggers this listener again with valid values.
	 */
	private void handleSpinnerChanged() {
        // Validate the current spinner state.
        MediaPrintableArea validatedNewArea = marginsToArea(getSpinnerValues());
        if (validatedNewArea != null) {
            // And let everyone know the new margins.
            fireAttributeChange(currentArea, validatedNewArea);
        } else {
            // The new state isn't valid, so rebuild the user-interface from the
            // known current-area.
            if (currentArea != null) {
                setSpinnerValues(areaToMargins(currentArea));
            }
        }
	}

	/**
	 * Array order is left, top, right, bottom, the same as in getSpinnerValues and areaToMargins.
	 */
	private void setSpinnerValues(double[] margins) {
		leftMarginSpinner.setValue(margins[0]);
		topMarginSpinner.setValue(margins[1]);
		rightMarginSpinner.setValue(margins[2]);
		bottomMarginSpinner.setValue(margins[3]);
	}
    private double[] getSpinnerValues() {
        double left = ((Number) leftMarginSpinner.getValue()).doubleValue();
        double top = ((Number) topMarginSpinner.getValue()).doubleValue();
        double right = ((Number) rightMarginSpinner.getValue()).doubleValue();
        double bottom = ((Number) bottomMarginSpinner.getValue()).doubleValue();
        return new double[] { left, top, right, bottom };
    }

    /**
     * Margins are in millimetres, ordered left, top, right, bottom. Paper size is in points (1/72
     * inch), so a 612-point wide sheet is 612 / 72 * 25.4 = 215.9 mm. Returns null when the
     * margins leave no area or fall outside currentMaxArea. Needs currentPaper and currentMaxArea
     * set, which update() does before any valid call.
     */
    private MediaPrintableArea marginsToArea(double... margins) {
        double width = (currentPaper.getWidth() / 72d * INCH_TO_MM) - margins[0] - margins[2];
        double height = (currentPaper.getHeight() / 72d * INCH_TO_MM) - margins[1] - margins[3];
        // The left and top margins are checked against the max area's origin, and the right and
        // bottom edges (as floats, the area's own precision) against its far edges. Width and
        // height must be strictly positive and strictly smaller than the max area, so equal to the
        // max area is rejected.
        if ((margins[0] < currentMaxArea.getX(MediaPrintableArea.MM))
            || (margins[1] < currentMaxArea.getY(MediaPrintableArea.MM))
            || (float) (margins[0] + width) > currentMaxArea.getX(MediaPrintableArea.MM) + currentMaxArea.getWidth(MediaPrintableArea.MM)
            || (float) (margins[1] + height) > currentMaxArea.getY(MediaPrintableArea.MM) + currentMaxArea.getHeight(MediaPrintableArea.MM)
            || width <= 0.0d
            || width >= currentMaxArea.getWidth(MediaPrintableArea.MM)
            || height <= 0.0d
            || height >= currentMaxArea.getHeight(MediaPrintableArea.MM)) {
            // the margins lie outside the maximum printable area, return an invalid value.
            return null;
        } else {
            return new MediaPrintableArea(
            	(float) margins[0],
                (float) margins[1],
            	(float) width,
            	(float) height,
                MediaPrintableArea.MM);
        }
    }

    /**
     * Inverse of marginsToArea: the right margin is the paper width minus the area width minus the
     * left margin, and the bottom is worked out the same way from the height and top.
     */
    private double[] areaToMargins(MediaPrintableArea area) {
        // Converts the printable area (in millimetres) into the four margins
        // left, top, right and bottom.
        double left = area.getX(MediaPrintableArea.MM);
        double top = area.getY(MediaPrintableArea.MM);
        double right = (currentPaper.getWidth() / 72d * INCH_TO_MM) - area.getWidth(MediaPrintableArea.MM) - left;
        double bottom = (currentPaper.getHeight() / 72d * INCH_TO_MM) - area.getHeight(MediaPrintableArea.MM) - top;
        return new double[] { left, top, right, bottom };
    }

}
