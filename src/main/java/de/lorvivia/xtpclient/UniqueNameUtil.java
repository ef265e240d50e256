/*
 * Gets a name from the user that does not collide with existing ones, by showing an input dialog
 * repeatedly. The public overloads wrap either a thing picker model or a plain collection into a
 * UniquifyNameHelper that answers whether a name is free and whether a taken one may be
 * overwritten. The dialog loop accepts a free name, offers overwriting when allowed, and returns
 * null on cancel. A dialog-free overload just appends " (n)" to the base name until the result is
 * free.
 */
package de.lorvivia.xtpclient;

import com.ibm.icu.text.MessageFormat;

import de.lorvivia.niftywindow.NiftyOptionPane;

import java.awt.Component;
import java.util.Collection;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class UniqueNameUtil {
	
	/**
	 * Takes the model's suggested save name and always pre-uniquifies it before showing the
	 * dialog.
	 */
	public static String createUniqueName(final ThingPicker.ThingPickerModel model, final int thingIndex, Component parentComponent) {
		return createUniqueName(new UniquifyNameHelper() {
			@Override
			public boolean isUnique(String name) {
				return ! model.isThingNameTaken(thingIndex, name);
			}
			@Override
			public boolean isOverwritable(String name) {
				return model.isThingNameOverwritable(thingIndex, name);
			}
		}, model.getThingSaveNameSuggestion(thingIndex), true, model.getThingType(), model.getThingSaveAsTitle(), parentComponent);
	}
	
	/**
	 * allowOverwriteName is applied to every taken name, so either all collisions can be
	 * overwritten or none can.
	 */
	public static String createUniqueName(final String baseName, final Collection<String> currentNames, boolean initWithUniqueName, final boolean allowOverwriteName, String type, Component parentComponent) {
		return createUniqueName(new UniquifyNameHelper() {
			@Override
			public boolean isUnique(String name) {
				return UniqueNameUtil.isUnique(name, currentNames);
			}
			@Override
			public boolean isOverwritable(String name) {
					return allowOverwriteName;
			}
		}, baseName, initWithUniqueName, type, parentComponent);
	}
	
	/**
	 * Shows no dialog: it returns the first free name, and no taken name is ever overwritable
	 * here.
	 */
	public static String createUniqueName(final String baseName, final Collection<String> currentNames) {
		return createUniqueName(new UniquifyNameHelper() {
			@Override
			public boolean isUnique(String name) {
				return UniqueNameUtil.isUnique(name, currentNames);
			}
			@Override
			public boolean isOverwritable(String name) {
				return false;
			}
		}, baseName);
	}
	
	public static boolean isUnique(String name, Collection<String> currentNames) {
		// A null collection means no names are taken.
		if (currentNames == null) return true;
		else return ! currentNames.contains(name);
	}
	

	
	private static interface UniquifyNameHelper {
		boolean isOverwritable(String name);
		boolean isUnique(String name);
	}
	
	private static String createUniqueName(UniquifyNameHelper helper, String baseName, boolean initWithUniqueName, String type, Component parentComponent) {
		String title = Messages.getString("UniqueNameUtil.findUniqueNameDialogTitle");
		return createUniqueName(helper, baseName, initWithUniqueName, type, title, parentComponent);
	}
		
	private static String createUniqueName(UniquifyNameHelper helper, String baseName, boolean initWithUniqueName, String type, String title, Component parentComponent) {
		boolean nameTaken = false;
		// When pre-uniquifying, the dialog opens with a generated free name such as "Report (1)"
		// instead of the base name.
		String name = (initWithUniqueName ? createUniqueName(helper, baseName) : baseName);
		String message = MessageFormat.format(Messages.getString("UniqueNameUtil.findUniqueNameDialogFormat"), new Object[] { type });
		while (true) {
			name = NiftyOptionPane.showInputDialog(parentComponent, message, title, name, type + "FindUniqueNameDialog");
			// Cancelling, or confirming an empty field, ends the whole operation with null.
			if (name == null || name.length() == 0)
				return null;
			
			if (helper.isUnique(name)) {
				return name;
			}
			
			if (!initWithUniqueName && name.equals(baseName)) {
				// the original name given by the caller collides, meaning
				// no modification by the user, so return it as is
				return name;
			}
			
			if (helper.isOverwritable(name)) {
				String confirmTitle = Messages.getString("UniqueNameUtil.nameUniquifierOverwriteDialogTitle");
				String confirmMessage = MessageFormat.format(Messages.getString("UniqueNameUtil.nameUniquifierOverwriteDialogFormat"), new Object[] { type });
				Object[] options = new Object[] { UIManager.getString("OptionPane.yesButtonText"), UIManager.getString("OptionPane.noButtonText"), UIManager.getString("OptionPane.cancelButtonText") };
				// XTPMain.customer_cd picks index 1 (No) as the preselected button, otherwise
				// index 0 (Yes).
				int initialSelection = (XTPMain.customer_cd ? 1 : 0);
				Object initialValue = options[initialSelection];
				int opt = NiftyOptionPane.showOptionDialog(parentComponent, confirmMessage, confirmTitle, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, initialValue, type + "NameUniquifierOverwriteDialog");
				if (opt == JOptionPane.YES_OPTION) {
					return name;
				}
				else if (opt == JOptionPane.NO_OPTION) {
					// do nothing but allow user to enter some other thing name
				}
				else {
					// be it cancel option or dialog close, stop further saving of thing
					return null;
				}
			}
			
			// The "already exists" text is prefixed only once, so repeated collisions do not stack
			// it onto the message.
			if (! nameTaken) {
				message = MessageFormat.format(Messages.getString("UniqueNameUtil.alreadyExistsMessageFormat"), new Object[] { type }) + message;
				nameTaken = true;
			}
		}
	}

	/**
	 * Counts upward from the bare base name. For example, with base "Chart" and taken names
	 * {"Chart", "Chart (1)"}, it tries both and returns "Chart (2)". A null base is replaced by
	 * the localized new-thing name.
	 */
	private static String createUniqueName(UniquifyNameHelper helper, String baseName) {
		if (baseName == null) {
			baseName = Messages.getString("UniqueNameUtil.newThingName");
		}
		int uniquifier = 0;
		while (true) {
			String uniquifiedName = baseName;
			if (uniquifier > 0)
				uniquifiedName += " (" + uniquifier + ")";
			if (helper.isUnique(uniquifiedName))
				return uniquifiedName;
			uniquifier ++;
		}
	}

}
