package com.galsato.paramicolegio.ciudaddelmar.fragments.events;

import com.galsato.paramicolegio.ciudaddelmar.fragments.BaseFragment;

/**
 * Clase padre de la que heredarán todos los fragments de los eventos
 */
public abstract class BaseEventFragment extends BaseFragment {

    public static final int STATUS_ACCEPTED = 1;
    public static final int STATUS_REJECTED = 0;
    public static final int STATUS_UNCONFIRMED = 2;
    public static final int STATUS_UNREAD = 3;

}
