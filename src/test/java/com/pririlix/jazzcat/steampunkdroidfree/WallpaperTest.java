/*
 * Each test builds a fresh WallpaperRun, shows a surface and checks what reached GL. Atlas regions
 * are named in read's "x,y,width,height" texel form and are counted or measured for angle. Real
 * sleeps place touches inside the envelope's timing.
 */
package com.pririlix.jazzcat.steampunkdroidfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs, through SteampunkHost as Android joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

	/**
	 * Atlas regions in texels, as WallpaperRun.read names them.
	 */
	private static final String FRONT_HALF = "0,104,267,919";
	private static final String TURNED_WHEEL = "0,105,373,916";
	private static final String BODY = "379,499,512,524";
	private static final String CRANK = "679,117,195,195";
	private static final String SPOKE = "216,4,79,79";
	private static final String HELD_FLAME = "34,0,34,34";

	private final WallpaperRun run = new WallpaperRun();

	@Test
	public void startLoadsTheAtlasAndDrawsAFrame() {
		this.run.showSurface(1080, 1920);
		this.run.frame();

		assertArrayEquals(new int[] { 1024, 1024 }, this.run.textureSize);
		assertTrue(this.run.quads > 0);
		// Every coordinate in 0..1 keeps each quad inside the atlas.
		for (float coordinate : this.run.texCoords) {
			assertTrue(coordinate >= 0 && coordinate <= 1);
		}
	}

	@Test
	public void portraitDrawsTheHalvesAndLandscapeTheTurnedWheel() {
		this.run.showSurface(1080, 1920);
		this.run.frame();
		// Portrait shows two front halves and no turned wheel, and landscape the reverse, while
		// the body and the four cranks stay.
		assertEquals(2, this.run.count(FRONT_HALF));
		assertEquals(0, this.run.count(TURNED_WHEEL));
		assertEquals(1, this.run.count(BODY));
		assertEquals(4, this.run.count(CRANK));

		this.run.showSurface(1920, 1080);
		this.run.frame();
		assertEquals(0, this.run.count(FRONT_HALF));
		assertEquals(1, this.run.count(TURNED_WHEEL));
		assertEquals(1, this.run.count(BODY));
		assertEquals(4, this.run.count(CRANK));
	}

	@Test
	public void surfaceLostAndBackReloadsTheTexture() {
		this.run.showSurface(1080, 1920);
		this.run.frame();
		int quads = this.run.quads;

		this.run.loseSurface();
		this.run.showSurface(1080, 1920);
		this.run.frame();
		// A second entry shows the atlas was uploaded again under a new texture name.
		assertEquals(2, this.run.textures.size());
		assertEquals(quads, this.run.quads);

		// A load that fails leaves the frames empty, each retrying it, until one succeeds.
		this.run.loseSurface();
		this.run.device.contextLost = true;
		this.run.showSurface(1080, 1920);
		int requests = this.run.textureRequests;
		this.run.frame();
		assertEquals(0, this.run.quads);
		// Exactly one more glGenTextures call shows the empty frame tried the load.
		assertEquals(requests + 1, this.run.textureRequests);
		this.run.device.contextLost = false;
		this.run.frame();
		this.run.frame();
		// Three entries: the upload after the flag cleared got a third name.
		assertEquals(3, this.run.textures.size());
		assertEquals(quads, this.run.quads);
	}

	@Test
	public void touchHoldsTheFlamesAndDragTurnsTheCranks() throws Exception {
		this.run.showSurface(1080, 1920);
		this.run.frame();
		this.run.frame();
		float idleSpokeTurn = this.spokeTurn();
		assertEquals(0, this.run.count(HELD_FLAME));

		this.run.touch(MotionEvent.ACTION_DOWN, 100, 500);
		// 450 ms is past the 400 ms attack, so the envelope is in hold.
		Thread.sleep(450);
		this.run.frame();
		assertEquals(2, this.run.count(HELD_FLAME));
		// While held, the spokes turn about three times as fast as when idle, within 0.6.
		assertEquals(3, this.spokeTurn() / idleSpokeTurn, 0.6);

		float crank = this.run.angle(CRANK, 1);
		this.run.touch(MotionEvent.ACTION_MOVE, 100 + 270, 500);
		this.run.frame();
		// A 270-pixel drag turns the second crank by about 90 degrees.
		assertEquals(90, (this.run.angle(CRANK, 1) - crank + 360) % 360, 15);
		this.run.touch(MotionEvent.ACTION_UP, 100 + 270, 500);
		this.run.touch(MotionEvent.ACTION_DOWN, 100, 500);
		this.run.touch(MotionEvent.ACTION_MOVE, 100 + 270, 500);
		this.run.frame();
		// The second drag adds to the first, so the crank stands at about 180 degrees, not 90.
		assertEquals(180, (this.run.angle(CRANK, 1) - crank + 360) % 360, 15);
	}

	@Test
	public void pressAndReleaseInEachEnvelopeStage() throws Exception {
		this.run.showSurface(1080, 1920);
		this.run.touch(MotionEvent.ACTION_DOWN, 100, 500);
		Thread.sleep(450);
		this.run.frame();

		// A press in release 1 holds again, past the end that release 1 had.
		long released = System.nanoTime();
		this.run.touch(MotionEvent.ACTION_UP, 100, 500);
		// 300 ms after release falls inside release 1's 800 ms.
		sleepUntil(released, 300);
		this.run.frame();
		this.run.touch(MotionEvent.ACTION_DOWN, 100, 500);
		sleepUntil(released, 1000);
		// At 1000 ms release 1 would have ended, yet both held flames still show.
		this.run.frame();
		assertEquals(2, this.run.count(HELD_FLAME));

		// A release in hold runs release 1 (800 ms), then release 2 (500 ms). A press 125 ms into
		// release 2 resumes the attack 0.75 x 400 = 300 ms in, where it shows the first flame tile.
		released = System.nanoTime();
		this.run.touch(MotionEvent.ACTION_UP, 100, 500);
		// 860 ms is 60 ms into release 2.
		sleepUntil(released, 860);
		this.run.frame();
		sleepUntil(released, 925);
		this.run.touch(MotionEvent.ACTION_DOWN, 100, 500);
		this.run.frame();
		assertEquals(2, this.run.count("0,0,34,34"));
	}

	@Test
	public void settingsScreenChangesTheFrameInterval() {
		this.run.showSurface(1080, 1920);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((ListPreference) settings.findPreference("fps_setting")).setValue("Efficient (15 FPS)");
		// 15 frames per second are 1000 / 15 = 66.7 ms apart; the check takes 66.
		this.assertFramesApart(66);

		// A label the renderer does not know, and a change to another key, keep the interval.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(settings);
		preferences.edit().putString("fps_setting", "Fastest").commit();
		this.assertFramesApart(66);
		preferences.edit().putString("other_setting", "Smooth (24 FPS)").commit();
		this.assertFramesApart(66);
	}

	private void assertFramesApart(long intervalMs) {
		this.run.frame();
		this.run.frame();
		// For 66 this accepts gaps from 65 to 95 ms.
		assertTrue(this.run.sinceLastFrame >= intervalMs - 1 && this.run.sinceLastFrame < intervalMs + 30);
	}

	private static void sleepUntil(long start, long ms) throws InterruptedException {
		// Sleeps what is left of ms after start: with 300 and 120 gone it sleeps 180, and if the
		// time is already past it sleeps 0.
		Thread.sleep(Math.max(0, ms - (System.nanoTime() - start) / 1000000));
	}

	// The spokes' turn per millisecond between two frames.
	private float spokeTurn() {
		float before = this.run.angle(SPOKE, 0);
		this.run.frame();
		// Adding 360 before the modulo keeps a wrap past 0 positive; dividing by the gap gives
		// degrees per millisecond.
		return ((this.run.angle(SPOKE, 0) - before + 360) % 360) / this.run.sinceLastFrame;
	}
}
