/*
 * Pins down, with fixed times and screen sizes, the arithmetic behind the render classes: envelope
 * stage timing, keyframe looping, sprite sizing and alignment, and how a motion path tiles and
 * scrolls copies of a texture. Placement is read from Texture's public fields after each draw.
 * Motion output is read back from the vertex buffer that a SpriteBatch passes to a recording GL10.
 */
package com.pririlix.render;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.FloatBuffer;

import gl.RecordingGL;

/**
 * The rules that the wallpaper's jobs rest on.
 */
public class RenderRulesTest {

	@Test
	public void envelopeStagesOverTime() {
		// Stage lengths in ms are 400 for the attack, 800 for the first release and 500 for the
		// second, and the total is their sum.
		Envelope envelope = new Envelope(400, 800, 500);
		assertEquals(1700, envelope.getTotalDuration());

		envelope.setStage(EnvelopeStage.ATTACK, 1000);
		// At 500, before the stage start of 1000, the attack has made no progress; at 1200 it is
		// (1200-1000)/400 = .5, and held past 1400 it moves to HOLD.
		envelope.update(500, false);
		assertStage(envelope, EnvelopeStage.ATTACK, 0f);
		envelope.update(1200, true);
		assertStage(envelope, EnvelopeStage.ATTACK, .5f);
		envelope.update(2000, true);
		assertStage(envelope, EnvelopeStage.HOLD, 1f);
		envelope.update(3000, false);
		assertStage(envelope, EnvelopeStage.RELEASE_1, 0f);
		// Released at 3000, the first release ends at 3800, so at 3900 the second is
		// (3900-3800)/500 = .2 through, and it has ended by 4300.
		envelope.update(3900, false);
		assertStage(envelope, EnvelopeStage.RELEASE_2, .2f);
		assertEquals(3800, envelope.getStageStart());
		envelope.update(4300, false);
		assertStage(envelope, EnvelopeStage.NONE, 0f);

		// Not pressed, the attack runs on into the releases, each starting where the last ended.
		envelope.setStage(EnvelopeStage.ATTACK, 0);
		// The attack ends at 400 and the first release at 1200, so 1450 is 250/500 of the way
		// through the second.
		envelope.update(1450, false);
		assertStage(envelope, EnvelopeStage.RELEASE_2, .5f);
		assertEquals(1200, envelope.getStageStart());
	}

	@Test
	public void keyframeTrackLoops() {
		KeyframeTrack track = new KeyframeTrack(3);
		track.addKeyframe(7, 100);
		track.addKeyframe(8, 50);
		assertEquals(150, track.getDuration());
		// The keyframes cover 0-99 and 100-149, and times wrap modulo 150, so 150 reads as 0 and
		// 570 as 120.
		assertEquals(7, track.tileAt(99));
		assertEquals(8, track.tileAt(100));
		assertEquals(7, track.tileAt(150));
		assertEquals(8, track.tileAt(3 * 150 + 120));
	}

