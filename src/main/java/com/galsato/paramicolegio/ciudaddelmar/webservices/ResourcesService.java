/*
 * Requests the current user's messages, appointments and pending item count, plus single message
 * and appointment lookups, deletions and appointment confirmation, and reports the replies to up
 * to three optional callbacks. Every request carries the receiver and user ids of the user that
 * UserManager holds. Every reply comes back to the one connectionResult, which cannot tell which
 * request was sent. It therefore tries the shapes in a fixed nested order (message list, message
 * description, deletion flag, appointment list, OkMessage confirmation, pending item count) and
 * reports a parse error when none match. currentResourceId carries a value from the request to the
 * reply that the reply itself lacks.
 */
package com.galsato.paramicolegio.ciudaddelmar.webservices;

import android.content.Context;
import android.util.Log;

import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.exceptions.SoapParseException;
import com.galsato.paramicolegio.ciudaddelmar.model.Appointment;
import com.galsato.paramicolegio.ciudaddelmar.model.Message;
import com.galsato.paramicolegio.ciudaddelmar.model.PendingItems;
import com.galsato.paramicolegio.ciudaddelmar.model.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

/**
 * Servicio del conjunto de operaciones de recursos (mensajes, eventos, elementos pendientes)
 */
public class ResourcesService extends Service {
    private static final String TAG = ResourcesService.class.getSimpleName();

    private static final String SOAP_PROPERTY_OK_MESSAGE = "OkMessage";
    private static final String SOAP_PROPERTY_VALUE = "Value";
    private AppointmentsServiceCallback appointmentsCallback;
    private MessagesServiceCallback messageCallback;
    /**
     * Null when the three-argument constructor is used; replies then go only to the message and
     * appointment callbacks.
     */
    private PendingItemsToReadServiceCallback pendingItemsToReadServiceCallback;
    /**
     * Set by deleteMessage and deleteAppointment to the deleted id and by confirmAppointment to
     * the confirm flag; connectionResult reads it back because those replies carry no id. Only the
     * last request's value is kept, so overlapping requests share it.
     */
    private int currentResourceId = 0;

    public ResourcesService(Context context, MessagesServiceCallback messageCallback, AppointmentsServiceCallback appointmentsCallback) {
        super(context);
        this.messageCallback = messageCallback;
        this.appointmentsCallback = appointmentsCallback;
        this.pendingItemsToReadServiceCallback = null;
    }

    public ResourcesService(Context context, MessagesServiceCallback messageCallback, AppointmentsServiceCallback appointmentsCallback, PendingItemsToReadServiceCallback pendingItemsToReadServiceCallback) {
        super(context);
        this.messageCallback = messageCallback;
        this.appointmentsCallback = appointmentsCallback;
        this.pendingItemsToReadServiceCallback = pendingItemsToReadServiceCallback;

    }

    /**
     * Obtiene los mensajes pendientes o todos (GetAllAppMobileMessages)
     *
     * @param method
     */
    public void getMessages(SOAPMethod method) {
        // The caller picks the list operation, for example GET_APP_MOBILE_PENDING_MESSAGES or
        // GET_ALL_APP_MOBILE_MESSAGES; both take the same two ids.
        User currentUser = UserManager.getInstance(context).getCurrentUser();

        Map<String, Object> params = new HashMap<>();
        params.put(EventellingApplication.RECEIVER_ID, currentUser.getReceiverId());
        params.put(EventellingApplication.USER_ID, currentUser.getUserId());

        execute(method, params);
    }

    /**
     * Obtiene un mensaje
     *
     * @param messageId
     */
    public void getMessage(int messageId) {
        User currentUser = UserManager.getInstance(context).getCurrentUser();

        Map<String, Object> params = new HashMap<>();
        params.put(EventellingApplication.RECEIVER_ID, currentUser.getReceiverId());
        params.put(EventellingApplication.USER_ID, currentUser.getUserId());
        params.put(EventellingApplication.MESSAGE_ID, messageId);

        execute(SOAPMethod.GET_APP_MOBILE_MESSAGE, params);
    }

    /**
     * Borra el mensaje
     *
     * @param messageId
     */
    public void deleteMessage(int messageId) {
        // The id is remembered so that the deletion reply, which only holds a Value flag, can be
        // reported with the message it refers to.
        currentResourceId = messageId;
        User currentUser = UserManager.getInstance(context).getCurrentUser();

        Map<String, Object> params = new HashMap<>();
        params.put(EventellingApplication.RECEIVER_ID, currentUser.getReceiverId());
        params.put(EventellingApplication.USER_ID, currentUser.getUserId());
        params.put(EventellingApplication.MESSAGE_ID, messageId);

        execute(SOAPMethod.DELETE_APP_MOBILE_MESSAGE, params);
    }

