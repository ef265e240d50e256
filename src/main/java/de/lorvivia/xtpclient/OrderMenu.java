/*
 * Builds the right-click trading popup for one instrument, with two modes. When an order is given,
 * it offers cancel, change and state actions, an optional Twitter post and an info entry. Without
 * an order, it offers buy and sell menus for new orders plus quote requests. The base price, base
 * size and size group fixed in the constructor are read by every inner action and factory. The
 * price and size factories fill nested ScrollableMenus level by level: a price item can open a
 * size list, and a size item can open a price or stop-price list. Every order call goes through
 * OrderFunction with a client-source tag built from the view.
 */
package de.lorvivia.xtpclient;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.toolkit.history.HistTick;
import de.lorvivia.xtpclient.beans.ScrollableMenu;
import de.lorvivia.xtpclient.net.TradeNetHandler;
import de.lorvivia.xtpclient.orders.Order;
import de.lorvivia.xtpclient.orders.OrderSnapshot;
import de.lorvivia.xtpclient.settings.OrderFunction;
import de.lorvivia.xtpclient.settings.SizeGroup;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Each instance serves one popup: the fields are set once in the constructor, and buildMenuItems
 * then adds the entries. The inner classes are non-static so they can read view, order, basePrice,
 * baseSize and sizeGroup of the enclosing menu.
 */
public class OrderMenu extends JPopupMenu {

    private static final Logger logger = Logger.getLogger(OrderMenu.class.getName());
    /**
     * Bit flags for the text of an action label; they can be OR-ed, e.g. SHOW_SIZEPRICE is 1|2 =
     * 3.
     */
    public static final int SHOW_PRICE = 1;
    public static final int SHOW_SIZE = 2;
    public static final int SHOW_STOP = 4;
    public static final int SHOW_SIZEPRICE = SHOW_PRICE | SHOW_SIZE;
    /**
     * Number of steps generated on each side of the starting value when a factory initialises, so
     * a full list holds up to 19 entries.
     */
    public static final int NUM_PRICES = 9;
    public static final int NUM_SIZES = 9;
    private final XTPView view;
    private final InstrumentExchange instrumentExchange;
    /**
     * The order's current limit, the clicked tick's value, or -1 when neither exists; 0.0 is
     * treated as a market price throughout.
     */
    private final double basePrice;
    /**
     * Not final because the constructor may replace a non-positive value with a default after the
     * first assignment.
     */
    private int baseSize;
    private final SizeGroup sizeGroup;
    private final Order order;
    /**
     * Chosen by the caller; they decide whether buildMenuItems adds the buy and sell creation
     * menus for a new order.
     */
    private final boolean buy, sell;
    /**
     * Created lazily after the first successful Twitter post and null until then.
     */
    private Set<Order> tweetedOrders;

    /**
     * The label is the snapshot summary taken when the action is created, so it is not refreshed
     * while the menu stays open.
     */
    public static AbstractAction createOrderInfoAction(final XTPView view, final Order order) {
        return new AbstractAction(order.getSnapshot().getSummary()) {

            @Override
            public void actionPerformed(ActionEvent e) {
                OrderInfoView.showOrderInfo(view, order);
            }
        };
    }

    /**
     * This and the next five actions use the enclosing order, so buildMenuItems adds them only in
     * the branch where order is non-null and modifiable.
     */
    public class OrderCancelAction extends AbstractAction {

        public OrderCancelAction() {
            super(Messages.getString("OrderMenu.cancelMenuText")); //$NON-NLS-1$
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            OrderFunction.cancelOrder(view.getEnvironment().getPriceCheckSettings(), order, 1, getClientSource());
        }
    }

    public class OrderActivateAction extends AbstractAction {

        public OrderActivateAction() {
            super(Messages.getString("OrderMenu.activateMenuText")); //$NON-NLS-1$
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            OrderFunction.activateOrder(view.getEnvironment(), order, 1, getClientSource());
        }
    }

    public class OrderDeactivateAction extends AbstractAction {

        public OrderDeactivateAction() {
            super(Messages.getString("OrderMenu.deactivateMenuText")); //$NON-NLS-1$
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            OrderFunction.deactivateOrder(order, 1, getClientSource());
        }
    }

    public class OrderBeatAction extends AbstractAction {

        public OrderBeatAction() {
            super(Messages.getString("OrderMenu.beatMenuText")); //$NON-NLS-1$
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            OrderFunction.beatOrder(view.getEnvironment(), order, 1, getClientSource());
        }
    }

    public class OrderJoinAction extends AbstractAction {

        public OrderJoinAction() {
            super(Messages.getString("OrderMenu.joinMenuText")); //$NON-NLS-1$
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            OrderFunction.joinOrder(view.getEnvironment(), order, 1, getClientSource());
        }
    }

