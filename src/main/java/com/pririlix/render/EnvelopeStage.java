/*
 * The stages an Envelope moves through, in order; NONE is idle.
 */
package com.pririlix.render;

public enum EnvelopeStage {
	NONE, ATTACK, HOLD, RELEASE_1, RELEASE_2
}
