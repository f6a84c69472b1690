package com.bravonor.anickd.lib;

import android.view.KeyEvent;

/**
 * The terminal's keys: P1..P4 on consecutive key codes (screens test the range P1..P4), ENT the
 * Enter key.
 */
public enum KeyMapping {
    P1(KeyEvent.KEYCODE_F1),
    P2(KeyEvent.KEYCODE_F2),
    P3(KeyEvent.KEYCODE_F3),
    P4(KeyEvent.KEYCODE_F4),
    ENT(KeyEvent.KEYCODE_ENTER);

    private final int id;

    KeyMapping(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static KeyMapping fromId(int id) {
        for (KeyMapping key : values()) {
            if (key.id == id) {
                return key;
            }
        }
        return null;
    }
}
