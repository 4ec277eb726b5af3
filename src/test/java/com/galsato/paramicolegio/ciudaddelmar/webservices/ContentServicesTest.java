/*
 * Checks the content services against the server's seeded data: centres, country prefixes,
 * sponsors, messages, appointments, pending counts and documents. Helpers turn each listing into a
 * short string of ids, marking read items with "r", so that one assert covers both order and read
 * state after each step. The tests depend on call order: reading or deleting an item must finish
 * before the next listing or count is asked for, since each of those answers reflects the earlier
 * change.
 */
package com.galsato.paramicolegio.ciudaddelmar.webservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galsato.paramicolegio.ciudaddelmar.model.Appointment;
import com.galsato.paramicolegio.ciudaddelmar.model.Cluster;
import com.galsato.paramicolegio.ciudaddelmar.model.CountryCode;
import com.galsato.paramicolegio.ciudaddelmar.model.Document;
import com.galsato.paramicolegio.ciudaddelmar.model.Message;
import com.galsato.paramicolegio.ciudaddelmar.model.PendingItems;
import com.galsato.paramicolegio.ciudaddelmar.model.Sponsor;
import com.galsato.paramicolegio.ciudaddelmar.util.DownloadFileTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Centres, prefixes, sponsors, messages, appointments, pending counts and documents. */
@RunWith(RobolectricTestRunner.class)
public class ContentServicesTest extends ServiceTestBase {

    /**
     * Lists the current clusters and joins the ids of the subscribed ones with spaces, e.g.
     * "CDM-INF CDM-ESO".
     */
    private String subscribed(ClusterService service) {
        service.getCurrentClusters();
        String keys = "";
        for (Cluster c : this.<List<Cluster>>result("onClustersResult")) if (c.isSubscribed()) keys += c.getId() + " ";
        return keys.trim();
    }

