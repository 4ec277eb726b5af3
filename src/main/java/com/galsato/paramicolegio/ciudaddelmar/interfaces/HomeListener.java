package com.galsato.paramicolegio.ciudaddelmar.interfaces;

import com.galsato.paramicolegio.ciudaddelmar.fragments.BaseFragment;

/**
 * Implementers decide how and where the given fragment is displayed.
 */
public interface HomeListener {

    /**
     * Muestra el fragment indicado
     * @param fragment El fragment a mostrar
     */
    void showFragment(BaseFragment fragment);

}
