package com.amazon.device.bluetoothdfu.ui.fragments;

import android.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import com.amazon.device.bluetoothdfulib.dfu.ProgressLogger;

/**
 * This is the base class for all the Fragments in this component.
 */
public class Page extends Fragment {

    /**
     * Must be set before finish() is called, because finish() uses it without a null check.
     */
    private OnPageFinishListener mOnPageFinishListener;

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public void setOnPageFinishListener(OnPageFinishListener listener) {
        mOnPageFinishListener = listener;
    }

    public void finish(ProgressLogger.UpdateResult result) {
        mOnPageFinishListener.onPageFinished(result);
    }

    public interface OnPageFinishListener {
        void onPageFinished(ProgressLogger.UpdateResult result);
    }

    /**
     * Finds the view (of subtype T) of the appropriate UI element from the layout, by the id
     * @param id
     * @param <T>
     * @return The view of subtype T
     */
    public <T extends View> T findView(int id) {
        // This cast is unchecked, so a wrong T fails only where the caller uses the result. It
        // works only while getView() is non-null.
        return (T) getView().findViewById(id);
    }

}
