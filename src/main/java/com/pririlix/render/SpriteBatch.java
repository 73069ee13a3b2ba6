/*
 * Gathers quads between begin and end into growing float arrays, twelve floats per quad. At draw
 * it copies the used part into direct buffers kept across frames, then makes one glDrawArrays
 * call. The caller binds the texture first, and draw does not reset the count.
 */
package com.pririlix.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Gathers textured quads, two triangles each, and sends them to GL in one call with the batch's
 * colour.
 */
public final class SpriteBatch {

	// The quad's corners, from the top left clockwise, and the two triangles made of them.
	private static final float[] SIDE_X = { -1, 1, 1, -1 };
	private static final float[] SIDE_Y = { -1, -1, 1, 1 };
	/**
	 * Corners 0,1,2 and 0,2,3 split the quad along one diagonal into six vertices.
	 */
	private static final int[] ORDER = { 0, 1, 2, 0, 2, 3 };

	private float[] vertices = new float[12 * 64];
	private float[] texCoords = new float[12 * 64];
	private FloatBuffer vertexBuffer;
	private FloatBuffer texCoordBuffer;
	private int count;
	private float red = 1f;
	private float green = 1f;
	private float blue = 1f;

	public void begin() {
		this.count = 0;
	}

	// Drops what was gathered.
	public void end() {
		this.count = 0;
	}

	public void setColor(float red, float green, float blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	// A quad at (x, y) of the given size, turned by degrees about its centre.
	void add(float x, float y, float width, float height, float degrees, float u0, float v0, float u1, float v1) {
		// The 65th quad needs 780 floats, more than 768, so both arrays double to 1536.
		if ((this.count + 1) * 12 > this.vertices.length) {
			this.vertices = java.util.Arrays.copyOf(this.vertices, this.vertices.length * 2);
			this.texCoords = java.util.Arrays.copyOf(this.texCoords, this.texCoords.length * 2);
		}
		double radians = Math.toRadians(degrees);
		float cos = (float) Math.cos(radians);
		float sin = (float) Math.sin(radians);
		float centreX = x + width / 2;
		float centreY = y + height / 2;
		int at = this.count * 12;
		for (int corner : ORDER) {
			float cornerX = SIDE_X[corner] * width / 2;
			float cornerY = SIDE_Y[corner] * height / 2;
			// Each corner offset is turned about the centre: at 90 degrees, (-w/2, -h/2) becomes
			// (h/2, -w/2).
			this.vertices[at] = centreX + cornerX * cos - cornerY * sin;
			this.vertices[at + 1] = centreY + cornerX * sin + cornerY * cos;
			// Left corners take u0 and top corners take v0, so Texture swaps each pair to mirror
			// or flip.
			this.texCoords[at] = SIDE_X[corner] < 0 ? u0 : u1;
			this.texCoords[at + 1] = SIDE_Y[corner] < 0 ? v0 : v1;
			at += 2;
		}
		this.count++;
	}

	// Sends the quads gathered since begin().
	public void draw(GL10 gl) {
		// Alpha is fixed at 1, so the colour tints but never fades.
		gl.glColor4f(this.red, this.green, this.blue, 1f);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		this.vertexBuffer = fill(this.vertexBuffer, this.vertices, this.count * 12);
		this.texCoordBuffer = fill(this.texCoordBuffer, this.texCoords, this.count * 12);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, this.vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.texCoordBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, this.count * 6);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	// The buffers are kept from frame to frame and grow with the arrays.
	private static FloatBuffer fill(FloatBuffer buffer, float[] values, int length) {
		if (buffer == null || buffer.capacity() < length) {
			// Sized from the whole array, not the used length, so a buffer is remade only after
			// the arrays have grown.
			buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		}
		// Position 0 and a limit at length leave GL exactly the gathered floats.
		buffer.clear();
		buffer.put(values, 0, length);
		buffer.flip();
		return buffer;
	}
}
