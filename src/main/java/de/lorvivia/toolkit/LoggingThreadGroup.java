/*
 * Runs a task in a thread group that logs every uncaught throwable before the default ThreadGroup
 * handling. Exceptions are logged as warnings. Errors are logged as severe and, depending on a
 * system property, may end the process with status 3. If logging itself fails, both throwables are
 * printed and the process exits with status 4.
 */
package de.lorvivia.toolkit;

import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggingThreadGroup extends ThreadGroup
{
	private Logger Log = Logger.getLogger( LoggingThreadGroup.class.getName() );
	
	public LoggingThreadGroup(String name, Logger L )
	{
		super(name);
		Log = L;
	}

	public LoggingThreadGroup(ThreadGroup parent, String name, Logger L)
	{
		super(parent,name);
		Log = L;
	}
	
	public void uncaughtException(Thread t, Throwable e)
	{
		try 
		{
			if ( e instanceof Exception )
			{
				Log.log(
					Level.WARNING,
					"Thread " + t.getClass().getName() + 
					" has uncaught Exception " + e.getClass().getName(), e );
				Log.fine("Details: Thread "+t);
			}	
			else if ( e instanceof Error ) 
			{
				// "all", the default, stops on any Error and "none" on none; any other value is a
				// comma-separated list of exact Error class names, so subclasses do not match.
				String stopOnError = System.getProperty("tbmx.toolkit.loggingthreadgroup.stoponerror","all");
				boolean IwillStopp;
				if ( "all".equals(stopOnError) ) IwillStopp = true;
				else
				if ( "none".equals(stopOnError) ) IwillStopp = false;
				else
				{
					StringTokenizer tokens = new StringTokenizer(stopOnError,",");
					IwillStopp = false;
					while ( tokens.hasMoreElements() )
					{
						if ( tokens.nextToken().equals(e.getClass().getName()) )
						{
							IwillStopp = true;
							break;
						}
					}
				}
				Log.log(
					Level.SEVERE,
					"Thread " + t.getClass().getName() + 
					" has uncaught Error " + e.getClass().getName()
					+ ( IwillStopp?" and Application will be terminated.":" but Application continues." )
					, e );
				Log.fine("Details: Thread "+t);
				if ( IwillStopp )
				{
					// Exiting here skips the super.uncaughtException call below.
					System.exit( 3 );
				}
			}
			else 
			{
				Log.log(
					Level.SEVERE,
					"Thread " + t.getClass().getName() + 
					" has ... what the he hell is it? " + e.getClass().getName(), e );
				Log.fine("Details: Thread "+t);
			}
			super.uncaughtException(t, e);
		}
		catch ( Throwable loggingFailed ) 
		{
			try { 
				e.printStackTrace(); 
				loggingFailed.printStackTrace(); 
			} catch (Throwable _ommited) {}
			System.exit(4);
		}
	}

	public static void execute(Runnable toExecute, Logger L)
	{
		String doGroup = System.getProperty("tbmx.toolkit.loggingthreadgroup","true");
		// Any value other than "true", in any case, runs the task synchronously on the caller's
		// thread, outside this group's handler.
		if ( "true".equalsIgnoreCase(doGroup) ) 
		{
			LoggingThreadGroup group = new LoggingThreadGroup("GlobalLoggerGroup",L);
			Thread StartupWorker = new Thread(group,toExecute,"GlobalLoggerThread");
			StartupWorker.start();
		}
		else toExecute.run();
	}
}
