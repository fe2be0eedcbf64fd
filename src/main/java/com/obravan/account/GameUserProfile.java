package com.obravan.account;

import java.util.Map;

/**
 * The signed-in user, set by a successful login.
 */
public class GameUserProfile {

    private static GameUserProfile sCurrentProfile = null;

    public long userId;

    public static GameUserProfile getCurrentProfile() {
        return sCurrentProfile;
    }

    /**
     * Keeps the user of a login reply (action 0), whose "uid" is the user id; a reply without one
     * changes nothing.
     */
    public static void onLogin(Map<String, Object> data) {
        if (!data.containsKey("uid")) {
            return;
        }
        GameUserProfile profile = new GameUserProfile();
        profile.userId = Long.parseLong((String) data.get("uid"));
        sCurrentProfile = profile;
    }
}
