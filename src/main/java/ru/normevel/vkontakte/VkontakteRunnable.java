package ru.normevel.vkontakte;

import java.io.IOException;

import ru.normevel.core.utils.IRunnableWithException;

/**
 * A VK call, run through SearchListener.executeVkontakteRunnable.
 */
public interface VkontakteRunnable extends IRunnableWithException<IOException> {
	@Override
	void run() throws IOException;
}
