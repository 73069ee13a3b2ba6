/*
 * The calls a host makes on its scene. Extending the preference listener lets a scene be
 * registered with SharedPreferences directly.
 */
package com.pririlix.render;

import android.content.SharedPreferences;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

/**
 * What a host drives: surface changes, frames, touches, teardown and settings changes.
 */
public interface Scene extends SharedPreferences.OnSharedPreferenceChangeListener {

	void onSurfaceChanged(int width, int height, GL10 gl);

	void drawFrame(GL10 gl, int width, int height);

	void onTouchEvent(MotionEvent event);

	void onDestroy();
}
