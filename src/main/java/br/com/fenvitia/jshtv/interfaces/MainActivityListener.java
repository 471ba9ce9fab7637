/*
 * Callback implemented by MainActivity, which moves focus to menu_live.
 */
package br.com.fenvitia.jshtv.interfaces;

public interface MainActivityListener {
    void focusBackToMenu();
}
