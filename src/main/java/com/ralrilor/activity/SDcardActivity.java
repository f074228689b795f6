/*
 * Lets the user browse pictures stored on a remote device's SD card, day by day, and view any of
 * them full screen. For the chosen day, showList asks DeviceEngine for three folders on a worker
 * thread: infrared, plain and theft. It merges the results into messageList and childData on the
 * UI thread, and the Handler then refreshes the ExpandableListView. Tapping an entry starts a
 * showPicThraed, which fetches one picture over JNI into the shared byteBuf and picBitmap before
 * the Handler shows it. Meanwhile P2PCheckThread polls the connection every 500 ms and shuts
 * playback down after a failure, while onStop and onDestroy post and cancel an ongoing
 * notification.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dingbell.ralrilor.R;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.bean.ImageItem;
import com.ralrilor.bean.Picture;
import com.ralrilor.datepicker.DatePickerDialog;
import com.ralrilor.engine.DeviceEngine;
import com.ralrilor.protocol.result.OpenSDcardResult;
import com.ralrilor.util.BeanFactory;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fields here are shared between the UI thread and worker threads. messageList and childData are
 * only replaced on the UI thread, while picBitmap and byteBuf are written by showPicThraed and
 * read after MSG_SHOW_PIC.
 */
public class SDcardActivity extends FragmentActivity {
	private static final String TAG = "url";
	private TextView tvDate;
	private DatePickerDialog datePickerDialog;
	private DeviceEngine deviceEngine;
	private TextView hint, txtDate;
	private ExpandableListView expandableListView;
	private MyExpandableListViewAdapter adapter;
	/**
	 * One Picture per list group, with childData.get(i) holding the file names under group i. Both
	 * stay null until the first successful load, which is why the adapter counts zero groups until
	 * then.
	 */
	private ArrayList<Picture> messageList = null;
	private ArrayList<ArrayList<String>> childData = null;
	/**
	 * The receive buffer is sized from these as 1280 * 720 * 2 = 1,843,200 bytes.
	 */
	private int BMP_HD_WIDTH = 1280, BMP_HD_HEIGHT = 720;
	private ByteBuffer byteBuf;
	/**
	 * The current day as "yyyyMMdd". showPicThraed builds every folder path from it, so changing
	 * it redirects later picture fetches.
	 */
	private String dateNow, dateAndTime_date = null;
	Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
	SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd");
	private int POSITION_PLAYED;
	private Bitmap picBitmap;

	/**
	 * Marks the exit as user-initiated so onStop does not post the "playing" notification.
	 */
	public void goBack(View view) {
		isUserback = true;
		finish();
	}

	NotificationCompat.Builder mBuilder;

