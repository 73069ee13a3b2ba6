/*
 * Holds the tag passed at construction, which cannot change afterwards.
 */
package com.pririlix.render;

/**
 * Names the part whose work is traced.
 */
public final class Tracer {

	private final String tag;

	public Tracer(String tag) {
		this.tag = tag;
	}
}
