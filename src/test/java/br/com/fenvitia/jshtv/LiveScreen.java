/*
 * Base for Robolectric tests of MainActivity. start passes the PanelServer URL and credentials as
 * intent extras, and helpers pump the main looper while real threads serve HTTP, send keys and
 * read the visible list. A subclass must assign panel before calling start; stopPanel shuts it
 * down after each test.
 */
package br.com.fenvitia.jshtv;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import br.com.fenvitia.jshtv.activities.MainActivity;
import panel.PanelServer;

abstract class LiveScreen {

    PanelServer panel;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    void start(String user, String password) {
        // Sets up Picasso's content provider before the activity is built.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("panel_dns", panel.url()).putExtra("username", user).putExtra("password", password);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    @After
    public void stopPanel() {
        panel.stop();
    }

    /**
     * Each round runs main-looper tasks due within 20 ms and sleeps 10 ms of real time so
     * background threads progress; idle(5) therefore advances the looper about 100 ms.
     */
    static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 500 rounds, then makes a final check whose failure fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) idle(1);
        assertTrue(condition.getAsBoolean());
    }

    // Setas que a tela não consome movem o foco, como faz o ViewRootImpl.
    void key(int code) throws InterruptedException {
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // Only Up and Down map to a direction; OK and Back never move focus here.
        int direction = code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : 0;
        View next = handled || direction == 0 ? null : activity.getWindow().getDecorView().findFocus().focusSearch(direction);
        if (next != null) next.requestFocus(direction);
        idle(5);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads only attached children, so rows scrolled out of view are missing; the focused row is
     * prefixed, as in "> Esportes | 2 canais".
     */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        ViewGroup list = activity.findViewById(R.id.listChannels);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add((row.hasFocus() ? "> " : "") + ((TextView) row.findViewById(R.id.txtName)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.txtProgramme)).getText());
        }
        return rows;
    }
}
