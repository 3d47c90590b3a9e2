/*
 * Marks whether a subtitle came from the media stream or a separate file.
 */
package ru.quasatec.player;

public enum LanguageSource {
	STREAM,
	FILE
}
