package de.lorvivia.clienttoolkit.print;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.MessageFormat;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * Prints a table page by page: above the table a header of up to three parts, a text at the top
 * left, a text at the top right and a centred headline, and below it a centred footer.
 * 
 * The header parts are marked with {@link #formatHeaderText(String, HEADER_TYPE)} and joined into
 * one MessageFormat pattern; the page number can be used as {0} in every part and in the footer.
 * Rows and columns are taken as the table shows them. In FIT_WIDTH mode the table is scaled down
 * to the page width; in NORMAL mode the columns go on as many pages as they need, page breaks
 * falling between columns.
 * 
 * The pages are laid out while they are printed, so they have to be asked for in order.
 */
public class PrintableTable implements Printable {
	/**
	 * Position of a header part on the page.
	 */
	public static enum HEADER_TYPE {
		TOPLEFT,
		TOPRIGHT,
		HEADLINE
	}
	
	/**
	 * The markers are control characters, which neither MessageFormat nor a header text uses.
	 */
	private static final char PART_START = '\u001e';
	/**
	 * Inside a part, PART_TEXT separates the position name from the text.
	 */
	private static final char PART_TEXT = '\u001f';
	
	/** Space between the texts and the table, in points. */
	private static final int TEXT_GAP = 8;
	
	private static final Font TOP_FONT = new Font(Font.DIALOG, Font.PLAIN, 8);
	private static final Font HEADLINE_FONT = new Font(Font.DIALOG, Font.BOLD, 14);
	private static final Font FOOTER_FONT = new Font(Font.DIALOG, Font.PLAIN, 10);
	
	private final JTable table;
	private final JTable.PrintMode printMode;
	private final MessageFormat headerFormat;
	private final MessageFormat footerFormat;
	
	/** Index of the page the clip belongs to, -1 before the first. */
	private int last = -1;
	/** First row and view column not yet laid out on a page. */
	private int row = 0;
	private int col = 0;
	/** Part of the table printed on the current page, in table coordinates. */
	private final Rectangle clip = new Rectangle(0, 0, 0, 0);
	
	/**
	 * Marks a text as the header part of the given position.
	 * 
	 * @param text Header text, may hold MessageFormat syntax
	 * @param type Position of the text
	 * @return the marked text; the marked parts are concatenated to one header pattern
	 */
	public static String formatHeaderText(String text, HEADER_TYPE type) {
		// For example, formatHeaderText("Page {0}", TOPRIGHT) gives PART_START + "TOPRIGHT" +
		// PART_TEXT + "Page {0}".
		return PART_START + type.name() + PART_TEXT + text;
	}
	
	/**
	 * Splits a formatted header into its parts. Text in front of the first marker counts as
	 * headline, so an unmarked header is printed as headline.
	 */
	static Map<HEADER_TYPE, String> parseHeaderText(String header) {
		Map<HEADER_TYPE, String> parts = new EnumMap<HEADER_TYPE, String>(HEADER_TYPE.class);
		if (header == null) {
			return parts;
		}
		int start = header.indexOf(PART_START);
		// When start is 0 the header begins with a marker and has no leading headline text.
		if (start != 0) {
			parts.put(HEADER_TYPE.HEADLINE, start < 0 ? header : header.substring(0, start));
		}
		while (start >= 0) {
			int next = header.indexOf(PART_START, start + 1);
			// A part runs up to the next marker or to the end of the header.
			String part = next < 0 ? header.substring(start + 1) : header.substring(start + 1, next);
			int textStart = part.indexOf(PART_TEXT);
			// A part without PART_TEXT is dropped, and an unknown position name makes valueOf
			// throw IllegalArgumentException. A later part of the same type replaces an earlier
			// one, including the leading headline.
			if (textStart >= 0) {
				parts.put(HEADER_TYPE.valueOf(part.substring(0, textStart)), part.substring(textStart + 1));
			}
			start = next;
		}
		return parts;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param table Table to print, as it is laid out on screen
	 * @param printMode FIT_WIDTH or NORMAL
	 * @param headerFormat Header pattern made of parts from formatHeaderText, or null for none
	 * @param footerFormat Footer pattern, or null for none
	 */
	public PrintableTable(JTable table, JTable.PrintMode printMode, MessageFormat headerFormat, MessageFormat footerFormat) {
		this.table = table;
		this.printMode = printMode;
		this.headerFormat = headerFormat;
		this.footerFormat = footerFormat;
	}
	
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
		final int imgWidth = (int) pageFormat.getImageableWidth();
		final int imgHeight = (int) pageFormat.getImageableHeight();
		if (imgWidth <= 0) {
			throw new PrinterException("Width of printable area is too small.");
		}
		
		// pageIndex counts from 0, so {0} reads 1 on the first page.
		Object[] pageNumber = new Object[] { Integer.valueOf(pageIndex + 1) };
		// The whole pattern is formatted before it is split, so {0} is replaced in every part.
		Map<HEADER_TYPE, String> parts = parseHeaderText(headerFormat == null ? null : headerFormat.format(pageNumber));
		String topLeft = parts.get(HEADER_TYPE.TOPLEFT);
		String topRight = parts.get(HEADER_TYPE.TOPRIGHT);
		String headline = parts.get(HEADER_TYPE.HEADLINE);
		String footer = footerFormat == null ? null : footerFormat.format(pageNumber);
		
		FontMetrics topMetrics = graphics.getFontMetrics(TOP_FONT);
		FontMetrics headlineMetrics = graphics.getFontMetrics(HEADLINE_FONT);
		FontMetrics footerMetrics = graphics.getFontMetrics(FOOTER_FONT);
		boolean hasTop = !isEmpty(topLeft) || !isEmpty(topRight);
		int headerSpace = 0;
		if (hasTop) {
			headerSpace += topMetrics.getHeight();
		}
		if (!isEmpty(headline)) {
			headerSpace += headlineMetrics.getHeight();
		}
		if (headerSpace > 0) {
			headerSpace += TEXT_GAP;
		}
		int footerSpace = isEmpty(footer) ? 0 : footerMetrics.getHeight() + TEXT_GAP;
		
		JTableHeader tableHeader = table.getTableHeader();
		int tableHeaderHeight = tableHeader == null ? 0 : tableHeader.getHeight();
		int totalColumnWidth = 0;
		for (int column = 0; column < table.getColumnCount(); column++) {
			totalColumnWidth += getColumnWidth(column);
		}
		
		// Only FIT_WIDTH scales, and only down.
		double scale = 1.0;
		if (printMode == JTable.PrintMode.FIT_WIDTH && totalColumnWidth > imgWidth) {
			// For example, columns 800 wide on a page 400 wide give a scale of 0.5 and a
			// scaledWidth of 800, so the clip stays in table coordinates.
			scale = (double) imgWidth / totalColumnWidth;
		}
		int scaledWidth = (int) (imgWidth / scale);
		// This is the height left for rows, in table coordinates. The table header is printed
		// scaled too, so it is subtracted after dividing by the scale.
		int scaledHeight = (int) ((imgHeight - headerSpace - footerSpace) / scale) - tableHeaderHeight;
		if (scaledHeight <= 0) {
			throw new PrinterException("Height of printable area is too small.");
		}
		
		// The first page is printed even for an empty table.
		while (last < pageIndex) {
			// Rows used up with col back at 0 means the previous page held the last rows and the
			// last columns. Since last is -1 before the first page, that page always exists.
			if (last >= 0 && row >= table.getRowCount() && col == 0) {
				return NO_SUCH_PAGE;
			}
			findNextClip(scaledWidth, scaledHeight, totalColumnWidth);
			last++;
		}
		
		Graphics2D g2 = (Graphics2D) graphics.create();
		try {
			g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
			g2.setColor(Color.BLACK);
			int y = 0;
			if (hasTop) {
				g2.setFont(TOP_FONT);
				y += topMetrics.getAscent();
				if (!isEmpty(topLeft)) {
					g2.drawString(topLeft, 0, y);
				}
				if (!isEmpty(topRight)) {
					g2.drawString(topRight, imgWidth - topMetrics.stringWidth(topRight), y);
				}
				// This moves y down to the bottom of the top line, so the headline goes below it.
				y += topMetrics.getDescent() + topMetrics.getLeading();
			}
			if (!isEmpty(headline)) {
				g2.setFont(HEADLINE_FONT);
				y += headlineMetrics.getAscent();
				g2.drawString(headline, (imgWidth - headlineMetrics.stringWidth(headline)) / 2, y);
			}
			if (!isEmpty(footer)) {
				g2.setFont(FOOTER_FONT);
				// The footer baseline is placed so its descent ends at the bottom of the imageable
				// area.
				g2.drawString(footer, (imgWidth - footerMetrics.stringWidth(footer)) / 2, imgHeight - footerMetrics.getDescent());
			}
			
			// The table starts at headerSpace, which already holds TEXT_GAP, however far y got.
			g2.translate(0, headerSpace);
			g2.scale(scale, scale);
			if (tableHeaderHeight > 0) {
				Graphics2D hg = (Graphics2D) g2.create();
				// The header is shifted like the table body, so only this page's columns show
				// above them.
				hg.translate(-clip.x, 0);
				hg.clip(new Rectangle(clip.x, 0, clip.width, tableHeaderHeight));
				tableHeader.print(hg);
				hg.dispose();
				g2.translate(0, tableHeaderHeight);
			}
			g2.translate(-clip.x, -clip.y);
			g2.clip(clip);
			table.print(g2);
		} finally {
			g2.dispose();
		}
		return PAGE_EXISTS;
	}
	
	private int getColumnWidth(int column) {
		// includeSpacing is true, so the width includes the intercell spacing.
		return table.getCellRect(0, column, true).width;
	}
	
	/**
	 * Moves the clip to the part of the table on the next page: the next columns of the current
	 * rows, or the rows below from the first column on.
	 */
	private void findNextClip(int pageWidth, int pageHeight, int totalColumnWidth) {
		if (col == 0) {
			clip.x = 0;
			// The new clip starts just below the previous one.
			clip.y += clip.height;
			clip.width = 0;
			clip.height = 0;
			// As many rows as fit, and at least one.
			int rowCount = table.getRowCount();
			if (row < rowCount) {
				int rowHeight = table.getRowHeight(row);
				do {
					clip.height += rowHeight;
					if (++row >= rowCount) {
						break;
					}
					rowHeight = table.getRowHeight(row);
				} while (clip.height + rowHeight <= pageHeight);
			}
		}
		if (printMode == JTable.PrintMode.FIT_WIDTH) {
			clip.x = 0;
			// In FIT_WIDTH mode col stays 0, so every page moves on to new rows.
			clip.width = totalColumnWidth;
			return;
		}
		clip.x += clip.width;
		clip.width = 0;
		// As many columns as fit, and at least one.
		int colCount = table.getColumnCount();
		// col is reset to 0 whenever it reaches colCount, so this branch is only taken when the
		// table has fewer columns than col. The clip then stays 0 wide.
		if (col >= colCount) {
			col = 0;
			return;
		}
		int colWidth = getColumnWidth(col);
		do {
			clip.width += colWidth;
			if (++col >= colCount) {
				// After the last column the next page goes down to the following rows.
				col = 0;
				break;
			}
			colWidth = getColumnWidth(col);
		} while (clip.width + colWidth <= pageWidth);
	}
	
	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
