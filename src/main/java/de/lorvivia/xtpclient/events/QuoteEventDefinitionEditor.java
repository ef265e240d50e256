/*
 * Swing panel for editing a QuoteEventDefinition: a table over the definition's quote sheet shown
 * through a filtered model, a row of controls built from its trigger expression, an account combo
 * and the standard actions editor. syncDefinitionToGUI builds the expression panel tree from the
 * definition. After that, each combo, text field or account change calls syncGUIToDefinition,
 * which asks the tree for a freshly built expression and pushes it, together with the account,
 * into the definition. Only a relational comparison between two tick fields or constants gets
 * editable controls. Any other operand is shown as a read-only label that still yields its
 * original expression.
 */
package de.lorvivia.xtpclient.events;

import de.lorvivia.clienttoolkit.GeneralComboBox;
import de.lorvivia.clienttoolkit.NumericTextField;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.FilteredQuoteSheetModel;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.QuoteSheetModel;
import de.lorvivia.xtpclient.QuoteTable;
import de.lorvivia.xtpclient.Style;
import de.lorvivia.xtpclient.StyleDescriptor;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.groupingtable.GroupingListSelectionModel;
import de.lorvivia.xtpclient.orderentry.OrderAccountCombo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Editor for a QuoteEventDefinition: its trigger conditions and standard actions.
 */
public class QuoteEventDefinitionEditor extends JPanel {
    private static final Logger LOGGER = Logger.getLogger(QuoteEventDefinitionEditor.class.getName());

    /**
     * Shorthand for building a TickDouble; it keeps the option tables below compact.
     */
    public static TickerExpressions.TickDouble to(HistTick.Type tickType, TickerExpressions.TickField tickField) {
        return new TickerExpressions.TickDouble(tickType, tickField);
    }

    /**
     * Within this class it is used only to supply the default left operand, entry 0 (last price),
     * when the definition has no expression; the editor's combo boxes list OBJECT_TICK_OPTIONS on
     * both sides.
     */
    public static final TickerExpressions.DoubleTickerExpression[] SUBJECT_TICK_OPTIONS = {
            to(HistTick.Type.LAST, TickerExpressions.TickField.PRICE),
            to(HistTick.Type.LAST, TickerExpressions.TickField.SIZE),

            to(HistTick.Type.BID, TickerExpressions.TickField.PRICE),
            to(HistTick.Type.BID, TickerExpressions.TickField.SIZE),

            to(HistTick.Type.ASK, TickerExpressions.TickField.PRICE),
            to(HistTick.Type.ASK, TickerExpressions.TickField.SIZE),

            to(HistTick.Type.PRE, TickerExpressions.TickField.PRICE),

            to(HistTick.Type.OPEN, TickerExpressions.TickField.PRICE),
            to(HistTick.Type.HIGH, TickerExpressions.TickField.PRICE),
            to(HistTick.Type.LOW, TickerExpressions.TickField.PRICE),
    };

    /* Options for the right-hand side of an expression; the last entry
     * stands for a constant value.
     */
    public static final TickerExpressions.DoubleTickerExpression[] OBJECT_TICK_OPTIONS = {
            to(HistTick.Type.LAST, TickerExpressions.TickField.PRICE),
            to(HistTick.Type.LAST, TickerExpressions.TickField.SIZE),

            to(HistTick.Type.BID, TickerExpressions.TickField.PRICE),
            to(HistTick.Type.BID, TickerExpressions.TickField.SIZE),

            to(HistTick.Type.ASK, TickerExpressions.TickField.PRICE),
            to(HistTick.Type.ASK, TickerExpressions.TickField.SIZE),

            to(HistTick.Type.PRE, TickerExpressions.TickField.PRICE),

            to(HistTick.Type.OPEN, TickerExpressions.TickField.PRICE),
            to(HistTick.Type.HIGH, TickerExpressions.TickField.PRICE),
            to(HistTick.Type.LOW, TickerExpressions.TickField.PRICE),

            new TickerExpressions.ConstantDouble(0.0)
    };

    /**
     * Array order is the order the operator combo lists them.
     */
    public static final TickerExpressions.RelationalOperator[] RELATIONAL_OPERATORS = {
            TickerExpressions.EQ,
            TickerExpressions.GT,
            TickerExpressions.LT,
            TickerExpressions.GE,
            TickerExpressions.LE};

    public static final TickerExpressions.DoubleOperator[] DOUBLE_OPERATORS = {
            TickerExpressions.ADD,
            TickerExpressions.SUB,
            TickerExpressions.MUL,
            TickerExpressions.DIV};

