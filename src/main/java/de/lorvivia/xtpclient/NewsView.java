/*
 * Displays news items in a sortable single-selection table above a scroll pane that stacks a
 * headers panel over the body text. When the selected row changes, the model row is resolved, the
 * body and headers are cleared, and the news item is asked for its body. The body comes back
 * through newsBodyArrived, maybe on another thread, and is shown only if that item is still
 * selected. Filter and range changes are passed to the table model, and an active text filter
 * forces the full history range and disables the range picker. The headers panel style is read
 * from and written to the view settings unless newsHeaders_cdStyle is set; otherwise a default
 * style is built.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.MousePopupAdapter;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.layout.GBCHelper;
import de.lorvivia.clienttoolkit.layout.Lameout;
import de.lorvivia.clienttoolkit.print.NewsPrintPreview;
import de.lorvivia.clienttoolkit.table.GeneralTable;
import de.lorvivia.clienttoolkit.table.GeneralTableColumnModel;
import de.lorvivia.clienttoolkit.table.GeneralTableScrollPane;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralRowSorter;
import de.lorvivia.clienttoolkit.table.rowsorter.GeneralSortOrder;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.history.AbsoluteHistoryRange;
import de.lorvivia.toolkit.history.HistoryRange;
import de.lorvivia.xtpclient.filter.Filter;
import de.lorvivia.xtpclient.filter.FilterNewsText;
import de.lorvivia.xtpclient.filter.NewsFilter;
import de.lorvivia.xtpclient.layout.ViewWrapperLayout;
import de.lorvivia.xtpclient.news.News;
import de.lorvivia.xtpclient.news.NewsBodyRecipient;
import de.lorvivia.xtpclient.table.ColumnDef;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.EnumSet;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Shows news.
 */
public final class NewsView extends XTPView implements NewsBodyRecipient {
	
