/*
 * Manual runner. It loads a panel JSON from -Dpanel, takes the user from that JSON and the
 * password from -Dpassword or the JSON. It then presses the comma-separated -Dkeys and prints the
 * screen after start and after each key.
 */
package br.com.fenvitia.jshtv;

import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import panel.PanelServer;

// Abre o app sob o Robolectric contra o painel substituto, aperta as teclas de -Dkeys e mostra a tela após cada uma.
@RunWith(RobolectricTestRunner.class)
public class Start extends LiveScreen {

    static final Map<String, Integer> KEYS = Map.of("ok", KeyEvent.KEYCODE_DPAD_CENTER, "back", KeyEvent.KEYCODE_BACK,
            "up", KeyEvent.KEYCODE_DPAD_UP, "down", KeyEvent.KEYCODE_DPAD_DOWN);

    @Test
    public void run() throws Exception {
        String json = Files.readString(Path.of(System.getProperty("panel", "stubs/server/panel.json")));
        JsonObject data = JsonParser.parseString(json).getAsJsonObject();
        panel = new PanelServer(json);
        start(data.get("username").getAsString(), System.getProperty("password", data.get("password").getAsString()));
        idle(100);
        show("início");

        // Empty entries are skipped, so an empty -Dkeys or a trailing comma is fine. A name
        // outside KEYS gives null, which fails when unboxed for key.
        for (String key : System.getProperty("keys", "").split(",")) {
            if (key.isEmpty()) continue;
            key(KEYS.get(key));
            // idle(100) allows about 2 s of looper time for loading to finish before printing.
            idle(100);
            show(key);
        }
    }

    void show(String key) {
        System.out.println("\n[" + key + "] " + text(R.id.txtListTitle) + " — " + text(R.id.txtListHint)
                + (activity.findViewById(R.id.menu_live).isFocused() ? "  (foco no menu)" : ""));
        rows().forEach(row -> System.out.println("  " + row));
        // getNextStartedActivity removes the intent it returns, so each print reports only
        // activities started since the previous print.
        System.out.println("  mini-player: " + text(R.id.textView5) + " | " + text(R.id.textView5_epg) + " | "
                + text(R.id.preview_loading_text) + (activity.isFinishing() ? "\n  (app fechado)" : "")
                + (shadowOf(activity).getNextStartedActivity() != null ? "\n  (tela cheia aberta)" : ""));
    }
}
