/*
 * Declares the trade circles indicator under the id "tc", with buy and sell colour parameters
 * whose defaults come from the skin. It creates a TradeCirclesDataset over the given order manager
 * and a TradeCirclesRenderer bound to the same two colour descriptors.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.chart.parameters.ColorParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.chart.parameters.ParameterMap;
import de.lorvivia.xtpclient.orders.OrderManager;

public class TradeCirclesIndicator extends AbstractIndicator {
	
	public static final ColorParameterDescriptor BUY_COLOR_PD;
	public static final ColorParameterDescriptor SELL_COLOR_PD;
	
	/**
	 * The two static fields are assigned inside the array initializer, so the fields and the array
	 * entries are the same descriptor objects that the renderer later uses as lookup keys.
	 */
	public static final ParameterDescriptor<?>[] RENDERER_PARAMETER_DESCRIPTORS = {
		BUY_COLOR_PD = new ColorParameterDescriptor("renderer.tradeCircle.buy.color", "TradeCirclesIndicator.buyParameterName", XTPSkin.getInstance().getChartIndicatorColor("tc", "buy", XTPSkin.getInstance().getGreenBackground())),
		SELL_COLOR_PD = new ColorParameterDescriptor("renderer.tradeCircle.sell.color", "TradeCirclesIndicator.sellParameterName", XTPSkin.getInstance().getChartIndicatorColor("tc", "sell", XTPSkin.getInstance().getRedBackground())),
	};
	
	/**
	 * Passed to every dataset this indicator creates; each dataset builds its own TradesModel over
	 * it.
	 */
	private final OrderManager orderManager;
	
	
	public TradeCirclesIndicator(OrderManager orderManager) {
	
		super("tc", "TC", Messages.getString("TradeCirclesIndicator.tcIndicatorName"), null, RENDERER_PARAMETER_DESCRIPTORS, false);
		this.orderManager = orderManager;
	}

	@Override
	public AbstractIndicatorDataset createDataset(AggregateDataset baseDataset,
			ParameterMap parameterMap) {
		
		return new TradeCirclesDataset(this, baseDataset, parameterMap, orderManager);
	}
	
	@Override
	public IndicatorRenderer createRenderer(AggregateDataset baseDataset, IndicatorDataset indicatorDataset, ParameterMap rendererParameterMap) {
		// The renderer reads buy and sell paints from the renderer parameter map using the shared
		// descriptors.
		return new TradeCirclesRenderer(rendererParameterMap, BUY_COLOR_PD, SELL_COLOR_PD);
	}

	@Override
	public IndicatorGroup getIndicatorGroup() {
		return IndicatorGroup.OTHER;
	}
}
