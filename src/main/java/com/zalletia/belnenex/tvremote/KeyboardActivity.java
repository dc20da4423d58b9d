package com.zalletia.belnenex.tvremote;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.EditText;

import com.belnenex.sharp.R;
import com.zalletia.belnenex.ContextApp;

/**
 * Sends what is typed to the receiver as key events: each removed character as a delete key, each
 * new one as the keys that type it.
 */
public class KeyboardActivity extends Activity {
    /**
     * The open keyboard, or null; the receiver closes it through this.
     */
    public static KeyboardActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyboard_remote);
        instance = this;
        final RemoteSession remote = new RemoteSession((ContextApp) getApplication());
        final KeyCharacterMap keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        EditText input = findViewById(R.id.keyboard_input);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                for (int i = 0; i < before; i++) {
                    remote.sendKey(KeyEvent.KEYCODE_DEL);
                }
                KeyEvent[] events = keys.getEvents(s.subSequence(start, start + count).toString().toCharArray());
                // null when a character has no key on the virtual keyboard
                if (events != null) {
                    for (KeyEvent event : events) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            remote.sendKey(event.getKeyCode());
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
