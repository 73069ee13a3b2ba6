/*
 * Raised by Texture.reload when decoding or getting a GL texture name fails.
 */
package com.pririlix.render;

public class TextureException extends Exception {

	public TextureException(String message) {
		super(message);
	}
}
