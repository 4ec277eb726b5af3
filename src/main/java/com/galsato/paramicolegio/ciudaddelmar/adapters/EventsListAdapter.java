package com.galsato.paramicolegio.ciudaddelmar.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galsato.paramicolegio.ciudaddelmar.R;
import com.galsato.paramicolegio.ciudaddelmar.fragments.events.BaseEventFragment;
import com.galsato.paramicolegio.ciudaddelmar.model.Appointment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Swipe rows of the appointments list. The front shows the appointment (image, subject, start,
 * place and whether it was accepted or rejected; unread in bold) and the back its delete action,
 * which goes to the callback. It shows the very list it is given; the fragment refills that list
 * in place.
 */
public class EventsListAdapter extends ArrayAdapter<Appointment> {

    private static final String TAG = EventsListAdapter.class.getSimpleName();

    private Context context;
    private List<Appointment> appointments;
    private DeleteEventActionCallback callback;

    public EventsListAdapter(Fragment fragment, List<Appointment> appointments, DeleteEventActionCallback callback) {
        super(fragment.getActivity(), R.layout.row_event, appointments);
        this.context = fragment.getActivity();
        this.appointments = appointments;
        this.callback = callback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = LayoutInflater.from(context).inflate(R.layout.row_event, parent, false);

        ImageView ivImage = (ImageView) v.findViewById(R.id.ivImage);
        TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
        TextView tvDate = (TextView) v.findViewById(R.id.tvDate);
        TextView tvPlace = (TextView) v.findViewById(R.id.tvPlace);
        TextView tvStatus = (TextView) v.findViewById(R.id.tvStatus);
        TextView tvDelete = (TextView) v.findViewById(R.id.tvDelete);

        final Appointment appointment = appointments.get(position);

        tvTitle.setText(appointment.getSubject());
        tvDate.setText(formatDate(appointment.getStartDateTime(), appointment.isAllDayEvent()));

        if (appointment.getLocation() == null || appointment.getLocation().isEmpty()) {
            tvPlace.setVisibility(View.GONE);
        } else {
            tvPlace.setText(appointment.getLocation());
        }

        if (appointment.getImageUrl() == null || appointment.getImageUrl().isEmpty()) {
            ivImage.setVisibility(View.GONE);
        } else {
            ImageLoader.getInstance().displayImage(appointment.getImageUrl(), ivImage);
        }

        // Unread rows are bold; "true" / "false" show the accepted or rejected label, and an
        // unconfirmed appointment ("") shows none.
        switch (getStatus(appointment)) {
            case BaseEventFragment.STATUS_ACCEPTED:
                tvStatus.setText(R.string.event_accepted);
                tvStatus.setTextColor(context.getResources().getColor(R.color.color_event_accepted));
                break;
            case BaseEventFragment.STATUS_REJECTED:
                tvStatus.setText(R.string.event_rejected);
                tvStatus.setTextColor(context.getResources().getColor(R.color.color_event_rejected));
                break;
            default:
                tvStatus.setVisibility(View.GONE);
                break;
        }
        tvTitle.setTypeface(null, appointment.isRead() ? Typeface.NORMAL : Typeface.BOLD);

        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.deleteEvent(appointment.getAppointmentId());
            }
        });

        return v;
    }

    @Override
    public int getCount() {
        return appointments.size();
    }

    @Override
    public Appointment getItem(int position) {
        return appointments.get(position);
    }

    /**
     * One of the BaseEventFragment states. Unread comes first, whatever the answer.
     */
    private int getStatus(Appointment appointment) {
        if (!appointment.isRead()) {
            return BaseEventFragment.STATUS_UNREAD;
        } else if ("true".equalsIgnoreCase(appointment.getIsAccepted())) {
            return BaseEventFragment.STATUS_ACCEPTED;
        } else if ("false".equalsIgnoreCase(appointment.getIsAccepted())) {
            return BaseEventFragment.STATUS_REJECTED;
        }
        return BaseEventFragment.STATUS_UNCONFIRMED;
    }

    /**
     * "2016-03-05T17:30:00" becomes "05/03/2016 17:30", or "05/03/2016" for an all-day event;
     * text in another format is shown as is.
     */
    private String formatDate(String dateTime, boolean allDay) {
        if (dateTime == null) {
            return "";
        }
        try {
            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            SimpleDateFormat viewFormat = new SimpleDateFormat(allDay ? "dd/MM/yyyy" : "dd/MM/yyyy HH:mm");
            return viewFormat.format(serverFormat.parse(dateTime));
        } catch (ParseException e) {
            return dateTime;
        }
    }

    /**
     * Receives the id of the appointment whose delete action was tapped.
     */
    public interface DeleteEventActionCallback {
        void deleteEvent(int appointmentId);
    }
}
