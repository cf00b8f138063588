/*
 * Carries one recharge order between screens as a Parcelable. Every field is a String except
 * refundable. The object is filled either from explicit values or from a Parcel via CREATOR.
 * writeToParcel and readFromParcel must keep the same field sequence, because Parcel strings are
 * read back purely by position; reordering one side silently shifts every later value into the
 * wrong field.
 */
package in.sydavel.android.ui.rechargenow.orders;

import android.os.Parcel;
import android.os.Parcelable;

public class Order implements Parcelable, Cloneable {
	public String type = "";
	public String number = "";
	public String provider = "";
	public String providername = "";
	public String amount = "";
	public String status = "";
	public String rechargeType = "";
	public String orderid = "";
	public String status_more_info = "";
	public String date = "";
	public String operator_confirmation_id = "";
	public boolean refundable = false;

	public Order(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * All arguments are positional Strings, so swapping two of them still compiles. Their sequence
	 * here also differs from the parcel sequence.
	 */
	public Order(String type, String number, String provider,
			String providername, String amount, String rechargeType,
			String orderid, String status, String status_more_info,
			String date, String confirmationId, boolean refundable) {
		this.type = type;
		this.orderid = orderid;
		this.number = number;
		this.amount = amount;
		this.providername = providername;
		this.provider = provider;
		this.rechargeType = rechargeType;
		this.status = status;
		this.status_more_info = status_more_info;
		this.date = date;
		this.operator_confirmation_id = confirmationId;
		this.refundable = refundable;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeString(orderid);
		dest.writeString(number);
		dest.writeString(provider);
		dest.writeString(providername);
		dest.writeString(amount);
		dest.writeString(status);
		dest.writeString(status_more_info);
		dest.writeString(date);
		dest.writeString(operator_confirmation_id);
		// Written as the text "true" or "false" and read back with Boolean.valueOf, which yields
		// true only for "true" in any case and false for anything else, including null.
		dest.writeString(String.valueOf(refundable));
		dest.writeString(rechargeType);
	}

	private void readFromParcel(Parcel in) {
		type = in.readString();
		orderid = in.readString();
		number = in.readString();
		provider = in.readString();
		providername = in.readString();
		amount = in.readString();
		status = in.readString();
		status_more_info = in.readString();
		date = in.readString();
		operator_confirmation_id = in.readString();
		refundable = Boolean.valueOf(in.readString());
		rechargeType = in.readString();
	}

	/**
	 * Android looks up this field by name to rebuild orders, for example when OrderDetailActivity
	 * calls getParcelableExtra("order").
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Order createFromParcel(Parcel in) {
			return new Order(in);
		}

		public Order[] newArray(int size) {
			return new Order[size];
		}
	};

}
