package wight.recycleview;

/**
 * @ClassName: OnBottomListener
 * @Description: 到达底部接口
 */
public interface OnBottomListener {

	/**
	 * Signals that the bottom was reached; no position or count is passed.
	 */
	void onBottom();

}
