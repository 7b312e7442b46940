// Stand-in for AsymmetricGridView's item: how many columns and rows a cell covers.
package com.felipecsl.asymmetricgridview;

import android.os.Parcelable;

public interface AsymmetricItem extends Parcelable {
    int getColumnSpan();

    int getRowSpan();
}
