/*
 * Displays one Appointment in swipeable pages with matching action bar tabs: detail, description,
 * and a map page only when the appointment has a location map URL. The appointment comes from
 * saved state first, then from the intent, and the activity finishes if neither has one. When
 * opened from the intent with an unread appointment, it is marked read in local storage through
 * AppointmentDAO, and getAppointment is requested while a progress dialog shows. The result
 * callback then decrements the pending appointment count. Tabs and pages drive each other:
 * selecting a tab moves the pager, and swiping selects the tab.
 */
package com.galsato.paramicolegio.ciudaddelmar.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.adapters.EventViewPagerAdapter;
import com.galsato.paramicolegio.ciudaddelmar.dao.DAOFactory;
import com.galsato.paramicolegio.ciudaddelmar.dao.model.AppointmentDAO;
import com.galsato.paramicolegio.ciudaddelmar.fragments.events.BaseEventFragment;
import com.galsato.paramicolegio.ciudaddelmar.fragments.events.EventDescriptionFragment;
import com.galsato.paramicolegio.ciudaddelmar.fragments.events.EventDetailFragment;
import com.galsato.paramicolegio.ciudaddelmar.fragments.events.EventMapFragment;
import com.galsato.paramicolegio.ciudaddelmar.model.Appointment;
import com.galsato.paramicolegio.ciudaddelmar.model.PendingItems;
import com.galsato.paramicolegio.ciudaddelmar.webservices.ResourcesService;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to show a {@link com.galsato.paramicolegio.ciudaddelmar.model.Appointment }
 */

public class EventActivity extends BaseActivity implements ActionBar.TabListener,
        ViewPager.OnPageChangeListener, ResourcesService.AppointmentsServiceCallback {

    /**
     * Bundle key under which onSaveInstanceState stores the appointment.
     */
    public static final String STATE_APPOINTMENT = "state_appointment";

    private ViewPager viewPager;
    private ActionBar actionBar;
    private EventViewPagerAdapter adapter;
    private ProgressDialog progressDialog;
    private Appointment appointment;
    private AppointmentDAO appointmentDAO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        appointmentDAO = DAOFactory.getDAOFactory(this).getAppointmentDAO();

        // Saved state is checked first, so a recreated activity does not repeat the read marking
        // and the request, which happen only on the intent path.
        if (savedInstanceState != null) {
            appointment = savedInstanceState.getParcelable(STATE_APPOINTMENT);
        } else if (getIntent().hasExtra(EventellingApplication.EXTRA_APPOINTMENT)) {
            appointment = getIntent().getParcelableExtra(EventellingApplication.EXTRA_APPOINTMENT);

            // Already-read appointments send no request and show no dialog, so progressDialog can
            // stay null; every later use checks for null.
            if (!appointment.isRead()) {
                appointment.setRead(true);
                // The flag is set before the update, so the stored copy is saved as read.
                appointmentDAO.updateAppointment(appointment);
                progressDialog = ProgressDialog.show(this, null, getString(R.string.loading));
                ResourcesService resourcesService = new ResourcesService(this, null, this);
                // The response lands in onAppointmentsResult, which uses only the fact that it
                // arrived, not the returned list.
                resourcesService.getAppointment(appointment.getAppointmentId());
            }
        } else {
            finish();
            return;
        }

        // Tabs are created in this list's order, and a tab's position is used as the pager index,
        // so tabs and pages must come from the same list.
        List<BaseEventFragment> fragmentList = new ArrayList<BaseEventFragment>();
        fragmentList.add(EventDetailFragment.newInstance(this, appointment));
        fragmentList.add(EventDescriptionFragment.newInstance(this, appointment));

        // An empty map URL leaves only two tabs, at positions 0 and 1.
        if (!appointment.getLocationMapUrl().isEmpty()) {
            fragmentList.add(EventMapFragment.newInstance(this, appointment));
        }

        actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));

        for (BaseEventFragment fragment : fragmentList) {
            actionBar.addTab(actionBar.newTab().setText(fragment.getTitle()).setTabListener(this));
        }


        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        adapter = new EventViewPagerAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(adapter);
        // Swipes report back through onPageSelected, which moves the selected tab.
        viewPager.setOnPageChangeListener(this);

    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        // Stored so that the branch reading STATE_APPOINTMENT restores the same appointment after
        // recreation.
        b.putParcelable(STATE_APPOINTMENT, appointment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Tab position maps directly to page index.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        // Keeps the highlighted tab in step with the page the user swiped to.
        actionBar.setSelectedNavigationItem(i);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onAppointmentsResult(List<Appointment> appointments) {

        // Pending items may not be loaded yet; when they exist, the appointment counter drops by
        // one for each result received.
        PendingItems pendingItems = UserManager.getInstance(this).getPendingItems();

        if (pendingItems != null) {
            pendingItems.decrementAppointments();
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog still showing from an unfinished request so it does not outlive its
        // window, then clears the reference.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        super.onDestroy();
    }

    @Override
    public void onResourcesServiceError(String s) {
        // On error only the progress dialog closes; the appointment stays on screen and remains
        // marked read locally.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * These remaining callbacks only close the progress dialog if one is showing.
     */
    @Override
    public void onResourceDeletedResult(boolean b, int i) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onAppointmentConfirmedResult(boolean b) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


}
