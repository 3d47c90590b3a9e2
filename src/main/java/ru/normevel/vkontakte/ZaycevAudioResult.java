package ru.normevel.vkontakte;

/**
 * A track of zaycev.net's top: title, artist and duration, with no player URL of its own (a VK
 * search on its name finds one).
 */
public class ZaycevAudioResult extends VkontakteSearchResult {

	private final String id;

	public ZaycevAudioResult(String id, String title, String artist, String duration) {
		super("", title, artist, duration, true);
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getSearchType() {
		return "music";
	}
}
