/*
 * Holds a viewport size and a fixed offset. draw computes a scroll shift from the elapsed time and
 * emits copies of the texture's placed sprite, one length apart, until it passes the far viewport
 * edge.
 */
package com.pririlix.render;

/**
 * Draws a texture's placed sprite as a strip: moved by the offset, scrolling one sprite length
 * per duration and repeated along its axis to cover the viewport.
 */
public final class MotionPath {

	private final Viewport viewport = new Viewport();
	private float dx;
	private float dy;

	public Viewport getViewport() {
		return this.viewport;
	}

	public MotionPath offset(float dx, float dy) {
		this.dx = dx;
		this.dy = dy;
		return this;
	}

	public void draw(SpriteBatch batch, Texture texture, Direction direction, int durationMs, long start, long now) {
		boolean vertical = direction == Direction.UP || direction == Direction.DOWN
				|| direction == Direction.NONE_FILL_UP;
		float length = vertical ? texture.drawHeight : texture.drawWidth;
		float shift = 0f;
		if (direction != Direction.NONE_FILL_UP && direction != Direction.NONE_FILL_RIGHT) {
			// floorMod keeps the shift in 0..length even when start lies ahead of now, and it
			// needs durationMs above 0. For example, 250 ms into a 1000 ms cycle with length 200
			// gives 50.
			shift = Math.floorMod(now - start, (long) durationMs) * length / durationMs;
			if (direction == Direction.UP || direction == Direction.LEFT) {
				shift = -shift;
			}
		}
		float x = texture.offsetX + this.dx;
		float y = texture.offsetY + this.dy;
		// Example: y 30 and shift 50 give 30 + 50 - ceil(0.4) x 200 = -120, so copies sit at -120,
		// 80, 280 and on.
		if (vertical) {
			// The first copy starts at or above the top edge.
			for (y += shift - (float) Math.ceil((y + shift) / length) * length; y < this.viewport.height; y += length) {
				texture.drawQuad(batch, x, y);
			}
		} else {
			for (x += shift - (float) Math.ceil((x + shift) / length) * length; x < this.viewport.width; x += length) {
				texture.drawQuad(batch, x, y);
			}
		}
	}

	public static final class Viewport {

		private int width;
		private int height;

		public void setSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
}
