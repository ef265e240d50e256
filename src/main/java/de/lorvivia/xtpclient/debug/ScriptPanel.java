/*
 * Debug console that runs JavaScript from an editor with Rhino and shows the result or error above
 * it. The standard objects are built once, sealed and shared. Each run gets a fresh scope that
 * inherits from them, so top-level variables do not carry over between runs.
 */
package de.lorvivia.xtpclient.debug;

import de.lorvivia.xtpclient.XTPEnvironment;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

public class ScriptPanel extends JPanel {
	private final static Logger LOGGER = Logger.getLogger(ScriptPanel.class.getName());
	private          Scriptable sharedScope;
	private          JTextArea  outputArea;
	
	public ScriptPanel(XTPEnvironment environment) {
		setLayout(new BorderLayout());
		Context.call(new ContextAction() {
			public Object run(Context context) {
				// The second argument seals the standard objects, so scripts cannot change the
				// shared built-ins.
				sharedScope = context.initStandardObjects(null, true);
				return null;
			}
		});
		final RSyntaxTextArea scriptArea = new RSyntaxTextArea();
		scriptArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT);
		add(new RTextScrollPane(scriptArea), BorderLayout.CENTER);
		
		JButton doButton = new JButton("Run it");
		add(doButton, BorderLayout.SOUTH);
		
		outputArea = new JTextArea();
		outputArea.setEditable(false);
		add(outputArea, BorderLayout.NORTH);
		
		doButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				runScript(scriptArea.getText());
			}
		});
	}
	
	public static void b52() {
		LOGGER.info("Rock lobster");
	}
	
	public void runScript(final String script) {
		Context.call(new ContextAction() {
			public Object run(Context context) {
				// A new top-level scope is made for each run. Its prototype supplies the shared
				// built-ins, and the null parent makes it the outermost scope, so a script's
				// definitions land here and are dropped after the run.
				Scriptable scope = context.newObject(sharedScope);
				scope.setPrototype(sharedScope);
				scope.setParentScope(null);
				try {
					try {
						// b52 is registered on every run because each scope is new. If the
						// reflective lookup fails, the failure is only logged and the script still
						// runs.
						scope.put("b52", scope, new FunctionObject("b52", ScriptPanel.class.getMethod("b52"), scope));
					} catch (SecurityException e) {
						LOGGER.log(Level.WARNING, "THROW", e);
					} catch (NoSuchMethodException e) {
						LOGGER.log(Level.WARNING, "THROW", e);
					}
					Object         out       = context.evaluateString(scope, script, "<cmd>", 1, null);
					outputArea.setForeground(Color.black);
					// A null result shows as empty text, otherwise its toString appears. The black
					// foreground undoes any red left by an earlier error.
					outputArea.setText((out == null) ? "" : out.toString());
				} catch (RhinoException e) {
					// Script compile and runtime errors show their message in red.
					LOGGER.log(Level.WARNING, "THROW", e);
					outputArea.setText(e.getMessage());
					outputArea.setForeground(Color.red);
				}
				return null;
			}
		});
	}
}
