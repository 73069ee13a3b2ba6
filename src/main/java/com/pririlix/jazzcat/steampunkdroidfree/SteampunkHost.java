/*
 * Runs the live wallpaper. Each engine builds a SteampunkRenderer, subscribes it to the default
 * shared preferences and passes it touches while the service's effects flag, shared by all
 * engines, is on. Surface callbacks are forwarded by hand to a GLSurfaceView that draws on the
 * engine's own surface. Its GL thread calls the engine back as a GLSurfaceView.Renderer, which
 * hands sizes and frames on to the renderer.
 */
package com.pririlix.jazzcat.steampunkdroidfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.pririlix.render.RendererHost;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The live wallpaper service. Each engine runs a SteampunkRenderer on a GL surface view that draws
 * on the engine's surface.
 */
public class SteampunkHost extends WallpaperService implements RendererHost {

	private boolean effectsEnabled = true;

	@Override
	public Engine onCreateEngine() {
		return new SteampunkEngine();
	}

	// Sets the settings' defaults.
	public void onStart() {
		// With false, defaults are written only when they have not been applied before, so values
		// the user already chose are kept.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
	}

	// Touches reach the renderer only while effects are on.
	@Override
	public void setEffectsEnabled(boolean enabled) {
		this.effectsEnabled = enabled;
	}

	class SteampunkEngine extends Engine implements GLSurfaceView.Renderer {

		private SteampunkRenderer renderer;
		private SharedPreferences preferences;
		private EngineSurfaceView surfaceView;
		private int width;
		private int height;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			this.renderer = new SteampunkRenderer(SteampunkHost.this, SteampunkHost.this);
			this.preferences = PreferenceManager.getDefaultSharedPreferences(SteampunkHost.this);
			this.preferences.registerOnSharedPreferenceChangeListener(this.renderer);
			// The listener fires only on later changes, so this direct call with a null key hands
			// the renderer the current settings before the first frame.
			this.renderer.onSharedPreferenceChanged(this.preferences, null);
			this.setTouchEventsEnabled(true);
			this.surfaceView = new EngineSurfaceView(SteampunkHost.this);
			// setRenderer starts the view's GL thread and must come before the forwarded surface
			// callbacks; the engine itself is the renderer, so GL calls arrive in the methods
			// below.
			this.surfaceView.setRenderer(this);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				this.surfaceView.onResume();
			} else {
				this.surfaceView.onPause();
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			this.surfaceView.surfaceCreated(holder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			this.surfaceView.surfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			this.surfaceView.surfaceDestroyed(holder);
			this.renderer.onDestroy();
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			if (SteampunkHost.this.effectsEnabled) {
				this.renderer.onTouchEvent(event);
			}
		}

		@Override
		public void onDestroy() {
			// Unregistering first keeps later settings changes away from the finished renderer.
			this.preferences.unregisterOnSharedPreferenceChangeListener(this.renderer);
			this.renderer.onDestroy();
			// detach calls the view's protected onDetachedFromWindow, which stops its GL thread.
			this.surfaceView.detach();
			super.onDestroy();
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			// Kept for onDrawFrame, which passes the size on every frame.
			this.width = width;
			this.height = height;
			this.renderer.onSurfaceChanged(width, height, gl);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			this.renderer.drawFrame(gl, this.width, this.height);
		}

		// A GL surface view that draws on the engine's surface instead of a window's.
		class EngineSurfaceView extends GLSurfaceView {

			EngineSurfaceView(Context context) {
				super(context);
			}

			@Override
			public SurfaceHolder getHolder() {
				// GLSurfaceView takes its EGL window surface from getHolder(), so overriding it
				// redirects all drawing.
				return SteampunkEngine.this.getSurfaceHolder();
			}

			void detach() {
				super.onDetachedFromWindow();
			}
		}
	}
}
