/*
 * Animates a steampunk droid scene with OpenGL ES. onSurfaceChanged packs the sprite tiles and
 * keyframe tracks into one Texture atlas and sets up a top-left-origin orthographic projection.
 * drawFrame then queues every layer into a SpriteBatch in a fixed order and submits the batch once
 * per drawn frame. Touch input moves the front and rear Envelope timers through their stages and
 * turns a drag into an angle for the corner crank wheels; drawFrame reads those stages to pose the
 * pedals, flames and gauges. The ready and loaded flags gate drawing, and preference changes set
 * the frame rate that drawFrame enforces by sleeping.
 */
package com.pririlix.jazzcat.steampunkdroidfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLU;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.pririlix.render.Alignment;
import com.pririlix.render.Direction;
import com.pririlix.render.Envelope;
import com.pririlix.render.EnvelopeStage;
import com.pririlix.render.KeyframeTrack;
import com.pririlix.render.MotionPath;
import com.pririlix.render.RendererHost;
import com.pririlix.render.ScaleMode;
import com.pririlix.render.Scene;
import com.pririlix.render.Sprite;
import com.pririlix.render.SpriteBatch;
import com.pririlix.render.Texture;
import com.pririlix.render.TextureException;
import com.pririlix.render.Tracer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

public final class SteampunkRenderer implements Scene {

	/**
	 * Drawable resource ids of the atlas bitmap, indexed by skinIndex when the atlas is built;
	 * with a single entry, skinIndex has to stay 0.
	 */
	private static int[] skinTextureIds = new int[] {
		R.drawable.droid_green
	};

	/**
	 * Used only to load and reload the atlas bitmap.
	 */
	private Context context;
	/**
	 * Each camera.offset(...).draw(...) call in drawFrame places one copy of the current tile,
	 * shifted by the given offset and moving in a direction over a duration.
	 */
	private MotionPath camera;
	private SpriteBatch spriteBatch;
	/**
	 * Every Texture the renderer owns: onDestroy releases them, and reloadTextures restores them
	 * after the GL context is lost.
	 */
	private ArrayList textures = new ArrayList();
	/**
	 * The single atlas holding every tile and animation track; all index fields below refer to its
	 * tile list.
	 */
	private Texture scene;

	/**
	 * Tile indices are positions in the order of the scene.addTile calls in onSurfaceChanged, so
	 * adding, removing or reordering a tile there shifts every index after it.
	 */
	private int frontWheelIndex;
	private int rearWheelIndex;
	private int mainIndex;
	private int chimneyIndex;
	private int smokeIndex;
	private int gaugeBaseIndex;
	private int spokeOneIndex;
	private int spokeTwoIndex;
	private int wheelIndex;
	private int leftPedalIndex;
	private int rightPedalIndex;
	private int crankIndex;
	private int verticalWheelIndex;
	private int flameBaseIndex;
	/**
	 * Six bubble tiles occupy 14 to 19; the flame tiles follow at 20 to 25.
	 */
	private int bubbleBaseIndex;

	/**
	 * Cleared when any texture fails to load, which makes drawFrame call reloadTextures instead of
	 * drawing.
	 */
	private boolean loaded = false;

	private int viewWidth = 0;
	private int viewHeight = 0;
	/**
	 * Chosen when width exceeds height, so a square view counts as portrait.
	 */
	private boolean landscape;

	/**
	 * When set, onDestroy empties the texture list so that the next onSurfaceChanged builds the
	 * atlas from scratch.
	 */
	private boolean needsRebuild = false;
	/**
	 * Turns the envelope-driven pedal and flame poses on or off; with it off, the idle pose logic
	 * always runs.
	 */
	private boolean effectsEnabled = true;

	/**
	 * Scratch values that drawFrame overwrites for each cycle it computes (pedal, spokes, crank
	 * spin), each as elapsed time modulo a period.
	 */
	private float progress;
	private float cyclePhase;

	/**
	 * Cycle lengths in milliseconds.
	 */
	private int pedalPeriod = 9000;
	private int spinPeriod = 10000;
	private int spokePeriod = 3000;
	/**
	 * Next frame time at which blinkTriggered is set again; -1 makes the first frame trigger it.
	 */
	private long nextBlinkTime = -1;
	private boolean blinkActive = false;
	private boolean blinkEnabled = true;
	private float blinkScale = 1f;
	private boolean blinkTriggered = false;
	private boolean blinkingNow = true;
	
	private boolean showGauge = true;

	private int fps = 24;
	/**
	 * Integer division: 1000 / 24 gives 41 ms, so the real rate is slightly above 24 frames per
	 * second.
	 */
	private long frameIntervalMs = 1000 / fps;

	private BounceInterpolator bounceInterpolator;
	private AccelerateInterpolator accelerateInterpolator;
	private DecelerateInterpolator decelerateInterpolator; 
	
	/**
	 * frontTimer and rearTimer are built with equal timings and both receive every stage change
	 * from touch, so the flames and the pedals move together.
	 */
	private Envelope frontTimer = new Envelope(400, 800, 500);
	private Envelope rearTimer = new Envelope(400, 800, 500);
	/**
	 * sideTimer and shortTimer drive only the idle pose and are left out of timers, so touches
	 * never change their stages.
	 */
	private Envelope sideTimer = new Envelope(700, 50, 300);
	private Envelope shortTimer = new Envelope(200, 0, 200);

	private Random random;
	/**
	 * 0 selects shortTimer (a bounce of the pedals) and 1 selects sideTimer (a shaking pedal push)
	 * for the next idle pose.
	 */
	private int idleSide = 0;

	private boolean wheelsEnabled = true;
	/**
	 * -1 means no spark is scheduled; drawFrame schedules one the next time the gauges are idle.
	 */
	private long sparkStartTime = -1;
	/**
	 * Start of the current or next idle pose in frame-time milliseconds; -1 makes the first idle
	 * check start one at once.
	 */
	private long idleStartTime = -1;
	/**
	 * While true, the next expiry of the idle window replays the short pose immediately instead of
	 * drawing a new random delay.
	 */
	private boolean idleToggle = true;
	private boolean wobbleEnabled = true;

	private boolean wobbleReversed = false;
	/**
	 * When set while not ready, drawFrame runs onSurfaceChanged itself on the GL thread.
	 */
	private boolean surfaceDirty;

	private RendererHost listener;
	/**
	 * Direction, mirroring and duration for the three strip groups that drawFrame hands to
	 * camera.draw; onSharedPreferenceChanged overwrites all of them.
	 */
	private Direction verticalDirection = Direction.UP;
	private boolean verticalMirror = true;
	private int verticalDuration = 5000;
	private Direction horizontalDirection = Direction.LEFT;
	private boolean horizontalMirror = true;
	private int horizontalDuration = 5000;
	private Direction leftDirection = Direction.RIGHT;
	private int leftDuration = 5000;

	/**
	 * Only the front and rear envelopes; onDestroy and onTouchEvent iterate this list to move
	 * their stages.
	 */
	private List timers = new ArrayList();

	private boolean dragEnabled = true;
	private boolean pressed = false;
	/**
	 * Touch-down position, the origin for drag deltas.
	 */
	private float touchDownY = 1;
	private float touchDownX = 1;
	/**
	 * dragAngle follows the finger during a move; baseAngle stores it on release, so the next drag
	 * continues from where the last one stopped.
	 */
	private float dragAngle = 0f;
	private float baseAngle = 0f;

	private int skinIndex = 0;

