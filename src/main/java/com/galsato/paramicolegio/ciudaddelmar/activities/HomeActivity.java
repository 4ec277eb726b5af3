/*
 * Runs the main screen: a side drawer menu backed by MenuListAdapter and a content frame that
 * shows one BaseFragment at a time. On a fresh start it takes one of three paths: a bulk download
 * of messages and appointments, opening the fragment named by a notification code, or an update
 * check. Except on the notification path, service callbacks set completion flags and call one gate
 * method, which picks the menu entry with the most pending items and dismisses the loading dialog.
 * A broadcast receiver, registered only while the activity is resumed, redraws the menu when chat
 * dialogs finish loading.
 */
package com.galsato.paramicolegio.ciudaddelmar.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galsato.paramicolegio.ciudaddelmar.ChatEventellingManager;
import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.adapters.MenuListAdapter;
import com.galsato.paramicolegio.ciudaddelmar.dao.DAOFactory;
import com.galsato.paramicolegio.ciudaddelmar.fragments.BaseFragment;
import com.galsato.paramicolegio.ciudaddelmar.fragments.DonateFragment;
import com.galsato.paramicolegio.ciudaddelmar.fragments.HomeFragment;
import com.galsato.paramicolegio.ciudaddelmar.fragments.ShutdownFragment;
import com.galsato.paramicolegio.ciudaddelmar.interfaces.HomeListener;
import com.galsato.paramicolegio.ciudaddelmar.model.Appointment;
import com.galsato.paramicolegio.ciudaddelmar.model.Message;
import com.galsato.paramicolegio.ciudaddelmar.model.PendingItems;
import com.galsato.paramicolegio.ciudaddelmar.services.CheckConnectionService;
import com.galsato.paramicolegio.ciudaddelmar.webservices.AccessService;
import com.galsato.paramicolegio.ciudaddelmar.webservices.ResourcesService;
import com.galsato.paramicolegio.ciudaddelmar.webservices.SOAPMethod;

import java.util.List;

/**
 * The activity implements the service callback interfaces itself, so services are built with this
 * activity as their callbacks and every result comes back to the methods below.
 */
public class HomeActivity extends BaseActivity implements HomeListener, AdapterView.OnItemClickListener, ResourcesService.MessagesServiceCallback, ResourcesService.AppointmentsServiceCallback, AccessService.AppUpdatedServiceCallback, ResourcesService.PendingItemsToReadServiceCallback {

    /**
     * Row positions in this list match adapter item positions, so a row index also selects the
     * fragment shown for it.
     */
    private ListView listMenu;
    private FrameLayout frmContent;

    /**
     * Null when the layout has no drawer; every drawer use in this class checks for that first.
     */
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * The fragment last placed in frmContent. Its title identifies it in showFragment, and its
     * adapter position is saved across recreation.
     */
    private BaseFragment currentFragment;

    private DAOFactory daoFactory;

    private MenuListAdapter adapter;

    /**
     * Bundle key for the adapter position of currentFragment.
     */
    private static final String STATE_FRAGMENT_INDEX = "state_orientation_changed";

    /**
     * hideProgressDialogAndLoadFragment goes ahead only when endMessages, endAppointments and
     * endChats are all true. endChats starts true and is never cleared here, so chats never hold
     * the gate shut.
     */
    private boolean endMessages = false;
    private boolean endAppointments = false;
    /**
     * True when the launch intent asked for a bulk download of messages and appointments.
     */
    private boolean findResources = false;
    private boolean endChats = true;

    /**
     * Limits the automatic fragment choice to the first time the gate opens.
     */
    private boolean firstLoad = true;

    private static final String TAG = HomeActivity.class.getSimpleName();

    private ProgressDialog progressDialog;

