/*
 * Keeps an atlas's tiles and keyframe tracks, and its GL texture, decoded from a drawable resource
 * and uploaded again on reload. Callers place a tile with draw, drawScaled or drawAnimationFrame,
 * may realign it, then emit quads. The quad methods read the last placed sprite, so a placing call
 * must come first. bind and markDirty share the dirty flag that reapplies the texture parameters.
 */
package com.pririlix.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * A texture atlas: its tiles, its keyframe tracks and the GL texture loaded from a drawable.
 * Each placing call leaves the size, top-left offset and region of the sprite just placed in the
 * public fields, for the caller to read and for drawQuad and drawRotatedQuad to draw.
 */
public final class Texture {

	/**
	 * The placed size in pixels, rounded from the scaled float size.
	 */
	public int drawWidth;
	public int drawHeight;
	public float offsetX;
	public float offsetY;
	public int regionWidth;
	public int regionHeight;

	/**
	 * Indexed in the order added; draw, drawScaled and KeyframeTrack tile values refer to these
	 * indices.
	 */
	private final List<Sprite> tiles = new ArrayList<Sprite>();
	private final List<KeyframeTrack> frames = new ArrayList<KeyframeTrack>();
	private Sprite placed;

	private int resourceId;
	private int textureId;
	private int width;
	private int height;
	private boolean loaded;
	private boolean dirty;

	public void addTile(Sprite sprite) {
		this.tiles.add(sprite);
	}

	public void addFrame(KeyframeTrack track) {
		this.frames.add(track);
	}

	public KeyframeTrack getDefaultFrame() {
		return this.frames.get(0);
	}

	public void loadTexture(GL10 gl, Context context, int resourceId) throws TextureException {
		// Kept so reload can decode the same drawable after the GL context is gone.
		this.resourceId = resourceId;
		this.reload(gl, context);
	}