    public class OrderMatchAction extends AbstractAction {

        public OrderMatchAction() {
            super(Messages.getString("OrderMenu.matchMenuText")); //$NON-NLS-1$
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            OrderFunction.matchOrder(view.getEnvironment(), order, 1, getClientSource());
        }
    }

    /**
     * Same labelling as OrderSizePriceAction, plus a stop price; it is reached through the PRICE
     * level of a PriceItemFactory, for new stop orders and for changing both size and price.
     */
    public class OrderStopSizePriceAction extends AbstractAction {

        private final int orderType;
        private final int size;
        private final double price;
        private final double stopPrice;

        /**
         * show selects the label parts, e.g. SHOW_SIZE|SHOW_PRICE gives sizeAndPriceFormat with
         * size and price, and adding SHOW_STOP wraps that text with the stop price.
         */
        public OrderStopSizePriceAction(int orderType, int size, double price, double stopPrice, int show) {
            this.orderType = orderType;
            this.size = size;
            this.price = price;
            this.stopPrice = stopPrice;
            String text = ""; //$NON-NLS-1$
            // The size format receives the price argument as well; only the format string decides
            // whether it appears.
            if ((show & SHOW_SIZE) != 0) {
                text = MessageFormat.format((show & SHOW_PRICE) != 0 ? Messages.getString("OrderMenu.sizeAndPriceFormat") //$NON-NLS-1$
                        : Messages.getString("OrderMenu.sizeFormat"), new Object[]{Integer.toString(size), //$NON-NLS-1$
                            price == 0.0 ? Messages.getString("OrderMenu.marketPriceValue") : Util.formatPrice(price, true)}); //$NON-NLS-1$
            } else if ((show & SHOW_PRICE) != 0) {
                text = MessageFormat.format(Messages.getString("OrderMenu.priceFormat"), //$NON-NLS-1$
                        new Object[]{price == 0.0 ? Messages.getString("OrderMenu.marketPriceValue") : Util.formatPrice(price, true)}); //$NON-NLS-1$
            }
            if ((show & SHOW_STOP) != 0) {
                text = MessageFormat.format(Messages.getString("OrderMenu.stopPriceFormat"), new Object[]{text, //$NON-NLS-1$
                            Util.formatPrice(stopPrice, true)});
            }
            // Size-only items (show exactly SHOW_SIZE) and market prices get no arrow; otherwise
            // the arrow shows whether this price lies below, at or above basePrice.
            if (show != SHOW_SIZE && price != 0.0) {
                putValue(AbstractAction.SMALL_ICON, XTPSkin.getInstance().getTickDirectionIcon(price < basePrice ? -1 : (price > basePrice ? 1 : 0)));
            }
            // New orders route the label through addWithCostsText, while changes to an existing
            // order use the plain text.
            putValue(AbstractAction.NAME, order == null ? XTPMain.addWithCostsText(text) : text);
            // Enabled only when the click-trading limit returns the full size unchanged; if the
            // limit would reduce the size, the item is greyed out.
            setEnabled(view.getEnvironment().getPriceCheckSettings().getClickTradingLimitSettings().limitedClicktradingSize(instrumentExchange, size, price) == size);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // With an order present, this path changes its size and price and ignores stopPrice
            // and orderType.
            if (order != null) {
                OrderFunction.changeOrder(view.getEnvironment(), null, order, size, price, 1, getClientSource());
            } else {
                // No order, so a new stop order is sent with the chosen type, size, limit and stop
                // price.
                OrderFunction.sendStopOrder(view.getEnvironment(), view.getAccount(), instrumentExchange, orderType, size, price, stopPrice, null, null, 0.0, false, 0.0, false, 1, getClientSource());
            }

        }
    }

    /**
     * Leaf action for every non-stop price or size item: it labels itself from show, marks the
     * price direction and checks the click-trading limit before enabling.
     */
    public class OrderSizePriceAction extends AbstractAction {

        private final int orderType;
        private final int size;
        private final double price;