    /**
     * Obtiene los eventos pendientes o todos (GetPendingAppMobileAppointments)
     *
     * @param method
     */
    public void getAppointments(SOAPMethod method) {
        User currentUser = UserManager.getInstance(context).getCurrentUser();

        Map<String, Object> params = new HashMap<>();
        params.put(EventellingApplication.RECEIVER_ID, currentUser.getReceiverId());

        params.put(EventellingApplication.USER_ID, currentUser.getUserId());

        execute(method, params);
    }

    /**
     * Obtiene un evento
     *
     * @param appointmentId
     */
    public void getAppointment(int appointmentId) {
        User currentUser = UserManager.getInstance(context).getCurrentUser();

        Map<String, Object> params = new HashMap<>();
        params.put(EventellingApplication.RECEIVER_ID, currentUser.getReceiverId());

        params.put(EventellingApplication.USER_ID, currentUser.getUserId());
        params.put(EventellingApplication.APPOINTMENT_ID, appointmentId);

        execute(SOAPMethod.GET_APP_MOBILE_APPOINTMENT, params);
    }

    /**
     * Borra el evento
     *
     * @param appointmentId
     */
    public void deleteAppointment(int appointmentId) {
        // As in deleteMessage, the reply is reported as a deletion of this id, through whichever
        // callback connectionResult picks.
        currentResourceId = appointmentId;
        User currentUser = UserManager.getInstance(context).getCurrentUser();

        Map<String, Object> params = new HashMap<>();
        params.put(EventellingApplication.RECEIVER_ID, currentUser.getReceiverId());
        params.put(EventellingApplication.USER_ID, currentUser.getUserId());
        params.put(EventellingApplication.APPOINTMENT_ID, appointmentId);

        execute(SOAPMethod.DELETE_APP_MOBILE_APPOINTMENT, params);
    }

    /**
     * Confirma, o rechaza un evento
     *
     * @param appointmentId
     * @param confirm       si es 1 se confirma, sino se rechaza
     */
    public void confirmAppointment(int appointmentId, int confirm) {
        // Stores the confirm flag, not the appointment id; the OkMessage branch of
        // connectionResult reports confirmed only when it equals 1, so a confirm of 0 or 2 both
        // come back as false.
        currentResourceId = confirm;
        User currentUser = UserManager.getInstance(context).getCurrentUser();

        Map<String, Object> params = new HashMap<>();
        params.put(EventellingApplication.RECEIVER_ID, currentUser.getReceiverId());
        params.put(EventellingApplication.USER_ID, currentUser.getUserId());
        params.put(EventellingApplication.APPOINTMENT_ID, appointmentId);
        params.put(EventellingApplication.ACCEPT_APPOINTMENT, confirm);

        execute(SOAPMethod.CONFIRM_APPOINTMENT, params);
    }

    /**
     * The count reaches a callback only when one was given to the four-argument constructor.
     */
    public void getPendingItemsNumber() {
        User currentUser = UserManager.getInstance(context).getCurrentUser();

        Map<String, Object> params = new HashMap<>();
        params.put(EventellingApplication.RECEIVER_ID, currentUser.getReceiverId());
        params.put(EventellingApplication.USER_ID, currentUser.getUserId());

        execute(SOAPMethod.GET_NUMBER_OF_PENDING_ITEMS_TO_READ, params);
    }

