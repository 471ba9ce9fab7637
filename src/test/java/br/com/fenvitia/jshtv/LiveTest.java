/*
 * Robolectric tests of the live screen against a PanelServer serving DATA. They cover category
 * listing and filtering, a wrong password, OK, Back and Up navigation, preview playback with guide
 * text, the EPG fallback order, full screen, restoring the saved channel and the preview player's
 * lifecycle.
 */
package br.com.fenvitia.jshtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import br.com.fenvitia.jshtv.activities.LiveFullscreenActivity;
import br.com.fenvitia.jshtv.models.adapters.ItemMainLiveListModel;
import br.com.fenvitia.jshtv.utils.EpgFallbackHelper;
import p001a.p002b.iptvplayerbase.PlayerIptv;
import panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class LiveTest extends LiveScreen {

    /**
     * Unix seconds, taken once at class load. Guide times are offsets from this value, so Treino
     * stays on air only while the tests run within 600 s of that moment.
     */
    static final long NOW = System.currentTimeMillis() / 1000;
    /**
     * Arguments: %1$ = NOW-600, %2$ = NOW+600, %3$ = NOW+1200, %4$ = NOW+1800, %5$ = NOW-3600.
     * Stream 201 has Treino on air, then Jogo and Final. Stream 101 has only a past short-EPG
     * entry, and 901's category is not listed.
     */
    static final String DATA = String.format("""
            {"username": "demo", "password": "123",
             "categories": [{"category_id": "1", "category_name": "Notícias"}, {"category_id": "2", "category_name": "Esportes"}],
             "streams": [{"stream_id": 201, "name": "Arena", "epg_channel_id": "arena.br", "category_id": "2"},
              {"stream_id": 202, "name": "Bola", "category_id": "2"},
              {"stream_id": 101, "name": "Jornal", "epg_channel_id": "jornal.br", "category_id": "1"},
              {"stream_id": 102, "name": "Filmes XXX", "category_id": "1"},
              {"stream_id": 901, "name": "Canal Novo", "category_id": "9"}],
             "short_epg": {"201": [{"title": "Treino", "start": %1$d, "end": %2$d},
              {"title": "Final", "start": %3$d, "end": %4$d}, {"title": "Jogo", "start": %2$d, "end": %3$d}],
              "101": [{"title": "Ontem", "start": %5$d, "end": %1$d}]},
             "xmltv": [{"id": "jornal.br", "name": "Jornal", "programmes": [{"title": "Manchetes", "start": %1$d, "end": %2$d}]},
              {"id": "b.br", "name": "Bola", "programmes": [{"title": "Gols", "start": %1$d, "end": %2$d}]},
              {"id": "n.br", "name": "Canal Novo", "programmes": [{"title": "Ontem", "start": %5$d, "end": %1$d}]}]}""",
            NOW - 600, NOW + 600, NOW + 1200, NOW + 1800, NOW - 3600);

    @Before
    public void startPanel() throws Exception {
        panel = new PanelServer(DATA);
    }

    int streamRequests(int id) {
        // Each matching request is one player opening that stream, so the count shows how many
        // times a channel was started.
        return (int) panel.requests.stream().filter(r -> r.equals("GET /live/demo/123/" + id + ".ts")).count();
    }

    void playArena() throws InterruptedException {
        start("demo", "123");
        await(() -> rows().size() == 3);
        // The first OK opens Esportes, which is focused first; the second OK opens its first
        // channel, Arena.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> streamRequests(201) == 1 && text(R.id.textView5_epg).startsWith("Agora"));
    }

    @Test
    public void startListsSortedCategoriesWithoutAdultChannels() throws Exception {
        start("demo", "123");
        await(() -> rows().size() == 3);
        // Expects alphabetical categories, with Outros last for the unlisted category, the adult
        // channel left out of Notícias, and the singular canal for one.
        assertEquals(List.of("> Esportes | 2 canais", "Notícias | 1 canal", "Outros | 1 canal"), rows());
        assertEquals("Categorias de Canais", text(R.id.txtListTitle));
    }

    @Test
    public void wrongPasswordShowsNoChannels() throws Exception {
        start("demo", "errada");
        await(() -> panel.requests.size() == 1);
        // Extra idle time lets any further request arrive; the assertion below checks that none
        // did.
        idle(30);
        assertEquals(List.of("GET /player_api.php?username=demo&password=errada&action=get_live_streams"), panel.requests);
        assertEquals(List.of(), rows());
    }

    @Test
    public void okOnCategoryListsItsChannels() throws Exception {
        start("demo", "123");
        await(() -> rows().size() == 3);
        // Moves focus to Notícias before OK.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(List.of("> Jornal | Sem guia de programação"), rows());
        assertEquals("Notícias", text(R.id.txtListTitle));
        assertEquals("OK para abrir canal • Voltar para categorias", text(R.id.txtListHint));
    }

    @Test
    public void backReturnsToCategoriesThenLeavesToActivity() throws Exception {
        start("demo", "123");
        await(() -> rows().size() == 3);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // The first Back returns to the categories; the second is left to the activity, which
        // finishes.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(3, rows().size());
        assertFalse(activity.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void okOnChannelPlaysItWithGuide() throws Exception {
        playArena();
        assertEquals("Arena", text(R.id.textView5));
        // Next is Jogo, not Final, because pick takes the earliest start after Treino's end.
        assertTrue(text(R.id.textView5_epg).matches("Agora: Treino \\(\\d\\d:\\d\\d-\\d\\d:\\d\\d\\)  •  Depois: Jogo \\(.*\\)"));
        assertEquals("Carregando canal...", text(R.id.preview_loading_text));
        assertTrue(((ImageView) activity.findViewById(R.id.preview_loading_image)).getDrawable() instanceof AnimationDrawable);
        // The watched list in the player preferences holds 201 as JSON.
        await(() -> PlayerIptv.getSharedPreferences(activity).getString("watched_streams", "").equals("[201]"));
    }

    /**
     * Calls the helper directly on the test thread, bypassing the screen.
     */
    EpgFallbackHelper.EpgResult guide(int streamId, String name, String epgId) {
        return EpgFallbackHelper.fetch(panel.url(), "demo", "123", streamId, name, epgId);
    }

    @Test
    public void guideTakesShortEpgThenXmltvByIdOrName() {
        // The second call has no epgId but still finds Jogo, because the short EPG already has a
        // programme on air.
        assertEquals("Treino Jogo", guide(201, "Arena", "arena.br").current.title + " " + guide(201, "Arena", "").next.title);
        // The only short-EPG entry for 101 has ended, so XMLTV is used, matched by id.
        assertEquals("Manchetes", guide(101, "Jornal", "jornal.br").current.title);
        // Stream 202 has no short EPG and no epgId, so its XMLTV channel is found by the
        // display-name Bola.
        assertEquals("Gols", guide(202, "Bola", "").current.title);
        // The only XMLTV programme for 901 has ended, leaving no current one.
        assertNull(guide(901, "Canal Novo", "").current);
    }

    @Test
    public void missingStreamShowsNoSignal() throws Exception {
        // Saves channel 777, which is absent from DATA, before start, so the screen opens with
        // that channel.
        PlayerIptv.saveObjectSharedPreferences(RuntimeEnvironment.getApplication(), "channelActual", new ItemMainLiveListModel(
                777, 1, "", "Sumido", "", panel.url() + "/live/demo/123/777.ts", "", "Outros"), ItemMainLiveListModel.class);
        start("demo", "123");
        await(() -> text(R.id.preview_loading_text).equals("Canal sem sinal..."));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_loading_text).getVisibility());
    }

    @Test
    public void okOnPlayingChannelOrMiniPlayerOpensFullscreen() throws Exception {
        playArena();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Robolectric only records started activities, so the test builds the full-screen one from
        // this intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveFullscreenActivity.class.getName(), intent.getComponent().getClassName());
        controller.pause().stop();
        ActivityController<LiveFullscreenActivity> fullscreen = Robolectric.buildActivity(LiveFullscreenActivity.class, intent).setup();
        // The second request for 201 comes from the full-screen player opening the saved channel.
        await(() -> streamRequests(201) == 2);
        // Back finishes the activity, so its onPause releases the player and sets START_STREAM.
        fullscreen.get().onBackPressed();
        fullscreen.pause().stop().destroy();
        controller.restart().resume();
        // The third request shows that the preview restarted after returning.
        await(() -> streamRequests(201) == 3);
        activity.findViewById(R.id.miniPlayer).performClick();
        // A mini-player click starts the same full-screen activity.
        assertEquals(intent.getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void newStartShowsAndPlaysSavedChannel() throws Exception {
        playArena();
        controller.pause().stop().destroy();
        start("demo", "123");
        // A new start plays the saved channel without any key, which gives the second request for
        // 201.
        await(() -> streamRequests(201) == 2 && text(R.id.textView5).equals("Arena"));
    }

    @Test
    public void upOnTopOfCategoriesOrOnMiniPlayerFocusesMenu() throws Exception {
        start("demo", "123");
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
        Player player = view.getPlayer();
        // Pausing the activity pauses the preview player, start resumes it, and destroy detaches
        // it from the view.
        controller.pause();
        assertFalse(player.getPlayWhenReady());
        controller.stop().start();
        assertTrue(player.getPlayWhenReady());
        controller.pause().stop().destroy();
        assertNull(view.getPlayer());
    }
}
