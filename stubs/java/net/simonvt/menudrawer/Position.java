package net.simonvt.menudrawer;

/**
 * Stand-in for menudrawer's Position (net.simonvt.menudrawer): the edge the menu sits at. This
 * replacement lays out TOP only, the one the app uses.
 */
public enum Position {
	TOP
}
