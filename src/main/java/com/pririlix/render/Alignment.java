/*
 * Where Texture places a sprite along one axis of the screen.
 */
package com.pririlix.render;

public enum Alignment {
	LEFT, CENTER, RIGHT, RIGHT_EDGE_TO_CENTER, TOP, BOTTOM
}
