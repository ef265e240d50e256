/*
 * Shows securities loan requests and their return requests as rows of a Swing table, with one row
 * for each loan followed by one row for each of its return requests. Callers feed data through
 * refreshLoanRequest. It wraps each request in an Entry and inserts it at its sorted place with a
 * binary search, or refreshes the row already there, firing the matching table event. The same
 * ordered entries list backs cell values, the colour and font styles for each state, the offer
 * countdown that refreshOffers recomputes, and the one-level grouping in which a loan row heads
 * the return rows after it. Every method that finds a group walks this list, so the list must stay
 * sorted by Entry's ordering.
 */
package de.lorvivia.xtpclient;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.toolkit.NaturalOrderComparator;
import de.lorvivia.xtpclient.groupingtable.GroupingListSelectionModel;
import de.lorvivia.xtpclient.groupingtable.GroupingTableModel;
import de.lorvivia.xtpclient.loans.LoanRequest;
import de.lorvivia.xtpclient.loans.ReturnRequest;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.table.CellStyleDescriptor;
import de.lorvivia.xtpclient.table.ColumnDef;
import de.lorvivia.xtpclient.table.XTPTableModel;

import java.awt.Color;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.ListSelectionModel;

public class LoansModel extends XTPTableModel implements GroupingTableModel {

	public static final String LOANS_STYLE_ID = "loans";

	/**
	 * Column positions; each equals the index of its definition in COLUMN_DEFS, and getValueAt and
	 * the style methods switch on them, so reordering either side means changing both.
	 */
	public static final int IX_REQUESTED = 0;
	public static final int IX_ACCOUNT = 1;
	public static final int IX_INSTRUMENT = 2;
	public static final int IX_SIZE = 3;
	public static final int IX_PRICE = 4;
	public static final int IX_LOAN_START = 5;
	public static final int IX_LOAN_END = 6;
	public static final int IX_LENDER = 7;
	public static final int IX_CUSTODIAN = 8;
	public static final int IX_CUSTODIAN_COUNTRY = 9;
	public static final int IX_RATE = 10;
	public static final int IX_FLAT_FEE = 11;
	public static final int IX_EXPIRY = 12;
	public static final int IX_STATUS = 13;

    private static final ColumnDef<?>[] COLUMN_DEFS = {
        new ColumnDef<String>(
                "requested", "LoansModel.requestedColumnName",
                "LoansModel.requestedColumnDescription", String.class),
        new ColumnDef<String>(
                "account", "LoansModel.accountColumnName",
                "LoansModel.accountColumnDescription", String.class,
                null, ColumnDef.FLAGS_ACCOUNT),
        new ColumnDef<String>("instrument",
                "LoansModel.instrumentColumnName",
                "LoansModel.instrumentColumnDescription", String.class),
        new ColumnDef<String>(
                "size", "LoansModel.sizeColumnName",
                "LoansModel.sizeColumnDescription", String.class,
                null, ColumnDef.FLAGS_SIZE),
        new ColumnDef<String>(
                "price","LoansModel.priceColumnName",
                "LoansModel.priceColumnDescription", String.class,
                null, ColumnDef.FLAGS_PRICE),
        new ColumnDef<String>(
                "loanStart", "LoansModel.loanStartColumnName",
                "LoansModel.loanStartColumnDescription", String.class),
        new ColumnDef<String>(
                "loanEnd", "LoansModel.loanEndColumnName",
                "LoansModel.loanEndColumnDescription", String.class),
        new ColumnDef<String>(
                "lender", "LoansModel.lenderColumnName",
                "LoansModel.lenderColumnDescription", String.class),
        new ColumnDef<String>(
                "custodian", "LoansModel.custodianColumnName",
                "LoansModel.custodianColumnDescription", String.class),
        new ColumnDef<String>(
                "custodianCountry", "LoansModel.custodianCountryColumnName",
                "LoansModel.custodianCountryColumnDescription", String.class),
        new ColumnDef<String>("rate",
                "LoansModel.rateColumnName",
                "LoansModel.rateColumnDescription", String.class,
                null, ColumnDef.FLAGS_PRICE),
        new ColumnDef<String>(
                "minFee", "LoansModel.minFeeColumnName",
                "LoansModel.minFeeColumnDescription", String.class,
                null, ColumnDef.FLAGS_PRICE),
        new ColumnDef<String>(
                "expiry", "LoansModel.expiryColumnName",
                "LoansModel.expiryColumnDescription", String.class),
        new ColumnDef<String>(
                "status", "LoansModel.statusColumnName",
                "LoansModel.statusColumnDescription", String.class),
    };

