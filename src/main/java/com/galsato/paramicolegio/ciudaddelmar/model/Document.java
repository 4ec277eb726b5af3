/*
 * Parses a SOAP list of documents, groups them by folder name, and lets single documents travel as
 * Parcelables. fromSOAP reads each child's id, name, size in KB, two date strings, folder, URL and
 * first-page image URL. It files each document under its folder in a map that keeps first-seen
 * folder order. Every parsed document starts with an empty localPath, which setLocalPath can
 * change afterward and which parceling carries along with the other fields.
 */
package com.galsato.paramicolegio.ciudaddelmar.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.galsato.paramicolegio.ciudaddelmar.exceptions.SoapParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class Document implements Parcelable {
    public static final String SOAP_PROPERTY_DOCUMENT_ID = "DocumentId";
    public static final String SOAP_PROPERTY_NAME = "Name";
    public static final String SOAP_PROPERTY_SIZE_IN_KB = "SizeInKB";
    public static final String SOAP_PROPERTY_MODIFIED_DATE_TIME = "ModifiedDateTime";
    public static final String SOAP_PROPERTY_UPLOADED_DATE_TIME = "UploadedDateTime";
    public static final String SOAP_PROPERTY_FILE_FOLDER = "FileFolder";
    public static final String SOAP_PROPERTY_URL = "Url";
    public static final String SOAP_PROPERTY_FIRST_PAGE_IMAGE_URL = "FirstPageImageUrl";

    private static final String TAG = Document.class.getSimpleName();
    private int id;
    private String name;
    private int size;
    private String dateModified;
    private String dateUploaded;
    private String folder;
    private String url;
    private String imageUrl;
    /**
     * Empty when built by fromSOAP; it is only filled in through setLocalPath or the constructors.
     */
    private String localPath;

    public Document(int id, String name, int size, String dateModified, String dateUploaded, String folder, String url, String imageUrl, String localPath) {
        this.id = id;
        this.name = name;
        this.size = size;
        this.dateModified = dateModified;
        this.dateUploaded = dateUploaded;
        this.folder = folder;
        this.url = url;
        this.imageUrl = imageUrl;
        this.localPath = localPath;
    }

    /**
     * Maps each folder name to the documents in that folder. Children A in 'X', B in 'Y' and C in
     * 'X' give {X: [A, C], Y: [B]}, with folders in first-seen order and documents in response
     * order. An empty parent gives an empty map; any failure throws SoapParseException and the
     * partial map is dropped.
     */
    public static Map<String, List<Document>> fromSOAP(SoapObject soapObject) throws SoapParseException {
        Map<String, List<Document>> documents = new LinkedHashMap<>();
        try {
            for (int i = 0; i < soapObject.getPropertyCount(); i++) {
                SoapObject documentSoapObject = (SoapObject) soapObject.getProperty(i);
                // The id and size must be plain integers; a decimal size such as '12.5' fails
                // parseInt and aborts the whole parse.
                int id = Integer.parseInt(documentSoapObject.getProperty(SOAP_PROPERTY_DOCUMENT_ID).toString());
                String name = documentSoapObject.getProperty(SOAP_PROPERTY_NAME).toString();
                int size = Integer.parseInt(documentSoapObject.getProperty(SOAP_PROPERTY_SIZE_IN_KB).toString());
                // Both dates are kept as the raw response text, with no parsing.
                String dateModified = documentSoapObject.getProperty(SOAP_PROPERTY_MODIFIED_DATE_TIME).toString();
                String dateUploaded = documentSoapObject.getProperty(SOAP_PROPERTY_UPLOADED_DATE_TIME).toString();
                String folder = documentSoapObject.getProperty(SOAP_PROPERTY_FILE_FOLDER).toString();
                String url = documentSoapObject.getProperty(SOAP_PROPERTY_URL).toString();
                String imageUrl = documentSoapObject.getProperty(SOAP_PROPERTY_FIRST_PAGE_IMAGE_URL).toString();

                Document document = new Document(id, name, size, dateModified, dateUploaded, folder, url, imageUrl, "");
                // The first document of a folder starts a new list, and later documents are
                // appended to it.
                if (documents.get(folder) == null) {
                    // Arrays.asList alone returns a fixed-size list, so it is copied into an
                    // ArrayList to allow the add in the else branch.
                    List<Document> docList = new ArrayList<>(Arrays.asList(document));
                    documents.put(folder, docList);
                } else
                    documents.get(folder).add(document);
            }
        } catch (Exception e) {
            Log.w(TAG, "Error parseando el objeto documento, lanzo excepción");
            throw new SoapParseException("Error parseando el objeto documento desde el SOAP");
        }
        return documents;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public String getDateModified() {
        return dateModified;
    }

    public String getDateUploaded() {
        return dateUploaded;
    }

    public String getFolder() {
        return folder;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.size);
        dest.writeString(this.dateModified);
        dest.writeString(this.dateUploaded);
        dest.writeString(this.folder);
        dest.writeString(this.url);
        dest.writeString(this.imageUrl);
        dest.writeString(this.localPath);
    }

    private Document(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.size = in.readInt();
        this.dateModified = in.readString();
        this.dateUploaded = in.readString();
        this.folder = in.readString();
        this.url = in.readString();
        this.imageUrl = in.readString();
        this.localPath = in.readString();
    }

    /**
     * The static field Android uses to rebuild Document instances and arrays of them from a
     * Parcel.
     */
    public static final Parcelable.Creator<Document> CREATOR = new Parcelable.Creator<Document>() {
        @Override
        public Document createFromParcel(Parcel source) {
            return new Document(source);
        }

        @Override
        public Document[] newArray(int size) {
            return new Document[size];
        }
    };
}
