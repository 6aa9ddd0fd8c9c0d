/*
 * Maps each item to a view type by asking the delegates in registration order, then uses that type
 * as an index into the delegate list to inflate and bind. Because the type number is the
 * delegate's position, all delegates must be added before the list is shown and kept in the same
 * order afterwards. Otherwise recycled holders would be bound by a different delegate than the one
 * that inflated them.
 */
package com.melmemex.book.tmp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter whose view types are the registered delegates: an item takes the first
 * delegate that claims it, which inflates its layout and binds it.
 */
public class MultiItemTypeAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

    protected Context mContext;
    protected List<T> mDatas;
    /**
     * Order matters: when two delegates claim the same item, the one registered earlier wins.
     */
    private List<ItemViewDelegate<T>> delegates = new ArrayList<>();

    public MultiItemTypeAdapter(Context context, List<T> datas) {
        mContext = context;
        mDatas = datas;
    }

    /**
     * Returns this so registrations can be chained.
     */
    public MultiItemTypeAdapter<T> addItemViewDelegate(ItemViewDelegate<T> delegate) {
        delegates.add(delegate);
        return this;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with delegates A and B registered and an item both accept, the loop returns 0
        // and the item is always shown by A.
        for (int i = 0; i < delegates.size(); i++) {
            if (delegates.get(i).isForViewType(mDatas.get(position), position)) {
                return i;
            }
        }
        // Thrown during layout when no delegate accepts an item, so every item in mDatas needs a
        // matching delegate.
        throw new IllegalArgumentException("No ItemViewDelegate for position " + position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself. parent is passed
        // only so the layout's own layout params are applied.
        return new ViewHolder(LayoutInflater.from(mContext)
                .inflate(delegates.get(viewType).getItemViewLayoutId(), parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        convert(holder, mDatas.get(position), position);
    }

    protected void convert(ViewHolder holder, T t, int position) {
        // holder.getItemViewType returns the index chosen in getItemViewType, so the delegate that
        // inflated the layout is also the one that binds it. Subclasses can override convert to
        // bind differently.
        delegates.get(holder.getItemViewType()).convert(holder, t, position);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }
}
