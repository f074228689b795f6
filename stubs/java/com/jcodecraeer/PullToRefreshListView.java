/*
 * Stand-in for the PullToRefreshListView widget of jcodecraeer.com: a ListView with a header line.
 * Pulling the list down from its top fires OnRefreshListener.onRefresh(), pushing it up at its end
 * fires onLoadingMore(); onRefreshComplete / onLoadingMoreComplete end them.
 */
package com.jcodecraeer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Each gesture is judged on release by how far it moved from its press, which must exceed eight
 * times the header padding. Each callback then waits for its complete call, and
 * onLoadingMoreComplete(true) stops further loading.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();

		void onLoadingMore();
	}

	private static final String PULL = "Pull down to refresh";
	private final TextView header;
	private final int distance;
	private OnRefreshListener listener;
	private boolean refreshing, loadingMore, loadedAll;
	private float downY = -1;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new TextView(context);
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		header.setPadding(pad, pad, pad, pad);
		header.setText(PULL);
		addHeaderView(header, null, false);
		distance = pad * 8;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			float dy = downY < 0 ? 0 : ev.getY() - downY;
			downY = -1;
			if (listener == null) {
				break;
			}
			if (dy > distance && !refreshing && getFirstVisiblePosition() == 0) {
				refreshing = true;
				header.setText("Refreshing…");
				listener.onRefresh();
			} else if (-dy > distance && !loadingMore && !loadedAll
					&& getLastVisiblePosition() == getCount() - 1) {
				loadingMore = true;
				listener.onLoadingMore();
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	public void onRefreshComplete(String lastUpdated) {
		refreshing = false;
		header.setText(PULL + " · " + lastUpdated);
	}

	public void onLoadingMoreComplete(boolean loadedAll) {
		loadingMore = false;
		this.loadedAll = loadedAll;
	}
}
