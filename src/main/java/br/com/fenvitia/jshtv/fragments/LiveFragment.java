/*
 * Shows live TV channels as a two-level list (categories first, then the channels of one
 * category), with a preview player that has no controls and a mini-player label for the channel's
 * name, logo and programme guide. Channel data comes from a cached stream JSON (the App object
 * first, then preferences). It is parsed on a worker thread, turned into list models whose
 * playback URLs are built from the panel address and saved login, and posted back to the main
 * thread through setModels, which groups it by category name. Clicking a category opens its
 * channels. Clicking a channel plays it in the preview, saves it as "channelActual" and fetches
 * its guide in the background, while clicking the channel already playing opens the fullscreen
 * activity. Key events arrive through keyPressed, and lifecycle callbacks drive or release the
 * preview player unless fullscreen was requested.
 */
package br.com.fenvitia.jshtv.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import br.com.fenvitia.jshtv.R;
import br.com.fenvitia.jshtv.activities.LiveFullscreenActivity;
import br.com.fenvitia.jshtv.adapters.MainLiveListAdapter;
import br.com.fenvitia.jshtv.auth.App;
import br.com.fenvitia.jshtv.auth.PreferenceHelper;
import br.com.fenvitia.jshtv.databinding.FragmentLiveBinding;
import br.com.fenvitia.jshtv.interfaces.KeyPressedListener;
import br.com.fenvitia.jshtv.interfaces.LiveFragmentListener;
import br.com.fenvitia.jshtv.interfaces.MainActivityListener;
import br.com.fenvitia.jshtv.interfaces.MainListChannelsListener;
import br.com.fenvitia.jshtv.models.adapters.ItemMainLiveListModel;
import br.com.fenvitia.jshtv.models.fragments.LiveFragmentModel;
import br.com.fenvitia.jshtv.utils.EpgFallbackHelper;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import p001a.p002b.iptvplayerbase.Model.xtream.Category;
import p001a.p002b.iptvplayerbase.Model.xtream.Stream;
import p001a.p002b.iptvplayerbase.PlayerIptv;
import p001a.p002b.iptvplayerbase.Utils.ParentalUtils;
import p001a.p002b.iptvplayerbase.exoplayer.PlayerIptvExoplayer;

/**
 * Acts as the adapter's click listener (channelClicked), as the target of fullscreen requests
 * (openFullscreenLivePlayer) and as the receiver of key events forwarded by the host (keyPressed).
 */
public class LiveFragment extends Fragment implements MainListChannelsListener, LiveFragmentListener, KeyPressedListener {

    private static final String TAG = "LiveFragment";

    private FragmentLiveBinding mBinding;
    private LiveFragmentModel mModel;

    /**
     * Preview player owned by this fragment: ensureLocalExoplayer creates it lazily,
     * checkPlayerMustBeReseted may release and rebuild it, and onDestroy releases it unless
     * fullscreen was requested.
     */
    private PlayerIptvExoplayer mPlayer;
    /**
     * Given by the host, or created from the application context in onCreateView. It goes to each
     * list adapter, is told of channel changes, and gets watched-stream reports.
     */
    private PlayerIptv mPlayerIptv;

    /**
     * List currently bound to the grid, either mCategoryItems or one category's channel list;
     * channelClicked indexes it, so its positions must match the adapter's.
     */
    private List<ItemMainLiveListModel> mChannels;

    /**
     * Flat copy of every channel model passed to the last setModels call.
     */
    private final List<ItemMainLiveListModel> mAllChannels = new ArrayList<>();
    /**
     * One synthetic row per category, sorted case-insensitively by name.
     */
    private final List<ItemMainLiveListModel> mCategoryItems = new ArrayList<>();
    /**
     * Category name to its channels; a LinkedHashMap keeps categories in first-seen order and each
     * list keeps the incoming channel order.
     */
    private final Map<String, List<ItemMainLiveListModel>> mChannelsByCategory = new LinkedHashMap<>();

    /**
     * Decides what a click, the back key, the up key and the header text do; true while category
     * rows are shown.
     */
    private boolean mShowingCategories = true;
    private String mCurrentCategoryName = null;

    /**
     * Set just before the fullscreen activity starts so onPause and onDestroy leave the player
     * alone; cleared again in onResume.
     */
    private boolean isFullscreenRequested = false;

    /**
     * populateLiveList removes any pending post of this runnable before it starts, so a queued
     * retry never runs twice.
     */
    private Handler retriesPopulateHandler = new Handler(Looper.getMainLooper());
    private Runnable retriesPopulateRunnable = () -> populateLiveList(getContext());

