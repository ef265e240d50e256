package de.lorvivia.toolkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * String to string translator class. Input strings are mapped to output strings. Rules can be specified
 * as regular expressions.<p>
 *
 * Mapping rules are entered as string list: <code>
 *   input-regex1=ouput1,input-regex2=output2[,default-output]
 * </code>
 *
 * Attempts to translate an unknown input string will result in the null value (unless a default output
 * value is specified). The input-regex/output pairs must not contain any white space.
 */
public class StringMapper {

  /**
   * Compared by reference in map, so only this exact constant means "return the input"; an equal
   * string read from a rule list is treated as a plain default value.
   */
  public static final String DEFAULT_IS_INPUT = "DFI"; // default = input

  /**
   * creates an input-string translator which can handle <code>list</code> input/output
   * references. Missing entries are translated to the null value, this means any unknown
   * input string is perceived as invalid.
   */
  public static StringMapper create(String list) throws PatternSyntaxException {
    return new StringMapper(list, true, null);
  }

  /**
   * creates an input-string translator which can handle <code>list</code> input/output
   * references. Default-values are only allowed when the parameter defAllowed is set
   * to <code>true</code>. Missing entries are (when no default value exists) translated
   * to the null value, this means any unknown input string is perceived as invalid.
   */
  public static StringMapper create(String list, boolean defAllowed) throws PatternSyntaxException {
    return new StringMapper(list, defAllowed, null);
  }

  /**
   * creates an input-string translator which can handle <code>list</code> input/output
   * references. Missing entries are translated to the default value.
   */
  public static StringMapper create(String list, String defVal) throws PatternSyntaxException {
    return new StringMapper(list, true, defVal);
  }

  /**
   * creates an input-string translator which can handle <code>list</code> input/output
   * references. Default-values are only allowed when the parameter defAllowed is set
   * to <code>true</code>. Missing entries are translated to the default value from the list
   * or else to <code>defVal</code>, which may be the null value, this means any unknown
   * input string is perceived as invalid.
   */
  public static StringMapper create(String list, boolean defAllowed, String defVal) throws PatternSyntaxException {
    return new StringMapper(list, defAllowed, defVal);
  }

  /**
   * translates a string
   */
  public String map(String inp) {
    if (inp != null) {
      for (int c = 0; c < smList.length; c++) {
        Matcher m = smList[c].pattern.matcher(inp);
        if (m.matches()) {
          // A replacement with a backslash or a dollar sign not followed by a group number is read
          // as a group reference and can throw.
          return m.replaceAll(smList[c].replacement);
        }
      }
    }
    if (defVal == DEFAULT_IS_INPUT) { // i.e., default value is referenced to the current input element
      return inp;
    }
    return defVal;
  }

  /**
   * collects all known (mapped) input strings that are contained in this translator.
   * Default values are not part of the returned collection.
   */
  public Collection<String> getAllMappedInputStrings() {
    // Returns the internal list itself, so callers see the regex sources as written.
    return inputStrings;
  }

  /**
   * a translater which does always return the null value. Attempts to translate an unknown input string
   * will result in the null value.
   */
  public final static StringMapper NULL_MAPPER = new NullMapper();

  /**
   * a translater which did not translate values. Attempts to translate an unknown input string
   * will result in the input string.
   */
  public final static StringMapper PASSTHROUGH_MAPPER = new PassthroughMapper();

  // ***************************************************************************
  private static class PatternRule {
    Pattern pattern;
    String replacement;

    PatternRule(String pattern, String replacement) {
      this.pattern = Pattern.compile(pattern);
      this.replacement = replacement;
    }
  }

  // ***************************************************************************
  private String defVal;
  private PatternRule[] smList;
  private Collection<String> inputStrings;

  private StringMapper(String list, boolean defAllowed, String defdefVal) {
    this.defVal = defdefVal; // default value
    // Splits on each comma or space, so two separators in a row give an empty part; that part has
    // no '=' and counts as a default value.
    String[] parts = list.split(",| ");
    List<PatternRule> smList = new ArrayList<PatternRule>(parts.length);
    this.inputStrings = new ArrayList<String>();
    for (int c = 0; c < parts.length; c++) {
      // The limit of 2 splits only at the first '=', so the output may contain '='. A part with no
      // '=' is taken as the default, and a later default replaces an earlier one.
      String[] sp = parts[c].split("=", 2);
      if (sp.length == 1) {
        if (defAllowed == false) {
          throw new PatternSyntaxException("Default value not allowed", list, 0);
        }
        defVal = sp[0];
      } else {
        smList.add(new PatternRule(sp[0], sp[1]));
        inputStrings.add(sp[0]);
      }
    }
    this.smList = smList.toArray(new PatternRule[smList.size()]);

  }

  /**
   * Used only by the fixed mappers below; smList stays null, so they must override map.
   */
  protected StringMapper() {
  }

  private final static class NullMapper extends StringMapper {
    protected NullMapper() {
    }

    public String map(String s) {
      return null;
    }
  }

  private final static class PassthroughMapper extends StringMapper {
    protected PassthroughMapper() {
    }

    public String map(String s) {
      return s;
    }
  }
}
