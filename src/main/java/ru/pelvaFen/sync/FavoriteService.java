/*
 * Sends the auth data to the server's favourites endpoint. On success it replaces the saved id set
 * with the answer, and on failure it only writes to the log. The call is asynchronous, so sync()
 * returns before the ids are stored.
 */
package ru.pelvaFen.sync;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import ru.pelvaFen.FonApplication;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.RequestHelper;
import ru.pelvaFen.utils.Logger;

/**
 * Fetches the signed-in user's favourites from the server and keeps their ids on the device,
 * in the preferences "favorites".
 */
public class FavoriteService {

    public static final String PREFS_FAVORITES = "favorites";
    public static final String KEY_IDS = "ids";

    public static void sync() {
        final Context context = FonApplication.getInstance();
        Map<String, String> authData = new HashMap<>();
        // Without a signed-in user only the install id is sent.
        RequestHelper.putAuthData(authData);
        HttpHelper.getInstance().getHttpService().getFavorites(authData, new Callback<List<String>>() {
            @Override
            public void success(List<String> ids, Response response) {
                // The whole set is replaced rather than merged, so ids the server no longer lists
                // are dropped. Duplicate ids in the list become a single entry.
                context.getSharedPreferences(PREFS_FAVORITES, Context.MODE_PRIVATE).edit()
                        .putStringSet(KEY_IDS, new HashSet<>(ids)).apply();
            }

            @Override
            public void failure(RetrofitError error) {
                // The ids already saved stay as they are. Logger writes only while the log setting
                // is on.
                Logger.write("FavoriteService", "sync failed: " + error.getMessage());
            }
        });
    }
}