    /**
     * URL of the channel last given to playChannel; compared with a clicked item to choose
     * fullscreen or switch, and with each guide result to drop stale answers.
     */
    private String mUrlActualStream = null;
    private MainActivityListener mMainActivityListener;

    private App authApp;
    /**
     * Context captured in onAttach, used when getContext() returns null in bindList and in the
     * check inside populateLiveList's main-thread post.
     */
    private Context mSafeContext;

    private TextView mListTitle;
    private TextView mListHint;

    private ImageView mPreviewLoading;
    private TextView mPreviewLoadingText;

    private View mMiniLabel;
    private ImageView mMiniLogo;
    private TextView mMiniName;
    private TextView mMiniEpg;

    public LiveFragment() {
    }

    /**
     * Sets up the model bound to this fragment and stores the host's collaborators. With the
     * no-arg constructor these stay null: onCreateView later fills in the model and PlayerIptv,
     * but mMainActivityListener stays null, so the up key cannot hand focus back to the menu.
     */
    public LiveFragment(PlayerIptv playerIptv, MainActivityListener mainActivityListener) {
        this();
        mModel = new LiveFragmentModel(this);
        mPlayerIptv = playerIptv;
        mMainActivityListener = mainActivityListener;
    }

    public static LiveFragment newInstance(PlayerIptv playerIptv, MainActivityListener mainActivityListener) {
        return new LiveFragment(playerIptv, mainActivityListener);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so work posted after the view is gone can still reach a context.
        mSafeContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_live, container, false);

        // Covers the no-arg constructor path, where no model was created yet.
        if (mModel == null) {
            mModel = new LiveFragmentModel(this);
        }

        mBinding.setModel(mModel);

        if (getContext() != null) {
            // PreferenceHelper is initialised here because populateLiveList, mapStreamsToModels
            // and playChannel read panel address and login from it.
            PreferenceHelper.init(getContext().getApplicationContext());
        }

        // Prefers the hosting activity's Application when it is an App, otherwise falls back to
        // App.getInstance(); either one may supply the cached JSON.
        if (getActivity() != null && getActivity().getApplication() instanceof App) {
            authApp = (App) getActivity().getApplication();
        } else {
            authApp = App.getInstance();
        }

        if (mPlayerIptv == null && getContext() != null) {
            mPlayerIptv = new PlayerIptv(getContext().getApplicationContext());
        }

        View root = mBinding.getRoot();

        // Views do mini-player; podem não existir em todos os layouts.
        mMiniLogo = root.findViewById(R.id.textView3);
        mMiniName = root.findViewById(R.id.textView5);
        mMiniEpg = root.findViewById(R.id.textView5_epg);
        mMiniLabel = root.findViewById(R.id.player_label);

        mListTitle = root.findViewById(R.id.txtListTitle);
        mListHint = root.findViewById(R.id.txtListHint);

        mPreviewLoading = root.findViewById(R.id.preview_loading_image);
        mPreviewLoadingText = root.findViewById(R.id.preview_loading_text);

        // Reports which optional mini-player views this layout variant provides; the update
        // methods skip any that are null.
        Log.d(TAG, "findViewById: label=" + (mMiniLabel != null)
                + " logo=" + (mMiniLogo != null)
                + " name=" + (mMiniName != null)
                + " epg=" + (mMiniEpg != null));

        // The player must exist, or be re-pointed at this new PlayerView, before
        // checkPlayerMustBeReseted, which may release it, rebuild it and replay the saved channel.
        ensureLocalExoplayer(mBinding.player);
        checkPlayerMustBeReseted();

        // Loading is asynchronous: this returns at once and the list appears when setModels runs
        // on the main thread.
        populateLiveList(getContext());

