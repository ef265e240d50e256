/*
 * A debugging panel for settings XML with three syntax-highlighted editors: the settings source,
 * an XSLT stylesheet and the transformation result. Buttons fill the source editor from the live
 * environment, the customer default bytes or a file. The source and the result can each be saved
 * to a file, stored on the server through LoginNetHandler, or applied through the static
 * applySettings, which reads version and appid from the root element before loading. Running the
 * transformation, or pressing F5 in the stylesheet editor, puts either the output or the error
 * text into the result editor. Validate checks the source text against the version typed into a
 * numeric field.
 */
package de.lorvivia.xtpclient.debug;

import de.lorvivia.clienttoolkit.NumericTextField;
import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.niftywindow.NiftyOptionPane;
import de.lorvivia.toolkit.UDocument;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.xtpclient.XTPEnvironment;
import de.lorvivia.xtpclient.XTPMain;
import de.lorvivia.xtpclient.XTPSettings;
import de.lorvivia.xtpclient.net.APIAcceptor;
import de.lorvivia.xtpclient.net.LoginNetHandler;
import de.lorvivia.xtpclient.settings.XMLTools;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.miginfocom.swing.MigLayout;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * This class is a debugging tool that allows developers to load, edit,
 * validate, apply and transform settings XML.
 */
public class SettingsPanel extends JPanel {

    /**
     * Shared by the static applySettings and every button action; it logs loaded text, chosen file
     * paths and caught exceptions.
     */
    private static final Logger logger = Logger.getLogger(SettingsPanel.class.getName());

    /**
     * Sets each given editor to XML highlighting, so the constructor can configure all three
     * editors in one call.
     */
    private static void setupXMLTextAreas(RSyntaxTextArea... textAreas) {
        for (RSyntaxTextArea textArea : textAreas) {
            textArea.setSyntaxEditingStyle("text/xml");
        }
    }

