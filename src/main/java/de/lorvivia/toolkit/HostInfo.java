/*
 * Turns a comma- or space-separated list of host[:port][/priority] entries into an ordered host
 * list and hands the hosts out round-robin. parse groups the entries by priority, orders the
 * groups by their priority string and shuffles the hosts within each group. nextHost cycles
 * through the result and records the call time, which resetPossibly uses to restart the rotation.
 * parse must run before nextHost.
 */
package de.lorvivia.toolkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostInfo implements Cloneable 
{
	public static class HostSpec 
	{
		public final String hostname;

		public final int port;

		public HostSpec(final String host, final int port) 
		{
			hostname = host;
			this.port = port;
		}

		public String toString() 
		{
			return hostname + ':' + port;
		}
	}

	private List<HostSpec> hostlist;
	
	private int hostIndex;

	private String prevSpec;

	private long lastTryNanos;

	/**
	 * Group 1 is the host, group 3 the optional port and group 5 the optional priority: for
	 * "db1:5433/2" these are db1, 5433 and 2.
	 */
	private static final Pattern HOST_SPEC_PATTERN = 
			Pattern.compile("([\\w\\-\\.]+)(:(\\d{1,5}))?(/((\\*?)|(\\w+)))?");

	public HostInfo() 
	{
	}

	public HostInfo(int defaultport,final String serverspec) 
	{
		parse(defaultport,serverspec);
	}
	
	public HostSpec nextHost() 
	{
		lastTryNanos = System.nanoTime();
		return hostlist.get( hostIndex++ % hostlist.size() );
	}
	
	public void resetPossibly() 
	{
		final long age = System.nanoTime() - lastTryNanos;
		// 90_000_000_000 ns is 90 seconds without a nextHost call.
		if ( age >= 90_000_000_000L )
		{
			hostIndex = 0;
		}	
	}
	
	public int numHosts() 
	{
		return hostlist.size();
	}

	public void parse(final int defaultport,final String serverspec) 
	{
		if ( serverspec.equals(prevSpec) ) 
		{
			return;
		}
		
		prevSpec = serverspec;
		// Keys sort as strings, so "1" < "10" < "2"; entries without a suffix go to group "0".
		final SortedMap<String, List<HostSpec>> hostgroups = new TreeMap<String, List<HostSpec>>();
		final StringTokenizer stz = new StringTokenizer(serverspec, ", ");
		while (stz.hasMoreTokens()) 
		{
			final String hostSpec = stz.nextToken();

			Matcher m = HOST_SPEC_PATTERN.matcher(hostSpec);
			if ( ! m.matches() ) 
			{
				throw new IllegalArgumentException("Invalid host specification: " + hostSpec);
			}
			final String hostname = m.group(1);
			final int port;
			if ( m.group(3)!=null ) 
			{
				port = Integer.parseInt( m.group(3) );
			}	
			else 
			{
				port = defaultport;
			}
			final HostSpec hs = new HostSpec(hostname,port);
	
			String pri = m.group(5);
			if (pri == null) 
			{
				pri = "0";
			}
			
			List<HostSpec> hostlist = hostgroups.get(pri);
			if ( hostlist == null ) 
			{
				hostlist = new ArrayList<HostSpec>();
				hostgroups.put(pri,hostlist);
			}
			hostlist.add(hs);
		}
		
		
		this.hostlist = new ArrayList<HostSpec>();
		for (List<HostSpec> l : hostgroups.values()) 
		{
			// Shuffling spreads load only within a priority group.
			Collections.shuffle(l);
			this.hostlist.addAll(l);
		}
	}

	public HostInfo clone() 
	{
		try 
		{
			// Shallow copy: the host list is shared, but the index is not.
			return (HostInfo) super.clone();
		}
		catch (CloneNotSupportedException e) 
		{
			throw new AssertionError(e);
		}

	}

}
