// Stand-in for AsymmetricGridView: a ListView whose rows hold the cells of the wrapped adapter side by side,
// each cell as wide as its column span.
package com.felipecsl.asymmetricgridview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class AsymmetricGridView extends ListView {

    private int requestedColumnCount = 2;
    private int requestedHorizontalSpacing = 0;

    public AsymmetricGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
    }

    public void setRequestedColumnCount(int requestedColumnCount) {
        this.requestedColumnCount = requestedColumnCount;
    }

    public int getRequestedColumnCount() {
        return requestedColumnCount;
    }

    public void setRequestedHorizontalSpacing(int requestedHorizontalSpacing) {
        this.requestedHorizontalSpacing = requestedHorizontalSpacing;
    }

    public int getRequestedHorizontalSpacing() {
        return requestedHorizontalSpacing;
    }

    public void setDebugging(boolean debugging) {
    }
}
