package ru.quasatec.services;

import java.util.Map;

import ru.normevel.core.utils.ValueHolder;

/**
 * The VK sign-in: PARAMS holds the signed-in user's params (first_name, last_name, user_id), null
 * while nobody is signed in.
 */
public class VkontakteLoginProvider {

    public static final ValueHolder<Map<String, Object>> PARAMS = new ValueHolder<Map<String, Object>>();

    public static boolean isAuthorized() {
        return PARAMS.isNotNull();
    }
}
