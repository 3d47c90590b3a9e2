/*
 * Music variant of VkontakteSearchProvider: it prefixes the provider name with "Аудио " and
 * reports type "music".
 */
package ru.normevel.vkontakte;

public class VkontakteAudioSearchProvider extends VkontakteSearchProvider {

	@Override
	public String getName() {
		return "Аудио " + super.getName();
	}

	@Override
	public String getSearchType() {
		return "music";
	}
}
