/*
 * Filters orders by who placed them, using two flags: whether other users' orders pass and whether
 * orders of the "rtd" sync user pass. Orders by the logged-in user pass whenever that user name is
 * not "rtd". The inner editor panel changes the flags through check boxes and fires a change,
 * saveSettings and loadSettings persist the flags, and getFilterSet turns them into a
 * UserFilterSet of marker strings.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.LoginManager;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.orders.Order;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class FilterUser extends AbstractFilter implements OrderFilterer {
	public static final String ID = "user";
	private static final String SELF_OBJ = "self";
	private static final String RTD_OBJ = "rtd";
	
	/**
	 * Holds marker strings in one of two modes. When exclusive is true, userSet lists the rejected
	 * markers; when it is false, userSet lists the accepted markers. accept and reject therefore
	 * remove or add a marker depending on the mode.
	 */
	private static class UserFilterSet implements FilterSet<String>, Cloneable {
		boolean exclusive = true;
		HashSet<String> userSet;
		
		@Override
		public boolean addElement(String element) {
			return userSet.add(element);
		}

		@Override
		public boolean removeElement(String element) {
			return userSet.remove(element);
		}
		
		@Override
		public boolean accept(String element) {
			if (this.isExclusive()) {
				return this.removeElement(element);
			}
			else {
				return this.addElement(element);
			}
		}

		@Override
		public boolean reject(String element) {
			if (this.isExclusive()) {
				return this.addElement(element);
			}
			else {
				return this.removeElement(element);
			}
		}
		
		public UserFilterSet(boolean rtd, boolean others) {
			this.setup(rtd, others);
		}
		
		/**
		 * With others true, the set is exclusive and holds "rtd" only when rtd is rejected:
		 * (rtd=false, others=true) gives exclusive {rtd}, and (true, true) gives exclusive {},
		 * which is full. With others false, the set is inclusive {self}, plus "rtd" when rtd is
		 * true: (true, false) gives {self, rtd}.
		 */
		public void setup(boolean rtd, boolean others) {
			userSet = new HashSet<String>();
			if (others) {
				exclusive = true;
				if (!rtd) {
				userSet.add(RTD_OBJ);
				}
			} else {
				exclusive = false;
				userSet.add(SELF_OBJ);
				if (rtd) {
					userSet.add(RTD_OBJ);
				}
			}
		}

		@Override
		public String getElementID(String element) {
			// This is a reference comparison. Only a reference to the same string as SELF_OBJ maps
			// to the current user name (string literals are interned); every other element returns
			// the rtd marker.
			if (element == SELF_OBJ) {
				return LoginManager.getInstance().getCurrentUsername();
			} else {
				return RTD_OBJ;
			}
		}

		@Override
		public boolean isExclusive() {
			return exclusive;
		}
		
		@Override
		public void setExclusive(boolean exclusive) {
		}

		@Override
		public boolean addAll(FilterSet<String> other) {
			return userSet.addAll(other.getCollection());
		}

		@Override
		public boolean retainAll(FilterSet<String> other) {
			return userSet.retainAll(other.getCollection());
		}
		
		/**
		 * An inclusive set with no markers accepts nothing, and an exclusive set with no markers
		 * rejects nothing; that second case is what isFull reports.
		 */
		@Override
		public boolean isEmpty() {
			return !exclusive && userSet.isEmpty();
		}
		
		@Override
		public boolean isFull() {
			return exclusive && userSet.isEmpty();
		}
		
		@Override
		public boolean removeAll(FilterSet<String> other) {
			return userSet.removeAll(other.getCollection());
		}
		
		@Override
		public boolean containsAll(FilterSet<String> other) {
			return userSet.containsAll(other.getCollection());
		}

		@Override
		public boolean isInvertible() {
			return false;
		}

		@Override
		public boolean invert() {
			return false;
		}

		@Override
		public Collection<String> getCollection() {
			return userSet;
		}

		@Override
		public int size() {
			return userSet.size();
		}
		
		/**
		 * The marker set is copied, so changes made to the clone do not reach this instance.
		 * CloneNotSupportedException cannot occur here because the class implements Cloneable.
		 */
		@Override
		public UserFilterSet clone() {
			try {
				UserFilterSet clone = (UserFilterSet) super.clone();
				clone.userSet = new HashSet<String>(this.userSet);
				return clone;
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public boolean equals(Object other) {
			if (!(other instanceof FilterSet)) {
				return false;
			}
			FilterSet<?> ofl = (FilterSet<?>) other;
			if (userSet == ofl.getCollection()) {
				return true;
			}
			if (ofl.getCollection() == null || (userSet == null)) {
				return false;
			}
			return userSet.equals(ofl.getCollection());
		}
		
		@Override
		public int hashCode() {
			if (userSet == null) {
				return 0;
			} else {
				return userSet.hashCode();
			}
		}

		@Override
		public int compare(String o1, String o2) {
			return o1.compareTo(o2);
		}
		
	}
	
	/**
	 * Builds a fresh snapshot from the flags on each call; changing the flags later does not
	 * affect sets already returned.
	 */
	public FilterSet<String> getFilterSet() {
		return new UserFilterSet(this.rtdSyncUserAccepted, this.otherUsersAccepted); 
	}
	
	/**
	 * An inner class, so it reads and writes the enclosing filter's flags directly and fires that
	 * filter's change events.
	 */
	public class FilterUserEditor extends JPanel implements Filter.FilterListener, ActionListener {
		JCheckBox otherUsersAcceptedCB;
		JCheckBox rtdSyncUserAcceptedCB;
		/**
		 * Guards against re-entry. While actionPerformed fires a change, the filterChanged →
		 * update call it triggers returns at once instead of rewriting the boxes.
		 */
		boolean noNotify;
		
		public FilterUserEditor() {
			initComponents();
		}
		
		@Override
		public void addNotify() {
			super.addNotify();
			// Listens only while displayed, and syncs on attach to pick up changes made while it
			// was detached.
			addFilterListener(this);
			update();
		}
		
		@Override
		public void removeNotify() {
			super.removeNotify();
			removeFilterListener(this);
		}
		
		private void initComponents() {
			setLayout(new Lameout());
			GBCHelper gbc = new GBCHelper();
			otherUsersAcceptedCB = new JCheckBox(Messages.getString("FilterUser.otherUsersAcceptedCheckBoxText")); //$NON-NLS-1$
			otherUsersAcceptedCB.addActionListener(this);
			add(otherUsersAcceptedCB, gbc.xy(0, 0));
			rtdSyncUserAcceptedCB = new JCheckBox(Messages.getString("FilterUser.rtdSyncUserAcceptedCheckBoxText")); //$NON-NLS-1$
			rtdSyncUserAcceptedCB.addActionListener(this);
			add(rtdSyncUserAcceptedCB, gbc.xy(1, 0));
		}
		
		public void update() {
			if (noNotify) {
				return;
			}
			noNotify = true;
			otherUsersAcceptedCB.setSelected(otherUsersAccepted);
			rtdSyncUserAcceptedCB.setSelected(rtdSyncUserAccepted);
			noNotify = false;
		}

		@Override
		public void filterChanged(Filter filter, int changeType) {
			update();
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if (noNotify) {
				return;
			}
			noNotify = true;
			// Both flags are copied from the boxes on any click, whichever box was clicked.
			otherUsersAccepted = otherUsersAcceptedCB.isSelected();
			rtdSyncUserAccepted = rtdSyncUserAcceptedCB.isSelected();
			fireFilterChanged(CHANGETYPE_EXPANSION);
			noNotify = false;
		}
	}
	
	/**
	 * Both flags start true, so a new filter is full and passes every order.
	 */
	boolean otherUsersAccepted = true;
	boolean rtdSyncUserAccepted = true;
	
	@Override
	public boolean supportsCreateFilterEditor() {
		return true;
	}

	@Override
	public Component createFilterEditor(boolean forPopup) {
		return new FilterUserEditor();
	}
	
	@Override
	public String getFilterType() {
		return "user";
	}

	@Override
	public String getFilterTypeName() {
		return Messages.getString("FilterUser.filterTypeName"); //$NON-NLS-1$
	}
	
	@Override
	public String getFilterText() {
		// Two flags give four labels. When others are accepted but rtd is not, the label is the
		// "this plus others" one.
		if (otherUsersAccepted && rtdSyncUserAccepted) {
			return Messages.getString("FilterUser.allFilterText"); //$NON-NLS-1$
		} else {
			if (otherUsersAccepted) {
				return Messages.getString("FilterUser.thisPlusOthersFilterText"); //$NON-NLS-1$
			} else {
				if (rtdSyncUserAccepted) {
					return Messages.getString("FilterUser.thisPlusSyncFilterText"); //$NON-NLS-1$
				} else {
					return Messages.getString("FilterUser.thisFilterText"); //$NON-NLS-1$
				}
			}
		}
	}

	@Override
	public String getFilterLongText() {
		String s;
		if (otherUsersAccepted && rtdSyncUserAccepted) {
			s = Messages.getString("FilterUser.includeAnyUserOrdersFilterText"); //$NON-NLS-1$
		} else {
			if (otherUsersAccepted) {
				s = Messages.getString("FilterUser.includeThisUserOrOthersOrdersFilterText"); //$NON-NLS-1$
			} else {
				if (rtdSyncUserAccepted) {
					s = Messages.getString("FilterUser.includeThisOrRTDUserOrdersFilterText"); //$NON-NLS-1$
				} else {
					s = Messages.getString("FilterUser.includeThisUserOrdersFilterText"); //$NON-NLS-1$
				}
			}
		}
		// Swing renders text that starts with <html> as HTML, which lets the long text be styled.
		return "<html><body>" + s + "</body></html>"; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	public boolean filterOrder(Order o) {
		// Orders by "rtd" are decided by the rtd flag alone. For example, with others=true and
		// rtd=false, "rtd" orders fail while every other user's orders pass.
		boolean isRTDSyncUser = o.getUser().equals("rtd"); //$NON-NLS-1$
		if (isRTDSyncUser) {
			if (rtdSyncUserAccepted) {
				return true;
			} else {
				return false;
			}
		}
		if (otherUsersAccepted) {
			return true;
		} else {
			// With other users excluded, only orders whose user equals the logged-in user name
			// pass.
			if (o.getUser().equals(LoginManager.getInstance().getCurrentUsername())) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	@Override
	public boolean isFull() {
		// Full only when both flags are true, which matches the case where getFilterText shows the
		// "all" label.
		return rtdSyncUserAccepted && otherUsersAccepted;
	}
	
	@Override
	public void saveSettings(UElement filterEl) {
		filterEl.setAttribute("otherUsersAccepted", otherUsersAccepted); //$NON-NLS-1$
		filterEl.setAttribute("rtdSyncUserAccepted", rtdSyncUserAccepted); //$NON-NLS-1$
	}

	@Override
	public void loadSettings(UElement filterEl) {
		// A missing attribute reads as false, not as the true field default. An element with
		// neither attribute therefore leaves only the current user's orders passing.
		otherUsersAccepted = filterEl.getBooleanAttribute("otherUsersAccepted", false); //$NON-NLS-1$
		rtdSyncUserAccepted = filterEl.getBooleanAttribute("rtdSyncUserAccepted", false); //$NON-NLS-1$
	}
	
	@Override
	public FilterUser shallowClone() {
		return (FilterUser) super.shallowClone();
	}
	
	@Override
	public FilterUser clone() {
		return (FilterUser) super.clone();
	}
	
	@Override
	public void copyFrom(Filter f) {
		// An argument that is not a FilterUser throws ClassCastException.
		FilterUser filter = (FilterUser) f;
		this.otherUsersAccepted = filter.otherUsersAccepted;
		this.rtdSyncUserAccepted = filter.rtdSyncUserAccepted;
	}
}
