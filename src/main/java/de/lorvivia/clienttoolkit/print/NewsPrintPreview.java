package de.lorvivia.clienttoolkit.print;

import de.lorvivia.clienttoolkit.CTMessages;
import de.lorvivia.clienttoolkit.Util;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * This is the Preview for the <i>News</i> Toolkit.
 *
 * It's very simple:
 * 	A HTML viewer which is used to display the message information and the content.
 *  A PrintDialog and a PageDialog
 */
public class NewsPrintPreview extends PrintPreview {
	private String body = "";
	private String fontFamily = "Dialog";
	private PrintableDocument doc;
	private List<Header> headers;
	
	/**
	 * Constructor.
	 * 
	 * @param owner Parent frame (this calls blocks this frame)
	 * @param body Body text
	 * @param headers List of all headers
	 * @param fontFamily Font family used to write the text
	 */
	public NewsPrintPreview(Frame owner, String body, List<Header> headers, String fontFamily) {
		// The dialog is modal, so setVisible(true) at the end of this constructor blocks the
		// caller until the dialog is disposed.
		super(owner, CTMessages.getString("NewsPrintPreview.dialogTitle"), true);
		this.body = body;
		this.headers = headers;
		this.fontFamily = fontFamily;
		
		// lets build da' gui
		initComponents();
		
		// pack() must follow initComponents so the preferred size set by the superclass is used;
		// setVisible comes last because on a modal dialog it only returns after closing.
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}
	
	@Override
	protected void initComponents() {
		String text = buildHTMLString();
		
 		// The printed document and the on-screen preview are two separate editors built from the
 		// same HTML string, so the preview shows what will be printed but shares no state with it.
 		doc = new PrintableDocument();
 		doc.setContentType(PrintableDocument.CONTENTTYPE_HTML);
 		doc.setText(text, false);
		
 		settingsPanel = new SettingsPanel();
 		settingsPanel.setVisibilityPrintDialog(true);
 		settingsPanel.setVisibilityPageDialog(true);
		
		// The caret is moved to 0 so the scroll pane opens at the top of the document rather than
		// at the end of the inserted text.
		JEditorPane previewPane = new JEditorPane(PrintableDocument.CONTENTTYPE_HTML, text);
		previewPane.setEditable(false);
		previewPane.setCaretPosition(0);
		scrollPane = new JScrollPane(previewPane);
		
		// scrollPane must be assigned before this call; the superclass builds the layout only when
		// scrollPane is non-null.
		super.initComponents();
	}

	@Override
	protected void initComponentListener() {
		printButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The dialog closes after print returns, whether printing succeeded, failed or was
				// cancelled in the print dialog.
				doc.print("News Print", 
						settingsPanel.isShowPageDialog(), 
						settingsPanel.isShowPrintDialog(), 
						settingsPanel.getHeader(), 
						settingsPanel.getFooter());
				dispose();
			}
		});
	}
	
	private String buildHTMLString() {
		String s = "<html><body style=\"font-family:'";
        s += fontFamily;
        s += "'\">";
		
        /* HEADERS */
        Iterator<Header> iter = headers.iterator();
        while (iter.hasNext()) {
        	Header header = iter.next(); 
        	s += "<p><b>" + Util.escapeHTML(header.getName()) + "</b><br>";
        	s += "<div style=\"padding-left:10px\">" + Util.escapeHTML(header.getValue()) + "</div></p>";
        }
        
        /* BODY */
        String lineBreaker = "<br>";
        // The body is escaped before newlines become "<br>", so the inserted tags are not escaped
        // themselves. Leading and trailing blank lines are dropped by trim.
        String sTextComplete = Util.escapeHTML(body).trim().replaceAll("\n", lineBreaker);
		StringBuffer newText = new StringBuffer();
        // Matches any line with a run of three or more spaces followed by a non-space, e.g. "a
        // b" or "x    y", which is treated as column-aligned text.
        Pattern pattern = Pattern.compile(".*(( {3,})\\S+)+.*");
		// Splitting on "<br>" is safe here because escaping has already turned any literal "<br>"
		// in the body into entities.
		String[] lines = sTextComplete.split(lineBreaker);
		
		for (int i=0; i<lines.length; i++) {
			String line = lines[i];
			if (pattern.matcher(line).matches()) {
				// In matching lines every space becomes &nbsp; so HTML does not collapse the
				// alignment runs; other lines keep normal wrapping.
				line = line.replaceAll(" ", "&nbsp;");
			}
			newText.append(line).append(lineBreaker);
		}
        
		s += "<p>";
		s += newText.toString();
		s += "</p>";
        
		s += "</body></html>";
		return s;
	}
}
