/*
 * Shows appointments from the local AppointmentDAO in a swipeable list, narrows them by a search
 * box, and keeps them in step with a remote ResourcesService. It shares two lists:
 * appointmentsOriginal holds every stored appointment sorted by AppointmentComparator, and
 * appointmentsFilter, the list given to the adapter, holds the ones currently shown. A download
 * result, a deletion or a return from EventActivity reloads from the DAO, re-sorts, and refills
 * both lists in place, so the list object passed to the adapter is never replaced after
 * onCreateView. Network calls open a progress dialog that the service callbacks dismiss.
 */
package com.galsato.paramicolegio.ciudaddelmar.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.galsato.paramicolegio.ciudaddelmar.activities.EventActivity;
import com.galsato.paramicolegio.ciudaddelmar.activities.HomeActivity;
import com.galsato.paramicolegio.ciudaddelmar.adapters.EventsListAdapter;
import com.galsato.paramicolegio.ciudaddelmar.dao.DAOFactory;
import com.galsato.paramicolegio.ciudaddelmar.dao.model.AppointmentDAO;
import com.galsato.paramicolegio.ciudaddelmar.model.Appointment;
import com.galsato.paramicolegio.ciudaddelmar.util.AppointmentComparator;
import com.galsato.paramicolegio.ciudaddelmar.webservices.ResourcesService;
import com.galsato.paramicolegio.ciudaddelmar.webservices.SOAPMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventsFragment extends BaseFragment implements ResourcesService.AppointmentsServiceCallback,
		TextWatcher, EventsListAdapter.DeleteEventActionCallback {

	/**
	 * Tags the EventActivity launch so onActivityResult can tell its result apart.
	 */
	public static final int REQUEST_CODE_APPOINTMENT = 2874;

	/**
	 * Bundle key for the displayed, filtered list, saved in onSaveInstanceState and read back in
	 * onCreateView.
	 */
	public static final String STATE_APPOINTMENTS = "appointmentsFilter";

	private SwipeListView listResources;

	private EditText etSearch;

	private ProgressDialog progressDialog;

	private ResourcesService service;

	private List<Appointment> appointmentsOriginal;

	private List<Appointment> appointmentsFilter;

	private EventsListAdapter adapter;

	private AppointmentDAO appointmentDAO;

	/**
	 * Fills the inherited title and menuIconRes fields before the fragment is attached.
	 */
	public static EventsFragment newInstance(Context context) {
		EventsFragment eventsFragment = new EventsFragment();
		eventsFragment.title = context.getString(R.string.events);
		eventsFragment.menuIconRes = R.drawable.menu_evento;
		return eventsFragment;
	}

	public EventsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_list_resources,
				container, false);
		listResources = (SwipeListView) rootView
				.findViewById(R.id.listResources);
		etSearch = (EditText) rootView.findViewById(R.id.etSearch);

		appointmentDAO = DAOFactory.getDAOFactory(getActivity())
				.getAppointmentDAO();
		// On first creation the stored appointments are shown at once, then pending ones are
		// requested, and onAppointmentsResult dismisses the dialog opened here.
		if (savedInstanceState == null) {
			appointmentsOriginal = appointmentDAO.getAllAppointments();
			Collections.sort(appointmentsOriginal, new AppointmentComparator());
			// A separate copy, so clearing or filtering the shown list leaves appointmentsOriginal
			// intact.
			appointmentsFilter = new ArrayList<Appointment>(
					appointmentsOriginal);

			progressDialog = ProgressDialog.show(getActivity(), null,
					getString(R.string.loading));
			service = new ResourcesService(getActivity(), null, this);
			service.getAppointments(SOAPMethod.GET_PENDING_APPOINTMENT_LIST);
		} else {
			// On recreation the full list is reloaded from the DAO, but the shown list comes from
			// the bundle, so the previous filter survives without a download; service stays null
			// until the update menu item or deleteEvent creates it.
			appointmentsOriginal = appointmentDAO.getAllAppointments();
			Collections.sort(appointmentsOriginal, new AppointmentComparator());
			appointmentsFilter = savedInstanceState
					.getParcelableArrayList(STATE_APPOINTMENTS);
			Collections.sort(appointmentsFilter, new AppointmentComparator());
		}
		adapter = new EventsListAdapter(this,
				appointmentsFilter, this);
		listResources.setAdapter(adapter);

		// The offset is set once the list has been laid out
		listResources.post(new Runnable() {

			@Override
			public void run() {
				// Runs after layout because getOffsetSwipeListItem reads the parent's width, which
				// is still zero before then.
				listResources.setOffsetLeft(getOffsetSwipeListItem());
			}
		});

		listResources.setSwipeListViewListener(new BaseSwipeListViewListener() {

			@Override
			public void onClickFrontView(int position) {
				super.onClickFrontView(position);
				Intent intent = new Intent(getActivity(), EventActivity.class);
				// position indexes appointmentsFilter, the list the adapter shows, not the full
				// list.
				intent.putExtra(EventellingApplication.EXTRA_APPOINTMENT,
						appointmentsFilter.get(position));
				startActivityForResult(intent, REQUEST_CODE_APPOINTMENT);
			}
		});

		etSearch.addTextChangedListener(this);

		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_list_news, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The update item repeats the first-creation download, creating the service lazily after a
		// recreation.
		if (item.getItemId() == R.id.menu_update) {
			if (service == null) {
				service = new ResourcesService(getActivity(), null, this);
			}
			service.getAppointments(SOAPMethod.GET_PENDING_APPOINTMENT_LIST);
			progressDialog = ProgressDialog.show(getActivity(), null,
					getString(R.string.loading));
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The cast holds because appointmentsFilter is always an ArrayList, either built in
		// onCreateView or returned by getParcelableArrayList.
		outState.putParcelableArrayList(STATE_APPOINTMENTS,
				(ArrayList<Appointment>) appointmentsFilter);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads whatever the result code, refilling both lists with every stored appointment.
		if (requestCode == REQUEST_CODE_APPOINTMENT) {
			List<Appointment> aux = appointmentDAO.getAllAppointments();
			Collections.sort(aux, new AppointmentComparator());
			appointmentsOriginal.clear();
			appointmentsOriginal.addAll(aux);

			appointmentsFilter.clear();
			appointmentsFilter.addAll(aux);
			adapter.notifyDataSetChanged();
			((HomeActivity) getActivity()).updateMenu();
		}
	}

	@Override
	public void onAppointmentsResult(List<Appointment> appointments) {
		// An empty download leaves the lists as they are, but the dialog is dismissed either way.
		if (!appointments.isEmpty()) {
			// The downloaded items are stored first and the list is rebuilt from the DAO, so what
			// is shown always matches local storage.
			appointmentDAO.insertAppointment(appointments);
			List<Appointment> aux = appointmentDAO.getAllAppointments();
			Collections.sort(aux, new AppointmentComparator());
			appointmentsOriginal.clear();
			appointmentsOriginal.addAll(aux);

			appointmentsFilter.clear();
			appointmentsFilter.addAll(aux);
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
	public void onResourceDeletedResult(boolean deleted, int appointmentId) {
		// A failed remote delete shows an alert and keeps the local copy.
		if (!deleted) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.delete_a_new))
					.setMessage(getString(R.string.delete_a_new_fail))
					.setPositiveButton(android.R.string.ok, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			AppointmentDAO appointmentDAO = DAOFactory.getDAOFactory(
					getActivity()).getAppointmentDAO();

			// Only after the service confirms is the appointment removed locally and both lists
			// rebuilt and re-sorted.
			appointmentDAO.deleteAppointment(appointmentId);
			appointmentsOriginal.clear();
			appointmentsOriginal.addAll(appointmentDAO.getAllAppointments());
			Collections.sort(appointmentsOriginal, new AppointmentComparator());

			appointmentsFilter.clear();
			appointmentsFilter.addAll(appointmentDAO.getAllAppointments());
			Collections.sort(appointmentsFilter, new AppointmentComparator());
			adapter.notifyDataSetChanged();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Left offset for swiping, the parent's width minus two item heights, both parent paddings and
	 * two 14 dp margins. For example width 720, padding 16, item height 100 and 14 dp as 28 px
	 * gives 720 - 200 - 32 - 56 = 432. It returns 0 when the fragment is not attached, since
	 * getResources would then throw.
	 */
	private int getOffsetSwipeListItem() {
		if (isAdded()) {
			int paddingParent = ((LinearLayout) listResources.getParent())
					.getPaddingLeft();
			int widthParent = ((LinearLayout) listResources.getParent())
					.getWidth();
			int heightListItem = this.getResources().getDimensionPixelOffset(
					R.dimen.listitem_resource_height);
			// Converts 14 dp into pixels for the current screen density.
			int paddingLeftRightEventAction = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 14, getResources()
							.getDisplayMetrics());
			return widthParent - (heightListItem * 2) - (paddingParent * 2)
					- (paddingLeftRightEventAction * 2);
		} else {
			return 0;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Rebuilds the shown list from the full list with a case-insensitive substring match on the
	 * subject, so "eet" keeps "Meeting"; empty text restores everything.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String text = s.toString();
		appointmentsFilter.clear();
		if (text.isEmpty()) {
			appointmentsFilter.addAll(appointmentsOriginal);
		} else {
			appointmentsFilter.clear();
			for (Appointment a : appointmentsOriginal) {
				if (a.getSubject().toLowerCase()
						.contains(text.toLowerCase())) {
					appointmentsFilter.add(a);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public int getPendingItemsCount() {
		// The count is read from the DAO, not from either list.
		return appointmentDAO.getPendingAppointmentsCount();
	}

	@Override
	public void deleteEvent(int appointmentId) {
		progressDialog = ProgressDialog.show(getActivity(), null,
				getString(R.string.loading));
		if (service == null) {
			service = new ResourcesService(getActivity(), null, this);
		}
		service.deleteAppointment(appointmentId);
	}

	@Override
	public void onDestroy() {
		// The dialog belongs to the activity window, so it is closed before the fragment goes
		// away.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}

	@Override
	public void onAppointmentConfirmedResult(boolean confirmed) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