        return root;
    }

    /**
     * Maps playback states to the loading overlay: buffering shows "loading", ready or ended hides
     * it, and an error keeps it visible with "no signal" text. Idle leaves the overlay as it was.
     */
    private void setupPreviewPlayerEvents() {
        if (mPlayer == null) return;

        mPlayer.setEventListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_BUFFERING) {
                    setPreviewLoading(true, "Carregando canal...");
                } else if (playbackState == Player.STATE_READY) {
                    setPreviewLoading(false, null);
                } else if (playbackState == Player.STATE_ENDED) {
                    setPreviewLoading(false, null);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e(TAG, "Preview player error", error);
                setPreviewLoading(true, "Canal sem sinal...");
            }
        });
    }

    /**
     * Posts to the UI thread so callers need not be on it, and does nothing once the fragment has
     * no activity. Each show re-assigns the dots drawable and starts its animation again; a hide
     * stops the animation and hides both views.
     */
    private void setPreviewLoading(final boolean visible, final String text) {
        if (getActivity() == null) return;

        getActivity().runOnUiThread(() -> {
            try {
                if (mPreviewLoading != null) {
                    if (visible) {
                        mPreviewLoading.setVisibility(View.VISIBLE);
                        mPreviewLoading.setImageResource(R.drawable.load_dots_anim);

                        if (mPreviewLoading.getDrawable() instanceof AnimationDrawable) {
                            ((AnimationDrawable) mPreviewLoading.getDrawable()).start();
                        }
                    } else {
                        if (mPreviewLoading.getDrawable() instanceof AnimationDrawable) {
                            ((AnimationDrawable) mPreviewLoading.getDrawable()).stop();
                        }

                        mPreviewLoading.setVisibility(View.GONE);
                    }
                }

                if (mPreviewLoadingText != null) {
                    // Blank or null text keeps the previous message, so a hide with null leaves
                    // the last text for the next show.
                    if (text != null && !text.trim().isEmpty()) {
                        mPreviewLoadingText.setText(text);
                    }

                    mPreviewLoadingText.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            } catch (Exception e) {
                Log.e(TAG, "setPreviewLoading erro", e);
            }
        });
    }

    /**
     * First call builds the player on the application context; later calls (a new view after
     * onCreateView) re-point the same player at the new PlayerView. Controls are turned off and
     * the listener installed both times. Without a context nothing happens and mPlayer may stay
     * null, which playChannel checks.
     */
    private void ensureLocalExoplayer(PlayerView playerView) {
        if (getContext() == null) {
            return;
        }

        if (mPlayer == null) {
            mPlayer = new PlayerIptvExoplayer(getContext().getApplicationContext(), playerView, null);
            mPlayer.useControls(false);
            setupPreviewPlayerEvents();
        } else {
            mPlayer.switchView(playerView, playerView);
            mPlayer.useControls(false);
            setupPreviewPlayerEvents();
        }
    }

    /**
     * Runs only when the shared "START_STREAM" flag is true: releases the current player, clears
     * the flag before rebuilding so the reset happens once per flag, then builds a new player and
     * replays the saved channel.
     */
    private void checkPlayerMustBeReseted() {
        if (getContext() == null) return;

        SharedPreferences prefs = PlayerIptv.getSharedPreferences(getContext());
        boolean startStream = prefs.getBoolean("START_STREAM", false);

        if (startStream) {
            try {
                if (mPlayer != null) {
                    // Release errors are ignored so the reset goes on with a fresh player.
                    mPlayer.releasePlayer();
                    mPlayer = null;
                }
            } catch (Exception ignored) {
            }

            SharedPreferences.Editor editor = PlayerIptv.getSharedPreferenceEditor(getContext());
            editor.putBoolean("START_STREAM", false);
            editor.apply();

            // Uses mBinding.player, so this path needs an inflated binding; onStart and onResume
            // call it only when a player already exists.
            ensureLocalExoplayer(mBinding.player);
            setupPlayer();
        }
    }

    /**
     * A worker thread reads the stream JSON (App cache, then the "live_json" preference), parses
     * it, maps it to models and posts setModels to the main thread. Missing JSON or an empty parse
     * just returns, leaving the current list unchanged. The context argument is used only for the
     * API-address fallback in mapStreamsToModels.
     */
    public void populateLiveList(Context context) {
        Log.d(TAG, "populateLiveList: Iniciando...");

        retriesPopulateHandler.removeCallbacks(retriesPopulateRunnable);

        new Thread(() -> {
            try {
                String liveJson = null;

                if (authApp != null) {
                    liveJson = authApp.getLiveJson();
                }

                if (liveJson == null || liveJson.trim().isEmpty()) {
                    liveJson = PreferenceHelper.getString("live_json", null);
                }

                if (liveJson == null || liveJson.trim().isEmpty()) {
                    Log.e(TAG, "populateLiveList: JSON Vazio.");
                    return;
                }

                List<Stream> streams = parseStreamsFromJson(liveJson);

                if (streams == null || streams.isEmpty()) {
                    return;
                }

                Log.d(TAG, "populateLiveList: " + streams.size() + " canais encontrados.");

                final List<ItemMainLiveListModel> models = mapStreamsToModels(context, streams);

                new Handler(Looper.getMainLooper()).post(() -> {
                    // Skips binding only when the fragment is not added and no context was ever
                    // attached.
                    if (!isAdded() && mSafeContext == null) return;
                    setModels(models);
                });

            } catch (Exception e) {
                Log.e(TAG, "populateLiveList: erro", e);
            }
        }).start();
    }

    /**
     * Any Gson error yields an empty list, which populateLiveList treats like having no data; the
     * anonymous TypeToken subclass keeps the List<Stream> element type for Gson.
     */
    private List<Stream> parseStreamsFromJson(String json) {
        try {
            Type listType = new TypeToken<List<Stream>>() {}.getType();
            return new Gson().fromJson(json, listType);
        } catch (Exception e) {
            Log.e(TAG, "parseStreamsFromJson: erro", e);
            return new ArrayList<>();
        }
    }

    private List<ItemMainLiveListModel> mapStreamsToModels(Context context, List<Stream> streams) {
        List<ItemMainLiveListModel> result = new ArrayList<>();

        if (streams == null) return result;

        String dns = PreferenceHelper.getString("panel_dns", "");
        String user = PreferenceHelper.getSavedUser();
        String pass = PreferenceHelper.getSavedPass();

        // Falls back to PlayerIptv's API address; with neither, the empty result reaches setModels
        // and an empty category list is shown.
        if (dns == null || dns.isEmpty()) {
            Log.e(TAG, "ERRO: DNS vazio no PreferenceHelper. Stream falhará.");

            if (context != null) {
                String apiUrl = PlayerIptv.getApiUrl(context);

                if (apiUrl != null && !apiUrl.isEmpty()) {
                    dns = apiUrl;
                }
            }

            if (dns == null || dns.isEmpty()) {
                return result;
            }
        }

        if (dns.endsWith("/")) {
            dns = dns.substring(0, dns.length() - 1);
        }

        if (!dns.startsWith("http")) {
            dns = "http://" + dns;
        }

        Map<String, String> categoryNames = loadLiveCategoryNames();

        int position = 1;

        for (Stream stream : streams) {
            // Streams without a name are dropped before the adult-term check, which needs the
            // name.
            if (stream == null || stream.getName() == null) continue;

            // Ignora canais com termos adultos.
            if (ParentalUtils.hasAdultTerms(stream.getName())) continue;

            int streamId = stream.getStreamId();
            String fullUrl = dns + "/live/" + user + "/" + pass + "/" + streamId + ".ts";

            // A category id missing from the map (unknown, or dropped for adult terms in
            // loadLiveCategoryNames) gives no name, so the channel lands in "Outros".
            String categoryName = categoryNames.get(stream.getCategoryId());

            if (categoryName == null || categoryName.trim().isEmpty()) {
                categoryName = "Outros";
            }

            // Every model starts with the placeholder "no guide" text; playChannel fetches the
            // real guide only for the channel being played.
            result.add(new ItemMainLiveListModel(
                    streamId,
                    position++,
                    stream.getStreamIcon(),
                    stream.getName(),
                    "Sem guia de programação",
                    fullUrl,
                    stream.getEpgChannelId(),
                    categoryName
            ));
        }

        return result;
    }

    /**
     * Reads the category JSON the same two ways as the streams ("cat_live_json" in preferences)
     * and returns id to name. An exception partway through returns whatever entries were added
     * before it.
     */
    private Map<String, String> loadLiveCategoryNames() {
        Map<String, String> map = new HashMap<>();

        try {
            String catJson = null;

            if (authApp != null) {
                catJson = authApp.getCatLiveJson();
            }

            if (catJson == null || catJson.trim().isEmpty()) {
                catJson = PreferenceHelper.getString("cat_live_json", null);
            }

            if (catJson == null || catJson.trim().isEmpty()) {
                return map;
            }

            Type listType = new TypeToken<List<Category>>() {}.getType();
            List<Category> categories = new Gson().fromJson(catJson, listType);

            if (categories == null) return map;

            for (Category category : categories) {
                if (category == null || category.getCategoryId() == null || category.getCategoryName() == null) continue;

                // Adult-named categories are left out, so their channels fall back to "Outros"
                // unless the channel name itself is filtered.
                if (ParentalUtils.hasAdultTerms(category.getCategoryName())) continue;
                map.put(category.getCategoryId(), category.getCategoryName());
            }
        } catch (Exception e) {
            Log.e(TAG, "loadLiveCategoryNames: erro", e);
        }

        return map;
    }

    /**
     * Rebuilds all three collections from scratch on each call. Category rows get id = -position,
     * the category name as their name and a count subtitle. Example: two "Esportes" channels and
     * one "abertos" sort to "abertos" (-1, "1 canal") then "Esportes" (-2, "2 canais").
     */
    private void buildCategoryItems(List<ItemMainLiveListModel> channels) {
        mAllChannels.clear();
        mCategoryItems.clear();
        mChannelsByCategory.clear();

        if (channels != null) {
            mAllChannels.addAll(channels);
        }

        for (ItemMainLiveListModel channel : mAllChannels) {
            String categoryName = channel.getCategoryName();

            // Checked again because models passed to setModels from elsewhere may lack a category
            // name.
            if (categoryName == null || categoryName.trim().isEmpty()) {
                categoryName = "Outros";
            }

            List<ItemMainLiveListModel> categoryChannels = mChannelsByCategory.get(categoryName);

            if (categoryChannels == null) {
                categoryChannels = new ArrayList<>();
                mChannelsByCategory.put(categoryName, categoryChannels);
            }

            categoryChannels.add(channel);
        }

        List<String> categoryNames = new ArrayList<>(mChannelsByCategory.keySet());
        Collections.sort(categoryNames, String.CASE_INSENSITIVE_ORDER);

        int position = 1;

        for (String categoryName : categoryNames) {
            List<ItemMainLiveListModel> channelsInCategory = mChannelsByCategory.get(categoryName);
            int total = channelsInCategory != null ? channelsInCategory.size() : 0;

            ItemMainLiveListModel categoryItem = new ItemMainLiveListModel(
                    -position,
                    position,
                    "",
                    categoryName,
                    total + (total == 1 ? " canal" : " canais"),
                    "",
                    "",
                    categoryName
            );

            mCategoryItems.add(categoryItem);
            position++;
        }
    }

    /**
     * Clears the current category so the header shows the categories title.
     */
    private void showCategories() {
        mShowingCategories = true;
        mCurrentCategoryName = null;
        bindList(mCategoryItems);
        updateListHeader();
    }

    /**
     * Looks up by the clicked row's name, which equals the map key; an unknown name binds an empty
     * list.
     */
    private void showChannelsFromCategory(String categoryName) {
        List<ItemMainLiveListModel> items = mChannelsByCategory.get(categoryName);

        if (items == null) {
            items = new ArrayList<>();
        }

        mShowingCategories = false;
        mCurrentCategoryName = categoryName;
        bindList(items);
        updateListHeader();
    }

    /**
     * mChannels is replaced before the context check, so clicks index the new list even if the
     * grid is not rebound. A new adapter is built on each call, with one column, the first row
     * selected and focus on the grid.
     */
    private void bindList(List<ItemMainLiveListModel> items) {
        mChannels = items;

        Log.d(TAG, "bindList: Exibindo " + (items != null ? items.size() : 0));

        Context c = getContext() != null ? getContext() : mSafeContext;

        if (c == null) return;

        MainLiveListAdapter adapter = new MainLiveListAdapter(mChannels, mPlayerIptv);
        adapter.setListener(this);

        if (mBinding != null && mBinding.listChannels != null) {
            mBinding.listChannels.setNumColumns(1);
            mBinding.listChannels.setAdapter(adapter);
            mBinding.listChannels.setSelectedPosition(0);
            mBinding.listChannels.requestFocus();
        }
    }

    /**
     * Title and hint follow mShowingCategories; a channel view with no category name falls back to
     * the channel_list string resource.
     */
    private void updateListHeader() {
        if (mListTitle != null) {
            String title;

            if (mShowingCategories) {
                title = "Categorias de Canais";
            } else {
                title = mCurrentCategoryName != null ? mCurrentCategoryName : getString(R.string.channel_list);
            }

            mListTitle.setText(title);
        }

        if (mListHint != null) {
            if (mShowingCategories) {
                mListHint.setText("Use ↑ ↓ para navegar • OK para entrar");
            } else {
                mListHint.setText("OK para abrir canal • Voltar para categorias");
            }
        }
    }

    /**
     * Every reload goes back to the category view and then replays the saved channel, if any.
     */
    public void setModels(List<ItemMainLiveListModel> models) {
        buildCategoryItems(models);
        showCategories();
        setupPlayer();
    }

    /**
     * Replays the channel saved under "channelActual" by channelClicked; read errors are ignored
     * and nothing plays.
     */
    private void setupPlayer() {
        if (getContext() == null) return;

        try {
            ItemMainLiveListModel model = (ItemMainLiveListModel) PlayerIptv.getObjectSharedPreferences(
                    getContext(),
                    ItemMainLiveListModel.class,
                    "channelActual"
            );

            if (model != null) {
                playChannel(model);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * In category mode a click opens that category. In channel mode, clicking the channel already
     * playing (same URL) opens fullscreen; any other channel is saved as "channelActual" and
     * played.
     */
    @Override
    public void channelClicked(int channelPosition) {
        if (mChannels == null) return;
        if (channelPosition < 0 || channelPosition >= mChannels.size()) return;

        ItemMainLiveListModel clickedItem = mChannels.get(channelPosition);

        if (mShowingCategories) {
            showChannelsFromCategory(clickedItem.getName());
            return;
        }

        if (mUrlActualStream != null && mUrlActualStream.equals(clickedItem.getStreamUrl())) {
            changePlayerFullscreen();
        } else {
            if (getContext() != null) {
                PlayerIptv.saveObjectSharedPreferences(
                        getContext(),
                        "channelActual",
                        clickedItem,
                        new TypeToken<ItemMainLiveListModel>() {}.getType()
                );
            }

            playChannel(clickedItem);
        }
    }

    /**
     * mUrlActualStream is set before the guide thread starts, so its result can be checked against
     * the channel showing when it arrives. The mini-player update is posted, so it runs after this
     * method returns.
     */
    private void playChannel(ItemMainLiveListModel model) {
        if (mPlayer == null) {
            ensureLocalExoplayer(mBinding.player);

            if (mPlayer == null) {
                return;
            }
        }

        if (mPlayerIptv != null) {
            mPlayerIptv.changeChannel();
        }

        mModel.restartChannelDataMiniPlayer();
        mUrlActualStream = model.getStreamUrl();

        Log.d(TAG, "playChannel: " + model.getName() + " | icon=" + model.getIconUrl());

        setPreviewLoading(true, "Carregando canal...");

        // Atualiza o mini-player diretamente no UI thread.
        new Handler(Looper.getMainLooper()).post(() -> updateMiniPlayerUi(model));

        mPlayer.play(mUrlActualStream);
        mModel.setChannelActualName(model.getName());

        // This formatter is used only on the guide worker thread below.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        mModel.setActualProgramme("Carregando...");

        // The guide is fetched off the main thread. The address comes from "panel_dns" or the API
        // URL, is normalised, and login falls back from PreferenceHelper to PlayerIptv.
        new Thread(() -> {
            try {
                String rawDns = PreferenceHelper.getString("panel_dns", "");
                rawDns = (rawDns != null ? rawDns : "").trim();

                if (rawDns.isEmpty() && getContext() != null) {
                    rawDns = PlayerIptv.getApiUrl(getContext());
                }

                if (rawDns != null && rawDns.endsWith("/")) {
                    rawDns = rawDns.substring(0, rawDns.length() - 1);
                }

                if (rawDns != null && !rawDns.startsWith("http://") && !rawDns.startsWith("https://")) {
                    rawDns = "http://" + rawDns;
                }

                String user = PreferenceHelper.getSavedUser();
                String pass = PreferenceHelper.getSavedPass();

                if ((user == null || user.isEmpty()) && getContext() != null) {
                    user = PlayerIptv.getUsername(getContext());
                }

                if ((pass == null || pass.isEmpty()) && getContext() != null) {
                    pass = PlayerIptv.getPassword(getContext());
                }

                EpgFallbackHelper.EpgResult result = EpgFallbackHelper.fetch(
                        rawDns,
                        user,
                        pass,
                        model.getStreamId(),
                        model.getName(),
                        model.getEpgId()
                );

                String nowText;

                // Example: title "Jornal" from 20:00 to 21:00 gives "Jornal (20:00-21:00)";
                // without both times only the title is shown.
                if (result != null
                        && result.current != null
                        && result.current.title != null
                        && !result.current.title.trim().isEmpty()) {
                    nowText = result.current.title;

                    if (result.current.start != null && result.current.end != null) {
                        nowText = String.format(
                                Locale.getDefault(),
                                "%s (%s-%s)",
                                result.current.title,
                                sdf.format(result.current.start),
                                sdf.format(result.current.end)
                        );
                    }
                } else {
                    nowText = "Sem guia de programação";
                }

                String epgPlayerText = buildMiniPlayerEpg(result, sdf);

                String finalNowText = nowText;

                new Handler(Looper.getMainLooper()).post(() -> {
                    // Drops the result if another channel was played meanwhile, so a slow answer
                    // cannot overwrite the newer channel's guide.
                    if (!model.getStreamUrl().equals(mUrlActualStream)) return;
                    mModel.setActualProgramme(finalNowText);
                    updateMiniPlayerEpg(epgPlayerText);
                });

            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!model.getStreamUrl().equals(mUrlActualStream)) return;
                    mModel.setActualProgramme("Sem guia de programação");
                    updateMiniPlayerEpg("Sem guia de programação");
                });
            }
        }).start();

        // Matches by name within mChannels; in category view these are category names, so a
        // channel usually finds no row there.
        setChannelListPosition(model.getName());

        // Category rows have negative ids, and only positive ids are reported; the watched call
        // runs on the computation scheduler and its result is ignored.
        if (mPlayerIptv != null && model.getStreamId() > 0) {
            mPlayerIptv.streamWatched(model.getStreamId())
                    .subscribeOn(Schedulers.computation())
                    .subscribe();
        }
    }

    /**
     * Each optional view is updated only if the layout has it. The guide line uses the model's
     * current programme or a loading placeholder. The logo shows the default icon when there is no
     * URL, otherwise Picasso loads it with the same icon as placeholder and on error.
     */
    private void updateMiniPlayerUi(ItemMainLiveListModel model) {
        if (model == null) return;

        try {
            if (mMiniLabel != null) {
                mMiniLabel.setVisibility(View.VISIBLE);
                mMiniLabel.setAlpha(1f);
                mMiniLabel.bringToFront();
            }

            if (mMiniName != null) {
                mMiniName.setVisibility(View.VISIBLE);
                mMiniName.setAlpha(1f);

                String channelName = model.getName() != null ? model.getName() : "";

                mMiniName.setText(channelName);
                // The name line is left unselected, while updateMiniPlayerEpg selects the guide
                // line.
                mMiniName.setSelected(false);
            } else {
                Log.e(TAG, "updateMiniPlayerUi: textView5 NÃO existe no layout carregado (variante).");
            }

            String epgText = model.getActualProgramme();

            if (epgText == null || epgText.trim().isEmpty()) {
                epgText = "Carregando programação...";
            }

            updateMiniPlayerEpg(epgText);

            if (mMiniLogo != null) {
                mMiniLogo.setVisibility(View.VISIBLE);
                mMiniLogo.setAlpha(1f);

                String iconUrl = model.getIconUrl();

                if (iconUrl == null || iconUrl.trim().isEmpty()) {
                    mMiniLogo.setImageResource(R.drawable.live_channel_default_icon);
                    return;
                }

                Picasso.get()
                        .load(iconUrl)
                        .placeholder(R.drawable.live_channel_default_icon)
                        .error(R.drawable.live_channel_default_icon)
                        .into(mMiniLogo);
            } else {
                Log.e(TAG, "updateMiniPlayerUi: textView3 NÃO existe no layout carregado (variante).");
            }
        } catch (Exception e) {
            Log.e(TAG, "updateMiniPlayerUi erro", e);
        }
    }

    /**
     * Blank text becomes the "no guide" message, so the guide line is never shown empty.
     */
    private void updateMiniPlayerEpg(String text) {
        try {
            if (mMiniEpg == null) return;

            String safeText = text;

            if (safeText == null || safeText.trim().isEmpty()) {
                safeText = "Sem guia de programação";
            }

            mMiniEpg.setVisibility(View.VISIBLE);
            mMiniEpg.setAlpha(1f);
            mMiniEpg.setText(safeText.trim());
            mMiniEpg.setSelected(true);
        } catch (Exception e) {
            Log.e(TAG, "updateMiniPlayerEpg erro", e);
        }
    }

    /**
     * Example: now "Jornal" 20:00-21:00 and next "Filme" 21:00-23:00 give "Agora: Jornal
     * (20:00-21:00)  •  Depois: Filme (21:00-23:00)". Times appear only when both ends are known,
     * and the next part only when it has a title.
     */
    private String buildMiniPlayerEpg(EpgFallbackHelper.EpgResult epgResult, SimpleDateFormat sdf) {
        if (epgResult == null
                || epgResult.current == null
                || epgResult.current.title == null
                || epgResult.current.title.trim().isEmpty()) {
            return "Sem guia de programação";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("Agora: ").append(epgResult.current.title.trim());

        if (epgResult.current.start != null && epgResult.current.end != null) {
            builder.append(" (")
                    .append(sdf.format(epgResult.current.start))
                    .append("-")
                    .append(sdf.format(epgResult.current.end))
                    .append(")");
        }

        if (epgResult.next != null
                && epgResult.next.title != null
                && !epgResult.next.title.trim().isEmpty()) {

            builder.append("  •  Depois: ").append(epgResult.next.title.trim());

            if (epgResult.next.start != null && epgResult.next.end != null) {
                builder.append(" (")
                        .append(sdf.format(epgResult.next.start))
                        .append("-")
                        .append(sdf.format(epgResult.next.end))
                        .append(")");
            }
        }

        return builder.toString();
    }

    // Garante que o foco inicial fique na lista de categorias.
    public void focusCategoryListOnStart() {
        if (mBinding == null || mBinding.listChannels == null) return;

        // After the 250 ms delay it checks the state again and acts only if the fragment is still
        // added and the category view is still shown.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                if (!isAdded() || !mShowingCategories) return;
                if (mBinding == null || mBinding.listChannels == null) return;

                mBinding.listChannels.requestFocus();
                mBinding.listChannels.setSelectedPosition(0);
            } catch (Exception ignored) {
            }
        }, 250);
    }

    /**
     * The first row whose name matches is selected and its index saved as "channelActualPosition";
     * with duplicate names the later ones are never chosen.
     */
    private void setChannelListPosition(final String channelName) {
        if (mChannels == null || mChannels.isEmpty()) return;

        for (int i = 0; i < mChannels.size(); i++) {
            if (mChannels.get(i).getName().equals(channelName)) {
                if (mBinding != null && mBinding.listChannels != null) {
                    mBinding.listChannels.setSelectedPosition(i);
                }

                if (getContext() != null) {
                    SharedPreferences.Editor editor = PlayerIptv.getSharedPreferenceEditor(getContext());
                    editor.putInt("channelActualPosition", i);
                    editor.apply();
                }

                break;
            }
        }
    }

    private void changePlayerFullscreen() {
        if (getContext() != null) {
            // Set before startActivity so the onPause that follows sees it and keeps the player
            // running.
            isFullscreenRequested = true;
            startActivity(new Intent(getContext(), LiveFullscreenActivity.class));
        }
    }

    @Override
    public void openFullscreenLivePlayer() {
        changePlayerFullscreen();
    }

    @Override
    public void onDestroyView() {
        // Hides the overlay and stops its animation before the views go away.
        setPreviewLoading(false, null);
        super.onDestroyView();
    }

    /**
     * Only ACTION_DOWN events are handled, and true means the key was consumed. Back in channel
     * view returns to the categories; back in category view returns false so the host handles it.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        // Botão voltar:
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (!mShowingCategories) {
                showCategories();
                return true;
            }

            return false;
        }

        // Seta para cima:
        // Se estiver no topo da lista de categorias ou no mini-player, devolve o foco ao menu.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            boolean onPlayer = mBinding != null && mBinding.miniPlayer != null && mBinding.miniPlayer.hasFocus();
            boolean onList = mBinding != null && mBinding.listChannels != null && mBinding.listChannels.hasFocus();

            // Up goes to the menu when the mini-player has focus, or when the category list has
            // focus on its first row. It returns true even without a host listener, so the key is
            // consumed either way.
            if (onPlayer || (onList && mShowingCategories && mBinding.listChannels.getSelectedPosition() <= 0)) {
                if (mMainActivityListener != null) {
                    mMainActivityListener.focusBackToMenu();
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs the reset check only for an existing player, since the rebuild needs a current
        // binding.
        if (mPlayer != null) {
            checkPlayerMustBeReseted();
        }

        if (getContext() != null) {
            try {
                final ItemMainLiveListModel model = (ItemMainLiveListModel) PlayerIptv.getObjectSharedPreferences(
                        getContext(),
                        ItemMainLiveListModel.class,
                        "channelActual"
                );

                // Shows the saved channel's label again and reselects it by name in whichever list
                // is bound.
                if (model != null) {
                    new Handler(Looper.getMainLooper()).post(() -> updateMiniPlayerUi(model));
                    setChannelListPosition(model.getName());
                }
            } catch (Exception ignored) {
            }
        }

        updateListHeader();
        // Cleared here so that a later pause once more drives the player's lifecycle.
        isFullscreenRequested = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mPlayer != null) {
            checkPlayerMustBeReseted();

            // Passes the player a fixed lifecycle code only when it is not already playing.
            if (!mPlayer.isPlaying()) {
                mPlayer.lifeCycle(256);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Skipped while fullscreen was requested, so playback carries on into the fullscreen
        // activity.
        if (!isFullscreenRequested) {
            try {
                if (mPlayer != null) {
                    mPlayer.lifeCycle(258);
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases and drops the player only when fullscreen was not requested; otherwise the
        // player is left as it is.
        if (!isFullscreenRequested) {
            try {
                if (mPlayer != null) {
                    mPlayer.lifeCycle(260);
                    mPlayer.releasePlayer();
                    mPlayer = null;
                }
            } catch (Exception ignored) {
            }
        }
    }
}
