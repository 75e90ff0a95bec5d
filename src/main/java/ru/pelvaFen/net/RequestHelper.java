/*
 * Builds the parameter maps for requests: the auth data that identifies the install and user, and
 * the language pair for sections.
 */
package ru.pelvaFen.net;

import java.util.HashMap;
import java.util.Map;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.net.entities.User;

public class RequestHelper {

    /** Adds the install id and, when someone is signed in, the user's token. */
    public static void putAuthData(Map<String, String> map) {
        User user = FonApplication.getInstance().getCurrentUser();
        // The token is added only when a user is saved, while the install id is always added. A
        // map for a signed-out user therefore holds only "id".
        if (user != null) map.put("auch", user.getAuch());
        map.put("id", FonApplication.getInstance().getIdentificator());
    }

    /**
     * For example, ("ru", "en") gives lang=ru and lang_def=en, matching FonApplication.Lang and
     * mLangDef.
     */
    public static Map<String, String> getSectionData(String lang, String langDef) {
        Map<String, String> map = new HashMap<>();
        map.put("lang", lang);
        map.put("lang_def", langDef);
        return map;
    }
}
