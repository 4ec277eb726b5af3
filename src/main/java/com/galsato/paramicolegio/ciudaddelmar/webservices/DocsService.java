/*
 * Loads the logged-in user's documents, grouped by string key, and sends per-page reading times
 * for one document. Both requests go through the inherited execute, and every reply is read by
 * connectionResult as a document map. A reply that is not a document map, including the reply to
 * sendDocTimes, is reported as an error. Every callback use is guarded by a null check, so the
 * callback may be null.
 */
package com.galsato.paramicolegio.ciudaddelmar.webservices;

import android.content.Context;
import android.util.Log;

import com.galsato.paramicolegio.ciudaddelmar.EventellingApplication;
import com.galsato.paramicolegio.ciudaddelmar.UserManager;
import com.galsato.paramicolegio.ciudaddelmar.exceptions.SoapParseException;
import com.galsato.paramicolegio.ciudaddelmar.model.Document;
import com.galsato.paramicolegio.ciudaddelmar.model.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class DocsService extends Service {

    private static final String TAG = DocsService.class.getSimpleName();
    public static final String SOAP_PROPERTY_OK_MESSAGE = "OkMessage";

    private DocsServiceCallback callback;

    public interface DocsServiceCallback {
        void onDocsResult(Map<String, List<Document>> documents);
        void onDocsServiceError(String error);
    }

    public DocsService(Context context, DocsServiceCallback callback) {
        super(context);
        this.callback = callback;
    }

    public void getDocuments() {
        Map<String, Object> parameters = new HashMap<>();
        User user = UserManager.getInstance(context).getCurrentUser();
        parameters.put(EventellingApplication.USER_ID, user.getUserId());
        parameters.put(EventellingApplication.RECEIVER_ID, user.getReceiverId());
        execute(SOAPMethod.GET_ALL_DOCUMENTS, parameters);
    }

    /**
     * Sends the document id with the page times flattened by getValuesToString, for example
     * "1-3000,2-4500".
     */
    public void sendDocTimes(HashMap<Integer, Long> pageNumberElapsedTimeTupleArray, int documentId) {
        String date = getValuesToString(pageNumberElapsedTimeTupleArray);
        Map<String, Object> parameters = new HashMap<>();
        User user = UserManager.getInstance(context).getCurrentUser();
        parameters.put(EventellingApplication.USER_ID, user.getUserId());
        parameters.put(EventellingApplication.RECEIVER_ID, user.getReceiverId());
        parameters.put(EventellingApplication.DOCUMENT_ID, documentId);
        parameters.put(EventellingApplication.DOCUMENT_TIMES, date);
        execute(SOAPMethod.SET_DOC_ELAPSED_TIME_READING, parameters);
    }

    @Override
    protected void connectionResult(SoapObject soapObject) {
        try {
            // Every reply is parsed as documents, so the reply to sendDocTimes reaches
            // onDocsServiceError unless it also parses as a document map.
            Map<String, List<Document>> documents = Document.fromSOAP(soapObject);
            if (callback != null) callback.onDocsResult(documents);
        } catch (SoapParseException e) {
            Log.w(TAG, "Error obteniendo documentos, devuelvo error");
            if (callback != null) callback.onDocsServiceError("Error obteniendo documentos");
        }
    }

    @Override
    protected void connectionError(String error) {
        if (callback != null) callback.onDocsServiceError(error);
    }

    /**
     * Writes each entry as page-elapsed and joins the entries with commas, then drops the trailing
     * comma. For example, {1=3000, 2=4500} gives "1-3000,2-4500", in HashMap iteration order,
     * which need not be page order. An empty map gives "".
     */
    private String getValuesToString(HashMap<Integer, Long> pageNumberElapsedTimeTupleArray) {
        String date = "";
        for (Integer key : pageNumberElapsedTimeTupleArray.keySet()) {
            date = date + key + "-" + pageNumberElapsedTimeTupleArray.get(key) + ",";
        }
        if (!date.isEmpty()) date = date.substring(0, date.length() - 1);
        return date;
    }
}
