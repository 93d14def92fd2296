/*
 * Feeds a RecyclerView a header at position 0 followed by one row per title. getItemViewType gives
 * 0 for the header and 1 for rows. createHolder inflates the matching layout, and bindRow fills
 * it, shifting row positions down by one to index titles and imgIdRow.
 */
package ru.melritra.pandect;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MenuAdapter extends RecyclerView.Adapter
{
    private String[] titles;
    /**
     * Icon resources for each row, read in parallel with titles, so the array must be at least as
     * long as titles.
     */
    private int[] imgIdRow;
    private String name;
    private int imgHead;

    MenuAdapter(final String[] Titles, final int[] ImgIdRow, final String Name, final int ImgHead)
    {
        this.titles = Titles;
        this.imgIdRow = ImgIdRow;
        this.name = Name;
        this.imgHead = ImgHead;
    }

    private boolean isHeader(int position)
    {
        return position == 0;
    }

    @Override
    public int getItemCount()
    {
        // The extra item is the header, so 3 titles give 4 items.
        return this.titles.length + 1;
    }

    @Override
    public int getItemViewType(int position)
    {
        return this.isHeader(position) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup vg, int viewType)
    {
        return this.createHolder(vg, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        this.bindRow((ItemHolder) holder, position);
    }

    public void bindRow(final ItemHolder holder, int position)
    {
        if (holder.viewType == 1)
        {
            // Position 1 maps to titles[0], since position 0 is the header.
            holder.rowText.setText(this.titles[position - 1]);
            holder.rowText.setOnClickListener(new RowClickListener(this));
            holder.rowIcon.setImageResource(this.imgIdRow[position - 1]);
        }
        else
        {
            holder.headerIcon.setImageResource(this.imgHead);
            holder.headerText.setText(this.name);
        }
    }

    public ItemHolder createHolder(final ViewGroup vg, int viewType)
    {
        ItemHolder holder = null;
        View v;
        if (viewType == 1)
        {
            v = LayoutInflater.from(vg.getContext()).inflate(R.layout.item_row, vg, false);
            holder = new ItemHolder(v, viewType);
        }
        else if (viewType == 0)
        {
            v = LayoutInflater.from(vg.getContext()).inflate(R.layout.header, vg, false);
            holder = new ItemHolder(v, viewType);
        }
        // Stays null for any type other than 0 or 1, though getItemViewType only ever returns
        // those two.
        return holder;
    }
}
