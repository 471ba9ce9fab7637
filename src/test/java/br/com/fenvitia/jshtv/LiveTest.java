package br.com.fenvitia.jshtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.exoplayer2.ui.PlayerView;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import br.com.fenvitia.jshtv.activities.LiveFullscreenActivity;
import br.com.fenvitia.jshtv.activities.MainActivity;
import br.com.fenvitia.jshtv.models.adapters.ItemMainLiveListModel;
import p001a.p002b.iptvplayerbase.PlayerIptv;
import panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {

    static final long NOW = System.currentTimeMillis() / 1000;
    static final String DATA = String.format("""
            {"username": "demo", "password": "123",
             "categories": [{"category_id": "1", "category_name": "Notícias"}, {"category_id": "2", "category_name": "Esportes"}],
             "streams": [
              {"stream_id": 201, "name": "Arena", "stream_icon": "", "epg_channel_id": "arena.br", "category_id": "2"},
              {"stream_id": 202, "name": "Bola", "stream_icon": "", "epg_channel_id": "", "category_id": "2"},
              {"stream_id": 101, "name": "Jornal", "stream_icon": "", "epg_channel_id": "jornal.br", "category_id": "1"},
              {"stream_id": 102, "name": "Filmes XXX", "stream_icon": "", "epg_channel_id": "", "category_id": "1"},
              {"stream_id": 901, "name": "Canal Novo", "stream_icon": "", "epg_channel_id": "", "category_id": "9"}],
             "short_epg": {"201": [{"title": "Treino", "start": %1$d, "end": %2$d},
              {"title": "Final", "start": %3$d, "end": %4$d}, {"title": "Jogo", "start": %2$d, "end": %3$d}]},
             "xmltv": [{"id": "jornal.br", "name": "Jornal", "programmes": [{"title": "Manchetes", "start": %1$d, "end": %2$d}]},
              {"id": "x.br", "name": "Bola", "programmes": [{"title": "Ontem", "start": %5$d, "end": %1$d}]}]}""",
            NOW - 600, NOW + 600, NOW + 1200, NOW + 1800, NOW - 3600);

    PanelServer panel;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        panel = new PanelServer(DATA);
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void tearDown() {
        panel.stop();
    }

    void start(String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("panel_dns", panel.url()).putExtra("username", "demo").putExtra("password", password);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        Thread.sleep(10);
    }

    void key(int code) throws InterruptedException {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        for (int i = 0; i < 5; i++) idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    List<String> rows() {
        List<String> rows = new ArrayList<>();
        ViewGroup list = activity.findViewById(R.id.listChannels);
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText() + " | "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.txtProgramme)).getText());
        }
        return rows;
    }

    int streamRequests(int id) {
        return (int) panel.requests.stream().filter(r -> r.equals("GET /live/demo/123/" + id + ".ts")).count();
    }

    void playArena() throws InterruptedException {
        start("123");
        await(() -> rows().size() == 3);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> streamRequests(201) == 1 && text(R.id.textView5_epg).startsWith("Agora"));
    }

    @Test
    public void startListsSortedCategoriesWithoutAdultChannels() throws Exception {
        start("123");
        await(() -> rows().size() == 3);
        assertEquals(List.of("Esportes | 2 canais", "Notícias | 1 canal", "Outros | 1 canal"), rows());
        assertEquals("Categorias de Canais", text(R.id.txtListTitle));
    }

    @Test
    public void wrongPasswordShowsNoChannels() throws Exception {
        start("errada");
        await(() -> panel.requests.size() == 1);
        for (int i = 0; i < 20; i++) idle();
        assertEquals(List.of(), rows());
    }

    @Test
    public void okOnCategoryListsItsChannels() throws Exception {
        start("123");
        await(() -> rows().size() == 3);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(List.of("Arena | Sem guia de programação", "Bola | Sem guia de programação"), rows());
        assertEquals("Esportes", text(R.id.txtListTitle));
        assertEquals("OK para abrir canal • Voltar para categorias", text(R.id.txtListHint));
    }

    @Test
    public void backReturnsToCategoriesThenLeavesToActivity() throws Exception {
        start("123");
        await(() -> rows().size() == 3);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("Esportes | 2 canais", rows().get(0));
        assertTrue(!activity.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void okOnChannelPlaysItWithGuide() throws Exception {
        playArena();
        assertEquals("Arena", text(R.id.textView5));
        assertTrue(text(R.id.textView5_epg).matches("Agora: Treino \\(\\d\\d:\\d\\d-\\d\\d:\\d\\d\\)  •  Depois: Jogo \\(.*\\)"));
        assertEquals("Carregando canal...", text(R.id.preview_loading_text));
        assertTrue(((ImageView) activity.findViewById(R.id.preview_loading_image)).getDrawable() instanceof AnimationDrawable);
        await(() -> PlayerIptv.getSharedPreferences(activity).getString("watched_streams", "").equals("[201]"));
    }

    @Test
    public void missingStreamShowsNoSignal() throws Exception {
        PlayerIptv.saveObjectSharedPreferences(RuntimeEnvironment.getApplication(), "channelActual",
                new ItemMainLiveListModel(777, 1, "", "Sumido", "", "http://127.0.0.1:" + panel.url().replaceAll(".*:", "")
                        + "/live/demo/123/777.ts", "", "Outros"), ItemMainLiveListModel.class);
        start("123");
        await(() -> text(R.id.preview_loading_text).equals("Canal sem sinal..."));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_loading_image).getVisibility());
    }

    @Test
    public void okOnPlayingChannelOrMiniPlayerOpensFullscreen() throws Exception {
        playArena();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        Intent intent = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveFullscreenActivity.class.getName(), intent.getComponent().getClassName());
        controller.pause().stop();
        ActivityController<LiveFullscreenActivity> fullscreen = Robolectric.buildActivity(LiveFullscreenActivity.class, intent).setup();
        await(() -> streamRequests(201) == 2);
        fullscreen.get().onBackPressed();
        fullscreen.pause().stop().destroy();
        controller.restart().resume();
        await(() -> streamRequests(201) == 3);
        activity.findViewById(R.id.miniPlayer).performClick();
        assertEquals(LiveFullscreenActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newStartShowsAndPlaysSavedChannel() throws Exception {
        playArena();
        controller.pause().stop().destroy();
        start("123");
        await(() -> streamRequests(201) == 2 && text(R.id.textView5).equals("Arena"));
    }

    @Test
    public void upOnTopOfCategoriesOrOnMiniPlayerFocusesMenu() throws Exception {
        start("123");
        await(() -> rows().size() == 3);
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(activity.findViewById(R.id.menu_live).isFocused());
        activity.findViewById(R.id.miniPlayer).requestFocus();
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(activity.findViewById(R.id.menu_live).isFocused());
    }

    @Test
    public void pauseStartAndDestroyDriveThePreviewPlayer() throws Exception {
        playArena();
        PlayerView view = activity.findViewById(R.id.player);
        com.google.android.exoplayer2.Player player = view.getPlayer();
        controller.pause();
        assertTrue(!player.getPlayWhenReady());
        controller.stop().start();
        assertTrue(player.getPlayWhenReady());
        controller.pause().stop().destroy();
        assertEquals(null, view.getPlayer());
    }
}
