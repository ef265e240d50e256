/*
 * Builds trees of expressions that are evaluated against a Ticker's current quotes for an Account,
 * and saves or loads them as nested "expression" elements. Leaf nodes return either a constant or
 * one field of the Ticker's tick of a given type. Binary nodes apply one of the shared operator
 * singletons to two double subexpressions and yield either a double or a boolean. involves lets
 * callers skip recalculation: a binary node answers true when either operand does, so the answer
 * depends on the tick types in the leaves. saveSettings writes each node as a child element with a
 * type attribute and tags each operand with an id. The load functions dispatch on that type and
 * recurse, resolving operators by settingsID in the fixed operator arrays.
 */
package de.lorvivia.xtpclient.events;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.Account;
import de.lorvivia.xtpclient.marketdata.Ticker;
import de.lorvivia.xtpclient.marketdata.TickerListener;

import java.util.logging.Logger;

/**
 * Classes for expressions and operations on ticker data.
 * 
 * Expressions that calculate boolean values implement TickerExpressions.BooleanTickerExpression,
 * those who calculate a double values implement TickerExpressions.DoubleTickerExpression.
 * 
 * There are leaf expressions, using market data quoted for an instrument, and binary operations, taking
 * ticker expressions as operands and evaluating the results as one boolean or double value in one
 * expression. There are standards operations like adding, subtracting, etc. provided.
 * 
 * Expressions are saved/loaded to/from UElement objects using functions in this class.
 */
public final class TickerExpressions {
    /**
     * The only use is reporting a PHASE tick type in TickDouble.involves.
     */
    private static final Logger L = Logger.getLogger(TickerExpressions.class.getName());

    /**
     * Every node is written as an element with this tag; loading matches operands by this tag, so
     * it must stay stable for saved settings to load.
     */
    public static final String EXPRESSION_EL = "expression";
    public static final String TYPE_ATTR = "type";
    /**
     * Set only on operand elements, where it tells a binary node's first operand from its second.
     */
    public static final String ID_ATTR = "id";
    
    /**
     * saveSettings appends this node as a new child of parentEl and returns that child, so a
     * binary parent can then add the id attribute to it.
     */
    public static interface TickerExpression {
        UElement saveSettings(UElement parentEl);

        /**
         * If this expression contains updates of the given type the expression
         * must be recalculated when those updates occur.
         */
        boolean involves(int what);
    }

    /**
     * May return NaN when the needed market data is absent, as TickDouble does.
     */
    public static interface DoubleTickerExpression extends TickerExpression {
        double getDouble(Ticker t, Account account);
    }

    public static interface BooleanTickerExpression extends TickerExpression {
        boolean getBoolean(Ticker t, Account account);
    }
    
    // common
    public enum TickField { PRICE, SIZE }

    // operators
    /** Operators that are part of settings must be given a unique and consistent settingsID. */
    public abstract static class Operator {
        /**
         * Written to and read back from settings, so changing it makes previously saved
         * expressions unloadable.
         */
        public final String settingsID;
        /**
         * Also shown inside the binary expressions' toString output.
         */
        public final String displayText;
        public Operator(String settingsID, String displayText) {
            this.settingsID = settingsID;
            this.displayText = displayText;
        }
        @Override
        public String toString() {
            return displayText;
        }
    }
    
    /** Operator taking two double values and yielding a double value. */
    public static abstract class DoubleOperator extends Operator {
        public DoubleOperator(String settingsID, String displayText) {
            super(settingsID, displayText);
        }
        /**
         * Implemented by the anonymous operator instances below.
         */
        abstract double evaluate(double op1, double op2);
    }
    
    /** Operator comparing two double values and yielding a boolean value. */
    public static abstract class RelationalOperator extends Operator {
        public RelationalOperator(String settingsID, String displayText) {
            super(settingsID, displayText);
        }

        abstract boolean evaluate(double op1, double op2);
    }

    /** Classes for constant <code>double</code> values. 
     */
    public static class ConstantDouble implements DoubleTickerExpression {
        /**
         * Written as the type attribute and matched in loadDoubleTickerExpression.
         */
        private static final String TYPE = "constantDouble";
        // Attributes
        private static final String VALUE_ATTR = "value";
        private final double value;
        
