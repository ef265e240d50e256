/*
 * Parses a template once into an ordered list of constant and variable parts, then builds output
 * on demand by asking a Resolver for each variable's value. The constructor runs splitToParts to
 * fill the parts list, and appendContents walks that list in order, concatenating each part's
 * content. A variable part looks up its lowercased name and unwraps any ScriptUpdatableValue it
 * gets, recording it when a collection is passed. It then applies the null/not-null choice, the
 * format and the key=value replacements, and each of these texts is itself a template resolved
 * with the same resolver. resolveUpdatable uses the recorded values to return either a fixed
 * string or a composite value that recomputes the whole output whenever one of them reports a
 * change.
 */
package de.lorvivia.toolkit;

import de.lorvivia.toolkit.scripting.ScriptGettableClass;
import de.lorvivia.toolkit.scripting.ScriptGettableUtilities;
import de.lorvivia.toolkit.scripting.ScriptUpdatableValue;

import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 
    This class creates a value substitution engine, where a Resolver supplies
    values on demand for substitution into an output string.

    Supported syntax:
    <pre>
    $name                      value of "name"
    $$                         a literal '$'
    ${name,default}            value of "name", or "default" if it is unset
    ${name|format}             value formatted (numbers, dates, string width)
    ${name|key=value}          replace an exact or regex match of the value
    ${name?notNull:isNull}     substitute one of two texts depending on null
    </pre>

    Variable names are lowercased before they are passed to the Resolver.
    A resolved value may be a ScriptUpdatableValue; resolveUpdatable then
    returns a string value that is re-evaluated when such a value changes.
  
*/
public class Substitutor {

  /**
   * Holds one key=value replacement from a ${name|key=value} section. getContent first tries the
   * key as an exact string, then as a regular expression.
   */
  private static class KeyValue {
    public final String key;
    public final String value;
    public KeyValue(String key, String value) {
      this.key = key;
      this.value = value;
    }
  }

  /**
   * Use a ScriptGettableClass to resolve variables
   *
   */
  public static class ScriptGettableResolver<T> implements Resolver {

    private final ScriptGettableClass<T> rootSGC;
    private final T instance;

    public ScriptGettableResolver(ScriptGettableClass<T> rootSGC, T instance) {
      this.rootSGC = rootSGC;
      this.instance = instance;
    }

    @Override
    public Object resolve(String varName) {
      // Any failure from the reflective lookup is treated as an unset variable, so the part falls
      // back to its default text.
      try {
        return ScriptGettableUtilities.resolve(rootSGC, varName, instance);
      } catch (IllegalArgumentException e) {
        return null;
      } catch (IllegalAccessException e) {
        return null;
      } catch (InvocationTargetException e) {
        return null;
      }
    }

  }

  /**
   * Use a map to resolve variables
   *
   */
  public static class SimpleResolver implements Resolver {

    private final Map<String, ?> map;

    // keys are lowercased to match the lowercased variable names
    public SimpleResolver(Object[] [] mapEntries) {
      Map<String, Object> newMap = new HashMap<String, Object>();
      // Element 0 of each pair is cast to String and element 1 is the value. A later pair whose
      // key equals an earlier one after lowercasing replaces it.
      for (Object[] mapEntry : mapEntries) 
        newMap.put(((String)mapEntry[0]).toLowerCase(), mapEntry[1]);
      this.map = newMap;
    }

    public SimpleResolver(Map<String, ?> map) {
       // The map is used without lowercasing its keys, and lookups always use lowercased names, so
       // keys containing uppercase letters are never found.
       this.map = map;
    }

    @Override
    public Object resolve(String varName) {
      // An absent name yields null, which VariablePart treats as unset.
      return map.get(varName);
    }

  }


  /** Resolve external variable names into a value
  */
  public interface Resolver {
    public Object resolve(String varName);
  }

  /** Create a Substitutor from a string
   */
  public static Substitutor create(String text, boolean unsetEmpty) {
    return new Substitutor(text, unsetEmpty);
  }

