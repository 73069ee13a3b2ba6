/*
 * UP and LEFT scroll toward smaller coordinates; DOWN and RIGHT scroll toward larger ones.
 */
package com.pririlix.render;

/**
 * The way a MotionPath scrolls. NONE_FILL_UP and NONE_FILL_RIGHT stand still and only fill the
 * vertical or the horizontal axis.
 */
public enum Direction {
	UP, DOWN, LEFT, RIGHT, NONE_FILL_UP, NONE_FILL_RIGHT
}
