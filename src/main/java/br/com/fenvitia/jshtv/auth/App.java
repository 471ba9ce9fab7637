/*
 * Application that publishes itself through getInstance, initializes PreferenceHelper at process
 * start, and fetches the panel's live stream and category JSON. Each JSON is downloaded at most
 * once per process when the download succeeds. It is kept in memory and also written to
 * PreferenceHelper under its key.
 */
package br.com.fenvitia.jshtv.auth;

import android.app.Application;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class App extends Application {

    private static final String TAG = "App";

    private static App sInstance;

    /**
     * Only successful fetches enter this map, so a failed one is retried on the next call.
     */
    private final Map<String, String> mJson = new ConcurrentHashMap<>();

    public static App getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        PreferenceHelper.init(this);
    }

    public String getLiveJson() {
        return loadFromPanel("live_json", "get_live_streams");
    }

    public String getCatLiveJson() {
        return loadFromPanel("cat_live_json", "get_live_categories");
    }

    // Busca no painel na primeira vez e guarda no PreferenceHelper; sem painel, a LiveFragment usa a cópia guardada.
    private String loadFromPanel(String key, String action) {
        String json = mJson.get(key);

        if (json != null) return json;

        String dns = PreferenceHelper.getString("panel_dns", "").replaceAll("/+$", "");

        if (!dns.startsWith("http")) {
            dns = "http://" + dns;
        }

        try {
            json = httpGet(dns + "/player_api.php?username=" + PreferenceHelper.getSavedUser()
                    + "&password=" + PreferenceHelper.getSavedPass() + "&action=" + action);
            PreferenceHelper.putString(key, json);
            mJson.put(key, json);
        } catch (IOException e) {
            Log.e(TAG, "loadFromPanel: " + action + " falhou", e);
        }

        // Returns null when the download fails and nothing was cached.
        return json;
    }

    /**
     * Reads the whole body as UTF-8, allowing 10 s to connect and 15 s per read. The connection is
     * closed even when getInputStream throws, which HttpURLConnection does for error status codes.
     */
    public static String httpGet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);

        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