	/**
	 * These are positions in SPECIAL_LOANS_STYLE_DESCRIPTORS, in the same order, and are passed to
	 * getSpecialCellStyleIndex; a new descriptor needs a constant matching its array position.
	 */
	public static final int STYLE_OPEN = 0;
	public static final int STYLE_CLOSED = 1;
	public static final int STYLE_LOAN_REQUESTED = 2;
	public static final int STYLE_LOAN_OFFERED = 3;
	public static final int STYLE_LOAN_OFFERED_DIFFERS = 4;
	public static final int STYLE_LOAN_CANCELED = 5;
	public static final int STYLE_LOAN_ACCEPTED = 6;
	public static final int STYLE_LOAN_REJECTED = 7;
	public static final int STYLE_LOAN_COMPLETE = 8;
	public static final int STYLE_RETURN_REQUESTED = 9;
	public static final int STYLE_RETURN_OFFERED = 10;
	public static final int STYLE_RETURN_OFFERED_DIFFERS = 11;
	public static final int STYLE_RETURN_CANCELED = 12;
	public static final int STYLE_RETURN_ACCEPTED = 13;
	public static final int STYLE_RETURN_REJECTED = 14;
	public static final int STYLE_RETURN_COMPLETE = 15;

	public static class LoansStyleDescriptor extends StyleDescriptor {

		/**
		 * Offered, differing and rejected styles extend the bold descriptor, and getCellFontStyle
		 * reuses the foreground index, so those cells can render bold. The differing styles
		 * default to blue and the rejected ones to red, while open rows default to the skin's
		 * green list background.
		 */
		final static CellStyleDescriptor[] SPECIAL_LOANS_STYLE_DESCRIPTORS = {
	            new CellStyleDescriptor(
	                    "open", "LoansModel.openCellStyleName",
	                    2) {
	            	@Override
	            	protected Color getThemeBackground(Style style, int styleID) {
	            		return CellStyleDescriptor.getThemeBackground(style.getDescriptor().getID(),
	            				getID(), XTPSkin.getInstance().getGreenListBackground());
	            	}
	            },
	            new CellStyleDescriptor(
	                    "closed",
	                    "LoansModel.closedCellStyleName",
	                    2),
	            new CellStyleDescriptor(
	                    "loanRequested", "LoansModel.loanRequestedCellStyleName",
	                    5),
	            new CellStyleDescriptor.BoldCellStyleDescriptor(
	                    "loanOffered", "LoansModel.loanOfferedCellStyleName",
	                    5),
	            new CellStyleDescriptor.BoldCellStyleDescriptor(
	                    "loanOfferedDiffers", "LoansModel.loanOfferedDiffersCellStyleName",
	                    5) {
	            	@Override
	            	protected Color getThemeForeground(Style style, int styleID) {
	            		return CellStyleDescriptor.getThemeForeground(style.getDescriptor().getID(),
	            				getID(), Color.BLUE);
	            	}
	            },
	            new CellStyleDescriptor(
	                    "loanCanceled", "LoansModel.loanCanceledCellStyleName",
	                    5),
	            new CellStyleDescriptor(
	                    "loanAccepted", "LoansModel.loanAcceptedCellStyleName",
	                    5),
	            new CellStyleDescriptor.BoldCellStyleDescriptor(
	                    "loanRejected", "LoansModel.loanRejectedCellStyleName",
	                    5) {
	            	@Override
	            	protected Color getThemeForeground(Style style, int styleID) {
	            		return CellStyleDescriptor.getThemeForeground(style.getDescriptor().getID(),
	            				getID(), Color.RED);
	            	}
	            },
	            new CellStyleDescriptor(
	                    "loanComplete", "LoansModel.loanCompleteCellStyleName",
	                    5),
	            new CellStyleDescriptor(
	                    "returnRequested", "LoansModel.returnRequestedCellStyleName",
	                    5),
	            new CellStyleDescriptor.BoldCellStyleDescriptor(
	                    "returnOffered", "LoansModel.returnOfferedCellStyleName",
	                    5),
	            new CellStyleDescriptor.BoldCellStyleDescriptor(
	                    "returnOfferedDiffers", "LoansModel.returnOfferedDiffersCellStyleName",
	                    5) {
	            	@Override
	            	protected Color getThemeForeground(Style style, int styleID) {
	            		return CellStyleDescriptor.getThemeForeground(style.getDescriptor().getID(),
	            				getID(), Color.BLUE);
	            	}
	            },
	            new CellStyleDescriptor(
	                    "returnCanceled", "LoansModel.returnCanceledCellStyleName",
	                    5),
	            new CellStyleDescriptor(
	                    "returnAccepted", "LoansModel.returnAcceptedCellStyleName",
	                    5),
	            new CellStyleDescriptor.BoldCellStyleDescriptor(
	                    "returnRejected", "LoansModel.returnRejectedCellStyleName",
	                    5) {
	            	@Override
	            	protected Color getThemeForeground(Style style, int styleID) {
	            		return CellStyleDescriptor.getThemeForeground(style.getDescriptor().getID(),
	            				getID(), Color.RED);
	            	}
	            },
	            new CellStyleDescriptor(
	                    "returnComplete", "LoansModel.returnCompleteCellStyleName",
	                    5),

		};

