/*
 * Read from a sprite's widthMode to set Texture.draw's scale.
 */
package com.pririlix.render;

public enum ScaleMode {
	FILL, FILL_ROTATED, MATCH_WIDTH, MATCH_HEIGHT, MATCH_HALF_WIDTH
}