    /**
     * <p>This triggers activation of the settings behind the given
     * bytes. Any failure is logged.</p>
     *
     * @param bytes a single settings file as byte array
     */
    public static void applySettings(XTPEnvironment environment, byte[] bytes) {
        // Everything sits inside one try, so any parse or load exception, including one from null
        // bytes, is logged at SEVERE and swallowed; callers get no signal that applying failed.
        try {
            int version = 14;
            String appid = "XTPCLIENT";
            // Empty input is replaced by a bare root element at version 14, so an empty editor
            // still parses and loads a settings document with no content.
            if (bytes.length <= 0) {
                bytes = "<environment version=\"14\"></environment>".getBytes("UTF-8");
            }
            UDocument doc = Utility.createUDocument(bytes);
            UElement environmentEl = doc.getDocumentUElement();
            // Root attributes override the defaults: version="6" appid="X" gives version 6 and
            // appid X, while missing attributes keep 14 and XTPCLIENT.
            Integer versionInteger = environmentEl.getIntegerAttribute("version");
            if (versionInteger != null) {
                version = versionInteger;
            }
            String appidString = environmentEl.getAttributeValue("appid");
            if (appidString != null) {
                appid = appidString;
            }
            // The original bytes travel unchanged inside the Settings object, together with the
            // version and appid read from them.
            LoginNetHandler.Settings settings = new LoginNetHandler.Settings(appid, version, null, null, false, bytes);
            XTPEnvironment.loadEnvironmentSettings(environment.getTradeManagers(), environment.getProperties(), settings);
            // Called only after loading succeeds, and with the environment returned by
            // XTPEnvironment.getCurrentEnvironment() rather than the parameter.
            APIAcceptor.maybeCreateAcceptor(XTPEnvironment.getCurrentEnvironment());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "THROW", ex);
        }
    }

    /**
     * The editors are local variables captured by the anonymous actions, so each action reads the
     * editor text at the moment it is clicked and the panel keeps no fields of its own.
     */
    public SettingsPanel(final XTPEnvironment environment) {
        RSyntaxTextArea textArea = new RSyntaxTextArea();
        RSyntaxTextArea xsltArea = new RSyntaxTextArea();
        RSyntaxTextArea transformResultArea = new RSyntaxTextArea();

        setupXMLTextAreas(textArea, xsltArea, transformResultArea);

        // Read once at construction, so later changes to the default file are not seen; null
        // disables the skin default button below.
        final byte[] customerDefaultSettings = XTPMain.loadCustomerDefaultSettingsFile();

        /*
         * BUTTON Actions:
         */
        Action loadFromEnvironment = new AbstractAction("From Environment") {

            public void actionPerformed(ActionEvent e) {
                // Decodes with the platform default charset, whereas the skin default button
                // decodes as UTF-8.
                String str = new String(XTPSettings.getSettingsAsByteArray(environment, true));
                logger.info(str);
                textArea.setText(str);
                // Resets the caret so the editor shows the top of the document after the text is
                // replaced.
                textArea.setCaretPosition(0);
            }
        };

        Action loadFromSkinDefault = new AbstractAction("From Skin Default") {

            @Override
            public void actionPerformed(ActionEvent e) {
                String str = new String(customerDefaultSettings, Utility.UTF8);
                logger.info(str);
                textArea.setText(str);
                textArea.setCaretPosition(0);
            }
        };

        loadFromSkinDefault.setEnabled(customerDefaultSettings != null);

        Action loadFromFile = new AbstractAction("Load From File...") {

            public void actionPerformed(ActionEvent e) {
                // The AWT dialog is modal and owned by the panel's frame, so setVisible blocks
                // until the user picks a file or cancels.
                FileDialog dialog = new FileDialog(JOptionPane.getFrameForComponent(SettingsPanel.this), "Load Settings...", FileDialog.LOAD);
                dialog.setVisible(true);

                // getFile returns null on cancel, which leaves the editor untouched.
                if (dialog.getFile() == null) {
                    return;
                }

                File file = new File(dialog.getDirectory(), dialog.getFile());
                logger.info("Directory:" + dialog.getDirectory());
                logger.info("File:" + dialog.getFile());
                logger.info("FileObj:" + file);

                try {
                    // FileReader decodes with the platform default charset, and the file is passed
                    // as the editor's descriptor.
                    textArea.read(new FileReader(file), file);
                } catch (IOException ex) {
                    NiftyOptionPane.showMessageDialog(SettingsPanel.this, Util.getExceptionMessage(ex), "I/O Error", JOptionPane.ERROR_MESSAGE, "loadFromFileIOError");
                }
            }
        };

        Action saveToFile = new AbstractAction("Save To File...") {

            public void actionPerformed(ActionEvent e) {
                FileDialog dialog = new FileDialog(JOptionPane.getFrameForComponent(SettingsPanel.this), "Save Settings...", FileDialog.SAVE);
                dialog.setVisible(true);

                if (dialog.getFile() == null) {
                    return;
                }

                File file = new File(dialog.getDirectory(), dialog.getFile());

                try {
                    // Writes with the platform default encoding; only a failure to open the file
                    // reaches the dialog, because PrintStream does not throw on write errors.
                    PrintStream out = new PrintStream(new FileOutputStream(file));
                    out.print(textArea.getText());
                    out.close();
                } catch (FileNotFoundException ex) {
                    NiftyOptionPane.showMessageDialog(SettingsPanel.this, Util.getExceptionMessage(ex), "I/O Error", JOptionPane.ERROR_MESSAGE, "saveToFileIOError");
                }
            }
        };

        Action saveToServer = new AbstractAction("Save To Server") {

            public void actionPerformed(ActionEvent e) {
                byte[] bytes;
                try {
                    // UTF-8 is a charset every Java platform must support, so this catch is not
                    // expected to run.
                    bytes = textArea.getText().getBytes("UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    logger.log(Level.SEVERE, "UTF-8 should always be available!", ex);
                    return;
                }
                // Stores under the fixed appid XTPCLIENT and version 14, whatever the root element
                // says, then calls processRequests.
                LoginNetHandler.requestSettingsStore("XTPCLIENT", 14, null, bytes);
                LoginNetHandler.processRequests();
            }
        };

        Action applySettings = new AbstractAction("Apply") {

            public void actionPerformed(ActionEvent e) {
                try {
                    // Errors inside applySettings are only logged, so a bad document gives no
                    // visible feedback here.
                    SettingsPanel.applySettings(environment, textArea.getText().getBytes("UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                    logger.log(Level.SEVERE, "UTF-8 should always be available!", ex);
                }
            }
        };

        final Action transformAction = new AbstractAction("Do Transformation") {

            public void actionPerformed(ActionEvent e) {
                try {
                    // Both the settings and the stylesheet are read from in-memory UTF-8 bytes of
                    // the current editor text.
                    StreamSource xmlSource = new StreamSource(new ByteArrayInputStream(textArea.getText().getBytes("UTF-8")));
                    StreamSource xslSource = new StreamSource(new ByteArrayInputStream(xsltArea.getText().getBytes("UTF-8")));
                    try {
                        byte[] result = XMLTools.transformOrThrow(xslSource, xmlSource);
                        transformResultArea.setText(new String(result, "UTF-8"));
                    } catch (TransformerException ex) {
                        // A failing stylesheet puts the exception text into the result editor, so
                        // applying the result afterwards fails to parse and is only logged.
                        transformResultArea.setText(ex.toString());
                    }
                    transformResultArea.setCaretPosition(0);
                } catch (UnsupportedEncodingException ex) {
                    logger.log(Level.SEVERE, "UTF-8 should always be available!", ex);
                }
            }
        };

        // F5 runs the transformation with a null event, which works because transformAction never
        // reads its event.
        xsltArea.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_F5) {
                    transformAction.actionPerformed(null);
                }
            }
        });

        // Same dialog flow as loading the settings file, but fills the stylesheet editor.
        Action loadXSLTFromFile = new AbstractAction("Load XSLT From File...") {

            public void actionPerformed(ActionEvent e) {
                FileDialog dialog = new FileDialog(JOptionPane.getFrameForComponent(SettingsPanel.this), "Load XSLT...", FileDialog.LOAD);
                dialog.setVisible(true);

                if (dialog.getFile() == null) {
                    return;
                }

                File file = new File(dialog.getDirectory(), dialog.getFile());
                logger.info("Directory:" + dialog.getDirectory());
                logger.info("File:" + dialog.getFile());
                logger.info("FileObj:" + file);

                try {
                    FileReader in = new FileReader(file);
                    xsltArea.read(in, file);
                } catch (IOException ex) {
                    NiftyOptionPane.showMessageDialog(SettingsPanel.this, Util.getExceptionMessage(ex), "I/O Error", JOptionPane.ERROR_MESSAGE, "loadFromFileIOError");
                }
            }
        };


        Action applyTransform = new AbstractAction("Apply") {

            public void actionPerformed(ActionEvent e) {
                try {
                    // Applies the transformation output rather than the source editor text.
                    SettingsPanel.applySettings(environment, transformResultArea.getText().getBytes("UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                    logger.log(Level.SEVERE, "UTF-8 should always be available!", ex);
                }
            }
        };

        Action saveTransformToFile = new AbstractAction("Save To File...") {

            public void actionPerformed(ActionEvent e) {

                FileDialog dialog = new FileDialog(JOptionPane.getFrameForComponent(SettingsPanel.this), "Save transformed Settings...", FileDialog.SAVE);
                dialog.setVisible(true);

                if (dialog.getFile() == null) {
                    return;
                }

                File file = new File(dialog.getDirectory(), dialog.getFile());

                PrintStream out;
                // The stream is opened in its own try, so only an open failure is reported and a
                // failed write goes unnoticed.
                try {
                    out = new PrintStream(new FileOutputStream(file));
                } catch (FileNotFoundException ex) {
                    NiftyOptionPane.showMessageDialog(SettingsPanel.this, Util.getExceptionMessage(ex), "I/O Error", JOptionPane.ERROR_MESSAGE, "saveToFileIOError");
                    return;
                }
                out.print(transformResultArea.getText());
                out.close();
            }
        };

        Action saveTransformToServer = new AbstractAction("Save To Server") {

            public void actionPerformed(ActionEvent e) {
                byte[] bytes;
                try {
                    // Sends the transformation output with the same fixed appid and version as the
                    // source store button.
                    bytes = transformResultArea.getText().getBytes("UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    logger.log(Level.SEVERE, "UTF-8 should always be available!", ex);
                    return;
                }
                LoginNetHandler.requestSettingsStore("XTPCLIENT", 14, null, bytes);
                LoginNetHandler.processRequests();
            }
        };

        Action loadExampleXSLFile = new AbstractAction("Load Example") {

            public void actionPerformed(ActionEvent e) {
                // Loads a bundled stylesheet from the classpath; no descriptor is passed to the
                // editor because there is no file behind it.
                InputStream is = getClass().getResourceAsStream("/de/lorvivia/xtpclient/res/xslt/settingsToVersion6.xsl");

                try {
                    xsltArea.read(new InputStreamReader(is), null);
                } catch (IOException ex) {
                    logger.log(Level.SEVERE, "IO Exeption thrown", ex);
                }
            }
        };

        // Defaults to 14, the same version used for empty input and server stores.
        final NumericTextField validateVersionField = NumericTextField.createForUnsignedInt();
        validateVersionField.setIntValue(14);

        Action validate = new AbstractAction("Validate") {

            public void actionPerformed(ActionEvent e) {
                // validateSettings returns null on success and a failure message otherwise, and
                // that message is shown as is.
                String message = XMLTools.validateSettings(validateVersionField.getIntValue(), textArea.getText().getBytes(Utility.UTF8));
                if (message != null) {
                    NiftyOptionPane.showMessageDialog(SettingsPanel.this, message, "Validation failed!");
                } else {
                    NiftyOptionPane.showMessageDialog(SettingsPanel.this, "Validation successful!", "Validation successful!");
                }
            }
        };

        // Each editor spans as many rows as the stack beside it: 8 for the source (label, six
        // buttons, field row), and 4 each for the stylesheet and the result; only the source
        // editor takes extra width via pushx.
        setLayout(new MigLayout());
        add(new RTextScrollPane(textArea), "spany 8,grow,pushx");
        add(new JLabel("Environment(Source):"), "wrap");
        add(new JButton(loadFromEnvironment), "growx,wrap");
        add(new JButton(loadFromSkinDefault), "growx,wrap");
        add(new JButton(loadFromFile), "growx,wrap");
        add(new JButton(saveToFile), "growx,wrap");
        add(new JButton(saveToServer), "growx,wrap");
        add(new JButton(applySettings), "growx,wrap");
        // split keeps the version field and the Validate button in one cell row.
        add(validateVersionField, "growx,aligny top,split");
        add(new JButton(validate), "aligny top,wrap");

        add(new RTextScrollPane(xsltArea), "spany 4,grow");
        add(new JLabel("XSL Transformation:"), "wrap");
        add(new JButton(loadXSLTFromFile), "growx,wrap");
        add(new JButton(loadExampleXSLFile), "growx,wrap");
        add(new JButton(transformAction), "growx,aligny top,wrap");

        add(new RTextScrollPane(transformResultArea), "spany 4,grow");
        add(new JLabel("XSLT Result:"), "wrap");
        add(new JButton(saveTransformToFile), "growx,wrap");
        add(new JButton(saveTransformToServer), "growx,wrap");
        add(new JButton(applyTransform), "growx,aligny top,wrap");
    }
}
