package de.lorvivia.clienttoolkit.cdprintdialog;

import de.lorvivia.clienttoolkit.CDPopupButton;
import de.lorvivia.clienttoolkit.CTMessages;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.Paper;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import net.miginfocom.swing.MigLayout;

/**
 * A panel that allows to choose the media size or the media tray.
 *
 */
class MediaChooser extends CDPrintDialog.PrintDialogPanel {
	
	private static final String BUNDLE_NAME = "de.lorvivia.clienttoolkit.nls.media";

	/**
	 * This is a specialised implementation of CDPopupButton for use by MediaChooser.
	 * Unlike the default CDPopupButton implementation, this class doesn't provide
	 * actual popup menu items until parent gives it a list of available media. This
	 * is because this information is printer-specific and thus may not been known
	 * when this popup is constructed.
	 * @see MediaChooser
	 */
	private class MediaPopupButton extends CDPopupButton {
        private final JLabel textLabel = new JLabel();

		private final JLabel iconLabel = new JLabel();
		
		private List<Media> availableMedia = new ArrayList<>();
		
		private Icon icon;
		
		/**
		 * The icon field is still null while the constructor runs, so this branch has no effect
		 * here. setIcon supplies the icon later.
		 */
		public MediaPopupButton() {
			// set up local state
            if (icon != null) {
                iconLabel.setIcon(icon);
            }
            
            setLayout(new BorderLayout());
			add(textLabel);
			add(iconLabel, BorderLayout.EAST);
           
		}
		
		public void setAvailableMedia(List<Media> mediaList) {
			availableMedia = mediaList;
		}
		
		public void setSelectedMedia(Media media) {
			textLabel.setText(getDisplayName(media));
		}
		
        @Override
        public void setIcon(Icon icon) {
            // Remember the icon and show it in the icon label
            this.icon = icon;
            // setIcon may be called from the superclass constructor before the field initialisers
            // run, and then iconLabel is still null.
            if (iconLabel != null) {
                iconLabel.setIcon(icon);
            }
        }

        /**
         * The superclass enabled state is not changed; only the labels show the state.
         */
        @Override
        public void setEnabled(boolean enabled) {
        	// Delegate to the labels
        	iconLabel.setEnabled(enabled);
        	textLabel.setEnabled(enabled);
        }

		@Override
		protected JPopupMenu createPopup() {
            JPopupMenu popup = new JPopupMenu();
            // Items are built each time the popup opens, so they reflect the latest list. A null
            // entry shows the automatic selection and fires a null media.
            for( final Media media: availableMedia) {
                final Media finalMedia = media;
                JMenuItem item = popup.add(getDisplayName(finalMedia));
                item.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            fireAttributeChange(currentMedia, finalMedia);
                        }
                    });
            }
			return popup;
		}		
	}

	final private ResourceBundle mediaNames = ResourceBundle.getBundle(MediaChooser.BUNDLE_NAME, Locale.getDefault());
	
	private final MediaPopupButton mediaSizePopup;

	private final MediaPopupButton mediaTrayPopup;

    // Tracks the printer last seen to assist in arriving at a list of
    // printer-specific media.
    private PrintService currentPrinter;

    // The currently selected media, updated in update().
	private Media currentMedia;
	
	public MediaChooser() {
		super();
		
		setLayout(new MigLayout());
		
		// two columns: the label first, then the popup
		
		JLabel mediaSizeLabel = new JLabel(CTMessages.getString("MediaChooser.mediaSizeLabelText"));
		add(mediaSizeLabel, "gapright 20");
		mediaSizePopup = new MediaPopupButton();
		add(mediaSizePopup,"grow, push, wrap");
		
		JLabel mediaTrayLabel = new JLabel(CTMessages.getString("MediaChooser.mediaTrayLabelText"));
		add(mediaTrayLabel, "gapright 20");
		mediaTrayPopup = new MediaPopupButton();
		add(mediaTrayPopup,"grow");
	}
	
	@Override
	public void update(PrintService printer, PrintRequestAttributeSet attributes, Paper paper) {
        // We monitor printer changes for printer-specific media list.
        boolean printerChanged = (currentPrinter == null) || ! currentPrinter
                .equals(printer);
        currentPrinter = printer;
        // The lists are rebuilt only on a printer change. Each starts with null for the automatic
        // choice, so size() is always at least 1 and both popups end up enabled.
        if (currentPrinter != null && printerChanged) {
            List<Media> mediaSizeList = new ArrayList<>();
            mediaSizeList.add(null);
            List<Media> mediaTrayList = new ArrayList<>();
            mediaTrayList.add(null);

            // Query the printer for its supported media and split them into
            // sizes and trays.
            if (currentPrinter != null) {
                // The printer may return null when it reports no supported media.
                Media[] supportedMedia = (Media[])currentPrinter.getSupportedAttributeValues(Media.class, null, attributes);
                if (supportedMedia != null) {
                    for( Media media: supportedMedia ) {
                        if (media instanceof MediaSizeName) {
                            mediaSizeList.add(media);
                        }else if(media instanceof MediaTray) {
                            mediaTrayList.add(media);
                        }
                    }
                }
            }
            
            mediaSizePopup.setAvailableMedia(mediaSizeList);
            mediaSizePopup.setEnabled(mediaSizeList.size() > 0);
            mediaTrayPopup.setAvailableMedia(mediaTrayList);
            mediaTrayPopup.setEnabled(mediaTrayList.size() > 0);
        }
        
        // Read the current media and show it in the matching popup; the
        // other popup shows the automatic selection.
        currentMedia = (Media) attributes.get(Media.class);
        if (currentMedia == null) {
            mediaSizePopup.setSelectedMedia(null);
            mediaTrayPopup.setSelectedMedia(null);
        } else if (currentMedia instanceof MediaSizeName) {
            mediaSizePopup.setSelectedMedia(currentMedia);
            mediaTrayPopup.setSelectedMedia(null);
        } else {
        	mediaSizePopup.setSelectedMedia(null);
        	mediaTrayPopup.setSelectedMedia(currentMedia);
        }
	}

    /**
     * Get the localized display name of the media, or the auto selection text for null.
     */
    private String getDisplayName(Media media) {
        if (media == null) {
            return CTMessages.getString("MediaChooser.autoSelectionText");
        }
        try {
            // Bundle keys are the media's toString values. Media with no entry show their raw
            // name.
            return mediaNames.getString(media.toString());
        } catch (MissingResourceException e) {
            return media.toString();
        }
    }
}