        public OrderSizePriceAction(int orderType, int size, double price, int show) {
            this.orderType = orderType;
            this.size = size;
            this.price = price;
            String text = ""; //$NON-NLS-1$
            if ((show & SHOW_SIZE) != 0) {
                text = MessageFormat.format((show & SHOW_PRICE) != 0 ? Messages.getString("OrderMenu.sizeAndPriceFormat") //$NON-NLS-1$
                        : Messages.getString("OrderMenu.sizeFormat"), new Object[]{Integer.toString(size), //$NON-NLS-1$
                            price == 0.0 ? Messages.getString("OrderMenu.marketPriceValue") : Util.formatPrice(price, true)}); //$NON-NLS-1$
            } else if ((show & SHOW_PRICE) != 0) {
                text = MessageFormat.format(Messages.getString("OrderMenu.priceFormat"), //$NON-NLS-1$
                        new Object[]{price == 0.0 ? Messages.getString("OrderMenu.marketPriceValue") : Util.formatPrice(price, true)}); //$NON-NLS-1$
            }
            if (show != SHOW_SIZE && price != 0.0) {
                putValue(AbstractAction.SMALL_ICON, XTPSkin.getInstance().getTickDirectionIcon(price < basePrice ? -1 : (price > basePrice ? 1 : 0)));
            }
            putValue(AbstractAction.NAME, order == null ? XTPMain.addWithCostsText(text) : text);
            setEnabled(view.getEnvironment().getPriceCheckSettings().getClickTradingLimitSettings().limitedClicktradingSize(instrumentExchange, size, price) == size);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // When changing an order, size and price come from the menu path: for change-price
            // items size is baseSize, and for change-size items price is basePrice.
            if (order != null) {
                OrderFunction.changeOrder(view.getEnvironment(), null, order, size, price, 1, getClientSource());
            } else {
                OrderFunction.sendOrder(view.getEnvironment(), view.getAccount(), instrumentExchange, orderType, size, price, null, null, 0.0, 1, getClientSource());
            }

        }
    }

    /**
     * One entry of the quote-request submenu; its label is just the requested size.
     */
    public class QuoteRequestAction extends AbstractAction {

        private int size;

        public QuoteRequestAction(int size) {
            super(Integer.toString(size));
            this.size = size;
            // Availability is checked once, when the menu is built, not at click time.
            setEnabled(instrumentExchange.getInstrument().isQuoteRequestCurrentlyAvailableSomewhere());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Opens a new QuoteRequestView in the current worksheet and presets account,
            // instrument and requested size; nothing is sent from here.
            final QuoteRequestView qrv = view.getEnvironment().createView(view.getWorksheet(), QuoteRequestView.getViewDescription(), null);
            qrv.setAccount(view.getAccount());
            qrv.setInstrumentExchange(instrumentExchange);
            qrv.setRequestSize(size);
        }
    }

    public class QuoteUpdateRequestAction extends AbstractAction {

        public QuoteUpdateRequestAction() {
            super(Messages.getString("OrderMenu.quoteUpdateRequestMenuText")); //$NON-NLS-1$
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            logger.info("Requesting quote update!"); //$NON-NLS-1$
            Account account = view.getAccount();
            // Stops silently when the account check fails; any feedback to the user is up to
            // checkAccount.
            if (!OrderFunction.checkAccount(account)) {
                return;
            }
            TradeNetHandler.sendQuoteUpdateRequest(account, instrumentExchange);
        }
    }

    public class OrderInfoAction extends AbstractAction {

        public OrderInfoAction() {
            super(Messages.getString("OrderMenu.orderInformationMenuText")); //$NON-NLS-1$
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            OrderInfoView.showOrderInfo(view, order);
        }
    }

    /**
     * Lets a factory read the numeric value of any item in its list, whether it is a leaf item or
     * a submenu, so generateNext and generatePrevious can step from the list ends.
     */
    private interface IPriceMenuItem {

        double getPriceValue();
    }

    private interface ISizeMenuItem {

        int getSizeValue();
    }

    /**
     * Leaf price entry; the four-argument constructor carries a stop price and builds the
     * stop-aware action instead.
     */
    private class PriceMenuItem extends JMenuItem implements IPriceMenuItem {

        private final double priceValue;

        public PriceMenuItem(int orderType, double priceValue, int size) {
            super(new OrderSizePriceAction(orderType, size, priceValue, SHOW_PRICE));
            this.priceValue = priceValue;
        }

        public PriceMenuItem(int orderType, double priceValue, int size, double stopPrice) {
            super(new OrderStopSizePriceAction(orderType, size, priceValue, stopPrice, SHOW_PRICE));
            this.priceValue = priceValue;
        }

        @Override
        public double getPriceValue() {
            return priceValue;
        }
    }

    private class SizeMenuItem extends JMenuItem implements ISizeMenuItem {

        private final int sizeValue;

        public SizeMenuItem(int orderType, int sizeValue, double price) {
            super(new OrderSizePriceAction(orderType, sizeValue, price, SHOW_SIZE));
            this.sizeValue = sizeValue;
        }

        @Override
        public int getSizeValue() {
            return sizeValue;
        }
    }

    /**
     * Price entry that opens a size submenu; a price of 0.0 is labelled as the market value.
     */
    private class PriceScrollableMenu extends ScrollableMenu implements IPriceMenuItem {

        private final double priceValue;

