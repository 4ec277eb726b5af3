/*
 * Shows the full details of one appointment and lets the user accept or reject it. onCreateView
 * fills the labels from the appointment, hides rows that do not apply (no image, no recurrence, or
 * hours for an all-day event) and shows the current acceptance state. Rejecting sends status 0 to
 * ResourcesService at once. Accepting first asks BaseActivity for calendar write permission, then
 * shows a notice whose OK button sends status 1. Each request opens a progress dialog that the
 * service callbacks dismiss. onAppointmentConfirmedResult updates the accepted flag, writes the
 * event to the device calendar on success, stores the appointment through AppointmentDAO and
 * refreshes the status label.
 */
package com.galsato.paramicolegio.ciudaddelmar.fragments.events;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.activities.BaseActivity;
import com.galsato.paramicolegio.ciudaddelmar.dao.DAOFactory;
import com.galsato.paramicolegio.ciudaddelmar.dao.model.AppointmentDAO;
import com.galsato.paramicolegio.ciudaddelmar.model.Appointment;
import com.galsato.paramicolegio.ciudaddelmar.permission.PermissionResponse;
import com.galsato.paramicolegio.ciudaddelmar.webservices.ResourcesService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class EventDetailFragment extends BaseEventFragment implements View.OnClickListener, ImageLoadingListener, ResourcesService.AppointmentsServiceCallback {

    /**
     * Log tag, used when writing the event to the device calendar fails.
     */
    private static final String TAG = EventDetailFragment.class.getSimpleName();

    public static final String STATE_APPOINTMENT = "status_appointment";

    /**
     * Set by newInstance rather than through fragment arguments, so after recreation it comes only
     * from the saved state under STATE_APPOINTMENT.
     */
    private Appointment appointment;

    private TextView tvDate, tvTitle, tvReject, tvAccept, tvStatus, tvRecurrence, tvRecurrenceText,
            tvStartDateText, tvEndDateText, tvStartHourText, tvEndHourText, tvPlaceText,
            tvStartHour, tvEndHour, tvAllDayEvent, tvAllDayEventText;
    private ImageView ivImage;
    /**
     * Created by onClick or AddEventToCalendar when a request is sent, and dismissed by the
     * service callbacks; it is null until a request has been sent.
     */
    private ProgressDialog progressDialog;
    /**
     * Obtained at the end of onCreateView, so it is available only once the view has been built.
     */
    private AppointmentDAO appointmentDAO;

    public static EventDetailFragment newInstance(Context context, Appointment appointment) {
        EventDetailFragment eventDetailFragment = new EventDetailFragment();
        eventDetailFragment.title = context.getString(R.string.event);
        eventDetailFragment.appointment = appointment;
        return eventDetailFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_detail, container, false);

        tvRecurrence = (TextView) view.findViewById(R.id.tvRecurrence);
        tvRecurrenceText = (TextView) view.findViewById(R.id.tvRecurrenceText);
        tvPlaceText = (TextView) view.findViewById(R.id.tvPlaceText);
        tvEndHourText = (TextView) view.findViewById(R.id.tvEndHourText);
        tvEndDateText = (TextView) view.findViewById(R.id.tvEndDateText);
        tvStartHourText = (TextView) view.findViewById(R.id.tvStarHourText);
        tvStartDateText = (TextView) view.findViewById(R.id.tvStartDateText);
        tvDate = (TextView) view.findViewById(R.id.tvDate);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        ivImage = (ImageView) view.findViewById(R.id.ivImage);
        tvStatus = (TextView) view.findViewById(R.id.tvStatus);
        tvAccept = (TextView) view.findViewById(R.id.tvAccept);
        tvReject = (TextView) view.findViewById(R.id.tvReject);
        tvStartHour = (TextView) view.findViewById(R.id.tvStartHour);
        tvEndHour = (TextView) view.findViewById(R.id.tvEndHour);
        tvAllDayEvent = (TextView) view.findViewById(R.id.tvAllDayEvent);
        tvAllDayEventText = (TextView) view.findViewById(R.id.tvAllDayEventText);

        // On recreation the appointment set by newInstance is gone, so the parcelable stored in
        // onSaveInstanceState replaces it.
        if(savedInstanceState != null){
            appointment = savedInstanceState.getParcelable(STATE_APPOINTMENT);
        }
        if(appointment == null) getActivity().finish();

        // An empty image URL hides the image. Otherwise the loader fills it, and onLoadingComplete
        // makes it visible.
        if(appointment.getImageUrl().isEmpty()) ivImage.setVisibility(View.GONE);
        else ImageLoader.getInstance().displayImage(appointment.getImageUrl(), ivImage, this);
        tvTitle.setText(appointment.getSubject());
        // Both dates are parsed by getDate; a null result leaves the matching labels untouched.
        Date dateStart = getDate(appointment.getStartDateTime());
        Date dateEnd = getDate(appointment.getEndDateTime());

        if(dateStart != null) {
            // The header shows the weekday and month names with 24-hour time, while the start and
            // end rows use a numeric date and a separate HH:mm.
            tvDate.setText(new SimpleDateFormat("EEEE dd MMMM HH:mm").format(dateStart));
            tvStartDateText.setText(new SimpleDateFormat("dd/MM/yyyy").format(dateStart));
            tvStartHourText.setText(new SimpleDateFormat("HH:mm").format(dateStart));
        }
        if(dateEnd != null){
            tvEndDateText.setText(new SimpleDateFormat("dd/MM/yyyy").format(dateEnd));
            tvEndHourText.setText(new SimpleDateFormat("HH:mm").format(dateEnd));
        }
        tvPlaceText.setText(appointment.getLocation());
        // An empty recurrence type hides both the caption and the value.
        if(appointment.getRecurrenceType().isEmpty()){
            tvRecurrence.setVisibility(View.GONE);
            tvRecurrenceText.setVisibility(View.GONE);
        }else {
            tvRecurrenceText.setText(appointment.getRecurrenceType());
        }
        // All-day events hide the start and end hours and show the all-day row with "yes"; other
        // events hide the all-day row instead.
        if(appointment.isAllDayEvent()){
            tvEndHour.setVisibility(View.GONE);
            tvEndHourText.setVisibility(View.GONE);
            tvStartHour.setVisibility(View.GONE);
            tvStartHourText.setVisibility(View.GONE);
            tvAllDayEventText.setText(getString(R.string.yes));

        }else {
            tvAllDayEvent.setVisibility(View.GONE);
            tvAllDayEventText.setVisibility(View.GONE);
        }
        // Both buttons go to onClick, which tells them apart by view id.
        tvReject.setOnClickListener(this);
        tvAccept.setOnClickListener(this);
        showAppointmentStatus();
        appointmentDAO = DAOFactory.getDAOFactory(getActivity()).getAppointmentDAO();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_APPOINTMENT, appointment);
    }


    @Override
    public void onClick(View view) {
        // Rejection needs no permission: status 0 (STATUS_REJECTED) is sent straight away, and the
        // progress dialog then waits for a service callback.
        if (view.getId() == tvReject.getId()) {
            ResourcesService resourcesService = new ResourcesService(getActivity(), null, this);
            resourcesService.confirmAppointment(appointment.getAppointmentId(), STATUS_REJECTED);
            progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
        } else if (view.getId() == tvAccept.getId()) {
            // The hosting activity is cast to BaseActivity, and the response listener is
            // registered before checkPermission so the outcome reaches it.
            BaseActivity baseActivity = (BaseActivity) getActivity();
            baseActivity.setPermissionResponse(new PermissionResponse() {
                @Override
                public void permissionDenied() {
                    // El permiso para poder acceder al calendario del dispositivo ha sido denegado
                }
                @Override
                public void permissionGranted(String permission) {

                    // On grant, the user sees the calendar notice first; the acceptance request is
                    // sent only when OK is pressed.
                    showTextDialog(getString(R.string.event),
                            getString(R.string.event_to_calendar_advise) ,
                            new AddEventToCalendar());
                }
                @Override
                public void allPermissionGranted(List<String> permissionsList) {
                }
            });
            baseActivity.checkPermission(Manifest.permission.WRITE_CALENDAR);

        }
    }

    @Override
    public void onLoadingStarted(String s, View view) {

    }

    @Override
    public void onLoadingFailed(String s, View view, FailReason failReason) {

    }

    /**
     * The image is made visible only after it has loaded; failed or cancelled loads change
     * nothing.
     */
    @Override
    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
        ivImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingCancelled(String s, View view) {

    }

    /**
     * Each service callback dismisses the progress dialog created when the request was sent.
     */
    @Override
    public void onAppointmentsResult(List<Appointment> appointmentList) {
        progressDialog.dismiss();
    }

    @Override
    public void onResourcesServiceError(String error) {
        progressDialog.dismiss();
    }

    @Override
    public void onResourceDeletedResult(boolean deletedCorrect, int resourceId) {
        progressDialog.dismiss();
    }

    @Override
    public void onAppointmentConfirmedResult(boolean appointmentConfirmedCorrect) {
        // The calendar query, both inserts and the reminder parsing all run inside this try, so a
        // failure there is only logged and the steps after the try still run.
        try {
            if (appointmentConfirmedCorrect) {
                // The accepted state is stored as the text "true" or "false", which is what
                // showAppointmentStatus compares against.
                appointment.setAccepted("true");
                addAppointmentToDeviceCalendar();
                showTextDialog(getString(R.string.event), getString(R.string.event_confirmed), null);
            } else {
                appointment.setAccepted("false");
            }
        } catch (Exception e) {
            // Podría saltar un permission denied si se ha cambiado desde ajustes
            Log.w(TAG, "No se ha podido guardar el evento en el calendario");
        }
        // Runs after the try whether or not the calendar write succeeded, so the accepted value
        // set above is both stored and shown.
        appointmentDAO.updateAppointment(appointment);
        showAppointmentStatus();
        progressDialog.dismiss();
    }


    /**
     * The accepted text is compared case-insensitively: "true" gives the accepted color and text,
     * and "false" gives the rejected ones. An empty value leaves the label untouched, and any
     * other non-empty value makes it visible without changing its text or color.
     */
    private void showAppointmentStatus(){
        if(!appointment.getIsAccepted().isEmpty()){
            tvStatus.setVisibility(View.VISIBLE);
            if(appointment.getIsAccepted().equalsIgnoreCase("true")){
                tvStatus.setBackgroundColor(getResources().getColor(R.color.color_event_accepted));
                tvStatus.setText(getString(R.string.event_accepted));
            }
            else if(appointment.getIsAccepted().equalsIgnoreCase("false")){
                tvStatus.setBackgroundColor(getResources().getColor(R.color.color_event_rejected));
                tvStatus.setText(getString(R.string.event_rejected));
            }
        }
    }

    /**
     * Muestra un diálogo con título, texto y listener de la función del botón accept
     * @param title titulo del diálogo
     * @param text texto del diálogo
     * @param listener listener de la función del botón accept
     */
    private void showTextDialog(String title, String text, DialogInterface.OnClickListener listener){
        // listener may be null, as for the confirmation message, and OK then just closes the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Writes the appointment as an event into a device calendar and adds a reminder if one is set.
     */
    private void addAppointmentToDeviceCalendar(){
        String calId = null;
        String[] projection = new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME};

        Uri calendars;
        // Newer platforms use the CalendarContract calendars table; older ones use the legacy
        // content URI with the same projection.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            calendars = CalendarContract.Calendars.CONTENT_URI;
        }else {
            calendars = Uri.parse("content://calendar/events");
        }
        Cursor managedCursor = getActivity().getContentResolver().query(calendars, projection, null, null, null);
        // The loop walks every calendar row and overwrites calId each time, so the event goes into
        // the last calendar returned; with no rows calId stays null.
        if (managedCursor.moveToFirst()){
            String calName;
            int nameCol = managedCursor.getColumnIndex(CalendarContract.Calendars.NAME);
            int idCol = managedCursor.getColumnIndex(CalendarContract.Calendars._ID);
            do {
                calName = managedCursor.getString(nameCol);
                calId = managedCursor.getString(idCol);
            } while (managedCursor.moveToNext());
        }
        managedCursor.close();

        // The device's default time zone is stored with the event, and getDate also parses in the
        // default time zone.
        TimeZone timeZone = TimeZone.getDefault();
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calId);
        event.put(CalendarContract.Events.TITLE, appointment.getSubject());
        event.put(CalendarContract.Events.DESCRIPTION, appointment.getDescription());
        event.put(CalendarContract.Events.EVENT_LOCATION, appointment.getLocation());
        event.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
        event.put(CalendarContract.Events.RRULE, appointment.getRecurrenceRule());
        // DTSTART and DTEND are epoch milliseconds. If getDate returns null here, getTime throws,
        // and the caller's catch logs it.
        long startDate = getDate(appointment.getStartDateTime()).getTime();
        long endDate = getDate(appointment.getEndDateTime()).getTime();
        event.put(CalendarContract.Events.DTSTART, startDate);
        event.put(CalendarContract.Events.DTEND, endDate);
        // ALL_DAY takes 1 or 0 rather than a boolean.
        event.put(CalendarContract.Events.ALL_DAY, appointment.isAllDayEvent() ? 1 : 0);

        Uri baseUri = CalendarContract.Events.CONTENT_URI;
        Uri uriEvent = getActivity().getContentResolver().insert(baseUri, event);

        // A reminder is added only for a non-empty, non-negative minute count; a value of 15
        // creates an alert 15 minutes before the start. A non-numeric value makes parseInt throw.
        if(!appointment.getReminder().isEmpty() && Integer.parseInt(appointment.getReminder()) >= 0) {
            ContentValues values = new ContentValues();
            // The new event's id is the last path segment of the Uri returned by the event insert.
            values.put(CalendarContract.Reminders.EVENT_ID, Long.parseLong(uriEvent.getLastPathSegment()));
            values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            values.put(CalendarContract.Reminders.MINUTES, Integer.parseInt(appointment.getReminder()));
            getActivity().getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, values);
        }
    }

    /**
     * Turns a string of the form yyyy-MM-ddTHH:mm:ss into a Date in the default time zone by
     * swapping 'T' for '_' and parsing it; returns null on a ParseException. parse(String) reads
     * only a leading match, so text after the seconds does not fail, while a string without 'T'
     * throws at index 1.
     */
    private Date getDate(String date){
        String hourAndDate = date.split("T")[0] + "_" + date.split("T")[1];
        Date dateUpdated = null;
        try {
            dateUpdated = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").parse(hourAndDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return  dateUpdated;
    }


    /**
     * Clase privada para añadir el evento al calendario del dispositivo
     */
    private class AddEventToCalendar implements DialogInterface.OnClickListener{

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Runs from the OK button of the calendar notice: sends status 1 (STATUS_ACCEPTED) and
            // shows the progress dialog that the service callbacks later dismiss.
            ResourcesService resourcesService = new ResourcesService(getActivity(), null, EventDetailFragment.this);
            resourcesService.confirmAppointment(appointment.getAppointmentId(), STATUS_ACCEPTED);
            progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
        }
    }
}
