/*
 * Holds a named list of Operator entries that can be passed through an Android Parcel.
 * writeToParcel writes the name, then a one-byte flag saying whether the list is present, then the
 * list. The Parcel constructor reads them back in that same order, so the two methods must change
 * together. getOperator looks an operator up by name and falls back to the first entry.
 */
package in.sydavel.android.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class OperatorType implements Parcelable{

    private static String LOG_TAG = "OperatorType";
    private static final Boolean DEBUG = false;

    public String name;
    public ArrayList<Operator> operators = new ArrayList<Operator>();


    protected OperatorType(Parcel in) {
        name = in.readString();
        // A flag of 0x01 means a list follows; any other byte leaves operators null, matching the
        // 0x00 written for a null list.
        if (in.readByte() == 0x01) {
            operators = new ArrayList<Operator>();
            in.readList(operators, Operator.class.getClassLoader());
        } else {
            operators = null;
        }
    }

    public static final Creator<OperatorType> CREATOR = new Creator<OperatorType>() {
        @Override
        public OperatorType createFromParcel(Parcel in) {
            return new OperatorType(in);
        }

        @Override
        public OperatorType[] newArray(int size) {
            return new OperatorType[size];
        }
    };

    public OperatorType(String name, ArrayList<Operator> operators) {

        this.name = name;
        this.operators = operators;

    }

    /* Get Operator by its name
    /*  Return Default Operator Value
    *  if supplied name doesn't match any
    *
    */

    public Operator getOperator(String op) {

        // Returns the first entry whose name matches op, ignoring case, so duplicate names resolve
        // to the earlier one; op must not be null.
        for (int i=0; i<operators.size(); i++){
            Operator operator = operators.get(i);
            if(op.equalsIgnoreCase(operator.name)){
                return operator;
            }
        }

        // No match returns the first entry as the default, so the list must hold at least one
        // element or get(0) throws IndexOutOfBoundsException.
        return operators.get(0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        if (operators == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(operators);
        }
    }
}