  /** Create a substitutor from a string, with the unsetEmpty option on
    */
  public static Substitutor create(String text) {
    // With unsetEmpty on, an unset $name or ${name} without its own default gives an empty string
    // rather than the text "{name}".
    return create(text, true);
  }

  /**
   * The internal class used for calculating an updatable string value.
   * Listens to all referenced updatable values and re-evaluates the
   * substitution each time one of them changes.
   *
   */
  private class CompositeScriptUpdatableValue extends ScriptUpdatableValue<String> {

    private final Resolver resolver;
    private final Collection<ScriptUpdatableValue<?>> updatableValues;

    public CompositeScriptUpdatableValue(String initialValue, Resolver resolver, Collection<ScriptUpdatableValue<?>> updatableValues) {
      super(initialValue, true);
      this.resolver = resolver;
      // resolveUpdatable passes only the values that reported themselves updatable.
      this.updatableValues = updatableValues;
    }

    /**
     * The listener list is copied under the lock so listeners can be added or removed during a
     * notification. The new string is computed outside the lock by rerunning the whole
     * substitution with the same resolver and no collection, so the subscribed values stay the
     * ones collected at creation.
     */
    protected void notifyListeners() {
      List<UpdateListener<? super String>> listClone;
      synchronized (this) {
        if (listeners == null) return;
        listClone = new ArrayList<UpdateListener<? super String>>(listeners);
      }
      String newValue = Substitutor.this.resolve(resolver);
      for (UpdateListener<? super String> listener : listClone)
        listener.scriptValueUpdated(this, newValue);
    }

    /**
     * One lazily created proxy is shared by all underlying values and forwards any change, from
     * whichever value, to notifyListeners.
     */
    private UpdateListener<Object> proxyListener;
    private List<UpdateListener<? super String>> listeners;

    @Override
    public void doAddUpdateListener(UpdateListener<? super String> listener) {
      synchronized (this) {
        if (proxyListener == null) {
          proxyListener = new UpdateListener<Object>() {
            @Override
            public void scriptValueUpdated(ScriptUpdatableValue<?> response, Object value) {
              notifyListeners();
            }
          };
        }
        if (listeners == null)
          listeners = new ArrayList<UpdateListener<? super String>>();
        listeners.add(listener);
      }
      // The proxy is registered with every underlying value each time a listener is added, not
      // only for the first listener.
      for (ScriptUpdatableValue<?> uv: updatableValues)
        uv.addUpdateListener(proxyListener);
    }

    @Override
    public void removeUpdateListener(UpdateListener<? super String> listener) {
      listeners.remove(listener);
      // The proxy is detached from the underlying values only once the last listener has gone.
      if (listeners.isEmpty()) 
        for (ScriptUpdatableValue<?> uv: updatableValues)
          uv.removeUpdateListener(proxyListener);
    }
  }

  /**
   * Produce a content from the substitutor through its context bindings
   */
  public String resolve(Resolver resolver) {
    return resolve(resolver, null);
  }

  /**
   * Produce a content from the substitutor through its context bindings,
   * and subscribe to any future changes, or return an unchangeable string
   * if the outcome is purely constant.
   */
  public ScriptUpdatableValue<String> resolveUpdatable(Resolver resolver) {
    // Collects every value met during this single evaluation, including those inside nested
    // null/not-null and replacement texts.
    Collection<ScriptUpdatableValue<?>> uvs = new ArrayList<ScriptUpdatableValue<?>>();
    String value = resolve(resolver, uvs);
    boolean updatable = false;
    Iterator<ScriptUpdatableValue<?>> it = uvs.iterator();
    while (it.hasNext()) {
      ScriptUpdatableValue<?> uv = it.next();
      // Values that report themselves not updatable are dropped. If none remain, the result can
      // never change and a fixed value is returned.
      if (uv.isUpdatable())
        updatable = true;
      else 
        it.remove();
    }
    if (!updatable) 
      return new ScriptUpdatableValue.ScriptFixedValue<String>(value);
    ScriptUpdatableValue<String> csuv = new CompositeScriptUpdatableValue(value, resolver, uvs);
    return csuv;
  }

