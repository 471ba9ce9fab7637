/*
 * Callback that MainLiveListAdapter invokes with the clicked row's position.
 */
package br.com.fenvitia.jshtv.interfaces;

public interface MainListChannelsListener {
    void channelClicked(int channelPosition);
}