        public ConstantDouble(double value) {
            this.value = value;
        }
        /**
         * Mirrors saveSettings by reading back the value attribute it wrote.
         */
        public ConstantDouble(UElement expressionEl) {
            this(expressionEl.getDoubleAttribute(VALUE_ATTR));
        }
        @Override
        public UElement saveSettings(UElement parentEl) {
            UElement expressionEl = createExpressionEl(parentEl, TYPE);
            expressionEl.setAttribute(VALUE_ATTR, value);
            return expressionEl;
        }
        public double getValue() {
            return value;
        }
        @Override
        public double getDouble(Ticker t, Account account) {
            return value;
        }
        @Override
        public boolean involves(int what) {
            return false;
        }
        @Override
        public String toString() {
            // Returns a fixed label, not the number, so two different constants print the same.
            return "Value:";
        }
        @Override
        public int hashCode() {
            // Folds the 64 IEEE bits into 32 by XOR-ing the high and low halves, which is the same
            // result Double.hashCode gives.
            long temp = Double.doubleToLongBits(value);
            return (int) (temp ^ (temp >>> 32));
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ConstantDouble other = (ConstantDouble) obj;
            // Comparing bit patterns makes NaN equal to NaN, which keeps equals consistent with
            // hashCode, and makes 0.0 differ from -0.0.
            if (Double.doubleToLongBits(value) != Double.doubleToLongBits(other.value))
                return false;
            return true;
        }
    }
    
    /**
     * Reads the price or size from the Ticker's most recent tick of one type.
     */
    public static class TickDouble implements DoubleTickerExpression {
        private static final String TYPE = "tickDouble";
        private static final String TICK_TYPE_ATTR = "tickType";
        private static final String TICK_FIELD_ATTR = "tickField";
        public final HistTick.Type tickType;
        public final TickField tickField;
        
        public TickDouble(HistTick.Type tickType, TickField tickField) {
            this.tickType = tickType;
            this.tickField = tickField;
        }
        public TickDouble(UElement expressionEl) {
            // The stored attributes are enum names written by saveSettings with name(), so they
            // round-trip; valueOf throws IllegalArgumentException for an unknown name.
            this(HistTick.Type.valueOf(expressionEl.getAttributeValue(TICK_TYPE_ATTR)),
                TickField.valueOf(expressionEl.getAttributeValue(TICK_FIELD_ATTR)));
        }
        @Override
        public UElement saveSettings(UElement parentEl) {
            UElement expressionEl = createExpressionEl(parentEl, TYPE);
            expressionEl.setAttribute(TICK_TYPE_ATTR, tickType.name());
            expressionEl.setAttribute(TICK_FIELD_ATTR, tickField.name());
            return expressionEl;
        }
        @Override
        public double getDouble(Ticker t, Account account) {
            // The account is passed along because the Ticker may resolve some tick types per
            // account.
            final HistTick tick = t.getTick(tickType, account);
            if (tick != null) {
                switch (tickField) {
                case PRICE: return tick.val;
                case SIZE: return tick.size;
                }
            }
            // Reached only when no tick exists yet. The NaN then spreads through every arithmetic
            // operator, and every relational operator compares false with it, so a missing quote
            // never makes a comparison true.
            return Double.NaN;
        }
        @Override
        public boolean involves(int what) {
            // Each tick type maps to one bit of the update mask; LAST and IND share TICKERCHANGED_LAST, so
            // either kind of update triggers recalculation for both.
            switch (tickType) {
            case BID: return (what & TickerListener.TICKERCHANGED_BID) != 0;
            case LAST: case IND: return (what & TickerListener.TICKERCHANGED_LAST) != 0;
            case ASK: return (what & TickerListener.TICKERCHANGED_ASK) != 0;
            case PRE: return (what & TickerListener.TICKERCHANGED_PRE) != 0;
            case HIGH: return (what & TickerListener.TICKERCHANGED_HIGH) != 0;
            case LOW: return (what & TickerListener.TICKERCHANGED_LOW) != 0;
            case OPEN: return (what & TickerListener.TICKERCHANGED_OPEN) != 0;
            // A PHASE tick is logged and reported as never involved, so it never triggers
            // recalculation.
            case PHASE: L.severe("Invalid tick type PHASE used"); return false;
            default: return false;
            }
        }
        @Override
        public String toString() {
            return tickType + " " + tickField;
        }
        @Override
        public int hashCode() {
            // Combines both fields with multiplier 31 and treats null fields as 0, although the
            // constructor does not reject nulls.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((tickField == null) ? 0 : tickField.hashCode());
            result = prime * result + ((tickType == null) ? 0 : tickType.hashCode());
            return result;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            TickDouble other = (TickDouble) obj;
            // Enum constants are singletons, so reference comparison is exact.
            if (tickField != other.tickField)
                return false;
            if (tickType != other.tickType)
                return false;
            return true;
        }
    }
    
