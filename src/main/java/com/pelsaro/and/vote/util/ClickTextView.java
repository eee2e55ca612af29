/*
 * Underlines the given view, which must be a TextView or the cast fails. It forwards that view's
 * clicks to the subclass's doClick.
 */
package com.pelsaro.and.vote.util;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

public abstract class ClickTextView {

    public ClickTextView(View v) {
        TextView tv = (TextView) v;
        tv.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClick(v);
            }
        });
    }

    public abstract void doClick(View v);

}
