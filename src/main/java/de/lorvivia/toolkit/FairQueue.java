/*
 * Hands out jobs round-robin across owners: each owner has its own list inside an
 * insertion-ordered map, and get takes one job from the first owner and moves that owner to the
 * end if it still has jobs. Example: A adds a1 and a2, B adds b1; get returns a1, b1, a2. get
 * blocks while the queue is empty.
 */
package de.lorvivia.toolkit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FairQueue<O,J>
{
  public void add(O owner, J obj)
  {
    synchronized(q)
    {
      List<J> sq = q.get(owner);
      if (sq == null)
      {
        sq = new ArrayList<J>();
        q.put(owner, sq);
      }
      sq.add(obj);
      cnt++;
      // Wakes one waiting get per added job.
      q.notify();
    }
  }

  public void removeAll(O owner)
  {
    synchronized(q)
    {
      List<J> l = q.remove(owner);
      if (l != null)
      {
        cnt-=l.size();
      }
    }
  }

  public J get()
  {
    synchronized(q)
    {
      try
      {
    	while(true)
    	{
          if (q.size() > 0)
          {
            Iterator<Map.Entry<O,List<J>>> i = q.entrySet().iterator();
            Map.Entry<O,List<J>> me = i.next();
            // take the first owner out of the queue
            i.remove();
            List<J> l = me.getValue();
            J job = l.remove(0);
            if (l.size()>0)
            {
              // owner has more jobs, re-queue it at the end
              q.put(me.getKey(),l);
            }
            cnt--;
            return job;
          }
          q.wait();
    	}
      }
      catch (InterruptedException e)
      {
      }
    }
    // Reached only when a waiting get is interrupted, which returns null instead of a job.
    return null;
  }

  public int size()
  {
    return cnt;
  }
  
  private Map<O,List<J>> q = new LinkedHashMap<O,List<J>>();
  private int cnt;
}
