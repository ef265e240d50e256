/*
 * Provides a thread base class whose outgoing messages pass through a queue drained by a separate
 * writer thread, so callers of queueMsg never block on socket output. queueMsg appends under the
 * queue's lock and wakes the writer. The writer takes one message at a time and sends it through
 * the writer it currently holds. Interrupting the writer, as die does, makes it drop the queue, so
 * later queueMsg calls return false.
 */
package de.lorvivia.toolkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.LinkedList;

public abstract class TMsgWritingThread extends Thread
{
	private static final class WriteHandler extends Thread
	{
		private final LinkedList<TMsg> q;
		private final TMsgWritingThread parent;
		private PrintWriter sw;
		
		public WriteHandler(LinkedList<TMsg> q, TMsgWritingThread parent)
		{
			super("Write Handler for " + parent);
			this.q = q;
			this.parent = parent;
		}
		
		protected void setPrintWriter(PrintWriter sw) { this.sw = sw; }
		
		public void run()
		{
			try
			{
				for (;;)
				{
					TMsg m = null;
					
					synchronized (q)
					{
						// Waiting releases the lock; after waking, the loop rechecks the queue,
						// and sending happens outside the lock so queueMsg is not held up by I/O.
						if (q.size() > 0) m = q.removeFirst();
						else q.wait();
					}
					
					if (m != null) m.send(sw);
				}
			}
			catch (InterruptedException e)
			{
				parent.killQueue();
			}
		}
	}
	
	private final WriteHandler wh;
	protected Socket s;
	protected PrintWriter sw;
	protected BufferedReader sr;
	
	/**
	 * Shared with the handler, which keeps its own reference; killQueue nulls only this field.
	 */
	private LinkedList<TMsg> q = new LinkedList<TMsg>();
	
	public boolean queueMsg(TMsg m)
	{
		if (q == null) return false;
		
		synchronized (q)
		{
			q.add(m);
			q.notify();
		}
		return true;
	}
	
	public TMsgWritingThread(String id)
	{
		super(id);
		wh = new WriteHandler(q, this);
		wh.start();
	}

	public TMsgWritingThread(String id, Socket s, boolean withZLib)
	{
		super(id);
		wh = new WriteHandler(q, this);
		// Here the socket and writer are set before the handler starts. With the other
		// constructor, setSocket must come before messages are queued, or the handler passes a
		// null writer to send.
		setSocket(s,withZLib);
		wh.start();
	}
	
	protected void killQueue()
	{
		q = null;
	}
	
	public void die()
	{
		try { s.close(); wh.interrupt(); interrupt(); } catch (Exception e) { }
		s = null;
	}

	public void setSocket(Socket s, boolean withZLib)
	{
		final Charset charsetToUse = Utility.UTF8;		
		try
		{
			this.s = s;
			// Reads time out after 60 seconds, Nagle's delay is off and the send buffer is 128
			// KiB; the PrintWriter flushes automatically on println.
			s.setSoTimeout(60000);
			s.setTcpNoDelay(true);
			s.setSendBufferSize(131072);
			if (!withZLib)
			{
				sw = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), charsetToUse),true);
				sr = new BufferedReader(new InputStreamReader(s.getInputStream(), charsetToUse));
			}
			else
			{
				sw = new PrintWriter(new OutputStreamWriter(new FlushableGZIPOutputStream(s.getOutputStream(),65536), charsetToUse),true);
				sr = new BufferedReader(new InputStreamReader(new SaneGZIPInputStream(s.getInputStream()), charsetToUse));
			}
			wh.setPrintWriter(sw);
		}
		catch (Exception e)
		{
			// Failures are only printed, so s may already be set while the streams are not.
			e.printStackTrace();
		}
	}	
}
