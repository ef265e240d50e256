/*
 * Lets the user print either all pages or one contiguous range, publishing the choice as a
 * PageRanges attribute through fireAttributeChange, where null stands for all pages. update()
 * reads the attribute set back into the two radio buttons and the two page fields. It first
 * enables them according to whether the printer supports page ranges. Both fields share one
 * InputVerifier that checks the two values together and fires the new range when either field is
 * verified, so edits take effect as focus leaves a field. currentRange holds the range last read
 * in update() and is passed as the old value of every change fired.
 */
package de.lorvivia.clienttoolkit.cdprintdialog;

import de.lorvivia.clienttoolkit.CTMessages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.Paper;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PageRanges;
import javax.swing.ButtonGroup;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * A panel that lets the user select the pages to print.
 * 
 */
class PageRangeChooser extends CDPrintDialog.PrintDialogPanel {

	
	/**
	 * Used only to warn when the attribute set holds more than one range.
	 */
	private static final Logger LOGGER = Logger.getLogger(PageRangeChooser.class.getName());
	
	private final JRadioButton allPagesButton;
    
	private final JRadioButton selectPagesButton;

    private final JTextField firstPageField;

    private final JTextField lastPageField;
    
    private final JLabel lastPageLabel;
    
    /**
     * Null means all pages; set only in update().
     */
    private PageRanges currentRange;

	public PageRangeChooser() {
		setLayout(new MigLayout());
		
		ButtonGroup buttonGroup = new ButtonGroup();
				
        allPagesButton = new JRadioButton(CTMessages.getString("PageRangeChooser.allPagesButtonText"));

        allPagesButton.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent evt) {
                // A null new value removes the page range, which the rest of this panel treats as
                // printing every page.
                fireAttributeChange(currentRange, null);
            }
            
        });
        // All pages is the initial choice, matching a null range.
        allPagesButton.setSelected(true);
        buttonGroup.add(allPagesButton);
		add(allPagesButton, "wrap");
		
        selectPagesButton = new JRadioButton(CTMessages.getString("PageRangeChooser.selectPagesButtonText"));
        selectPagesButton.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent evt) {
                // The range is built from the fields as they currently stand, e.g. "3" and "7"
                // give pages 3 to 7.
                int firstPage = Integer.parseInt(firstPageField.getText());
                int lastPage = Integer.parseInt(lastPageField.getText());
                fireAttributeChange(currentRange, new PageRanges(firstPage, 
                        lastPage));
            }
        });
        buttonGroup.add(selectPagesButton);
		add(selectPagesButton);
		
        // Validates both page fields and publishes a valid range.
		InputVerifier verifier = new InputVerifier() {

            @Override
			public boolean verify(JComponent input) {
            	// Both fields are read whichever one is being verified, so a change to either
            	// publishes the whole range; non-integer text, including an empty field, fails
            	// verification.
            	int firstPage;
                int lastPage;
				try {
					firstPage = Integer.parseInt(firstPageField.getText());
					lastPage = Integer.parseInt(lastPageField.getText());
				} catch (NumberFormatException e) {
					return false;
				}
                // Rejects pages below 1 and reversed ranges such as 5 to 3; a false result keeps
                // focus in the field and fires nothing.
                if (firstPage < 1 || lastPage < 1 || firstPage>lastPage) {
                    return false;
                }
                // Settings are valid, so perform update
                fireAttributeChange(currentRange,
                        new PageRanges(firstPage, lastPage));
                return true;
            }
        };
        
		// The fields can be created after the verifier because its verify method reads them only
		// when it runs.
		firstPageField = new JTextField(4);
        firstPageField.setInputVerifier(verifier);
		add(firstPageField, "height :pref + 4:");
		
        lastPageLabel = new JLabel(CTMessages.getString("PageRangeChooser.lastPageLabelText"));
        add(lastPageLabel);
		
		lastPageField = new JTextField(4);
        lastPageField.setInputVerifier(verifier);

		add(lastPageField, "height :pref + 4:");
	}
	
	
	@Override
	public void update(PrintService printer, PrintRequestAttributeSet attributes,
			Paper paper) {
        // Enable all 5 elements only if the printer supports page ranges.
        boolean enabled = (printer != null)
                && printer.isAttributeCategorySupported(PageRanges.class);
        allPagesButton.setEnabled(enabled);
        selectPagesButton.setEnabled(enabled);
        firstPageField.setEnabled(enabled);
        lastPageField.setEnabled(enabled);
        lastPageLabel.setEnabled(enabled);

        // Adjust user-interface to reflect current range settings. The page
        // fields are disabled when all pages are selected.
        currentRange =
            (PageRanges) attributes.get(PageRanges.class);
        // A null range shows 1 to 1 in disabled fields, overriding the printer-support setting
        // just made.
        if (currentRange == null) {
            allPagesButton.setSelected(true);
            
            firstPageField.setText(String.valueOf(1));
            firstPageField.setEnabled(false);
            lastPageField.setText(String.valueOf(1));
            lastPageField.setEnabled(false);
            lastPageLabel.setEnabled(false);
        } else {
            // getMembers gives each range as a low/high pair; only the first is shown, so ranges
            // 1-3 and 5-8 display as 1 to 3 with a warning.
            int[][] members = currentRange.getMembers();
            if (members.length > 1) {
                LOGGER.warning("multiple page ranges not supported!");
            }
        	selectPagesButton.setSelected(true);            	
            
            firstPageField.setText(String.valueOf(members[0][0]));
            // An explicit range always enables the fields, whatever the printer-support check
            // above decided.
            firstPageField.setEnabled(true);
            lastPageField.setText(String.valueOf(members[0][1]));
            lastPageField.setEnabled(true);
            lastPageLabel.setEnabled(true);
        }
	}

}