	/**
	 * Floor-based modulo maps any angle into [0, 360): -30 gives -30 - (-1 * 360) = 330, and 725
	 * gives 725 - 720 = 5.
	 */
	private static float wrapDegrees(float degrees) {
		return (float) (degrees - Math.floor(degrees / 360) * 360);
	}

	/**
	 * Millisecond timestamps from System.nanoTime, so only their differences carry meaning.
	 */
	private long lastFrameTime;
	private long frameTime;
	/**
	 * Time since lastFrameTime, which is reset only at construction, on surface change and on
	 * reload, so it serves as the clock for the spoke and crank cycles.
	 */
	private long elapsedTime;
	private long frameEndTime;
	private long frameDuration;
	private Tracer tracer;

	/**
	 * The listener must be a SteampunkHost, because it is cast to one to call onStart at the end
	 * of construction.
	 */
	public SteampunkRenderer(Context context, RendererHost listener) {
		this.lastFrameTime = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);

		this.context = context;
		this.listener = listener;
		this.camera = new MotionPath();
		this.spriteBatch = new SpriteBatch();
		this.random = new Random();
		
		this.bounceInterpolator = new BounceInterpolator();
		this.accelerateInterpolator = new AccelerateInterpolator();
		this.decelerateInterpolator = new DecelerateInterpolator(1.5f);
		
		this.tracer = new Tracer("SteampunkDroidFreeRendererDelegate");

		// Only these two envelopes react to touch and to onDestroy.
		this.timers.add(frontTimer);
		this.timers.add(rearTimer);
		
