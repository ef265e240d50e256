package de.lorvivia.xtpclient.desktop;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.UNodeList;
import de.lorvivia.xtpclient.beans.ActiveItemSelector;

import java.util.HashMap;
import java.util.Map;

/**
 * One kind of item of a desktop toolbar (a view button or a widget such as the clock), or one
 * placed item, which is a clone of its kind with parameters of its own (the clock's time zone and
 * colour). Definitions are equal when their types are.
 */
public class DesktopToolbarItemDefinition extends ActiveItemSelector.CloneableItemContent<DesktopToolbarItemDefinition> {
  private static final String PARAMETER_EL = "parameter";
  private static final String PARAMETER_NAME_ATTR = "name";
  private static final String PARAMETER_VALUE_ATTR = "value";

  private final String type;
  private final String description;
  private final boolean multipleUseable;
  /**
   * Each instance owns its map; clone copies the entries into a new one.
   */
  private Map<String, Object> parameters = new HashMap<>();

  /**
   * @param type the type ID, unique among the kinds of items
   * @param description the text shown for the item in the settings
   * @param multipleUseable whether a toolbar may hold more than one item of this type
   */
  public DesktopToolbarItemDefinition(String type, String description, boolean multipleUseable) {
    this.type = type;
    this.description = description;
    this.multipleUseable = multipleUseable;
  }

  public String getType() {
    return type;
  }

  public boolean isMultipleUseable() {
    return multipleUseable;
  }

  /**
   * Returns the live parameter map; the values are strings.
   */
  public Map<String, Object> getParameters() {
    // Not a copy: changes made through it reach saveParameters and later clones.
    return parameters;
  }

  public void putParameter(String name, String value) {
    parameters.put(name, value);
  }

  /**
   * Replaces the parameters by those stored in the item element.
   */
  public void loadParameters(UElement itemEl) {
    // Cleared first, so parameters missing from the element do not survive from before.
    parameters.clear();
    UNodeList parameterNL = itemEl.getUElementsByTagName(PARAMETER_EL);
    if (parameterNL != null) {
      for (UElement parameterEl : parameterNL) {
        String name = parameterEl.getAttribute(PARAMETER_NAME_ATTR, null);
        if (name != null) {
          // A parameter without a name is skipped; one without a value is stored as null.
          parameters.put(name, parameterEl.getAttribute(PARAMETER_VALUE_ATTR, null));
        }
      }
    }
  }

  public void saveParameters(UElement itemEl) {
    for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
      // Appends one element per parameter, in the map's iteration order.
      UElement parameterEl = itemEl.createChildElement(PARAMETER_EL);
      parameterEl.setAttribute(PARAMETER_NAME_ATTR, parameter.getKey());
      parameterEl.setAttribute(PARAMETER_VALUE_ATTR, String.valueOf(parameter.getValue()));
    }
  }

  /**
   * Returns a definition of the same type with a copy of the parameters.
   */
  @Override
  public DesktopToolbarItemDefinition clone() {
    DesktopToolbarItemDefinition clone = new DesktopToolbarItemDefinition(type, description, multipleUseable);
    // The values are strings, so sharing them is enough; only the map must be the clone's own.
    clone.parameters.putAll(parameters);
    return clone;
  }

  @Override
  public boolean equals(Object obj) {
    // Only the type counts: a placed item equals its kind and every item of the same type whatever
    // its parameters; hashCode follows the same rule.
    return obj instanceof DesktopToolbarItemDefinition && type.equals(((DesktopToolbarItemDefinition) obj).type);
  }

  @Override
  public int hashCode() {
    return type.hashCode();
  }

  @Override
  public String toString() {
    return description;
  }
}