    private final OrderAccountCombo accountCombo;
    private final QuoteEventDefinition definition;
    private final JPanel rootExpressionPanelHolder;
    /**
     * Rebuilt by syncDefinitionToGUI and swapped into rootExpressionPanelHolder, whose position in
     * the layout stays fixed.
     */
    private ExpressionPanel<TickerExpressions.BooleanTickerExpression> rootExpressionPanel;

    /**
     * Each panel turns its current control state into an expression on demand, so the tree never
     * has to hold an up-to-date expression object.
     */
    abstract static class ExpressionPanel<T extends TickerExpressions.TickerExpression> extends JPanel {
        public abstract T getExpression();
    }

    /**
     * Read-only placeholder for an expression the editor cannot show as combo boxes. It returns
     * the expression it was built from, so a parent built from it keeps that operand.
     */
    public static class DummyExpressionPanel<T extends TickerExpressions.TickerExpression> extends ExpressionPanel<T> {
        private final T expression;

        public DummyExpressionPanel(T expression) {
            this.expression = expression;
            setLayout(new BorderLayout());
            // A null expression shows a localized placeholder text instead of "null".
            add(new JLabel(expression == null ? Messages.getString("QuoteEventDefinitionEditor.nullExpressionLabelText") : expression.toString()), BorderLayout.CENTER);
        }

        @Override
        public T getExpression() {
            return expression;
        }
    }

