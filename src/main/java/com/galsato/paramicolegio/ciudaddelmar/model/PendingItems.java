package com.galsato.paramicolegio.ciudaddelmar.model;

import android.util.Log;

import com.galsato.paramicolegio.ciudaddelmar.exceptions.SoapParseException;

import org.ksoap2.serialization.SoapObject;

/**
 * Entidad para representar las cantidades de elementos pendientes.
 */
public class PendingItems {

    private static final String TAG = PendingItems.class.getSimpleName();

    /* SOAP Properties */
    public static final String SOAP_PROPERTY_PENDING_ITEMS_TO_READ = "PendingItemsToRead";
    public static final String SOAP_PROPERTY_HOME = "Home";
    public static final String SOAP_PROPERTY_MESSAGES = "Messages";
    public static final String SOAP_PROPERTY_APPOINTMENTS = "Appointments";
    public static final String SOAP_PROPERTY_DOCUMENTS = "Documents";
    public static final String SOAP_PROPERTY_CHATS = "Chats";
    public static final String SOAP_PROPERTY_SPONSORS = "Sponsors";

    /**
     * Per-screen counts of pending items as received from the service. After parsing they only
     * change through the decrement methods below.
     */
    private int home;
    private int messages;
    private int appointments;
    private int documents;
    private int chats;
    private int sponsors;

    /**
     * Constructor.
     *
     * @param home         elementos pendientes de la pantalla principal
     * @param messages     elementos pendientes de la pantalla de comunicaciones
     * @param appointments elementos pendientes de la pantalla de citaciones
     * @param documents    elementos pendientes de la pantalla de documentos
     * @param chats        elementos pendientes de la pantalla de chats
     * @param sponsors     elementos pendientes de la pantalla de patrocinadores
     */
    public PendingItems(int home, int messages, int appointments, int documents, int chats, int sponsors) {
        // Values are stored as given, with no range check.
        this.home = home;
        this.messages = messages;
        this.appointments = appointments;
        this.documents = documents;
        this.chats = chats;
        this.sponsors = sponsors;
    }

    /**
     * Obtiene un objeto SOAP y construye a partir de ella el objeto de la entidad.
     *
     * @param object SOAP object
     * @return PendingItems
     */
    public static PendingItems pendingItemsFromSOAP(SoapObject object) throws SoapParseException {
        try {
            // All six counters must be present and parse as ints; any failure becomes a
            // SoapParseException and no object is returned.
            SoapObject pendingItemsSoapObject = (SoapObject) object.getProperty(SOAP_PROPERTY_PENDING_ITEMS_TO_READ);

            int home = Integer.parseInt(pendingItemsSoapObject.getProperty(SOAP_PROPERTY_HOME).toString());
            int messages = Integer.parseInt(pendingItemsSoapObject.getProperty(SOAP_PROPERTY_MESSAGES).toString());
            int appointments = Integer.parseInt(pendingItemsSoapObject.getProperty(SOAP_PROPERTY_APPOINTMENTS).toString());
            int documents = Integer.parseInt(pendingItemsSoapObject.getProperty(SOAP_PROPERTY_DOCUMENTS).toString());
            int chats = Integer.parseInt(pendingItemsSoapObject.getProperty(SOAP_PROPERTY_CHATS).toString());
            int sponsors = Integer.parseInt(pendingItemsSoapObject.getProperty(SOAP_PROPERTY_SPONSORS).toString());

            return new PendingItems(home, messages, appointments, documents, chats, sponsors);

        } catch (Exception e) {
            Log.e(TAG, "Error parseando objetos SOAP, lanzo excepción");
            throw new SoapParseException("Error parseando objetos SOAP Message");
        }
    }

    public int getHome() {
        return home;
    }

    public int getMessages() {
        return messages;
    }

    public int getAppointments() {
        return appointments;
    }

    public int getDocuments() {
        return documents;
    }

    public int getChats() {
        return chats;
    }

    public int getSponsors() {
        return sponsors;
    }

    /**
     * Each of these single-step decrements subtracts one and stops at zero, e.g. 1 becomes 0 and 0
     * stays 0.
     */
    public void decrementHome(int home) {
        this.home = this.home > 0 ? this.home - 1 : 0;
    }

    public void decrementMessages() {
        this.messages = this.messages > 0 ? this.messages - 1 : 0;
    }

    public void decrementAppointments() {
        this.appointments = this.appointments > 0 ? this.appointments - 1 : 0;
    }

    public void decrementDocuments() {
        this.documents = this.documents > 0 ? this.documents - 1 : 0;
    }

    /**
     * Subtracts the given amount but never below zero. For example, chats 3 with decrement 5 gives
     * 0, and chats 5 with decrement 2 gives 3. A count already at zero or below is left unchanged.
     */
    public void decrementChats(int decrement) {
        if (this.chats > 0) {
            if (this.chats < decrement) {
                this.chats = 0;
            } else {
                this.chats -= decrement;
            }
        }
    }

    public void decrementSponsors() {
        this.sponsors = this.sponsors > 0 ? this.sponsors - 1 : 0;
    }
}
