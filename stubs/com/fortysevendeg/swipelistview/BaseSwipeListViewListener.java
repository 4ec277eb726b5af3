/*
 * Replacement for SwipeListView's BaseSwipeListViewListener, written from the app's callers
 * (NewsFragment, EventsFragment, ChatFragment): a no-op listener to subclass.
 */
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener implements SwipeListViewListener {

    @Override
    public void onClickFrontView(int position) {
    }
}
