/*
 * Switches the window between immersive full-screen and normal system UI, following a boolean
 * shared preference that is read again on every check. The mode is applied again on resume, when
 * the window regains focus, whenever the system UI visibility flags change, and when that
 * preference key changes. In full-screen mode the optional check_ins_container view is padded down
 * by the top system inset, and resume clears that padding otherwise. Subclasses that return true
 * from handlesSoftKeyboardInput get a SoftInputAssist, driven from resume, pause and destroy.
 */
package com.elrinix.checkins;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Class that all Activities that should be immersive or full screen aware
 * can override to handle full screen or just to not show title bar
 *
 *
 */
public abstract class ImmersiveActivity extends PrintingPermissionsAwareActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        FullScreenInfoProvider {

    /**
     * Looked up in onPostCreate, after subclasses have set their content view; stays null for
     * layouts without check_ins_container, and every use checks for that.
     */
    private View container;
    /**
     * Created only when handlesSoftKeyboardInput() is true; the lifecycle methods ask that method
     * again instead of checking for null, so it must give the same answer for the whole life of
     * the activity.
     */
    private SoftInputAssist softInputAssist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies the preferred mode again each time the visibility flags change, so anything that
        // clears them is undone.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setupScreenMode();
            }

        });

        if (handlesSoftKeyboardInput()) {
            softInputAssist = new SoftInputAssist(this);
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        container = findViewById(R.id.check_ins_container);
        if (container != null) {
            ViewCompat.setOnApplyWindowInsetsListener(container, new OnApplyWindowInsetsListener() {

                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat windowInsetsCompat) {
                    // Only full-screen mode pushes content below the status bar area; the insets
                    // are consumed either way, so child views do not apply them a second time.
                    if (isFullScreenMode()) {
                        v.setPadding(0, windowInsetsCompat.getSystemWindowInsetTop(), 0, 0);
                    }
                    return windowInsetsCompat.consumeSystemWindowInsets();
                }

            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupScreenMode();
        if (handlesSoftKeyboardInput()) {
            softInputAssist.onResume(this);
        }
        // The inset listener only ever sets padding, so leaving full-screen mode needs this reset.
        if (container != null && !isFullScreenMode()) {
            container.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (handlesSoftKeyboardInput()) {
            softInputAssist.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        if (handlesSoftKeyboardInput()) {
            softInputAssist.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Nothing is done on losing focus; the mode is applied again when focus returns from
        // another window.
        if (hasFocus) {
            setupScreenMode();
        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // TextUtils.equals accepts a null key, so null and other keys are ignored.
        if (TextUtils.equals(key, getString(R.string.full_screen_mode_preference_key))) {
            setupScreenMode();
        }
    }

    @Override
    public boolean isFullScreenMode() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean(getString(R.string.full_screen_mode_preference_key), getResources().getBoolean(R.bool.full_screen_mode_preference_default_value));
    }

    private void setupScreenMode() {
        if (isFullScreenMode()) {
            startImmersiveMode();
        } else {
            startNonImmersiveMode();
        }
    }

    private void startImmersiveMode() {
        // IMMERSIVE_STICKY hides the status and navigation bars until the user swipes; the bars
        // then reappear only briefly. The LAYOUT flags keep content sized as if the bars were
        // hidden, so it does not jump.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void startNonImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_VISIBLE
        );
    }

    /**
     * Subclasses return true to get soft-keyboard resizing; onCreate, onResume, onPause and
     * onDestroy all read this.
     */
    protected boolean handlesSoftKeyboardInput() {
        return false;
    }
}