		public LoansStyleDescriptor() {
			super(LOANS_STYLE_ID,
					StandardStyleDescriptor.standardStandardCellStyleDescriptors,
					SPECIAL_LOANS_STYLE_DESCRIPTORS,
					COLUMN_DEFS);
		}
	}

	/**
	 * Shared by every instance; all style index lookups in this model go through this one
	 * descriptor.
	 */
	public static final StyleDescriptor STYLE_DESCRIPTOR = new LoansStyleDescriptor();


	/**
	 * One table row: a loan by itself when returnRequest is null, otherwise one return request of
	 * that loan; refreshLoanRequest sets loanRequest for both kinds.
	 */
	private static class Entry implements Comparable<Entry> {

		public final LoanRequest loanRequest;
		public final ReturnRequest returnRequest;
		/**
		 * Seconds until the current offer expires, or -1 when there is no countdown to show; only
		 * updateTimeout changes it.
		 */
		public long timeout = -1;

		public Entry(LoanRequest loanRequest, ReturnRequest returnRequest) {
			super();
			this.loanRequest = loanRequest;
			this.returnRequest = returnRequest;
		}

		/**
		 * Return rows yield the return request's order, loan rows the loan's own order.
		 */
		public Order getOrder() {
			if (returnRequest != null) {
				return returnRequest.order;
			} else {
				return loanRequest.order;
			}
		}
		public boolean isLoan() {
			return returnRequest == null;
		}

		public boolean isReturnRequest() {
			return returnRequest != null;
		}

		public LoanRequest.State getState() {
			return returnRequest != null ? returnRequest.getState() : loanRequest.getState();
		}

		/**
		 * Only states the request reports as acceptable get a countdown; all other states keep
		 * timeout at -1.
		 */
		public boolean hasTimeout() {
			return getState().isAcceptable();
		}
		/**
		 * Recomputes timeout from the offer's validity date and reports whether it changed, so
		 * callers fire a row update only when needed. Integer division truncates toward zero: with
		 * 90,400 ms left timeout becomes 90; with 500 ms already past it is still 0; from 1,000 ms
		 * past it is -1, and -2,500 ms gives -2, which the clamp raises to -1.
		 */
		public boolean updateTimeout() {
			long oldTimeout = timeout;
			if (!hasTimeout()) {
				timeout = -1;
			} else {
				Date offerValidUntil = returnRequest != null
						? returnRequest.offerValidUntil
						: loanRequest.offerValidUntil;
				if (offerValidUntil == null) {
					timeout = -1;
				} else {
					long secondsLeft = (offerValidUntil.getTime() - System.currentTimeMillis()) / 1000;
					timeout = Math.max(-1, secondsLeft);
				}
			}
			return timeout != oldTimeout;
		}

		public long getTimeout() {
			return timeout;
		}

		/**
		 * Agrees with equals, which compares both requests by identity, so identical references
		 * always hash alike.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ (loanRequest == null ? 0 : loanRequest.hashCode());
			result = prime * result
					+ (returnRequest == null ? 0 : returnRequest.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			final Entry other = (Entry) obj;
			return loanRequest == other.loanRequest && returnRequest == other.returnRequest;
		}

		/**
		 * Keeps each loan's rows together. For the same loan, the loan row comes first and its
		 * return rows follow by return id in descending natural order. Rows of different loans are
		 * ordered by loan id, also descending. For example loan id 10 sorts before 9, and return
		 * ids 2 and 1 of one loan follow it as 2 then 1. The binary search in insertOrUpdate and
		 * all group walks depend on this order.
		 */
		@Override
		public int compareTo(Entry o) {
			if (loanRequest == o.loanRequest) {
				if (returnRequest == o.returnRequest) {
					return 0;
				} else if (returnRequest == null) {
					return -1;
				} else if (o.returnRequest == null) {
					return 1;
				} else {
					return -NaturalOrderComparator.compareStrings(returnRequest.id, o.returnRequest.id);
				}
			} else {
				return -NaturalOrderComparator.compareStrings(loanRequest.id, o.loanRequest.id);
			}
		}

