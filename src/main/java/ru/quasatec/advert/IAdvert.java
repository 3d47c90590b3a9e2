package ru.quasatec.advert;

/**
 * An advert that a player shows before its content (IPlayer.playAdvert). The program only hands it on.
 */
public interface IAdvert {
}
