package de.lorvivia.toolkit;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * a simple <i>Set&lt;String&gt;</i>
 */
public class StringSet implements Comparable<String> {


  public StringSet(String csv) {
    addCSV(csv);
  }

  public StringSet() {
  }

  /**
   * Linear duplicate scan, so each add costs O(n). Insertion order is kept, which fixes the order
   * in toString.
   */
  public synchronized void add(String s) {
    if (items == null) {
      items = new ArrayList<String>();
    }
    for (int c = 0; c < items.size(); c++) {
      if (s.equals(items.get(c))) {
        return;
      }
    }
    items.add(s);
    cachedString = null;
  }

  public synchronized void remove(String s) {
    if (items != null) {
      if (items.remove(s)) {
        cachedString = null;
      }
    }
  }

  public synchronized int size() {
    if (items == null) {
      return 0;
    }
    return items.size();
  }

  /**
   * Input with no comma is added whole, spaces included; with a comma, both commas and spaces
   * separate entries and empty tokens are skipped.
   */
  public void addCSV(String csv) {
    if (csv == null) {
      return;
    }
    if (csv.indexOf(',') == -1) { // single entry (no commas)
      add(csv);
      return;
    }
    StringTokenizer stz = new StringTokenizer(csv, ", "); // several entries (one or more commas)
    while (stz.hasMoreTokens()) {
      add(stz.nextToken());
    }
  }

  /**
   * returns the elements contained in this StringSet as a comma separated representation.
   * The returned string is cached until the set is modified.
   */
  public String toString() {
    if (items == null) {
      return "";
    }
    synchronized (this) {
      if (cachedString == null) {
        StringBuffer sb = new StringBuffer();
        for (int c = 0; c < items.size(); c++) {
          if (c > 0) {
            sb.append(',');
          }
          sb.append(items.get(c));
        }
        cachedString = sb.toString();
      }
      return cachedString;
    }
  }

  public int compareTo(String s) {
    return toString().compareTo(s);
  }

  private String cachedString;
  private List<String> items;
}
