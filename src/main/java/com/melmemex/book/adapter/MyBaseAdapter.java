/*
 * Generic RecyclerView adapter base that holds a Context, an item list and a LayoutInflater built
 * from that context for subclasses. As written, onCreateViewHolder returns null, binding does
 * nothing and getItemCount returns 0, so a subclass overrides these to display any rows.
 */
package com.melmemex.book.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class MyBaseAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Context context;
    protected List<T> itemList;
    protected LayoutInflater inflater;


    public MyBaseAdapter(Context context) {
        this.context = context;
        // Starts empty; nothing in this class adds items to it.
        this.itemList = new ArrayList<>();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

    }

    @Override
    public int getItemCount() {

        return 0;
    }




}
