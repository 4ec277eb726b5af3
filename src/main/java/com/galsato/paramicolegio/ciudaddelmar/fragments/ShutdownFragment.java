/*
 * A menu entry fragment whose factory sets its shutdown title and exit icon; beyond BaseFragment
 * it overrides only a pass-through onCreate.
 */
package com.galsato.paramicolegio.ciudaddelmar.fragments;

import android.content.Context;
import android.os.Bundle;

import com.galsato.paramicolegio.ciudaddelmar.R;

public class ShutdownFragment extends BaseFragment {
    public static ShutdownFragment newInstance(Context context) {
        ShutdownFragment shutdownFragment = new ShutdownFragment();
        shutdownFragment.title = context.getString(R.string.shutdown);
        shutdownFragment.menuIconRes = R.drawable.menu_salir;
        return shutdownFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
