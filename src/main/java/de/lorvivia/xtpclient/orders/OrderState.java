/*
 * Holds one entry of an order's state history: state ID, text, change time, source, changing user
 * and database id, all fixed at construction. This base class carries no order values, so every
 * has-check returns false; OrderSnapshot casts to OrderStateWithValues once hasSize is true.
 */
package de.lorvivia.xtpclient.orders;

import de.lorvivia.xtpclient.OrderText;

/**
 * @see Order
 */
public class OrderState
{
	/**
	 * OrderSnapshot compares this by reference against Order constants, so it must hold those
	 * instances.
	 */
	public final String state;
	public final String statetxt;
	public final long changed;
	public final String src;
	public final String chuser;
	public final long dbid;
	
	public OrderState(String stateID, String stateText, long changed, String src, 
			String chuser, long dbid) 
	{
		this.state = stateID;
		this.statetxt = stateText;
		this.changed = changed;
		this.src = src;
		this.chuser = chuser;
		this.dbid = dbid;
	}
	
	/**
	 * @see Order#INACTIVE_STATE
	 */
	public String getState() {
		return state;
	}

	/**
	 * @return time of this state change
	 */
	public long getChanged()
	{
		return this.changed;
	}

	public boolean hasActivation() {
		return false;
	}
	
	public boolean hasFlag(String key) {
		return false;
	}

	public boolean hasFlags() {
		return false;
	}
	
	public boolean hasExpiry() {
		return false;
	}
	
	public boolean hasSize()
	{
		return false;
	}
	
	public boolean hasLimitPrice()
	{
		return false;
	}

	public boolean hasLimitPrice2()
	{
		return false;
	}
	
	public String getText() {
		return statetxt;
	}

	public String getDisplayName() {
		return OrderText.getStateText(state);
	}
	
	public boolean hasChangedValues() {
		return false;
	}
	
	public boolean hasChangeRequestValues() {
		return false;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof OrderState))
			return false;
		OrderState other = (OrderState) obj;
		// Equality depends on dbid alone, so entries with equal ids match whatever their other
		// fields; the hash keeps only the low 32 bits of dbid.
		return this.dbid == other.dbid;
	}

	@Override
	public int hashCode() {
		return (int) this.dbid;
	}	
}
