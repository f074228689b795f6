/*
 * Lists one day's capture sets for every device in Config.deviceList, merging keys listed from an
 * S3 bucket with image files saved under LoginActivity.PATH_APP, and lets the user open a set or
 * delete it. showList runs on a static single-thread executor. It fills the shared bucket settings
 * in Constants when any is empty and lists each device's keys under a prefix built from the mode
 * (record, IR or THEFT) and dateNow. Each key ending 01.jpg is grouped with its 02.jpg and 03.jpg
 * siblings by time, local sets not yet present are added, and the finished list is published. The
 * Handler on the main thread dedupes, sorts newest first and installs a new MessageAdapter. The
 * mode buttons and the date picker change isShowIR, isShowThieft or dateNow and call showList
 * again, while each delete method runs on its own thread and posts MSG_SHOW_LIST to refresh.
 */
package com.ralrilor.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest.KeyVersion;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.dingbell.ralrilor.R;
import com.ralrilor.activity.DetailImageActivity;
import com.ralrilor.activity.LoadingDialog;
import com.ralrilor.activity.LoginActivity;
import com.ralrilor.application.Config;
import com.ralrilor.bean.ImageItem;
import com.ralrilor.datepicker.DatePickerDialog;
import com.ralrilor.datepicker.DatePickerDialog.OnOKClickListener;
import com.ralrilor.engine.CommonEngine;
import com.ralrilor.protocol.result.AwsMessageResult;
import com.ralrilor.util.BeanFactory;
import com.ralrilor.util.Constants;
import com.ralrilor.util.MyUtils;
import com.ralrilor.util.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 首页：显示消息
 */
@SuppressLint("UseSparseArrays")
public class FragmentMessage extends Fragment implements OnClickListener {
    private static final String TAG = "FragmentMessage";

    /**
     * Result codes for the handler below; worker threads post these so that all view changes run
     * on the handler's thread rather than on the worker.
     */
    private static final int MSG_LIST_SUCCESS = 1;
    private static final int MSG_LIST_FAIL = 2;
    private static final int DISMISS_DIALOG = 3;
    private static final int MSG_GET_AWS = 4;
    private static final int MSG_SHOW_LIST = 6;
    private static final int MSG_DELETE_FAILED = 7;
    private static final int MSG_DELETE_FAILED2 = 8;

    private int POSITION_PLAYED;

    /**
     * Built on the first showList run of this fragment instance and reused by later runs; the
     * delete methods each build their own client instead of using this field.
     */
    private AmazonS3Client s3 = null;

    private ArrayList<Message> messageDatas = null;// the shown list, replaced whole by each showList run
    /**
     * Being static, this one executor is shared by every instance of the fragment, so listing runs
     * from different instances also queue behind each other.
     */
    private static final ExecutorService LISTING = Executors.newSingleThreadExecutor();// showList runs one at a time

    /**
     * Scratch list reused by showList; it is cleared before each device is listed, so it only ever
     * holds one device's listing, copied in reverse order.
     */
    private List<S3ObjectSummary> s3ObjList = null;

    /**
     * The handler dismisses this dialog and sets the field to null on the codes that end a
     * listing, so a second dismiss is never attempted.
     */
    private LoadingDialog loadingDlg;
    private CommonEngine commonEngine;// 网络请求接口
    private ListView listView;// 接收记录列表
    private MessageAdapter adapter;
    /**
     * Mode selectors; onClick makes the chosen one unclickable, so tapping the active mode again
     * does not start another listing.
     */
    private RadioButton ir_rb, record_rb, thieft_rb;
    private TextView txtDate, hint;// 日期控件,提示控件
    /**
     * Together with isShowThieft this picks one of three modes: IR when this is true, THEFT when
     * only isShowThieft is true, plain recordings when both are false. onClick always sets the
     * pair so at most one is true.
     */
    private boolean isShowIR = false;// 是否显示IR数据
    private boolean isShowThieft = false;// 是否显示thieft
    /**
     * Written only on the main thread (onCreateView and the picker's OK listener) but read by the
     * showList worker to build prefixes and folders, by the adapter to label rows and by the
     * delete dialog.
     */
    private String dateNow;// 当前选择的日期(yyyyMMdd)

    /** ImageLoader 类 */
    protected ImageLoader imageLoader;

    public List<ImageItem> dataList; // 图片数据集合