  private String resolve(Resolver resolver, Collection<ScriptUpdatableValue<?>> updatableValues) {
    StringBuilder sb = new StringBuilder();
    // A null collection means no values are recorded.
    appendContents(resolver, sb, updatableValues);
    return sb.toString();
  }

  /**
   * Draw content from the substitutor, ready for output.  Referenced
   * updatable values are collected into updatableValues if it is not null.
   */
  public void appendContents(Resolver resolver, StringBuilder sb, Collection<ScriptUpdatableValue<?>> updatableValues) {
    // Each VariablePart consults the resolver again, so a name used twice is resolved twice.
    for (Part part : parts) 
      sb.append(part.getContent(resolver, updatableValues));
  }

  /** Represent a part of the substitution */
  protected static abstract class Part {
    public abstract String getContent(Resolver resolver, Collection<ScriptUpdatableValue<?>> updatableValues);
  }

  private static class ConstantPart extends Part {
    final String contents;
    public ConstantPart(String contents) {
      this.contents = contents;
    }

    @Override
    public String getContent(Resolver resolver, Collection<ScriptUpdatableValue<?>> updatableValues) {
      return this.contents;
    }

    public String toString() {
      return "[CP:"+contents+"]";
    }
  }

  private static class VariablePart extends Part {
    private String name;
    private String def;
    private String format;
    private List<KeyValue> params;
    private String isNullStr;
    private String isNotNullStr;

    public VariablePart(String name, String def) {
      this(name, def, null, null, null, null);
    }

    public VariablePart(String name, String def, String format, List<KeyValue> params, String isNullStr, String isNotNullStr) {
      this.name = name.toLowerCase();
      this.def = def;
      this.params = params;
      this.format = format;
      this.isNullStr = isNullStr;
      this.isNotNullStr = isNotNullStr;
    }

    @Override
    public String getContent(Resolver resolver, Collection<ScriptUpdatableValue<?>> scriptUpdatableValues) {
      // Without a resolver the default is returned directly, skipping the conditional texts,
      // formatting and replacements.
      if (resolver == null) return def;
      Object resolved = resolver.resolve(name);
      if (resolved instanceof ScriptUpdatableValue) {
        ScriptUpdatableValue<?> suv = (ScriptUpdatableValue<?>)resolved;
        // Every unwrapped value is recorded, even one that is not updatable; resolveUpdatable
        // filters them later.
        if (scriptUpdatableValues != null) scriptUpdatableValues.add(suv);
        resolved = suv.getValue();
      }
      // The chosen conditional text replaces the value before formatting. For example, ${x?yes:no}
      // with x=5 yields "yes", and with x unset yields "no". If x is unset and there is no ':'
      // part, the value stays null and the default is used.
      if (resolved == null) {
        if (isNullStr != null) {
          Substitutor sub = Substitutor.create(isNullStr);
          resolved = sub.resolve(resolver, scriptUpdatableValues);
        }
      } else {
       if (isNotNullStr != null) {
          Substitutor sub = Substitutor.create(isNotNullStr);
          resolved = sub.resolve(resolver, scriptUpdatableValues);
        }
      }
      String formatted = format(resolved);
      if (params != null) {
        // An exact key match anywhere in the list beats any regex. With ${n|1=one|.*=many}, n=1
        // formats to "1" and exactly matches "one"; n=3 reaches the regex loop and ".*" gives
        // "many". Among regex keys, the first full match in order wins.
        boolean straightMatched = false;
        for (KeyValue kv : params) {
          if (formatted != null && kv.key.equals(formatted) && kv.value != null) {
           Substitutor sub = Substitutor.create(kv.value);
            formatted = sub.resolve(resolver, scriptUpdatableValues);
            straightMatched = true;
            break;
          }
        }
        if (!straightMatched) {
          for (KeyValue kv : params) {
            if (formatted != null && Pattern.compile(kv.key).matcher(formatted).matches() && kv.value != null) {
              Substitutor sub = Substitutor.create(kv.value);
              formatted = sub.resolve(resolver, scriptUpdatableValues);
              break;
            }
          }
        }
      }
      // formatted is null only when the value was null and no null text applied.
      if (formatted == null) return def;
      return formatted;
    }

