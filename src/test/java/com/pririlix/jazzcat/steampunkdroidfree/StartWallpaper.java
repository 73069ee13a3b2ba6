/*
 * Drives a WallpaperRun through a portrait show, a press, a half-width drag and a release, then a
 * landscape show. For each frame it prints the quad count, the bound texture size and the
 * millisecond gap, all read back from the GL calls.
 */
package com.pririlix.jazzcat.steampunkdroidfree;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the wallpaper as Android would, in portrait with a press, a drag and a release, then in landscape, and prints
 * what reached GL in each frame. Not part of the plain test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWallpaper {

	private final WallpaperRun run = new WallpaperRun();

	@Test
	public void start() {
		this.run.showSurface(1080, 1920);
		this.frames("portrait 1080 x 1920", 10);
		this.run.touch(MotionEvent.ACTION_DOWN, 200, 900);
		this.frames("pressed", 12);
		this.run.touch(MotionEvent.ACTION_MOVE, 740, 900);
		this.frames("dragged half across", 3);
		this.run.touch(MotionEvent.ACTION_UP, 740, 900);
		this.frames("released", 10);
		this.run.showSurface(1920, 1080);
		this.frames("landscape 1920 x 1080", 10);
		// The surface goes before onDestroy, in the order of surface first, then engine.
		this.run.loseSurface();
		this.run.engine.onDestroy();
	}

	private void frames(String what, int count) {
		for (int i = 1; i <= count; i++) {
			this.run.frame();
			// textureSize is null when the frame made no draw call.
			System.out.println(what + ", frame " + i + ": " + this.run.quads + " quads, texture "
					+ (this.run.textureSize == null ? "none" : this.run.textureSize[0] + " x " + this.run.textureSize[1])
					+ ", " + this.run.sinceLastFrame + " ms since the last frame");
		}
	}
}
