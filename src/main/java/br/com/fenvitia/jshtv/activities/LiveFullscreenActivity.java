/*
 * Plays the channel saved under "channelActual" in the iptvplayerbase preferences in a full-screen
 * PlayerView with on-screen controls, and reads nothing from its intent. When it leaves for good,
 * it releases the player and sets START_STREAM in the same preferences.
 */
package br.com.fenvitia.jshtv.activities;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.exoplayer2.ui.PlayerView;

import br.com.fenvitia.jshtv.models.adapters.ItemMainLiveListModel;
import p001a.p002b.iptvplayerbase.PlayerIptv;
import p001a.p002b.iptvplayerbase.exoplayer.PlayerIptvExoplayer;

public class LiveFullscreenActivity extends Activity {

    private PlayerIptvExoplayer mPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlayerView playerView = new PlayerView(this);
        setContentView(playerView);

        mPlayer = new PlayerIptvExoplayer(getApplicationContext(), playerView, null);
        mPlayer.useControls(true);

        ItemMainLiveListModel model = (ItemMainLiveListModel) PlayerIptv.getObjectSharedPreferences(
                this, ItemMainLiveListModel.class, "channelActual");

        // With no saved channel, the screen stays empty and nothing plays.
        if (model != null) {
            mPlayer.play(model.getStreamUrl());
        }
    }

    // Ao sair, antes de a tela ao vivo voltar: a LiveFragment reinicia o preview (START_STREAM).
    @Override
    protected void onPause() {
        super.onPause();

        // A pause while the activity is not finishing keeps the player.
        if (isFinishing()) {
            mPlayer.releasePlayer();
            PlayerIptv.getSharedPreferenceEditor(this).putBoolean("START_STREAM", true).apply();
        }
    }
}
