/*
 * Adds one reusable footer row to a wrapping RecyclerView that shows loading text, end-of-list
 * text or empty-state text. The footer layout is inflated once in the constructor. Each text
 * setter first updates the label. It then attaches the footer only when an adapter is set and the
 * footer count is still zero, so calling it again does not stack more footers. Set the adapter
 * before these setters, or that call changes the text without attaching the footer.
 */
package wight;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kevin.wraprecyclerview.WrapRecyclerView;
import com.melmemex.R;

public class LoadMoreRecyclerView extends WrapRecyclerView {
	private View footView;
	private TextView tvContent;
	private LinearLayout ll_content;

	public LoadMoreRecyclerView(Context context) {
		this(context, null);
	}

	public LoadMoreRecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LoadMoreRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Inflated with no parent so it can later be passed to addFooterView; the same instance
		// serves every footer state.
		footView = LayoutInflater.from(context).inflate(R.layout.view_footer, null, false);
		tvContent = footView.findViewById(R.id.tv_content);
		ll_content = footView.findViewById(R.id.ll_content);
	}

	/**
	 * 请求数据的footer
	 */
	public void setLoadMoreData(String... str) {
		if (tvContent != null) {
			// With no arguments, as in setLoadMoreData(), the default loading string is shown;
			// when several are passed only the first is used.
			if (str == null || str.length == 0) {
				tvContent.setText(getResources().getString(R.string.footer_loading));
			} else {
				tvContent.setText(str[0]);
			}
		}
		if (getAdapter() != null && getFootersCount() == 0) {
			addFooterView(footView);
		}
	}

	/**
	 * 没有更多footer
	 */
	public void setNoMoreData() {
		setFooterContent(getResources().getString(R.string.footer_end));
	}

	public void setNoneData(String content) {
		if (TextUtils.isEmpty(content)) {
			// A null or empty value falls back to a fixed no-data message.
			content = "没有数据";
		}
		setFooterContent(content);
	}

	public void setFooterContent(String content) {
		// Null is turned into an empty label rather than passed on.
		if (TextUtils.isEmpty(content)) {
			content = "";
		}
		if (tvContent != null) {
			tvContent.setText(content);
		}
		if (getAdapter() != null && getFootersCount() == 0) {
			addFooterView(footView);
		}
	}

	public void setBottomHeight(int height) {
		if (ll_content != null) {
			// A positive height is written into the existing params, which assumes ll_content sits
			// in a RelativeLayout; zero or a negative value resets it to match-parent width and
			// wrap-content height.
			if (height > 0) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ll_content.getLayoutParams();
				params.height = height;
			} else {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				ll_content.setLayoutParams(params);
			}
		}
	}

}
