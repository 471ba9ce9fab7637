// Substituto da biblioteca de player IPTV (externa, sem registro): ExoPlayer sobre uma PlayerView.
package p001a.p002b.iptvplayerbase.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

public class PlayerIptvExoplayer {

    private static final int RESUME = 256;
    private static final int PAUSE = 258;
    private static final int STOP = 260;

    private final ExoPlayer mPlayer;
    private PlayerView mView;
    private Player.Listener mListener;

    public PlayerIptvExoplayer(Context context, PlayerView view, Player.Listener listener) {
        mPlayer = new ExoPlayer.Builder(context).build();
        mView = view;
        view.setPlayer(mPlayer);
        setEventListener(listener);
    }

    public void setEventListener(Player.Listener listener) {
        if (mListener != null) mPlayer.removeListener(mListener);
        mListener = listener;
        if (listener != null) mPlayer.addListener(listener);
    }

    public void useControls(boolean use) {
        mView.setUseController(use);
    }

    // O player sai da view em que está (a LiveFragment passa a mesma view nos dois argumentos).
    public void switchView(PlayerView fromView, PlayerView toView) {
        PlayerView.switchTargetView(mPlayer, mView, toView);
        mView = toView;
    }

    public void play(String url) {
        mPlayer.setMediaItem(MediaItem.fromUri(url));
        mPlayer.prepare();
        mPlayer.play();
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    public void lifeCycle(int event) {
        if (event == RESUME) {
            mPlayer.play();
        } else if (event == PAUSE) {
            mPlayer.pause();
        } else if (event == STOP) {
            mPlayer.stop();
        }
    }

    public void releasePlayer() {
        mView.setPlayer(null);
        mPlayer.release();
    }
}
