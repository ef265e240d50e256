/*
 * A single licence window lists licence names on the left and shows the selected licence text on
 * the right, read from bundled resources. List entries are the resource file names with ".txt"
 * removed and underscores turned into spaces; selecting an entry reverses this mapping to find the
 * file. getLicenceWin creates the static instance lazily, and windowClosed clears it, so the next
 * call builds a fresh window.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.clienttoolkit.XTPSkin;
import de.lorvivia.niftywindow.NiftyWindowPane;
import de.lorvivia.toolkit.Utility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class LicenceWin extends NiftyWindowPane {

	/**
	 * The path has no leading slash, so getClass().getResourceAsStream resolves it relative to
	 * this class's package.
	 */
	private static final String LICENCES_DIR = "res/licences/";
	private static final char WHITESPACE = ' ';
	private static final char WHITESPACE_REPLACER = '_';

	/**
	 * initComponents rewrites these entries in place into display names, so "LGPL_2.1.txt" becomes
	 * "LGPL 2.1".
	 */
	private final String[] fileList = new String[] {
			"Apache_License_2.0.txt",
			"GPL_V2_+CE.txt",
			"LGPL_2.1.txt"
	};
	private static LicenceWin lw;

	private JList list;
	private JTextArea textarea;


	public static LicenceWin getLicenceWin() {
		if (lw == null) {
			lw = new LicenceWin();
		}
		return lw;
	}


	private LicenceWin() {
		setEscapeActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		setName("LicenceWin");
		setTitle(Util.makeTitleString("Licences"));
		XTPSkin.getInstance().setIcons(this, "winicon_about");
		initComponents();
	}


	private void initComponents() {
		setPreferredSize(new Dimension(600, 400));
		setLayout(new BorderLayout());

		list = new JList();
		list.setName("licList");
		list.setPreferredSize(new Dimension(150, 0));
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				Object selectedValue = ((JList)e.getSource()).getSelectedValue();
				if (selectedValue != null) {
					String selected = String.valueOf(selectedValue);
					// A display name maps back to its file, so "GPL V2 +CE" loads
					// "GPL_V2_+CE.txt". The caret is reset afterwards so the text shows from the
					// top.
					textarea.setText(getLicence(selected.replace(WHITESPACE, WHITESPACE_REPLACER) + ".txt"));
				} else {
					textarea.setText("");
				}
				textarea.setCaretPosition(0);
			}
		});
		for (int i = 0; i < fileList.length; i++) {
			String fileName = fileList[i];
			// Cuts the last four characters, the ".txt" extension, before replacing underscores.
			fileList[i] = fileName.substring(0, fileName.length()-4).replace('_', ' ');
		}
		list.setListData(fileList);

		textarea = new JTextArea();
		textarea.setName("licText");
		textarea.setEditable(false);
		JScrollPane scrollPane = new JScrollPane(textarea);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		add(list, BorderLayout.WEST);
		add(scrollPane, BorderLayout.CENTER);
	}


	private String getLicence(String licName) {
		try {
			InputStream is = getClass().getResourceAsStream(LICENCES_DIR + licName);
			// Reads the text as UTF-8 line by line and ends each line with '\n', whatever the
			// file's own line endings were. On an IOException the stack trace is printed and an
			// empty string is returned.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, Utility.UTF8));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
				sb.append('\n');
			}
			return sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}


	public void showLicence(String licenseName) {
		if (licenseName != null)
		{
			// Takes the file-style name without extension, so "Apache_License_2.0" selects "Apache
			// License 2.0". Null clears the selection, which also empties the text area.
			list.setSelectedValue(licenseName.replace('_', ' '), true);
		} else {
			list.setSelectedIndex(-1);
		}
		if (!lw.isShowing()) {
			showLicenceWin();
		}
	}


	public void showLicenceWin() {
		lw.open();
	}


	@Override
	public void windowClosed() {
		super.windowClosed();
		// Dropping the static reference makes the next getLicenceWin call build a new window.
		lw = null;
	}
}
