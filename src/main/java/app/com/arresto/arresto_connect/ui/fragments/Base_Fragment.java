/*
 * Base for fragments hosted only by BaseActivity: onAttach stores the host for subclasses, and
 * onCreateView delegates to the subclass's FragmentView.
 */
package app.com.arresto.arresto_connect.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.com.arresto.arresto_connect.ui.activities.BaseActivity;

/**
 * Base of the app's screens: hands view creation to FragmentView and keeps the hosting activity.
 */
public abstract class Base_Fragment extends Fragment {
    protected BaseActivity baseActivity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other activity.
        baseActivity = (BaseActivity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return FragmentView(inflater, container, savedInstanceState);
    }

    public abstract View FragmentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public void printLog(String message) {
        // The log tag is the runtime class's simple name, so each subclass logs under its own
        // name.
        Log.d(getClass().getSimpleName(), message);
    }
}
