/*
 * A Parcelable operator model with price limits, postpaid settings, extra percentages, optional
 * field labels and a list of offering ids, so it can be passed through a Parcel. The public
 * constructor fills every field directly, writeToParcel flattens them, and the Parcel constructor
 * reads them back through CREATOR. These two must handle the fields in exactly the same order and
 * with the same types, because a Parcel stores no field names.
 */
package in.sydavel.android.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Operator implements Parcelable {
    public String type;
    public String name;
    public int id;
    public int special;
    public String min_price;
    public String max_price;
    public String specialdesc;

    public boolean postpaid;
    public int postpaid_amount;
    public String postpaid_message;


    public int prepaid_extra_percentage;
    public int postpaid_extra_percentage;

    public String subidtitle;
    public String optional1_name;
    public String optional2_name;
    public String optional3_name;
    public String optional4_name ;

    public String gst_applicability;
    public int[] offeringlist = new int[0];

    public String bbps_enabled;

    protected Operator(Parcel in) {
        type = in.readString();
        name = in.readString();
        id = in.readInt();
        special = in.readInt();
        min_price = in.readString();
        max_price = in.readString();
        specialdesc = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false, to match the writeByte call
        // in writeToParcel.
        postpaid = in.readByte() != 0;
        postpaid_amount = in.readInt();
        postpaid_message = in.readString();
        prepaid_extra_percentage = in.readInt();
        postpaid_extra_percentage = in.readInt();
        subidtitle = in.readString();
        optional1_name = in.readString();
        optional2_name = in.readString();
        optional3_name = in.readString();
        optional4_name = in.readString();
        gst_applicability = in.readString();
        // createIntArray reads the length that writeIntArray stored first; a null array is written
        // as -1 and comes back as null, not as the empty default.
        offeringlist = in.createIntArray();
        bbps_enabled = in.readString();
    }

    /**
     * Android needs this static CREATOR field to rebuild Operator objects from a Parcel; newArray
     * creates arrays of the requested size.
     */
    public static final Creator<Operator> CREATOR = new Creator<Operator>() {
        @Override
        public Operator createFromParcel(Parcel in) {
            return new Operator(in);
        }

        @Override
        public Operator[] newArray(int size) {
            return new Operator[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because no field holds a file descriptor.
        return 0;
    }

    /**
     * Keeps the caller's array reference as it is, so later changes to that array show up in this
     * operator.
     */
    public Operator(String type, String name, int id, int special, String min_price, String max_price, String specialdesc, boolean postpaid, int postpaid_amount, String postpaid_message, int prepaid_extra_percentage, int postpaid_extra_percentage, String subidtitle, String optional1_name, String optional2_name, String optional3_name, String optional4_name, String gst_applicability, int[] offeringlist, String bbps_enabled) {
        this.type = type;
        this.name = name;
        this.id = id;
        this.special = special;
        this.min_price = min_price;
        this.max_price = max_price;
        this.specialdesc = specialdesc;
        this.postpaid = postpaid;
        this.postpaid_amount = postpaid_amount;
        this.postpaid_message = postpaid_message;
        this.prepaid_extra_percentage = prepaid_extra_percentage;
        this.postpaid_extra_percentage = postpaid_extra_percentage;
        this.subidtitle = subidtitle;
        this.optional1_name = optional1_name;
        this.optional2_name = optional2_name;
        this.optional3_name = optional3_name;
        this.optional4_name = optional4_name;
        this.gst_applicability = gst_applicability;
        this.offeringlist = offeringlist;
        this.bbps_enabled = bbps_enabled;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adding, removing or reordering a field here needs the same change in the Parcel
        // constructor; otherwise every later read takes the wrong bytes.
        dest.writeString(type);
        dest.writeString(name);
        dest.writeInt(id);
        dest.writeInt(special);
        dest.writeString(min_price);
        dest.writeString(max_price);
        dest.writeString(specialdesc);
        dest.writeByte((byte) (postpaid ? 1 : 0));
        dest.writeInt(postpaid_amount);
        dest.writeString(postpaid_message);
        dest.writeInt(prepaid_extra_percentage);
        dest.writeInt(postpaid_extra_percentage);
        dest.writeString(subidtitle);
        dest.writeString(optional1_name);
        dest.writeString(optional2_name);
        dest.writeString(optional3_name);
        dest.writeString(optional4_name);
        dest.writeString(gst_applicability);
        dest.writeIntArray(offeringlist);
        dest.writeString(bbps_enabled);
    }
}