    public String toString() {
      return "[VP,"+name+","+def+"/"+params+"/"+format+"]";
    }
    
    /**
     * Width and optional precision for plain values. "10" right-justifies to 10 characters, "-10"
     * left-justifies, and ".3" keeps at most 3 characters. A width cannot begin with 0.
     */
    private static Pattern STRING_FORMAT_PATTERN = Pattern.compile("(-?[1-9][0-9]*(\\.[0-9]+)?)|(\\.[0-9]+)");

    private String format(Object forVal) {
      if (forVal == null)
        return null;
      if (forVal instanceof Number || forVal instanceof Date) {
        String locale = null;
        String fmt = format;
        // an optional two-letter locale prefix, e.g. "de" or "de,#.##"
        if (fmt != null && fmt.matches("[a-z][a-z](,.*)?")) {
          locale = fmt.substring(0, 2);
          // "de," has length 3 and leaves nothing after the comma, so the locale's default style
          // is used.
          if (fmt.length() > 3) fmt = fmt.substring(3);
          else fmt = null;
        }
        Format f;
        if (forVal instanceof Number) {
          if (fmt == null) 
            if (locale == null)
              f = NumberFormat.getInstance();
            else
              f = NumberFormat.getInstance(new Locale(locale));
          else if (locale != null)
            f = new DecimalFormat(fmt, new DecimalFormatSymbols(new Locale(locale)));
          else
            f = new DecimalFormat(fmt);
        } else {
          if (fmt == null)
            if (locale == null)
              f = DateFormat.getDateTimeInstance();
            else
              f = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, new Locale(locale));
          else if (locale != null)
            f = new SimpleDateFormat(fmt, new Locale(locale));
          else 
            f = new SimpleDateFormat(fmt);
        }
        return f.format(forVal);
      }
      // Other values accept only a width/precision format. Any other format string is ignored and
      // toString is used.
      if (format != null && STRING_FORMAT_PATTERN.matcher(format).matches())
        return String.format("%" + format + "s", forVal);
      return forVal.toString();
    }
  }

  /**
   * Filled once by the constructor and not changed afterwards, so repeated resolves parse nothing
   * again.
   */
  private final List<Part> parts = new ArrayList<Part>();
  private final boolean unsetEmpty;

  private Substitutor(String text, boolean unsetEmpty) {
    this.unsetEmpty = unsetEmpty;
    // A null text leaves parts empty, so every resolve returns "".
    if (text == null) return;
    splitToParts(text);
  }

  private void splitToParts(String text) {
    int offs = 0;
    int len = text.length();
    while (true) {
      int s = offs;
      char ch;
      while (s < len && text.charAt(s) != '$') s++;
      if (s != offs) {
        parts.add(new ConstantPart(text.substring(offs, s)));
        offs = s;
      }
      if (s >= len) return;
      s++;
      // A lone '$' at the very end is dropped and produces no output.
      if (s == len) return;
      ch = text.charAt(s);
      if (ch == '$') {
        parts.add(new ConstantPart("$"));
        offs = s + 1;
      } else if (ch == '{') {
        StringBuilder varname = new StringBuilder();
        StringBuilder defaultValue = null;
        StringBuilder paramName = null;
        StringBuilder paramVal = null;
        StringBuilder isNull = null;
        StringBuilder isNotNull = null;
        StringBuilder current = varname;
        List<KeyValue> params = null;
        String format = null;
        int ns = s + 1;
        // Counts nested braces so an inner template such as ${a?${b}} keeps its braces for later
        // parsing. The separators , = | ? : act only at level 0.
        int bracketLevel = 0;
        while (ns < len) {
          ch = text.charAt(ns);
          // A backslash copies the next character into the current section literally, even a
          // separator or brace. A trailing backslash is dropped.
          if (ch == '\\') {
            ns++;
            if (ns < len) current.append(text.charAt(ns));
          } else {
            if (bracketLevel == 0) {
              // Only a comma met before any '|' starts the default. Later commas stay as text, so
              // a number format like "#,##0" survives.
              if (ch == ',' && defaultValue == null && paramName == null) {
                defaultValue = new StringBuilder();
                current = defaultValue;
                ns++;
                continue;
              } else if (ch == '=' && paramName != null) {
                paramVal = new StringBuilder();
                current = paramVal;
                ns++;
                continue;
              } else if (ch == '|') {
                if (paramName != null) {
                  if (paramVal == null) {
                    format = paramName.toString();
                  } else {
                    if (params == null)
                       params = new ArrayList<KeyValue>();
                    params.add(new KeyValue(paramName.toString(), paramVal.toString()));
                  }
                }
                paramVal = null;
                paramName = new StringBuilder();
                current = paramName;
                ns++;
                continue;
              } else if (ch == ':' && isNotNull != null) {
                isNull = new StringBuilder();
                current = isNull;
                ns++;
                continue;
              } else if (ch == '?') {
                isNotNull = new StringBuilder();
                current = isNotNull;
                ns++;
                continue;
              }
            }
            if (ch == '{') {
              bracketLevel++;
              current.append(ch);
            } else if (ch == '}') {
              // A closing brace at level 0 ends the variable. A deeper one is kept and lowers the
              // level.
              if (bracketLevel > 0) current.append(ch);
              if (bracketLevel == 0) 
  	        break;
              else
                bracketLevel--;
            } else {
              current.append(ch);
            }
	  }
          // Without a closing brace the scan reaches the end, and the rest of the text becomes
          // this variable.
          ns++;
        }
        // Flushes the last '|' section, which no following '|' has closed.
        if (paramName != null) {
          if (paramVal == null) {
            format = paramName.toString();
          } else {
            if (params == null)
              params = new ArrayList<KeyValue>();
            params.add(new KeyValue(paramName.toString(), paramVal.toString()));
          }
        }
        String isNullStr = isNull != null ? isNull.toString() : null;
        String isNotNullStr = isNotNull != null ? isNotNull.toString() : null;
        // Without an explicit default, unsetEmpty chooses between "" and "{name}". For example, an
        // unset ${foo} with unsetEmpty off yields "{foo}" with no '$'.
        String defValStr = defaultValue != null ? defaultValue.toString() : (unsetEmpty ? "" : "{" + varname + "}");
        parts.add(new VariablePart(varname.toString(), defValStr, format, params, isNullStr, isNotNullStr));
        offs = ns + 1;
      } else {
        // A bare name is letters, digits and underscores: "$a.b" gives variable "a" followed by
        // the constant ".b". If no such character follows, the name is empty and the '$' is still
        // consumed.
        int ns = s;
        while (ns < len) {
          ch = text.charAt(ns);
          if (ch == '_' || Character.isLetterOrDigit(ch)) 
            ns++;
          else
            break;
        }
        String vn = text.substring(s, ns);
        parts.add(new VariablePart(vn, unsetEmpty ? "" : "{" + vn + "}"));
        offs = ns;
      }
    }
  }

  private void dumpParts(Resolver resolver) {
    // Prints each part beside its content, without recording updatable values.
    for (Part part : parts)
      System.out.println(part + " => " + part.getContent(resolver,  null));
  }

  public static void main(String[] args) throws Exception {
    // args[0] is the template and the remaining arguments are name/value pairs. Names must be
    // lowercase to be found, since this map's keys are not lowercased.
    Substitutor s = Substitutor.create(args[0], false);
    Map<String, String> map = new HashMap<String, String>();
    for (int c = 1; c < args.length; c+=2)
      map.put(args[c], args[c+1]);
    Resolver resolver = new SimpleResolver(map);
    System.out.println(s);
    s.dumpParts(resolver);
    System.out.println(s.resolve(resolver));
  }

}
