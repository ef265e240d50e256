/*
 * Holds an append-only list of ticks for one period and range, fed through add. add first checks
 * each tick's type against the set derived from the period's count. When the range has a fixed
 * start, add also rejects ticks before the start, after a fixed end, earlier than the last
 * accepted tick, or repeating a type already stored at the last timestamp. Accepted ticks are
 * appended and reported to listeners only when no request is outstanding. cloneWithRangeFromData
 * turns a bound of now into a fixed one taken from the first or last stored tick.
 */
package de.lorvivia.toolkit.history;

import de.lorvivia.toolkit.TickDate;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TickHistory extends AbstractHistory<HistTick, HistTick> {
  private static final Logger          logger  = Logger.getLogger( TickHistory.class.getName() );
  /**
   * Vector-backed, and getEntries hands out this same list rather than a copy.
   */
  protected final List< HistTick >     entries = new Vector< HistTick >();
  /**
   * Timestamp of the last accepted tick, null until the first append; add compares against it to
   * reject out-of-order ticks.
   */
  private TickDate                     lastDate;

  public TickHistory(Calendar calendar, HistoryPeriod period, AbsoluteHistoryRange range) {
    super(calendar, period, range);
  }

  public TickHistory(Calendar calendar, HistoryPeriod period, AbsoluteHistoryRange range, List< HistTick > entries) {
    super(calendar, period, range);
    this.entries.addAll( entries );
  }

  /**
   * Types accepted by add, derived from the period's count through HistTick.toEnumSet.
   */
  public  EnumSet< HistTick.Type > getTypes() { return HistTick.toEnumSet( period.getCount() ); }

  @Override
  public Hist.Acc add(History<? extends HistTick> source, HistTick thi, TickDate lastTickDate) {
    if ( !getTypes().contains( thi.type ) ) {
      return Hist.Acc.BADTYPE;
    }
    if ( logger.isLoggable( Level.FINEST ) ) {
      logger.finest( "requestid=" + requestid + " waiting=" + waiting );     
    }
    // When the range starts at now, none of the ordering or range checks below run, and every tick
    // of an accepted type is appended.
    final boolean fAtTickPointByNow = getRange().isStartNow();
    if ( !fAtTickPointByNow ) {
      if ( thi.when.compareTo( getRange().getStart().getTickDate() ) < 0 ) {           
        return Hist.Acc.BEFORESTART;     
      }
      if ( lastDate != null ) {                     
        int cmp = thi.when.compareTo( lastDate );
        if ( cmp < 0 ) {
          return Hist.Acc.BEFORELAST;
        }
        // Example: with ticks of types A and B stored at the last timestamp, a new B at that time
        // returns ATLAST while a new C is appended; the backward scan stops at the first entry
        // older than the new tick.
        if ( cmp == 0 ) {
          // search the last entries with the same time for an entry of the same type
          for ( int i = entries.size() - 1; i >= 0; --i ) {
            HistTick oldEntry = entries.get( i );
            if ( oldEntry.when.compareTo( thi.when ) < 0 ) {
              break;
            }
            if ( oldEntry.type == thi.type ) {
              // already got that.
              return Hist.Acc.ATLAST;
            }         
          }
        }
      }
      // The end check runs only for a fixed end; an end of now accepts any later tick.
      if ( !getRange().isEndNow() ) {
        if ( thi.when.compareTo( getRange().getEnd().getTickDate() ) > 0 ) {
          return Hist.Acc.PASTEND;
        }
      }
    }

    // lastDate advances even when the range starts at now and the checks were skipped.
    lastDate = thi.when;
    entries.add( thi );

    // Listeners hear about each append only once no request is pending; the change reports one
    // entry at index size-1.
    if( waiting == 0 && requestid == 0 ) {
      fireHistChanged(HistoryListener.HistoryChange.EXTENDED, 0, 0, entries.size()-1, 1);
    }
    return Hist.Acc.APPEND;
  }

  @Override
  public  HistTick get( int num ) {
    return entries.get( num );
  }

  @Override
  public  int size() {
    return entries.size();
  }

  @Override
  public  List< HistTick > getEntries() {
    return entries;
  }

  @Override
  public  TickHistory cloneWithRangeFromData() {
    // A bound of now has to be taken from the data, so an empty history yields null in that case.
    if( ( range.getStart().isNow() || range.getEnd().isNow() ) && entries.isEmpty() ) {
    // cannot create range from data as there is no data yet
      return null;
    }

    // Only bounds that are now are replaced; a fixed start or end is reused unchanged.
    HistoryMarker dataStart = range.getStart().isNow() ?
        new HistoryMarker(entries.get( 0 ).when) :
        range.getStart();
        
    HistoryMarker dataEnd = range.getEnd().isNow() ?
        new HistoryMarker(entries.get( entries.size()-1 ).when.addUniquifier( 1 )) :
        range.getEnd();
    // uniquifier 1 is added so that the last entry lies inside the range
        
    AbsoluteHistoryRange dataRange = new AbsoluteHistoryRange(dataStart, dataEnd);
    // The four-argument constructor copies the current entries into the clone's own list.
    TickHistory clone = new TickHistory(calendar, period, dataRange, entries);
    return clone;
  }

  @Override
  public void addLiveHistory( History< HistTick > source ) {
    addSource( source );
  }
}