	/**
	 * Sits inside the body scroll pane and passes scroll increments on to the body text area, so
	 * the headers and the body scroll as one block.
	 */
	private static class ScrollArea extends JPanel implements Scrollable {
		private final JTextArea bodyArea;
		public ScrollArea(JComponent headerComponent, JTextArea bodyArea) {
			super(new Lameout());
			GBCHelper gbc = new GBCHelper();
			this.bodyArea = bodyArea;
			add(headerComponent, gbc.xy(0,0).weightxy(1, 0).fillBoth());
			add(bodyArea, gbc.xy(0, 1).weightxy(1, 1).fillBoth());
		}
		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}
		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return bodyArea.getScrollableBlockIncrement(visibleRect, orientation, direction);
		}
		@Override
		public boolean getScrollableTracksViewportHeight() {
			// Stretches to the viewport height only while the content is shorter than the
			// viewport, so short news fills the pane and long news scrolls vertically.
			return getPreferredSize().height < getParent().getHeight();
		}
		@Override
		public boolean getScrollableTracksViewportWidth() {
			// Follows the body area's own answer (for a JTextArea, true while line wrap is on). It
			// also tracks the width when the body is narrower than the viewport, so no horizontal
			// scroll bar appears for short lines.
			return bodyArea.getScrollableTracksViewportWidth() || bodyArea.getPreferredSize().width < getParent().getWidth(); 
		}
		@Override
		public int getScrollableUnitIncrement(
				Rectangle visibleRect, int orientation, int direction) {
			return bodyArea.getScrollableUnitIncrement(visibleRect, orientation, direction);
		}
		
	}
	
	private static final String HEADERS_STYLE_EL = "headersStyle";
	private static final Description<NewsView> VIEW_DESCRIPTION = new Description<NewsView>(
			"news",
			"NewsView.viewName",
			NewsView.class,
			EnumSet.of(
				Description.Flag.HAS_COLOUR_GROUP,
				Description.Flag.HAS_RANGE,
				Description.Flag.OEPROHIBIT,
				Description.Flag.COMPACTABLE),
			"news",
			"news");

	public static Description<NewsView> getViewDescription() {
		return VIEW_DESCRIPTION;
	}
	
	/**
	 * Returns true only when a "newsText" sub-filter exists and has non-empty text. A null filter,
	 * a missing sub-filter, null text and empty text all give false.
	 */
	private static boolean isFilteredByText(NewsFilter newsFilter) {
		if (newsFilter != null) {
			FilterNewsText filterNewsText = (FilterNewsText)newsFilter.getSubFilter("newsText");
			return filterNewsText != null && filterNewsText.getFilterText() != null && filterNewsText.getFilterText().length() > 0;
		} else return false;
	}

	private NewsModel tableModel;
	private GeneralTable table;
	private NewsBodyArea ta_body;
	private NewsHeadersPanel newsHeadersPanel;
	/**
	 * The news whose body is currently shown. newsBodyArrived compares against it by identity, so
	 * a body that arrives late for an earlier selection is dropped.
	 */
	private News selectedNews;

	/**
	 * The model must exist before initComponents builds the table on it, and loadSettings comes
	 * last because it uses the table and the headers panel.
	 */
	public NewsView(XTPEnvironment environment, UElement viewEl) {
		super(environment, VIEW_DESCRIPTION);
		tableModel = new NewsModel(environment);
		tableModel.addDatastateListener(new DatastateHandler());
		initComponents();
		Util.installTabKeyJTableHack(table);
		loadSettings(viewEl);
	}
	
	@Override
	public void cleanup() {
		tableModel.dispose();
	}

	/**
	 * Converts the view row to a model row because the row sorter reorders rows. The headers row
	 * becomes -1 when nothing is selected.
	 */
	private void showSelectedNews() {
		int selViewIX = table.getSelectedRow();
		int selModelIx = -1;
		News oldSelectedNews = selectedNews;
		if (selViewIX >= 0) {
			selModelIx = table.convertRowIndexToModel(selViewIX);
			selectedNews = tableModel.getNews(selModelIx);
		} else {
			selectedNews = null;
		}
		// Clears the body and resets the headers only when the selected item really changes.
		// Re-selecting the same item keeps the text that is already shown.
		if (selectedNews != oldSelectedNews) {
			ta_body.setBody(null, null);
			newsHeadersPanel.setRow(selModelIx);
		}
		if (selectedNews != null) {
			// Requested on every call, even without a change. The result comes back through
			// newsBodyArrived.
			selectedNews.obtainBody(this);
		}
		
	}

	private void initComponents() {
		table = new GeneralTable(tableModel);
		// Builds the sorter from the model's column definitions, so sorting works on view order
		// while model indices stay stable.
		table.setRowSorter(ColumnDef.createRowSorter(tableModel, NewsModel.COLUMN_DEFS));
		table.setName("table");
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setDragEnabled(true);
		table.setDropTarget(null);
		// Single selection guarantees that showSelectedNews deals with at most one row.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Skips events sent while the selection is still adjusting, so dragging across
				// rows loads only the row where the drag ends.
				if (!e.getValueIsAdjusting()) {
					showSelectedNews();
				}
			}
		});

		newsHeadersPanel = new NewsHeadersPanel(tableModel);
		newsHeadersPanel.setName("newsHeadersPanel");
		ta_body = new NewsBodyArea();
		ta_body.setName("newsBodyArea");
		ta_body.setAutoscrolls(false); // scroll only in complete body scroll pane
		ta_body.setDropTarget(null);
		ScrollArea scrollArea = new ScrollArea(newsHeadersPanel, ta_body);
		
		// The outer scroll pane scrolls the headers panel and the body together, while the body
		// area itself does not autoscroll.
		JScrollPane completeBodyScrollPane = new JScrollPane(scrollArea);
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new GeneralTableScrollPane(table), completeBodyScrollPane);
		// A weight of 0.5 shares extra height equally between the table and the body, starting
		// from a 200-pixel divider.
		splitPane.setResizeWeight(0.5);
		splitPane.setDividerLocation(200);
		add(splitPane, BorderLayout.CENTER);
			
		// Hands wheel events over the body to the outer pane's first wheel listener. This lets the
		// wheel scroll the whole headers-plus-body block instead of stopping at the text area.
		ta_body.addMouseWheelListener(completeBodyScrollPane.getMouseWheelListeners()[0]);
		// A 10-pixel unit step makes arrow and wheel scrolling of the body pane move in small,
		// even steps.
		completeBodyScrollPane.getVerticalScrollBar().setUnitIncrement(10);
		
		final JMenuItem copyButtonMI = new JMenuItem(Messages.getString("NewsView.copyToClipboardMenuText"));
		copyButtonMI.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				ta_body.copy();
			}
		});
		
		final JRadioButtonMenuItem autoWidthMI = new JRadioButtonMenuItem(Messages.getString("NewsView.autoWidthFontMenuText"));
		autoWidthMI.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ta_body.resetFont(NewsBodyArea.FontWidth.AUTO);
			}
		});
		final JRadioButtonMenuItem fixedWidthMI = new JRadioButtonMenuItem(Messages.getString("NewsView.fixedWidthFontMenuText"));
		fixedWidthMI.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ta_body.resetFont(NewsBodyArea.FontWidth.FIXED);
			}
		});
		final JRadioButtonMenuItem proportionalWidthMI = new JRadioButtonMenuItem(Messages.getString("NewsView.proportionalWidthFontMenuText"));
		proportionalWidthMI.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ta_body.resetFont(NewsBodyArea.FontWidth.PROPORTIONAL);
			}
		});

		final JCheckBoxMenuItem autoLineWrapMI = new JCheckBoxMenuItem(Messages.getString("NewsView.enableLineWrapMenuText"));
		autoLineWrapMI.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ta_body.setLineWrap(autoLineWrapMI.getState());
			}
		});
		
		AbstractAction editStyleAction = new AbstractAction(Messages.getString("NewsView.editStyleMenuText")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				newsHeadersPanel.showStyleEditDialog();
			}
		};
		AbstractAction printNewsMI = new AbstractAction(Messages.getString("NewsView.printNewsMenuText")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Printing needs a selected item. It uses the current body text, the headers and
				// the body font family.
				if (selectedNews != null) {
					new NewsPrintPreview(XTPEnvironment.findActiveFrame(), ta_body.getText(), newsHeadersPanel.getHeaders(), ta_body.getFont().getFamily());
				}
			}
		};
		
		// Makes the three font width choices mutually exclusive.
		final ButtonGroup bg = new ButtonGroup();
		bg.add(autoWidthMI);
		bg.add(fixedWidthMI);
		bg.add(proportionalWidthMI);
		
		final JPopupMenu bodyMenu = new JPopupMenu();
		bodyMenu.add(copyButtonMI);
		bodyMenu.add(printNewsMI);
		// The font width and style-edit items are offered only when newsHeaders_cdStyle is off,
		// matching loadSettings, which skips saved header styles in that mode.
		if (!XTPMain.newsHeaders_cdStyle) {
			bodyMenu.addSeparator();
			bodyMenu.add(autoWidthMI);
			bodyMenu.add(fixedWidthMI);
			bodyMenu.add(proportionalWidthMI);
		}
		bodyMenu.addSeparator();
		bodyMenu.add(autoLineWrapMI);
		if (!XTPMain.newsHeaders_cdStyle) {
			bodyMenu.addSeparator();
			bodyMenu.add(editStyleAction);
		}
		// setSelected and setState fire no action events. These lines only set the initial menu
		// marks; the body area's font and wrapping are not changed here.
		autoWidthMI.setSelected(true);
		autoLineWrapMI.setState(true);
		
		// One listener is shared by the body and the headers panel, so the same menu opens from
		// either.
		MouseListener showPopupMenu = new MousePopupAdapter() {
			@Override
			public void popupTriggered(MouseEvent e) {
				bodyMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		};
		ta_body.addMouseListener(showPopupMenu);
		newsHeadersPanel.addMouseListener(showPopupMenu);
		
	}
	
	@Override
	protected XTPTitleComponent createTBMXTitleComponent() {
		XTPTitleComponent titleComponent = super.createTBMXTitleComponent();
		// Pins the range picker to the current time and limits its distance with setMaxDistance(5,
		// 2).
		titleComponent.getRangePicker().setFixToNow(true);
		titleComponent.getRangePicker().setMaxDistance(5, 2);
		return titleComponent;
	}

	@Override
	public void filterChanged(Filter filter, int changeType) {
		NewsFilter newsFilter = (NewsFilter)filter;
		// A text search covers all history. While it is active the range is ignored and the picker
		// is disabled; otherwise the view's current range is used again.
		if (isFilteredByText(newsFilter)) {
			tableModel.setRangeAndFilter(AbsoluteHistoryRange.ALL, newsFilter);
			getTBMXTitleComponent().getRangePicker().setEnabled(false);
		} else {
			tableModel.setRangeAndFilter(getRange(), newsFilter);
			getTBMXTitleComponent().getRangePicker().setEnabled(true);
		}
	}
	
	@Override
	public HistoryRange getDefaultRange() {
		// A new news view starts with today's news.
		return HistoryRange.TODAY;
	}
	
	@Override
	public void rangeChanged(HistoryRange range) {
		// While a text filter is active the model stays on the full range, so range changes are
		// ignored until the text filter is cleared.
		if (!isFilteredByText((NewsFilter)getFilter())) {
			tableModel.setRange(range);
		}
	}

	@Override
	public GeneralTable getStyledTable() {
		return table;
	}

	@Override
	public void newsBodyArrived(final News n, final String body) {
		Runnable bodySet = new Runnable() {
			@Override
			public void run() {
				if (n == selectedNews) {
					ta_body.setBody(body, n);
				}
			}
		};
		if (!EventQueue.isDispatchThread()) {
			SwingUtilities.invokeLater(bodySet);
		} else {
			bodySet.run();
		}
	}

	@Override
	public void setStyle(Style style) {
		super.setStyle(style);
		ta_body.setStyle(style);
	}
	
	@Override
	protected void installWrapperPanel() {
		super.installWrapperPanel();
		// Changes placement only when customer_cd is set and the wrapper actually uses
		// ViewWrapperLayout; any other layout is left alone.
		if (XTPMain.customer_cd && wrapperPanel.getLayout() instanceof ViewWrapperLayout) {
			((ViewWrapperLayout)wrapperPanel.getLayout()).setPlaceFilterLeftIfCombinedWithTitleComponent(true);
		}
	}
	
	/**
	 * Hides the country, instrument ids, keywords, modified time, priority, products and source columns. With the
	 * cd style, created time is moved in front of headline when both are present; otherwise it is hidden as well.
	 */
	private Style createDefaultHeadersStyle() {
		Style headersStyle = new Style(getRootStyle(), getStyleDescriptor(), false);
		GeneralTableColumnModel cm = headersStyle.getTableColumnModel();
		cm.hideColumnByModelIndex(NewsModel.IX_COUNTRY);
		cm.hideColumnByModelIndex(NewsModel.IX_INSTRUMENT_IDS);
		cm.hideColumnByModelIndex(NewsModel.IX_KEYWORDS);
		cm.hideColumnByModelIndex(NewsModel.IX_MODIFIED_TIME);
		cm.hideColumnByModelIndex(NewsModel.IX_PRIORITY);
		cm.hideColumnByModelIndex(NewsModel.IX_PRODUCTS);
		cm.hideColumnByModelIndex(NewsModel.IX_SOURCE);
		if (XTPMain.newsHeaders_cdStyle) {
			// put the created time column in front of the headline column
			int headlineIx = cm.findIndex(cm.getColumnByModelIndex(NewsModel.IX_HEADLINE));
			int createdTimeIx = cm.findIndex(cm.getColumnByModelIndex(NewsModel.IX_CREATED_TIME));
			// Moves the column only when both columns are found. For example, with headline at
			// position 1 and created time at 4, created time moves to 1 and headline shifts to 2.
			if (headlineIx != -1 && createdTimeIx != -1) {
				cm.moveColumn(createdTimeIx, headlineIx);
			}
		} else {
			cm.hideColumnByModelIndex(NewsModel.IX_CREATED_TIME);
		}
		return headersStyle;
	}
	
	@Override
	public void loadSettings(UElement viewEl) {
		// Sets the default sort, model column 2 descending, before the inherited settings are
		// loaded.
		table.getGeneralRowSorter().setSortKeys(Arrays.asList(new GeneralRowSorter.SortKey(2, GeneralSortOrder.DESCENDING)));

		super.loadSettings(viewEl);
		Style headersStyle = null;
		// Saved header styles are read only when newsHeaders_cdStyle is off. If none is read, or
		// in cd style, the default headers style is built instead.
		if (viewEl != null && !XTPMain.newsHeaders_cdStyle) {
			UElement headersStyleEl = viewEl.getUElementByTagNameIndex(HEADERS_STYLE_EL, 0); 
			if (headersStyleEl != null) {
				headersStyle = XTPSettings.loadStyle(environment, headersStyleEl, getRootStyle());
			}
		}
		if (headersStyle == null) {
			headersStyle = createDefaultHeadersStyle();
		}
		newsHeadersPanel.setStyle(headersStyle);
	}

	@Override
	public UElement saveSettings(UElement parentEl) {
		UElement viewEl = super.saveSettings(parentEl);
		// Mirrors loadSettings: the headers style is written only when newsHeaders_cdStyle is off,
		// and it is marked with the attribute "new" set to true.
		if (viewEl != null && !XTPMain.newsHeaders_cdStyle) {
			UElement headersStyleEl = XTPSettings.saveStyle(viewEl, newsHeadersPanel.getStyle(), HEADERS_STYLE_EL);
			headersStyleEl.setAttribute("new", true);
		}
		return viewEl;
	}

} // NewsView
