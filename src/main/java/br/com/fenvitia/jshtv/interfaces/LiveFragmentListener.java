/*
 * Callback that LiveFragmentModel invokes when the mini-player is clicked.
 */
package br.com.fenvitia.jshtv.interfaces;

public interface LiveFragmentListener {
    void openFullscreenLivePlayer();
}
