/*
 * Holds the ordered list of available indicators and notifies listeners whenever that list
 * changes. The list holds built-ins created in the constructor, followed by script indicators
 * registered or loaded later. Script indicator IDs are an underscore plus a number, and a counter
 * is raised past IDs seen on registration or load. On save, only scripted indicators are written,
 * with their names, code and parameter descriptors, under one indicatorManager element; load reads
 * them back and appends them after the built-ins.
 */
package de.lorvivia.xtpclient.chart;

import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.UNodeList;
import de.lorvivia.xtpclient.XTPSettings;
import de.lorvivia.xtpclient.chart.parameters.ParameterDescriptor;
import de.lorvivia.xtpclient.orders.OrderManager;

import java.util.ArrayList;
import java.util.List;

public class IndicatorManager implements XTPSettings.SettingsStorable {
	public interface IndicatorListListener {
		public void indicatorsUpdated();
	}

	private List<IndicatorListListener> listeners = new ArrayList<IndicatorListListener>();
	private List<AbstractIndicator> indicators = new ArrayList<AbstractIndicator>();

	public IndicatorManager(OrderManager orderManager) {
		indicators.add(new BBDIndicator());
		indicators.add(new DSMAIndicator());
		indicators.add(new EMAIndicator());
		indicators.add(new ENVIndicator());
		indicators.add(new HIGHESTIndicator());
		indicators.add(new LOWESTIndicator());
		indicators.add(new SMAIndicator());
		indicators.add(new SARIndicator());
		indicators.add(new PPTIndicator());
		indicators.add(new TradeCirclesIndicator(orderManager));
		indicators.add(new WMAIndicator());
		// A null entry splits the list into two groups, so any code that walks the list must
		// tolerate null, as findIndicatorByID and save do.
		indicators.add(null);
		indicators.add(new AROONIndicator());
		indicators.add(new ADLIndicator());
		indicators.add(new ADOIndicator());
		indicators.add(new DMIIndicator());
		indicators.add(new ADXIndicator());
		indicators.add(new ATRIndicator());
		indicators.add(new CCIIndicator());
		indicators.add(new STDEVIndicator());
		indicators.add(new STOCIndicator(false));
		indicators.add(new TDIIndicator());
		indicators.add(new MACDIndicator());
		indicators.add(new OBVIndicator());
		indicators.add(new SHVIndicator());
		indicators.add(new MomentumIndicator());
		indicators.add(new ROCIndicator());
		indicators.add(new RSIIndicator());
		indicators.add(new STOCIndicator(true));
		indicators.add(new VOLIndicator());
		indicators.add(new WPRIndicator());
		indicators.add(new WTCIndicator());
	}

	public void addIndicatorListListener(IndicatorListListener listener) {
		listeners.add(listener);
	}

	public void removeIndicatorListListener(IndicatorListListener listener) {
		listeners.remove(listener);
	}

	private void fireIndicatorsUpdated() {
		// Iterates over a snapshot, so a listener may add or remove listeners during its callback
		// without disturbing the loop.
		IndicatorListListener[] listenersA = listeners
				.toArray(new IndicatorListListener[listeners.size()]);
		for (IndicatorListListener listener : listenersA) {
			listener.indicatorsUpdated();
		}
	}

	public void registerIndicator(AbstractIndicator indicator) {
		indicators.add(indicator);
		// An ID such as "_7" raises the counter to at least 7.
		if (indicator.id.matches("^_[0-9]*$")) {
			nextScriptIndicatorID = Math.max(nextScriptIndicatorID,
					Integer.parseInt(indicator.id.substring(1)));
		}
		fireIndicatorsUpdated();
	}

	public void unregisterIndicator(AbstractIndicator indicator) {
		indicators.remove(indicator);
		fireIndicatorsUpdated();
	}

	/**
	 * Returns the live field, not a copy; changes made through it trigger no listener
	 * notification.
	 */
	public List<AbstractIndicator> getIndicators() {
		return indicators;
	}

	private int nextScriptIndicatorID = 0;

	/**
	 * Post-increment: with the counter at 3 this returns "_3" and leaves the counter at 4.
	 */
	public String getNextScriptIndicatorID() {
		return "_" + nextScriptIndicatorID++;
	}

	public AbstractIndicator findIndicatorByID(String id) {
		if (id != null) {
			for (AbstractIndicator indicator : getIndicators()) {
				// Null entries are skipped, and if IDs repeat, the first match in list order wins.
				if (indicator != null && id.equals(indicator.id)) {
					return indicator;
				}
			}
		}
		return null;
	}

	/**
	 * Only builds the indicator and consumes an ID; this method does not add it to the list, which
	 * registerIndicator does.
	 */
	public ScriptIndicator createScriptIndicator(String shortName,
			String longName, String description, String code,
			ParameterDescriptor<?>[] parameterDescriptors) {
		return ScriptIndicator.createScriptIndicator(
				getNextScriptIndicatorID(), shortName, longName, description,
				code, parameterDescriptors);
	}

	public void updateScriptIndicator(ScriptIndicator indicator,
			String shortName, String longName, String description,
			String code) {
		indicator.update(shortName, longName, description, code);
		fireIndicatorsUpdated();
	}

