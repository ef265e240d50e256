/*
 * Decides whether a remote address, and optionally its port, is allowed by an ordered rule list
 * parsed from a spec string. The constructor splits the spec on semicolons, commas and spaces.
 * From each part it strips an optional :ports suffix and then a leading "!", and turns the rest
 * into a dotted IPv4 prefix rule, a CIDR rule or a host-name rule. check walks the rules in order,
 * and the first one that matches decides: the address is allowed unless that rule is inverted.
 */
package de.lorvivia.toolkit;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class IPAccessList 
{
	private static final int PORT_UNSPECIFIED = -1;
	private static final int PORT_LOW_BOUND = 0;
	private static final int PORT_HIGH_BOUND = 65535;
	private static final String PORT_RANGE_SPEC =
			"(?:[0-9]{1,5}|[0-9]{1,5}-[0-9]{1,5})";
	private static final Pattern IP_PORT_PART_PATTERN =
			Pattern.compile("(.+):((?:" + PORT_RANGE_SPEC + "\\|)*" + PORT_RANGE_SPEC + ")");

	private static class PortRange
	{
		private final int low;
		private final int high;

		public PortRange(String portRange)
		{
			// "8000-8080" gives the range 8000..8080, and "80" gives 80..80.
			final String[] values = portRange.split("-", 2);

			int low, high;
			try
			{
				low = Integer.parseInt(values[0]);
				high = (values.length == 2)? Integer.parseInt(values[1]): low;
			}
			catch (NumberFormatException e)
			{
				low = PORT_LOW_BOUND;
				high = PORT_HIGH_BOUND;
			}

			this.low = low;
			this.high = high;
		}

		public boolean isWithinRange(int port)
		{
			return low <= port && port <= high;
		}
	}

	public static IPAccessList getFromProperty(String property)
	{
		final String propval = System.getProperty(property);
		if (propval == null)
		{
			return null;
		}
		return new IPAccessList(propval);
	}

	public IPAccessList(final String spec)
	{
		final String[] parts = spec.split("[;, ]");

		for ( int c = 0; c < parts.length; ++c )
		{
			String p = parts[c];
			if (p.length() == 0) continue;
			
			PortRange[] portRanges = null;
			Matcher m = IP_PORT_PART_PATTERN.matcher(p);
			if (m.matches())
			{
				// The port suffix is removed before the "!" check, so an inverted rule is written
				// "!host:port".
				p = m.group(1);

				final String[] portRangeSpecs = m.group(2).split("\\|");
				portRanges = new PortRange[portRangeSpecs.length];
				for (int i = 0; i < portRangeSpecs.length; i++)
					portRanges[i] = new PortRange(portRangeSpecs[i]);
			}

			final boolean inverted;
			if ( p.startsWith("!") )
			{
				p = p.substring(1);
				inverted = true;
			}
			else inverted = false;

			// Order matters: a dotted IPv4 prefix is tried before CIDR, and anything that matches
			// neither becomes a name rule.
			if ( IP4_ADDR_PATTERN.matcher(p).matches() ) 
			{
				conditions.add(new IP4Condition(inverted, p, portRanges));
			}	
			else if ( (m=CIDR_PATTERN.matcher(p)).matches() ) 
			{
				conditions.add(new IP4CIDRCondition(inverted, m, portRanges));
			}
			else
			{
				conditions.add(new NameCondition(inverted, p, portRanges));
			}
		}
	}

	public boolean check(InetAddress in)
	{
		// Port -1 lies outside every range, so rules with a port list never match here.
		return check(in, PORT_UNSPECIFIED);
	}

	public boolean check(InetAddress in, int port)
	{
		boolean v = true;
		for ( int c = 0; c < conditions.size(); ++c )
		{
			final Condition cond = conditions.get(c);

			if ( cond.match(in, port))
				return ! cond.isInverted();

			if (v && !cond.isInverted())
				v = false;
		}
		return v;
	}

	public boolean check(Socket s)
	{
		// Uses the socket's remote address and remote port.
		return check(s.getInetAddress(), s.getPort());
	}

	private List<Condition> conditions = new ArrayList<Condition>();

	final static String quad = "((?:2[0-5][0-9])|(?:1[0-9]{1,2})|(?:[0-9]{1,2}))";

	private abstract static class Condition
	{
		private final PortRange[] portRanges;
		private boolean inverted;

		public abstract boolean matchAddress(InetAddress in);

		public Condition(final boolean inverted, final PortRange[] portRanges)
		{
			this.inverted = inverted;
			this.portRanges = portRanges;
		}

		public boolean isInverted()
		{
			return this.inverted;
		}

		public boolean match(InetAddress in, int port)
		{
			// Without a port list only the address counts; with one, the port must fall into some
			// range and the address must match too.
			if (portRanges == null)
				return matchAddress(in);

			boolean portMatches = false;
			for (PortRange portRange : portRanges)
			{
				if (portRange.isWithinRange(port))
				{
					portMatches = true;
					break;
				}
			}

			return portMatches && matchAddress(in);
		}
	}
	
	private static final Pattern IP4_ADDR_PATTERN =
			Pattern.compile("^("+ quad +"\\.){0,3}(\\*|"+ quad +")?$");


	private static class IP4Condition extends Condition
	{
		String pattern;
		final boolean exact;

		public IP4Condition(final boolean inverted,String pattern, final PortRange[] portRanges)
		{
			super(inverted, portRanges);
			if ( pattern.endsWith("*") )
				pattern = pattern.substring(0,pattern.length()-1);
			this.pattern = pattern;
			this.exact = !pattern.endsWith(".") && pattern.split("\\.", -1).length == 4;
		}

		public boolean matchAddress(InetAddress in)
		{
			final String host = in.getHostAddress();
			return exact ? host.equals(pattern) : host.startsWith(pattern);
		}

		public String toString()
		{
			return "["+(isInverted()?"I:":"")+"IP4:" + pattern + "]";
		}
	}

	private static final Pattern CIDR_PATTERN = Pattern.compile(
			"^"+ quad +"\\."+ quad +"\\."+ quad +"\\."+ quad +"/([0-9]{1,2})$");

	private static class IP4CIDRCondition extends Condition
	{
		private final int addr;
		private final int mask;

		public IP4CIDRCondition(final boolean inverted, final Matcher m, final PortRange[] portRanges)
		{
			super(inverted, portRanges);
			int addr = 0;
			for ( int c = 1; c <= 4; ++c ) 
			{
				addr <<= 8;
				addr |= Integer.parseInt(m.group(c));
			}

			final int maskVal = Integer.parseInt(m.group(5));
			int mask = -1;
			if ( maskVal > 32 ) 
			{
				throw new IllegalArgumentException("CIDR mask must be 0..31");
			}
			// Java masks shift counts to five bits, so -1 << 32 would stay -1, and /0 needs its
			// own zero mask. For /24 the mask is 0xFFFFFF00.
			if ( maskVal == 0 ) 
			{
				mask = 0;
			}	
			else 
			{
				mask <<= (32-maskVal);
			}
			addr &= mask;

			this.addr = addr;
			this.mask = mask;
		}

		public boolean matchAddress(InetAddress in)
		{
			int ta = 0;
			byte[] a = in.getAddress();
			for ( int c = 0; c < 4; ++c ) 
			{
				ta <<= 8;
				// & 0xff undoes the sign extension of byte values above 127.
				ta |= (int) a[c] & 0xff;
			}
			return (ta & mask) == addr;
		}

		public String toString() 
		{
			return "["+(isInverted()?"I:":"")+"IP4CIDR:" + Integer.toHexString(addr) + "/"+Integer.toHexString(mask)+"]";
		}
	}

	private static class NameCondition extends Condition
	{
		SimplePattern sp;
		String text;

		public NameCondition(final boolean inverted,final String p, final PortRange[] portRanges)
		{
			super(inverted, portRanges);
			text = p;
			sp = SimplePattern.compile(p);
		}

		public boolean matchAddress(InetAddress in)
		{
			// A fixed pattern is resolved forward on every check and compared with each resulting
			// address, and an unknown host never matches. Otherwise the address's host name, which
			// may need a reverse lookup, is matched against the pattern.
			if ( sp.isFixed() ) 
			{
				try 
				{
					InetAddress[] all = InetAddress.getAllByName(text);
					for ( InetAddress a : all )
					{
						if ( a.equals(in) )
						{
							return true;
						}
					}
					return false;
				}
				catch (UnknownHostException uhe) 
				{
					return false;
				}
			}
			else 
			{
				return sp.matches(in.getHostName());
			}
		}

		public String toString() 
		{
			return "["+(isInverted()?"I:":"")+"NAME:"+sp+"]";
		}
	}
	public String toString() 
	{
		StringBuilder sb = new StringBuilder("[IPACL:");
		sb.append(conditions.toString());
		sb.append("]");
		return sb.toString();
	}

	public static void main(String[] args) throws Exception 
	{
		// Test harness: the first argument is the spec, and each further one is an address or
		// "address:port" to check.
		IPAccessList ipa = new IPAccessList(args[0]);
		for ( int c = 1; c < args.length; ++c ) 
		{
			Matcher m = IP_PORT_PART_PATTERN.matcher(args[c]);
			if (m.matches())
			{
				System.out.println(args[c] + " => " +
						ipa.check(InetAddress.getByName(m.group(1)), Integer.parseInt(m.group(2))));
			}
			else
			{
				System.out.println(args[c] + " => " + ipa.check(InetAddress.getByName(args[c])));
			}
		}
	}

}
