/*
 * Holds up to capacity keyframes in two parallel arrays and keeps the sum of their durations.
 */
package com.pririlix.render;

/**
 * Tiles shown one after another, each for its own time in milliseconds, looping.
 */
public final class KeyframeTrack {

	private final int[] tiles;
	private final int[] durations;
	private int count;
	private int duration;

	public KeyframeTrack(int capacity) {
		this.tiles = new int[capacity];
		this.durations = new int[capacity];
	}

	public void addKeyframe(int tile, int durationMs) {
		this.tiles[this.count] = tile;
		this.durations[this.count] = durationMs;
		this.count++;
		this.duration += durationMs;
	}

	public int getDuration() {
		return this.duration;
	}

	// The tile shown at the given time since the track's start.
	int tileAt(long elapsed) {
		// floorMod keeps the time in 0..duration-1 even for a negative elapsed, and it needs a
		// positive total. With durations 100 and 50, elapsed 260 becomes 110, passes the first
		// tile and shows the second.
		long time = Math.floorMod(elapsed, (long) this.duration);
		int i = 0;
		while (time >= this.durations[i]) {
			time -= this.durations[i];
			i++;
		}
		return this.tiles[i];
	}
}
