/*
 * Contract for turning a response string into a VkontakteSearchResult, with its matching patterns.
 */
package ru.normevel.vkontakte;

import java.util.regex.Pattern;

public interface IVkontakteResponseHandler {
	public VkontakteSearchResult getSearchResult(String response);
	public Pattern getPattern();
	public String getSplitPattern();
}
