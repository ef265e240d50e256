/*
 * Filters news by a case-insensitive substring search in the headline; a null or blank text lets
 * every news item through, which is also when the filter counts as full. setFilterText cleans the
 * text and notifies listeners, and the text round-trips through a single text attribute.
 */
package de.lorvivia.xtpclient.filter;

import de.lorvivia.clienttoolkit.NetHandler;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.xtpclient.Messages;
import de.lorvivia.xtpclient.net.QuoteNetHandler;
import de.lorvivia.xtpclient.news.News;

import java.awt.Component;

public class FilterNewsText extends AbstractFilter implements NewsFilterer
{
	/** ID to identify to which filter this belongs to */
	public final static String ID = "newsText";


	protected String text;


	public boolean filterNews(News news)
	{
		String newsHeadline = news.getHeadline();
		// A null headline never matches a non-blank text.
		return text == null || text.trim().isEmpty() || (newsHeadline != null && newsHeadline.toLowerCase().contains(text.toLowerCase()));
	}


	public boolean isFull()
	{
		return text == null || text.trim().isEmpty();
	}


	public boolean supportsSetFilterText()
	{
		return true;
	}


	public void setFilterText(String filterText)
	{
		// Forbidden characters are removed first, then the text is truncated to at most 512
		// characters.
		filterText = NetHandler.filterForbiddenCharacters(filterText, QuoteNetHandler.FORBIDDEN_CHARACTERS_PATTERN);
		this.text = Utility.truncate(filterText, 512);

		fireFilterChanged(CHANGETYPE_EXPANSION);
	}


	public boolean supportsCreateFilterEditor()
	{
		return false;
	}


	public Component createFilterEditor(boolean forPopup)
	{
		throw new UnsupportedOperationException();
	}


	public String getFilterText()
	{
		return this.text;
	}


	public String getFilterLongText()
	{
		return getFilterText();
	}


	public String getFilterType()
	{
		return ID;
	}


	public String getFilterTypeName()
	{
		return Messages.getString("FilterNewsText.filterTypeName");
	}


	public void loadSettings(UElement filterEl)
	{
		String text = filterEl.getAttributeValue("text");
		// A missing attribute becomes empty text, which makes the filter full.
		setFilterText(text == null ? "" : text);
	}


	public void saveSettings(UElement filterEl)
	{
		if (text != null)
			filterEl.setAttribute("text", text);
	}


	public FilterNewsText clone()
	{
		return (FilterNewsText)super.clone();
	}


	public void copyFrom(Filter other)
	{
		// Takes the text as it stands, without setFilterText's character filtering and truncation.
		this.text = ((FilterNewsText)other).text;

		fireFilterChanged(CHANGETYPE_EXPANSION);
	}


	public FilterNewsText shallowClone()
	{
		return (FilterNewsText)super.shallowClone();
	}
}
