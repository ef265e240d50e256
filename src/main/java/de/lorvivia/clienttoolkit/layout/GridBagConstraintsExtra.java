/*
 * Holds one GridBagConstraints with working grid coordinates and minimum, preferred and maximum
 * sizes.
 */
package de.lorvivia.clienttoolkit.layout;

import java.awt.GridBagConstraints;

class GridBagConstraintsExtra {

		GridBagConstraints gbc;
	

		int tempGridX, tempGridY, tempGridWidth, tempGridHeight;

		int minWidth, minHeight;
		int prefWidth, prefHeight;
		int maxWidth, maxHeight;
	}
