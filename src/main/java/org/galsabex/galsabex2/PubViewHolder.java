/*
 * Caches the pub name and beer count views of one RecyclerView row, looked up once by id when the
 * holder is created.
 */
package org.galsabex.galsabex2;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

class PubViewHolder extends RecyclerView.ViewHolder {

    TextView pub;
    TextView beerCount;

    PubViewHolder(View itemView) {
        super(itemView);
        pub = itemView.findViewById(R.id.pub);
        beerCount = itemView.findViewById(R.id.beerCount);
    }
}
