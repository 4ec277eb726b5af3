/*
 * Reads per-country phone prefixes from a SOAP response into a map keyed by each entry's Id, and
 * lets single entries travel as Parcelables. fromSOAP first looks up the nested list property. It
 * then parses a name, a numeric prefix and an Id from each child of that list.
 */
package com.galsato.paramicolegio.ciudaddelmar.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.galsato.paramicolegio.ciudaddelmar.exceptions.SoapParseException;

import java.util.HashMap;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

public class CountryCode implements Parcelable {
    public static final String SOAP_PROPERTY_COUNTRY_PHONE_PREFIX_DATA_LIST = "CountryPhonePrefixDataList";
    public static final String SOAP_PROPERTY_COUNTRY_NAME = "CountryName";
    public static final String SOAP_PROPERTY_PHONE_PREFIX = "PhonePrefix";
    public static final String SOAP_PROPERTY_DEFAULT_ID = "DefaultId";
    public static final String SOAP_PROPERTY_ID = "Id";
    private static final String TAG = CountryCode.class.getSimpleName();
    private int id;
    private String countryName;
    private int code;

    public CountryCode(int id, String countryName, int code) {
        this.id = id;
        this.countryName = countryName;
        this.code = code;
    }

    /**
     * The result is a HashMap, so iteration does not follow response order, and an entry that
     * repeats an Id replaces the earlier one. Any failure throws SoapParseException with no
     * partial map; a list with no children gives an empty map.
     */
    public static Map<Integer, CountryCode> fromSOAP(SoapObject soapObject) throws SoapParseException {
        Map<Integer, CountryCode> mapCountryCodes = new HashMap<>();
        try {
            // The entries sit one level down under this list property, not directly in the given
            // object.
            SoapObject soapListCountryCodes = (SoapObject) soapObject.getProperty(SOAP_PROPERTY_COUNTRY_PHONE_PREFIX_DATA_LIST);
            for (int i = 0; i < soapListCountryCodes.getPropertyCount(); i++) {
                SoapObject soapCodeObject = (SoapObject) soapListCountryCodes.getProperty(i);
                String countryName = soapCodeObject.getProperty(SOAP_PROPERTY_COUNTRY_NAME).toString();
                // The prefix is stored as an int, so leading zeros do not survive: '034' becomes
                // 34.
                int code = Integer.parseInt(soapCodeObject.getProperty(SOAP_PROPERTY_PHONE_PREFIX).toString());
                int id = Integer.parseInt(soapCodeObject.getProperty(SOAP_PROPERTY_ID).toString());
                mapCountryCodes.put(id, new CountryCode(id, countryName, code));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parseando objetos SOAP, lanzo excepción");
            throw new SoapParseException("Error parseando objetos SOAP Sponsor");
        }
        return mapCountryCodes;
    }

    public int getId() {
        return id;
    }

    public String getCountryName() {
        return countryName;
    }

    public int getCode() {
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes id, name, code; the Parcel constructor reads them back in this same order.
        dest.writeInt(this.id);
        dest.writeString(this.countryName);
        dest.writeInt(this.code);
    }

    private CountryCode(Parcel in) {
        this.id = in.readInt();
        this.countryName = in.readString();
        this.code = in.readInt();
    }

    public static final Parcelable.Creator<CountryCode> CREATOR = new Parcelable.Creator<CountryCode>() {
        @Override
        public CountryCode createFromParcel(Parcel source) {
            return new CountryCode(source);
        }

        @Override
        public CountryCode[] newArray(int size) {
            return new CountryCode[size];
        }
    };
}