    /**
     * Built in onStart: shows the img drawable while loading, caches downloads on disc and applies
     * no scaling, so thumbnails are decoded at full size.
     */
    private DisplayImageOptions options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_message, container,
                false);
        // 获得网络请求接口实现类
        commonEngine = BeanFactory.getEngineImpl(CommonEngine.class,
                getActivity());
        // 日期选择
        datePickerDialog = new DatePickerDialog(getActivity(),
                R.style.Theme_Dialog_NoTitle);

        listView = (ListView) view
                .findViewById(R.id.fragment_message_listview);
        txtDate = (TextView) view
                .findViewById(R.id.fragment_message_date);
        ir_rb = (RadioButton) view
                .findViewById(R.id.ir_rb);
        record_rb = (RadioButton) view
                .findViewById(R.id.record_rb);
        thieft_rb = (RadioButton) view
                .findViewById(R.id.thieft_rb);
        hint = (TextView) view.findViewById(R.id.fragment_message_hint);
        // Makes the date label respond to taps, which reach onClick's fragment_message_date case
        // and open the picker.
        txtDate.setClickable(true);
        txtDate.setFocusable(true);

        // setListener uses the views found above, so it must stay after the findViewById calls.
        setListener();

        // 获取日期
        imageLoader = ImageLoader.getInstance();
        // dateNow starts as today in yyyyMMdd form, eight digits; the first listing, started from
        // onStart, uses it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        dateNow = sdf.format(new Date());
        return view;
    }

    /**
     * Opened by tapping the date label; its OK listener rewrites dateNow and relists.
     */
    private DatePickerDialog datePickerDialog;// 日期控件
    public static final String DATEPICKER_TAG = "datepicker";

    /**
     * Holds the picked day; onOKClick overwrites only year, month and day, and the time-of-day
     * fields left from creation are ignored by the yyyyMMdd format.
     */
    Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
    SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public void onStart() {
        super.onStart();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img)
                .showImageForEmptyUri(io.vov.vitamio.R.drawable.ic_launcher)
                .showImageOnFail(io.vov.vitamio.R.drawable.ic_launcher).cacheOnDisc(true)
                .imageScaleType(ImageScaleType.NONE).build();

        // The month given by the picker is stored into Calendar.MONTH unchanged, so it has to be
        // zero-based (0 for January) for dateNow to name the intended day.
        datePickerDialog.setOnOKClickListener(new OnOKClickListener() {
            @Override
            public void onOKClick(int year, int month, int date) {
                dateAndTime.set(Calendar.YEAR, year);
                dateAndTime.set(Calendar.MONTH, month);
                dateAndTime.set(Calendar.DATE, date);
                SimpleDateFormat myFmt = new SimpleDateFormat("yyyyMMdd");
                dateNow = myFmt.format(dateAndTime.getTime());
                // Relists at once for the new day with whatever mode flags are set.
                showList();
            }
        });
        // 初始化消息列表
        showList();
    }

    /**
     * 检查是否有该状态
     */
    public boolean query(String time) {
        // Looks in table receive of the app's private play.db for a row whose time column equals
        // the argument; the adapter passes dateNow followed by the six-digit time, such as dateNow
        // plus "103055". Returns false when no row matches or when opening or querying throws.
        SQLiteDatabase db;
        try {
            db = getActivity().openOrCreateDatabase("play.db",
                    Context.MODE_PRIVATE, null);
            Cursor c = db.rawQuery("SELECT * FROM receive WHERE time = ?",
                    new String[] { time });
            // The body returns after the first row, so the loop runs at most once and only the
            // presence of a row matters; the two column values are read and discarded.
            while (c.moveToNext())
            {
                @SuppressWarnings("unused")
                int id = c.getInt(c.getColumnIndex("_id"));
                @SuppressWarnings("unused")
                String time1 = c.getString(c.getColumnIndex("time"));
                c.close();
                db.close();
                return true;
            }
            c.close();
            db.close();
            return false;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The super call is made only when a bundle is supplied.
        if (outState != null) {
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * 格式化日期
     */
    public String formatDate(String date) {
        // Inserts dashes after the fourth and sixth characters: "12345678" becomes "1234-56-78".
        // Everything after the sixth character goes into the day part, and strings shorter than
        // eight come back unchanged.
        if (date.length() >= 8) {
            String year = date.substring(0, 4);
            String month = date.substring(4, 6);
            String day = date.substring(6, date.length());
            date = year + "-" + month + "-" + day;
        }
        return date;
    }

    public String formatTime(String time) {
        // Splits into two, two and the rest with colons: "103055" becomes "10:30:55". Strings
        // shorter than six characters are returned as given.
        if (time.length() >= 6) {
            String hour = time.substring(0, 2);
            String min = time.substring(2, 4);
            String sec = time.substring(4);
            time = hour + ":" + min + ":" + sec;
        }
        return time;
    }

    /**
     * Maps the region name from the credential response to the SDK enum by exact, case-sensitive
     * match; any name not listed falls back to Regions.DEFAULT_REGION, and a null name throws from
     * equals, which showList's outer catch turns into DISMISS_DIALOG.
     */
    private Regions getRegion(String region) {
        Regions regionInfo = null;

        if (region.equals("cn-north-1")) {
            regionInfo = Regions.CN_NORTH_1;
        }
        else if (region.equals("us-east-1")) {
            regionInfo = Regions.US_EAST_1;
        }
        else if (region.equals("us-east-2")) {
            regionInfo = Regions.US_EAST_2;
        }
        else if (region.equals("us-west-1")) {
            regionInfo = Regions.US_WEST_1;
        }
        else if (region.equals("us-west-2")) {
            regionInfo = Regions.US_WEST_2;
        }
        else if (region.equals("eu-west-1")) {
            regionInfo = Regions.EU_WEST_1;
        }
        else if (region.equals("eu-west-2")) {
            regionInfo = Regions.EU_WEST_2;
        }
        else if (region.equals("ap-south-1")) {
            regionInfo = Regions.AP_SOUTH_1;
        }
        else if (region.equals("ap-southeast-1")) {
            regionInfo = Regions.AP_SOUTHEAST_1;
        }
        else if (region.equals("ap-southeast-2")) {
            regionInfo = Regions.AP_SOUTHEAST_2;
        }
        else if (region.equals("ap-northeast-1")) {
            regionInfo = Regions.AP_NORTHEAST_1;
        }
        else if (region.equals("ap-northeast-2")) {
            regionInfo = Regions.AP_NORTHEAST_2;
        }
        else if (region.equals("sa-east-1")) {
            regionInfo = Regions.SA_EAST_1;
        }
        else if (region.equals("ca-central-1")) {
            regionInfo = Regions.CA_CENTRAL_1;
        }
        else {
            regionInfo = Regions.DEFAULT_REGION;
        }
        return regionInfo;
    }

    public void showList() {
        // With no devices the worker is skipped and the handler renders at once; it then shows
        // whatever messageDatas already holds, or the no-record hint when that is null or empty.
        if (Config.deviceList.size() <= 0) {
            handler.sendMessage(handler.obtainMessage(MSG_LIST_SUCCESS));
        }
        else {
            // Submitted to the shared single-thread executor, so a call made while a run is in
            // progress waits; the mode flags and dateNow are read when the task runs, not when it
            // is queued.
            LISTING.execute(new Runnable() {
                public void run() {
                    try {
                        // Credentials are fetched only when at least one shared Constants value is
                        // empty; once filled they serve every later run and the delete methods.
                        // The request sends the first device's ID only.
                        if ( Constants.AWS_ID.equals("") || Constants.AWS_KEY.equals("") || Constants.BUCKET_NAME.equals("") || Constants.BUCKET_REGION.equals("") || Constants.AWS_URL_HEAD.equals("") ) {
                            Log.i("url","获取参数");
                            AwsMessageResult result = commonEngine.getAwsMessage(Config.deviceList.get(0).getID());
                            
                            // A null result or a nonzero result code ends the run with
                            // DISMISS_DIALOG, which shows the no-record hint and a network error
                            // toast and leaves messageDatas as it was.
                            if (result == null) {
                                handler.sendMessage(handler
                                        .obtainMessage(DISMISS_DIALOG));
                                return;
                            }
                            int res = result.getResultCode();
                            if (res != 0) {
                                handler.sendMessage(handler
                                        .obtainMessage(DISMISS_DIALOG));
                                return;
                            }
                            
                            Constants.AWS_ID = result.getAwsAccessKeyId();
                            // Every occurrence of the text "AWS4" is removed from the returned
                            // secret before it is stored.
                            Constants.AWS_KEY = result.getAwsSecretAccessKey().replace("AWS4", "");
                            Constants.BUCKET_NAME = result.getAwsBucketName();
                            Constants.AWS_URL_HEAD = result.getDomainName();
                            // The region string is mapped through getRegion, so an unknown name
                            // gives the SDK's default region.
                            Constants.BUCKET_REGION = getRegion(result.getRegion());
                            
                            Log.i("url","BUCKET_REGION:"+Constants.BUCKET_REGION );
                            Log.i("url","AWS_ID:"+Constants.AWS_ID );
                            Log.i("url","BUCKET_NAME:"+Constants.BUCKET_NAME );
                            Log.i("url","AWS_URL_HEAD:"+Constants.AWS_URL_HEAD );
                            
                        }
                        // The client is created on first use, after the credential step above, and
                        // kept for later runs of this instance.
                        if (s3 == null) {
                            s3 = Util.getS3Client(getActivity());
                        }
                        ListObjectsRequest listObjectsRequest = null;
                        // Reuses the scratch list when it exists, otherwise creates it; each
                        // device iteration below clears it again before listing.
                        if (s3ObjList != null) {
                            s3ObjList.clear();
                        }
                        else {
                            s3ObjList = new CopyOnWriteArrayList<S3ObjectSummary>();
                        }

                        // Built locally and published only once both passes finish, so the handler
                        // never renders a half-filled list from this run.
                        ArrayList<Message> messageDatas = new ArrayList<Message>();
                        for (int i = 0; i < Config.deviceList.size(); i++) {
                            s3ObjList.clear();
                            String prefix;
                            // IR mode lists keys starting with ID/IR followed by the day; the
                            // grouping below is repeated unchanged for the THEFT and record
                            // branches.
                            if (isShowIR) {// 查云端IR数据
                                prefix = Config.deviceList.get(i).getID() + "/"
                                        + "IR" + dateNow;
                                try {
                                    listObjectsRequest = new ListObjectsRequest()
                                            .withBucketName(Constants.BUCKET_NAME)
                                            .withPrefix(prefix);
                                    // One listObjects call is made per device, so only the first
                                    // page of results is read; S3 returns up to 1000 keys per page
                                    // by default.
                                    List<S3ObjectSummary> summaries = s3
                                            .listObjects(listObjectsRequest)
                                            .getObjectSummaries();
                                    // Copies the page in reverse; with S3's ascending key order
                                    // this puts later times first, though the handler sorts again
                                    // by time anyway.
                                    for (int j = summaries.size() - 1; j >= 0; j--) {
                                        s3ObjList.add(summaries.get(j));
                                    }

                                    Log.i("url", "sss=" + s3ObjList .size());
                                }
                                catch (AmazonServiceException ex) {
                                	ex.printStackTrace();
                                	Log.i("url", ex.getErrorMessage());
                                }
                                catch (AmazonClientException ex) {
                                	ex.printStackTrace();
                                	Log.i("url", ex.getMessage());
                                }

                                // Each key ending 01.jpg starts one set; its siblings are searched
                                // among the same device's keys only.
                                for (S3ObjectSummary s3Summary : s3ObjList) {
                                    if (s3Summary.getKey().endsWith("01.jpg")) {
                                        Message msg = new Message();
                                        String key = s3Summary.getKey();
                                        msg.own = Config.deviceList.get(i)
                                                .getOWN();
                                        msg.devid = Config.deviceList.get(i)
                                                .getID();
                                        // Takes the six characters before the final "01.jpg": a
                                        // key ending 10305501.jpg gives time "103055". A key
                                        // shorter than twelve characters throws here and ends the
                                        // whole run through the outer catch.
                                        msg.time = key.substring(
                                                key.length() - 12,
                                                key.length() - 6);
                                        msg.key1 = key;
                                        msg.url01 = "https://" + Constants.AWS_URL_HEAD + "/"
                                                + Constants.BUCKET_NAME + "/"
                                                + key;
                                        // Any other key containing the time and ending 02.jpg or
                                        // 03.jpg fills the second or third slot; if several match,
                                        // the last one seen wins, and the scan stops once both
                                        // URLs are set.
                                        for (S3ObjectSummary s3Summary2 : s3ObjList) {
                                            if (s3Summary2.getKey().equals(key))
                                                continue;
                                            if (s3Summary2.getKey().contains(
                                                    msg.time)) {
                                                if (s3Summary2.getKey()
                                                        .endsWith("02.jpg")) {
                                                    msg.key2 = s3Summary2
                                                            .getKey();
                                                    msg.url02 = "https://" + Constants.AWS_URL_HEAD
                                                            + "/"
                                                            + Constants.BUCKET_NAME
                                                            + "/"
                                                            + s3Summary2
                                                                    .getKey();
                                                }
                                                if (s3Summary2.getKey()
                                                        .endsWith("03.jpg")) {
                                                    msg.key3 = s3Summary2
                                                            .getKey();
                                                    msg.url03 = "https://" + Constants.AWS_URL_HEAD
                                                            + "/"
                                                            + Constants.BUCKET_NAME
                                                            + "/"
                                                            + s3Summary2
                                                                    .getKey();
                                                }
                                            }
                                            if (msg.url02 != null
                                                    && msg.url03 != null)
                                                break;
                                        }
                                        // The set is added even when no 02 or 03 sibling was
                                        // found; those fields stay null and are passed on as null
                                        // extras when the row is opened.
                                        messageDatas.add(msg);
                                    }
                                }
                            }
                            else {// 普通录播数据
                                // THEFT mode lists keys starting with ID/THEFT followed by the
                                // day, grouped the same way as in the IR branch.
                                if (isShowThieft) {// 普通thief数据
                                    prefix = Config.deviceList.get(i).getID()
                                            + "/" + "THEFT" + dateNow;
                                    try {
                                        listObjectsRequest = new ListObjectsRequest()
                                                .withBucketName(
                                                        Constants.BUCKET_NAME)
                                                .withPrefix(prefix);
                                        List<S3ObjectSummary> summaries = s3
                                                .listObjects(listObjectsRequest)
                                                .getObjectSummaries();
                                        for (int j = summaries.size() - 1; j >= 0; j--) {
                                            s3ObjList.add(summaries.get(j));
                                        }
                                        Log.i("url", "s3ObjList.size="
                                                + s3ObjList.size());
                                    }
                                    catch (AmazonServiceException ex) {
                                    	ex.printStackTrace();
                                    	Log.i("url", ex.getErrorMessage());
                                    }
                                    catch (AmazonClientException ex) {
                                    	ex.printStackTrace();
                                    	Log.i("url", ex.getMessage());
                                    }

                                    for (S3ObjectSummary s3Summary : s3ObjList) {
                                        if (s3Summary.getKey()
                                                .endsWith("01.jpg")) {
                                            Message msg = new Message();
                                            String key = s3Summary.getKey();
                                            msg.own = Config.deviceList.get(i)
                                                    .getOWN();
                                            msg.devid = Config.deviceList
                                                    .get(i).getID();
                                            // Same six-character time extraction as in the IR
                                            // branch.
                                            msg.time = key.substring(
                                                    key.length() - 12,
                                                    key.length() - 6);
                                            msg.key1 = key;
                                            msg.url01 = "https://" + Constants.AWS_URL_HEAD + "/"
                                                    + Constants.BUCKET_NAME
                                                    + "/" + key;
                                            for (S3ObjectSummary s3Summary2 : s3ObjList) {
                                                if (s3Summary2.getKey()
                                                        .equals(key))
                                                    continue;
                                                if (s3Summary2.getKey()
                                                        .contains(msg.time)) {
                                                    if (s3Summary2.getKey()
                                                            .endsWith("02.jpg")) {
                                                        msg.key2 = s3Summary2
                                                                .getKey();
                                                        msg.url02 = "https://" + Constants.AWS_URL_HEAD
                                                                + "/"
                                                                + Constants.BUCKET_NAME
                                                                + "/"
                                                                + s3Summary2.getKey();
                                                    }
                                                    if (s3Summary2.getKey()
                                                            .endsWith("03.jpg")) {
                                                        msg.key3 = s3Summary2
                                                                .getKey();
                                                        msg.url03 = "https://" + Constants.AWS_URL_HEAD
                                                                + "/"
                                                                + Constants.BUCKET_NAME
                                                                + "/"
                                                                + s3Summary2
                                                                        .getKey();
                                                    }
                                                }
                                                if (msg.url02 != null
                                                        && msg.url03 != null)
                                                    break;
                                            }
                                            messageDatas.add(msg);
                                        }
                                    }
                                }
                                else {// 普通录播数据
                                    // Record mode lists keys starting with ID/ followed directly
                                    // by the day, with no mode word.
                                    prefix = Config.deviceList.get(i).getID()
                                            + "/" + dateNow;
                                    try {
                                        listObjectsRequest = new ListObjectsRequest()
                                                .withBucketName(
                                                        Constants.BUCKET_NAME)
                                                .withPrefix(prefix);
                                        List<S3ObjectSummary> summaries = s3
                                                .listObjects(listObjectsRequest)
                                                .getObjectSummaries();
                                        for (int j = summaries.size() - 1; j >= 0; j--) {
                                            s3ObjList.add(summaries.get(j));
                                        }

                                        Log.i("url", "s3ObjList.size="
                                                + s3ObjList.size());
                                    }
                                    catch (AmazonServiceException ex) {
                                    	ex.printStackTrace();
                                    	Log.i("url", ex.getErrorMessage());
                                    }
                                    catch (AmazonClientException ex) {
                                    	ex.printStackTrace();
                                    	Log.i("url", ex.getMessage());
                                    }

                                    for (S3ObjectSummary s3Summary : s3ObjList) {
                                        if (s3Summary.getKey()
                                                .endsWith("01.jpg")) {
                                            Message msg = new Message();
                                            String key = s3Summary.getKey();
                                            msg.own = Config.deviceList.get(i)
                                                    .getOWN();
                                            msg.devid = Config.deviceList
                                                    .get(i).getID();
                                            // Same six-character time extraction as in the IR
                                            // branch.
                                            msg.time = key.substring(
                                                    key.length() - 12,
                                                    key.length() - 6);
                                            msg.key1 = key;
                                            msg.url01 = "https://" + Constants.AWS_URL_HEAD + "/"
                                                    + Constants.BUCKET_NAME
                                                    + "/" + key;
                                            for (S3ObjectSummary s3Summary2 : s3ObjList) {
                                                if (s3Summary2.getKey()
                                                        .equals(key))
                                                    continue;
                                                if (s3Summary2.getKey()
                                                        .contains(msg.time)) {
                                                    if (s3Summary2.getKey()
                                                            .endsWith("02.jpg")) {
                                                        msg.key2 = s3Summary2
                                                                .getKey();
                                                        msg.url02 = "https://" + Constants.AWS_URL_HEAD
                                                                + "/"
                                                                + Constants.BUCKET_NAME
                                                                + "/"
                                                                + s3Summary2.getKey();
                                                    }
                                                    if (s3Summary2.getKey()
                                                            .endsWith("03.jpg")) {
                                                        msg.key3 = s3Summary2
                                                                .getKey();
                                                        msg.url03 = "https://" + Constants.AWS_URL_HEAD
                                                                + "/"
                                                                + Constants.BUCKET_NAME
                                                                + "/"
                                                                + s3Summary2
                                                                        .getKey();
                                                    }
                                                }

                                                if (msg.url02 != null
                                                        && msg.url03 != null)
                                                    break;
                                            }
                                            messageDatas.add(msg);
                                        }
                                    }
                                }
                            }
                        }
                        String path;
                        // Second pass adds sets stored on the device under PATH_APP/ID/folder,
                        // where folder is the same segment used as the S3 prefix in the current
                        // mode.
                        for (int i = 0; i < Config.deviceList.size(); i++) {
                            if (isShowIR) {// 本地IR数据
                                path = LoginActivity.PATH_APP
                                        + "/"
                                        + Config.deviceList.get(i).getID()
                                        + "/"
                                        + "IR"
                                        + dateNow;
                                // listFiles returns null when the folder is missing or not a
                                // directory, so a day with no local files is skipped for that
                                // device.
                                File[] files = new File(path).listFiles();

                                if (files != null) {
                                    for (int j = 0; j < files.length; j++) {
                                        if (files[j].getName().endsWith("01.jpg")) {
                                            Message message = new Message();
                                            // Local names are the time, a two-digit shot number
                                            // and .jpg: "10305501.jpg" gives time "103055" by
                                            // dropping the last six characters.
                                            String time = files[j].getName()
                                                    .substring(
                                                            0,
                                                            files[j].getName()
                                                                    .length() - 6);

                                            message.own = Config.deviceList
                                                    .get(i).getOWN();
                                            message.devid = Config.deviceList
                                                    .get(i).getID();
                                            message.time = time;
                                            // key1 is rebuilt in the ID/folder/name form that a
                                            // remote key has; equals compares key1, so a set
                                            // already listed from S3 under the same key is not
                                            // added again.
                                            message.key1 = Config.deviceList
                                                    .get(i).getID()
                                                    + "/"
                                                    + "IR"
                                                    + dateNow
                                                    + "/"
                                                    + files[j].getName();
                                            if (!messageDatas
                                                    .contains(message)) {
                                                // Siblings are files whose names start with the same
                                                // time; local sets get keys only and no URLs, so the
                                                // adapter shows them from disk and the detail screen
                                                // receives null URLs.
                                                for (int k = 0; k < files.length; k++) {
                                                    if (files[k].getName()
                                                            .startsWith(time)) {

                                                        // The 01 file also starts with the time but matches
                                                        // neither suffix, so it leaves key2 and key3
                                                        // untouched.
                                                        if (files[k].getName()
                                                                .endsWith(
                                                                        "02.jpg")) {
                                                            message.key2 = Config.deviceList
                                                                    .get(i)
                                                                    .getID()
                                                                    + "/"
                                                                    + "IR"
                                                                    + dateNow
                                                                    + "/"
                                                                    + files[k]
                                                                            .getName();
                                                        }
                                                        else if (files[k]
                                                                .getName()
                                                                .endsWith(
                                                                        "03.jpg")) {
                                                            message.key3 = Config.deviceList
                                                                    .get(i)
                                                                    .getID()
                                                                    + "/"
                                                                    + "IR"
                                                                    + dateNow
                                                                    + "/"
                                                                    + files[k]
                                                                            .getName();
                                                        }
                                                    }
                                                }
                                                messageDatas.add(message);
                                            }
                                        }
                                    }
                                }
                            }
                            else {
                                // THEFT mode reads PATH_APP/ID/THEFT followed by the day, with the
                                // same grouping as the IR pass.
                                if (isShowThieft) {// 本地THEFT数据
                                    path = LoginActivity.PATH_APP
                                            + "/"
                                            + Config.deviceList.get(i)
                                                    .getID() + "/"
                                            + "THEFT" + dateNow;
                                    File[] files = new File(path).listFiles();
                                    if (files != null) {
                                        for (int j = 0; j < files.length; j++) {
                                            if (files[j].getName().endsWith(
                                                    "01.jpg")) {
                                                Message message = new Message();
                                                String time = files[j]
                                                        .getName()
                                                        .substring(
                                                                0,
                                                                files[j]
                                                                        .getName()
                                                                        .length() - 6);
                                                message.own = Config.deviceList
                                                        .get(i).getOWN();
                                                message.devid = Config.deviceList
                                                        .get(i).getID();
                                                message.time = time;
                                                message.key1 = Config.deviceList
                                                        .get(i).getID()
                                                        + "/"
                                                        + "THEFT"
                                                        + dateNow
                                                        + "/" + files[j].getName();
                                                if (!messageDatas
                                                        .contains(message)) {
                                                    for (int k = 0; k < files.length; k++) {
                                                        if (files[k].getName()
                                                                .startsWith(time)) {
                                                            if (files[k]
                                                                    .getName()
                                                                    .endsWith(
                                                                            "02.jpg")) {
                                                                message.key2 = Config.deviceList
                                                                        .get(i)
                                                                        .getID()
                                                                        + "/"
                                                                        + "THEFT"
                                                                        + dateNow
                                                                        + "/"
                                                                        + files[k]
                                                                                .getName();
                                                            }
                                                            else if (files[k]
                                                                    .getName()
                                                                    .endsWith(
                                                                            "03.jpg")) {
                                                                message.key3 = Config.deviceList
                                                                        .get(i)
                                                                        .getID()
                                                                        + "/"
                                                                        + "THEFT"
                                                                        + dateNow
                                                                        + "/"
                                                                        + files[k]
                                                                                .getName();
                                                            }
                                                        }

                                                    }
                                                    messageDatas
                                                            .add(message);
                                                }
                                            }
                                        }
                                    }
                                }
                                else {// 本地录播数据
                                    // Record mode reads PATH_APP/ID/day, with the same grouping as
                                    // the IR pass.
                                    path = LoginActivity.PATH_APP
                                            + "/"
                                            + Config.deviceList.get(i)
                                                    .getID() + "/"
                                            + dateNow;
                                    File[] files = new File(path)
                                            .listFiles();
                                    if (files != null) {
                                        for (int j = 0; j < files.length; j++) {
                                            if (files[j].getName().endsWith(
                                                    "01.jpg")) {
                                                Message message = new Message();
                                                String time = files[j]
                                                        .getName()
                                                        .substring(
                                                                0,
                                                                files[j]
                                                                        .getName()
                                                                        .length() - 6);
                                                message.own = Config.deviceList
                                                        .get(i).getOWN();
                                                message.devid = Config.deviceList
                                                        .get(i).getID();
                                                message.time = time;
                                                message.key1 = Config.deviceList
                                                        .get(i).getID()
                                                        + "/"
                                                        + dateNow
                                                        + "/"
                                                        + files[j].getName();
                                                if (!messageDatas
                                                        .contains(message)) {
                                                    for (int k = 0; k < files.length; k++) {
                                                        if (files[k].getName()
                                                                .startsWith(
                                                                        time)) {
                                                            if (files[k]
                                                                    .getName()
                                                                    .endsWith(
                                                                            "02.jpg")) {
                                                                message.key2 = Config.deviceList
                                                                        .get(i)
                                                                        .getID()
                                                                        + "/"
                                                                        + dateNow
                                                                        + "/"
                                                                        + files[k]
                                                                                .getName();
                                                            }
                                                            else if (files[k]
                                                                    .getName()
                                                                    .endsWith(
                                                                            "03.jpg")) {
                                                                message.key3 = Config.deviceList
                                                                        .get(i)
                                                                        .getID()
                                                                        + "/"
                                                                        + dateNow
                                                                        + "/"
                                                                        + files[k]
                                                                                .getName();
                                                            }
                                                        }
                                                    }

                                                    messageDatas
                                                            .add(message);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Publishes the finished list to the field from the worker thread; the
                        // MSG_LIST_SUCCESS sent next is what makes the main thread read and render
                        // it.
                        FragmentMessage.this.messageDatas = messageDatas;
                        handler.sendMessage(handler
                                .obtainMessage(MSG_LIST_SUCCESS));
                    }
                    catch (Exception e) {
                        // Any exception in the run, from the credential call, key parsing or
                        // elsewhere, shows the no-record hint and network toast instead of a list.
                        handler.sendMessage(handler.obtainMessage(DISMISS_DIALOG));
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 检查是否显示THEFT
        boolean havTheft = false;
        // The theft mode button is shown only when some device ID starts with "ML". Hiding it does
        // not clear isShowThieft, so a theft listing already selected stays selected.
        for (int i = 0; i < Config.deviceList.size(); i++) {
            if (Config.deviceList.get(i).getID() != null
                    && Config.deviceList.get(i).getID().startsWith("ML")) {
                havTheft = true;
            }
        }
        if (havTheft) {
            thieft_rb.setVisibility(View.VISIBLE);
            ir_rb.setBackgroundResource(R.drawable.rb_bg_02);
        }
        else {
            thieft_rb.setVisibility(View.GONE);
            ir_rb.setBackgroundResource(R.drawable.rb_bg_03);
        }
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    private void setListener() {
        // All four views route their clicks to this fragment's onClick.
        txtDate.setOnClickListener(this);
        record_rb.setOnClickListener(this);
        ir_rb.setOnClickListener(this);
        thieft_rb.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each mode button sets both flags so one mode is active, disables itself, re-enables the
        // other two and relists; the date label only opens the picker, whose OK listener relists.
        switch (v.getId()) {
        case R.id.record_rb:
            isShowIR = false;
            isShowThieft = false;
            record_rb.setClickable(false);
            ir_rb.setClickable(true);
            thieft_rb.setClickable(true);
            showList();
            break;
        case R.id.ir_rb:
            isShowIR = true;
            isShowThieft = false;
            record_rb.setClickable(true);
            ir_rb.setClickable(false);
            thieft_rb.setClickable(true);
            showList();
            break;
        case R.id.thieft_rb:
            isShowIR = false;
            isShowThieft = true;
            record_rb.setClickable(true);
            ir_rb.setClickable(true);
            thieft_rb.setClickable(false);
            showList();
            break;
        case R.id.fragment_message_date:
            datePickerDialog.show();
            break;
        default:
            break;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case MSG_LIST_SUCCESS: {
                if (loadingDlg != null) {
                    loadingDlg.dismiss();
                    loadingDlg = null;
                }

                // Dedupes with MyUtils.removeDuplicate, then sorts by the time string descending;
                // with fixed six-digit times string order matches clock order, so "103055" comes
                // before "093000".
                if (messageDatas != null && messageDatas.size() != 0) {
                    MyUtils.removeDuplicate(messageDatas);// 移除重复
                    try {
                        Collections.sort(
                                messageDatas,
                                new Comparator<Message>() {
                                    public int compare(
                                            Message lhs,
                                            Message rhs) {
                                        return rhs.time.compareTo(lhs.time);
                                    }
                                });
                    }
                    catch (Exception e) {
                    }
                    hint.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    // A new adapter is made for every result and copies the list, so the rows keep
                    // this snapshot until the next result replaces the adapter.
                    adapter = new MessageAdapter(messageDatas);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
                else {
                    // getString needs an attached activity, and a result can arrive after the
                    // fragment is detached, so the hint is only updated while isAdded() is true.
                    if (isAdded()) {
                        hint.setVisibility(View.VISIBLE);
                        hint.setText(formatDate(dateNow) + "\n"
                                + getString(R.string.no_record));
                        listView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case MSG_LIST_FAIL: {
                if (loadingDlg != null) {
                    loadingDlg.dismiss();
                    loadingDlg = null;
                }
                break;
            }
            // Used for every listing failure, so a failure always looks like an empty day plus a
            // network error toast.
            case DISMISS_DIALOG: {
                if (loadingDlg != null) {
                    loadingDlg.dismiss();
                    loadingDlg = null;
                }
                if (isAdded()) {
                    hint.setVisibility(View.VISIBLE);
                    hint.setText(formatDate(dateNow) + "\n"
                            + getString(R.string.no_record));
                    listView.setVisibility(View.GONE);
                    Toast.makeText(getActivity(),
                            getString(R.string.network_connectERR),
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case MSG_GET_AWS: {
                showList();
                break;
            }
            // Posted by the delete threads once deletion finishes, so the list is rebuilt from S3
            // and local files.
            case MSG_SHOW_LIST: {
                showList();
                break;
            }
            // Posted when deleting a set the user does not own while remote objects for it still
            // exist; nothing is deleted in that case.
            case MSG_DELETE_FAILED: {
                Toast.makeText(getActivity(),
                        getString(R.string.delete_failed_notice),
                        Toast.LENGTH_LONG).show();
                break;
            }
            // Posted after a day or full delete when any device has OWN equal to "0", whose remote
            // objects were skipped.
            case MSG_DELETE_FAILED2: {
                Toast.makeText(getActivity(),
                        getString(R.string.delete_failed_notice2),
                        Toast.LENGTH_LONG).show();
                break;
            }
            default:
                break;
            }
        }
    };

    /**
     * One capture set: device ID, six-digit time, up to three image keys and URLs, and the owner
     * flag copied from the device. Remote sets carry URLs; local sets carry only keys.
     */
    private class Message {
        public String devid = null;
        /**
         * Six-digit time taken from the file name, such as "103055"; sorting and the row label
         * both rely on it.
         */
        public String time = null;
        public String url01 = null;
        public String url02 = null;
        public String url03 = null;
        public String key1 = null;
        public String key2 = null;
        public String key3 = null;
        /**
         * Compared with "0" on long click; a set whose own is "0" is treated as not owned, so its
         * remote objects cannot be deleted.
         */
        public String own = null;

        /**
         * Hash and equality use only the enclosing fragment and key1, so two sets with the same
         * first key are equal whatever their other fields; the local pass relies on this when it
         * calls contains.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((key1 == null) ? 0 : key1.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Message other = (Message) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (key1 == null) {
                if (other.key1 != null)
                    return false;
            }
            else if (!key1.equals(other.key1))
                return false;
            return true;
        }

        private FragmentMessage getOuterType() {
            return FragmentMessage.this;
        }
    }

    @SuppressLint("UseSparseArrays")
    private class MessageAdapter extends BaseAdapter {
        /**
         * Holds its own copy of the list given at construction, so later changes to messageDatas
         * do not reach the rows.
         */
        private ArrayList<Message> list = new ArrayList<Message>();

        public MessageAdapter(ArrayList<Message> list) {
            this.list.addAll(list);
        }

        @Override
        public int getCount() {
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
            // Rows are recycled: the first inflation stores a ViewHolder in the tag, and reused
            // rows fetch it back instead of calling findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.listview_item_message, null);
                holder.txvInfo = (TextView) convertView
                        .findViewById(R.id.listview_item_message_txv_info);
                holder.imgType = (ImageView) convertView
                        .findViewById(R.id.listview_item_message_img_type);
                holder.imgNew = (ImageView) convertView
                        .findViewById(R.id.listview_item_message_img_new);
                holder.tv_type = (TextView) convertView
                        .findViewById(R.id.tv_type);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Looks for the first image at PATH_APP/key1. A file there is shown from disk;
            // otherwise url01 is downloaded, and a local set whose file is gone has a null url01,
            // which the options show as the empty-URI drawable.
            File file = new File(LoginActivity.PATH_APP + "/"
                    + list.get(position).key1);
            if (file.exists()) {
                Log.i("imagepath", file.getAbsolutePath());
                imageLoader.displayImage(
                        Scheme.FILE.wrap(file.getAbsolutePath()),
                        holder.imgType, options);
            }
            else {
                imageLoader.displayImage(list.get(position).url01,
                        holder.imgType, options,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri,
                                    View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view,
                                        loadedImage);
                                // Splits key1 on "/" and needs at least three parts:
                                // "D1/IRday/10305501.jpg" saves to folder PATH_APP/D1/IRday as
                                // 10305501.jpg, the same path checked above, so later binds load
                                // from disk.
                                String[] strs = list.get(position).key1
                                        .split("/");
                                String name = strs[2];
                                String path = LoginActivity.PATH_APP + "/"
                                        + strs[0] + "/" + strs[1];
                                try {
                                    MyUtils.saveBitmap(path, name, loadedImage);
                                }
                                catch (Exception e) {
                                }
                            }
                        });
            }
            holder.imgNew.setVisibility(View.GONE);
            holder.imgType.setBackgroundResource(R.drawable.img);

            // Finds the device's display name by ID; if the device is no longer in
            // Config.deviceList the name stays empty.
            String devId = list.get(position).devid;
            String devName = "";
            for (int i = 0; i < Config.deviceList.size(); i++) {
                if (devId.equals(Config.deviceList.get(i).getID())) {
                    devName = Config.deviceList.get(i).getNAME();
                    break;
                }
            }
            // Every listed set belongs to the chosen day, so the date comes from dateNow; time1,
            // such as dateNow plus "103055", is the value looked up in play.db.
            String tm = list.get(position).time;
            String date = dateNow;
            String time1 = date + tm;
            String time = formatDate(date) + " " + formatTime(tm);
            holder.txvInfo.setText(getString(R.string.message_device) + devName
                    + "\n" + getString(R.string.time) + time);
            holder.tv_type.setTextColor(getResources().getColor(R.color.red));
            // The picked or unpicked label appears only in record mode; it turns green when query
            // finds a receive row for this date and time and stays red otherwise. Each bind opens
            // the database once.
            if (!isShowIR && !isShowThieft) {
                holder.tv_type.setVisibility(View.VISIBLE);
                if (!query(time1)) {
                    holder.tv_type.setText(getString(R.string.unpick));
                }
                else {
                    holder.tv_type.setText(getString(R.string.pick));
                    holder.tv_type.setTextColor(getResources().getColor(
                            R.color.green));
                }
            }
            else {
                holder.tv_type.setVisibility(View.GONE);
            }
            // Listeners are set on every bind, replacing those left from the row's previous
            // position; the extras carry all three URLs and keys, any of which may be null, plus
            // the day.
            convertView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            DetailImageActivity.class);

                    intent.putExtra("url01", list.get(position).url01);
                    intent.putExtra("url02", list.get(position).url02);
                    intent.putExtra("url03", list.get(position).url03);
                    intent.putExtra("key1", list.get(position).key1);
                    intent.putExtra("key2", list.get(position).key2);
                    intent.putExtra("key3", list.get(position).key3);
                    intent.putExtra("date", dateNow);
                    startActivity(intent);
                }
            });
            convertView.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View arg0) {
                    // Any own value other than "0" counts as owned; a set with a null own throws
                    // here.
                    longDelete(list.get(position).key1, !list.get(position).own.equals("0"));
                    return true;
                }
            });
            return convertView;
        }
    }

    /**
     * Shows a two-option dialog. The first option deletes only this set; the second deletes the
     * whole chosen day for the current mode, using the same folder segment as showList (IR plus
     * day, THEFT plus day, or the day alone).
     */
    private void longDelete(final String key, final boolean own) {
        final AlertDialog mDialog = new AlertDialog.Builder(getActivity())
                .create();
        // The custom layout is installed on the window after show(), and both buttons are looked
        // up in that layout, so this order has to be kept.
        mDialog.show();
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.getWindow().setContentView(R.layout.dialog_long_delete);
        mDialog.getWindow().findViewById(R.id.long_detlete)
                .setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        mDialog.dismiss();
                        deleteS3Message(key, getActivity(), own);
                    }
                });
        mDialog.getWindow().findViewById(R.id.long_detlete_all)
                .setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        mDialog.dismiss();
                        if (isShowIR) {
                            deleteS3DayMessage("IR" + dateNow, getActivity());
                        }
                        else if (isShowThieft) {
                            deleteS3DayMessage("THEFT" + dateNow, getActivity());
                        }
                        else {
                            deleteS3DayMessage(dateNow, getActivity());
                        }
                    }
                });

    }

    /**
     * 删除一天所有信息
     * 
     * @param date
     *            日期
     * @param context
     *            上下文
     */
    public void deleteS3DayMessage(final String date, final Context context) {
        // Runs on a new thread per call, so two quick requests can run at the same time.
        new Thread() {
            public void run() {

                // Makes its own client from the current Constants values rather than using the
                // field built by showList.
                AmazonS3Client s3 = Util.getS3Client(context);

                DeleteObjectsRequest request = new DeleteObjectsRequest(
                        Constants.BUCKET_NAME);

                List<KeyVersion> list = new ArrayList<KeyVersion>();
                List<S3ObjectSummary> s3objList = new ArrayList<S3ObjectSummary>();
                // Each round relists every owned device (OWN not "0") under ID/date, sends at most
                // the first 1000 keys in one DeleteObjects request, the per-request limit of that
                // S3 call, and repeats while a full batch of 1000 was sent. Example: 1500 objects
                // give a round of 1000, then a round of 500 that finishes.
                while (true) {
                
                    for (int i = 0; i < Config.deviceList.size(); i++) {
                        if (!Config.deviceList.get(i).getOWN().equals("0")) {
                            String prefix = Config.deviceList.get(i).getID()
                                    + "/" + date;
                            // A listing failure for a device is ignored; that device contributes
                            // no keys this round.
                            try {
                                ListObjectsRequest listObjectsRequest = new ListObjectsRequest()
                                        .withBucketName(Constants.BUCKET_NAME)
                                        .withPrefix(prefix);
                                s3objList.addAll(s3
                                        .listObjects(listObjectsRequest)
                                        .getObjectSummaries());
                            }
                            catch (Exception ex) {
                            }
                        }
                    }

                    if (s3objList != null) {
                        for (int i = 0; i < s3objList.size(); i++) {
                            if (i < 1000)
                                list.add(new KeyVersion(s3objList.get(i).getKey()));
                            else {
                                break;
                            }
                        }
                        // The same request object is reused each round; setKeys replaces its key
                        // list with this round's batch.
                        request.setKeys(list);
                        try {
                            s3.deleteObjects(request);
                        }
                        catch (Exception e) {
                            list.clear();// a failed batch ends the loop as the last one does
                        }
                    }

                    // Fewer than 1000 keys in this round marks the last batch: caches are cleared
                    // and the date folder is removed locally for every device, shared ones
                    // included, before the list is refreshed.
                    if (list.size() < 1000) {
                        try {
                            imageLoader.clearDiscCache();
                            imageLoader.clearMemoryCache();
                        }
                        catch (Exception e) {
                        }
                        for (int i = 0; i < Config.deviceList.size(); i++) {
                            String path = LoginActivity.PATH_APP + "/"
                                    + Config.deviceList.get(i).getID() + "/"
                                    + date;
                            File file = new File(path);
                            MyUtils.deleteFile(file);
                        }
                        MyUtils.deleteEmptyFolder();
                        // Records whether any device is shared; if so the user is told its remote
                        // objects were left, then MSG_SHOW_LIST relists.
                        isShare = false;
                        for (int i = 0; i < Config.deviceList.size(); i++) {
                            if (Config.deviceList.get(i).getOWN().equals("0")) {
                                isShare = true;
                            }
                        }
                        if (isShare) {
                            handler.sendMessage(handler
                                    .obtainMessage(MSG_DELETE_FAILED2));
                        }
                        handler.sendMessage(handler
                                .obtainMessage(MSG_SHOW_LIST));
                        return;
                    }
                    else {
                        // After a full batch both lists are cleared and the loop relists from S3,
                        // where the deleted keys no longer appear.
                        list.clear();
                        s3objList.clear();
                    }
                }
            };
        }.start();
    }

    /**
     * Written only by the delete threads, just before they decide whether to post
     * MSG_DELETE_FAILED2.
     */
    private boolean isShare;

    public void deleteS3AllMessage(final Context context) {
        new Thread() {
            public void run() {

                // Same batching loop as deleteS3DayMessage, but the prefix is the bare device ID,
                // so every key of each owned device is removed.
                AmazonS3Client s3 = Util.getS3Client(context);
                List<KeyVersion> list = new ArrayList<KeyVersion>();
                List<S3ObjectSummary> s3objList = new ArrayList<S3ObjectSummary>();
                DeleteObjectsRequest request = new DeleteObjectsRequest(
                        Constants.BUCKET_NAME);
               
                while (true) {
                    for (int i = 0; i < Config.deviceList.size(); i++) {
                        if (!Config.deviceList.get(i).getOWN().equals("0")) {
                            String prefix = Config.deviceList.get(i).getID();
                            try {
                                ListObjectsRequest listObjectsRequest = new ListObjectsRequest()
                                        .withBucketName(Constants.BUCKET_NAME)
                                        .withPrefix(prefix);
                                s3objList.addAll(s3
                                        .listObjects(listObjectsRequest)
                                        .getObjectSummaries());
                            }
                            catch (Exception ex) {
                            }
                        }
                    }
 
                    if (s3objList != null) {
                        for (int i = 0; i < s3objList.size(); i++) {
                            if (i < 1000)
                                list.add(new KeyVersion(s3objList.get(i)
                                        .getKey()));
                            else {
                                break;
                            }
                        }
                        request.setKeys(list);
                        try {
                            s3.deleteObjects(request);
                        }
                        catch (Exception e) {
                            list.clear();// a failed batch ends the loop as the last one does
                        }
                    }

                    // On the last batch all local data goes through MyUtils.deleteAllMessage
                    // instead of a single day's folders.
                    if (list.size() < 1000) {
                        // 删除所有本地数据

                        try {
                            imageLoader.clearDiscCache();
                            imageLoader.clearMemoryCache();
                        }
                        catch (Exception e) {
                        }
                        MyUtils.deleteAllMessage();
                        MyUtils.deleteEmptyFolder();
                        isShare = false;
                        for (int i = 0; i < Config.deviceList.size(); i++) {
                            if (Config.deviceList.get(i).getOWN().equals("0")) {
                                isShare = true;
                            }
                        }
                        if (isShare) {
                            handler.sendMessage(handler
                                    .obtainMessage(MSG_DELETE_FAILED2));
                        }
                        handler.sendMessage(handler
                                .obtainMessage(MSG_SHOW_LIST));
                        return;
                    }
                    else {
                        list.clear();
                        s3objList.clear();
                    }
                }
            }
        }.start();
    }

    public void deleteS3Message(final String key, final Context context,
            final boolean own) {
        new Thread() {
            public void run() {
                AmazonS3Client s3 = Util.getS3Client(context);

                DeleteObjectsRequest request = new DeleteObjectsRequest(
                        Constants.BUCKET_NAME);

                List<KeyVersion> list = new ArrayList<KeyVersion>();
                List<S3ObjectSummary> s3objList = new ArrayList<S3ObjectSummary>();
                List<String> localPaths = new ArrayList<String>();
                // key is expected as ID/folder/name. Example: "D1/day/10305501.jpg" gives prefix
                // "D1/day" and time "103055", and every key in that folder whose file part starts
                // with the time is selected, covering the 01, 02 and 03 shots.
                String[] strs = key.split("/");
                String prefix = strs[0] + "/" + strs[1];
                try {
                    ListObjectsRequest listObjectsRequest = new ListObjectsRequest()
                            .withBucketName(Constants.BUCKET_NAME)
                            .withPrefix(prefix);
                    s3objList.addAll(s3.listObjects(listObjectsRequest)
                            .getObjectSummaries());
                    String time = strs[2].substring(0, strs[2].length() - 6);
                    for (S3ObjectSummary summary : s3objList) {
                        if (summary.getKey().split("/")[2].startsWith(time)) {
                            list.add(new KeyVersion(summary.getKey()));
                        }
                    }
                    String path = LoginActivity.PATH_APP + "/" + prefix;
                    File[] files = new File(path).listFiles();
                    // Local files in PATH_APP/ID/folder with the same time prefix are collected
                    // now but removed only after the remote step.
                    for (int i = 0; files != null && i < files.length; i++) {
                        if (files[i].getName().startsWith(time)) {
                            localPaths.add(path
                                    + "/" + files[i].getName());
                        }
                    }
                    request.setKeys(list);
                    // Owned sets delete their remote keys. For a set not owned, any remote key
                    // stops the whole delete with MSG_DELETE_FAILED and local files stay; with no
                    // remote keys left it goes on to remove the local files.
                    if (own) {
                        s3.deleteObjects(request);
                    }
                    else {
                        if (list.size() != 0) {
                            handler.sendMessage(handler
                                    .obtainMessage(MSG_DELETE_FAILED));
                            return;
                        }
                    }
                    // 删除本地文件
                    imageLoader.clearDiscCache();
                    imageLoader.clearMemoryCache();
                    // Local files are removed only after the caches are cleared, so no cached copy
                    // of a deleted image is shown on the next listing.
                    for (int i = 0; i < localPaths.size(); i++) {
                        File file = new File(localPaths.get(i));
                        MyUtils.deleteFile(file);
                    }
                    MyUtils.deleteEmptyFolder();
                    // Relists so the deleted set disappears; an exception anywhere above,
                    // including a failed remote delete, ends the thread with no message and no
                    // refresh.
                    handler.sendMessage(handler.obtainMessage(MSG_SHOW_LIST));
                }
                catch (Exception e) {
                }
            };
        }.start();
    }

    /**
     * Row view cache that getView stores in each row's tag.
     */
    private class ViewHolder {
        public TextView txvInfo, tv_type;
        public ImageView imgType, imgNew;
    }

}
