/*
 * A Chat kept in the xUtils "outlinerecord" table and made Parcelable so it can travel in an
 * Intent or Bundle. writeToParcel and CREATOR move the same nine inherited fields in the same
 * order. A field added to Chat must be added to both at the same position.
 */
package com.lanronex.entrys;

import android.os.Parcel;
import android.os.Parcelable;

import com.lidroid.xutils.db.annotation.Table;

/**
 * A message that arrived while its chat screen was not open; kept in its own table until the chat
 * screen moves it into the Chat table.
 */
@Table(name = "outlinerecord")
public class OutlineRecord extends Chat implements Parcelable {

	public static final Parcelable.Creator<OutlineRecord> CREATOR = new Parcelable.Creator<OutlineRecord>() {
		@Override
		public OutlineRecord createFromParcel(Parcel in) {
			// Reads values in exactly the order writeToParcel wrote them; a Parcel carries no
			// field names, so one mismatch would shift every later value.
			OutlineRecord o = new OutlineRecord();
			o.set_id(in.readString());
			o.setContent(in.readString());
			o.setFlag(in.readInt());
			o.setRId(in.readString());
			o.setRName(in.readString());
			o.setSId(in.readString());
			o.setSendOrRecieve(in.readInt());
			o.setTime(in.readString());
			o.setType(in.readInt());
			return o;
		}

		@Override
		public OutlineRecord[] newArray(int size) {
			return new OutlineRecord[size];
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(get_id());
		dest.writeString(getContent());
		dest.writeInt(getFlag());
		dest.writeString(getRId());
		dest.writeString(getRName());
		dest.writeString(getSId());
		dest.writeInt(getSendOrRecieve());
		dest.writeString(getTime());
		dest.writeInt(getType());
	}
}
