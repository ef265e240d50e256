/*
 * Holds one named order export, made of a format text, an optional output file name and an
 * optional command, and stores these as attributes of a UElement. exportOrder wraps the order in
 * FakeScriptGettableOrder, whose annotated getters Substitutor uses to resolve placeholders in the
 * format text, the file name and the command. The resolved text is written to the file, or to the
 * clipboard when no file name is set, and then the resolved command, if any, is run.
 */
package de.lorvivia.xtpclient.settings;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.Substitutor;
import de.lorvivia.toolkit.UElement;
import de.lorvivia.toolkit.scripting.ScriptGettable;
import de.lorvivia.toolkit.scripting.ScriptGettableClass;
import de.lorvivia.xtpclient.orders.Order;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to store export settings for orders and the functions to export the
 * data
 */
public class ExportSetting {
	private static final Logger L = Logger.getLogger(ExportSetting.class.getName());

	private static final String DATA_EXPORT_SETTING_NAME_ATTR = "name"; //$NON-NLS-1$
	private static final String DATA_EXPORT_SETTING_OUTPUT_FILENAME_ATTR = "outputFilename"; //$NON-NLS-1$
	private static final String DATA_EXPORT_SETTING_FORMAT_TEXT_ATTR = "formatText"; //$NON-NLS-1$
	private static final String DATA_EXPORT_SETTING_EXEC_COMMAND_ATTR = "execCommand"; //$NON-NLS-1$

	/** short name of setting */
	public String name;
	/** output file name, if null export data to clipboard */
	public String outputFilename;
	/** Format text with substitution fields */
	public String formatText;
	/** command to execute after the data is exported */
	public String execCommand;

	/**
	 * Exposes the order and derived values as script-gettable properties. The resolver is built
	 * lazily on first use and reused for each later resolve on the same wrapper.
	 */
	public static class FakeScriptGettableOrder {

		private final Order o;
		private Substitutor.Resolver resolver = null;

		public FakeScriptGettableOrder(Order o) {
			this.o = o;
		}

		@ScriptGettable
		public Order getOrder() {
			return o;
		}

		@ScriptGettable(description = "\"B\" or \"S\"")
		public String getBuysell() {
			// Order.TYPE_BUY gives "B"; any other type gives "S".
			return o.getType() == Order.TYPE_BUY ? "B" : "S"; //$NON-NLS-1$ //$NON-NLS-2$
		}

		@ScriptGettable
		public Date getLastExecTime() {
			return o.getLatestFill();
		}

		public String resolve(String text) {
			if (resolver == null) {
				resolver = new Substitutor.ScriptGettableResolver<>(ScriptGettableClass.getScriptGettableClass(FakeScriptGettableOrder.class),
						this);
			}
			return Substitutor.create(text).resolve(resolver);
		}
	};

	public ExportSetting(String name) {
		this.name = name;
	}

	public ExportSetting(UElement exportDataSettingEl) {
		loadSettings(exportDataSettingEl);
	}

	/**
	 * Any exception, whether from resolving, writing the file or running the command, is logged as
	 * a warning and not rethrown, so a failed export goes no further.
	 */
	public void exportOrder(Order o) {
		FakeScriptGettableOrder fakeOrder = new FakeScriptGettableOrder(o);

		String res = fakeOrder.resolve(formatText);
		try {
			if (outputFilename != null) {
				// make newline independent
				String lf = System.getProperty("line.separator"); //$NON-NLS-1$
				// Only file output gets platform line separators; clipboard text keeps the
				// resolved "\n".
				res = res.replace("\n", lf); //$NON-NLS-1$

				String rfn = fakeOrder.resolve(outputFilename);
				FileWriter fw;
				try {
					fw = new FileWriter(rfn);
				} catch (FileNotFoundException fnfe) {
					// On FileNotFoundException, the write is retried once with "_" inserted before
					// the first dot, for example "orders.csv" becomes "orders_.csv". A name
					// without a dot is retried unchanged. A second failure goes to the outer
					// catch.
					rfn = rfn.replaceFirst("\\.", "_."); //$NON-NLS-1$ //$NON-NLS-2$
					fw = new FileWriter(rfn);
				}
				PrintWriter pw = new PrintWriter(fw);
				pw.print(res);
				pw.close();
			} else {
				Util.setClip(res);
			}

			// The command runs only after the data has been written or copied, and only when it is
			// non-empty.
			if (execCommand != null && execCommand.length() > 0) {
				Runtime.getRuntime().exec(fakeOrder.resolve(execCommand));
			}
		} catch (Exception e) {
			L.log(Level.WARNING, "Exception on export", e); //$NON-NLS-1$
		}
	}

	@Override
	public String toString() {
		return name;
	}

	private void loadSettings(UElement exportDataSettingEl) {
		// A missing name becomes "?", a missing format becomes "", and a missing file name or
		// command stays null, which means clipboard output and no command.
		name = exportDataSettingEl.getAttribute(DATA_EXPORT_SETTING_NAME_ATTR, "?"); //$NON-NLS-1$
		outputFilename = exportDataSettingEl.getAttribute(DATA_EXPORT_SETTING_OUTPUT_FILENAME_ATTR, null);
		formatText = exportDataSettingEl.getAttribute(DATA_EXPORT_SETTING_FORMAT_TEXT_ATTR, ""); //$NON-NLS-1$
		execCommand = exportDataSettingEl.getAttribute(DATA_EXPORT_SETTING_EXEC_COMMAND_ATTR, null);
	}

	/**
	 * Null file names and null commands are left out, so loading the element again restores them
	 * as null.
	 */
	public void saveSettings(UElement eportDataSettingEl) {
		eportDataSettingEl.setAttribute(DATA_EXPORT_SETTING_NAME_ATTR, name);
		if (outputFilename != null) {
			eportDataSettingEl.setAttribute(DATA_EXPORT_SETTING_OUTPUT_FILENAME_ATTR, outputFilename);
		}
		eportDataSettingEl.setAttribute(DATA_EXPORT_SETTING_FORMAT_TEXT_ATTR, formatText);
		if (execCommand != null) {
			eportDataSettingEl.setAttribute(DATA_EXPORT_SETTING_EXEC_COMMAND_ATTR, execCommand);
		}
	}

}