	@Test
	public void placing() {
		Texture texture = new Texture();
		Sprite body = new Sprite(379, 499, 512, 524);
		body.widthMode = ScaleMode.MATCH_HEIGHT;
		body.heightMode = ScaleMode.MATCH_WIDTH;
		body.scaleX = .5f;
		texture.addTile(body);
		Sprite front = new Sprite(0, 104, 267, 919);
		front.widthMode = ScaleMode.FILL;
		front.heightMode = ScaleMode.MATCH_HALF_WIDTH;
		front.alignX = Alignment.RIGHT_EDGE_TO_CENTER;
		texture.addTile(front);
		Sprite rear = new Sprite(0, 104, 267, 919);
		rear.mirror();
		rear.widthMode = ScaleMode.FILL;
		rear.heightMode = ScaleMode.MATCH_HALF_WIDTH;
		rear.alignX = Alignment.RIGHT;
		rear.alignY = Alignment.BOTTOM;
		texture.addTile(rear);
		Sprite turned = new Sprite(0, 105, 373, 916);
		turned.widthMode = ScaleMode.FILL_ROTATED;
		turned.heightMode = ScaleMode.MATCH_HALF_WIDTH;
		texture.addTile(turned);

		// The body keeps its aspect and fits the screen, then takes its scale factors.
		texture.draw(0, 1024, 2000);
		// Width 1024 at 524/512 gives a height of 1048, and scaleX halves the width to 512;
		// centred, that is (1024-512)/2 = 256 and (2000-1048)/2 = 476.
		assertPlaced(texture, 512, 1048, 256, 476);
		// Each half fills half the width.
		texture.draw(1, 534, 2000);
		// The front's right edge meets the centre at 267, so x is 0, and y is centred at
		// (2000-919)/2.
		assertPlaced(texture, 267, 919, 0, 540.5f);
		texture.draw(2, 534, 2000);
		// Aligned right and bottom, the rear sits at 534-267 and 2000-919.
		assertPlaced(texture, 267, 919, 267, 1081);
		// Turned, the wheel's height spans the width.
		texture.draw(3, 1832, 1000);
		// A height of 1832 takes a width of 1832*373/916 = 746, centred at (1832-746)/2 = 543 and
		// (1000-1832)/2 = -416.
		assertPlaced(texture, 746, 1832, 543, -416);
		// drawScaled ignores the modes; align moves only the axes it is given.
		texture.drawScaled(2, 534, 2000, 2f);
		// Twice 267x919 is 534x1838, still aligned right and bottom, while regionWidth keeps the
		// source width.
		assertPlaced(texture, 534, 1838, 0, 162);
		assertEquals(267, texture.regionWidth);
		texture.align(null, Alignment.TOP, 534, 2000);
		assertPlaced(texture, 534, 1838, 0, 0);
		// Centring 534 in 600 gives 33, and y keeps the 0 from the previous align.
		texture.align(Alignment.CENTER, null, 600, 2000);
		assertPlaced(texture, 534, 1838, 33, 0);
	}

	@Test
	public void motionPathScrollsAndCoversTheViewport() {
		Texture texture = new Texture();
		Sprite strip = new Sprite(0, 0, 100, 50);
		strip.alignX = Alignment.LEFT;
		strip.alignY = Alignment.TOP;
		texture.addTile(strip);
		texture.drawScaled(0, 300, 200, 1f);
		MotionPath path = new MotionPath();
		path.getViewport().setSize(300, 200);

		// A quarter of the duration gone: a quarter of the length scrolled, copies across the width.
		assertStarts(path.offset(0, 10), texture, Direction.LEFT, 250, 1, -25, 75, 175, 275);
		assertStarts(path.offset(0, 10), texture, Direction.RIGHT, 250, 1, -75, 25, 125, 225);
		// NONE_FILL_RIGHT does not scroll, so three copies from 0 cover the width.
		assertStarts(path.offset(0, 10), texture, Direction.NONE_FILL_RIGHT, 250, 1, 0, 100, 200);
		// Vertical strips run down the height; the offset moves them.
		assertStarts(path.offset(0, 10), texture, Direction.DOWN, 1250, 2, -27.5f, 22.5f, 72.5f, 122.5f, 172.5f);
		assertStarts(path.offset(0, 10), texture, Direction.UP, 250, 2, -2.5f, 47.5f, 97.5f, 147.5f, 197.5f);
	}

	private static void assertStarts(MotionPath path, Texture texture, Direction direction, long now, int axis,
			float... starts) {
		// A new batch and recorder per call, so last reads only this draw's vertices.
		SpriteBatch batch = new SpriteBatch();
		batch.begin();
		path.draw(batch, texture, direction, 1000, 0, now);
		RecordingGL device = new RecordingGL();
		batch.draw(device.gl);
		FloatBuffer vertices = (FloatBuffer) device.last("glVertexPointer")[3];
		// Each copy takes a block of 12 floats; the check reads index 0 of each block for axis 1
		// and index 1 for axis 2.
		assertEquals(starts.length * 12, vertices.remaining());
		for (int i = 0; i < starts.length; i++) {
			assertEquals(starts[i], vertices.get(i * 12 + axis - 1), .01f);
		}
	}

	private static void assertStage(Envelope envelope, EnvelopeStage stage, float progress) {
		assertEquals(stage, envelope.getStage());
		assertEquals(progress, envelope.getProgress(), .001f);
	}

	private static void assertPlaced(Texture texture, int width, int height, float x, float y) {
		// Sizes must match exactly, while offsets get .01 of slack for half pixels such as 540.5.
		assertEquals(width, texture.drawWidth);
		assertEquals(height, texture.drawHeight);
		assertEquals(x, texture.offsetX, .01f);
		assertEquals(y, texture.offsetY, .01f);
	}
}
