/*
 * Sends java.util.logging records as UTF-8 UDP datagrams, one per record, to a log server at a
 * configured host and port, localhost:40404 by default. setup builds a named logger with this
 * handler attached. The formatter renders each record as a <log> element with id, timestamp,
 * source, level, an optional caller line number, the message and any stack trace. The no-argument
 * constructor reads its settings from LogManager properties; the other constructor reads
 * tbmx.logserver system properties.
 */
package de.lorvivia.toolkit;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class Log extends Handler 
{
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private DatagramSocket ds;
	private DatagramPacket dp;
	
	public static Logger setup(String logid) 
	{
		String logsuffix = System.getProperty("tbmx.logserver.logsuffix");
		if (logsuffix != null)
		{
			// With suffix "b", logid "a" becomes "a.b".
			logid += '.' + logsuffix;
		}
		
		Logger L = Logger.getLogger(logid);
		String levelspec = System.getProperty("tbmx.logserver.level", "FINEST");
		L.setLevel(Level.parse(levelspec));
		L.addHandler(new Log(logid));
		return L;
	}
	
	private static final class XTPFormatter extends Formatter 
	{
		private final String logid;
		private final Date date = new Date();
		private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss:SSS",Locale.US);
		private final String linesep = System.getProperty("line.separator");
		private final int logLineNoLevel;
	
		protected XTPFormatter(final String logid, final Level logLineNo) 
		{
			this.logid = logid;
			if ( logLineNo == null ) 
			{
				// Level.OFF has the highest value, so line numbers are added only for records
				// logged at OFF.
				this.logLineNoLevel = Level.OFF.intValue();
			}
			else 
			{
				this.logLineNoLevel = logLineNo.intValue() ;
			}
		}
	
		public String format(LogRecord record) 
		{  
			StringBuilder sb = new StringBuilder(512);
			sb.append("<log id=\"");
			sb.append(logid);
			sb.append("\" ts=\"");
			// SimpleDateFormat and the shared Date are not thread-safe, so formatting locks on
			// date.
			synchronized ( date )
			{
				date.setTime( record.getMillis() );
				sb.append( sdf.format(date) );
			}
			final String classname = record.getSourceClassName();
			if ( classname != null ) 
			{
				sb.append("\" class=\"");
				sb.append(classname);
			}
			final String methodname = record.getSourceMethodName();
			if ( methodname != null )	
			{
				sb.append("\" method=\"");
				sb.append(methodname);
			}
			sb.append("\" level=\"");
			sb.append(record.getLevel().getName().toLowerCase());
			
			// The line lookup creates a Throwable for each record, so it runs only for records at
			// or above the configured level.
			if ( logLineNoLevel <= record.getLevel().intValue() )
			try 
			{
				Throwable myThrow = new Throwable();
				StackTraceElement[] myStack = myThrow.getStackTrace();
				int line;
				if (myStack == null)
				{
					line = -1;
				}	
				else if (myStack.length < 2)
				{ 
					line = -2;
				}	
				else 
				{
					line = -3;
					// Walks from the outermost frame inward, so the first Logger or Log frame
					// found is the outermost logging frame, and i+1 is its caller. Starting at
					// length-2 keeps i+1 in range. The values -1, -2 and -3 mark no stack, too
					// short a stack and no logging frame.
					for ( int i = myStack.length-2; i >=0; --i ) 
					{
						if ( "java.util.logging.Logger".equals(myStack[i].getClassName())
								|| Log.class.getName().equals(myStack[i].getClassName()) )
						{
							line = myStack[i+1].getLineNumber();
							break;
						}
					}
				}
				sb.append("\" line=\"");
				sb.append(line);
			}
			catch (RuntimeException ignore){}
			sb.append("\">");
			sb.append(linesep);
			sb.append( formatMessage(record) );
			sb.append(linesep);
			Throwable thrown = record.getThrown();
			if ( thrown != null ) 
			try 	
			{
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				thrown.printStackTrace(pw);
				pw.close();
				sb.append( sw.toString() );
			}
			catch (Exception _igore_) {}
			sb.append("</log>");
			sb.append(linesep);
			return sb.toString();
		}
	}
	private String getProperty(String name, String defaultVal)
	{
		final LogManager manager = LogManager.getLogManager();

		// Keys are prefixed with this class's name, such as de.lorvivia.toolkit.Log.port.
		String value = manager.getProperty(getClass().getName() + "." + name);

		return value != null ? value : defaultVal;
	}

	private int getIntProperty(String name, int defaultVal)
	{
		String value = getProperty(name, null);

		if (value == null)
			return defaultVal;

		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			return defaultVal;
		}
	}

	public Log()
	{
		String logid = getProperty("logid", "no_name_specified");
		String logLineNo = getProperty("logLineNo", null);

		if (logLineNo == null)
		{
			setFormatter(new XTPFormatter(logid, null));
		}
		else
		{
			try
			{
				setFormatter(new XTPFormatter(logid, Level.parse(logLineNo)));
			}
			catch (IllegalArgumentException e)
			{
				setFormatter(new XTPFormatter(logid, null));
			}
		}

		try
		{
			ds = new DatagramSocket();
			final InetSocketAddress sa = new InetSocketAddress(
					getProperty("host", "localhost"),
					getIntProperty("port", 40404)
			);
			ds.connect(sa);
			// The buffer is only a placeholder: publish replaces it with each encoded message
			// through setData.
			dp = new DatagramPacket(new byte[4096], 4096, sa);
		}
		catch (SocketException se)
		{
			se.printStackTrace();
			// With no socket, publish fails on every record and the exception is swallowed, so the
			// records are dropped.
			ds = null;
		}
	}

	public Log(String logid) 
	{
		String logLineNo = System.getProperty("tbmx.logserver.logLineNo",null);
		if ( logLineNo == null ) 
		{
			setFormatter( new XTPFormatter(logid,null) );
		}
		else 
		{
			try 
			{
				setFormatter( new XTPFormatter(logid,Level.parse(logLineNo)) );
			}
			catch (IllegalArgumentException e) 
			{
				setFormatter(new XTPFormatter(logid,null));
			}
		}

		try 
		{
			ds = new DatagramSocket();
			final InetSocketAddress sa = 
				new InetSocketAddress(
						System.getProperty("tbmx.logserver.host", "localhost"),
						Integer.getInteger("tbmx.logserver.port", 40404) );
			ds.connect(sa);
			dp = new DatagramPacket(new byte[4096], 4096, sa);
		}
		catch ( SocketException se ) 
		{
			se.printStackTrace();
			ds = null;
		}
	}
	
	public synchronized void publish(LogRecord r) 
	{
		try 
		{
			final String l = getFormatter().format(r);
			// setData also sets the length to the encoded size; a datagram that cannot be sent is
			// silently dropped.
			dp.setData( l.getBytes(UTF8) );
			ds.send(dp);
		}
		catch (Exception e) 
		{
		}
	}
	
	public void close() {
	}
	
	public void flush() {
	}
}
