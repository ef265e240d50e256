package de.lorvivia.clienttoolkit.print;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.text.View;

/**
 * The {@link PrintableDocument} provides a JEditorPane wrapper
 * which can be printed to a PrinterJob.
 * 
 * This class handles correctly HTML-PageBreaks resulting by loooooong text to be printed.
 */
public class PrintableDocument implements Printable, Pageable {
	public static final String CONTENTTYPE_HTML = "text/html";
	public static final String CONTENTTYPE_PLAINTEXT = "text/plain";
	
	private final PrinterJob job = PrinterJob.getPrinterJob();
	private JEditorPane editor;
	/**
	 * alreadyPrintedHeight and pageEndY accumulate across the page loop and are never reset, so
	 * allocations are valid for the first computation only.
	 */
	private int alreadyPrintedHeight = 0;
	private int pageEndY = 0;
	/**
	 * -1 marks "not yet computed"; prepareAllocations runs its loop only while this is -1.
	 */
	private int pageCount = -1;
	private double scale = 1;
	private PageFormat format = null;
	private List<Rectangle> pageAllocations;
	private String header = null;
	private String footer = null;
	
	/**
	 * Constructor.
	 */
	public PrintableDocument() {
		editor = new JEditorPane();
	}
	
	/**
	 * Sets the text which shall be printed.
	 * 
	 * @param s Text to be printed
	 * @param append true, if it's appended to existing text
	 */
	public void setText(String s, boolean append) {
		if (append) {
			s = editor.getText() + s;
		}
		editor.setText(s);
	}
	
	/** 
	 * Sets content type to to parse it correctly.
	 * {@link PrintableDocument#CONTENTTYPE_HTML}
	 * {@link PrintableDocument#CONTENTTYPE_PLAINTEXT}
	 * 
	 * @param contentType String Content type 
	 */
	public void setContentType(String contentType) {
		editor.setContentType(contentType);
	}
	
	/**
	 * Sets the header text of a page.
	 * Currently not implemented.
	 *  
	 * @param sHeader String header
	 */
	public void setHeader(String sHeader) {
		header = sHeader;
	}
	
	/**
	 * Sets the footer text of a page.
	 * Currently not implemented.
	 *  
	 * @param sFooter String footer
	 */
	public void setFooter(String sFooter) {
		footer = sFooter;
	}
	
	/**
	 * Prints the EditorText to graphics G, using a java graphics format.
	 * 
	 * NOTE 01:
	 * 	Java calls this method from 0 to n.
	 * 	If pageIndex is below 0 or above pageCount we cancel and return 1
	 * 
	 * @param g	java.awt.Graphics object
	 * @param pF {@link PageFormat} object which specifies the current paging method
	 * @param pageIndex The current pageIndex which shall be printed
	 * @return 0 if the page Exists and could be printed
	 * @throws PrinterException
	 */
	public int print(Graphics g, PageFormat pF, int pageIndex) throws PrinterException {
		// pageCount is the number of pages, so valid indices are 0..pageCount-1. pageIndex ==
		// pageCount passes this check and reaches pageAllocations.get.
		if (pageIndex < 0 || pageIndex > pageCount) {
			return Printable.NO_SUCH_PAGE;
		}
	    
		Graphics2D g2d = (Graphics2D)g;
		g2d.scale(scale, scale);
		// The clip is given in unscaled units because the graphics was scaled just before; with
		// scale 0.5 an imageable width of 400 becomes a 800-unit clip.
		g2d.setClip((int)(pF.getImageableX() / scale), (int)(pF.getImageableY() / scale), 
				(int)(pF.getImageableWidth() / scale), (int)(pF.getImageableHeight() / scale));
		g2d.translate(g2d.getClipBounds().x, g2d.getClipBounds().y);
		
		View v = editor.getUI().getRootView(editor);
	    // Paints only leaf views that fall entirely within this page's vertical window; the
	    // returned value becomes the page status.
	    int iPageExists = traverseViews(v, g2d, pageAllocations.get(pageIndex));
	    
		paintHeaderAndFooter(g2d, new Rectangle((int)pF.getImageableX(), (int)pF.getImageableY(), 
				(int)(pF.getImageableWidth() / scale), (int)(pF.getImageableHeight() / scale)));
	    
	    return iPageExists;
	}
	
	/**
	 * Prepare a list of the allocation boxes.
	 * 
	 * The method computes all allocation boxes and save them in the private list
	 * {@link PrintableDocument#pageAllocations}.
	 */
	private void prepareAllocations(PageFormat pageFormat) {
		// only compute the allocations once
		if (pageCount == -1) {
			// Integer.MAX_VALUE height lets the editor lay out the full text at page width without
			// truncation.
			editor.setSize((int)pageFormat.getImageableWidth(), Integer.MAX_VALUE);
			editor.validate();

			int textHeightInEditor = editor.getPreferredSize().height;
			int textWidthInEditor = editor.getMinimumSize().width;
			if (textWidthInEditor > pageFormat.getImageableWidth()) {
				// Shrinks to fit when the minimum text width exceeds the page; e.g. imageable
				// width 450 and text width 600 gives scale 0.75.
				scale = Math.floor(pageFormat.getImageableWidth()) / Math.ceil(textWidthInEditor);
			}
			int pageExists = Printable.PAGE_EXISTS;
			pageAllocations = new ArrayList<Rectangle>();

			View v = editor.getUI().getRootView(editor);
			
			while (pageExists == Printable.PAGE_EXISTS) {
				// update height for next page
				alreadyPrintedHeight += pageEndY;
				// update the page end position Y
				pageEndY  = (int)(format.getImageableHeight() / scale);
				
				// Shifting the whole document up by alreadyPrintedHeight moves the current page's
				// content into the window 0..imageable height.
				Rectangle alloc = new Rectangle(0,
						-alreadyPrintedHeight, // We start to print a part of our Rectangle
						textWidthInEditor,
						textHeightInEditor);
				// With a null Graphics this only measures, lowering pageEndY to the top of the
				// first leaf that would cross the page bottom so it starts the next page.
				pageExists = traverseViews(v, null, alloc);
				
				if (pageExists == Printable.PAGE_EXISTS) {
					pageAllocations.add(alloc);
				}
			}			
			
			// An empty document yields no allocations and a page count of 0.
			pageCount = pageAllocations.size();
		}
	}
	
