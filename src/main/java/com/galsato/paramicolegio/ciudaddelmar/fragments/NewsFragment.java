/*
 * Lists the news messages stored on the device, lets the user search them and delete them by
 * swiping, and pulls pending messages from the server. It keeps two lists: messagesOriginal holds
 * every stored message sorted by MessageComparator, and messagesFilter is the subset the adapter
 * shows. Each refresh rereads the DAO and rewrites both lists in place, so the adapter keeps
 * working on the same list object. Server requests go through one ResourcesService whose callbacks
 * land in this class, and each callback closes the shared progress dialog. Tapping a message opens
 * NewsActivity, and coming back from it reloads the lists and the host's menu.
 */
package com.galsato.paramicolegio.ciudaddelmar.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.activities.HomeActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.NewsActivity;
import com.galsato.paramicolegio.ciudaddelmar.adapters.NewsListAdapter;
import com.galsato.paramicolegio.ciudaddelmar.dao.DAOFactory;
import com.galsato.paramicolegio.ciudaddelmar.dao.model.MessageDAO;
import com.galsato.paramicolegio.ciudaddelmar.model.Message;
import com.galsato.paramicolegio.ciudaddelmar.util.MessageComparator;
import com.galsato.paramicolegio.ciudaddelmar.webservices.ResourcesService;
import com.galsato.paramicolegio.ciudaddelmar.webservices.SOAPMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NewsFragment extends BaseFragment implements ResourcesService.MessagesServiceCallback,
        TextWatcher, NewsListAdapter.DeleteMessageActionCallback {

    /**
     * Bundle key for the messages currently shown (the filtered list), saved in
     * onSaveInstanceState and read back in onCreateView.
     */
    public static final String STATE_MESSAGES = "messagesFilter";
    /**
     * Request code for NewsActivity, matched in onActivityResult to reload the lists after a
     * message has been viewed.
     */
    public static final int REQUEST_CODE_MESSAGE = 2873;

    private SwipeListView listNews;
    private EditText etSearch;
    private NewsListAdapter adapter;
    /**
     * This is the same list object the adapter holds, so it must be changed in place with clear
     * and addAll; assigning a new list would leave the adapter showing the old one.
     */
    private List<Message> messagesFilter;
    /**
     * Every stored message, sorted; the search in onTextChanged filters from this list into
     * messagesFilter.
     */
    private List<Message> messagesOriginal;
    private ProgressDialog progressDialog;
    /**
     * Created on a fresh start, or lazily before a menu update or a delete, so a restored fragment
     * builds it only when a request is made.
     */
    private ResourcesService service;
    private DAOFactory daoFactory;

    /**
     * Fills the title and menu icon fields inherited from BaseFragment from string and drawable
     * resources.
     */
    public static NewsFragment newInstance(Context context) {
        NewsFragment newsFragment = new NewsFragment();
        newsFragment.title = context.getString(R.string.news);
        newsFragment.menuIconRes = R.drawable.menu_noticias;
        return newsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_resources, container, false);
        listNews = (SwipeListView) view.findViewById(R.id.listResources);
        etSearch = (EditText) view.findViewById(R.id.etSearch);

        daoFactory = DAOFactory.getDAOFactory(getActivity());
        // A fresh start shows the stored messages at once and then asks the server for pending
        // ones. A restore rereads the store for the full list but takes the shown list from the
        // bundle, so a search result survives a rotation without a network call.
        if (savedInstanceState == null) {
            messagesOriginal = daoFactory.getMessageDAO().getAllMessages();
            Collections.sort(messagesOriginal, new MessageComparator());
            messagesFilter = new ArrayList<>(messagesOriginal);

            progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
            service = new ResourcesService(getActivity(), this, null);
            service.getMessages(SOAPMethod.GET_APP_MOBILE_PENDING_MESSAGES);
        } else {
            messagesOriginal = daoFactory.getMessageDAO().getAllMessages();
            Collections.sort(messagesOriginal, new MessageComparator());

            messagesFilter = savedInstanceState.getParcelableArrayList(STATE_MESSAGES);
            Collections.sort(messagesFilter, new MessageComparator());
        }

        // The adapter gets this fragment both as its host and as the delete callback, which leads
        // to deleteMessage.
        adapter = new NewsListAdapter(this, messagesFilter, this);
        listNews.setAdapter(adapter);
        // Posted so the offset is computed after layout, when the parent has its real width;
        // before layout getWidth returns 0.
        listNews.post(new Runnable() {
            @Override
            public void run() {
                listNews.setOffsetLeft(getOffsetSwipeListItem());

            }
        });
        listNews.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClickFrontView(int position) {
                super.onClickFrontView(position);
                // Row positions index the shown list, so the message is taken from messagesFilter
                // and not from messagesOriginal.
                Intent intent = new Intent(getActivity(), NewsActivity.class);
                intent.putExtra(EventellingApplication.EXTRA_MESSAGE,
                        messagesFilter.get(position));
                startActivityForResult(intent, REQUEST_CODE_MESSAGE);
            }
        });
        etSearch.addTextChangedListener(this);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_list_news, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh item repeats the pending-messages request; the answer comes back in
        // onMessagesResult or onResourcesServiceError.
        if (item.getItemId() == R.id.menu_update) {
            if (service == null) {
                service = new ResourcesService(getActivity(), this, null);
            }
            progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
            service.getMessages(SOAPMethod.GET_APP_MOBILE_PENDING_MESSAGES);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast holds because messagesFilter is only ever an ArrayList here, whether it was
        // built in this class or taken from the bundle.
        outState.putParcelableArrayList(STATE_MESSAGES, (ArrayList<? extends Parcelable>) messagesFilter);
    }

    @Override
    public void onMessagesResult(List<Message> messages) {
        // A null or empty answer leaves both lists as they are; only the dialog is closed.
        if (messages != null && !messages.isEmpty()) {
            // New messages are merged into the store first and the whole store is then reread, so
            // the lists show old and new messages together. The shown list goes back to all
            // messages even if search text is still typed.
            daoFactory.getMessageDAO().insertMessages(messages);
            List<Message> messagesFromDAO = daoFactory.getMessageDAO().getAllMessages();
            Collections.sort(messagesFromDAO, new MessageComparator());

            if (messagesOriginal == null) {
                messagesOriginal = new ArrayList<>();
            }
            messagesOriginal.clear();
            messagesOriginal.addAll(messagesFromDAO);

            if (messagesFilter == null) {
                messagesFilter = new ArrayList<>();
            }
            messagesFilter.clear();
            messagesFilter.addAll(messagesFromDAO);
            adapter.notifyDataSetChanged();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onResourcesServiceError(String error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onAppMobileMessageResult(String appMobileMessageResult, String appMobileMessageURLResult) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Answer to a delete sent by deleteMessage. On failure an alert is shown and the lists stay as
     * they are; on success the message is removed from the local store and both lists are rebuilt
     * from it.
     */
    @Override
    public void onResourceDeletedResult(boolean deleted, int messageId) {
        if (!deleted) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.delete_a_new))
                    .setMessage(getString(R.string.delete_a_new_fail))
                    .setPositiveButton(android.R.string.ok, null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            MessageDAO messageDAO = DAOFactory.getDAOFactory(getActivity()).getMessageDAO();
            messageDAO.deleteMessage(messageId);
            //refresh list
            messagesOriginal.clear();
            messagesOriginal.addAll(messageDAO.getAllMessages());
            Collections.sort(messagesOriginal, new MessageComparator());
            messagesFilter.clear();
            messagesFilter.addAll(messageDAO.getAllMessages());
            Collections.sort(messagesFilter, new MessageComparator());
            adapter.notifyDataSetChanged();
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Returns the parent width minus two item heights, twice the parent's left padding and twice
     * 14dp. Example: width 1080, item height 200, padding 16, and 14dp at density 3 is 42, so 1080
     * - 400 - 32 - 84 = 564. When the fragment is not attached, getResources would fail, so 0 is
     * returned.
     */
    private int getOffsetSwipeListItem() {
        int offset;
        if (isAdded()) {
            int padding = ((LinearLayout) listNews.getParent()).getPaddingLeft();
            int width = ((LinearLayout) listNews.getParent()).getWidth();
            int widthOffset = getResources().getDimensionPixelOffset(R.dimen.listitem_resource_height);
            int buttonsPaddings = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    14, getResources().getDisplayMetrics());
            offset = width - widthOffset * 2 - padding * 2 - buttonsPaddings * 2;
        } else {
            offset = 0;
        }
        return offset;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Case-insensitive substring search over the title and the app mobile message: typing "exam"
     * keeps a message titled "Final Exams". An empty pattern restores the full list. The result is
     * written into messagesFilter in place.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String pattern = s.toString();
        messagesFilter.clear();
        if (pattern.isEmpty()) {
            messagesFilter.addAll(messagesOriginal);
        } else {
            messagesFilter.clear();
            for (Message message : messagesOriginal) {
                if (message.getTitle().toLowerCase().contains(pattern.toLowerCase())
                        || message.getAppMobileMessage().toLowerCase().contains(pattern.toLowerCase())) {
                    messagesFilter.add(message);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Dismisses a dialog that is still showing, so it does not outlive the activity window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * For any result code from NewsActivity, the store is reread and both lists are replaced. The
     * host must be a HomeActivity for the menu update.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MESSAGE) {
            List<Message> messagesFromDAO = daoFactory.getMessageDAO().getAllMessages();
            Collections.sort(messagesFromDAO, new MessageComparator());
            messagesOriginal.clear();
            messagesOriginal.addAll(messagesFromDAO);
            messagesFilter.clear();
            messagesFilter.addAll(messagesFromDAO);
            adapter.notifyDataSetChanged();
            ((HomeActivity) getActivity()).updateMenu();
        }
    }

    /**
     * Read straight from the store. daoFactory is set in onCreateView, so this needs the view to
     * have been created first.
     */
    @Override
    public int getPendingItemsCount() {
        return daoFactory.getMessageDAO().getPendingMessagesCount();
    }

    /**
     * Called by the adapter's delete action. It shows the progress dialog and sends the request,
     * whose answer is handled by onResourceDeletedResult.
     */
    @Override
    public void deleteMessage(int id) {
        progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
        if (service == null) {
            service = new ResourcesService(getActivity(), this, null);
        }
        service.deleteMessage(id);
    }
}