    private boolean chatLoaded = false;
    //chat methods
    private BroadcastReceiver brDialogs = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(EventellingApplication.ACTION_DIALOGS_LOADED)) {
                updateMenu();
            }
        }
    };

    //gcm
    private GoogleCloudMessaging gcm;
    private String gcmRegId;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Sets up the drawer and menu, then picks a startup path. Recreated state restores only
     * currentFragment. A launch flagged for resources downloads messages and appointments. A
     * notification launch opens the fragment for its code. A plain launch checks for updates, and
     * both of the last two also ask for pending item counts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        drawerLayout = (DrawerLayout)findViewById(R.id.drawerLayout);
        listMenu = (ListView)findViewById(R.id.listMenu);
        frmContent = (FrameLayout)findViewById(R.id.frmContent);

        daoFactory = DAOFactory.getDAOFactory(this);

        // Drawer setup runs only when the layout includes a drawer.
        if(drawerLayout != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name);
            drawerLayout.setDrawerListener(drawerToggle);

            drawerLayout.setFocusableInTouchMode(false);

            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    getSupportActionBar().setHomeButtonEnabled(true);
                }

            }
        }

        adapter = new MenuListAdapter(this);

        listMenu.setAdapter(adapter);
        listMenu.setOnItemClickListener(this);

        if(getIntent().hasExtra(EventellingApplication.EXTRA_GET_RESOURCES)) {
            Log.d(TAG, "Dentro del extra de registro");
            findResources = getIntent().getBooleanExtra(EventellingApplication.EXTRA_GET_RESOURCES, false);

            Log.d(TAG, "hay que buscar? " + findResources);

            if(findResources) {
                Log.d(TAG, "Buscando...");

                // Removing the extra from the activity's intent keeps a later getIntent() check
                // from starting the download again.
                getIntent().removeExtra(EventellingApplication.EXTRA_GET_RESOURCES);

                progressDialog = ProgressDialog.show(this, null, getString(R.string.loading));

                ResourcesService resourcesService = new ResourcesService(this, this, this);
                // The two requests run independently, and each result callback sets its own flag.
                // The fragment is chosen once both have arrived, in either order.
                resourcesService.getMessages(SOAPMethod.GET_ALL_APP_MOBILE_MESSAGES);
                resourcesService.getAppointments(SOAPMethod.GET_ALL_APP_APPOINTMENT_LIST);
            }
        }

        // Because this needs findResources to be false, the download path never sends the pending
        // items request below.
        if(savedInstanceState == null && !findResources){
            if(getIntent().hasExtra(EventellingApplication.EXTRA_GCM_SHOW)) {
                Log.d(TAG, "extra del gcm");
                // The notification code arrives as a string extra and is parsed to an int that the
                // adapter maps to a menu fragment; a non-numeric value throws
                // NumberFormatException.
                int gcmCode = Integer.parseInt(getIntent().getExtras().getString(EventellingApplication.EXTRA_GCM_SHOW));

                currentFragment = adapter.getFragmentFromGCMCode(gcmCode);

                getSupportFragmentManager().beginTransaction().replace(frmContent.getId(), currentFragment).commit();

                getSupportActionBar().setTitle(currentFragment.getTitle());

                // Stops onPendingItemsToReadResult from opening the gate, so the fragment from the
                // notification is not replaced by the automatic choice.
                fromGcm = true;
            }
            else {
                Log.d(TAG, "el usuario ha iniciado porque si");
                if(drawerLayout != null) {
                    drawerLayout.openDrawer(Gravity.START);
                }

                // The dialog cannot be cancelled by the user; it is dismissed only in
                // hideProgressDialogAndLoadFragment.
                progressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true, false);

                // This path downloads neither messages nor appointments, so both flags are set
                // here and the gate waits only for onPendingItemsToReadResult.
                endAppointments = true;
                endMessages = true;

                AccessService accessService = new AccessService(this, this, null, null);
                accessService.isAppUpdated();
            }

            // Sent on both fresh-start paths. The answer arrives in onPendingItemsToReadResult.
            ResourcesService pendingItemsService = new ResourcesService(this, this, this, this);
            pendingItemsService.getPendingItemsNumber();
        }
        else if(savedInstanceState != null) {
            Log.d(TAG, "cambio de orientacion");
            // The saved position picks currentFragment again, and no transaction is made here,
            // since the fragment manager restores the displayed fragment itself.
            currentFragment = adapter.getItem(savedInstanceState.getInt(STATE_FRAGMENT_INDEX));

            getSupportActionBar().setTitle(currentFragment.getTitle());
        }

        if(!chatLoaded) {
            ChatEventellingManager.getInstance(this).init();
            chatLoaded = true;
        }

        // The connection service is started only on a fresh creation, not after a rotation.
        if(savedInstanceState == null) {
            Intent intent = new Intent(this, CheckConnectionService.class);
            startService(intent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate to restore currentFragment.
        outState.putInt(STATE_FRAGMENT_INDEX, adapter.getPosition(currentFragment));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if(drawerLayout != null) {
            // Runs after state restore, so the toggle icon matches whether the drawer is open.
            drawerToggle.syncState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter(EventellingApplication.ACTION_DIALOGS_LOADED);
        registerReceiver(brDialogs, filter);
    }

    @Override
    protected void onPause() {
        unregisterReceiver(brDialogs);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(drawerLayout != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles home button clicks by opening or closing the drawer.
        if(drawerToggle != null && drawerToggle.onOptionsItemSelected(item))
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        BaseFragment baseFragment = adapter.getItem(position);

        // The shutdown entry is never displayed. It asks for confirmation, and only OK finishes
        // the activity.
        if(baseFragment instanceof ShutdownFragment) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.logout_dialog_title))
                    .setMessage(getString(R.string.exite_dialog_text))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });

            AlertDialog alertDialog = builder.create();

            alertDialog.show();
        }
        else {
            showFragment(baseFragment);
        }

        // The drawer closes after every click, including the shutdown entry.
        if(drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    @Override
    public void showFragment(BaseFragment baseFragment) {
        if(currentFragment == null) {
            currentFragment = baseFragment;
        }

        // Fragments are compared by title, so picking the entry already shown makes no transaction
        // and leaves the title unchanged.
        if(!currentFragment.getTitle().equals(baseFragment.getTitle())) {
            getSupportFragmentManager().beginTransaction().replace(frmContent.getId(), baseFragment).commit();

            currentFragment = baseFragment;

            getSupportActionBar().setTitle(currentFragment.getTitle());
        }
    }

    @Override
    public void onBackPressed() {
        boolean webViewWentBack = false;

        // Back first goes to the previous page in the web view of HomeFragment or DonateFragment,
        // and moves on only when the web view did not go back.
        if(currentFragment instanceof HomeFragment && getSupportFragmentManager().findFragmentById(frmContent.getId()) != null)
            webViewWentBack = ((HomeFragment)getSupportFragmentManager().findFragmentById(frmContent.getId())).goBackWebView();
        else if (currentFragment instanceof DonateFragment) {
            webViewWentBack = ((DonateFragment)getSupportFragmentManager().findFragmentById(frmContent.getId())).goBackWebView();
        }

        // With a drawer, an unhandled back press opens the drawer, and only a back press while it
        // is open runs the default behaviour. Without a drawer, the default runs at once.
        if(!webViewWentBack && drawerLayout != null) {
            if(drawerLayout.isDrawerOpen(Gravity.START)) {
                super.onBackPressed();
            }
            else {
                drawerLayout.openDrawer(Gravity.START);
            }
        }
        else if(!webViewWentBack && drawerLayout == null) {
            super.onBackPressed();
        }
    }

    @Override
    public void onResourcesServiceError(String error) {
        // A start from a notification shows no dialog.
        if(progressDialog != null)
            progressDialog.dismiss();

        // The user sees a generic message, and the error text goes only to the log.
        Toast.makeText(this, getString(R.string.unexpected_error), Toast.LENGTH_SHORT).show();
        Log.d(TAG, error);
    }

    @Override
    public void onAppointmentsResult(List<Appointment> appointments) {
        Log.d(TAG, "onAppointmentsResult");

        // Empty lists are not written, but the flag is still set so the gate can open.
        if(!appointments.isEmpty())
            daoFactory.getAppointmentDAO().insertAppointment(appointments);

        endAppointments = true;

        hideProgressDialogAndLoadFragment();
    }

    @Override
    public void onMessagesResult(List<Message> messages) {
        Log.d(TAG, "onMessagesResult");

        if(!messages.isEmpty())
            daoFactory.getMessageDAO().insertMessages(messages);

        endMessages = true;

        hideProgressDialogAndLoadFragment();
    }


    @Override
    public void onAppMobileMessageResult(String appMobileMessageResult, String appMobileMessageURLResult) {
        Log.d(TAG, "onAppMobileMessageResult");
        progressDialog.dismiss();
    }

    @Override
    public void onResourceDeletedResult(boolean deleted, int resourceId) {
        Log.d(TAG, "onResourceDeletedResult");
        progressDialog.dismiss();
    }

    @Override
    public void onAppointmentConfirmedResult(boolean confirmed) {
        Log.d(TAG, "onAppointmentConfirmedResult");
        // A confirmed appointment also counts as the appointments step being finished.
        endAppointments = true;

        hideProgressDialogAndLoadFragment();
    }

    @Override
    public void isAppUpdatedResult(boolean update) {
        Log.d(TAG, "isAppUpdatedResult: " + update);

        // A false result is treated as an update being available. The dialog's OK button opens the
        // store page URL from resources with ACTION_VIEW.
        if(!update) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.new_update))
                    .setMessage(getString(R.string.new_update_text))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(getString(R.string.eventelling_google_play_url)));

                            startActivity(intent);
                        }
                    });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    @Override
    public void onAccessServiceError(String error) {
        // Only logged; startup goes on without the update prompt.
        Log.d(TAG, "onAccessServiceError");
    }
    public void updateMenu() {
        // Redraws the menu rows. It is called after pending counts are stored and on the chat
        // dialogs broadcast.
        adapter.notifyDataSetChanged();
    }

    /**
     * Each callback calls this after setting its flag. Once all flags are true, it picks the
     * fragment on the first pass only and dismisses the dialog on every pass. It is synchronized
     * so that two callbacks cannot run this check at the same time.
     */
    private synchronized void hideProgressDialogAndLoadFragment() {
        Log.d(TAG, "hideProgressDialogAndLoadFragment");
        if(endMessages && endAppointments && endChats) {
            Log.d(TAG, "mostrar fragment con mas elementos pendientes");
            if(firstLoad) {
                showFragmentWithMorePendingItems();
                firstLoad = false;
            }

            progressDialog.dismiss();
        }
        else
            Log.d(TAG, "todavia no muestro fragmens con elementos pendientes");
    }

    /**
     * Each count is the larger of the locally stored count and the server count kept in
     * UserManager, which counts as 0 when nothing is stored; documents come only from the server.
     * The largest count wins, with ties settled in this order: appointments (row 2), chats (4),
     * documents (3), then messages (1); all zero picks row 0. For example, messages 4,
     * appointments 1, chats 0 and documents 2 give a maximum of 4, which matches none of the
     * earlier checks, so row 1 is chosen.
     */
    private void showFragmentWithMorePendingItems() {
        Log.d(TAG, "showFragmentWithMorePendingItems");
        PendingItems pendingItems = UserManager.getInstance(this).getPendingItems();

        int pendingMessages = Math.max(daoFactory.getMessageDAO().getPendingMessagesCount(), pendingItems != null ? pendingItems.getMessages() : 0);
        int pendingAppointment =  Math.max(daoFactory.getAppointmentDAO().getPendingAppointmentsCount(), pendingItems != null ? pendingItems.getAppointments() : 0);
        int pendingChats = Math.max(ChatEventellingManager.getInstance(this).getDialogsPendingCount(), pendingItems != null ? pendingItems.getChats() : 0);
        int pendingDocs = pendingItems != null ? pendingItems.getDocuments() : 0;

        int moreElements = Math.max(Math.max(Math.max(pendingDocs, pendingMessages), pendingAppointment), pendingChats);

        int index = 0;

        if(moreElements == 0) {
            Log.d(TAG, "no hay ni noticias ni eventos ni chats");
            index = 0;
        }
        else if(moreElements == pendingAppointment) {
            Log.d(TAG, "hay mas eventos");
            index = 2;
        }
        else if(moreElements == pendingChats) {
            Log.d(TAG, "Hay mas chats");
            index = 4;
        }
        else if(moreElements == pendingDocs) {
            Log.d(TAG, "Hay mas chats");
            index = 3;
        }
        else {
            index = 1;
        }

        // The row and the fragment come from the same adapter position, so the menu highlight and
        // the content always match.
        listMenu.setItemChecked(index, true);
        currentFragment = adapter.getItem(index);

        getSupportFragmentManager().beginTransaction().replace(frmContent.getId(), currentFragment).commit();
        getSupportActionBar().setTitle(currentFragment.getTitle());
    }

    /**
     * Set only on the notification startup path.
     */
    private boolean fromGcm = false;
    //Pending items to read
    @Override
    public void onPendingItemsToReadResult(PendingItems pendingItems) {
        // The counts are stored before updateMenu, so the menu redraw and
        // showFragmentWithMorePendingItems both read these values.
        UserManager.getInstance(this).setPendingItems(pendingItems);
        updateMenu();

        if(!fromGcm)
            hideProgressDialogAndLoadFragment();
    }
}
