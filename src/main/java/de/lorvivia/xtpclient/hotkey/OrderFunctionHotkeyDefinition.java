/*
 * Turns a stored order function into a hotkey: the definition wraps an OrderFunction whose
 * parameters are read from, and written to, the same settings element on which HotkeyManager saves
 * keystrokes. It has no default keystroke, so it fires only after a binding is loaded or set. Both
 * perform paths run the function with a client-source tag, built from the owning view's ID, and a
 * localized text naming the keystroke; only the key path appends the keystroke in hex.
 */
package de.lorvivia.xtpclient.hotkey;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPView;
import de.lorvivia.xtpclient.settings.OrderFunction;

import javax.swing.KeyStroke;

public class OrderFunctionHotkeyDefinition extends HotkeyDefinition {

    protected static final String TYPE = "order";

    protected static final String ATTRIBUTE_HOTKEY_ACTION = "action";
    protected static final String ATTRIBUTE_HOTKEY_SIZETYPE = "sizetype";
    protected static final String ATTRIBUTE_HOTKEY_SIZEEXTRA = "sizeextra";
    protected static final String ATTRIBUTE_HOTKEY_PRICETYPE = "pricetype";
    protected static final String ATTRIBUTE_HOTKEY_PRICEOFFSET = "priceoffset";
    protected static final String ATTRIBUTE_HOTKEY_CONFIRMREQUEST = "confirmreq";

    /**
     * Joins modifiers and key code in hex with a plus; for example, F2 with no modifiers gives
     * "0+71". A null keystroke gives null.
     */
    private static String toHexString(KeyStroke keyStroke) {

        if (keyStroke != null) {
            String text = Integer.toHexString(keyStroke.getModifiers());
            text += "+";
            text += Integer.toHexString(keyStroke.getKeyCode());
            return text;
        }
        else {
            return null;
        }
    }

    /**
     * Created with zero and null parameters in the constructor, then filled in by load or by
     * callers through getFunction.
     */
    private OrderFunction function;

    public OrderFunctionHotkeyDefinition(XTPEnvironment environment) {
        super(TYPE, null);
        function = new OrderFunction(environment, 0, 0, 0, 0, null, 0);
    }

    public OrderFunction getFunction() {
        return function;
    }

    /**
     * A menu trigger carries the ":mu" tag without the hex keystroke; the keystroke appears only
     * in the formatted text.
     */
    public void performFromMenu(XTPView owner, KeyStroke actuallyKeyStroke) {
        String clientSource = owner.getDescription().getID() + ":mu";
        function.perform(clientSource,
            MessageFormat.format(
                Messages.getString("OrderFunctionHotkeyDefinition.menuForHotkeyFormat"),
                new Object[]{Util.keyStrokeToString(actuallyKeyStroke)}));
    }

    @Override
    public boolean perform(XTPView owner, KeyStroke triggerKeyStroke) {
        // Without an active view nothing runs, and dispatch reports the key as unhandled;
        // otherwise the hotkey always counts as handled.
        if (owner == null) {
            return false;
        }
        // For example, a view with ID "v" triggered by F2 gives the client source "v:ky0+71".
        String clientSource = owner.getDescription().getID() + ":ky";
        String keyHexString = toHexString(triggerKeyStroke);
        if( keyHexString != null){
            clientSource = clientSource + keyHexString;
        }
        function.perform(clientSource,
            MessageFormat.format(
                Messages.getString("OrderFunctionHotkeyDefinition.hotkeyFormat"),
                new Object[]{Util.keyStrokeToString(triggerKeyStroke)}));
        return true;
    }

    @Override
    public String getDescription() {
        return function.getParamString(false);
    }

    @Override
    public String getTarget() {
        return Messages.getString("OrderFunctionHotkeyDefinition.targetName");
    }

    @Override
    public String getAction() {
        return function.getActionString();
    }

    /**
     * Missing attributes fall back to 0 or null, except the price offset, which keeps its current
     * value when absent.
     */
    public void load(UElement hotkeyEl) {
        getFunction().setAction(hotkeyEl.getIntegerAttribute(ATTRIBUTE_HOTKEY_ACTION, 0));
        getFunction().setSizeType(hotkeyEl.getAttribute(ATTRIBUTE_HOTKEY_SIZETYPE, null));
        getFunction().setSizeExtra(hotkeyEl.getIntegerAttribute(ATTRIBUTE_HOTKEY_SIZEEXTRA, 0));
        getFunction().setPriceType(hotkeyEl.getAttribute(ATTRIBUTE_HOTKEY_PRICETYPE, null));
        String priceOffset = hotkeyEl.getAttribute(ATTRIBUTE_HOTKEY_PRICEOFFSET, null);
        if (priceOffset != null) {
            getFunction().setPriceOffset(new OrderFunction.PriceOffset(priceOffset));
        }
        getFunction().setConfirmReq(hotkeyEl.getAttribute(ATTRIBUTE_HOTKEY_CONFIRMREQUEST, null));
    }

    @Override
    public UElement save(UElement settingsEl) {
        // The base class creates the element, and the function's parameters are added only when it
        // did. HotkeyConfiguration.save then adds the keystroke to the same element.
        UElement hotkeyEl = super.save(settingsEl);
        if (hotkeyEl != null) {
            hotkeyEl.setAttribute(ATTRIBUTE_HOTKEY_ACTION, getFunction().getAction());
            hotkeyEl.setAttribute(ATTRIBUTE_HOTKEY_SIZETYPE, getFunction().getSizeTypeString());
            hotkeyEl.setAttribute(ATTRIBUTE_HOTKEY_SIZEEXTRA, Integer.toString(getFunction().getSizeExtra()));
            hotkeyEl.setAttribute(ATTRIBUTE_HOTKEY_PRICETYPE, getFunction().getPriceTypeString());
            hotkeyEl.setAttribute(ATTRIBUTE_HOTKEY_PRICEOFFSET, getFunction().getPriceOffsetString());
            hotkeyEl.setAttribute(ATTRIBUTE_HOTKEY_CONFIRMREQUEST,
                    OrderFunction.confirmReqToString(getFunction().getConfirmReq()));
        }
        return hotkeyEl;
    }

    @Override
    public String toString() {
        return "[" + getClass().getName() + ": function.paramString=" + function.getParamString(true) + "]";
    }
}
