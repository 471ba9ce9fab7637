/*
 * Hosts the live screen: it stores the panel address and credentials given as extras, puts a
 * LiveFragment in fragment_container, and lets that fragment see every key before normal dispatch.
 */
package br.com.fenvitia.jshtv.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;

import br.com.fenvitia.jshtv.R;
import br.com.fenvitia.jshtv.auth.PreferenceHelper;
import br.com.fenvitia.jshtv.fragments.LiveFragment;
import br.com.fenvitia.jshtv.interfaces.MainActivityListener;
import p001a.p002b.iptvplayerbase.PlayerIptv;

// Substitui a tela de login: painel, usuário e senha chegam pelos extras da intent.
public class MainActivity extends FragmentActivity implements MainActivityListener {

    private LiveFragment mLiveFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();

        for (String key : new String[]{"panel_dns", "username", "password"}) {
            // Only extras that are present are written, so a missing one keeps the value saved by
            // an earlier start.
            if (intent.hasExtra(key)) {
                PreferenceHelper.putString(key, intent.getStringExtra(key));
            }
        }

        mLiveFragment = LiveFragment.newInstance(new PlayerIptv(getApplicationContext()), this);
        // commitNow runs the transaction before returning, so the fragment is attached when it is
        // asked to focus its list.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mLiveFragment).commitNow();
        mLiveFragment.focusCategoryListOnStart();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys that the fragment consumes never reach focus search or Back handling.
        return mLiveFragment.keyPressed(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void focusBackToMenu() {
        findViewById(R.id.menu_live).requestFocus();
    }
}