    /**
     * One shared listener attached to every operator and operand combo; any selection change
     * rebuilds and stores the whole expression.
     */
    private final ItemListener itemListener = new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
            syncGUIToDefinition();
        }
    };

    public QuoteEventDefinitionEditor(QuoteEventDefinition definition) {
        this.definition = definition;
        JPanel triggerPanel = new JPanel(new Lameout());
        triggerPanel.setBorder(BorderFactory.createTitledBorder(Messages.getString("QuoteEventDefinitionEditor.conditionsTitle")));

        GBCHelper gbc = new GBCHelper();
        QuoteSheetModel quoteSheetModel = definition.getQuoteSheetModel();
        // The table shows a filtered view, and row deletions go through it to the underlying model.
        FilteredQuoteSheetModel filteredQuoteSheetModel = new FilteredQuoteSheetModel(definition.environment, false, false);
        filteredQuoteSheetModel.setQuoteSheet(quoteSheetModel);

        QuoteTable quoteTable = new QuoteTable(definition.environment, false, true);
        StyleDescriptor styleDescriptor = definition.environment.getStyleDescriptor("quotesheet");
        Style defaultStyle = definition.environment.getDefaultStyleByDescriptor(styleDescriptor);
        Style style = new Style(defaultStyle, styleDescriptor, false);
        quoteTable.setStyle(style);
        quoteTable.setSelectionModel(new GroupingListSelectionModel(quoteTable));
        quoteTable.setModel(filteredQuoteSheetModel);
        quoteTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                // Selected view rows are converted to model indices because the table's view order
                // can differ, then sorted ascending; for example, view rows {3, 1} mapping to
                // model rows {5, 2} are passed as {2, 5}.
                if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
                    GeneralTable tab = (GeneralTable) evt.getSource();
                    int[] rows = tab.getSelectedRows();
                    for (int i = 0; i < rows.length; i++) {
                        rows[i] = tab.convertRowIndexToModel(rows[i]);
                    }
                    Arrays.sort(rows);
                    filteredQuoteSheetModel.removeRows(rows);
                }
            }
        });
        GeneralTableScrollPane quoteTableScrollPane = new GeneralTableScrollPane(quoteTable);
        quoteTableScrollPane.setPreferredSize(new Dimension(100, 100));
        // Gives the scroll pane the table's own transfer handler, so transfers on the pane's area
        // use the same handling as the table.
        quoteTableScrollPane.setTransferHandler(quoteTable.getTransferHandler());

        JLabel accountLabel = new JLabel(Messages.getString("QuoteEventDefinitionEditor.accountLabelText"));
        accountLabel.setName("quoteEventAccountLabel");
        // Overrides setVisible so the label is shown or hidden together with the combo.
        accountCombo = new OrderAccountCombo(XTPEnvironment.getCurrentEnvironment()) {
            @Override
            public void setVisible(boolean aFlag) {
                super.setVisible(aFlag);
                accountLabel.setVisible(aFlag);
            }
        };
        // The account is set before the item listener is added, so this initial selection does not
        // trigger a sync.
        accountCombo.setAccount(definition.getAccount());
        accountCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // The filtered table model receives the newly selected account before the
                // definition is updated.
                filteredQuoteSheetModel.setAccount(accountCombo.getAccount());
                syncGUIToDefinition();
            }
        });

        Insets indentedInsets = new Insets(0, 5, 2, 2);
        Insets normalInsets = new Insets(0, 2, 2, 2);
        triggerPanel.add(new JLabel(Messages.getString("QuoteEventDefinitionEditor.instrumentListLabelText")), gbc.xy(0, 0).weightx(1.0).fillH().insets(normalInsets));
        // The table row is the only one given weighty 1.0, so it takes the extra vertical space;
        // the next row resets weighty to 0.0.
        triggerPanel.add(quoteTableScrollPane, gbc.addY(1).weighty(1.0).fillBoth().insets(indentedInsets));

        triggerPanel.add(new JLabel(Messages.getString("QuoteEventDefinitionEditor.eventFilterLabelText")), gbc.addY(1).weighty(0.0).fillH().insets(normalInsets));
        triggerPanel.add(rootExpressionPanelHolder = new JPanel(new BorderLayout()), gbc.addY(1).insets(indentedInsets));

        triggerPanel.add(accountLabel, gbc.addY(1).insets(normalInsets));
        triggerPanel.add(accountCombo, gbc.addY(1).insets(indentedInsets));

        setLayout(new Lameout());
        add(triggerPanel, gbc = new GBCHelper().xy(0, 0).weightxy(1.0, 1.0).fillBoth().insets(2, 2, 2, 2));

        add(new StandardEventActionsEditor(definition.environment, definition.getStandardEventActions(), QuoteEvent.class), gbc.addY(1));

        // Has to run last, because it fills rootExpressionPanelHolder and sets accountCombo, and
        // both must already exist.
        syncDefinitionToGUI();
    }

    @SuppressWarnings("unchecked")
    private ExpressionPanel<TickerExpressions.DoubleTickerExpression> buildTree(TickerExpressions.DoubleTickerExpression expression) {
        // Any operand other than a tick field or a constant becomes a read-only placeholder that
        // returns the operand unchanged.
        if ((!(expression instanceof TickerExpressions.TickDouble)) &&
                (!(expression instanceof TickerExpressions.ConstantDouble))) {
            return new DummyExpressionPanel<>(expression);
        }

        final GeneralComboBox<TickerExpressions.DoubleTickerExpression> cb = new GeneralComboBox<>(OBJECT_TICK_OPTIONS);
        final TickerExpressions.ConstantDouble constantValue = (expression instanceof TickerExpressions.ConstantDouble) ?
                (TickerExpressions.ConstantDouble) expression : null;
        if (constantValue != null) {
            // A constant selects the last combo entry by index instead of by item, so a constant
            // of any value lands on the constant slot.
            cb.setSelectedIndex(OBJECT_TICK_OPTIONS.length - 1);
        } else {
            cb.setSelectedItem(expression);
        }
        // The sync listener is added only after the initial selection, so building the tree does
        // not push the expression back into the definition.
        cb.addItemListener(itemListener);
        final NumericTextField constantValueTextField = new NumericTextField(true, true, true);
        // The text field starts at the constant's value, or 0.0 when the operand is a tick field,
        // and is hidden unless the constant slot is selected.
        constantValueTextField.setDoubleValue(constantValue == null ? 0.0 : constantValue.getDouble(null, null)); // args don't matter for a constant
        constantValueTextField.setVisible(constantValue != null); // hide when not relevant...
        // Every "immediateValue" change from the field pushes the whole expression to the
        // definition.
        constantValueTextField.addPropertyChangeListener("immediateValue", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                syncGUIToDefinition();
            }
        });

        cb.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Shows the number field only while the constant slot is selected; revalidate and
                // repaint update the layout for the change in visibility.
                constantValueTextField.setVisible(cb.getSelectedItem() instanceof TickerExpressions.ConstantDouble);
                revalidate();
                repaint();
            }
        });

        ExpressionPanel<TickerExpressions.DoubleTickerExpression> panel = new ExpressionPanel<TickerExpressions.DoubleTickerExpression>() {
            @Override
            public TickerExpressions.DoubleTickerExpression getExpression() {
                // Example: with the constant slot selected and 101.5 typed, this returns a new
                // ConstantDouble(101.5); with bid price selected, it returns that shared option
                // instance itself.
                TickerExpressions.DoubleTickerExpression selectedExpression = cb.getSelectedItem();
                return (selectedExpression instanceof TickerExpressions.ConstantDouble) ?
                        new TickerExpressions.ConstantDouble(constantValueTextField.getDoubleValue()) :
                        selectedExpression;
            }
        };
        panel.setLayout(new Lameout());
        GBCHelper gbc = new GBCHelper();
        panel.add(cb, gbc.xy(0, 0).insets(2, 2, 2, 0));
        panel.add(constantValueTextField, gbc.xy(1, 0).weightx(1.0).fillH().insets(2, 0, 2, 2));
        return panel;
    }

    private ExpressionPanel<TickerExpressions.BooleanTickerExpression> buildTree(TickerExpressions.BooleanTickerExpression expression) {
        // Only a binary relational expression gets editable controls; any other boolean expression
        // returns null, and syncDefinitionToGUI then leaves the holder empty.
        if (expression instanceof TickerExpressions.BinaryOperatorBooleanTickerExpression) {
            TickerExpressions.BinaryOperatorBooleanTickerExpression relationalOperator = (TickerExpressions.BinaryOperatorBooleanTickerExpression) expression;
            final ExpressionPanel<TickerExpressions.DoubleTickerExpression> o1p = buildTree(relationalOperator.operand1);
            final ExpressionPanel<TickerExpressions.DoubleTickerExpression> o2p = buildTree(relationalOperator.operand2);
            final GeneralComboBox<TickerExpressions.RelationalOperator> cb = new GeneralComboBox<>(RELATIONAL_OPERATORS);
            cb.setToolTipText("<html>" +
                    Util.escapeHTML(TickerExpressions.EQ.toString()) + " equals<br>" +
                    Util.escapeHTML(TickerExpressions.GT.toString()) + " is greater than<br>" +
                    Util.escapeHTML(TickerExpressions.LT.toString()) + " is less than<br>" +
                    Util.escapeHTML(TickerExpressions.GE.toString()) + " is greater than or equal to<br>" +
                    Util.escapeHTML(TickerExpressions.LE.toString()) + " is less than or equal to<br>");
            // Shows the expression's current operator; the sync listener is attached only after
            // this initial selection.
            cb.setSelectedItem(relationalOperator.op);
            cb.addItemListener(itemListener);

            ExpressionPanel<TickerExpressions.BooleanTickerExpression> panel = new ExpressionPanel<TickerExpressions.BooleanTickerExpression>() {
                @Override
                public TickerExpressions.BooleanTickerExpression getExpression() {
                    // Builds a new expression on every call from the current operator and from
                    // both operand panels, which build theirs recursively.
                    return new TickerExpressions.BinaryOperatorBooleanTickerExpression(cb.getSelectedItem(),
                            o1p.getExpression(), o2p.getExpression());
                }
            };
            panel.setLayout(new Lameout());
            GBCHelper gbc = new GBCHelper().fillBoth();
            panel.add(o1p, gbc.xy(0, 0).weightxy(1.0, 0.0));
            panel.add(cb, gbc.xy(1, 0).weightxy(0.0, 0.0).clone().insets(2, 2, 2, 2));
            panel.add(o2p, gbc.xy(2, 0).weightxy(1.0, 0.0));
            return panel;
        }
        return null;
    }

    private void syncGUIToDefinition() {
        // Reads the whole tree again on each change instead of patching one node, because every
        // panel builds its expression from its current controls.
        TickerExpressions.BooleanTickerExpression expression = rootExpressionPanel.getExpression();
        LOGGER.info("New expression: " + expression);
        definition.setExpressionAndAccount(rootExpressionPanel.getExpression(), accountCombo.getAccount());
    }

    private void syncDefinitionToGUI() {
        TickerExpressions.BooleanTickerExpression expression = definition.getExpression();
        LOGGER.info("New expression: " + expression);
        // Falls back to last price == 0, the same default the definition starts with.
        if (expression == null) {
            expression = new TickerExpressions.BinaryOperatorBooleanTickerExpression(TickerExpressions.EQ,
                    SUBJECT_TICK_OPTIONS[0],
                    new TickerExpressions.ConstantDouble(0.0));
        }
        rootExpressionPanel = buildTree(expression);
        // The old tree is dropped and the holder revalidated and repainted, because components are
        // swapped after the layout has already been done.
        rootExpressionPanelHolder.removeAll();
        if (rootExpressionPanel != null) {
            rootExpressionPanelHolder.add(rootExpressionPanel);
        }
        rootExpressionPanelHolder.revalidate();
        rootExpressionPanelHolder.repaint();
        // rootExpressionPanel is assigned before the account combo changes, so an item event fired
        // here can already read the new tree in syncGUIToDefinition.
        accountCombo.setAccount(definition.getAccount());
    }
}
