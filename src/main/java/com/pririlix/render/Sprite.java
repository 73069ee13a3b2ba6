/*
 * A plain mutable record. Texture reads its region for texture coordinates, its modes and scales
 * to size it, and its flip flags to swap those coordinates.
 */
package com.pririlix.render;

/**
 * A region of the texture atlas, with how it is scaled and aligned on the screen.
 */
public final class Sprite {

	public int x;
	public int y;
	public int width;
	public int height;

	public ScaleMode widthMode;
	public ScaleMode heightMode;
	public Alignment alignX = Alignment.CENTER;
	public Alignment alignY = Alignment.CENTER;
	public float scaleX = 1f;
	public float scaleY = 1f;

	public float speedX;
	// Upside down.
	public boolean flipped;
	boolean mirrored;

	public Sprite(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	// Left to right.
	public void mirror() {
		// Toggles, so two calls undo each other.
		this.mirrored = !this.mirrored;
	}
}
