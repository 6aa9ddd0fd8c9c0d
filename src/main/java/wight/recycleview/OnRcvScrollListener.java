/*
 * Keeps one flag between scroll callbacks. atBottom records whether the last item was visible on
 * the previous call, and onBottom runs only on the change from not visible to visible. Subclasses
 * supply onBottom from OnBottomListener.
 */
package wight.recycleview;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onBottom once each time the list's last item comes into view. It fires again only after
 * the last item has left the view, for example when a new page has been appended. The list must
 * use a LinearLayoutManager.
 */
public abstract class OnRcvScrollListener extends RecyclerView.OnScrollListener implements OnBottomListener {

	private boolean atBottom = false;

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);
		// The cast throws for any other layout manager.
		LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
		int count = manager.getItemCount();
		// An empty list never counts as being at the bottom, so nothing fires before data arrives.
		boolean last = count > 0 && manager.findLastVisibleItemPosition() == count - 1;
		boolean wasAtBottom = atBottom;
		atBottom = last;
		// Example: with 20 items, reaching item 19 fires once, and further scrolling while it
		// stays visible stays quiet. Once 20 more items are appended, item 19 is no longer last,
		// the flag falls back to false, and reaching item 39 fires again.
		if (last && !wasAtBottom) {
			onBottom();
		}
	}
}
