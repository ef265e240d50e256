/*
 * A composite news filter made of three sub-filters: instrument, then country or region (chosen by
 * a global setting at construction time), then news text. A news item passes only when every
 * sub-filter accepts it. The editor lays the sub-filters out in a grid with the country or region
 * column on the left, the instrument column on the right and the text filter spanning both below.
 * No settings are saved or loaded at this level.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.news.News;
import de.lorvivia.xtpclient.settings.FilterSettingsEditor;

import java.awt.Component;

import javax.swing.JPanel;

public class NewsFilter extends AbstractCompositeFilter<NewsFilterer> implements CompositeNewsFilterer {
	public static final String ID = "news";
	
	public NewsFilter() {
		super.addSubFilter(new FilterInstrument());
		// The region or country choice is made once, here, so changing the global setting later
		// does not affect filters that already exist.
		super.addSubFilter(XTPMain.newsFilter_filterCountriesByRegion ? new FilterCDRegion() : new FilterCountry());
		super.addSubFilter(new FilterNewsText());
	}
	
	@Override
	public boolean filterNews(News n) {
		// Logical AND that stops at the first rejection; with no sub-filters every item passes.
		for (NewsFilterer subFilter : subFilters) {
			if (!subFilter.filterNews(n)) {
				return false;
			}
		}
		
		return true;
	}

	@Override
	public boolean supportsCreateFilterEditor() {
		return true;
	}
	
	@Override
	public Component createFilterEditor(boolean forPopup) {
		JPanel editorPanel = new JPanel(new Lameout());
		GBCHelper gbc = new GBCHelper().fillBoth();
		// The top row takes the extra vertical space, and the text row below spans both columns
		// and fills horizontally.
		editorPanel.add(FilterSettingsEditor.wrapElement(this.getSubFilter("country"), false), gbc.xy(0, 0).weightxy(0.0, 1.0));
		editorPanel.add(FilterSettingsEditor.wrapElement(this.getSubFilter("instrument"), false), gbc.xy(1, 0));
		editorPanel.add(FilterSettingsEditor.wrapElement(this.getSubFilter("newsText"), false), gbc.xy(0, 1).w(2).weightxy(1.0, 0.0).fillH());
		
		return editorPanel;
	}
	
	@Override
	public String getFilterType() {
		return ID;
	}
	
	@Override
	public String getFilterTypeName() {
		return Messages.getString("NewsFilter.filterTypeName"); //$NON-NLS-1$
	}

	@Override
	public NewsFilter clone() {
		return (NewsFilter) super.clone();
	}
	
	@Override
	public NewsFilter shallowClone() {
		return (NewsFilter) super.shallowClone();
	}
	
	@Override
	public void loadSettings(UElement filterEl) {
		
	}

	@Override
	public void saveSettings(UElement filterEl) {
		
	}
}
