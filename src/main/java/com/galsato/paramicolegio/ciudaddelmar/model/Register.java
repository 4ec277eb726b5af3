/*
 * Holds the data entered during user registration and passes it between Android components as a
 * Parcelable. Values arrive only through the full constructor or from a Parcel. After
 * construction, clusters is the only field a setter can change. writeToParcel and the Parcel
 * constructor must agree field by field on order and type.
 */
package com.galsato.paramicolegio.ciudaddelmar.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Entidad para representar los datos del registro del usuario.
 */
public class Register implements Parcelable {

    /**
     * Three phone and three email slots are stored side by side; the constructor assigns them in
     * the order given, with no check on format or presence.
     */
    private String name;
    private String surname;
    private String phone;
    private String phone1;
    private String phone2;
    private String email;
    private String email1;
    private String email2;
    /**
     * Kept as an int id rather than a dialing prefix string, and parcelled with writeInt.
     */
    private int countryCodeId;
    /**
     * Set from the constructor's isPhoneVerified argument; it is the only boolean in the parcel.
     */
    private boolean phoneNumberVerified;
    private String verificationId;
    private String pattern;
    private String clusters;

    /**
     * Constructor
     * @param name              nombre
     * @param surname           apellidos
     * @param countryCodeId     código de país del teléfono
     * @param phone             teléfono 0
     * @param phone1            teléfono 1
     * @param phone2            teléfono 2
     * @param email             email 0
     * @param email1            email 1
     * @param email2            email 2
     * @param isPhoneVerified   si el teléfono está verificado
     * @param verificationId    id de verificación del teléfono
     * @param pattern           patrón
     * @param clusters          clusters
     */
    public Register(String name, String surname, int countryCodeId, String phone, String phone1, String phone2,
                    String email, String email1, String email2, boolean isPhoneVerified, String verificationId,
                    String pattern, String clusters) {
        // Fields are stored exactly as given, so nulls pass through and are later written to the
        // parcel as null strings.
        this.name = name;
        this.surname = surname;
        this.countryCodeId = countryCodeId;
        this.phone = phone;
        this.phone1 = phone1;
        this.phone2 = phone2;
        this.email = email;
        this.email1 = email1;
        this.email2 = email2;
        this.phoneNumberVerified = isPhoneVerified;
        this.verificationId = verificationId;
        this.pattern = pattern;
        this.clusters = clusters;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public int getCountryCodeId() {
        return countryCodeId;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhone1() {
        return phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public String getEmail() {
        return email;
    }

    public String getEmail1() {
        return email1;
    }

    public String getEmail2() {
        return email2;
    }

    public boolean isPhoneNumberVerified() {
        return phoneNumberVerified;
    }

    public String getVerificationId() {
        return verificationId;
    }

    public String getPattern() {
        return pattern;
    }

    public String getClusters() {
        return clusters;
    }

    /**
     * Clusters is the only field that can be replaced after construction; every other field stays
     * as the constructor or the parcel set it.
     */
    public void setClusters(String clusters) {
        this.clusters = clusters;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here must match the Parcel constructor exactly: name, surname, country code, three
        // phones, three emails, verification flag, verificationId, pattern, clusters.
        dest.writeString(this.name);
        dest.writeString(this.surname);
        dest.writeInt(this.countryCodeId);
        dest.writeString(this.phone);
        dest.writeString(this.phone1);
        dest.writeString(this.phone2);
        dest.writeString(this.email);
        dest.writeString(this.email1);
        dest.writeString(this.email2);
        // The boolean travels as a byte, 1 for true and 0 for false, because it is written with
        // writeByte.
        dest.writeByte(this.phoneNumberVerified ? (byte) 1 : (byte) 0);
        dest.writeString(this.verificationId);
        dest.writeString(this.pattern);
        dest.writeString(this.clusters);
    }

    /**
     * Android calls createFromParcel to rebuild a Register on the receiving side; it delegates to
     * the protected Parcel constructor.
     */
    public static final Parcelable.Creator<Register> CREATOR = new Parcelable.Creator<Register>() {
        @Override
        public Register createFromParcel(Parcel source) {
            return new Register(source);
        }

        @Override
        public Register[] newArray(int size) {
            return new Register[size];
        }
    };

    /**
     * Protected, so subclasses can reuse the same field order when rebuilding themselves from a
     * Parcel.
     */
    protected Register(Parcel in) {
        this.name = in.readString();
        this.surname = in.readString();
        this.countryCodeId = in.readInt();
        this.phone = in.readString();
        this.phone1 = in.readString();
        this.phone2 = in.readString();
        this.email = in.readString();
        this.email1 = in.readString();
        this.email2 = in.readString();
        // Any non-zero byte reads back as true.
        this.phoneNumberVerified = in.readByte() != 0;
        this.verificationId = in.readString();
        this.pattern = in.readString();
        this.clusters = in.readString();
    }
}
