package ru.normevel.vkontakte;

import java.io.IOException;

/**
 * A VK API error (the error_msg of its reply) or a VK call that can't be made.
 */
public class VkontakteSearchException extends IOException {

	public VkontakteSearchException(String message) {
		super(message);
	}
}
