/*
 * Visual variants that a story tile can be built with.
 */
package com.milelix.shoebox.ui.component;

public enum TileStyle {
	DEFAULT,
	JUMBOTRON,
	HIGHLIGHT
}
