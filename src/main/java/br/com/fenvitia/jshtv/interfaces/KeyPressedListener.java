/*
 * Single callback that takes a KeyEvent and returns a boolean.
 */
package br.com.fenvitia.jshtv.interfaces;

import android.view.KeyEvent;

public interface KeyPressedListener {
    boolean keyPressed(KeyEvent event);
}
