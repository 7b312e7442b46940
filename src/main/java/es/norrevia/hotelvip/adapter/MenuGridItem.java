/*
 * A menu entry that also carries the row and column span an asymmetric grid uses to size its cell.
 * As a Parcelable it writes and restores only the column span, the row span and the id. The menu
 * fields passed to the parent constructor are not part of the parcel.
 */
package es.norrevia.hotelvip.adapter;

import android.os.Parcel;
import android.os.Parcelable;

import com.felipecsl.asymmetricgridview.AsymmetricItem;

import es.norrevia.hotelvip.beans.HoomvipMenuItem;

public class MenuGridItem extends HoomvipMenuItem implements AsymmetricItem {
    private int columnSpan;
    private int rowSpan;

    /**
     * Set only when the item is restored from a parcel, so items made with the public constructor
     * report 0.
     */
    private int id;

    private String tag;

    public MenuGridItem(Parcel in) {
        readFromParcel(in);
    }

    public MenuGridItem(String title, String text, String back, String targetActivity, int rowSpan, int columnSpan, String tag) {
        super(title, text, back, targetActivity, null, tag);
        this.rowSpan = rowSpan;
        this.columnSpan = columnSpan;
        this.tag = tag;
    }

    private void readFromParcel(Parcel in) {
        columnSpan = in.readInt();
        rowSpan = in.readInt();
        id = in.readInt();
    }

    @Override
    public int getColumnSpan() {
        return columnSpan;
    }

    @Override
    public int getRowSpan() {
        return rowSpan;
    }

    @Override
    public String toString() {
        // An item with id 0, row span 1 and column span 2 prints as "0: 1x2".
        return String.format("%s: %sx%s", id, rowSpan, columnSpan);
    }

    /**
     * The field order must match readFromParcel: column span, row span, then id.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(columnSpan);
        dest.writeInt(rowSpan);
        dest.writeInt(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setColumnSpan(int columnSpan) {
        this.columnSpan = columnSpan;
    }

    public static final Parcelable.Creator<MenuGridItem> CREATOR = new Parcelable.Creator<MenuGridItem>() {
        public MenuGridItem createFromParcel(Parcel in) {
            return new MenuGridItem(in);
        }

        public MenuGridItem[] newArray(int size) {
            return new MenuGridItem[size];
        }
    };
}
