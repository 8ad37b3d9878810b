/*
 * Holds the child views of one beer list row for a RecyclerView, so that binding code can set
 * text, icons and visibility on these cached fields instead of searching the view tree each time a
 * row is reused. Every field is found once, by id, when the holder is built, and the holder keeps
 * no other state.
 */
package org.galsabex.galsabex2;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

class BeerViewHolder extends RecyclerView.ViewHolder {

    TextView hazy;
    LinearLayout removeableHeader;

    LinearLayout ratingbar;
    TextView rating0;
    TextView rating1;
    TextView rating2;
    TextView rating3;
    TextView rating4;
    TextView rating5;
    TextView counts;
    ImageView tick;
    protected TextView name;
    ImageView pic;
    LinearLayout beerline;
    TextView extratext;
    protected ImageView sediment;
    protected ImageView iconCask;
    protected ImageView iconBottle;
    protected ImageView iconKeg;
    protected ImageView iconKeyKeg;
    protected ImageView iconTinny;
    protected ImageView colour;
    LinearLayout secondLine;

    /**
     * convertView must be the inflated row layout; findViewById returns null for any id that
     * layout does not contain, so a field here is null whenever its view is missing from the
     * layout.
     */
    BeerViewHolder(View convertView) {
        super(convertView);
        hazy= convertView.findViewById(R.id.hazy);
        removeableHeader= convertView.findViewById(R.id.removeableHeader);
        ratingbar = convertView.findViewById(R.id.ratingbar);
        rating0 = convertView.findViewById(R.id.rating0);
        rating1 = convertView.findViewById(R.id.rating1);
        rating2 = convertView.findViewById(R.id.rating2);
        rating3 = convertView.findViewById(R.id.rating3);
        rating4 = convertView.findViewById(R.id.rating4);
        rating5 = convertView.findViewById(R.id.rating5);
        counts = convertView.findViewById(R.id.counts);
        tick = convertView.findViewById(R.id.tick);
        name = convertView.findViewById(R.id.name);
        pic = convertView.findViewById(R.id.pic);
        beerline = convertView.findViewById(R.id.beerline);
        extratext = convertView.findViewById(R.id.extratext);
        sediment = convertView.findViewById(R.id.sediment);
        iconCask = convertView.findViewById(R.id.iconCask);
        iconBottle = convertView.findViewById(R.id.iconBottle);
        iconKeg = convertView.findViewById(R.id.iconKeg);
        iconKeyKeg = convertView.findViewById(R.id.iconKeyKeg);
        iconTinny = convertView.findViewById(R.id.iconTinny);
        colour = convertView.findViewById(R.id.colour);
        secondLine = convertView.findViewById(R.id.secondLine);
    }
}
