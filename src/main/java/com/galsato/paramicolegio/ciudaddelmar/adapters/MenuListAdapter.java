/*
 * Backs the drawer list with eight screen fragments that the private constructor creates once and
 * appends in a fixed order, so each position always maps to the same instance. getView inflates a
 * new row per position, takes icon and title from that fragment, and asks getPendingCount for the
 * badge. getPendingCount identifies the fragment by reference and reads UserManager, the DAOs and
 * the chat manager on every call, so a notifyDataSetChanged is enough to refresh the badges.
 * getFragmentFromGCMCode returns one of these same instances, which getPosition can then locate in
 * the list.
 */
package com.galsato.paramicolegio.ciudaddelmar.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsato.paramicolegio.ciudaddelmar.ChatEventellingManager;
import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.dao.DAOFactory;
import com.galsato.paramicolegio.ciudaddelmar.fragments.BaseFragment;
import com.galsato.paramicolegio.ciudaddelmar.fragments.ChatFragment;
import com.galsato.paramicolegio.ciudaddelmar.fragments.DocsFragment;
import com.galsato.paramicolegio.ciudaddelmar.fragments.DonateFragment;
import com.galsato.paramicolegio.ciudaddelmar.fragments.EventsFragment;
import com.galsato.paramicolegio.ciudaddelmar.fragments.HomeFragment;
import com.galsato.paramicolegio.ciudaddelmar.fragments.NewsFragment;
import com.galsato.paramicolegio.ciudaddelmar.fragments.ShutdownFragment;
import com.galsato.paramicolegio.ciudaddelmar.fragments.UserFragment;
import com.galsato.paramicolegio.ciudaddelmar.model.PendingItems;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer menu. Each entry is a fragment built once here, so getItem, getPosition and
 * getFragmentFromGCMCode all hand out the same instances. The row shows the fragment's icon, its
 * title and its pending count.
 */
public class MenuListAdapter extends ArrayAdapter<BaseFragment> {

    private static final String TAG = MenuListAdapter.class.getSimpleName();

    /**
     * Used both to inflate rows and to reach UserManager, DAOFactory and the chat manager for the
     * counts.
     */
    private Context context;

    /**
     * Kept as fields so getPendingCount and getFragmentFromGCMCode can compare and return
     * fragments by reference instead of by list position.
     */
    private HomeFragment homeFragment;
    private NewsFragment newsFragment;
    private EventsFragment eventsFragment;
    private DocsFragment docsFragment;
    private ChatFragment chatFragment;
    private UserFragment userFragment;
    private DonateFragment donateFragment;
    private ShutdownFragment shutdownFragment;

    /**
     * The empty list is filled by the private constructor after super, and ArrayAdapter keeps that
     * list, so it ends up with all eight entries.
     */
    public MenuListAdapter(Context context) {
        this(context, new ArrayList<BaseFragment>());
    }

    /**
     * Reordering the adds below shifts every position, including the first five that callers
     * choose by index.
     */
    private MenuListAdapter(Context context, List<BaseFragment> fragments) {
        super(context, R.layout.row_menu, fragments);
        this.context = context;

        homeFragment = HomeFragment.newInstance(context);
        newsFragment = NewsFragment.newInstance(context);
        eventsFragment = EventsFragment.newInstance(context);
        docsFragment = DocsFragment.newInstance(context);
        chatFragment = ChatFragment.newInstance(context);
        userFragment = UserFragment.newInstance(context);
        donateFragment = DonateFragment.newInstance(context);
        shutdownFragment = ShutdownFragment.newInstance(context);

        // HomeActivity picks the first five by index: 0 home, 1 news, 2 events, 3 docs, 4 chat.
        fragments.add(homeFragment);
        // User, donate and shutdown come after the first five and never show a badge, because
        // getPendingCount returns 0 for them.
        fragments.add(newsFragment);
        fragments.add(eventsFragment);
        fragments.add(docsFragment);
        fragments.add(chatFragment);
        fragments.add(userFragment);
        fragments.add(donateFragment);
        fragments.add(shutdownFragment);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is ignored and each row is inflated anew, so badge visibility never carries
        // over from a recycled row.
        View v = LayoutInflater.from(context).inflate(R.layout.row_menu, parent, false);

        ImageView ivIcon = (ImageView) v.findViewById(R.id.ivIcon);
        TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
        TextView tvPending = (TextView) v.findViewById(R.id.tvPending);

        BaseFragment fragment = getItem(position);

        ivIcon.setImageResource(fragment.getMenuIconRes());
        tvTitle.setText(fragment.getTitle());

        int pending = getPendingCount(fragment);
        // A count of zero or less hides the badge entirely instead of showing "0".
        if (pending > 0) {
            tvPending.setText(String.valueOf(pending));
            tvPending.setVisibility(View.VISIBLE);
        } else {
            tvPending.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Same counts as HomeActivity uses to pick the first screen: the larger of the stored count
     * and the last server count. The fragments' own getPendingItemsCount is not used, since it
     * needs their view to have been created.
     */
    private int getPendingCount(BaseFragment fragment) {
        // pendingItems can be null; each branch then falls back to 0 for the server side of the
        // count.
        PendingItems pendingItems = UserManager.getInstance(context).getPendingItems();
        DAOFactory daoFactory = DAOFactory.getDAOFactory(context);

        // A fragment that did not come from this adapter matches no branch and gets 0.
        if (fragment == homeFragment) {
            // Home and docs have no local count, so only the server value is used.
            return pendingItems != null ? pendingItems.getHome() : 0;
        } else if (fragment == newsFragment) {
            // Example: 2 pending messages in the DAO and a server count of 5 show 5; with no
            // pendingItems and 3 in the DAO, 3 is shown.
            return Math.max(daoFactory.getMessageDAO().getPendingMessagesCount(),
                    pendingItems != null ? pendingItems.getMessages() : 0);
        } else if (fragment == eventsFragment) {
            return Math.max(daoFactory.getAppointmentDAO().getPendingAppointmentsCount(),
                    pendingItems != null ? pendingItems.getAppointments() : 0);
        } else if (fragment == docsFragment) {
            return pendingItems != null ? pendingItems.getDocuments() : 0;
        } else if (fragment == chatFragment) {
            return Math.max(ChatEventellingManager.getInstance(context).getDialogsPendingCount(),
                    pendingItems != null ? pendingItems.getChats() : 0);
        }
        return 0;
    }

    /**
     * Entry for a push's show code (EventellingApplication.GCM_SHOW_*). An unknown code gives
     * home.
     */
    public BaseFragment getFragmentFromGCMCode(int code) {
        switch (code) {
            case EventellingApplication.GCM_SHOW_MESSAGE:
                return newsFragment;
            case EventellingApplication.GCM_SHOW_APPOINTMENT:
                return eventsFragment;
            case EventellingApplication.GCM_SHOW_USER:
                return userFragment;
            case EventellingApplication.GCM_SHOW_DOC:
                return docsFragment;
            case EventellingApplication.GCM_SHOW_DONATE:
                return donateFragment;
            case EventellingApplication.GCM_SHOW_CHAT:
                return chatFragment;
            // GCM_SHOW_HOME shares the default branch, so it and any unlisted code both open home.
            case EventellingApplication.GCM_SHOW_HOME:
            default:
                return homeFragment;
        }
    }
}