        public PriceScrollableMenu(double priceValue, ItemFactory subFactory) {
            super(MessageFormat.format(Messages.getString("OrderMenu.priceMenuFormat"), new Object[]{priceValue == 0.0 ? Messages.getString("OrderMenu.marketPriceValue") : Util.formatPrice(priceValue, true)}), subFactory); //$NON-NLS-1$ //$NON-NLS-2$
            this.priceValue = priceValue;
        }

        @Override
        public double getPriceValue() {
            return priceValue;
        }
    }

    /**
     * Reports its stop price as the price value, so stepping in a stop-price list moves the stop
     * price, not the limit.
     */
    private class StopPriceScrollableMenu extends ScrollableMenu implements IPriceMenuItem {

        private final double stopPrice;

        public StopPriceScrollableMenu(double stopPrice, ItemFactory priceItemFactory) {
            super(MessageFormat.format(Messages.getString("OrderMenu.stopPriceMenuFormat"), new Object[]{Util.formatPrice(stopPrice, true)}), priceItemFactory); //$NON-NLS-1$
            this.stopPrice = stopPrice;
        }

        @Override
        public double getPriceValue() {
            return stopPrice;
        }
    }

    /**
     * Size entry that opens a price or stop-price submenu, labelled with the bare number.
     */
    private class SizeScrollableMenu extends ScrollableMenu implements ISizeMenuItem {

        private final int sizeValue;

        public SizeScrollableMenu(int sizeValue, ItemFactory stopPriceItemFactory) {
            super(String.valueOf(sizeValue), stopPriceItemFactory);
            this.sizeValue = sizeValue;
        }

        @Override
        public int getSizeValue() {
            return sizeValue;
        }
    }

    /**
     * Supplies size entries to a ScrollableMenu; list index 0 holds the largest size, generateNext
     * prepends a larger size and generatePrevious appends a smaller one, both one sizeStep apart.
     */
    private class SizeItemFactory implements ScrollableMenu.ItemFactory {

        private final int orderType;
        private final SubMenuType subMenuType;
        private final double price;
        /**
         * Filled by init and the generate methods; generateNext and generatePrevious read its
         * ends, so they need at least one entry.
         */
        private List<JMenuItem> list = new ArrayList<JMenuItem>();
        private int sizeStep;
        private boolean initDone = false;

        public SizeItemFactory(int orderType) {
            // Without an explicit price, items use basePrice; the change-size menu relies on this
            // to keep the order's current limit.
            this(orderType, SubMenuType.NONE, basePrice);
        }

        public SizeItemFactory(int orderType, SubMenuType subMenuType) {
            this(orderType, subMenuType, basePrice);
        }

        public SizeItemFactory(int orderType, SubMenuType subMenuType, double price) {
            this.orderType = orderType;
            this.subMenuType = subMenuType;
            this.price = price;
        }

        /**
         * Runs its body once; the first call returns true, later calls return false and leave the
         * list untouched.
         */
        @Override
        public boolean init() {
            if (!initDone) {
                sizeStep = sizeGroup.getSizeStep();
                if (sizeStep <= 0) {
                    // A size step of 0 or less would stall or reverse the stepping, so 10 is used
                    // instead.
                    sizeStep = 10;
                }
                boolean allSizesUnset = true;
                // The list is generated only when all four group sizes are -1; otherwise the
                // configured sizes appear as fixed top items and nothing is generated here.
                for (int i = 0; i < 4; i++) {
                    if (sizeGroup.getSize(i) != -1) {
                        allSizesUnset = false;
                        break;
                    }
                }
                if (allSizesUnset) {
                    // Example: baseSize 100 and step 10 give 190 down to 10, 19 entries; with
                    // baseSize 50, generatePrevious stops after 10, leaving 140 down to 10.
                    list.add(createSizeMenuItem(baseSize));
                    for (int i = 0; i < NUM_SIZES; i++) {
                        generateNext();
                        generatePrevious();
                    }
                }
                initDone = true;
                return true;
            }
            return false;
        }

        private JMenuItem createSizeMenuItem(int size) {
            // Any submenu type yields a size submenu whose price factory keeps the same type, so a
            // STOPPRICE path continues into stop prices for this size.
            if (subMenuType != SubMenuType.NONE) {
                return new SizeScrollableMenu(size, new PriceItemFactory(orderType, subMenuType, size));
            } else {
                return new SizeMenuItem(orderType, size, price);
            }
        }

        @Override
        public JMenuItem generateNext() {
            int size = ((ISizeMenuItem) list.get(0)).getSizeValue();
            size += sizeStep;
            // Only positive sizes are created; otherwise null is returned and the list stays as it
            // was.
            if (size > 0) {
                JMenuItem item = createSizeMenuItem(size);
                list.add(0, item);
                return item;
            }
            return null;
        }