	/**
	 * Traverses all views below v, painting the leaves on the current page
	 * or, without a Graphics object, calculating the next page end position Y.
	 * 
	 * @param v The view to be traversed
	 * @param g The graphics to paint on, or null to only calculate
	 * @param allocation The allocation-box for the view v
	 * @return 0 if some content lies on this page or below, 1 otherwise
	 */
	private int traverseViews(View v, Graphics g, Rectangle allocation) {
		int iPageExists = Printable.NO_SUCH_PAGE;
		
		// Branch views recurse into their children; only leaves are tested against the page window
		// and painted.
		if (v.getViewCount() > 0) {
			for (int i=0; i<v.getViewCount(); i++) {
				// get the allocation for the specific child view
				Rectangle childAlloc = (Rectangle)v.getChildAllocation(i, allocation);
				// Sometimes we could have null objects which we have to ignore.
				if (childAlloc != null) {
					// A page exists if any leaf below this view exists on it.
					int subPageExists = traverseViews(v.getView(i), g, childAlloc);
					if (subPageExists == Printable.PAGE_EXISTS) {
						iPageExists = Printable.PAGE_EXISTS;
					}
				}
			}
		} else  {
			Rectangle graphicsClipBounds = new Rectangle(0, 
					0, 
					(int)(format.getImageableWidth() / scale), 
					(int)(format.getImageableHeight() / scale));
			// We only want to paint the v component, until it's started on the
			// current page and if it's not already on a next page.
			if (allocation.y >= graphicsClipBounds.y) {
				iPageExists = Printable.PAGE_EXISTS;
				// We only want to paint the v component, until it's not have painted to his end.
				if ((allocation.y + allocation.height) <= (graphicsClipBounds.y + graphicsClipBounds.height)) {
					// If we got a Graphics g object, we really can paint it
					if (g != null) {
						v.paint(g, allocation);
					}
				} else {
					// We have to reserve some calculation power, so we will only update pageEndY
					if (g == null && allocation.y > 0 && allocation.y < pageEndY) {
						pageEndY = allocation.y;
					}
				} 
			}
		}
		
		return iPageExists;
	}
	
	private void paintHeaderAndFooter(Graphics g, Rectangle allocation) {
        if (header != null && !header.equals("")) {
        	 
        }
        if (footer != null && !footer.equals("")) {
        	
        }
	}
	
	/**
	 * Prepare the job and starts to print
	 * 
	 * @param sJobName Job name which will be displayed in system print popup
	 * @param showPageDialog Do you want the PageFormat dialog or not?
	 * @param showPrinterDialog Do you want to open the PrintDialog or just print it?
	 * @param header Header text
	 * @param footer Footer text
	 * @return true if printing was succesfull
	 */
	public boolean print(String sJobName, boolean showPageDialog, boolean showPrinterDialog, String header, String footer) {
		this.footer = footer;
		this.header = header;
		
		job.setJobName(sJobName);
		// The page format is fixed here before pagination, because allocations depend on the
		// imageable size.
		format = job.defaultPage();
		if (showPageDialog) {
			format = job.pageDialog(format);
		}
		
		// Allocations are computed only on the first call; later calls reuse the earlier page
		// breaks even if the page format changes.
		prepareAllocations(format);

		job.setPageable(this);
		// Cancelling the print dialog returns false without printing.
		if(showPrinterDialog && !job.printDialog()){
			return false;
		}
		try {
			job.print();
			return true;
		} catch (PrinterException e) {
			// A failed print is reported only by the stack trace and a false return.
			e.printStackTrace();
		}
		return false;		
	}
	
	/**
	 * Returns the number of pages to be printed.
	 *
	 * @return the number of pages of this document
	 */
	public int getNumberOfPages() {
		// Returns -1 until print has computed the allocations.
		return pageCount;
	}

	/**
	 * Returns the PageFormat of the page specified by pageIndex.
	 *
	 * @param pageIndex
	 * @return the PageFormat describing the size and orientation
	 * @throws IndexOutOfBoundsException
	 */
	public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
		// Every page uses the same format, whatever the index.
		return format;
	}

	/**
	 * Returns the Printable instance responsible for rendering
	 * the page specified by pageIndex.
	 *
	 * @param pageIndex
	 * @return the Printable that renders the page
	 * @throws IndexOutOfBoundsException
	 */
	public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
		return this;
	}
}