	public void reload(GL10 gl, Context context) throws TextureException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Unscaled decoding keeps the file's pixel size, so texel regions match. ARGB_8888 gives
		// the 4 bytes per pixel that the buffer and the GL_RGBA upload expect.
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), this.resourceId, options);
		if (bitmap == null) {
			throw new TextureException("Cannot decode resource " + this.resourceId);
		}
		int[] names = new int[1];
		gl.glGenTextures(1, names, 0);
		// A name of 0 means GL gave none; the bitmap is recycled and the fields keep their
		// previous values.
		if (names[0] == 0) {
			bitmap.recycle();
			throw new TextureException("No GL texture name for resource " + this.resourceId);
		}
		this.textureId = names[0];
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
		ByteBuffer pixels = ByteBuffer.allocateDirect(this.width * this.height * 4).order(ByteOrder.nativeOrder());
		bitmap.copyPixelsToBuffer(pixels);
		// copyPixelsToBuffer leaves the position at the end; the rewind makes glTexImage2D start
		// at the first pixel.
		pixels.position(0);
		bitmap.recycle();

		// Bound first, since both the parameters and the upload act on the bound texture.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);
		this.setParameters(gl);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, this.width, this.height, 0, GL10.GL_RGBA,
				GL10.GL_UNSIGNED_BYTE, pixels);
		this.loaded = true;
		this.dirty = false;
	}

	// The GL texture went with its surface's context.
	public void release() {
		// A later bind then binds name 0, and isLoaded tells the caller to load again.
		this.loaded = false;
		this.textureId = 0;
	}

	public boolean isLoaded() {
		return this.loaded;
	}

	// The texture is kept, its parameters are set again at the next bind.
	public void markDirty() {
		this.dirty = true;
	}

	public void bind(GL10 gl) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);
		if (this.dirty) {
			this.setParameters(gl);
			this.dirty = false;
		}
	}

	public static void unbind(GL10 gl) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
	}

	private void setParameters(GL10 gl) {
		// Clamping keeps linear filtering at the atlas's own edges from blending in texels from
		// the opposite side.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
	}

	/**
	 * Places a tile by its scale modes. FILL: a half of a mirrored pair (height MATCH_HALF_WIDTH),
	 * which fills half the screen's width. FILL_ROTATED: drawn turned by 90 degrees, so its height
	 * spans the screen's width. Otherwise the tile keeps its aspect and fits the screen. The scale
	 * factors apply after.
	 */
	public void draw(int index, int width, int height) {
		Sprite sprite = this.tiles.get(index);
		float scale;
		if (sprite.widthMode == ScaleMode.FILL) {
			// Example: a 267-texel FILL tile on a 1080-wide screen gets scale 2.0225 and comes to
			// 540 pixels wide.
			scale = width / 2f / sprite.width;
		} else if (sprite.widthMode == ScaleMode.FILL_ROTATED) {
			// Example: a tile 916 texels high on a 1920-wide screen gets scale about 2.096, so its
			// height comes to 1920.
			scale = (float) width / sprite.height;
		} else {
			// The smaller ratio fits both axes: 512 x 524 on 1080 x 1920 takes 2.109, giving 1080
			// x 1105.
			scale = Math.min((float) width / sprite.width, (float) height / sprite.height);
		}
		this.place(sprite, sprite.width * scale * sprite.scaleX, sprite.height * scale * sprite.scaleY, width, height);
	}

	// Places a tile at its texel size times scale, whatever its modes.
	public void drawScaled(int index, int width, int height, float scale) {
		Sprite sprite = this.tiles.get(index);
		this.place(sprite, sprite.width * scale, sprite.height * scale, width, height);
	}

	// Aligns the sprite just placed again; a null axis keeps its offset.
	public void align(Alignment alignX, Alignment alignY, int width, int height) {
		if (alignX != null) {
			this.offsetX = offset(alignX, width, this.drawWidth);
		}
		if (alignY != null) {
			this.offsetY = offset(alignY, height, this.drawHeight);
		}
	}

	public void drawQuad(SpriteBatch batch, float x, float y) {
		this.drawRotatedQuad(batch, x, y, this.drawWidth, this.drawHeight, 0f);
	}

	// Turned about the quad's centre.
	public void drawRotatedQuad(SpriteBatch batch, float x, float y, float width, float height, float degrees) {
		Sprite sprite = this.placed;
		// Example: x 379 and width 512 on a 1024 atlas give u from 0.370 to 0.870.
		float u0 = (float) sprite.x / this.width;
		float u1 = (float) (sprite.x + sprite.width) / this.width;
		float v0 = (float) sprite.y / this.height;
		float v1 = (float) (sprite.y + sprite.height) / this.height;
		batch.add(x, y, width, height, degrees,
				sprite.mirrored ? u1 : u0, sprite.flipped ? v1 : v0,
				sprite.mirrored ? u0 : u1, sprite.flipped ? v0 : v1);
	}

	// Places the tile that the track shows at now - start and draws it moved by (dx, dy).
	public void drawAnimationFrame(int track, SpriteBatch batch, long start, long now, float dx, float dy,
			int width, int height, float scale) {
		// The track maps elapsed time to a tile index. drawScaled places that tile and sets its
		// offsets, and the quad is drawn there, moved by (dx, dy). Afterwards the public fields
		// describe that tile.
		this.drawScaled(this.frames.get(track).tileAt(now - start), width, height, scale);
		this.drawQuad(batch, this.offsetX + dx, this.offsetY + dy);
	}

	private void place(Sprite sprite, float width, float height, int screenWidth, int screenHeight) {
		this.placed = sprite;
		this.drawWidth = Math.round(width);
		this.drawHeight = Math.round(height);
		this.regionWidth = sprite.width;
		this.regionHeight = sprite.height;
		this.offsetX = offset(sprite.alignX, screenWidth, this.drawWidth);
		this.offsetY = offset(sprite.alignY, screenHeight, this.drawHeight);
	}

	private static float offset(Alignment alignment, int screen, int size) {
		// A null alignment makes the switch throw NullPointerException; sprites start CENTER on
		// both axes.
		switch (alignment) {
		case LEFT:
		case TOP:
			return 0f;
		case RIGHT:
		case BOTTOM:
			return screen - size;
		case RIGHT_EDGE_TO_CENTER:
			// The sprite's far edge meets the middle: a 540-wide sprite on a 1080-wide screen gets
			// 0.
			return screen / 2f - size;
		default:
			// Covers CENTER and any value not listed above: 1080 and 540 give 270.
			return (screen - size) / 2f;
		}
	}
}
