/*
 * Replacement for SwipeListView's listener interface, written from the app's callers (NewsFragment,
 * EventsFragment, ChatFragment): they only handle taps on a row's front view.
 */
package com.fortysevendeg.swipelistview;

public interface SwipeListViewListener {

    /** A tap on the front view of the row at this adapter position. */
    void onClickFrontView(int position);
}
