/*
 * Holds one RecyclerView row and caches its child views by id, so each findViewById lookup
 * normally runs once per holder. It also offers setters that bind text and images. Holders are
 * created only through the static factory, and every setter returns the holder so calls can be
 * chained.
 */
package wight.recycleview;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class BaseRecyclerHolder extends RecyclerView.ViewHolder {

	private Context context;
	private SparseArray<View> views;

	public static BaseRecyclerHolder getRecyclerHolder(Context context, View itemView) {
		return new BaseRecyclerHolder(context, itemView);
	}

	private BaseRecyclerHolder(Context context, View itemView) {
		super(itemView);
		this.context = context;
		views = new SparseArray<>(8);
	}

	/**
	 * 获取所有的 View
	 */
	public SparseArray<View> getViews() {
		return views;
	}

	/**
	 * 通过控件的Id获取对应的控件
	 */
	public <T extends View> T getView(int viewId) {
		// On a miss the view is found and cached; an id not in the row caches null, so its lookup
		// repeats on every call.
		View view = views.get(viewId);
		if (view == null) {
			view = itemView.findViewById(viewId);
			views.put(viewId, view);
		}
		// Unchecked cast: the caller's target type must match the real view or the assignment
		// throws ClassCastException.
		return (T) view;
	}

	public BaseRecyclerHolder setText(int viewId, String value) {
		TextView textView = getView(viewId);
		// The value is parsed as HTML, so tags like <b> render and entities are decoded.
		textView.setText(Html.fromHtml(value));
		return this;
	}

	public BaseRecyclerHolder setText(int viewId, String value, int color) {
		TextView textView = getView(viewId);
		textView.setText(Html.fromHtml(value));
		// The color is a packed ARGB int, not a color resource id.
		textView.setTextColor(color);
		return this;
	}

	public BaseRecyclerHolder setImageResource(int viewId, int resId) {
		ImageView view = getView(viewId);
		view.setImageResource(resId);
		return this;
	}

	public BaseRecyclerHolder setImageBitmap(int viewId, Bitmap bm) {
		ImageView view = getView(viewId);
		view.setImageBitmap(bm);
		return this;
	}
}
