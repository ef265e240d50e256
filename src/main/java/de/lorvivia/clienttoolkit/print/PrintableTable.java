package de.lorvivia.clienttoolkit.print;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.MessageFormat;
import java.util.EnumMap;
import java.util.Map;

/**
 * Prints a table with a page header of up to three parts: a text at the top left, a text at the
 * top right and a centred headline below them.
 * 
 * The parts are marked with {@link #formatHeaderText(String, HEADER_TYPE)} and joined into one
 * MessageFormat pattern; the page number can be used as {0} in every part. The table itself,
 * including the footer, is printed by the wrapped Printable on the page area left below the
 * header.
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
	private static final char PART_TEXT = '\u001f';
	
	/** Space between the header and the table, in points. */
	private static final int HEADER_GAP = 8;
	
	private static final Font TOP_FONT = new Font(Font.DIALOG, Font.PLAIN, 8);
	private static final Font HEADLINE_FONT = new Font(Font.DIALOG, Font.BOLD, 14);
	
	private final Printable tablePrintable;
	private final MessageFormat headerFormat;
	
	/**
	 * Marks a text as the header part of the given position.
	 * 
	 * @param text Header text, may hold MessageFormat syntax
	 * @param type Position of the text
	 * @return the marked text; the marked parts are concatenated to one header pattern
	 */
	public static String formatHeaderText(String text, HEADER_TYPE type) {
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
		if (start != 0) {
			parts.put(HEADER_TYPE.HEADLINE, start < 0 ? header : header.substring(0, start));
		}
		while (start >= 0) {
			int next = header.indexOf(PART_START, start + 1);
			String part = next < 0 ? header.substring(start + 1) : header.substring(start + 1, next);
			int textStart = part.indexOf(PART_TEXT);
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
	 * @param tablePrintable Printable of the table without header
	 * @param headerFormat Header pattern made of parts from formatHeaderText, or null for none
	 */
	public PrintableTable(Printable tablePrintable, MessageFormat headerFormat) {
		this.tablePrintable = tablePrintable;
		this.headerFormat = headerFormat;
	}
	
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
		Map<HEADER_TYPE, String> parts = parseHeaderText(
				headerFormat == null ? null : headerFormat.format(new Object[] { Integer.valueOf(pageIndex + 1) }));
		String topLeft = parts.get(HEADER_TYPE.TOPLEFT);
		String topRight = parts.get(HEADER_TYPE.TOPRIGHT);
		String headline = parts.get(HEADER_TYPE.HEADLINE);
		
		Graphics2D headerGraphics = (Graphics2D) graphics.create();
		try {
			FontMetrics topMetrics = headerGraphics.getFontMetrics(TOP_FONT);
			FontMetrics headlineMetrics = headerGraphics.getFontMetrics(HEADLINE_FONT);
			boolean hasTop = !isEmpty(topLeft) || !isEmpty(topRight);
			int headerHeight = 0;
			if (hasTop) {
				headerHeight += topMetrics.getHeight();
			}
			if (!isEmpty(headline)) {
				headerHeight += headlineMetrics.getHeight();
			}
			if (headerHeight > 0) {
				headerHeight += HEADER_GAP;
			}
			
			// The table is printed on the imageable area below the header.
			int result = tablePrintable.print(graphics, new TablePageFormat(pageFormat, headerHeight), pageIndex);
			if (result != PAGE_EXISTS || headerHeight == 0) {
				return result;
			}
			
			int width = (int) pageFormat.getImageableWidth();
			headerGraphics.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
			headerGraphics.setColor(Color.BLACK);
			int y = 0;
			if (hasTop) {
				headerGraphics.setFont(TOP_FONT);
				y += topMetrics.getAscent();
				if (!isEmpty(topLeft)) {
					headerGraphics.drawString(topLeft, 0, y);
				}
				if (!isEmpty(topRight)) {
					headerGraphics.drawString(topRight, width - topMetrics.stringWidth(topRight), y);
				}
				y += topMetrics.getDescent() + topMetrics.getLeading();
			}
			if (!isEmpty(headline)) {
				headerGraphics.setFont(HEADLINE_FONT);
				y += headlineMetrics.getAscent();
				headerGraphics.drawString(headline, (width - headlineMetrics.stringWidth(headline)) / 2, y);
			}
			return result;
		} finally {
			headerGraphics.dispose();
		}
	}
	
	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
	
	/**
	 * Page format whose imageable area starts below the header.
	 */
	private static class TablePageFormat extends PageFormat {
		private final PageFormat pageFormat;
		private final int headerHeight;
		
		TablePageFormat(PageFormat pageFormat, int headerHeight) {
			this.pageFormat = pageFormat;
			this.headerHeight = headerHeight;
			setPaper(pageFormat.getPaper());
			setOrientation(pageFormat.getOrientation());
		}
		
		@Override
		public double getImageableX() {
			return pageFormat.getImageableX();
		}
		
		@Override
		public double getImageableY() {
			return pageFormat.getImageableY() + headerHeight;
		}
		
		@Override
		public double getImageableWidth() {
			return pageFormat.getImageableWidth();
		}
		
		@Override
		public double getImageableHeight() {
			return pageFormat.getImageableHeight() - headerHeight;
		}
	}
}
