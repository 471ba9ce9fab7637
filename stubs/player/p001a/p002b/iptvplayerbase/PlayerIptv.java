// Substituto da biblioteca de player IPTV (externa, sem registro): preferências do player e canais assistidos.
package p001a.p002b.iptvplayerbase;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;

public class PlayerIptv {

    private static final Gson GSON = new Gson();

    private final Context mContext;

    public PlayerIptv(Context context) {
        mContext = context;
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("iptvplayerbase", Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getSharedPreferenceEditor(Context context) {
        return getSharedPreferences(context).edit();
    }

    public static String getApiUrl(Context context) {
        return getSharedPreferences(context).getString("api_url", "");
    }

    public static String getUsername(Context context) {
        return getSharedPreferences(context).getString("username", "");
    }

    public static String getPassword(Context context) {
        return getSharedPreferences(context).getString("password", "");
    }

    public static Object getObjectSharedPreferences(Context context, Class<?> type, String key) {
        return GSON.fromJson(getSharedPreferences(context).getString(key, null), type);
    }

    public static void saveObjectSharedPreferences(Context context, String key, Object object, Type type) {
        getSharedPreferenceEditor(context).putString(key, GSON.toJson(object, type)).apply();
    }

    // Nada a reiniciar: esta substituição não guarda estado por canal.
    public void changeChannel() {
    }

    public Completable streamWatched(int streamId) {
        return Completable.fromAction(() -> {
            synchronized (PlayerIptv.class) {
                SharedPreferences prefs = getSharedPreferences(mContext);
                List<Integer> watched = GSON.fromJson(prefs.getString("watched_streams", "[]"),
                        new TypeToken<List<Integer>>() {}.getType());

                if (!watched.contains(streamId)) watched.add(streamId);
                prefs.edit().putString("watched_streams", GSON.toJson(watched)).apply();
            }
        });
    }
}
