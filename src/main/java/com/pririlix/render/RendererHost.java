/*
 * SteampunkHost implements it; its flag gates which touches reach the renderer.
 */
package com.pririlix.render;

/**
 * The program that runs a Scene and takes its requests.
 */
public interface RendererHost {

	void setEffectsEnabled(boolean enabled);
}
