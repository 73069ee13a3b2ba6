/*
 * Each step calls the engine's callbacks in framework order. Since no GL thread runs, it also
 * calls the engine's GLSurfaceView.Renderer methods directly with RecordingGL's GL. After each
 * step, read walks RecordingGL's log of calls, tracking the bound texture name, uploaded sizes,
 * draw counts and the vertex and texture coordinate buffers. It then clears the log, so the next
 * read sees only new calls.
 */
package com.pririlix.jazzcat.steampunkdroidfree;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.robolectric.Robolectric;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import gl.RecordingGL;

/**
 * Plays Android's part for SteampunkHost (service, engine, surface, visibility, touches) and the
 * GL thread's, which does not run under Robolectric, with the GL stand-in; reads what each frame
 * sent to GL.
 */
final class WallpaperRun {

	final RecordingGL device = new RecordingGL();
	final SteampunkHost service = Robolectric.setupService(SteampunkHost.class);
	final WallpaperService.Engine engine = this.service.onCreateEngine();
	/**
	 * The cast holds because SteampunkEngine implements GLSurfaceView.Renderer.
	 */
	private final GLSurfaceView.Renderer gl = (GLSurfaceView.Renderer) this.engine;

	// What the last frame sent: its quads' atlas regions as "x,y,width,height" and texture coordinates.
	int quads;
	int[] textureSize;
	long sinceLastFrame;
	final List<String> regions = new ArrayList<String>();
	final List<Float> texCoords = new ArrayList<Float>();
	private final List<Float> vertices = new ArrayList<Float>();
	// Texture names loaded and their sizes, and how often a texture name was asked for.
	final Map<Integer, int[]> textures = new HashMap<Integer, int[]>();
	int textureRequests;
	private int bound;
	private long lastFrame;

	WallpaperRun() {
		this.engine.onCreate(this.engine.getSurfaceHolder());
	}

	void showSurface(int width, int height) {
		this.engine.onSurfaceCreated(this.engine.getSurfaceHolder());
		this.engine.onSurfaceChanged(this.engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
		this.engine.onVisibilityChanged(true);
		// The config is null; the engine ignores it.
		this.gl.onSurfaceCreated(this.device.gl, null);
		this.gl.onSurfaceChanged(this.device.gl, width, height);
		this.read();
	}

	void loseSurface() {
		this.engine.onVisibilityChanged(false);
		this.engine.onSurfaceDestroyed(this.engine.getSurfaceHolder());
	}

	void frame() {
		long start = System.nanoTime();
		this.gl.onDrawFrame(this.device.gl);
		// Measured start to start, so the gap includes all of the previous onDrawFrame call; the
		// first frame reports 0.
		this.sinceLastFrame = this.lastFrame == 0 ? 0 : (start - this.lastFrame) / 1000000;
		this.lastFrame = start;
		this.quads = 0;
		this.textureSize = null;
		this.regions.clear();
		this.texCoords.clear();
		this.vertices.clear();
		this.read();
	}

	int count(String region) {
		return java.util.Collections.frequency(this.regions, region);
	}

	// The turn in degrees, 0..360, of the given occurrence (from 0) of a region in the last frame.
	float angle(String region, int occurrence) {
		int quad = 0;
		// Stops at the matching region once seen reaches occurrence. For occurrence 1, the first
		// match raises seen to 1 and the second match stops the loop. Too few matches throw
		// IndexOutOfBoundsException.
		for (int seen = 0; !this.regions.get(quad).equals(region) || seen++ < occurrence; quad++) {
		}
		int at = quad * 12;
		// The first two vertices are corners 0 and 1, the quad's top edge, so its slope gives the
		// turn. A quad turned 90 degrees has that edge along (0, w), which gives 90.
		double degrees = Math.toDegrees(Math.atan2(this.vertices.get(at + 3) - this.vertices.get(at + 1),
				this.vertices.get(at + 2) - this.vertices.get(at)));
		return (float) ((degrees + 360) % 360);
	}

	void touch(int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		this.engine.onTouchEvent(event);
		event.recycle();
	}

	private void read() {
		for (int i = 0; i < this.device.names.size(); i++) {
			String name = this.device.names.get(i);
			Object[] args = this.device.arguments.get(i);
			if (name.equals("glBindTexture")) {
				// Argument 1 is the texture name; 0 means unbound.
				this.bound = (Integer) args[1];
			} else if (name.equals("glTexImage2D")) {
				this.textures.put(this.bound, new int[] { (Integer) args[3], (Integer) args[4] });
			} else if (name.equals("glDrawArrays")) {
				// Six vertices per quad, as SpriteBatch draws them.
				this.quads = (Integer) args[2] / 6;
				this.textureSize = this.textures.get(this.bound);
			} else if (name.equals("glGenTextures")) {
				this.textureRequests++;
			} else if (name.equals("glTexCoordPointer") || name.equals("glVertexPointer")) {
				// Argument 3 is the buffer; its floats are copied in order, x and y alternating.
				FloatBuffer buffer = (FloatBuffer) args[3];
				while (buffer.hasRemaining()) {
					(name.equals("glVertexPointer") ? this.vertices : this.texCoords).add(buffer.get());
				}
			}
		}
		for (int quad = 0; quad * 12 < this.texCoords.size(); quad++) {
			float[] min = { 1, 1 };
			float[] max = { 0, 0 };
			for (int i = 0; i < 12; i++) {
				min[i % 2] = Math.min(min[i % 2], this.texCoords.get(quad * 12 + i));
				max[i % 2] = Math.max(max[i % 2], this.texCoords.get(quad * 12 + i));
			}
			// Min and max per axis ignore corner order, so mirrored and flipped quads give the
			// same region. Times 1024, the atlas size the tests expect, u from 379/1024 to
			// 891/1024 reads as x 379, width 512.
			this.regions.add(Math.round(min[0] * 1024) + "," + Math.round(min[1] * 1024) + ","
					+ Math.round((max[0] - min[0]) * 1024) + "," + Math.round((max[1] - min[1]) * 1024));
		}
		this.device.clear();
	}
}
