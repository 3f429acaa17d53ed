/*
 * Keeps a date, Empty and Final flags and a receive time, and reads and writes them through an
 * 8-byte buffer layout or an Android Parcel. The two paths carry different fields. The buffer
 * holds RecvTime, VcnDate and both flags, while the parcel holds Vcn, the date's D value and
 * Empty.
 */
package my.Vega;

import android.os.Parcel;
import android.os.Parcelable;

public class VcnInfo implements Struct, Parcelable {

	public VtDt		VcnDate;
	public boolean		Empty;
	public boolean		Final;
	public byte[]		Vcn;
	private String		VcnText;

	private VtTm		RecvTime;

	public VcnInfo() {
		Allc();
	}

	public VcnInfo(final byte[] BUF, final int offs) {
		Allc();
		Load(BUF, offs);
	}

	private VcnInfo(Parcel source) {
		Allc();
		Vcn = source.createByteArray();
		// The read order must match writeToParcel: byte array, date int, then the Empty flag.
		// Final and RecvTime are not in the parcel, so they come back as false and a new VtTm.
		VcnDate = new VtDt(source.readInt());
		Empty = source.readInt() == 1;
	}

	private void Allc() {
		VcnDate = new VtDt();
		RecvTime = new VtTm();
		Empty = true;
		VcnText = "";
	}

	public int ErrC() {
		return 0;
	}

	/**
	 * RecvTime is written at offs, VcnDate at offs+4, and Empty and Final as one byte each at
	 * offs+6 and offs+7.
	 */
	public void Save(final byte[] BUF, final int offs) {
		RecvTime.Save(BUF, offs);
		VcnDate.Save(BUF, offs + 4);
		BUF[offs + 6] = (byte)(Empty ? 1 : 0);
		BUF[offs + 7] = (byte)(Final ? 1 : 0);
	}

	public void Load(final byte[] BUF, final int offs) {
		RecvTime.Load(BUF, offs);
		VcnDate.Load(BUF, offs + 4);
		// Any non-zero byte reads back as true.
		Empty = BUF[offs + 6] != 0;
		Final = BUF[offs + 7] != 0;
	}

	@Override
	public int Size() {
		return 8;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(Vcn);
		dest.writeInt(VcnDate.D);
		dest.writeInt(Empty ? 1 : 0);
	}

	public static final Parcelable.Creator<VcnInfo> CREATOR = new Parcelable.Creator<VcnInfo>() {

		@Override
		public VcnInfo createFromParcel(Parcel source) {
			return new VcnInfo(source);
		}

		@Override
		public VcnInfo[] newArray(int size) {
			return new VcnInfo[size];
		}
	};
}
