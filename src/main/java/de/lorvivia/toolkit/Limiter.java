/*
 * Caps how many distinct owners hold a slot at once, and obtain blocks until a release frees one.
 * Owners are compared by equals and hashCode, and an owner that already holds a slot returns at
 * once.
 */
package de.lorvivia.toolkit;

import java.util.HashSet;
import java.util.Set;

public class Limiter 
{
	private String name;
	
	private int max;
	
	private Set<Object> owners;

	public Limiter(String name,int max)
	{
		this.name = name;
		this.max = max;
		owners = new HashSet<Object>(max);
	}
	
	public void obtain(Object owner) throws InterruptedException
	{
		synchronized (owners)
		{
			if ( owners.contains(owner) ) return;
			
			while ( owners.size() >= max )
			{
				owners.wait();
			}
			owners.add(owner);
		}
	}

	public synchronized void release(Object owner)
	{
		synchronized (owners)
		{
			owners.remove(owner);
			owners.notify();
		}
	}

	public String toString()
	{
		return "[Limiter:"+name+",max="+max+",current="+owners.size()+"]";
	}
}