    /** Simple ticker expression of two operands both of which are ticker expressions
     * and an operator. Both sub expressions are expected to yield a double value, 
     * and the resulting value is double.  
     */
    public static class BinaryOperatorDoubleTickerExpression implements DoubleTickerExpression {
        /**
         * Written as the type attribute and matched by loadDoubleTickerExpression.
         */
        public static final String TYPE = "binaryOperatorDouble";
        private static final String OP_ATTR = "op";
        // there are always two operands, their IDs for serialization purposes:
        private static final String OPERAND1_ID = "operand1";
        private static final String OPERAND2_ID = "operand2";
        /**
         * Holds one of the DOUBLE_OPERATORS singletons when loaded from settings.
         */
        private final DoubleOperator op;
        private final DoubleTickerExpression operand1, operand2;
        
        public BinaryOperatorDoubleTickerExpression(DoubleOperator op, DoubleTickerExpression operand1, DoubleTickerExpression operand2) {
            // These checks also catch failed loading: an unknown operator id or operand type comes
            // back as null, and the constructor then throws with these messages instead of
            // building a partial tree.
            if (op == null)
                 throw new NullPointerException("op may not be null");
            if (operand1 == null)
                throw new NullPointerException("operand1 may not be null");
            if (operand2 == null)
                throw new NullPointerException("operand2 may not be null");
            this.op = op;
            this.operand1 = operand1;
            this.operand2 = operand2;
        }
        
