package com.galsato.paramicolegio.ciudaddelmar.fragments;

import android.support.v4.app.Fragment;

/**
 * Abstract Fragment, all other fragments should derive from this
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Title of the Fragment
     */
    protected String title;

    /**
     * Icon resource of the Fragment's menu entry
     */
    protected int menuIconRes;

    /**
     * Returns the title of the Fragment
     *
     * @return The title
     */
    public String getTitle() {
        // Null unless a subclass factory assigns it.
        return title;
    }

    /**
     * Returns the icon resource of the Fragment
     *
     * @return The menu icon resID
     */
    public int getMenuIconRes() {
        return menuIconRes;
    }

    /**
     * Returns the pending items.
     * @return count
     */
    public int getPendingItemsCount() {
        // Default of zero pending items; a subclass overrides this to report its own count.
        return 0;
    }
}
