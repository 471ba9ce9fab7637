/*
 * Data-binding state for the mini-player: two observable strings that bound views refresh from
 * whenever they are set, plus a click handler that forwards to the LiveFragmentListener.
 */
package br.com.fenvitia.jshtv.models.fragments;

import android.view.View;

import androidx.databinding.ObservableField;

import br.com.fenvitia.jshtv.interfaces.LiveFragmentListener;

public class LiveFragmentModel {

    public final ObservableField<String> channelActualName = new ObservableField<>("");
    public final ObservableField<String> actualProgramme = new ObservableField<>("");

    private final LiveFragmentListener mListener;

    public LiveFragmentModel(LiveFragmentListener listener) {
        mListener = listener;
    }

    public void setChannelActualName(String name) {
        channelActualName.set(name);
    }

    public void setActualProgramme(String programme) {
        actualProgramme.set(programme);
    }

    public void restartChannelDataMiniPlayer() {
        // Resets both fields to empty strings, the same as their initial values, rather than to
        // null.
        channelActualName.set("");
        actualProgramme.set("");
    }

    public void onMiniPlayerClick(View view) {
        mListener.openFullscreenLivePlayer();
    }
}
