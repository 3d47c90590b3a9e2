package ru.quasatec.advert;

/**
 * The player's side of the page's flash adverts (AdvertListener's flashEvent): an advert was loaded, or it
 * failed with a message.
 */
public interface IAdvertListener {

	void adLoaded();

	void adError(String message);
}
