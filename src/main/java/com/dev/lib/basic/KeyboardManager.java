/*
 * Detects the soft keyboard appearing and disappearing in one Activity at a time by watching
 * layout passes of the first child of its content view. Callers get the shared instance for an
 * activity, optionally set a Callback, then call attachKeyboardListeners. Each layout pass
 * compares the root view's height with the layout's height and reports either a keyboard height or
 * a hide, both to the callback and as local broadcasts. Static weak references hold the activity
 * and layout so the manager doesn't keep them alive.
 */
package com.dev.lib.basic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;

public class KeyboardManager {

    /**
     * Each of these serves as a broadcast action; the show event also uses its own name as the int
     * extra key that carries the keyboard height.
     */
    public static final String KEYBOARD_WILL_SHOW = "KeyboardWillShow";
    public static final String KEYBOARD_WILL_HIDE = "KeyboardWillHide";

    public static interface Callback {
        void onShowKeyboard(int keyboardHeight);
        void onHideKeyboard();
    }

    /* Singleton */
    private static KeyboardManager s_instance = null;
    private static WeakReference<Activity> s_targetActivity = null;
    private static WeakReference<ViewGroup> s_rootLayout = null;
    /**
     * Held weakly, so the caller must keep its own reference or events stop; it survives
     * getInstance calls because the instance is shared.
     */
    private WeakReference<Callback> m_callback = null;

    private static boolean s_keyboardListenersAttached = false; /* global layout listeners set */

    private KeyboardManager(){ }

    /**
     * Rebinding to a new activity first removes the listener from the previous root layout, then
     * clears the attached flag so attachKeyboardListeners hooks the new layout.
     */
    public static KeyboardManager getInstance(@NonNull Activity activity){
        if(s_instance == null)
            s_instance = new KeyboardManager();
        else if(s_targetActivity != null && s_keyboardListenersAttached){
            if(s_rootLayout.get() != null)
                s_rootLayout.get().getViewTreeObserver().removeOnGlobalLayoutListener(s_instance.m_keyboardLayoutListener);
        }

        s_targetActivity = new WeakReference<>(activity);
        s_keyboardListenersAttached = false;

        return s_instance;
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimension by name; a missing resource leaves the result at 0.
        int resourceId = s_targetActivity.get().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = s_targetActivity.get().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public int getNavigationBarHeight() {
        int result = 0;
        int resourceId = s_targetActivity.get().getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = s_targetActivity.get().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void onShowKeyboard(int keyboardHeight) {
        if (m_callback != null && m_callback.get() != null) {
            m_callback.get().onShowKeyboard(keyboardHeight);
        }
    }

    private void onHideKeyboard() {
        if (m_callback != null && m_callback.get() != null) {
            m_callback.get().onHideKeyboard();
        }
    }

    /**
     * Runs on every layout pass, so a show or hide is reported again each time, not only when the
     * state changes.
     */
    private ViewTreeObserver.OnGlobalLayoutListener m_keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if(s_targetActivity.get() == null) return;

            /* View區塊高度(含preferenceSettingsActionBar) */
            int heightDifference = (s_rootLayout.get().getRootView().getHeight() - s_rootLayout.get().getHeight());

            /* View去除ActionBar(preferenceSettingsActionBar)高度 */
            int heightDiff = s_targetActivity.get().getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop(); //PreferenceActionBar

            LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(s_targetActivity.get());

            // Example: a root of 1920 and a layout of 1100 give 820. With a content top of 210, a
            // status bar of 63 and a navigation bar of 126, 820 - 189 = 631, which exceeds 210, so
            // the keyboard shows with height 820 - 210 = 610.
            if (heightDifference > heightDiff && (heightDifference - (KeyboardManager.this.getStatusBarHeight() + KeyboardManager.this.getNavigationBarHeight())) > heightDiff) {
                int keyboardHeight = heightDifference - heightDiff;
                onShowKeyboard(keyboardHeight);

                Intent intent = new Intent(KEYBOARD_WILL_SHOW);
                intent.putExtra(KEYBOARD_WILL_SHOW, keyboardHeight);
                broadcast.sendBroadcast(intent);
            }
            else{
                onHideKeyboard();

                broadcast.sendBroadcast(new Intent(KEYBOARD_WILL_HIDE));
            }
        }
    };

    public void setListener(Callback callback){
        m_callback = new WeakReference<>(callback);
    }

    public KeyboardManager attachKeyboardListeners(){
        if(!s_keyboardListenersAttached){
            // Takes the first child of the content view, so setContentView must already have run
            // on the target activity.
            s_rootLayout = new WeakReference<>((ViewGroup) ((ViewGroup)s_targetActivity.get().findViewById(android.R.id.content)).getChildAt(0));

            s_rootLayout.get().getViewTreeObserver().addOnGlobalLayoutListener(m_keyboardLayoutListener);
            // The flag makes repeated calls add the listener only once per bound activity.
            s_keyboardListenersAttached = true;
        }

        return s_instance;
    }

    public boolean hidden(){
        InputMethodManager inputManager = (InputMethodManager) s_targetActivity.get().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Returns false when the input method is inactive or when no focused view has a window
        // token.
        if(inputManager.isActive() && (s_targetActivity.get().getCurrentFocus() != null && s_targetActivity.get().getCurrentFocus().getWindowToken() != null)){
            return inputManager.hideSoftInputFromWindow(s_targetActivity.get().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        else return false;
    }

    public void hidden(View view){
        InputMethodManager inputManager = (InputMethodManager)s_targetActivity.get().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Works like hidden() but for a given view, and doesn't report whether anything was
        // hidden.
        if(inputManager.isActive() && (view != null && view.getWindowToken() != null)){
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
