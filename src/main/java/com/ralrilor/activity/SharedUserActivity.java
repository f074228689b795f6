/*
 * Lists the accounts a selected device is shared with and lets the user remove one. The device
 * comes from the "position" extra, an index into Config.deviceList. The query and each delete run
 * on a plain background thread calling UserEngine. The result goes back as a message code to the
 * handler, which updates the list, the empty-state hint or a toast. The accounts list is shared
 * between the worker threads, the handler and the adapter, and delPosition links the row tapped to
 * the account removed.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dingbell.ralrilor.R;
import com.ralrilor.application.Config;
import com.ralrilor.engine.UserEngine;
import com.ralrilor.protocol.result.BaseResult;
import com.ralrilor.protocol.result.QueryShareUserResult;
import com.ralrilor.util.BeanFactory;

import java.util.ArrayList;

public class SharedUserActivity extends SlideBackActivity {
	private ListView mListView;
	private MyAdapter mAdapter;
	private UserEngine userEngine;
	private LoadingDialog loadingDlg;
	/**
	 * Filled only after a successful query; the adapter keeps this same list object, so removing
	 * from it here changes what the list shows.
	 */
	private ArrayList<String> accounts;
	private static final int MSG_ERR = 1;
	private static final int MSG_QUERY_OK = 2;
	private static final int MSG_QUERY_EMPTY = 3;
	private static final int MSG_QUERY_ERROR = 6;
	private static final int MSG_OK = 7;
	private int position;
	/**
	 * Row whose delete icon was tapped last; the delete thread reads it only after the user
	 * confirms, so setting it after delete() returns still happens first.
	 */
	private int delPosition;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every outcome ends the wait, so the loading dialog is closed before any branch runs.
			loadingDlg.dismiss();
			switch (msg.what) {
			case MSG_ERR:// pop up Toast when fail
				Toast.makeText(SharedUserActivity.this,
						getString(R.string.netErr), Toast.LENGTH_SHORT).show();
				break;
			case MSG_QUERY_OK:
				findViewById(R.id.shared_hint).setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				// A fresh adapter is bound on each successful query rather than reusing mAdapter.
				mAdapter = new MyAdapter(accounts);
				mListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				break;
			case MSG_QUERY_EMPTY:
				findViewById(R.id.shared_hint).setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
				break;
			case MSG_QUERY_ERROR:
				Toast.makeText(SharedUserActivity.this,
						getString(R.string.netErr), Toast.LENGTH_SHORT).show();
				break;
			case MSG_OK:
				Toast.makeText(SharedUserActivity.this,
						getString(R.string.sharecancel_deleteERR),
						Toast.LENGTH_SHORT).show();
				// Example: accounts [a, b, c] with delPosition 1 becomes [a, c], and the adapter
				// then reports a count of 2.
				accounts.remove(delPosition);
				mAdapter.notifyDataSetChanged();
				// Removing the last account switches to the same empty-state view a result code
				// other than 0 produces.
				if (accounts.size() == 0) {
					findViewById(R.id.shared_hint).setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		};
	};

	public void goBack(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shared_user);
		userEngine = BeanFactory.getEngineImpl(UserEngine.class,
				this);
		Intent intent = getIntent();
		// Index into Config.deviceList; both the query and the delete look up the device ID
		// through it.
		position = intent.getExtras().getInt("position");
		mListView = (ListView) findViewById(R.id.shared_listview);
		showLoading("");
		new Thread() {

			public void run() {
				QueryShareUserResult result = userEngine
						.queryShareUser(Config.deviceList.get(position)
								.getID());
				// A null result is shown as a network error; result code 0 means the accounts list
				// is valid, and any other code is shown as "no shared users".
				if (result == null) {
					handler.sendMessage(handler.obtainMessage(MSG_ERR));
				} else {
					int ret = result.getResultCode();
					Log.i("url", "查询result=" + result);
					if (ret == 0) {
						accounts = new ArrayList<String>();
						accounts.addAll(result.getAccounts());
						handler.sendMessage(handler
								.obtainMessage(MSG_QUERY_OK));
					} else {

						handler.sendMessage(handler
								.obtainMessage(MSG_QUERY_EMPTY));
					}
				}
			};
		}.start();
	}

	/**
	 * Any key press, back included, closes the dialog and is consumed; the worker thread keeps
	 * running, and the handler still dismisses the dialog when it replies.
	 */
	private void showLoading(String msg) {
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				loadingDlg.dismiss();
				return true;
			}
		});
	}

	/**
	 * The dialog's content view is set after show(), because its window content is only ready
	 * then. Cancel just closes it. Confirm starts the delete for accounts[delPosition] on the
	 * current device and closes the dialog at once, without waiting for the reply.
	 */
	private void delete() {
		final AlertDialog mDialog = new AlertDialog.Builder(this).create();
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.getWindow().setContentView(R.layout.dialog_del_user);
		mDialog.getWindow().findViewById(R.id.login_txv_cancel)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						mDialog.dismiss();

					}
				});
		mDialog.getWindow().findViewById(R.id.login_txv_sure)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						showLoading("");
						new Thread() {
							public void run() {
								BaseResult deleteResult = userEngine
										.deleteShareUser(Config.deviceList
												.get(position).getID(),
												accounts.get(delPosition));
								if (deleteResult == null) {
									handler.sendMessage(handler
											.obtainMessage(MSG_ERR));
								} else {
									int ret = deleteResult.getResultCode();
									// Result code 0 means the account was removed and leads to
									// MSG_OK; a null result or any other code is reported as
									// MSG_ERR, so the list stays unchanged.
									Log.i("url", "ret= " + ret);
									if (ret == 0) {
										handler.sendMessage(handler
												.obtainMessage(MSG_OK));
									} else {
										handler.sendMessage(handler
												.obtainMessage(MSG_ERR));
									}
								}
							};
						}.start();
						mDialog.dismiss();

					}
				});

	}

	class MyAdapter extends BaseAdapter {
		private ArrayList<String> list;

		public MyAdapter(ArrayList<String> list) {
			this.list = list;

		}

		@Override
		public int getCount() {
			// A null list counts as empty rather than failing.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {

			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the holder stored in their tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.listview_item_shareduser, null);
				holder.share_user = (TextView) convertView
						.findViewById(R.id.share_user);
				holder.share_user_delete = (ImageView) convertView
						.findViewById(R.id.share_user_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.share_user.setText(list.get(position));
			// The listener is replaced on every bind so that it captures this row's position, not
			// the one the recycled view showed before.
			holder.share_user_delete
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							delete();
							delPosition = position;
						}
					});
			return convertView;
		}

	}

	private class ViewHolder {
		public TextView share_user;
		public ImageView share_user_delete;
	}
}