	@Override
	public void onBackPressed() {
		isUserback = true;
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("url", "sdcard onCreate()");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sdcard);
		deviceEngine = BeanFactory.getEngineImpl(DeviceEngine.class, this);
		// When started with isPermission, the window shows over the lock screen, wakes the display
		// and keeps it on.
		boolean isPermission = getIntent().getBooleanExtra("isPermission", false);
		if (isPermission) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//全屏幕亮
		}
		MyApplication.getInstance().addPlayActivity(SDcardActivity.this);
		Calendar.getInstance();
		// On OK, the picked day is written into dateAndTime, reformatted to "yyyyMMdd", stored in
		// dateNow and loaded.
		datePickerDialog = new DatePickerDialog(this, R.style.Theme_Dialog_NoTitle);
		datePickerDialog.setOnOKClickListener(new DatePickerDialog.OnOKClickListener() {
			
			@Override
			public void onOKClick(int year, int month, int day) {					
					dateAndTime.set(Calendar.YEAR, year);
					dateAndTime.set(Calendar.MONTH, month);
					dateAndTime.set(Calendar.DAY_OF_MONTH, day);				
					dateNow=new SimpleDateFormat("yyyyMMdd").format(dateAndTime.getTime());
					showList(dateNow);
			}
		});
	        
		txtDate=(TextView) findViewById(R.id.sd_date);
		tvDate = (TextView) findViewById(R.id.sd_tv_date);
		hint = (TextView) findViewById(R.id.sd_hint);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		dateNow = sdf.format(new Date());
		tvDate.setText(formatDate(dateNow));
		// Session must be read before showList, because the loading thread passes it to
		// deviceEngine.setSession.
		Session = getIntent().getIntExtra("Session", -1);
		showList(dateNow);

		expandableListView = (ExpandableListView) findViewById(R.id.expendlist);
		expandableListView.setGroupIndicator(null);// 不带自带的
		// A group with exactly one child opens its picture directly with childPosition -1 and
		// returns true, which stops it from expanding. Any other group returns false unless its
		// Picture is null, so the list expands it normally.
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			@SuppressLint("NewApi")
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				boolean handled = false;
				if (childData.get(groupPosition).size() == 1) {
					Log.i(TAG, "isLoading:" + isLoading);
					handled = true;
					// isLoading ignores taps while a fetch or its dialog is pending. Joining the
					// previous thread before starting the next one means at most one showPicThraed
					// from these handlers runs at a time, so they never share byteBuf or picBitmap
					// at once.
					if (!isLoading) {
						showLoading(getString(R.string.loading));
						isLoading = true;
						if (picThraed == null) {
							picThraed = new showPicThraed(groupPosition, -1);
							picThraed.start();
						} else {
							try {
								picThraed.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							picThraed = null;
							picThraed = new showPicThraed(groupPosition, -1);
							picThraed.start();
						}
					}
				} else {
					handled = (messageList.get(groupPosition) == null);
				}
				return handled;
			}
		});
		// Always returns true, because the tap is consumed by starting a fetch of that child file,
		// or by being ignored while isLoading is set.
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				Log.i(TAG, "isLoading:" + isLoading);
				if (!isLoading) {
					showLoading(getString(R.string.loading));
					isLoading = true;
					if (picThraed == null) {
						picThraed = new showPicThraed(groupPosition, childPosition);
						picThraed.start();
					} else {
						try {
							picThraed.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						picThraed = null;
						picThraed = new showPicThraed(groupPosition, childPosition);
						picThraed.start();
					}

				}
				return true;
			}
		});
		adapter = new MyExpandableListViewAdapter(this);
		expandableListView.setAdapter(adapter);
		// The connection watcher starts once per activity and runs until onDestroy clears its
		// isRunning flag or a check fails.
		checkThread = new P2PCheckThread();
		checkThread.start();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		initNotify();
	}
	/**
	 * Replaces the placeholder content intent with one that reopens this activity.
	 * FLAG_UPDATE_CURRENT refreshes any existing PendingIntent for request code 0, and
	 * FLAG_ACTIVITY_SINGLE_TOP reuses the instance already on top.
	 */
	public void showIntentActivityNotify() {
		mBuilder.setAutoCancel(true)//点击时取消通知
				.setContentTitle(getString(R.string.notification_video))
				.setContentText(getString(R.string.notification_playing))
				.setTicker(getString(R.string.notification_playing));
		Intent resultIntent = new Intent(this, SDcardActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // 已在栈顶时不再新建activity
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pendingIntent);
		mNotificationManager.notify(notifyId, mBuilder.build());
	}
	/**
	 * Builds an ongoing, maximum-priority, vibrating notification but does not post it.
	 * showIntentActivityNotify posts it under notifyId when the activity stops without a
	 * user-initiated back.
	 */
	private void initNotify() {
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentTitle(getString(R.string.notification_video))
				.setContentText(getString(R.string.notification_playing))
				.setContentIntent(getDefalutIntent(0)).setTicker(getString(R.string.notification_playing))
				.setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_MAX).setOngoing(true)
				.setDefaults(Notification.DEFAULT_VIBRATE)
				.setSmallIcon(R.drawable.notification2).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_large));
	}
	/**
	 * Wraps an empty Intent with request code 1. It serves only as the initial content intent
	 * until showIntentActivityNotify replaces it.
	 */
	public PendingIntent getDefalutIntent(int flags) {
		PendingIntent pendingIntent;
		Intent intent = new Intent();
		pendingIntent = PendingIntent.getActivity(this, 1, intent, flags);
		return pendingIntent;
	}
	/**
	 * 时期的格式转换
	 *
	 * @param date 未格式化的日期
	 * @return 格式化后的日期
	 */
	public String formatDate(String date) {
		// Strings shorter than 8 characters are returned unchanged. Longer ones split as 4, 2 and
		// the rest, so "12345678" becomes "1234-56-78".
		if (date.length() >= 8) {
			String year = date.substring(0, 4);
			String month = date.substring(4, 6);
			String day = date.substring(6, date.length());
			date = year + "-" + month + "-" + day;
		}
		return date;
			
	}

	/**
	 * Loads three folders for the same day, strictly one after another: "IR"+date as type "ir",
	 * the bare date as "1", and "THEFT"+date as "theft". The first null result stops the chain and
	 * reports MSG_CON_P2P_ERR, so the old lists stay in place. Only when all three succeed are the
	 * merged lists published.
	 */
	void showList(final String date) {
		System.out.println(date);
		showLoading(getString(R.string.loading));
		new Thread() {
			public void run() {				
				final ArrayList<Picture> pictures = new ArrayList<Picture>();
				final ArrayList<ArrayList<String>> children = new ArrayList<ArrayList<String>>();
				String dateFolder = "IR" + date;
				// Session and channel 4 are set on the shared engine before each request, as
				// showPicThraed also does.
				deviceEngine.setSession(Session);
				deviceEngine.setChannel(4);
				OpenSDcardResult result = deviceEngine.openSDcard(dateFolder, "ir");
				if (result == null) {
					handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
				} else {
					pictures.addAll(result.getMessageList());
					children.addAll(result.getChildData());
					result = deviceEngine.openSDcard(date, "1");
					if (result == null) {
						handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
					} else {
						pictures.addAll(result.getMessageList());
						children.addAll(result.getChildData());
						dateFolder = "THEFT" + date;
						result = deviceEngine.openSDcard(dateFolder, "theft");
						if (result == null) {
							handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
						} else {
							pictures.addAll(result.getMessageList());
							children.addAll(result.getChildData());
							// the adapter reads the lists on the UI thread: they change there, before the message
							handler.post(new Runnable() {
								public void run() {
									messageList = pictures;
									childData = children;
								}
							});
							Message msg = handler.obtainMessage(MSG_LIST_SUCCESS);
							Bundle bundle = new Bundle();
							bundle.putString("date", date);
							msg.setData(bundle);
							handler.sendMessage(msg);
						}
					}
				}
			}
		}.start();

	}

	/**
	 * Reads the activity's messageList and childData directly instead of holding its own copy. It
	 * must therefore only be queried on the UI thread, after those lists have been swapped.
	 */
	class MyExpandableListViewAdapter extends BaseExpandableListAdapter {
		private Context context;

		public MyExpandableListViewAdapter(Context context) {
			super();
			this.context = context;
		}

		@Override
		public int getGroupCount() {
			return messageList == null ? 0 : messageList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return childData == null ? 0 : childData.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return messageList == null ? null : messageList.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childData == null ? null : childData.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * The ids are plain positions, which stay valid only because a new adapter is installed
		 * whenever the lists are replaced.
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.sd_expendlist_group, null);
				holder = new GroupHolder();
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.type = (TextView) convertView.findViewById(R.id.type);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}
			// The arrow shows the expanded state, but a single-child group gets a right arrow
			// instead, because tapping it opens the picture rather than expanding it.
			if (!isExpanded) {
				holder.img.setBackgroundResource(R.drawable.img_down);
			} else {
				holder.img.setBackgroundResource(R.drawable.img_up);
			}
			if (childData.get(groupPosition).size() == 1) {
				holder.img.setBackgroundResource(R.drawable.right_arrow);
			}
			// The first six characters of the name are read as hours, minutes and seconds, so a
			// name starting "123456" shows as "12:34:56".
			String name = messageList.get(groupPosition).getName();
			holder.time.setText(getString(R.string.time) + name.substring(0, 2) + ":" + name.substring(2, 4) + ":"
					+ name.substring(4, 6));
			holder.type.setTextColor(getResources().getColor(R.color.my_black_word));
			// Infrared entries get the type2 label in red, theft entries type3, and all others
			// type1. The color is reset to black first, so recycled views do not keep the red.
			if (messageList.get(groupPosition).getType().equals("ir")) {
				holder.type.setText(getString(R.string.type) + getString(R.string.type2));
				holder.type.setTextColor(getResources().getColor(R.color.red));
			} else if (messageList.get(groupPosition).getType().equals("theft")) {
				holder.type.setText(getString(R.string.type) + getString(R.string.type3));
			} else {
				holder.type.setText(getString(R.string.type) + getString(R.string.type1));
			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view,
				ViewGroup parent) {
			ItemHolder holder = null;
			// Single-child groups have no child rows to draw, because their group tap opens the
			// picture directly.
			if (childData.get(groupPosition).size() == 1) {
				return null;
			} else {
				if (view == null) {
					view = LayoutInflater.from(context).inflate(R.layout.sd_expendlist_item, null);
					holder = new ItemHolder();
					holder.item = (TextView) view.findViewById(R.id.item);
					view.setTag(holder);
				} else {
					holder = (ItemHolder) view.getTag();
				}
				String subItem = childData.get(groupPosition).get(childPosition);
				// Characters 6 to 8 of the file name hold a zero-based index, shown one-based:
				// "00" shows "01", "01" shows "02" and "02" shows "03".
				subItem = subItem.substring(6, 8);
				if (subItem.equals("00")) {
					holder.item.setText("01");
				} else if (subItem.equals("01")) {
					holder.item.setText("02");
				} else if (subItem.equals("02")) {
					holder.item.setText("03");										
				}
				return view;
			}
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return true;
		}

	}

	class GroupHolder {
		public ImageView img;
		public TextView time;
		public TextView type;
	}

	class ItemHolder {
		public TextView item;
	}

	public static final int MSG_SHUT_DOWN = 8;

	private LoadingDialog loadingDlg;
	public static final int MSG_LIST_FAIL = 2;
	public static final int MSG_LIST_SUCCESS = 1;
	public static final int MSG_CON_P2P_ERR = 4;
	public static final int MSG_SHOW_PIC = 5;
	public static final int MSG_DIMISS_TOAST = 6;

	/**
	 * Every worker-thread result comes back through this handler, so dialogs, views and the shared
	 * lists are only touched on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_SHUT_DOWN:

				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				Log.i(TAG, "MSG_SHUT_DOWN");
				// Reached three seconds after a failed connection check, once the "unconnected"
				// dialog has been shown.
				MyApplication.getInstance().playExit();
				break;
			case MSG_LIST_SUCCESS:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				// 设置日期

				Bundle bundle = msg.getData();
				if (bundle != null) {
					if (bundle.getString("date") != null) {
						tvDate.setText(formatDate(bundle.getString("date")));
					}
				}
				if (messageList != null) {
					if (messageList.size() == 0) {
						hint.setVisibility(View.VISIBLE);
						expandableListView.setVisibility(View.GONE);
					} else {
						hint.setVisibility(View.GONE);
						expandableListView.setVisibility(View.VISIBLE);
					}
					// A new adapter is installed each time, so the list drops the old groups and
					// their expanded state.
					adapter = new MyExpandableListViewAdapter(SDcardActivity.this);
					expandableListView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				break;
			case MSG_CON_P2P_ERR:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				// Clearing isLoading lets the user tap another entry after a failed list or
				// picture fetch.
				isLoading = false;
				makeText(SDcardActivity.this, getString(R.string.device_error));
				break;
			case MSG_SHOW_PIC:
				if (loadingDlg != null) {
					loadingDlg.dismiss();
				}
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
				// If the loading dialog was closed by a key press while the fetch ran, the
				// finished picture is dropped rather than shown. The flag is then reset for the
				// next fetch.
				if (!isDimissFromBack) {
					checkPicture(picBitmap);
				}
				isDimissFromBack = false;
				isLoading = false;
				break;
			case MSG_P2PCHECK_ERR:

				Log.i(TAG, "sd  MSG_P2PCHECK_ERR");
				showLoading(getString(R.string.p2p_unconnect));
				Log.i(TAG, "MSG_P2PCHECK_ERR");
				// The three-second delay runs on a separate thread so the UI thread stays free
				// while the message is displayed.
				new Thread() {
					public void run() {
						try {
							sleep(3000);
							handler.sendMessage(handler.obtainMessage(MSG_SHUT_DOWN));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}

				}.start();
				break;
			case MSG_DIMISS_TOAST:

				findViewById(R.id.toast).setVisibility(View.GONE);
				break;
			}
		}
	};

	/**
	 * childPosition -1 means the group's own name is the file. Otherwise the child entry is used.
	 * In both cases the folder prefix follows the group type, matching the folders that showList
	 * read.
	 */
	class showPicThraed extends Thread {
		int groupPosition;
		int childPosition;

		public showPicThraed(int groupPosition, int childPosition) {
			super();
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
		}

		@Override
		public void run() {
			String fileName = null;
			deviceEngine.setSession(Session);
			deviceEngine.setChannel(4);
			if (childPosition == -1) {
				if (messageList.get(groupPosition).getType().equals("ir")) {
					fileName = "IR" + dateNow + "/" + messageList.get(groupPosition).getName();
				} else if (messageList.get(groupPosition).getType().equals("theft")) {
					fileName = "THEFT" + dateNow + "/" + messageList.get(groupPosition).getName();
				} else {
					fileName = dateNow + "/" + messageList.get(groupPosition).getName();
				}

			} else {
				if (messageList.get(groupPosition).getType().equals("ir")) {
					fileName = "IR" + dateNow + "/" + childData.get(groupPosition).get(childPosition);
				} else if (messageList.get(groupPosition).getType().equals("theft")) {
					fileName = "THEFT" + dateNow + "/" + childData.get(groupPosition).get(childPosition);
				} else {
					fileName = dateNow + "/" + childData.get(groupPosition).get(childPosition);
				}
			}
			// The device must answer "0" to the request before any picture bytes are received. A
			// null answer, any other answer, zero or negative received bytes, or undecodable bytes
			// all end in MSG_CON_P2P_ERR.
			String result = deviceEngine.showSDcardPic(fileName);
			if (result != null) {
				if (result.equals("0")) {
					// A new direct buffer is allocated for each picture. Its capacity limits how
					// many bytes the native call can write.
					byteBuf = ByteBuffer.allocateDirect(BMP_HD_WIDTH * BMP_HD_HEIGHT * 2);
					final int nPicLen = JNI.recvPicFromP2P(Session, 6, byteBuf);
					if (nPicLen > 0) {
						byte[] bmpHD = new byte[nPicLen];
						byteBuf.get(bmpHD, 0, nPicLen);
						// 获取图片对象
						picBitmap = BitmapFactory.decodeByteArray(bmpHD, 0, bmpHD.length);
						if (picBitmap != null) {
							handler.sendMessage(handler.obtainMessage(MSG_SHOW_PIC));
						} else {
							handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
						}
					} else {
						handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
					}
				} else {
					handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
				}
			} else {
				handler.sendMessage(handler.obtainMessage(MSG_CON_P2P_ERR));
			}
		}

	}

	public static final String DATEPICKER_TAG = "datepicker";

	/**
	 * 弹出日期选择框
	 *
	 * @param view 日期图标
	 */
	public void pickDate(View view) {
		datePickerDialog.show();
	}

	boolean isLoading = false;

	/**
	 * Replaces any open loading dialog. Any key press on it closes it, sets isDimissFromBack,
	 * clears isLoading and calls JNI.pauseCmd, so a late MSG_SHOW_PIC shows nothing.
	 */
	private void showLoading(String msg) {
		if (loadingDlg != null) {
			loadingDlg.dismiss();
		}
		loadingDlg = new LoadingDialog(this, msg);
		loadingDlg.show();
		loadingDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				if (loadingDlg != null) {
					loadingDlg.dismiss();
					loadingDlg = null;
				}
				isDimissFromBack = true;
				isLoading = false;
				JNI.pauseCmd();
				return true;
			}
		});

	}

	private int Session = -1;

	@Override
	public void onResume() {
		Log.d("url", "sdcard onResume()");
		super.onResume();

	}

	@Override
	public void onPause() {
		Log.d("url", "sdcard onPause()");
		super.onPause();
	}

	public NotificationManager mNotificationManager;

	/**
	 * Set only by goBack and onBackPressed. When it stays false, onStop posts the notification,
	 * for example when the user switches to another app.
	 */
	private boolean isUserback = false;
	int notifyId = 100;
	@Override
	public void onStop() {
		Log.d("url", "sdcard onStop()");
		super.onStop();
		if (!isUserback) {
			showIntentActivityNotify();
		}
	}

	@Override
	public void onDestroy() {
		Log.d("url", "sdcard onDestroy()");
		super.onDestroy();
		if (loadingDlg != null) {
			loadingDlg.dismiss();
			loadingDlg = null;
		}
		if (checkThread != null) {
			checkThread.isRunning = false;
		}

		if (mNotificationManager != null) {
			mNotificationManager.cancel(notifyId);
		}

	}

	private showPicThraed picThraed = null;

	private void checkPicture(Bitmap pic) {
		// Showing a Dialog for an activity that is finishing would fail, so the picture is skipped
		// then.
		if (isFinishing()) {// 判断如果Activity已经在运行状态时 才调用
			return;
		}
		// The bitmap is shown in a full-screen dialog. A tap on the image or outside it closes the
		// dialog.
		final Dialog dialog = new Dialog(SDcardActivity.this, android.R.style.Theme_Black_NoTitleBar);
		ImageView imgView = new ImageView(SDcardActivity.this);
		imgView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT));
		imgView.setImageBitmap(pic);
		dialog.setContentView(imgView);
		dialog.setCanceledOnTouchOutside(true); // 设置点击Dialog外部任意区域关闭Dialog
		dialog.show();
		imgView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	public int QR_WIDTH = 800, QR_HEIGHT = 800;
	private AlertDialog mDialog = null;
	private P2PCheckThread checkThread = null;

	/**
	 * Shows text in the layout's toast view and hides it after 1500 ms through MSG_DIMISS_TOAST. A
	 * second call within that time does not cancel the first delayed hide.
	 */
	public void makeText(Context context, CharSequence text) {
		findViewById(R.id.toast).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.toast)).setText(text);
		handler.sendEmptyMessageDelayed(MSG_DIMISS_TOAST, 1500);

	}

	boolean isDimissFromBack = false;

	/**
	 * Calls JNI.P2PCheck for the session every 500 ms while isRunning is true. The first non-zero
	 * result sends MSG_P2PCHECK_ERR once and ends the thread, so there is no retry. isRunning is
	 * volatile so the flag written in onDestroy is seen by this thread.
	 */
	class P2PCheckThread extends Thread {
		volatile boolean isRunning = true;

		public void run() {
			while (isRunning) {
				int checkResult = JNI.P2PCheck(Session);
				if (checkResult == 0) {
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					handler.sendMessage(handler.obtainMessage(MSG_P2PCHECK_ERR));
					break;
				}
			}
		}
	}

	public static final int MSG_P2PCHECK_ERR = 7;
	public static final int DISMISS_DIALOG = 3;
	public List<ImageItem> dataList;
}