        @Override
        public JMenuItem generatePrevious() {
            int size = ((ISizeMenuItem) list.get(list.size() - 1)).getSizeValue();
            size -= sizeStep;
            if (size > 0) {
                JMenuItem item = createSizeMenuItem(size);
                list.add(item);
                return item;
            }
            return null;
        }

        @Override
        public JMenuItem getItem(int i) {
            // Returns null rather than throwing for an index outside the list.
            return i < 0 || i > list.size() - 1 ? null : list.get(i);
        }

        @Override
        public int getSize() {
            return list.size();
        }

        @Override
        public boolean hasNext(int index) {
            // Sizes grow without an upper bound, so stepping upward is always offered.
            return true;
        }

        @Override
        public boolean hasPrevious(int index) {
            // Indices before the last entry can always step down; at or past the end, the answer
            // depends on the size at index-1.
            if (index < list.size() - 1) {
                return true;
            }
            if (index > list.size()) {
                return false;
            }
            // A size larger than sizeStep stays positive after one more step down; e.g. with step
            // 10, a size of 10 gives false.
            return ((ISizeMenuItem) list.get(index - 1)).getSizeValue() > sizeStep;
        }

        @Override
        public JMenuItem[] getFixTopItems() {
            // Same all-unset test as init, so exactly one of the two sources fills the menu.
            boolean allSizesUnset = true;
            for (int i = 0; i < 4; i++) {
                if (sizeGroup.getSize(i) != -1) {
                    allSizesUnset = false;
                    break;
                }
            }
            if (allSizesUnset) {
                return null;
            } else {
                int[] tmp = new int[4];
                int[] sizes = tmp;
                int sizeCount = 0;
                // Only positive group sizes become items, in group order; e.g. sizes {500, -1, 0,
                // 1000} give fixed items 500 and 1000.
                for (int i = 0; i < 4; i++) {
                    if (sizeGroup.getSize(i) > 0) {
                        sizes[sizeCount++] = sizeGroup.getSize(i);
                    }
                }
                JMenuItem[] items = new JMenuItem[sizeCount];
                for (int i = 0; i < items.length; i++) {
                    items[i] = createSizeMenuItem(sizes[i]);
                }
                return items;
            }
        }

        @Override
        public JMenuItem[] getFixBottomItems() {
            return null;
        }
    }

    /**
     * Supplies price entries; index 0 holds the highest price, because generateNext adds one price
     * step of the size group and generatePrevious subtracts one.
     */
    private class PriceItemFactory implements ScrollableMenu.ItemFactory {

        private final int orderType;
        private final SubMenuType subMenuType;
        private final int size;
        /**
         * -1.0 means no stop price; only the PRICE level under a stop-price item receives a real
         * value.
         */
        private final double stopPrice;
        private List<JMenuItem> list = new ArrayList<JMenuItem>();
        private boolean initDone = false;
        /**
         * Set only when init falls back to the reference tick; non-zero values make direction
         * arrows compare against the tick instead of basePrice.
         */
        private double lastHistTickValue = 0.0;

        public PriceItemFactory(int orderType) {
            this(orderType, SubMenuType.NONE);
        }

        public PriceItemFactory(int orderType, SubMenuType subMenuType) {
            this(orderType, subMenuType, baseSize);
        }

        public PriceItemFactory(int orderType, SubMenuType subMenuType, int size) {
            this(orderType, subMenuType, size, -1.0);
        }

        public PriceItemFactory(int orderType, SubMenuType subMenuType, int size, double stopPrice) {
            this.orderType = orderType;
            this.subMenuType = subMenuType;
            this.size = size;
            this.stopPrice = stopPrice;
        }

        @Override
        public boolean init() {
            if (!initDone) {
                double price = basePrice;

                if (price == 0.0) {
                    // No base price: use the value of the reference tick instead
                    final HistTick ht = view.getEnvironment().createTicker(instrumentExchange).getReferenceTick(null, order != null ? order.getAccount() : view.getAccount());
                    // Without a reference tick, price stays 0.0 and no generated prices are added.
                    if (ht != null) {
                        price = lastHistTickValue = ht.getValAsDouble();
                    }
                }

                // A base of -1, from no order and no tick, also fails this test, leaving only the
                // fixed market entry for non-stop levels.
                if (price > 0) {
                    list.add(createPriceMenuItem(price));
                    // Nine steps each side around the start price, giving up to 19 entries;
                    // generatePrevious stops early once a step down reaches 0 or below.
                    for (int i = 0; i < NUM_PRICES; i++) {
                        generateNext();
                        generatePrevious();
                    }
                }
                initDone = true;
                return true;
            }
            return false;
        }

