/*
 * Holds grid extent and start, plus fixed 512-entry arrays of minimum, preferred and maximum sizes
 * and weights per axis.
 */
package de.lorvivia.clienttoolkit.layout;

class GridBagLayoutInfo {
	
	int gridWidth;
	int gridHeight;
	int startX;
	int startY;
	
	int[] minWidth = new int[512];
	int[] minHeight = new int[512];
	
	int[] prefWidth = new int[512];
	int[] prefHeight = new int[512];
	
	int[] maxWidth = new int[512];
	int[] maxHeight = new int[512];
	
	double[] weightX = new double[512];
	double[] weightY = new double[512];
}
