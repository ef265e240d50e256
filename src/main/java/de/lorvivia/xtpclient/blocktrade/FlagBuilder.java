/*
 * Each addFlag overload converts its value to text once and appends it to both the string and the
 * list, so both hold the same entries in the same order. Booleans become Y or N, and numbers use
 * Integer.toString or Double.toString, so 100.0 keeps its ".0".
 */
package de.lorvivia.xtpclient.blocktrade;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects key/value flags both as a list and as a "key=value;" string.
 */
public class FlagBuilder {

  public static class Flag {

    public final String key;
    public final String value;

    public Flag(String key, String value) {
      this.key = key;
      this.value = value;
    }

  }

  private List<Flag> flagList;
  private StringBuilder sb = new StringBuilder();

  public FlagBuilder() {
    flagList = new ArrayList<Flag>();
  }

  public void addFlag(String key, boolean value) {
    String v = value ? "Y" : "N";
    sb.append(key).append("=").append(v).append(";");
    flagList.add(new Flag(key, v));
  }

  public void addFlag(String key, String value) {
    sb.append(key).append("=").append(value).append(";");
    flagList.add(new Flag(key, value));
  }

  public void addFlag(String key, int value) {
    String v = Integer.toString(value);
    sb.append(key).append("=").append(v).append(";");
    flagList.add(new Flag(key, v));
  }

  public void addFlag(String key, double value) {
    String v = Double.toString(value);
    sb.append(key).append("=").append(v).append(";");
    flagList.add(new Flag(key, v));
  }

  /**
   * A null value is dropped entirely, so neither the string nor the list receives the key.
   */
  public void addFlag(String key, Object value) {
    if (value == null) return;
    String v = value.toString();
    sb.append(key).append("=").append(v).append(";");
    flagList.add(new Flag(key, v));
  }

  /**
   * Returns the internal list itself, so entries added later also appear in it.
   */
  public List<Flag> getFlagList() {
    return flagList;
  }

  @Override
  public String toString() {
    return sb.toString();
  }

}