        private JMenuItem createPriceMenuItem(double price) {
            JMenuItem item;
            // The submenu type decides the entry: SIZE opens sizes at this price, PRICE is a leaf
            // carrying the stop price, STOPPRICE opens limit prices for this stop price, and NONE
            // is a plain leaf.
            switch (subMenuType) {
                case SIZE:
                    item = new PriceScrollableMenu(price, new SizeItemFactory(orderType, SubMenuType.NONE, price));
                    break;
                case PRICE:
                    item = new PriceMenuItem(orderType, price, size, stopPrice);
                    break;
                case STOPPRICE:
                    // Returned directly, so stop-price entries never receive a direction icon.
                    return new StopPriceScrollableMenu(price, new PriceItemFactory(orderType, SubMenuType.PRICE, size, price));
                default:
                    item = new PriceMenuItem(orderType, price, size);
                    break;
            }

            // If the reference tick was used as base, compare against its value
            // rather than the base price.
            double referencePrice = basePrice;
            if (lastHistTickValue != 0.0) {
                referencePrice = lastHistTickValue;
            }

            // The market entry (0.0) has no arrow; for others setIcon replaces the arrow the
            // action set against basePrice.
            if (price != 0.0) {
                item.setIcon(XTPSkin.getInstance().getTickDirectionIcon(price < referencePrice ? -1 : (price > referencePrice ? 1 : 0)));
            }
            return item;
        }

        @Override
        public JMenuItem generateNext() {
            double price = ((IPriceMenuItem) list.get(0)).getPriceValue();
            price = sizeGroup.addPriceSteps(price, 1);
            // A price that would reach 0 or below is not created, and null is returned.
            if (price > 0.0) {
                JMenuItem item = createPriceMenuItem(price);
                list.add(0, item);
                return item;
            }
            return null;
        }

        @Override
        public JMenuItem generatePrevious() {
            double price = ((IPriceMenuItem) list.get(list.size() - 1)).getPriceValue();
            price = sizeGroup.addPriceSteps(price, -1);
            if (price > 0.0) {
                JMenuItem item = createPriceMenuItem(price);
                list.add(item);
                return item;
            }
            return null;
        }

        @Override
        public JMenuItem getItem(int i) {
            return i < 0 || i > list.size() - 1 ? null : list.get(i);
        }

        @Override
        public int getSize() {
            return list.size();
        }

        @Override
        public boolean hasNext(int index) {
            // Prices are allowed to grow without limit.
            return true;
        }

        @Override
        public boolean hasPrevious(int index) {
            if (index < list.size() - 1) {
                return true;
            }
            if (index > list.size()) {
                return false;
            }
            // Steps once below the price at index-1 and allows scrolling only if the result stays
            // positive.
            double price = ((IPriceMenuItem) list.get(index - 1)).getPriceValue();
            price = sizeGroup.addPriceSteps(price, -1);
            return price > 0.0;
        }

        @Override
        public JMenuItem[] getFixTopItems() {
            // Stop-price lists have no market entry; every other level starts with a fixed 0.0
            // item, shown as the market value and sent with price 0.0.
            if (subMenuType == SubMenuType.STOPPRICE) {
                return null;
            }
            JMenuItem[] items = {createPriceMenuItem(0.0)};
            return items;
        }

        @Override
        public JMenuItem[] getFixBottomItems() {
            return null;
        }
    }

    /**
     * Tells a factory what each generated entry opens next; NONE makes the entry a leaf action.
     */
    enum SubMenuType {

        NONE, SIZE, PRICE, STOPPRICE
    }

    /**
     * view and instrumentExchange must be non-null; the assertions check this only when assertions
     * are enabled.
     */
    public OrderMenu(final XTPView view, MouseEvent e, final InstrumentExchange instrumentExchange, final Order order, HistTick tick, boolean buy, boolean sell) {
        super();

        assert view != null;
        assert instrumentExchange != null;

        this.view = view;
        this.instrumentExchange = instrumentExchange;
        this.order = order;
        setLabel(order == null ? Messages.getString("OrderMenu.newOrderMenuText") : MessageFormat.format(Messages.getString("OrderMenu.orderMenuFormat"), new Object[]{ //$NON-NLS-1$ //$NON-NLS-2$
                    order.getID().toString()}));

        // Fetched before the size fallback below, which reads group size A from it.
        sizeGroup = view.getEnvironment().getSizeGroup(instrumentExchange);
        // The order takes precedence over the tick, so an order menu always starts from the
        // order's current limit and size.
        if (order != null) {
            basePrice = order.getCurrentLimit();
            baseSize = order.getCurrentSize();
        } else if (tick != null) {
            basePrice = tick.val;
            baseSize = tick.size;
        } else {
            basePrice = -1;
            baseSize = -1;
        }

        // Example: a tick with size 0 uses group size A if it is positive, else 100.
        if (baseSize <= 0) {
            if (sizeGroup.getSize(SizeGroup.SIZEGROUP_A) > 0) {
                baseSize = sizeGroup.getSize(SizeGroup.SIZEGROUP_A);
            } else {
                baseSize = 100;
            }
        }

        this.buy = buy;
        this.sell = sell;

        // Called last because addCreateMenus reads basePrice, buy and sell, and the factories
        // later read baseSize and sizeGroup.
        buildMenuItems();
    }