		@Override
		public String toString() {
			return "{" + loanRequest + "," + returnRequest + "}";
		}
	}

	/**
	 * Kept sorted by Entry.compareTo; a table row index is the index into this list.
	 */
	private final List<Entry> entries = new ArrayList<Entry>();

	public LoansModel(XTPEnvironment environment) {
		super(COLUMN_DEFS);
	}

	/**
	 * Walks upward from line past return rows to the loan row heading its group. A loan row
	 * returns line unchanged, and the walk stops at row 0 without checking it.
	 */
	public int findLevel0(int line, Object toggle) {
		while (line > 0) {
			if (!entries.get(line).isLoan()) {
				line--;
			} else {
				break;
			}
		}
		return line;
	}

	public int findLastLevel(int line, Object invalidate) {
		line++;
		while (line <= entries.size()-1) {
			if (!entries.get(line).isLoan()) {
				line++;
			} else {
				break;
			}
		}
		// line is index of next item with level 0 or end of table
		return line > entries.size()-1 ? entries.size()-1 : line-1;
	}

	/**
	 * When rows are inserted inside the selected range or just after it, the selection shrinks to
	 * its first row. The bounds are read before the super call adjusts them. With rows 2 to 4
	 * selected and index 3, 4 or 5, only row 2 stays selected; with index 2 or 6 the range is left
	 * as the super call adjusted it. An empty selection returns early.
	 */
	public ListSelectionModel createSelectionModel(GeneralTable table) {
		return new GroupingListSelectionModel(table) {
			@Override
			public void insertIndexInterval(int index, int length, boolean before) {
				int minSelect = getMinSelectionIndex();
				int maxSelect = getMaxSelectionIndex();
				super.insertIndexInterval(index, length, before);
				if (minSelect == -1 || maxSelect == -1) {
					return;
				}
				if (index > minSelect && index <= maxSelect+1) {
					setSelectionInterval(minSelect, minSelect);
				}
			}
		};
	}

	/**
	 * Scans by identity; because a loan's own row sorts ahead of its return rows, the first match
	 * is the loan row. Returns -1 when the request has no row.
	 */
	public int getLoanRequestIx(LoanRequest loanRequest) {
		for (int ix=0; ix<entries.size(); ix++) {
			if (entries.get(ix).loanRequest == loanRequest) {
				return ix;
			}
		}
		return -1;
	}

	/**
	 * For a return row this is the loan that the return belongs to.
	 */
	public LoanRequest getLoanRequestAt(int row) {
		return entries.get(row).loanRequest;
	}

	public Order getOrderAt(int row) {
		return entries.get(row).getOrder();
	}

	/**
	 * @return true if there are pending offers
	 */
	public boolean refreshOffers() {
		// A row counts as pending when its timeout is 0 or more after the update, even if the
		// value did not change.
		boolean foundOne = false;
		for (int c=0; c<entries.size(); c++) {
			Entry entry = entries.get(c);
			if (entry.updateTimeout()) {
				fireTableRowsUpdated(c, c);
			}
			if (entry.getTimeout() >= 0) {
				foundOne = true;
			}
		}
		return foundOne;
	}