    @Test
    public void centresAllMineAndUpdated() {
        newUser();
        ClusterService service = new ClusterService(context, listener(ClusterService.ClusterServiceCallback.class));
        service.getClusters();
        // getClusters lists all three centres, while subscribed keeps only the "CDM-PRI" that
        // newUser chose.
        assertEquals(3, this.<List<Cluster>>result("onClustersResult").size());
        assertEquals("CDM-PRI", subscribed(service));
        // The new comma-separated selection replaces the old one, since CDM-PRI no longer appears
        // as subscribed afterwards.
        service.updateClusters("CDM-INF,CDM-ESO");
        // Only the arrival of the callback matters here; the new state is read again through
        // subscribed.
        await("onClustersResult");
        assertEquals("CDM-INF CDM-ESO", subscribed(service));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void countryPrefixes() {
        new RegisterService(context, listener(RegisterService.RegisterServiceCallback.class)).getCountryCodes();
        Object[] result = await("onCountryCodesResult");
        // The callback passes a map of codes and, second, a key into that map; the entry for that
        // key must be Spain.
        CountryCode spain = ((Map<Integer, CountryCode>) result[0]).get(result[1]);
        assertEquals("España +34", spain.getCountryName() + " +" + spain.getCode());
    }

    @Test
    public void sponsorsAndAppUpdated() {
        // Only the app-updated and sponsor listeners are set; the change-password slot is null.
        AccessService service = new AccessService(context, listener(AccessService.AppUpdatedServiceCallback.class),
                listener(AccessService.SponsorServiceCallback.class), null);
        service.getSponsor();
        List<Sponsor> sponsors = result("onSponsorsResult");
        assertEquals(2, sponsors.size());
        assertTrue(sponsors.get(0).getWebUrl().endsWith("pages/ampa.html"));
        service.isAppUpdated();
        assertEquals(true, result("isAppUpdatedResult"));
    }

    private String messages(ResourcesService service, SOAPMethod method) {
        service.getMessages(method);
        String ids = "";
        // Each id is followed by "r" when the message is read, so a read message 2 shows as "2r".
        for (Message m : this.<List<Message>>result("onMessagesResult")) ids += m.getMessageId() + (m.isRead() ? "r " : " ");
        return ids.trim();
    }

    @Test
    public void messagesListedPendingAndAllThenReadAndDeleted() {
        newUser();
        ResourcesService service = new ResourcesService(context, listener(ResourcesService.MessagesServiceCallback.class), null);
        assertEquals("1 2", messages(service, SOAPMethod.GET_APP_MOBILE_PENDING_MESSAGES));
        // Opening message 2 marks it as read, so it drops out of the pending list and shows as
        // "2r" in the full list.
        service.getMessage(2);
        // The second argument is the page URL of the message.
        assertTrue(await("onAppMobileMessageResult")[1].toString().endsWith("pages/excursion.html"));
        assertEquals("1", messages(service, SOAPMethod.GET_APP_MOBILE_PENDING_MESSAGES));
        assertEquals("1 2r", messages(service, SOAPMethod.GET_ALL_APP_MOBILE_MESSAGES));

        service.deleteMessage(1);
        // A deletion reports success together with the deleted id.
        assertArrayEquals(new Object[]{true, 1}, await("onResourceDeletedResult"));
        assertEquals("2r", messages(service, SOAPMethod.GET_ALL_APP_MOBILE_MESSAGES));
        service.getMessage(1);
        // A deleted message cannot be opened again; the server's text arrives at the error
        // callback.
        assertEquals("El mensaje no existe", result("onResourcesServiceError"));
    }

    private String appointments(ResourcesService service, SOAPMethod method) {
        service.getAppointments(method);
        String ids = "";
        for (Appointment a : this.<List<Appointment>>result("onAppointmentsResult")) {
            // Each entry is the id, then "r" if the appointment is read, then its accepted value;
            // "1rtrue" means appointment 1 is read and accepted.
            ids += a.getAppointmentId() + (a.isRead() ? "r" : "") + a.getIsAccepted() + " ";
        }
        return ids.trim();
    }

    @Test
    public void appointmentsListedReadConfirmedAndDeleted() {
        newUser();
        ResourcesService service = new ResourcesService(context, null, listener(ResourcesService.AppointmentsServiceCallback.class));
        assertEquals("1 2 3", appointments(service, SOAPMethod.GET_PENDING_APPOINTMENT_LIST));
        service.getAppointment(2);
        // A single appointment still arrives through the list callback, as a one-element list.
        assertEquals("Fiesta del Pilar: no lectivo", this.<List<Appointment>>result("onAppointmentsResult").get(0).getSubject());
        assertEquals("1 3", appointments(service, SOAPMethod.GET_PENDING_APPOINTMENT_LIST));

        // Confirming appointment 1 also marks it as read, which is why it later shows as "1rtrue".
        service.confirmAppointment(1, 1);
        assertEquals(true, result("onAppointmentConfirmedResult"));
        service.deleteAppointment(3);
        assertArrayEquals(new Object[]{true, 3}, await("onResourceDeletedResult"));
        // Appointment 3 is gone, and 2 was marked read by getAppointment.
        assertEquals("1rtrue 2r", appointments(service, SOAPMethod.GET_ALL_APP_APPOINTMENT_LIST));
    }

    private String pending(ResourcesService service) {
        service.getPendingItemsNumber();
        PendingItems p = result("onPendingItemsToReadResult");
        // The four counts, joined with spaces: messages, appointments, documents, home.
        return p.getMessages() + " " + p.getAppointments() + " " + p.getDocuments() + " " + p.getHome();
    }

    @Test
    public void pendingCountsFollowWhatIsRead() {
        newUser();
        ResourcesService service = new ResourcesService(context, listener(ResourcesService.MessagesServiceCallback.class), null,
                listener(ResourcesService.PendingItemsToReadServiceCallback.class));
        // The home count is the sum of the other three: 2+3+3 gives 8, and after the reads below
        // 1+3+2 gives 6.
        assertEquals("2 3 3 8", pending(service));
        service.getMessage(1);
        await("onAppMobileMessageResult");
        HashMap<Integer, Long> times = new HashMap<>();
        times.put(1, 1500L);
        // Sending a viewing time for document 1 makes it count as read, lowering documents from 3
        // to 2.
        new DocsService(context, null).sendDocTimes(times, 1);
        // AsyncTasks run one after another: the times are in before the count is asked
        assertEquals("1 3 2 6", pending(service));
    }

    @Test
    public void documentsListedByFolderThenDownloaded() throws Exception {
        newUser();
        new DocsService(context, listener(DocsService.DocsServiceCallback.class)).getDocuments();
        Map<String, List<Document>> folders = result("onDocsResult");
        // The folder names are the keys, in this order.
        assertEquals("[Circulares, Comedor]", folders.keySet().toString());

        for (List<Document> docs : folders.values()) {
            for (Document doc : docs) {
                // The expected bytes come from the stub server's files folder, under the last path
                // segment of the document URL.
                byte[] file = Files.readAllBytes(Paths.get("stubs/wsserver/files", doc.getUrl().substring(doc.getUrl().lastIndexOf('/') + 1)));
                new DownloadFileTask(listener(DownloadFileTask.DownloadFileTaskListener.class), doc.getUrl(), doc.getName(), context).download();
                // onDownloadFinish gives the local path of the saved file, whose bytes must match.
                assertArrayEquals(file, Files.readAllBytes(Paths.get(this.<String>result("onDownloadFinish"))));
            }
        }
        // The recording listener keeps only the latest call of each name, so the progress is read
        // once, after all downloads, and must be 100.
        assertEquals((Integer) 100, result("onProgressUpdate"));
    }
}
