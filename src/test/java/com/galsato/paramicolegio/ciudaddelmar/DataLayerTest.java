/*
 * Exercises the app's storage under Robolectric: UserManager keeps the signed-in user and token,
 * and DAOFactory hands out message, appointment and document DAOs over the application context.
 * The first test stores a user with messages and an appointment, checks the pending counts, marks
 * one message read and deletes another, then shows that logout empties user, token, messages and
 * appointments. The second keeps documents by folder and tracks a local file path per document id
 * through a save, a round trip of the local list, and a delete.
 */
package com.galsato.paramicolegio.ciudaddelmar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.galsato.paramicolegio.ciudaddelmar.dao.DAOFactory;
import com.galsato.paramicolegio.ciudaddelmar.model.Appointment;
import com.galsato.paramicolegio.ciudaddelmar.model.Document;
import com.galsato.paramicolegio.ciudaddelmar.model.Message;
import com.galsato.paramicolegio.ciudaddelmar.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The stored user, messages, appointments and documents, as the app keeps them. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * The Robolectric application; the singletons below are fetched from it, so both tests share
     * their state.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only the id and the read flag vary; passing false makes the appointment count as pending, as
     * the count of 1 below shows.
     */
    private static Appointment appointment(int id, boolean read) {
        return new Appointment("2026-12-20T10:00:00", "2026-12-20T11:00:00", "anyType{}", "", "", 15,
                false, id, "", "", read, "Tutoría", "Reunión", "Aula 3", "", "");
    }

    @Test
    public void userMessagesAndAppointmentsRoundTripUntilLogout() {
        UserManager userManager = UserManager.getInstance(context);
        // UserManager is per application, so a user left by another test is logged out first and
        // the counts start from this test's data.
        if (userManager.getCurrentUser() != null) userManager.logout(); // another test's user
        userManager.setCurrentUser(new User("u-1", 7, "Ana", "Pérez", "600111222", "ana@example.org"));
        userManager.setToken("token-1");
        DAOFactory dao = DAOFactory.getDAOFactory(context);
        // Message 1 has false and message 2 has true in third place, which leaves one pending
        // message.
        dao.getMessageDAO().insertMessages(Arrays.asList(
                new Message(1, "2026-12-01T09:00:00", false, "", "Excursión", "Texto", ""),
                new Message(2, "2026-12-02T09:00:00", true, "", "Notas", "Texto", "")));
        dao.getAppointmentDAO().insertAppointment(Arrays.asList(appointment(5, false)));

        assertEquals("ana@example.org", userManager.getCurrentUser().getEmail());
        assertEquals(2, dao.getMessageDAO().getAllMessages().size());
        assertEquals(1, dao.getMessageDAO().getPendingMessagesCount());
        assertEquals(1, dao.getAppointmentDAO().getPendingAppointmentsCount());

        // The order getAllMessages returns is not assumed, so the entry with id 1 is picked either
        // way.
        Message first = dao.getMessageDAO().getAllMessages().get(0).getMessageId() == 1
                ? dao.getMessageDAO().getAllMessages().get(0) : dao.getMessageDAO().getAllMessages().get(1);
        first.setRead(true);
        // The read flag only counts once updateMessage stores it: pending goes from 1 to 0.
        dao.getMessageDAO().updateMessage(first);
        assertEquals(0, dao.getMessageDAO().getPendingMessagesCount());
        dao.getMessageDAO().deleteMessage(2);
        assertEquals(1, dao.getMessageDAO().getAllMessages().size());

        // Logout clears more than the account: the stored messages and appointments go with it.
        userManager.logout();
        assertNull(userManager.getCurrentUser());
        assertNull(userManager.getToken());
        assertTrue(dao.getMessageDAO().getAllMessages().isEmpty());
        assertTrue(dao.getAppointmentDAO().getAllAppointments().isEmpty());
    }

    @Test
    public void documentsAreKeptByFolderWithTheirLocalFile() {
        DAOFactory dao = DAOFactory.getDAOFactory(context);
        Map<String, List<Document>> folders = new HashMap<>();
        folders.put("Circulares", Collections.singletonList(
                new Document(3, "Calendario", 12, "2026-12-01", "2026-12-01", "Circulares", "http://127.0.0.1/c.pdf", "", null)));
        dao.getDocumentDAO().insertDocuments(folders);
        // The local path is kept against document id 3, apart from the folder map inserted above.
        dao.getDocumentDAO().saveDocumentOnDisk(3, "/tmp/c.pdf");

        assertEquals("Calendario", dao.getDocumentDAO().getDocumentsByFolder("Circulares").get(0).getName());
        assertEquals("/tmp/c.pdf", dao.getDocumentDAO().getDocument(3).getLocalPath());
        // Reading the local list and saving it back must leave the stored path as it was.
        dao.getDocumentDAO().saveAllDocumentLocal(dao.getDocumentDAO().getAllDocumentLocal()); // the local list saved back
        assertEquals("/tmp/c.pdf", dao.getDocumentDAO().getDocument(3).getLocalPath());
        dao.getDocumentDAO().deleteDocumentFromDisk(3);
        // After the delete, only a path other than the saved one is required.
        assertFalse("/tmp/c.pdf".equals(dao.getDocumentDAO().getDocument(3).getLocalPath()));
    }
}