	@Override
	public int getCellBackgroundStyle(int row, int column) {
		// Return rows get their loan's background, since getLoanRequestAt yields the loan for them
		// too; the loan counts as open while getOpenSize is above 0.
		LoanRequest loanRequest = getLoanRequestAt(row);
		if (loanRequest != null) {
			if (loanRequest.getOpenSize() > 0) {
				return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_OPEN);
			} else {
				return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_CLOSED);
			}
		}
		return getCellBackgroundStyle(row, column);
	}

	@Override
	public int getCellForegroundStyle(int row, int column) {
		// Return rows are styled by the return request's state, loan rows by the loan's state. In
		// the offered and rejected states, the differing style goes only to the size column and
		// the date column an offer can alter, and only when the offer changed that value. That
		// date column is loan end for returns and loan start for loans. Other cells in those
		// states get the plain offered or rejected style, and states without a case fall back to
		// the column's own style.
		Entry entry = entries.get(row);
		if (entry.returnRequest != null) {
			LoanRequest.State state = entry.returnRequest.getState();
			switch (state) {
			case CANCELED:
				return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_RETURN_CANCELED);
			case REQUEST_SENT:
				return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_RETURN_REQUESTED);
			case OFFERED:
			case REJECTED:
				switch (column) {
				case IX_SIZE:
					if (entry.returnRequest.isReturnSizeChangedByOffer()) {
						return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_RETURN_OFFERED_DIFFERS);
					}
					break;
				case IX_LOAN_END:
					if (entry.returnRequest.isReturnDateChangedByOffer()) {
						return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_RETURN_OFFERED_DIFFERS);
					}
					break;
				}
				return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(state == LoanRequest.State.REJECTED ? STYLE_RETURN_REJECTED : STYLE_RETURN_OFFERED);
			case ACCEPT_SENT:
				return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_RETURN_ACCEPTED);
			case PENDING:
			case SETTLED:
				return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_RETURN_COMPLETE);
			default:
				// NOP
			}
		} else if (entry.loanRequest != null) {
			LoanRequest.State state = entry.loanRequest.getState();
			switch (state) {
			case CANCELED:
				return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_LOAN_CANCELED);
			case REQUEST_SENT:
				return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_LOAN_REQUESTED);
			case OFFERED:
			case REJECTED:
				switch (column) {
				case IX_SIZE:
					if (entry.loanRequest.isLoanSizeChangedByOffer()) {
						return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_LOAN_OFFERED_DIFFERS);
					}
					break;
				case IX_LOAN_START:
					if (entry.loanRequest.isLoanStartDateChangedByOffer()) {
						return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_LOAN_OFFERED_DIFFERS);
					}
					break;
				}
				return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(state == LoanRequest.State.REJECTED ? STYLE_LOAN_REJECTED : STYLE_LOAN_OFFERED);
			case ACCEPT_SENT:
				return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_LOAN_ACCEPTED);
			case PENDING:
			case SETTLED:
				return STYLE_DESCRIPTOR.getSpecialCellStyleIndex(STYLE_LOAN_COMPLETE);
			default:
				// NOP
			}
		}
		return getCellStyle(row, column);
	}

	@Override
	public int getCellFontStyle(int row, int column) {
		return getCellForegroundStyle(row, column); // allow bold fonts for changed loaned offered
	}

	@Override
	public int getCellStyle(int row, int column) {
		return STYLE_DESCRIPTOR.getColumnCellStyleIndex(column);
	}

	/**
	 * Locates the row with binarySearch, which needs entries sorted by compareTo. On a match it
	 * refreshes the stored entry's timeout, fires a row update even if nothing changed so the
	 * request objects' new state is repainted, and returns false; the new Entry is not used.
	 * Otherwise binarySearch yields minus the insertion point minus one: -3 means insert at 2, and
	 * the method returns true.
	 */
	private boolean insertOrUpdate(Entry entry) {
		int ix = Collections.binarySearch(entries, entry);
		if (ix >= 0) {
			// update
			entries.get(ix).updateTimeout();
			fireTableRowsUpdated(ix, ix);
			return false;
		} else {
			// insert
			entry.updateTimeout();
			int insertionPoint = -ix-1;
			entries.add(insertionPoint, entry);
			fireTableRowsInserted(insertionPoint, insertionPoint);
			return true;
		}
	}

	/**
	 * Adds or refreshes the loan's own row first, then one row per return request in its list; it
	 * only adds or refreshes rows and removes none.
	 */
	public void refreshLoanRequest(LoanRequest loanRequest) {
		insertOrUpdate(new Entry(loanRequest, null));
		for (ReturnRequest returnRequest : loanRequest.returnRequests) {
			insertOrUpdate(new Entry(loanRequest, returnRequest));
		}
	}

	public void removeAll() {
		int oldSize = entries.size();
		// Fires no event on an empty list, where the range 0 to oldSize-1 would be empty.
		if (oldSize != 0) {
			entries.clear();
			fireTableRowsDeleted(0, oldSize-1);
		}
	}

	@Override
	public int getRowCount() {
		return entries.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Return rows fill only the requested date, size, loan end, expiry and status columns; the
		// other columns yield null for them.
		Entry entry = entries.get(rowIndex);
		LoanRequest loanRequest = entry.loanRequest;
		switch (columnIndex) {
		case IX_REQUESTED:
			if (entry.isReturnRequest()) {
				return Util.formatDateCompact(entry.returnRequest.requestDate);
			} else {
				return Util.formatDateCompact(loanRequest.requestDate);
			}
		case IX_ACCOUNT:
			if (entry.isReturnRequest()) {
				return null;
			} else {
				return loanRequest.account;
			}
		case IX_INSTRUMENT:
			if (entry.isReturnRequest()) {
				return null;
			} else {
				return loanRequest.instrumentID;
			}
		case IX_SIZE:
			if (entry.isReturnRequest()) {
				// Return size is shown negated, so a return of 100 reads -100.
				return -entry.returnRequest.getReturnSize();
			} else {
				return loanRequest.getLoanSize();
			}
		case IX_PRICE:
			if (entry.isReturnRequest()) {
				return null;
			} else {
				return loanRequest.offerPrice;
			}
		case IX_LOAN_START:
			if (entry.isReturnRequest()) {
				return null;
			} else if (loanRequest.offerStartDate != null) {
				return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(loanRequest.offerStartDate);
			} else if (loanRequest.requestLoanStartDate != null) {
				return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(loanRequest.requestLoanStartDate);
			} else {
				return "";
			}
		case IX_LOAN_END:
			if (entry.isReturnRequest()) {
				Date returnDate = entry.returnRequest.getReturnDate();
				if (returnDate != null) {
					return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(returnDate);
				} else {
					return "";
				}
			} else if (loanRequest.requestLoanReturnDate != null) {
				return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(loanRequest.requestLoanReturnDate);
			} else {
				return "";
			}
		case IX_LENDER:
			if (entry.isReturnRequest()) {
				return null;
			} else {
				return loanRequest.lender.getName();
			}
		case IX_CUSTODIAN:
			if (entry.isReturnRequest()) {
				return null;
			} else {
				return loanRequest.getCustodianNameOrID();
			}
		case IX_CUSTODIAN_COUNTRY:
			if (entry.isReturnRequest()) {
				return null;
			} else {
				return loanRequest.getCustodianCountry();
			}
		case IX_RATE:
			if (entry.isReturnRequest()) {
				return null;
			} else {
				return loanRequest.offerInterestRate;
			}
		case IX_FLAT_FEE:
			if (entry.isReturnRequest()) {
				return null;
			} else {
				return loanRequest.offerMinimumFee;
			}
		case IX_EXPIRY:
			// Seconds left as of the entry's last updateTimeout call; -1 leaves the cell empty.
			long timeout = entry.getTimeout();
			if (timeout >= 0) {
				return MessageFormat.format(
						Messages.getString("LoansModel.timeoutFormat"),
						new Object[]{Long.toString(timeout)});
			} else {
				return null;
			}
		case IX_STATUS:
			if (entry.isReturnRequest()) {
				return entry.returnRequest.getStateText();
			} else {
				return loanRequest.getStateText();
			}
		default:
			return null;
		}
	}

	// grouping table model implementation

	@Override
	public int getGroupLevels() {
		// Loan rows head the groups and the return rows after them are the members.
		return 1;
	}

	@Override
	public int getGroupMemberIndex(int groupLevel, int rowModelIndex) {
		// Counts the steps back to the group's loan row: in rows loan, return, return the last row
		// gets 2 and the loan row gets 0. The walk expects a loan row before every return row.
		int index = 0;
		while (!entries.get(rowModelIndex).isLoan()) {
			rowModelIndex--;
			index++;
		}
		return index;
	}

	@Override
	public int getGroupSubMemberCount(int groupLevel, int rowModelIndex) {
		// Counts the return rows directly after a loan row, stopping at the next loan or the end;
		// a return row itself gets 0.
		Entry entry = entries.get(rowModelIndex);
		if (entry.isReturnRequest()) {
			return 0;
		}
		int childCount = 0;
		rowModelIndex++;
		while (rowModelIndex < entries.size()) {
			if (entries.get(rowModelIndex).isReturnRequest()) {
				rowModelIndex++;
				childCount++;
			} else {
				break;
			}
		}
		return childCount;
	}

	@Override
	public void setGroupSubMemberCount(int groupLevel, int rowModelIndex, int childCount) {
	}

	@Override
	public void toggleGroupExpanded(int groupLevel, int rowModelIndex) {
	}

	@Override
	public boolean isGrouped(int groupLevel, int rowModelIndex) {
		return false;
	}

	@Override
	public boolean isRelated(int groupLevel, int rowModelIndex1, int rowModelIndex2) {
		return false;
	}

	public void dispose() {
	}
}