		((SteampunkHost)this.listener).onStart();
	}

	/**
	 * Synchronized with onSurfaceChanged and reloadTextures so that textures are not released
	 * while they are being rebuilt.
	 */
	@Override
	public final synchronized void onDestroy() {
		// Clearing both flags makes drawFrame draw nothing until the surface is set up again.
		this.loaded = false;
		this.ready = false;

		// Textures are released but kept in textures unless a rebuild is pending, so the next
		// onSurfaceChanged reloads the same tiles instead of building new ones.
		for (Iterator iterator = this.textures.iterator(); iterator.hasNext();) {
			Texture tiled = (Texture) iterator.next();
			tiled.release();
		}

		// Only a pending rebuild discards the atlas itself; otherwise the same Texture objects are
		// reloaded later.
		if (this.needsRebuild) {
			this.textures.clear();
			this.scene = null;
			this.needsRebuild = false;
			this.pressed = false;
			
			for (Iterator i = this.timers.iterator(); i.hasNext(); ) {
				Envelope timer = (Envelope)i.next();
				// A held envelope is moved to RELEASE_1 so it winds down instead of staying held
				// after the surface is gone.
				switch (timer.getStage()) {
				case HOLD:
					timer.setStage(EnvelopeStage.RELEASE_1, TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS));
					break;
				}
			}
		}
		
		// Closes the sprite batch so no half-built batch survives the teardown.
		this.spriteBatch.end();
	}

	// Reloads the textures that were lost, marks the others dirty.
	private synchronized void reloadTextures(GL10 gl) {
		this.lastFrameTime = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
		this.loaded = true;

		// A failure on one texture does not stop the loop; the remaining ones are still reloaded
		// or marked dirty.
		for (Iterator iterator = this.textures.iterator(); iterator.hasNext();) {
			Texture tiled = (Texture) iterator.next();

			try {
				if (!tiled.isLoaded()) {
					tiled.reload(gl, this.context);
				} else {
					tiled.markDirty();
				}
			} catch (TextureException e) {
				// drawFrame sees loaded false and calls this method again on the next frame, so
				// loading is retried until it succeeds.
				this.loaded = false;
			}
		}
	}

	/**
	 * Runs on a size change and from drawFrame when surfaceDirty is set; ready stays false until
	 * the GL state below is complete.
	 */
	@Override
	public final synchronized void onSurfaceChanged(int width, int height, GL10 gl) {
		this.ready = false;
		this.lastFrameTime = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);

		this.viewWidth = width;
		this.viewHeight = height;
		// Picks the wheel layout drawFrame uses: a single rotated wheel in landscape, front and
		// rear wheels in portrait.
		this.landscape = (width > height);

		// onDestroy with needsRebuild set empties textures, so the branch below builds the tiles
		// again.
		if (this.needsRebuild) {
			this.onDestroy();
			this.needsRebuild = false;
		}

		// An empty list means the atlas has never been built or was discarded by a rebuild;
		// otherwise the existing textures are reloaded in the else branch.
		if (this.textures.size() == 0) {
			this.loaded = true;

			// Texture
			this.scene = new Texture();
			try {
				// 0:
				this.mainIndex = 0;
				// The body tile is first so that mainIndex is 0; drawFrame measures every other
				// part against its drawn size.
				Sprite sprite = new Sprite(379, 499, 512, 524);
				sprite.widthMode = ScaleMode.MATCH_HEIGHT;
				sprite.heightMode = ScaleMode.MATCH_WIDTH;
				sprite.alignX = Alignment.CENTER;
				sprite.alignY = Alignment.CENTER;
				sprite.scaleX = .97f;
				sprite.scaleY = .83f;
				this.scene.addTile(sprite);
	
				// 1:
				this.frontWheelIndex = 1;
				Sprite spriteRight = new Sprite(0, 104, 267, 919);
				spriteRight.widthMode = ScaleMode.FILL;
				spriteRight.heightMode = ScaleMode.MATCH_HALF_WIDTH;
				spriteRight.alignX = Alignment.RIGHT_EDGE_TO_CENTER;
				spriteRight.alignY = Alignment.CENTER;
				this.scene.addTile(spriteRight);
	
				// 2:
				this.rearWheelIndex = 2;
				Sprite spriteLeft = new Sprite(0, 104, 267, 919);
				// Same region as tile 1, mirrored, so the rear wheel is a reflection of the front
				// one.
				spriteLeft.mirror();
				spriteLeft.widthMode = ScaleMode.FILL;
				spriteLeft.heightMode = ScaleMode.MATCH_HALF_WIDTH;
				spriteLeft.alignX = Alignment.RIGHT;
				spriteLeft.alignY = Alignment.CENTER;
				this.scene.addTile(spriteLeft);
	
				// 3
				this.verticalWheelIndex = 3;
				Sprite verticalWheel = new Sprite(0, 105, 373, 916);
				verticalWheel.widthMode = ScaleMode.FILL_ROTATED;
				verticalWheel.heightMode = ScaleMode.MATCH_HALF_WIDTH;
				this.scene.addTile(verticalWheel);
	
				// 4: Spoke 1
				this.spokeOneIndex = 4;
				Sprite spoke1 = new Sprite(216, 4, 79, 79);
				spoke1.alignX = Alignment.CENTER;
				spoke1.alignY = Alignment.CENTER;
				this.scene.addTile(spoke1);
	
				// 5: Spoke 2
				this.spokeTwoIndex = 5;
				Sprite spoke2 = new Sprite(313, 4, 56, 56);
				spoke2.alignX = Alignment.CENTER;
				spoke2.alignY = Alignment.CENTER;
				this.scene.addTile(spoke2);
	
				// 6:
				this.wheelIndex = 6;
				Sprite wheel = new Sprite(912, 0, 104, 1023);
				wheel.alignX = Alignment.LEFT;
				wheel.alignY = Alignment.BOTTOM;
				this.scene.addTile(wheel);
	
				// 7: mirrored copy of 6
				Sprite wheel2 = new Sprite(912, 0, 104, 1023);
				wheel2.x += wheel2.speedX;
				wheel2.speedX = -wheel2.speedX;
				wheel2.flipped = !wheel2.flipped;
				wheel2.mirror();
				wheel2.alignX = Alignment.LEFT;
				wheel2.alignY = Alignment.BOTTOM;
				this.scene.addTile(wheel2);
	
				// 8: Smoke
				this.smokeIndex = 8;
				Sprite smoke = new Sprite(536, 1, 375, 54);
				smoke.alignX = Alignment.LEFT;
				smoke.alignY = Alignment.CENTER;
				this.scene.addTile(smoke);
	
				// 9: Chimney
				this.chimneyIndex = 9;
				Sprite chimney = new Sprite(535, 55, 380, 53);
				chimney.alignX = Alignment.LEFT;
				chimney.alignY = Alignment.CENTER;
				this.scene.addTile(chimney);
	
				// 10
				this.leftPedalIndex = 10;
				Sprite leftPedal = new Sprite(755, 333, 61, 89);
				leftPedal.alignX = Alignment.CENTER;
				leftPedal.alignY = Alignment.CENTER;
				this.scene.addTile(leftPedal);

				// 11
				this.rightPedalIndex = 11;
				Sprite rightPedal = new Sprite(818, 333, 61, 89);
				rightPedal.alignX = Alignment.CENTER;
				rightPedal.alignY = Alignment.CENTER;
				this.scene.addTile(rightPedal);
				
				// 12:
				this.scene.addTile(new Sprite(377, 105, 27, 161));
				
				// 13:
				this.crankIndex = 13;
				Sprite crank = new Sprite(679, 117, 195, 195);
				crank.alignX = Alignment.LEFT;
				crank.alignY = Alignment.BOTTOM;
				this.scene.addTile(crank);
	
				// 14: Bubbles
				this.bubbleBaseIndex = 14;
				this.scene.addTile(new Sprite(0, 35, 27, 39));
				this.scene.addTile(new Sprite(27, 35, 27, 39));
				this.scene.addTile(new Sprite(54, 35, 27, 39));
				this.scene.addTile(new Sprite(81, 35, 27, 39));
				this.scene.addTile(new Sprite(108, 35, 27, 39));
				this.scene.addTile(new Sprite(135, 35, 27, 39));
	
				// Slow bubble cycle: each keyframe holds a tile for a random time picked once per
				// atlas build, nextInt(2000) + 1200 giving 1200 to 3199 ms.
				KeyframeTrack bubbleFrame = new KeyframeTrack(10);
				bubbleFrame.addKeyframe(this.bubbleBaseIndex + 5, random.nextInt(2000)+1200);
				bubbleFrame.addKeyframe(this.bubbleBaseIndex + 2, random.nextInt(3000)+1200);
				bubbleFrame.addKeyframe(this.bubbleBaseIndex + 4, random.nextInt(4000)+1200);
				bubbleFrame.addKeyframe(this.bubbleBaseIndex + 1, random.nextInt(3000)+1200);
				bubbleFrame.addKeyframe(this.bubbleBaseIndex + 3, random.nextInt(6000)+1200);
				bubbleFrame.addKeyframe(this.bubbleBaseIndex , random.nextInt(2000) + 1200);
				bubbleFrame.addKeyframe(this.bubbleBaseIndex + 2, random.nextInt(3000) + 1200);
				bubbleFrame.addKeyframe(this.bubbleBaseIndex + 4, random.nextInt(2000) + 1200);
				bubbleFrame.addKeyframe(this.bubbleBaseIndex + 3, random.nextInt(4000) + 1200);
				bubbleFrame.addKeyframe(this.bubbleBaseIndex + 1, random.nextInt(6000) + 1200);
				this.scene.addFrame(bubbleFrame);
	
				// Fast bubble cycle used while pressed: five keyframes of 75 ms and one of 150 ms,
				// 525 ms per loop.
				KeyframeTrack bubbleFrame2 = new KeyframeTrack(6);
				bubbleFrame2.addKeyframe(this.bubbleBaseIndex + 5, 75);
				bubbleFrame2.addKeyframe(this.bubbleBaseIndex + 4, 75);
				bubbleFrame2.addKeyframe(this.bubbleBaseIndex + 3, 75);
				bubbleFrame2.addKeyframe(this.bubbleBaseIndex + 2, 75);
				bubbleFrame2.addKeyframe(this.bubbleBaseIndex + 1, 75);
				bubbleFrame2.addKeyframe(this.bubbleBaseIndex , 150);
				this.scene.addFrame(bubbleFrame2);
	
				// 20: Flame
				this.flameBaseIndex = 20;
				this.scene.addTile(new Sprite(0, 0, 34, 34));
				this.scene.addTile(new Sprite(34, 0, 34, 34));
				this.scene.addTile(new Sprite(68, 0, 34, 34));
				this.scene.addTile(new Sprite(102, 0, 34, 34));
				this.scene.addTile(new Sprite(136, 0, 34, 34));
				this.scene.addTile(new Sprite(170, 0, 34, 34));
	
				KeyframeTrack flameFrame = new KeyframeTrack(8);
				// Flame keyframe lengths follow the front envelope's attack time, so the flame
				// animation scales with it; an attack time of 400 ms would give increment 50.
				int increment = (int) (this.frontTimer.getAttackTime() / 8D);
				flameFrame.addKeyframe(this.flameBaseIndex + 5, increment);
				flameFrame.addKeyframe(this.flameBaseIndex + 4, increment);
				flameFrame.addKeyframe(this.flameBaseIndex + 3, increment);
				flameFrame.addKeyframe(this.flameBaseIndex + 2, increment);
				flameFrame.addKeyframe(this.flameBaseIndex + 1, increment);
				flameFrame.addKeyframe(this.flameBaseIndex , increment * 2);
				flameFrame.addKeyframe(this.flameBaseIndex + 1, increment * 2);
				this.scene.addFrame(flameFrame);

				KeyframeTrack flameFrame2 = new KeyframeTrack(6);
				// Release-stage flame keyframes are one sixth of the front envelope's release time
				// each, truncated to whole milliseconds.
				int increment2 = (int) (this.frontTimer.getReleaseTime() / 6D);
				flameFrame2.addKeyframe(this.flameBaseIndex + 1, increment2);
				flameFrame2.addKeyframe(this.flameBaseIndex + 2, increment2);
				flameFrame2.addKeyframe(this.flameBaseIndex + 3, increment2);
				flameFrame2.addKeyframe(this.flameBaseIndex + 3, increment2);
				flameFrame2.addKeyframe(this.flameBaseIndex + 3, increment2 * 10);
				this.scene.addFrame(flameFrame2);
	
				// Flickering flame track that drawFrame plays for the occasional spark while the
				// gauges are idle.
				KeyframeTrack idleFlameFrame1 = new KeyframeTrack(9);
				idleFlameFrame1.addKeyframe(this.flameBaseIndex + 5, 75);
				idleFlameFrame1.addKeyframe(this.flameBaseIndex + 3, 75);
				idleFlameFrame1.addKeyframe(this.flameBaseIndex + 5, 75);
				idleFlameFrame1.addKeyframe(this.flameBaseIndex + 3, 75);
				idleFlameFrame1.addKeyframe(this.flameBaseIndex + 5, 300);
				idleFlameFrame1.addKeyframe(this.flameBaseIndex + 4, 75);
				idleFlameFrame1.addKeyframe(this.flameBaseIndex + 3, 300);
				this.scene.addFrame(idleFlameFrame1);

				// 26:
				Sprite vertical = new Sprite(1018, 0, 5, 700);
				vertical.heightMode = ScaleMode.MATCH_HEIGHT;
				vertical.widthMode = ScaleMode.MATCH_HEIGHT;
				vertical.alignX = Alignment.LEFT;
				vertical.alignY = Alignment.BOTTOM;
				vertical.scaleY = 1.1f;
				vertical.scaleX = 1.1f;
	
				this.scene.addTile(vertical);

				// 27:
				Sprite verticalThick = new Sprite(1018, 510, 5, 512);
				verticalThick.heightMode = ScaleMode.MATCH_HEIGHT;
				verticalThick.widthMode = ScaleMode.MATCH_HEIGHT;
				verticalThick.alignX = Alignment.LEFT;
				verticalThick.alignY = Alignment.BOTTOM;
				verticalThick.scaleY = 1.4f;
				verticalThick.scaleX = 1.4f;
	
				this.scene.addTile(verticalThick);

				// 28:
				this.scene.addTile(new Sprite(501, 0, 32, 54));
	
				// 29:
				this.scene.addTile(new Sprite(501, 54, 27, 43));
				
				// 30:
				this.scene.addTile(new Sprite(501, 99, 27, 33));
				
				// 31:
				this.scene.addTile(new Sprite(501, 131, 27, 36));
				
				// 32:
				this.scene.addTile(new Sprite(501, 167, 27, 24));
				
				// 33:
				this.scene.addTile(new Sprite(501, 191, 27, 31));
				
				
				// Must equal the number of tiles added so far (34); the six gauge tiles follow at
				// 34 to 39.
				this.gaugeBaseIndex = 34;
				// 34:
				this.scene.addTile(new Sprite(377, 105, 26, 88));
				this.scene.addTile(new Sprite(404, 105, 26, 88));
				this.scene.addTile(new Sprite(431, 105, 26, 88));
				this.scene.addTile(new Sprite(377, 194, 26, 88));
				this.scene.addTile(new Sprite(404, 194, 26, 88));
				this.scene.addTile(new Sprite(431, 194, 26, 88));
	
				// The small numbers drawFrame passes to drawAnimationFrame follow the order of the
				// addFrame calls: 0 and 1 bubbles, 2 and 3 flame, 4 idle flame, 5 and 6 gauge.
				// This track runs 500 + 5 * 250 = 1750 ms per loop.
				KeyframeTrack gaugeFrame = new KeyframeTrack(6);
				gaugeFrame.addKeyframe(this.gaugeBaseIndex + 5, 500);
				gaugeFrame.addKeyframe(this.gaugeBaseIndex , 250);
				gaugeFrame.addKeyframe(this.gaugeBaseIndex + 1, 250);
				gaugeFrame.addKeyframe(this.gaugeBaseIndex + 2, 250);
				gaugeFrame.addKeyframe(this.gaugeBaseIndex + 3, 250);
				gaugeFrame.addKeyframe(this.gaugeBaseIndex + 4, 250);
				this.scene.addFrame(gaugeFrame);
	
				// Gauge track used while pressed: 96 + 5 * 48 = 336 ms per loop, about five times
				// faster.
				KeyframeTrack gaugeFrame2 = new KeyframeTrack(6);
				gaugeFrame2.addKeyframe(this.gaugeBaseIndex + 5, 96);
				gaugeFrame2.addKeyframe(this.gaugeBaseIndex , 48);
				gaugeFrame2.addKeyframe(this.gaugeBaseIndex + 1, 48);
				gaugeFrame2.addKeyframe(this.gaugeBaseIndex + 2, 48);
				gaugeFrame2.addKeyframe(this.gaugeBaseIndex + 3, 48);
				gaugeFrame2.addKeyframe(this.gaugeBaseIndex + 4, 48);
				this.scene.addFrame(gaugeFrame2);
				
				// skinIndex must stay within skinTextureIds.
				this.scene.loadTexture(gl, this.context, skinTextureIds[skinIndex]);
				
			} catch (TextureException e) {
				this.loaded = false;
				e.printStackTrace();
			}
			this.textures.add(this.scene);
		} else {
			// The GL context was recreated with textures already built: the batch is closed and
			// each texture is reloaded or marked dirty.
			this.spriteBatch.end();
			this.reloadTextures(gl);
		}

		// Fixed 2D state for alpha-blended sprites: flat shading, no depth test, dithering or
		// lighting, and texture colours modulated by the batch colour that drawFrame sets for the
		// blink.
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glClearColor(0, 0, 0, 1);
		gl.glShadeModel(GL10.GL_FLAT);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_DITHER);
		gl.glDisable(GL10.GL_LIGHTING);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glClearColor(0, 0, 0, 1);

		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		// Passing height as bottom and 0 as top puts the origin at the top-left with y growing
		// downward, matching pixel coordinates.
		GLU.gluOrtho2D(gl, 0, width, height, 0);

		// ready is set last, inside the synchronized method, so drawFrame never draws with a
		// half-built atlas or projection.
		this.surfaceDirty = false;
		this.pressed = false;
		this.ready = true;
	}

	/**
	 * True only between a completed onSurfaceChanged and the next onDestroy or surface change;
	 * touch and drawing both check it.
	 */
	private boolean ready = false;

	/**
	 * Every call resets the motion, blink and effect settings to fixed values whatever the key;
	 * only the frame rate is read from preferences.
	 */
	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		this.leftDirection = Direction.RIGHT;
		this.leftDuration = 14000;

		this.horizontalDirection = Direction.LEFT;
		this.horizontalMirror = true;
		this.horizontalDuration = 12000;

		this.verticalMirror = true;
		this.verticalDirection = Direction.DOWN;
		this.spinPeriod = 10000;
		this.verticalDuration = 22000;

		this.blinkActive = false;
		this.blinkEnabled = false;

		this.wobbleEnabled = true;

		this.spinPeriod = 10000;

		this.wheelsEnabled = true;
		
		this.effectsEnabled = true;

		// A null key rereads the frame rate as well. An unknown label leaves fps unchanged, and
		// frameIntervalMs becomes 16, 33, 41, 50, 66 or 100 ms for 60, 30, 24, 20, 15 or 10 fps.
		if (key == null || "fps_setting".equals(key)) {
			String fpsSetting = sharedPreferences.getString("fps_setting", "Smooth (24 FPS)");
			if ("Maxed Out (Not Recommended)".equals(fpsSetting)) {
				this.fps = 60;
			} else if ("Smoothest (30 FPS)".equals(fpsSetting)) {
				this.fps = 30;
			} else if ("Smooth (24 FPS)".equals(fpsSetting)) {
				this.fps = 24;
			} else if ("Medium (20 FPS)".equals(fpsSetting)) {
				this.fps = 20;
			} else if ("Efficient (15 FPS)".equals(fpsSetting)) {
				this.fps = 15;
			} else if ("Most Efficient (10 FPS)".equals(fpsSetting)) {
				this.fps = 10;
			} 
			this.frameIntervalMs = 1000 / this.fps;
		}		
		// Tells the host whether effects are enabled after every preference change.
		this.listener.setEffectsEnabled(this.effectsEnabled);
	}

	/**
	 * Touches are ignored until the surface is ready, so no envelope can start before anything is
	 * drawn.
	 */
	@Override
	public final void onTouchEvent(MotionEvent event) {
		if (this.ready) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (this.dragEnabled) {
					final float touchY = event.getY();
					// Adding 1 to the view size keeps the division defined while the size is still
					// 0; a 540 px drag on a 1080 px wide view gives 540 / 1081 ≈ 0.4995, about 180
					// degrees.
					final float horizontalDelta = (event.getX() - this.touchDownX)
							/ (this.viewWidth + 1);
					float verticalDelta = (touchY - this.touchDownY)
							/ (this.viewHeight + 1);

					// The axis with the larger relative movement sets the angle, so a mostly
					// vertical drag turns the cranks by the vertical delta alone.
					if (Math.abs(horizontalDelta) > Math.abs(verticalDelta)) {
						this.dragAngle = wrapDegrees(this.baseAngle
								+ (horizontalDelta * 360));
					} else {
						this.dragAngle = wrapDegrees((verticalDelta * 360)
								+ this.baseAngle);
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				this.touchDownY = event.getY();
				this.touchDownX = event.getX();
				this.pressed = true;
				// On press, each envelope that has not yet reached HOLD heads toward it: RELEASE_1
				// returns to HOLD, NONE starts ATTACK, and ATTACK or HOLD stays as it is.
				for (Iterator i = this.timers.iterator(); i.hasNext(); ) {
					Envelope timer = (Envelope)i.next();
					switch (timer.getStage()) {
					case RELEASE_1:
						timer.setStage(EnvelopeStage.HOLD, TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS));
						break;
					case RELEASE_2:
						// Starting ATTACK partway through keeps the motion continuous: 200 ms into
						// a 500 ms release gives percentage 0.4, so with a 400 ms attack the start
						// is set 240 ms back and the attack resumes 60 % done.
						long now = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
						float percentage = (float) (now - timer.getStageStart()) / timer.getReleaseTime();
						long offset = (long)((1 - percentage) * timer.getAttackTime());
						timer.setStage(EnvelopeStage.ATTACK, now - offset);
						break;
					case NONE:
						timer.setStage(EnvelopeStage.ATTACK, TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS));
						break;
					}
				}
				
			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				// Keeps the angle reached, so the next drag adds to it instead of snapping back.
				this.baseAngle = this.dragAngle;
				this.pressed = false;
				
				// Only held envelopes are let go; one still in ATTACK finishes its attack before
				// the envelope's own update moves it on.
				for (Iterator i = this.timers.iterator(); i.hasNext(); ) {
					Envelope timer = (Envelope)i.next();
					switch (timer.getStage()) {
					case HOLD:
						timer.setStage(EnvelopeStage.RELEASE_1, TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS));
						break;
					}
				}
			}
		}
	}

	/**
	 * Draw order sets layering: body measure, wheels and background strips, spokes, pedals, body,
	 * flames or gauges, bubbles, then the crank wheels on top.
	 */
	@Override
	public final void drawFrame(GL10 gl, int w, int h) {
		float cx;
		float rotateAngle;

		// Before the first setup, nothing is drawn; if surfaceDirty is set, the surface is set up
		// here under the renderer lock and drawing starts on a later frame.
		if (!this.ready) {
			if (this.surfaceDirty) {
				synchronized (this) {
					this.onSurfaceChanged(w, h, gl);
					this.surfaceDirty = false;
				}
			}
			return;
		}

		// A failed texture load skips this frame and retries loading.
		if (!this.loaded) {
			this.reloadTextures(gl);
			return;
		}

		this.frameTime = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
		this.elapsedTime = this.frameTime - this.lastFrameTime;
		// A negative elapsed time resets the base to now, so the cycle clocks restart at 0.
		if (this.elapsedTime < 0) {
			this.lastFrameTime = this.frameTime;
			this.elapsedTime = 0;
		}
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

		gl.glMatrixMode(GL10.GL_MODELVIEW);

		this.camera.getViewport().setSize(w, h);
		
		// Every quad below is only queued into the batch; spriteBatch.draw(gl) at the end submits
		// them to GL in one go.
		this.scene.bind(gl);
		this.spriteBatch.begin();
		
		this.blinkingNow = this.blinkActive;
		// With nextBlinkTime set 41 ms ahead, a new blink flag is raised about every 41 ms.
		if (this.nextBlinkTime <= this.frameTime) {
			this.blinkTriggered = true;
			this.nextBlinkTime = this.frameTime + 41;
		}		
		
		// While blinking, each trigger has even odds of picking a new brightness in [0.82, 1.0);
		// otherwise the tint stays at full brightness 1.
		if (this.blinkingNow && this.blinkEnabled) {
			if (this.blinkTriggered) {
				if (this.random.nextBoolean()) {
					this.blinkScale = this.random.nextFloat() * 0.18f + .82f;
				}
			}					
		} else {
			this.blinkScale = 1f;
		}
		// The colour set here tints everything drawn in this frame.
		this.spriteBatch.setColor(this.blinkScale, this.blinkScale, this.blinkScale);

		// The body tile is laid out first to read its drawWidth and drawHeight, which size and
		// place every later part; frameHeight is its scale against the atlas region.
		this.scene.draw(this.mainIndex, w, h);
		final float frameHeight = Math.abs((float) this.scene.drawHeight / this.scene.regionHeight);
		final float maxFrameWidth = this.scene.drawWidth;
		final float maxFrameHeight = this.scene.drawHeight;
		// A vertical shift of 7 % of body height applied to the spokes, pedals, body, gauges and
		// cranks.
		final float standoff = -0.07f * maxFrameHeight;
		final float brassPositionOffset;
		final float wheelOffset;
		final float wheelScale;
		final float wheelRadius;
		// In landscape the single rotated wheel sets the wheel scale and a horizontal inset of 6.2
		// % of the view height; in portrait the front wheel's scale is used with a downward shift
		// of 38 % of body height for the strips.
		if (this.landscape) {
			this.scene.draw(this.verticalWheelIndex, w, h);
			wheelScale = 0.65f * Math.abs((float) this.scene.drawWidth / this.scene.regionWidth);
			brassPositionOffset = 0f;
			wheelOffset = 0.062f * h;
			wheelRadius = wheelScale;
		} else {
			this.scene.draw(this.frontWheelIndex, w, h);
			wheelRadius = Math.abs((float) this.scene.drawHeight / this.scene.regionHeight);
			brassPositionOffset = 0.38f * maxFrameHeight;
			wheelScale = wheelRadius * 1.23f;
			wheelOffset = 0f;
		}

		// The strip tile is laid out at the wheel scale and then drawn three times, at its
		// position and one tile height above and below, so the copies join into a continuous band
		// as they move.
		this.scene.drawScaled(this.chimneyIndex, w, h, wheelRadius);

		camera.offset(0, brassPositionOffset)
			.draw(this.spriteBatch, this.scene, this.leftDirection, this.leftDuration, this.lastFrameTime, this.frameTime);
		camera.offset(0, this.scene.drawHeight + brassPositionOffset)
			.draw(this.spriteBatch, this.scene, this.leftDirection, this.leftDuration, this.lastFrameTime, this.frameTime);
		camera.offset(0, brassPositionOffset - this.scene.drawHeight)
			.draw(this.spriteBatch, this.scene, this.leftDirection, this.leftDuration, this.lastFrameTime, this.frameTime);

		this.scene.drawScaled(this.smokeIndex, w, h, wheelRadius);
		
		// Landscape draws four copies, each shifted one tile height up and a further third of the
		// tile width left, giving a diagonal staircase.
		if (this.landscape) {
			this.scene.align(null, Alignment.BOTTOM, w, h);
			camera.offset(0, 0)
				.draw(this.spriteBatch, this.scene, this.horizontalDirection, this.horizontalDuration, this.lastFrameTime, this.frameTime);
			camera.offset(-(this.scene.drawWidth / 3), -this.scene.drawHeight)
				.draw(this.spriteBatch, this.scene, this.horizontalDirection, this.horizontalDuration, this.lastFrameTime, this.frameTime);
			camera.offset(-(this.scene.drawWidth / 3 * 2), -this.scene.drawHeight * 2)
				.draw(this.spriteBatch, this.scene, this.horizontalDirection, this.horizontalDuration, this.lastFrameTime, this.frameTime);
			camera.offset(-this.scene.drawWidth, -this.scene.drawHeight * 3)
				.draw(this.spriteBatch, this.scene, this.horizontalDirection, this.horizontalDuration, this.lastFrameTime, this.frameTime);
		} else {
			this.scene.align(null, Alignment.BOTTOM, w, h);
			camera.offset(0, 0)
				.draw(this.spriteBatch, this.scene, this.horizontalDirection, this.horizontalDuration, this.lastFrameTime, this.frameTime);
			camera.offset(0, -this.scene.drawHeight)
				.draw(this.spriteBatch, this.scene, this.horizontalDirection, this.horizontalDuration, this.lastFrameTime, this.frameTime);

			// The top rows mirror the bottom rows: LEFT becomes RIGHT, NONE_FILL_RIGHT is kept,
			// and any other direction becomes LEFT.
			this.scene.align(null, Alignment.TOP, w, h);
			camera.offset(0, 0)
				.draw(this.spriteBatch, this.scene,
						(this.horizontalMirror ? (this.horizontalDirection == Direction.NONE_FILL_RIGHT ? Direction.NONE_FILL_RIGHT : (this.horizontalDirection == Direction.LEFT ? Direction.RIGHT : Direction.LEFT)) : this.horizontalDirection),
						this.horizontalDuration, this.lastFrameTime, this.frameTime);
			camera.offset(0, this.scene.drawHeight)
				.draw(this.spriteBatch, this.scene,
						(this.horizontalMirror ? (this.horizontalDirection == Direction.NONE_FILL_RIGHT ? Direction.NONE_FILL_RIGHT : (this.horizontalDirection == Direction.LEFT ? Direction.RIGHT : Direction.LEFT)) : this.horizontalDirection),
						this.horizontalDuration, this.lastFrameTime, this.frameTime);
		}

		// Wheels
		this.scene.drawScaled(this.wheelIndex, w, h, wheelScale);
		// Left wheel column moves in verticalDirection; the right column below uses the mirror of
		// it (DOWN becomes UP, NONE_FILL_UP is kept, any other becomes DOWN) and the opposite
		// inset.
		this.scene.align(Alignment.LEFT, Alignment.BOTTOM, w, h);
		camera.offset(wheelOffset, 0)
			.draw(this.spriteBatch, this.scene, this.verticalDirection, this.verticalDuration, this.lastFrameTime, this.frameTime);

		this.scene.drawScaled(this.wheelIndex, w, h, wheelScale);
		this.scene.align(Alignment.RIGHT, Alignment.BOTTOM, w, h);
		camera.offset(-wheelOffset, 0).draw(this.spriteBatch, this.scene,
				(this.verticalMirror ? (this.verticalDirection == Direction.NONE_FILL_UP ? Direction.NONE_FILL_UP : (this.verticalDirection == Direction.DOWN ? Direction.UP : Direction.DOWN)) : this.verticalDirection),
						this.verticalDuration, this.lastFrameTime, this.frameTime);

		// Fraction of the pedal period elapsed: 13500 ms elapsed with a 9000 ms period gives 4500
		// / 9000 = 0.5.
		this.cyclePhase = this.elapsedTime % this.pedalPeriod;
		this.progress = this.cyclePhase / this.pedalPeriod;

		// The landscape wheel is rotated -90 degrees; swapping half-width and half-height in the
		// position keeps the turned quad centred where the upright one would be.
		if (this.landscape) {
			this.scene.draw(this.verticalWheelIndex, w, h);
			this.scene.drawRotatedQuad(spriteBatch, (this.scene.drawHeight / 2 - this.scene.drawWidth / 2), (this.scene.drawWidth / 2 - this.scene.drawHeight / 2), this.scene.drawWidth, this.scene.drawHeight, -90);
		} else {
			this.scene.draw(this.frontWheelIndex, w, h);
			this.scene.drawQuad(this.spriteBatch, this.scene.offsetX, this.scene.offsetY);

			this.scene.draw(this.rearWheelIndex, w, h);
			this.scene.drawQuad(this.spriteBatch, this.scene.offsetX, this.scene.offsetY);
		}

		// Spokes turn three times faster while pressed
		this.cyclePhase = this.elapsedTime % (this.pressed ? this.spokePeriod / 3 : this.spokePeriod);
		// With a 3000 ms period and 2500 ms elapsed, released gives 2500 / 3000 ≈ 0.83 (300
		// degrees) while pressed gives 500 / 1000 = 0.5 (180 degrees).
		this.progress = this.cyclePhase / (this.pressed ? this.spokePeriod / 3 : this.spokePeriod);

		rotateAngle = this.progress * 360f;
		float cy = 0.098f * maxFrameHeight + standoff;
		this.scene.drawScaled(this.spokeOneIndex, w, h, frameHeight);

		// The two spokes share one centre height but turn in opposite directions.
		this.scene.drawRotatedQuad(this.spriteBatch, maxFrameWidth * 0.009f + this.scene.offsetX, this.scene.offsetY
				- cy, this.scene.drawWidth, this.scene.drawHeight, rotateAngle);

			this.scene.drawScaled(this.spokeTwoIndex, w, h, frameHeight);
			this.scene.drawRotatedQuad(this.spriteBatch, maxFrameWidth * 0.005f + this.scene.offsetX,
					this.scene.offsetY - cy, this.scene.drawWidth, this.scene.drawHeight, -rotateAngle);

			// Feet
			
			float angleMultiplier = 20f;
			
			// Base horizontal distance of the left pedal from the body's centre; pedalOffsetX and
			// pedalOffsetY add the envelope or idle movement on top.
			final float translateX = maxFrameWidth * 0.095f;
			float pedalOffsetX = 0f;
			float pedalOffsetY = standoff;
			float rotateAngleExtra = 0f;
			// Static gauge tile shown between sparks; during an idle pose it changes to the flame
			// + 2 tile.
			int gaugeIndex = this.flameBaseIndex + 3;
			// Animation track for the tilting brass part: the slow gauge track 5, or the fast
			// track 6 while pressed or during an idle pose.
			int brassTiltIndex = 5;
			if (this.pressed) {
				brassTiltIndex = 6;
			}
			
			boolean idlePoseAllowed = false;
			if (this.effectsEnabled) {
				// The rear envelope poses the pedals: ATTACK eases in with the decelerating curve,
				// HOLD and RELEASE_1 hold the full offset, RELEASE_2 eases back with the
				// accelerating curve. Any stage but NONE cancels the idle pose and the pending
				// spark.
				this.rearTimer.update(this.frameTime, this.pressed);
				float leftFootTweenPosition = this.rearTimer.getProgress();
				switch (this.rearTimer.getStage()) {
				case ATTACK:
					pedalOffsetY = (float) (standoff - maxFrameHeight * (0.014 * this.decelerateInterpolator.getInterpolation(leftFootTweenPosition)));
					pedalOffsetX = (float) (maxFrameWidth * (0.017 * this.decelerateInterpolator.getInterpolation(leftFootTweenPosition)));
					rotateAngleExtra = angleMultiplier * this.decelerateInterpolator.getInterpolation(leftFootTweenPosition);
					this.idleStartTime = -1;
					this.idleToggle = false;
					this.sparkStartTime = -1;
					break;
				case HOLD:
				case RELEASE_1:
					// Full press: with body height 500 and standoff -35, pedalOffsetY is -35 - 7 =
					// -42, and the pedals turn by the full 20 degrees.
					pedalOffsetY = (float) (standoff - maxFrameHeight * 0.014);
					pedalOffsetX = (float) (maxFrameWidth * 0.017);
					rotateAngleExtra = angleMultiplier;
					this.idleStartTime = -1;
					this.idleToggle = false;
					this.sparkStartTime = -1;
					break;
				case RELEASE_2:
					pedalOffsetY = (float) (standoff - maxFrameHeight * (0.014 - 0.014 * this.accelerateInterpolator.getInterpolation(leftFootTweenPosition)));
					pedalOffsetX = (float) (maxFrameWidth * (0.017 - 0.017 * this.accelerateInterpolator.getInterpolation(leftFootTweenPosition)));
					rotateAngleExtra = angleMultiplier - angleMultiplier * this.accelerateInterpolator.getInterpolation(leftFootTweenPosition);
					this.idleStartTime = -1;
					this.idleToggle = false;
					this.sparkStartTime = -1;
					break;
				case NONE:
					idlePoseAllowed = true;
					break;
				}
			} else {
				idlePoseAllowed = true;
			}

			// The idle pose plays only while nothing is pressed and the rear envelope is in NONE,
			// or when effects are off. In that case the rear switch above never runs and
			// idlePoseAllowed is set directly.
			if (!this.pressed && idlePoseAllowed) {
				Envelope useTimer;
				if (this.idleSide == 0) {
					useTimer = this.shortTimer;
				} else {
					useTimer = this.sideTimer;
				}
				// Length of the pose selected before any new pick below; it also sizes the gap to
				// the next pose.
				int totalDuration = useTimer.getTotalDuration();
				
				// Initially idleStartTime is -1 and idleToggle true, so the first idle check
				// starts a short pose at once.
				if (this.idleStartTime + totalDuration < this.frameTime) {
					if (this.idleToggle) {
						this.idleStartTime = this.frameTime;
						gaugeIndex =this.flameBaseIndex + 2;
						this.idleToggle = false;
					} else {
						// A new random pose is scheduled 8 to 23 s after this window plus the old
						// pose's duration; a short pose sets idleToggle so that it replays once
						// right after it ends, giving a double bounce.
						this.idleSide = this.random.nextInt(2);
						if (this.idleSide == 0) {
							useTimer = this.shortTimer;
						} else {
							useTimer = this.sideTimer;
						}
						this.idleStartTime = this.frameTime + totalDuration + 8000 + this.random.nextInt(15000);
						if (this.idleSide == 0) {
							this.idleToggle = true;
						}
					}
					// The start can lie in the future; the branch below only updates the timer
					// once the frame time passes it.
					useTimer.setStage(EnvelopeStage.ATTACK, this.idleStartTime);
				} else  if (this.idleStartTime < this.frameTime) {
					gaugeIndex =this.flameBaseIndex + 2;
					useTimer.update(this.frameTime, this.pressed);
					float rightFootTweenPosition = useTimer.getProgress();
					switch (useTimer.getStage()) {
					case ATTACK:
						if (this.idleSide == 0) {
							pedalOffsetY = (float) (pedalOffsetY + maxFrameHeight * (0.02 * this.bounceInterpolator.getInterpolation(rightFootTweenPosition)));
							pedalOffsetX = (float) (pedalOffsetX + maxFrameWidth * (0.01 * this.bounceInterpolator.getInterpolation(rightFootTweenPosition)));
							brassTiltIndex = 6;
						} else {
							// Four humps over the attack: the sine of the fractional part of 4t
							// peaks at t = 0.125, where 0.8 * 1 / (π / 4) ≈ 1.02 plus 0.2 * 0.125²
							// ≈ 0.003, and drops to about 0.0125 at t = 0.25.
							float intensity = 0.2f * this.accelerateInterpolator.getInterpolation(rightFootTweenPosition) + 0.8f * (float)(Math.sin(((rightFootTweenPosition * 4) % 1) * Math.PI) / (Math.PI / 4));
							brassTiltIndex = 6;
							pedalOffsetX = (float) (pedalOffsetX + maxFrameWidth * (0.017 * intensity));
							pedalOffsetY = (float) (pedalOffsetY - maxFrameHeight * (0.014 * intensity));
							rotateAngleExtra = intensity * angleMultiplier;
						}
						break;
					case HOLD:
					case RELEASE_1:
						if (this.idleSide == 0) {
							brassTiltIndex = 6;
							pedalOffsetX = (float) (pedalOffsetX + maxFrameWidth * 0.01);
							pedalOffsetY = (float) (pedalOffsetY + maxFrameHeight * 0.02);
						} else {
							brassTiltIndex = 6;
							pedalOffsetX = (float) (pedalOffsetX + maxFrameWidth * 0.017);
							pedalOffsetY = (float) (pedalOffsetY - maxFrameHeight * 0.014);
							rotateAngleExtra = angleMultiplier;
						}
						break;
					case RELEASE_2:
						if (this.idleSide == 0) {
							pedalOffsetY = (float) (pedalOffsetY + maxFrameHeight * (0.02 - 0.02 * this.bounceInterpolator.getInterpolation(rightFootTweenPosition)));
							pedalOffsetX = (float) (pedalOffsetX + maxFrameWidth * (0.01 - 0.01 * this.bounceInterpolator.getInterpolation(rightFootTweenPosition)));
							brassTiltIndex = 6;
						} else {
							pedalOffsetY = (float) (pedalOffsetY - maxFrameHeight * (0.014 - 0.014 * this.accelerateInterpolator.getInterpolation(rightFootTweenPosition)));
							pedalOffsetX = (float) (pedalOffsetX + maxFrameWidth * (0.017 - 0.017 * this.accelerateInterpolator.getInterpolation(rightFootTweenPosition)));
							rotateAngleExtra = angleMultiplier - angleMultiplier * this.accelerateInterpolator.getInterpolation(rightFootTweenPosition);
							brassTiltIndex = 6;
						}
						break;
					case NONE:
						break;
					}
				}
			}
			// The pedals turn by opposite angles, and the right pedal sits slightly further out
			// (11 % against 9.5 % of body width).
			final float leftPedalX = translateX + pedalOffsetX;
			final float leftPedalY = 0.495f * maxFrameHeight + pedalOffsetY;
			this.scene.drawScaled(this.leftPedalIndex, w, h, frameHeight);
			this.scene.drawRotatedQuad(this.spriteBatch, this.scene.offsetX - leftPedalX, this.scene.offsetY - leftPedalY, this.scene.drawWidth, this.scene.drawHeight, -rotateAngleExtra);
			this.scene.drawScaled(this.rightPedalIndex, w, h, frameHeight);
			this.scene.drawRotatedQuad(this.spriteBatch, 0.11f * maxFrameWidth + pedalOffsetX + this.scene.offsetX, this.scene.offsetY - (0.493f * maxFrameHeight + pedalOffsetY), this.scene.drawWidth, this.scene.drawHeight, rotateAngleExtra);

			// Body
			this.scene.draw(this.mainIndex, w, h);
			// Drawn after the pedals so the body overlaps them, lifted back by the standoff.
			this.scene.drawQuad(this.spriteBatch, this.scene.offsetX, this.scene.offsetY - standoff);
			
			this.scene.drawAnimationFrame(brassTiltIndex, this.spriteBatch, this.lastFrameTime, this.frameTime, maxFrameWidth * 0.008f, maxFrameHeight * 0.195f,
					w, h, frameHeight);

			// The left flame sits 8.9 % of body width left of centre; each branch reassigns gaugeX
			// to 11 % before drawing the right one.
			float gaugeX = maxFrameWidth * 0.089f;
			float gaugeY = 0.362f * maxFrameHeight + standoff;
			
			// Stays true only when the front envelope is in NONE or the gauges are off; then the
			// spark or static gauge tiles are drawn instead of the flames.
			boolean blink = true;
			if (this.effectsEnabled && this.showGauge) {					
				this.frontTimer.update(this.frameTime, this.pressed);
				this.progress = this.frontTimer.getProgress();
				
				// Flames follow the front envelope: track 2 replayed from the stage start during
				// ATTACK, the flame + 1 tile while held, and track 3 during RELEASE_2.
				switch (this.frontTimer.getStage()) {
				case ATTACK:
					this.sparkStartTime = -1;
					this.scene.drawAnimationFrame(2, this.spriteBatch, this.frontTimer.getStageStart(), this.frameTime, -gaugeX, -gaugeY, 
							w, h, frameHeight);
					gaugeX = maxFrameWidth * 0.110f;
					this.scene.drawAnimationFrame(2, this.spriteBatch, this.frontTimer.getStageStart(), this.frameTime, gaugeX, -gaugeY,
							w, h, frameHeight);
					blink = false;
					break;
				case HOLD:
				case RELEASE_1:
					this.sparkStartTime = -1;
					this.scene.drawScaled(this.flameBaseIndex + 1, w, h, frameHeight);
					this.scene.drawQuad(this.spriteBatch, this.scene.offsetX - gaugeX, this.scene.offsetY - gaugeY);
					gaugeX = maxFrameWidth * 0.110f;
					this.scene.drawQuad(this.spriteBatch, this.scene.offsetX + gaugeX, this.scene.offsetY - gaugeY);
					blink = false;
					break;
				case RELEASE_2:
					this.sparkStartTime = -1;
					this.scene.drawAnimationFrame(3, this.spriteBatch, this.frontTimer.getStageStart(), this.frameTime, -gaugeX, -gaugeY, 
							w, h, frameHeight);
					gaugeX = maxFrameWidth * 0.110f;
					this.scene.drawAnimationFrame(3, this.spriteBatch, this.frontTimer.getStageStart(), this.frameTime, gaugeX, -gaugeY, 
							w, h, frameHeight);
					blink = false;
					break;
				case NONE:
					break;
				}				
			}

			if (blink) {
				// A new spark is scheduled when none is pending or the last one has played out, 6
				// to 19 s after the default frame's duration from now.
				if (this.sparkStartTime == -1 || this.sparkStartTime + this.scene.getDefaultFrame().getDuration() < this.frameTime) {
					this.sparkStartTime = this.frameTime + this.scene.getDefaultFrame().getDuration() + 6000 + this.random.nextInt(13000);
				}

				// Once its start time passes, the spark plays track 4 from its start; until then
				// the static gaugeIndex tile is drawn on both sides.
				if (this.sparkStartTime < this.frameTime) {
					this.scene.drawAnimationFrame(4, this.spriteBatch, this.sparkStartTime, this.frameTime, -gaugeX, -gaugeY, 
							w, h, frameHeight);
					gaugeX = maxFrameWidth * 0.110f;
					this.scene.drawAnimationFrame(4, this.spriteBatch, this.sparkStartTime, this.frameTime, gaugeX, -gaugeY, 
							w, h, frameHeight);
				} else { 
					this.scene.drawScaled(gaugeIndex, w, h, frameHeight);
					this.scene.drawQuad(this.spriteBatch, this.scene.offsetX - gaugeX, this.scene.offsetY - gaugeY);
					gaugeX = maxFrameWidth * 0.110f;								
					this.scene.drawQuad(this.spriteBatch, this.scene.offsetX + gaugeX, this.scene.offsetY - gaugeY);
				}
			}

			cx = maxFrameWidth * 0.205f;
			cy = -0.100f * maxFrameHeight + standoff;
			this.scene.drawScaled(this.bubbleBaseIndex, w, h, frameHeight);
			// Bubbles run the fast track 1 while pressed and the slow random track 0 otherwise.
			this.scene.drawAnimationFrame(this.pressed ? 1 : 0, this.spriteBatch, this.lastFrameTime, this.frameTime,
					-cx, -cy, w, h, frameHeight);

			// Crank wheels
			if (this.wheelsEnabled) {
				// Spin period in ms; progress is the fraction of a turn added on top of the drag
				// angle.
				this.cyclePhase = this.elapsedTime % this.spinPeriod;
				this.progress = this.cyclePhase / this.spinPeriod;
				
				float leftAngle = -this.dragAngle;
				float rightAngle = this.dragAngle;
				if (this.wobbleEnabled) {
					if (this.wobbleReversed) {
						// Opposite spin for the two angles: with dragAngle 30 and progress 0.25,
						// the unreversed branch gives left wrapDegrees(-120) = 240 and right 120.
						leftAngle = wrapDegrees(leftAngle + this.progress * 360f);
						rightAngle = wrapDegrees(rightAngle - this.progress * 360f);
					} else {
						leftAngle = wrapDegrees(leftAngle - this.progress * 360f);
						rightAngle = wrapDegrees(rightAngle + this.progress * 360f);
					}
				}

				this.scene.drawScaled(this.crankIndex, w, h, frameHeight * 1.4f);
				cx = 0.4f * this.scene.drawWidth;
				cy = standoff + 0.330f * this.scene.drawHeight;
				// One crank per corner; diagonal corners share an angle, so bottom-left and
				// top-right use leftAngle while top-left and bottom-right use rightAngle.
				this.scene.drawRotatedQuad(this.spriteBatch, this.scene.offsetX - cx, this.scene.offsetY + cy,
						this.scene.drawWidth, this.scene.drawHeight, leftAngle);

				this.scene.align(Alignment.LEFT, Alignment.TOP, w, h);
				this.scene.drawRotatedQuad(this.spriteBatch, this.scene.offsetX - cx, this.scene.offsetY - cy,
						this.scene.drawWidth, this.scene.drawHeight, rightAngle);

				this.scene.align(Alignment.RIGHT, Alignment.BOTTOM, w, h);
				this.scene.drawRotatedQuad(this.spriteBatch, this.scene.offsetX + cx, this.scene.offsetY + cy,
						this.scene.drawWidth, this.scene.drawHeight, rightAngle);

				this.scene.align(Alignment.RIGHT, Alignment.TOP, w, h);
				this.scene.drawRotatedQuad(this.spriteBatch, this.scene.offsetX + cx, this.scene.offsetY - cy,
						this.scene.drawWidth, this.scene.drawHeight, leftAngle);
			}

			// Submits every quad queued since begin in one call, then unbinds the atlas.
			this.spriteBatch.draw(gl);

			Texture.unbind(gl);

			this.frameEndTime = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
			this.frameDuration = this.frameEndTime - this.frameTime;
			
			// Caps the frame rate: with a 41 ms interval and a 15 ms frame, the thread sleeps 26
			// ms; a slower frame gets no sleep, and an interruption just ends the sleep early.
			if (this.frameDuration < this.frameIntervalMs) {
				try {
					Thread.sleep(this.frameIntervalMs - this.frameDuration);
				} catch (InterruptedException e) {}
			}
	}
}
