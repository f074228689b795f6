/*
 * Rows of the country list: the name, with its letter above the first entry of each letter.
 */
package com.ralrilor.sortlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dingbell.ralrilor.R;

import java.util.List;

/**
 * Adapter for the country list. A row shows its letter header only when it is the first row whose
 * sortLetters starts with that char, so the list must come grouped by that first char, or one
 * letter gets several headers.
 */
public class SortAdapter extends BaseAdapter {

	private List<SortModel> list;
	private Context mContext;

	/**
	 * The adapter keeps the given list object itself, so later edits to that list appear only
	 * after notifyDataSetChanged.
	 */
	public SortAdapter(Context mContext, List<SortModel> list) {
		this.mContext = mContext;
		this.list = list;
	}

	/**
	 * 数据变化时更新ListView
	 */
	public void updateListView(List<SortModel> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row keeps the header visibility of its last use, so both branches below must
		// set it.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.item_sort, null);
		}
		TextView tvLetter = (TextView) view.findViewById(R.id.sort_txv_letter);
		// Example with Albania A, Algeria A, Belgium B: for row 1 the first 'A' is at 0, so the
		// header is hidden, and for row 2 the first 'B' is 2, so "B" is shown.
		SortModel model = list.get(position);
		// 该分类的第一项显示字母
		if (position == getPositionForSection(model.getSortLetters().charAt(0))) {
			tvLetter.setVisibility(View.VISIBLE);
			tvLetter.setText(model.getSortLetters());
		} else {
			tvLetter.setVisibility(View.GONE);
		}
		((TextView) view.findViewById(R.id.sort_txv_name)).setText(model.getName());
		return view;
	}

	/**
	 * 字母第一次出现的位置，没有则为-1
	 */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			if (list.get(i).getSortLetters().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}
}