    /**
     * Passed as the source argument of every OrderFunction and order-change call made from this
     * menu.
     */
    private String getClientSource() {
        return view.getDescription().getID() + ":om";
    }

    /**
     * orderType TYPE_SELL is sell and any other value is buy, which matches how buildMenuItems
     * calls this with TYPE_BUY and TYPE_SELL.
     */
    private void addCreateMenus(int orderType) {
        // The plain menu goes price first, then size: each price opens a size list whose leaves
        // send a limit order.
        add(new ScrollableMenu(orderType == Order.TYPE_SELL ? Messages.getString("OrderMenu.sellMenuText") : Messages.getString("OrderMenu.buyMenuText"), new PriceItemFactory(orderType, SubMenuType.SIZE))); //$NON-NLS-1$ //$NON-NLS-2$
        // Stop menus need a positive base price; their path is size, then stop price, then limit
        // price, ending in a stop-order action.
        if (basePrice > 0) {
            add(new ScrollableMenu(orderType == Order.TYPE_SELL ? Messages.getString("OrderMenu.sellStopMenuText") : Messages.getString("OrderMenu.buyStopMenuText"), new SizeItemFactory(orderType, SubMenuType.STOPPRICE))); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private void buildMenuItems() {
        // Two layouts: an existing order gets management entries and an info summary, and a new
        // order gets creation and quote-request entries.
        if (order != null) {
            // Non-modifiable orders skip straight to the separator, the optional Twitter entry and
            // the summary.
            if (order.isModifiable()) {
                add(new OrderCancelAction());
                add(new ScrollableMenu(Messages.getString("OrderMenu.changePriceMenuText"), new PriceItemFactory(order.getType()))); //$NON-NLS-1$
                add(new ScrollableMenu(Messages.getString("OrderMenu.changeSizeMenuText"), new SizeItemFactory(order.getType()))); //$NON-NLS-1$
                // Size first, then price: each leaf reaches OrderStopSizePriceAction with stop
                // price -1.0, which then changes both values of the order.
                add(new ScrollableMenu(Messages.getString("OrderMenu.changeBothMenuText"), new SizeItemFactory(order.getType(), SubMenuType.PRICE))); //$NON-NLS-1$
                Action[] actions = {new OrderActivateAction(), new OrderDeactivateAction(), new OrderBeatAction(), new OrderJoinAction(), new OrderMatchAction()};
                for (int i = 0; i < actions.length; i++) {
                    add(actions[i]);
                }
            }
            addSeparator();
            if (XTPMain.twitter_enabled) {
                // Offered only for orders that are finished and had at least part of their size
                // executed.
                if (order != null && order.getExecutedSize() > 0 && order.isTerminated()) {
                    if (tweetedOrders != null && tweetedOrders.contains(order)) {
                        // an order is sent to twitter at most once per client instance
                    } else {
                        JMenuItem sendToTwitterItem = new JMenuItem(new AbstractAction(Messages.getString("OrderMenu.sendToTwitterMenuText")) //$NON-NLS-1$
                        {

                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // A cancelled dialog returns null, and nothing is sent.
                                String tweetComment = NiftyOptionPane.showInputDialog(view, Messages.getString("OrderMenu.tweetCommentDialogText"), Messages.getString("OrderMenu.tweetCommentDialogTitle"), JOptionPane.QUESTION_MESSAGE, "tweetCommentDialog");
                                if (tweetComment != null) {
                                    try {
                                        URL url = new URL(XTPMain.twitter_proxyurl);
                                        URLConnection urlc = url.openConnection();
                                        // The request body is built as URL-encoded form fields:
                                        // free text is encoded as UTF-8, and numbers are appended
                                        // as they are.
                                        urlc.setDoOutput(true);
                                        OutputStreamWriter out = new OutputStreamWriter(urlc.getOutputStream());
                                        OrderSnapshot orderSnapshot = order.getSnapshot();
                                        StringBuilder data = new StringBuilder();
                                        data.append("tbmxuser");
                                        data.append('=');
                                        data.append(URLEncoder.encode(LoginManager.getInstance().getCurrentUsername(), "UTF-8"));
                                        data.append('&');
                                        data.append("twat");
                                        data.append('=');
                                        data.append(URLEncoder.encode(XTPEnvironment.getCurrentEnvironment().getTwitterSettings().getUsername(), "UTF-8"));
                                        data.append('&');
                                        data.append("pw");
                                        data.append('=');
                                        data.append(URLEncoder.encode(XTPEnvironment.getCurrentEnvironment().getTwitterSettings().getPassword(), "UTF-8"));
                                        data.append('&');
                                        data.append("comment");
                                        data.append('=');
                                        data.append(URLEncoder.encode(tweetComment, "UTF-8"));
                                        data.append('&');
                                        data.append("size");
                                        data.append('=');
                                        // Sell orders are posted with a negative executed
                                        // size and buy orders with a positive one.
                                        data.append((order.getType() == Order.TYPE_SELL ? -1 : 1) * orderSnapshot.getExecutedSize());
                                        data.append('&');
                                        data.append("oid");
                                        data.append('=');
                                        data.append(order.getID());
                                        data.append('&');
                                        data.append("price");
                                        data.append('=');
                                        data.append(orderSnapshot.getExecAveragePrice());
                                        data.append('&');
                                        data.append("isin");
                                        data.append('=');
                                        data.append(URLEncoder.encode(order.getInstrumentID(), "UTF-8"));
                                        data.append('&');
                                        data.append("symbol");
                                        data.append('=');
                                        data.append(URLEncoder.encode(order.getInstrumentSymbol(), "UTF-8"));
                                        data.append('&');
                                        data.append("market");
                                        data.append('=');
                                        data.append(URLEncoder.encode(order.getExchange().getID(), "UTF-8"));
                                        data.append('&');
                                        data.append("ts");
                                        data.append('=');
                                        // The timestamp is the last execution time as a long from
                                        // the snapshot, taken once above so all fields come from
                                        // the same snapshot.
                                        data.append(orderSnapshot.getLastExecTimeAsLong());
                                        out.write(data.toString());
                                        out.close();
                                        // The response body is read to its end and closed before
                                        // the status code is checked.
                                        InputStream is = urlc.getInputStream();
                                        while (is.read() != -1) {
                                            ;
                                        }
                                        is.close();
                                        // remember which orders were already sent to twitter
                                        if (((HttpURLConnection) urlc).getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                                            // Any status other than 201 Created is reported with
                                            // the authentication-error dialog, and the order is
                                            // not recorded.
                                            NiftyOptionPane.showMessageDialog(view, Messages.getString("OrderMenu.tweetAuthErrorDialogText"), Messages.getString("OrderMenu.tweetAuthErrorDialogTitle"), JOptionPane.ERROR_MESSAGE, "tweetError");
                                        } else {
                                            // The set is created on first success; a successful
                                            // post adds the order.
                                            if (tweetedOrders == null) {
                                                tweetedOrders = new HashSet<Order>();
                                            }
                                            tweetedOrders.add(order);
                                        }
                                    } catch (Exception ex) {
                                        // Any failure while connecting, writing or reading is
                                        // logged with its cause and shown in a generic error
                                        // dialog.
                                        logger.log(Level.WARNING, "Twittering failed", ex); //$NON-NLS-1$
                                        NiftyOptionPane.showMessageDialog(view, Messages.getString("OrderMenu.tweetErrorDialogText"), Messages.getString("OrderMenu.tweetErrorDialogTitle"), JOptionPane.ERROR_MESSAGE, "tweetError");
                                    }
                                }
                            }
                        });
                        add(sendToTwitterItem);
                        addSeparator();
                    }
                }
            }
            // The info entry closes the order menu, labelled with the order summary.
            JMenuItem summaryItem = new JMenuItem(createOrderInfoAction(view, order));
            add(summaryItem);
        } else {
            if (buy) {
                addCreateMenus(Order.TYPE_BUY);
            }
            if (sell) {
                addCreateMenus(Order.TYPE_SELL);
            }
            // Added whether or not buy or sell menus were added; the account is checked when it is
            // clicked.
            add(new QuoteUpdateRequestAction());
            JMenu quoteRequestMenu = new JMenu(Messages.getString("OrderMenu.quoteRequestMenuText")); //$NON-NLS-1$
            if (instrumentExchange.getInstrument().isQuoteRequestCurrentlyAvailableSomewhere()) {
                // Eleven fixed sizes, from 5000 to 15000 in steps of 1000.
                for (int i = 5000; i <= 15000; i += 1000) {
                    quoteRequestMenu.add(new QuoteRequestAction(i));
                }
            } else {
                // When no quote request is possible, the submenu stays empty and disabled instead
                // of being left out.
                quoteRequestMenu.setEnabled(false);
            }
            add(quoteRequestMenu);
            addSeparator();
            // A disabled label naming the instrument, used as a footer and not as a command.
            JMenuItem summaryItem = new JMenuItem(XTPMain.getPreferredSymbol(instrumentExchange));
            summaryItem.setEnabled(false);
            add(summaryItem);
        }
    }
}