        public BinaryOperatorDoubleTickerExpression(UElement expressionEl) {
            // Resolves the operator from its stored settingsID, then finds each operand among the
            // direct children by its id and loads it recursively.
            this(loadDoubleOperator(expressionEl.getAttributeValue(OP_ATTR)), 
                loadDoubleTickerExpression(getExpressionByID(expressionEl, OPERAND1_ID)),
                loadDoubleTickerExpression(getExpressionByID(expressionEl, OPERAND2_ID)));
        }
        @Override
        public UElement saveSettings(UElement parentEl) {
            UElement expressionEl = createExpressionEl(parentEl, TYPE);
            expressionEl.setAttribute(OP_ATTR, op.settingsID);
            // The operand creates its own child under expressionEl, and the id is set on the
            // returned element afterwards. The operand's inner operands therefore keep their own
            // ids one level deeper.
            UElement operand1ExpressionEl = operand1.saveSettings(expressionEl);
            operand1ExpressionEl.setAttribute(ID_ATTR, OPERAND1_ID);
            UElement operand2ExpressionEl = operand2.saveSettings(expressionEl);
            operand2ExpressionEl.setAttribute(ID_ATTR, OPERAND2_ID);
            return expressionEl;
        }
        @Override
        public double getDouble(Ticker t, Account account) {
            // Both operands are evaluated on each call, operand1 first. For example, with SUB,
            // 101.5 and 100 give 1.5.
            return op.evaluate(operand1.getDouble(t, account),  
                operand2.getDouble(t, account));
        }
        @Override
        public boolean involves(int what) {
            // Short-circuits, so operand2 is not asked once operand1 is involved.
            return operand1.involves(what) || operand2.involves(what);
        }
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Operator does not override hashCode or equals, so operators are compared by
            // identity. This holds after loading because loading returns the same singleton
            // instances.
            result = prime * result + op.hashCode();
            result = prime * result + operand1.hashCode();
            result = prime * result + operand2.hashCode();
            return result;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            BinaryOperatorDoubleTickerExpression other = (BinaryOperatorDoubleTickerExpression) obj;
            // Identity comparison, as in hashCode.
            if (!op.equals(other.op))
                return false;
            if (!operand1.equals(other.operand1))
                return false;
            if (!operand2.equals(other.operand2))
                return false;
            return true;
        }
        @Override
        public String toString() {
            // Prints infix in parentheses, for example "(a + b)", with the operator's displayText
            // in the middle. Nested nodes nest their parentheses.
            return "(" + operand1 + " " + op + " " + operand2 + ")";
        }
    }

    /** Simple ticker expression of two operands both of which are ticker expressions
     * and a relational operator. Both sub expressions are expected to yield a double value, 
     * and the resulting value is boolean.  
     */
    public static class BinaryOperatorBooleanTickerExpression implements BooleanTickerExpression {
        /**
         * Written as the type attribute and checked by loadBooleanTickerExpression, the only
         * loader for boolean expressions.
         */
        public static final String TYPE = "binaryOperatorBoolean";
        private static final String OP_ATTR = "op";
        // there are always two operands, their IDs for serialization purposes:
        private static final String OPERAND1_ID = "operand1";
        private static final String OPERAND2_ID = "operand2";
        /**
         * Public, unlike in the double variant, so callers can inspect the comparison's parts.
         */
        public final RelationalOperator op;
        public final DoubleTickerExpression operand1, operand2;
        
        /**
         * The same null checks as in the double variant, which also reject failed loads.
         */
        public BinaryOperatorBooleanTickerExpression(RelationalOperator op, DoubleTickerExpression operand1, DoubleTickerExpression operand2) {
            if (op == null)
                 throw new NullPointerException("op may not be null");
            if (operand1 == null)
                throw new NullPointerException("operand1 may not be null");
            if (operand2 == null)
                throw new NullPointerException("operand2 may not be null");
            this.op = op;
            this.operand1 = operand1;
            this.operand2 = operand2;
        }
        
        public BinaryOperatorBooleanTickerExpression(UElement expressionEl) {
            this(loadRelationalOperator(expressionEl.getAttributeValue(OP_ATTR)), 
                loadDoubleTickerExpression(getExpressionByID(expressionEl, OPERAND1_ID)),
                loadDoubleTickerExpression(getExpressionByID(expressionEl, OPERAND2_ID)));
        }
        @Override
        public UElement saveSettings(UElement parentEl) {
            UElement expressionEl = createExpressionEl(parentEl, TYPE);
            expressionEl.setAttribute(OP_ATTR, op.settingsID);
            UElement operand1ExpressionEl = operand1.saveSettings(expressionEl);
            operand1ExpressionEl.setAttribute(ID_ATTR, OPERAND1_ID);
            UElement operand2ExpressionEl = operand2.saveSettings(expressionEl);
            operand2ExpressionEl.setAttribute(ID_ATTR, OPERAND2_ID);
            return expressionEl;
        }
        @Override
        public boolean getBoolean(Ticker t, Account account) {
            // Compares the two double results. For example, with GT, 101.5 and 100 give true; if
            // either side is NaN, the result is false.
            return op.evaluate(operand1.getDouble(t, account),  
                operand2.getDouble(t, account));
        }
        @Override
        public boolean involves(int what) {
            return operand1.involves(what) || operand2.involves(what);
        }
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + op.hashCode();
            result = prime * result + operand1.hashCode();
            result = prime * result + operand2.hashCode();
            return result;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            BinaryOperatorBooleanTickerExpression other = (BinaryOperatorBooleanTickerExpression) obj;
            if (!op.equals(other.op))
                return false;
            if (!operand1.equals(other.operand1))
                return false;
            if (!operand2.equals(other.operand2))
                return false;
            return true;
        }
        @Override
        public String toString() {
            return "(" + operand1 + " " + op + " " + operand2 + ")";
        }
    }

    // concrete operators
    public static final DoubleOperator ADD = new DoubleOperator("add", "+") {
        @Override
        public double evaluate(double op1, double op2) {
            return op1 + op2;
        }
    };
    /**
     * Like the other operators, each instance below is a singleton, referenced from the arrays
     * used for loading.
     */
    public static final DoubleOperator SUB = new DoubleOperator("sub", "-") {
        @Override
        public double evaluate(double op1, double op2) {
            return op1 - op2;
        }
    };
    public static final DoubleOperator MUL = new DoubleOperator("mul", "\u00D7") {
        @Override
        public double evaluate(double op1, double op2) {
            return op1 * op2;
        }
    };
    /**
     * Follows IEEE arithmetic and throws no exception: 1/0 gives Infinity and 0/0 gives NaN.
     */
    public static final DoubleOperator DIV = new DoubleOperator("div", "\u00F7") {
        @Override
        double evaluate(double op1, double op2) {
            return op1 / op2;
        }
    };

    /**
     * Compares exactly, so 0.1 + 0.2 evaluated with ADD does not equal a constant 0.3.
     */
    public static final RelationalOperator EQ = new RelationalOperator("eq", "=") {
        @Override
        public boolean evaluate(double op1, double op2) {
            return op1 == op2;
        }
    };
    public static final RelationalOperator GT = new RelationalOperator("gt", ">") {
        @Override
        public boolean evaluate(double op1, double op2) {
            return op1 > op2;
        }
    };
    public static final RelationalOperator LT = new RelationalOperator("lt", "<") {
        @Override
        public boolean evaluate(double op1, double op2) {
            return op1 < op2;
        }
    };
    public static final RelationalOperator GE = new RelationalOperator("ge", "\u2265") {
        @Override
        public boolean evaluate(double op1, double op2) {
            return op1 >= op2;
        }
    };
    public static final RelationalOperator LE = new RelationalOperator("le", "\u2264") {
        @Override
        public boolean evaluate(double op1, double op2) {
            return op1 <= op2;
        }
    };
    
    /**
     * These arrays are the only lookup tables for loading, so an operator that is not listed here
     * cannot be read back from settings.
     */
    public static final DoubleOperator[] DOUBLE_OPERATORS = { ADD, SUB, MUL, DIV };
    public static final RelationalOperator[] RELATIONAL_OPERATORS = { EQ, GT, LT, GE, LE };
    
    /**
     * Shared by every saveSettings so that each node gets the same tag and a type attribute.
     */
    private static UElement createExpressionEl(UElement parentEl, String type) {
        UElement expressionEl = parentEl.createChildElement(EXPRESSION_EL);
        expressionEl.setAttribute(TYPE_ATTR, type);
        return expressionEl;
    }
    
    /**
     * Accepts only the binary boolean type; any other type yields null.
     */
    public static BooleanTickerExpression loadBooleanTickerExpression(UElement expressionEl) {
        final String type = expressionEl.getAttributeValue(TYPE_ATTR);
        if (type.equals(BinaryOperatorBooleanTickerExpression.TYPE))
            return new BinaryOperatorBooleanTickerExpression(expressionEl);
        else
            return null;
    }

    /**
     * Dispatches on the stored type and recurses through the binary constructor for nested nodes.
     * An unknown type yields null.
     */
    private static DoubleTickerExpression loadDoubleTickerExpression(UElement expressionEl) {
        final String type = expressionEl.getAttributeValue(TYPE_ATTR);
        if (type.equals(ConstantDouble.TYPE))
            return new ConstantDouble(expressionEl);
        else if (type.equals(TickDouble.TYPE))
            return new TickDouble(expressionEl);
        else if (type.equals(BinaryOperatorDoubleTickerExpression.TYPE))
            return new BinaryOperatorDoubleTickerExpression(expressionEl);
        else
            return null;
    }
    
    /**
     * A linear search over the four double operators. An unknown or null id yields null, because
     * equals(null) is false.
     */
    private static DoubleOperator loadDoubleOperator(String operatorID) {
        for (DoubleOperator doubleOperator: DOUBLE_OPERATORS)
            if (doubleOperator.settingsID.equals(operatorID))
                return doubleOperator;
        return null;
    }

    /**
     * The same lookup over the five relational operators.
     */
    private static RelationalOperator loadRelationalOperator(String operatorID) {
        for (RelationalOperator relationalOperator: RELATIONAL_OPERATORS)
            if (relationalOperator.settingsID.equals(operatorID))
                return relationalOperator;
        return null;
    }
    
    /**
     * Returns null when no direct child carries the given id.
     */
    public static UElement getExpressionByID(UElement parentEl, String id) {
        // Only direct children are matched, so an operand of a nested expression with the same
        // ID is not taken for this one's.
        for (UElement expressionEl: parentEl.getChildUElements())
            if (EXPRESSION_EL.equals(expressionEl.getTagName()) && id.equals(expressionEl.getAttributeValue(ID_ATTR)))
                return expressionEl;
        return null;
    }
    
    /**
     * Only static members are used, so no instance is ever created.
     */
    private TickerExpressions() {
    }

}
