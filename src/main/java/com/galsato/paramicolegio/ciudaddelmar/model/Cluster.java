/*
 * Turns a SOAP list of centres into Cluster objects and carries them between Android components as
 * Parcelables. fromSOAPObject walks each child of the given object and reads its name, logo URL,
 * unique key and an optional subscription flag. It returns the results in response order. The
 * subscribed flag is the only field that can change after creation.
 */
package com.galsato.paramicolegio.ciudaddelmar.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.galsato.paramicolegio.ciudaddelmar.exceptions.SoapParseException;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class Cluster implements Parcelable {
    public static final String SOAP_PROPERTY_CENTER_NAME = "CenterName";
    public static final String SOAP_PROPERTY_LOGO_URL = "LogoUrl";
    public static final String SOAP_PROPERTY_CENTER_DATA_UNIQUE_KEY = "CenterDataUniqueKey";
    /**
     * Optional, unlike the other three names, so it is read with a default.
     */
    public static final String SOAP_PROPERTY_IS_SUBSCRIBED = "IsSubscribed";

    private static final String TAG = Cluster.class.getSimpleName();
    private String name;
    private String logoUrl;
    private String id;
    private boolean subscribed;

    public Cluster(String name, String logoUrl, String id, boolean subscribed) {
        this.name = name;
        this.logoUrl = logoUrl;
        this.id = id;
        this.subscribed = subscribed;
    }

    /**
     * Each child must itself be a SoapObject, or the cast fails. Any failure discards the partly
     * built list and throws SoapParseException, so callers get every cluster or none; an object
     * with no children yields an empty list.
     */
    public static List<Cluster> fromSOAPObject(SoapObject soapObject) throws SoapParseException {
        List<Cluster> clusters = new ArrayList<>();
        try {
            for (int i = 0; i < soapObject.getPropertyCount(); i++) {
                SoapObject soapItem = (SoapObject) soapObject.getProperty(i);
                String name = soapItem.getProperty(SOAP_PROPERTY_CENTER_NAME).toString();
                // The logo URL and key are trimmed, but the name is kept exactly as sent.
                String logoUrl = soapItem.getProperty(SOAP_PROPERTY_LOGO_URL).toString().trim();
                String id = soapItem.getProperty(SOAP_PROPERTY_CENTER_DATA_UNIQUE_KEY).toString().trim();
                // A missing flag falls back to 'false'. parseBoolean returns true only for 'true'
                // in any letter case, so '1' or 'yes' count as not subscribed.
                boolean subscribed = Boolean.parseBoolean(soapItem.getPropertySafely(SOAP_PROPERTY_IS_SUBSCRIBED, "false").toString().trim());
                Cluster cluster = new Cluster(name, logoUrl, id, subscribed);
                clusters.add(cluster);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parseando objetos SOAP, lanzo excepción");
            throw new SoapParseException("Error parseando objetos SOAP Sponsor");
        }
        return clusters;
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getId() {
        return id;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.logoUrl);
        dest.writeString(this.id);
        // Stored as one byte, 1 when subscribed and 0 otherwise; the Parcel constructor treats any
        // non-zero byte as true.
        dest.writeByte(this.subscribed ? (byte) 1 : (byte) 0);
    }

    private Cluster(Parcel in) {
        this.name = in.readString();
        this.logoUrl = in.readString();
        this.id = in.readString();
        this.subscribed = in.readByte() != 0;
    }

    public static final Creator<Cluster> CREATOR = new Creator<Cluster>() {
        @Override
        public Cluster createFromParcel(Parcel source) {
            return new Cluster(source);
        }

        @Override
        public Cluster[] newArray(int size) {
            return new Cluster[size];
        }
    };
}
