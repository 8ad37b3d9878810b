/*
 * Caches the text view and the layout of one statistics row in a RecyclerView, both looked up once
 * by id when the holder is built.
 */
package org.galsabex.galsabex2;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

class StatsViewHolder extends RecyclerView.ViewHolder {

    TextView statline;
    LinearLayout statWrapper;

    StatsViewHolder(View itemView) {
        super(itemView);
        statline = itemView.findViewById(R.id.statLine);
        statWrapper = itemView.findViewById(R.id.statWrapper);
    }
}
