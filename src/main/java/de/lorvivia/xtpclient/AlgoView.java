/*
 * Holds a tabbed pane whose first tab is a JavaScript syntax-highlighting editor. The
 * Configuration and Results tabs are added with no component. The editor text is kept as the
 * "code" attribute of the view's settings element: loadSettings fills the editor from it and
 * saveSettings writes it back.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.toolkit.UElement;

import java.awt.BorderLayout;
import java.util.EnumSet;

import javax.swing.JTabbedPane;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

public final class AlgoView
extends XTPView {
	private static final String CODE_ATTR = "code";
	private static final XTPView.Description<AlgoView> VIEW_DESCRIPTION = new Description<>("algo","AlgoView.viewName",AlgoView.class,EnumSet.of(Description.Flag.OEPROHIBIT,Description.Flag.REQUIRES_EXPLICIT_ENABLE),null, null);

	public static XTPView.Description<AlgoView> getViewDescription() {
		return VIEW_DESCRIPTION;
	}
	private RSyntaxTextArea ta;
	private JTabbedPane pane;

	/**
	 * Create a new AlgoView.
	 */
	public AlgoView(XTPEnvironment environment,UElement viewEl) {
		super(environment,VIEW_DESCRIPTION);
		initComponents();
		loadSettings(viewEl);
	}
	private void initComponents() {
		pane = new JTabbedPane();
		ta = new RSyntaxTextArea();
		// RSyntaxTextArea selects its highlighter by this MIME-style string.
		ta.setSyntaxEditingStyle("text/javascript");
		RTextScrollPane sp = new RTextScrollPane(ta);
		pane.add("Definition",sp);
		pane.add("Configuration", null);
		pane.add("Results", null);

		add(pane,BorderLayout.CENTER);
	}
	/**
	 * Runs after initComponents, so the editor exists; if the attribute is missing the editor is
	 * set to empty text.
	 */
	@Override public void loadSettings(UElement viewEl) {
		super.loadSettings(viewEl);
		if(viewEl!=null) {
			ta.setText(viewEl.getAttribute(CODE_ATTR, ""));
		}
	}
	/**
	 * Attach the view's "code" to the given element.
	 */
	@Override
	public UElement saveSettings(UElement parentEl) {
		UElement viewEl = super.saveSettings(parentEl);
		// The element from super may be null, in which case the code is not saved.
		if(viewEl!=null) {
			viewEl.setAttribute(CODE_ATTR,ta.getText());
		}
		return viewEl;
	}
}