    @Override
    protected void connectionResult(SoapObject result) {
        //Intento parsear los mensajes
        try {
            Log.d(TAG, "Busco mensajes");

            // Tried first; a reply of any other shape raises SoapParseException and falls to the
            // description attempt. With a null message callback, a successful list is dropped.
            List<Message> messages = Message.pendingMessagesFromSOAP(result);
            if (messageCallback != null)
                messageCallback.onMessagesResult(messages);
        } catch (SoapParseException e) {
            Log.w(TAG, "Error obteniendo mensajes, pruebo con la descripcion de una noticia");

            try {
                Log.d(TAG, "busco un mensaje descripcion");

                // A single message reply holds the message text and an optional URL; the URL
                // defaults to an empty string when absent.
                String description = result.getProperty(Message.SOAP_PROPERTY_APP_MOBILE_MESSAGE).toString();
                String url = result.getPropertySafely(Message.SOAP_PROPERTY_APP_MOBILE_MESSAGE_URL, "").toString();
                messageCallback.onAppMobileMessageResult(description, url);
            } catch (Exception ex) {
                Log.e(TAG, "Error parseando SOAP");
                try {
                    Log.d(TAG, "busco el borrado de un recurso");

                    // A deletion reply holds a Value property read as a boolean, so any text other
                    // than true, ignoring case, reports false.
                    boolean deleted = Boolean.parseBoolean(result.getProperty(SOAP_PROPERTY_VALUE).toString());
                    // Deletion results go to the message callback when one exists, and otherwise
                    // to the appointment callback, even for an appointment deletion, since both
                    // share ResourcesServiceCallback.
                    if (messageCallback != null) {
                        messageCallback.onResourceDeletedResult(deleted, currentResourceId);
                    } else if (appointmentsCallback != null) {
                        appointmentsCallback.onResourceDeletedResult(deleted, currentResourceId);
                    }
                } catch (Exception exx) {
                    Log.e(TAG, "Error parseando SOAP Appointment");
                    try {
                        Log.d(TAG, "busco la lista de eventos");

                        // Reached when no readable Value property was found; without an
                        // appointment callback the list goes nowhere.
                        List<Appointment> appointments = Appointment.pendingAppointmentsFromSOAP(result);
                        if (appointmentsCallback != null) {
                            appointmentsCallback.onAppointmentsResult(appointments);

                        }
                    } catch (SoapParseException pe) {
                        Log.e(TAG, "Error parseando SOAP Appointment");
                        try {
                            Log.d(TAG, "busco OK message");

                            // An empty or absent OkMessage does not count as a confirmation and
                            // falls through to the pending items attempt; a non-empty one ends the
                            // handling here.
                            String message = result.getPropertySafely(SOAP_PROPERTY_OK_MESSAGE, "").toString();
                            if (appointmentsCallback != null && message != null && !message.isEmpty()) {
                                // currentResourceId was set to the confirm flag, so
                                // confirmAppointment(id, 1) reports true and any other flag
                                // reports false.
                                appointmentsCallback.onAppointmentConfirmedResult(currentResourceId == 1);
                                return;
                            }
                        } catch (Exception okMessageException) {
                            Log.e(TAG, "Error parseando SOAP Ok Message");

                        }
                        try {
                            Log.d(TAG, "busco pendings items");

                            // Tried last; any exception, not just a parse error, leads to the
                            // generic error below.
                            PendingItems pendingItems = PendingItems.pendingItemsFromSOAP(result);
                            if (pendingItemsToReadServiceCallback != null) {
                                pendingItemsToReadServiceCallback.onPendingItemsToReadResult(pendingItems);
                            }
                        } catch (Exception pendingItemsException) {
                            // The parse error goes to the first callback that is set, in the same
                            // order as connection errors.
                            if (messageCallback != null) {
                                messageCallback.onResourcesServiceError("Error parseando de SOAP");
                            } else if (appointmentsCallback != null) {
                                appointmentsCallback.onResourcesServiceError("Error parseando de SOAP");
                            } else if (pendingItemsToReadServiceCallback != null) {
                                pendingItemsToReadServiceCallback.onResourcesServiceError("Error parseando de SOAP");
                            }

                        }
                    }
                }
            }
        }
    }

    @Override
    protected void connectionError(String errorMsg) {
        // Connection errors reach one callback, in the order message, appointments, pending items.
        if (messageCallback != null) {
            messageCallback.onResourcesServiceError(errorMsg);
        } else if (appointmentsCallback != null) {
            appointmentsCallback.onResourcesServiceError(errorMsg);
        } else if (pendingItemsToReadServiceCallback != null) {
            pendingItemsToReadServiceCallback.onResourcesServiceError(errorMsg);
        }
    }

    /**
     * Callback for message replies: the list and single-message results, plus the shared deletion
     * and error calls.
     */
    public interface MessagesServiceCallback extends ResourcesServiceCallback {
        void onMessagesResult(List<Message> messages);

        void onAppMobileMessageResult(String description, String url);
    }

    /**
     * Base of the three callbacks; deletion results and errors are delivered through it, so any of
     * them can receive them.
     */
    public interface ResourcesServiceCallback {

        void onResourceDeletedResult(boolean deleted, int resourceId);

        void onResourcesServiceError(String errorMsg);
    }

    /**
     * Receives appointment lists and confirm results; it gets deletions only when no message
     * callback is set.
     */
    public interface AppointmentsServiceCallback extends ResourcesServiceCallback {
        void onAppointmentsResult(List<Appointment> appointments);

        void onAppointmentConfirmedResult(boolean confirmed);
    }

    /**
     * Receives the pending item count; it sees errors only when both other callbacks are null.
     */
    public interface PendingItemsToReadServiceCallback extends ResourcesServiceCallback {
        void onPendingItemsToReadResult(PendingItems pendingItems);
    }
}
