/*
 * Holds the view references for one list item, either a menu row's text and icon or the header's
 * text and icon, depending on the view type passed in.
 */
package ru.melritra.pandect;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ItemHolder extends RecyclerView.ViewHolder
{
    TextView rowText;
    ImageView rowIcon;
    ImageView headerIcon;
    TextView headerText;
    int viewType;

    public ItemHolder(final View v, int viewType)
    {
        super(v);
        // Only 1 means a row; any other value is treated as a header and stored as 0, so just one
        // pair of view fields is set.
        if (viewType == 1)
        {
            this.rowText = (TextView) v.findViewById(R.id.rowText);
            this.rowIcon = (ImageView) v.findViewById(R.id.rowIcon);
            this.viewType = 1;
        }
        else
        {
            this.headerText = (TextView) v.findViewById(R.id.textView16);
            this.headerIcon = (ImageView) v.findViewById(R.id.circleView);
            this.viewType = 0;
        }
    }
}
