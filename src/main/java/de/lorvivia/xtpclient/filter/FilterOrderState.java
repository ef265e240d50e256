/*
 * Keeps eight on/off switches that decide which orders pass: six for the order's simplified status
 * and two for whether the order has executions. filterOrder checks an order against both groups,
 * and the text methods turn the same switches into a short code, an HTML summary and a set of
 * "Unterminated"/"Terminated" keys. Each setter fires a change event, and setFilter holds the
 * events back so that a batch of changes is announced as one kind of change when it ends. The
 * inner editor panel shows one checkbox per switch and listens to the filter, so that filter and
 * checkboxes stay in step both ways.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.orders.Order;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class FilterOrderState extends AbstractFilter implements OrderFilterer {
	/**
	 * The constant order sets the order of the letters in getFilterText and of the list items in
	 * getFilterLongText. Only WITH_EXECUTIONS and WITHOUT_EXECUTIONS are execution flags; the
	 * other six are order states.
	 */
	private static enum AcceptedOrders {
		CREATED {
			@Override
			public String getShortText() {
				return "S";
			}
			@Override
			public String getLongText() {
				return Messages.getString("FilterOrderState.createdCheckBoxText");
			}
			@Override
			public boolean isAccepted(FilterOrderState filter) {
				return filter.isCreatedAccepted();
			}
			@Override
			public boolean isExecutionFlag() {
				return false;
			}
		},
		INACTIVE {
			@Override
			public String getShortText() {
				return "I";
			}
			@Override
			public String getLongText() {
				return Messages.getString("FilterOrderState.inactiveCheckBoxText");
			}
			@Override
			public boolean isAccepted(FilterOrderState filter) {
				return filter.isInactiveAccepted();
			}
			@Override
			public boolean isExecutionFlag() {
				return false;
			}
		},		
		ACTIVE {
			@Override
			public String getShortText() {
				return "A";
			}
			@Override
			public String getLongText() {
				return Messages.getString("FilterOrderState.activeCheckBoxText");
			}
			@Override
			public boolean isAccepted(FilterOrderState filter) {
				return filter.isActiveAccepted();
			}
			@Override
			public boolean isExecutionFlag() {
				return false;
			}
		},
		FILLED {
			@Override
			public String getShortText() {
				return "F";
			}
			@Override
			public String getLongText() {
				return Messages.getString("FilterOrderState.filledCheckBoxText");
			}
			@Override
			public boolean isAccepted(FilterOrderState filter) {
				return filter.isFilledAccepted();
			}
			@Override
			public boolean isExecutionFlag() {
				return false;
			}
		},
		CANCELED {
			@Override
			public String getShortText() {
				return "C";
			}
			@Override
			public String getLongText() {
				return Messages.getString("FilterOrderState.canceledCheckBoxText");
			}
			@Override
			public boolean isAccepted(FilterOrderState filter) {
				return filter.isCanceledAccepted();
			}
			@Override
			public boolean isExecutionFlag() {
				return false;
			}
		},
		UNKNOWN {
			@Override
			public String getShortText() {
				return "U";
			}
			@Override
			public String getLongText() {
				return Messages.getString("FilterOrderState.unknownCheckBoxText");
			}
			@Override
			public boolean isAccepted(FilterOrderState filter) {
				return filter.isUnknownAccepted();
			}
			@Override
			public boolean isExecutionFlag() {
				return false;
			}
		},
		WITH_EXECUTIONS {
			@Override
			public String getShortText() {
				return "E";
			}
			@Override
			public String getLongText() {
				return Messages.getString("FilterOrderState.executionsCheckBoxText");
			}
			@Override
			public boolean isAccepted(FilterOrderState filter) {
				return filter.isWithExecutionsAccepted();
			}
			@Override
			public boolean isExecutionFlag() {
				return true;
			}
		},
		WITHOUT_EXECUTIONS {
			@Override
			public String getShortText() {
				return "N";
			}
			@Override
			public String getLongText() {
				return Messages.getString("FilterOrderState.noExecutionsCheckBoxText");
			}
			@Override
			public boolean isAccepted(FilterOrderState filter) {
				return filter.isWithoutExecutionsAccepted();
			}
			@Override
			public boolean isExecutionFlag() {
				return true;
			}
		};

		/**
		 * Reads the switch that belongs to this constant from the given filter, so loops over
		 * values() can count or list switches without naming each getter.
		 */
		public abstract boolean isAccepted(FilterOrderState filter);
		public abstract boolean isExecutionFlag();
		public abstract String getShortText();
		public abstract String getLongText();
		
		/**
		 * Counts the constants that are not execution flags, which gives 6 here. getFilterLongText
		 * compares against it to tell "every state accepted" apart from a partial list.
		 */
		public static final int ORDER_STATE_COUNT;
		static {
			int stateCount = 0;
			for (AcceptedOrders orderState: values()) {
				if (!orderState.isExecutionFlag())
					stateCount++;
			}
			
			ORDER_STATE_COUNT = stateCount;
		}
	}
	
	@SuppressWarnings("serial")
	class FilterOrderStateEditor extends JPanel implements FilterListener, ActionListener {
		public FilterOrderStateEditor() {
			initComponents();
		}
		
		/**
		 * The panel listens to the filter only while it is displayed, and it resyncs when shown,
		 * so changes made while hidden still appear.
		 */
		@Override
		public void addNotify() {
			super.addNotify();
			addFilterListener(this);
			update();
		}

		@Override
		public void removeNotify() {
			super.removeNotify();
			removeFilterListener(this);
		}

		/**
		 * Sends all eight checkbox values through a single setFilter call, so one click produces a
		 * single held change event rather than one per setter.
		 */
		public void actionPerformed(ActionEvent e) {
			// Set while update copies filter values into the checkboxes, so those changes are not
			// written back to the filter.
			if (guiNoNotify) return;
			setFilter(allowCreatedCheck.isSelected(),
					  allowInactiveCheck.isSelected(),
					  allowActiveCheck.isSelected(),
					  allowFilledCheck.isSelected(),
					  allowCanceledCheck.isSelected(),
					  allowUnknownCheck.isSelected(),
					  executionsAcceptedCheck.isSelected(),
					  executionlessAcceptedCheck.isSelected());
		}
		
		private JCheckBox   allowCreatedCheck;
		private JCheckBox   allowInactiveCheck;
		private JCheckBox   allowActiveCheck;
		private JCheckBox   allowFilledCheck;
		private JCheckBox   allowCanceledCheck;
		private JCheckBox   allowUnknownCheck;
		private JCheckBox   executionsAcceptedCheck;
		private JCheckBox   executionlessAcceptedCheck;
		private JSeparator  jSeparator1 = new JSeparator();		
		
		@SuppressWarnings("deprecation")
		private void initComponents() {
			// With "flowy" each component goes below the previous one, and with "hidemode 3"
			// hidden checkboxes take up no space.
			this.setLayout(new MigLayout("flowy,hidemode 3", "", "top"));

			allowCreatedCheck = new JCheckBox(AcceptedOrders.CREATED.getLongText());
			allowCreatedCheck.addActionListener(this);
			// State checkboxes of a group the filter does not allow are hidden, because their
			// setters would force them to false anyway.
			allowCreatedCheck.setVisible(unterminatedAllowed);

			allowInactiveCheck = new JCheckBox(AcceptedOrders.INACTIVE.getLongText());
			allowInactiveCheck.addActionListener(this);
			allowInactiveCheck.setVisible(unterminatedAllowed);
			
			allowActiveCheck = new JCheckBox(AcceptedOrders.ACTIVE.getLongText());
			allowActiveCheck.addActionListener(this);
			allowActiveCheck.setVisible(unterminatedAllowed);
			
			allowFilledCheck = new JCheckBox(AcceptedOrders.FILLED.getLongText());
			allowFilledCheck.addActionListener(this);
			allowFilledCheck.setVisible(terminatedAllowed);
			
			allowCanceledCheck = new JCheckBox(AcceptedOrders.CANCELED.getLongText());
			allowCanceledCheck.addActionListener(this);
			allowCanceledCheck.setVisible(terminatedAllowed);
			
			allowUnknownCheck = new JCheckBox(AcceptedOrders.UNKNOWN.getLongText());
			allowUnknownCheck.addActionListener(this);
			allowUnknownCheck.setVisible(unterminatedAllowed);
			
			// The two execution checkboxes stay visible for every combination of allowed groups.
			executionsAcceptedCheck = new JCheckBox(AcceptedOrders.WITH_EXECUTIONS.getLongText());
			executionsAcceptedCheck.addActionListener(this);
			
			executionlessAcceptedCheck = new JCheckBox(AcceptedOrders.WITHOUT_EXECUTIONS.getLongText());
			executionlessAcceptedCheck.addActionListener(this);
			
			jSeparator1.setOrientation(SwingConstants.VERTICAL);
			
			add(allowCreatedCheck);
			add(allowInactiveCheck);
			add(allowActiveCheck);
			add(allowFilledCheck);
			add(allowCanceledCheck);
			add(allowUnknownCheck);
			// "newline" in a vertical flow starts a new column, so the separator gets its own
			// column between the state checks and the execution checks.
			add(jSeparator1, "newline,spany,grow");
			add(executionsAcceptedCheck, "newline");
			add(executionlessAcceptedCheck);
		}
		
		public void update() {
			// Ignores reentrant calls, for example a filter event raised while the boxes are being
			// set.
			if (guiNoNotify) return;
			guiNoNotify = true;
			executionsAcceptedCheck.setSelected(isWithExecutionsAccepted());
			executionlessAcceptedCheck.setSelected(isWithoutExecutionsAccepted());
			allowCreatedCheck.setSelected(isCreatedAccepted());
			allowInactiveCheck.setSelected(isInactiveAccepted());
			allowActiveCheck.setSelected(isActiveAccepted());
			allowFilledCheck.setSelected(isFilledAccepted());
			allowCanceledCheck.setSelected(isCanceledAccepted());
			allowUnknownCheck.setSelected(isUnknownAccepted());
			
			guiNoNotify = false;
		}
		

		public void filterChanged(Filter filter, int changeType) {
			update();
		}
		
		/**
		 * True only while update runs. It blocks actionPerformed and nested updates.
		 */
		private boolean guiNoNotify;
	}
	
	/**
	 * Fixed at construction. Created, inactive, active and unknown belong to the unterminated
	 * group; filled and canceled belong to the terminated group.
	 */
	private final boolean unterminatedAllowed;
	private final boolean terminatedAllowed;
	
	private boolean createdAccepted = true;
	private boolean inactiveAccepted = true;
	private boolean activeAccepted = true;
	private boolean filledAccepted = true;
	private boolean canceledAccepted = true;
	private boolean unknownAccepted = true;
	private boolean withExecutionsAccepted = true;
	private boolean withoutExecutionsAccepted = true;
	
	public FilterOrderState() {
		this(true, true);
	}
	
	/**
	 * Each state switch starts equal to its group's allowed flag. For example, (false, true)
	 * starts with only filled, canceled and both execution switches on.
	 */
	public FilterOrderState(boolean unterminatedAllowed, boolean terminatedAllowed) {
		this.unterminatedAllowed = unterminatedAllowed;
		this.terminatedAllowed = terminatedAllowed;
		
		this.createdAccepted = unterminatedAllowed;
		this.inactiveAccepted = unterminatedAllowed;
		this.activeAccepted = unterminatedAllowed;
		this.filledAccepted = terminatedAllowed;
		this.canceledAccepted = terminatedAllowed;
		this.unknownAccepted = unterminatedAllowed;
		this.withExecutionsAccepted = true;
		this.withoutExecutionsAccepted = true;		
	}
	
	/**
	 * Goes through setFilter, so listeners receive one held REFINEMENT when the call ends.
	 */
	public void rejectAll() {
		setFilter(false, false, false, false, false, false, false, false);
	}
	
	public void acceptAll() {
		setFilter(true, true, true, true, true, true, true, true);
	}

	public boolean isCreatedAccepted() {
		return createdAccepted;
	}

	/**
	 * The value is ANDed with the group flag, so a request for true on a disallowed group becomes
	 * false. An event fires only on a real change: EXPANSION when the switch turns on and
	 * REFINEMENT when it turns off.
	 */
	public void setCreatedAccepted(boolean createdAccepted) {
		createdAccepted &= unterminatedAllowed;
		if (createdAccepted != this.createdAccepted) {
			this.createdAccepted = createdAccepted;
			fireFilterChanged(createdAccepted ? CHANGETYPE_EXPANSION : CHANGETYPE_REFINEMENT);
		}
	}

	public boolean isInactiveAccepted() {
		return inactiveAccepted;
	}

	public void setInactiveAccepted(boolean inactiveAccepted) {
		inactiveAccepted &= unterminatedAllowed;
		if (inactiveAccepted != this.inactiveAccepted) {
			this.inactiveAccepted = inactiveAccepted;
			fireFilterChanged(inactiveAccepted ? CHANGETYPE_EXPANSION : CHANGETYPE_REFINEMENT);
		}
	}

	public boolean isActiveAccepted() {
		return activeAccepted;
	}

	public void setActiveAccepted(boolean activeAccepted) {
		activeAccepted &= unterminatedAllowed;
		if (activeAccepted != this.activeAccepted) {
			this.activeAccepted = activeAccepted;
			fireFilterChanged(activeAccepted ? CHANGETYPE_EXPANSION : CHANGETYPE_REFINEMENT);
		}
	}

	public boolean isFilledAccepted() {
		return filledAccepted;
	}

	public void setFilledAccepted(boolean filledAccepted) {
		filledAccepted &= terminatedAllowed;
		if (filledAccepted != this.filledAccepted) {
			this.filledAccepted = filledAccepted;
			fireFilterChanged(filledAccepted ? CHANGETYPE_EXPANSION : CHANGETYPE_REFINEMENT);
		}
	}

	public boolean isCanceledAccepted() {
		return canceledAccepted;
	}

	public void setCanceledAccepted(boolean canceledAccepted) {
		canceledAccepted &= terminatedAllowed;
		if (canceledAccepted != this.canceledAccepted) {
			this.canceledAccepted = canceledAccepted;
			fireFilterChanged(canceledAccepted ? CHANGETYPE_EXPANSION : CHANGETYPE_REFINEMENT);
		}
	}

	public boolean isUnknownAccepted() {
		return unknownAccepted;
	}

	public void setUnknownAccepted(boolean unknownAccepted) {
		unknownAccepted &= unterminatedAllowed;
		if (unknownAccepted != this.unknownAccepted) {
			this.unknownAccepted = unknownAccepted;
			fireFilterChanged(unknownAccepted ? CHANGETYPE_EXPANSION : CHANGETYPE_REFINEMENT);
		}
	}
	
	public boolean isWithExecutionsAccepted() {
		return withExecutionsAccepted;
	}
	
	/**
	 * The execution switches belong to no group and are never masked.
	 */
	public void setWithExecutionsAccepted(boolean withExecutionsAccepted) {
		if (withExecutionsAccepted != this.withExecutionsAccepted) {
			this.withExecutionsAccepted = withExecutionsAccepted;
			fireFilterChanged(withExecutionsAccepted ? CHANGETYPE_EXPANSION : CHANGETYPE_REFINEMENT);
		}
	}
	
	public boolean isWithoutExecutionsAccepted() {
		return withoutExecutionsAccepted;
	}
	
	public void setWithoutExecutionsAccepted(boolean withoutExecutionsAccepted) {
		if (withoutExecutionsAccepted != this.withoutExecutionsAccepted) {
			this.withoutExecutionsAccepted = withoutExecutionsAccepted;
			fireFilterChanged(withoutExecutionsAccepted ? CHANGETYPE_EXPANSION : CHANGETYPE_REFINEMENT);
		}
	}
	
	/**
	 * Quiets notification around the eight setters, then restores the earlier quiet state. Any
	 * held change type is fired once when quiet ends.
	 */
	public void setFilter(boolean createdAccepted, boolean inactiveAccepted, 
			boolean activeAccepted, boolean filledAccepted,
			boolean canceledAccepted, boolean unknownAccepted,
			boolean withExecutionsAccepted, boolean withoutExecutionsAccepted) {
		// Restoring the saved value instead of false lets calls nest. An inner setFilter inside an
		// outer quiet phase does not release the held event early.
		boolean wasNoNotify = noNotify;
		setNoNotify(true);
		setCreatedAccepted(createdAccepted);
		setInactiveAccepted(inactiveAccepted);
		setActiveAccepted(activeAccepted);
		setFilledAccepted(filledAccepted);
		setCanceledAccepted(canceledAccepted);
		setUnknownAccepted(unknownAccepted);
		setWithExecutionsAccepted(withExecutionsAccepted);
		setWithoutExecutionsAccepted(withoutExecutionsAccepted);
		setNoNotify(wasNoNotify);
	}
	
	/**
	 * Unknown counts toward both keys, so a filter that accepts only unknown still yields both
	 * "Unterminated" and "Terminated".
	 */
	public TerminatedUnterminatedFilterSet getFilterSet() {
		TerminatedUnterminatedFilterSet result = new TerminatedUnterminatedFilterSet();
		result.rejectAll();
		if (isCreatedAccepted() || isActiveAccepted() || isInactiveAccepted() || isUnknownAccepted()) {
			result.accept("Unterminated");
		}
		
		if (isCanceledAccepted() || isFilledAccepted() || isUnknownAccepted()) {
			result.accept("Terminated");
		}
		
		return result;
	}
	
	@Override
	public boolean isFull() {
		// True only when all eight switches are on, execution flags included. A filter built with
		// a disallowed group can therefore never be full.
		return getAcceptedStateCount() == AcceptedOrders.values().length;
	}	
	
	/**
	 * The status check and the execution check must both pass. A status outside the six cases
	 * skips the first check. TERMINATED_WITH_EXECS is tied to the filled switch and
	 * TERMINATED_WITHOUT_EXECS to the canceled switch.
	 */
	public boolean filterOrder(Order o) {
		switch (o.getCurrentSimplifiedStatus()) {
		case CREATED:
			if (!isCreatedAccepted()) return false;
			break;
		case ACTIVE:
			if (!isActiveAccepted()) return false;
			break;
		case INACTIVE:
			if (!isInactiveAccepted()) return false;
			break;
		case TERMINATED_WITH_EXECS:
			if (!isFilledAccepted()) return false;
			break;
		case TERMINATED_WITHOUT_EXECS:
			if (!isCanceledAccepted()) return false;
			break;
		case UNKNOWN:
			if (!isUnknownAccepted()) return false;
			break;
		}			
		
		// When both execution switches are off, every order fails, whatever its status.
		if (!isWithExecutionsAccepted() && o.getExecutedSize() > 0) return false;
		if (!isWithoutExecutionsAccepted() && o.getExecutedSize() == 0) return false;
		
		return true;
	}
	
	@Override
	public boolean supportsCreateFilterEditor() {
		return true;
	}
	
	@Override
	public Component createFilterEditor(boolean forPopup) {
		return new FilterOrderStateEditor();
	}	
	
	public static final String ID = "orderstate";
	
	@Override
	public String getFilterType() {
		return ID;
	}

	@Override
	public String getFilterTypeName() {
		return Messages.getString("FilterOrderState.filterTypeName");
	}

	/**
	 * Counts the accepted switches across all eight constants, execution flags included.
	 */
	private int getAcceptedStateCount() {
	    int acceptedCount = 0;
	    for (AcceptedOrders orderState: AcceptedOrders.values()) {
	        if (orderState.isAccepted(this))
	            acceptedCount++;
	    }
	    
	    return acceptedCount;
	}
	
	/**
	 * Letters follow the enum order, with a comma before the first execution letter when state
	 * letters come before it. For example, created, active and with-executions give "SA,E". Only
	 * both execution flags give "EN".
	 */
	@Override
	public String getFilterText() {
	    int acceptedCount = getAcceptedStateCount();
	    if (acceptedCount == 0)
	        return Messages.getString("FilterOrderState.noneFilterText");
	    if (acceptedCount == AcceptedOrders.values().length) 
	        return Messages.getString("FilterOrderState.allFilterText");

	    boolean commaAdded = false;
	    StringBuilder sb = new StringBuilder();
	    for (AcceptedOrders orderState: AcceptedOrders.values()) {
	        if (orderState.isAccepted(this)) {
	            // commaAdded makes sure at most one comma is written, even when both execution
	            // flags are accepted.
	            if (orderState.isExecutionFlag() && !commaAdded) {
	            	commaAdded = true;
	            	if (sb.length() != 0)
	            		sb.append(",");
	            }
	            sb.append(orderState.getShortText());
	        }
        }

	    return sb.toString();
	}

	/**
	 * Builds an HTML tooltip-style description. It has a state section and an execution sentence,
	 * or the "all excluded" text if no state or no execution flag is accepted.
	 */
	@Override 
	public String getFilterLongText() {
		StringBuilder sb = new StringBuilder();
		sb.append("<html><body>");
		
		int acceptedStatesCount = 0;
		for (AcceptedOrders orderState: AcceptedOrders.values())
			if (orderState.isAccepted(this) && !orderState.isExecutionFlag())
				acceptedStatesCount++;
		
		if (acceptedStatesCount != 0 && (isWithExecutionsAccepted() || isWithoutExecutionsAccepted())) {
			if (acceptedStatesCount == AcceptedOrders.ORDER_STATE_COUNT)
				sb.append(Messages.getString("FilterOrderState.allIncludedFilterText"));
			else {
				// With more than half of the six states accepted, the rejected ones are listed
				// instead. For example, 4 accepted lists the 2 excluded, while 3 accepted lists
				// the 3 included.
				boolean showExcluded = acceptedStatesCount > AcceptedOrders.ORDER_STATE_COUNT / 2;
				sb.append(showExcluded
						  ? Messages.getString("FilterOrderState.excludedListFilterText")
						  : Messages.getString("FilterOrderState.includedListFilterText"));
				
				for (AcceptedOrders orderState: AcceptedOrders.values()) {
					if (!orderState.isExecutionFlag() && showExcluded != orderState.isAccepted(this)) {
						sb.append("<li>");
						sb.append(orderState.getLongText());
						sb.append("</li>");
					}
				}
				
				sb.append("</ul>");
			}
			
			sb.append("<hr /><p>");
			if (isWithExecutionsAccepted())
			{
				sb.append(isWithoutExecutionsAccepted() 
						? Messages.getString("FilterOrderState.regardlessOfExecutionsText")
						: Messages.getString("FilterOrderState.withExecutionsText"));
			}
			else
			{
				sb.append(Messages.getString("FilterOrderState.withoutExecutionsText"));
			}
			
			sb.append("</i></p>");
		}
		else
			sb.append(Messages.getString("FilterOrderState.allExcludedFilterText"));
		
		sb.append("</body></html>");
		
		return sb.toString();		
	}
	
	public FilterOrderState shallowClone() {
		return (FilterOrderState)super.shallowClone();
	}
	
	public FilterOrderState clone() {
		return (FilterOrderState)super.clone();
	}
	
	/**
	 * Copies the raw fields from another FilterOrderState. It does not apply the allowed-group
	 * mask and fires no event. Any other Filter type fails the cast.
	 */
	public void copyFrom(Filter f) {
		FilterOrderState filter = (FilterOrderState)f;
		this.createdAccepted = filter.createdAccepted;
		this.inactiveAccepted = filter.inactiveAccepted;
		this.activeAccepted = filter.activeAccepted;
		this.filledAccepted = filter.filledAccepted;
		this.canceledAccepted = filter.canceledAccepted;
		this.unknownAccepted = filter.unknownAccepted;
		this.withExecutionsAccepted = filter.withExecutionsAccepted;
		this.withoutExecutionsAccepted = filter.withoutExecutionsAccepted;
	}
	
	/**
	 * Only a change from quiet to loud releases the held type. The held type is cleared before
	 * firing, so an event raised by a listener starts a fresh record.
	 */
	private void setNoNotify(boolean noNotify) {
		if (noNotify != this.noNotify) {
			this.noNotify = noNotify;
			if (!noNotify && quietNotification != 0) {
				int heldNotification = quietNotification;
				quietNotification = 0;
				fireFilterChanged(heldNotification);
			}
		}
	}
	
	/**
	 * While quiet, only the first change type is recorded and REPLACEMENT outranks EXPANSION, so
	 * after REFINEMENT then EXPANSION the held type is EXPANSION, and once REPLACEMENT is held
	 * nothing replaces it. The event still goes to the superclass, which is not shown here, so
	 * whether listeners see it while quiet is decided there.
	 */
	public void fireFilterChanged(int changeType) {
		// Trace for acceptAll starting from all switches off. The first EXPANSION is stored and
		// passed on. The next seven hit the EXPANSION case and return without reaching the
		// superclass. The release then fires EXPANSION once more. A held REFINEMENT is overwritten
		// by each later type.
		if (noNotify) {
			switch(quietNotification) {
			case CHANGETYPE_EXPANSION:
				if (changeType != CHANGETYPE_REPLACEMENT)
					return;
				break;
			case CHANGETYPE_REPLACEMENT:
				return;
			}
			
			quietNotification = changeType;
		}
		
		super.fireFilterChanged(changeType);
	}
	
	/**
	 * True while setFilter is batching changes. It is read by fireFilterChanged and changed only
	 * through setNoNotify.
	 */
	private boolean noNotify;
	/**
	 * Held change type while notifications are quiet; 0 means none. It is reset to 0 on
	 * release, so each later quiet phase starts with nothing held.
	 */
	private int quietNotification;

	@Override
	public void saveSettings(UElement filterEl) {
		// Writes one boolean attribute per switch, using the field names as attribute names that
		// loadSettings reads back.
		filterEl.setAttribute("createdAccepted", createdAccepted);
		filterEl.setAttribute("inactiveAccepted", inactiveAccepted);
		filterEl.setAttribute("activeAccepted", activeAccepted);
		filterEl.setAttribute("filledAccepted", filledAccepted);
		filterEl.setAttribute("canceledAccepted", canceledAccepted);
		filterEl.setAttribute("unknownAccepted", unknownAccepted);
		filterEl.setAttribute("withExecutionsAccepted", withExecutionsAccepted);
		filterEl.setAttribute("withoutExecutionsAccepted", withoutExecutionsAccepted);
	}
	
	@Override
	public void loadSettings(UElement filterEl) {
		// A missing attribute defaults to true. Loaded values are not masked by the allowed
		// groups, and no change event is fired.
		createdAccepted = filterEl.getBooleanAttribute("createdAccepted", true);
		inactiveAccepted = filterEl.getBooleanAttribute("inactiveAccepted", true);
		activeAccepted = filterEl.getBooleanAttribute("activeAccepted", true);
		filledAccepted = filterEl.getBooleanAttribute("filledAccepted", true);
		canceledAccepted = filterEl.getBooleanAttribute("canceledAccepted", true);
		unknownAccepted = filterEl.getBooleanAttribute("unknownAccepted", true);
		withExecutionsAccepted = filterEl.getBooleanAttribute("withExecutionsAccepted", true);
		withoutExecutionsAccepted = filterEl.getBooleanAttribute("withoutExecutionsAccepted", true);
	}
}