	private static final String INDICATORMANAGER_EL = "indicatorManager";
	private static final String SCRIPT_INDICATOR_EL = "scriptIndicator";
	private static final String SCRIPT_INDICATOR_ID_ATTR = "id";
	private static final String SCRIPT_INDICATOR_SHORT_NAME_ATTR = "shortName";
	private static final String SCRIPT_INDICATOR_LONG_NAME_ATTR = "longName";
	private static final String SCRIPT_INDICATOR_DESCRIPTION_ATTR = "description";
	private static final String SCRIPT_INDICATOR_CODE_ATTR = "code";
	private static final String RENDERER_PARAMETER_DESCRIPTORS_EL = "rendererParameterDescriptors";
	private static final String DATASET_PARAMETER_DESCRIPTORS_EL = "datasetParameterDescriptors";
	private static final String PARAMETER_DESCRIPTOR_EL = "parameterDescriptor";

	@Override
	public boolean load(UElement currentEl) {
		// Any other element is rejected with false and nothing is read from it.
		if (!INDICATORMANAGER_EL.equals(currentEl.getNodeName())) {
			return false;
		}
		UNodeList indicatorNodes = currentEl
				.getUElementsByTagName(SCRIPT_INDICATOR_EL);
		for (int i = 0; i < indicatorNodes.size(); ++i) {
			UElement indicatorEl = indicatorNodes.getElement(i);
			String id = indicatorEl.getAttributeValue(SCRIPT_INDICATOR_ID_ATTR);
			String shortName = indicatorEl
					.getAttributeValue(SCRIPT_INDICATOR_SHORT_NAME_ATTR);
			String longName = indicatorEl
					.getAttributeValue(SCRIPT_INDICATOR_LONG_NAME_ATTR);
			String description = indicatorEl
					.getAttributeValue(SCRIPT_INDICATOR_DESCRIPTION_ATTR);
			String code = indicatorEl
					.getAttributeValue(SCRIPT_INDICATOR_CODE_ATTR);

			// Stays null when the element has no dataset parameter block, and that null is passed
			// on to createScriptIndicator.
			ParameterDescriptor<?>[] parameterDescriptors = null;
			UElement paramsEl = indicatorEl
					.getUElementByTagNameIndex(
							DATASET_PARAMETER_DESCRIPTORS_EL, 0);
			if (paramsEl != null) {
				UNodeList paramNodes = paramsEl
						.getUElementsByTagName(PARAMETER_DESCRIPTOR_EL);
				int n = paramNodes.size();
				parameterDescriptors = new ParameterDescriptor<?>[n];
				for (int p = 0; p < n; ++p) {
					UElement paramEl = paramNodes.getElement(p);
					parameterDescriptors[p] = ParameterDescriptor
							.loadParameterDescriptor(paramEl);
				}
			}

			AbstractIndicator indicator = ScriptIndicator.createScriptIndicator(
					id, shortName, longName, description, code,
					parameterDescriptors);
			// A null result is dropped without notice, and loaded indicators are appended without
			// firing listeners.
			if (indicator != null) {
				indicators.add(indicator);
				// Loading "_4" makes the counter at least 5, so later generated IDs do not reuse
				// 4.
				if (id != null && id.matches("^_[0-9]+$")) {
					nextScriptIndicatorID = Math.max(nextScriptIndicatorID,
							Integer.parseInt(id.substring(1)) + 1);
				}
			}
		}
		return true;
	}

	private static void maybeSavePDs(UElement parentEl,
			ParameterDescriptor<?>[] parameterDescriptors, String elID) {
		// An empty array writes no element, which the loader then sees as an absent block and
		// reads as null.
		if (parameterDescriptors.length > 0) {
			UElement parameterDescriptorsEl = parentEl.createChildElement(elID);
			for (ParameterDescriptor<?> parameterDescriptor : parameterDescriptors) {
				parameterDescriptor.saveSettings(parameterDescriptorsEl
						.createChildElement(PARAMETER_DESCRIPTOR_EL));
			}
		}
	}

	@Override
	public void save(UElement parentEl) {
		UElement indicatorManagerEl = parentEl
				.createChildElement(INDICATORMANAGER_EL);
		for (AbstractIndicator indicator : indicators) {
			// Built-ins are not written because the constructor recreates them, and null entries
			// are skipped.
			if (indicator != null && indicator.isScripted) {
				UElement indicatorEl = indicatorManagerEl
						.createChildElement(SCRIPT_INDICATOR_EL);
				// The id attribute is left out when the ID is null, so load reads a missing
				// attribute for it.
				if (indicator.id != null) {
					indicatorEl.setAttribute(SCRIPT_INDICATOR_ID_ATTR,
							indicator.id);
				}
				indicatorEl.setAttribute(SCRIPT_INDICATOR_SHORT_NAME_ATTR,
						indicator.getShortName());
				indicatorEl.setAttribute(SCRIPT_INDICATOR_LONG_NAME_ATTR,
						indicator.getLongName());
				indicatorEl.setAttribute(SCRIPT_INDICATOR_DESCRIPTION_ATTR,
						indicator.getDescription());
				indicatorEl.setAttribute(SCRIPT_INDICATOR_CODE_ATTR,
						indicator.sourceCode);
				maybeSavePDs(indicatorEl,
						indicator.getDatasetParameterDescriptors(),
						DATASET_PARAMETER_DESCRIPTORS_EL);
				maybeSavePDs(indicatorEl,
						indicator.getRendererParameterDescriptors(),
						RENDERER_PARAMETER_DESCRIPTORS_EL);
			}
		}
	}
}
