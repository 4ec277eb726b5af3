/*
 * Builds sponsor records from a SOAP response and carries them as Parcelables. fromSOAPObject
 * reads one display time from the response root and gives that same value to every Sponsor it
 * builds from the SponsorDataList children. Any parsing failure discards the partial list and
 * throws SoapParseException. writeToParcel and the private Parcel constructor share one field
 * order.
 */
package com.galsato.paramicolegio.ciudaddelmar.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.galsato.paramicolegio.ciudaddelmar.exceptions.SoapParseException;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Entidad que representa un patrocinador.
 */
public class Sponsor implements Parcelable {

    private static final String TAG = Sponsor.class.getSimpleName();

    /* Sponsor properties */
    public static final String SOAP_PROPERTY_SPONSOR_DATA_LIST = "SponsorDataList";
    public static final String SOAP_PROPERTY_IMAGE_URL = "SponsorLogoImageUrl";
    public static final String SOAP_PROPERTY_WEB_URL = "SponsorWebSiteUrl";
    /**
     * Read once from the response root, not from each list item, so all sponsors in one response
     * share the same value.
     */
    public static final String SOAP_PROPERTY_TIME = "ChangeImageInMillisecs";

    private String imageUrl;
    private String webUrl;
    /**
     * Milliseconds, per the ChangeImageInMillisecs property it is parsed from.
     */
    private int time;

    public static final Parcelable.Creator<Sponsor> CREATOR = new Parcelable.Creator<Sponsor>() {
        @Override
        public Sponsor createFromParcel(Parcel source) {
            return new Sponsor(source);
        }

        @Override
        public Sponsor[] newArray(int size) {
            return new Sponsor[size];
        }
    };

    /**
     * Constructor
     *
     * @param imageUrl  url de la imagen del patrocinador
     * @param webUrl    url de la web del patrocinador
     * @param time      cuanto tiempo se tarda en cambiar de imagen en el carrusel
     */
    public Sponsor(String imageUrl, String webUrl, int time) {
        this.imageUrl = imageUrl;
        this.webUrl = webUrl;
        this.time = time;
    }

    /**
     * Obtiene un objeto native SOAP y construye a partir de él una lista de Sponsor.
     *
     * @param soapObject objeto native de SOAP
     * @return Lista de Sponsor
     */
    public static List<Sponsor> fromSOAPObject(SoapObject soapObject) throws SoapParseException {
        List<Sponsor> sponsors = new ArrayList<>();

        try {

            SoapObject soapList = (SoapObject) soapObject.getProperty(SOAP_PROPERTY_SPONSOR_DATA_LIST);

            // Parsed before the loop; a missing or non-numeric value throws and aborts the parse
            // before any sponsor is built.
            int time = Integer.parseInt(soapObject.getProperty(SOAP_PROPERTY_TIME).toString());

            for (int i = 0; i < soapList.getPropertyCount(); i++) {
                // The cast assumes each list child is a SoapObject; any other type throws and
                // becomes a SoapParseException.
                SoapObject soapItem = (SoapObject) soapList.getProperty(i);

                String imageUrl = soapItem.getProperty(SOAP_PROPERTY_IMAGE_URL).toString();
                String webUrl = soapItem.getProperty(SOAP_PROPERTY_WEB_URL).toString();

                // Every sponsor gets the same time read above, so an image rotation driven by
                // getTime uses one interval for all.
                Sponsor sponsor = new Sponsor(imageUrl, webUrl, time);

                sponsors.add(sponsor);
            }

        } catch (Exception e) {
            // The exception replaces any partial result, so callers get the full list or nothing;
            // an empty SponsorDataList gives an empty list.
            Log.e(TAG, "Error parseando objetos SOAP, lanzo excepción");
            throw new SoapParseException("Error parseando objetos SOAP Sponsor");
        }

        return sponsors;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public int getTime() {
        return time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: imageUrl, webUrl, then time.
        dest.writeString(this.imageUrl);
        dest.writeString(this.webUrl);
        dest.writeInt(this.time);
    }

    private Sponsor(Parcel in) {
        this.imageUrl = in.readString();
        this.webUrl = in.readString();
        this.time = in.readInt();
    }
}
