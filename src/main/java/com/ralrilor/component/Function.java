/*
 * Turns XML push messages about devices into on-screen reactions on Android. The parse methods
 * each read one XML string into a MsgPush or return null. The matching create methods drop repeats
 * by comparing the message time with the last one saved in shared preferences, honour a
 * do-not-disturb flag, and then start a dialog activity or post a notification. Infrared alerts
 * also start a background peer-to-peer session that pulls a snapshot, saves it in a per-device,
 * per-day folder and reposts the alert so a tap opens the picture. Static fields carry state
 * across these calls: the rotating notification IDs, the last saved image path and the share
 * receiver.
 */
package com.ralrilor.component;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.widget.RemoteViews;

import com.dingbell.ralrilor.R;
import com.ralrilor.activity.AltDlgLowBatteryInfoActivity;
import com.ralrilor.activity.AltDlgRequestShareActivity;
import com.ralrilor.activity.AltDlgRequestShareActivityREQ;
import com.ralrilor.activity.AltDlgRequestShareActivityTIMEOUT;
import com.ralrilor.activity.LoginActivity;
import com.ralrilor.activity.PlayCallActivity;
import com.ralrilor.application.Config;
import com.ralrilor.application.JNI;
import com.ralrilor.application.MyApplication;
import com.ralrilor.engine.CommonEngine;
import com.ralrilor.engine.UserEngine;
import com.ralrilor.protocol.result.BaseResult;
import com.ralrilor.util.BeanFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;

/**
 * 推送显示
 *
 */
@SuppressWarnings("deprecation")
public class Function {

    /**
     * Log tag used by the duplicate checks and getInitString; most notification and snapshot
     * logging uses the tag "url" instead.
     */
    private static String TAG = "MessageReceiver";
    // 消息推送标识
    private static int notificationID = 100;// 100~104,

    /**
     * ID of the most recent alert posted by sendIRNotification. createIR(MsgPush) cancels it and
     * sendIRNotificationAgain reposts under it, so the second post replaces that entry instead of
     * adding one. The notificationID counter above is incremented before each use and wraps from
     * 104 to 100, so successive posts get 101, 102, 103, 104, 100, 101, and up to five alerts can
     * stay visible.
     */
    private static int notificationIDNow = 100;// 100~104,
    /**
     * Set to System.currentTimeMillis() each time sendIRNotification posts, and reused by
     * sendIRNotificationAgain so the replacement keeps the original time. The starting value only
     * matters if a repost happens before any first post.
     */
    private static long notificationIDNowWhen = 100;
    /**
     * Passed unchanged to JNI.P2Pinit every time connectAndSaveImage starts a session.
     */
    private static  String INITSTRING = "EFGBFFBJKDJAGMJDEGGAFCENHBNLHMNAHAFKBFCHABJGLILGDKAGCEPMGDLBIBLGADNJKKDHOMNMBJCNJNMJ";

    /**
     * Together with BMP_HD_HEIGHT this sizes the receive buffer in SaveImageThread: 640 × 480 × 2
     * = 614,400 bytes are handed to recvPicFromP2P.
     */
    private static int BMP_HD_WIDTH = 640;
    private static int BMP_HD_HEIGHT = 480;

    /**
     * Reassigned by NotificationBroadcastReceiver.onReceive on every broadcast, before the accept
     * or reject thread is started.
     */
    static UserEngine userEngine;
    /**
     * Fetched again from BeanFactory on every call to sendValue or sendToken.
     */
    private static CommonEngine commonEngine;

    /**
     * 防盗通知
     * @param msg
     */
    public static void createAntitheft(MsgPush msg, Context context) {
        // Drops a repeated anti-theft push: the message time is compared with the value saved
        // under Antitheft_TIME, and only a first or different time is saved and acted on. For
        // example, two pushes carrying the same time string open PlayCallActivity once. Unlike
        // createCall, this path does not read isDisturbOpen.
        SharedPreferences sp = context.getSharedPreferences("sanzhonghuichuang",
                Context.MODE_MULTI_PROCESS);
        String Antitheft_TIME = sp.getString("Antitheft_TIME", null);
        if (Antitheft_TIME == null
                || !Antitheft_TIME.equals(msg.getTIME())) {
            //更新最新的时间戳
            Editor editor = sp.edit();
            // commit() writes synchronously, so the new time is saved before the activity is
            // started and a second delivery arriving right after is already seen as a repeat.
            editor.putString("Antitheft_TIME", msg.getTIME());
            editor.commit();
        } else {
            Log.i(TAG, "createAntitheft return");
            return;
        }

        // The activity is opened directly, with no notification. The extras match createCall
        // except that isAntiThieft=true is sent here and no time extra is sent.
        Intent intent = new Intent(context, PlayCallActivity.class);
        // 必须保留否则奔溃(点击推送弹出Service)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("DEVID", msg.getDevID());
        intent.putExtra("did", msg.getDevDID());
        intent.putExtra("DevType", msg.getDevType());
        intent.putExtra("DEVNAME", msg.getDevName());
        intent.putExtra("flag", 0);
        intent.putExtra("isAntiThieft", true);// Service点击跳转到Play处理方式
        intent.putExtra("pushType", msg.getPushType());
        context.startActivity(intent);
    }

    /**
     * 呼叫通知
     * @param msg
     */
    public static void createCall(MsgPush msg, Context context) {
        // Same duplicate check as createAntitheft but under its own key, CALL_TIME, so a call and
        // an anti-theft push with the same time string do not suppress each other.
        SharedPreferences sp = context.getSharedPreferences("sanzhonghuichuang",
                Context.MODE_MULTI_PROCESS);
        String CALL_TIME = sp.getString("CALL_TIME", null);
        if (CALL_TIME == null
                || !CALL_TIME.equals(msg.getTIME())) {
            //更新最新的时间戳
            Editor editor = sp.edit();
            editor.putString("CALL_TIME", msg.getTIME());
            editor.commit();
        } else {
            Log.i(TAG, "createCall return");
            return;
        }

        // isDisturbOpen defaults to false, so the call screen opens unless the flag has been saved
        // as true. The time is saved even when the screen is suppressed, so the same call is not
        // shown later once the flag is cleared.
        SharedPreferences sp1 = context.getSharedPreferences("sanzhonghuichuang",
                Context.MODE_MULTI_PROCESS);// 获取对象
        Boolean isDisturbOpen = sp1.getBoolean("isDisturbOpen", false);//防止干扰
        if (!isDisturbOpen) {
            Intent intent = new Intent(context, PlayCallActivity.class);
            // 必须保留否则奔溃(点击推送弹出Service)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("DEVID", msg.getDevID());
            intent.putExtra("did", msg.getDevDID());
            intent.putExtra("DevType", msg.getDevType());
            intent.putExtra("DEVNAME", msg.getDevName());
            intent.putExtra("flag", 0);
            // Unlike the anti-theft path, the message time is forwarded to PlayCallActivity.
            intent.putExtra("time", msg.getTIME());
            intent.putExtra("pushType", msg.getPushType());
            context.startActivity(intent);
        }
    }

    /**
     * 共享弹窗(防止弹多个)
     * @param msg
     */
    public static void createShare(MsgPush msg, Context context) {

        // Keyed on Share_TIME. A second share request with the same time is dropped, which keeps
        // an identical request from opening a second dialog.
        SharedPreferences sp = context.getSharedPreferences("sanzhonghuichuang",
                Context.MODE_MULTI_PROCESS);
        String Share_TIME = sp.getString("Share_TIME", null);
        if (Share_TIME == null
                || !Share_TIME.equals(msg.getTIME())) {
            //更新最新的时间戳
            Editor editor = sp.edit();
            editor.putString("Share_TIME", msg.getTIME());
            editor.commit();
        } else {
            Log.i(TAG, "createShare return");
            return;
        }
        // The foreground test uses the application context, not the caller's. Only when the top
        // task belongs to this package is the dialog activity started; otherwise a notification
        // with accept and refuse buttons is posted instead.
        boolean isApp = isAppOnForeground(MyApplication.getAppContext());
        if(isApp){
            //应用显示在前台就弹窗，应用不在前台就在通知栏显示
            Intent intent = new Intent(context, AltDlgRequestShareActivity.class);
            // 必须保留否则奔溃(点击推送弹出Service)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("askAccount", msg.getAccount());
            intent.putExtra("shareDevId", msg.getDevID());
            intent.putExtra("shareDevName", msg.getDevName());
            context.startActivity(intent);
            Log.i("url", "Home显示");
        }else{//通知栏显示(分享)
            Log.i("url", "通知栏显示");
            // The buttons of this notification fire "accept" and "refuse" broadcasts, handled by
            // the receiver that sendSharenotification registers just before posting.
            sendSharenotification(context,msg);
        }
    }

    /**
     * The single share receiver registered on the application context, or null when none is.
     * unregeisterReceiver clears it and intiReceiver replaces it, so using them in that order
     * keeps at most one registered.
     */
    static NotificationBroadcastReceiver mReceiver ;

    /**
     * 共享返回弹窗
     * @param msg
     */
    public static void createShareResult(MsgPush msg, Context context) {

        // Keyed on ShareResult_TIME. There is no foreground or do-not-disturb check, so every new
        // time opens the result dialog.
        SharedPreferences sp1 = context.getSharedPreferences("sanzhonghuichuang",
                Context.MODE_MULTI_PROCESS);
        String ShareResult_TIME = sp1.getString("ShareResult_TIME", null);
        if (ShareResult_TIME == null
                || !ShareResult_TIME.equals(msg.getTIME())) {
            //更新最新的时间戳
            Editor editor = sp1.edit();
            editor.putString("ShareResult_TIME", msg.getTIME());
            editor.commit();
        } else {
            Log.i(TAG, "createShareResult return");
            return;
        }

        Intent intent = new Intent(context, AltDlgRequestShareActivityREQ.class);
        // 必须保留否则奔溃(点击推送弹出Service)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Account", msg.getAccount());
        intent.putExtra("mshareDevId", msg.getDevID());
        // Result is the raw text of the result element as parsed by parseShareResult; no mapping
        // to a code happens here.
        intent.putExtra("Result", msg.getShareResult());
        context.startActivity(intent);
    }

    /**
     * 共享超时弹窗
     * @param msg
     */
    public static void createShareFail(MsgPush msg, Context context) {
        // Keyed on ShareFail_TIME; a new time always opens the timeout dialog, with no foreground
        // or do-not-disturb check.
        SharedPreferences sp = context.getSharedPreferences("sanzhonghuichuang",
                Context.MODE_MULTI_PROCESS);
        String ShareTime = sp.getString("ShareFail_TIME", null);
        if (ShareTime == null
                || !ShareTime.equals(msg.getTIME())) {
            //更新最新的时间戳
            Editor editor = sp.edit();
            editor.putString("ShareFail_TIME", msg.getTIME());
            editor.commit();
        } else {
            Log.i(TAG, "createShareFail return");
            return;
        }

        Intent intent = new Intent(context, AltDlgRequestShareActivityTIMEOUT.class);
        // 必须保留否则奔溃(点击推送弹出Service)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("account",msg.getAccount());
        intent.putExtra("timeoutDevId", msg.getDevID());
        context.startActivity(intent);
    }

    /**
     * 电量低提示
     * @param msg
     */
    public static void createDevBattery(MsgPush msg, Context context) {
        // Keyed on DevBattery_TIME. As with the share dialogs, every new time opens the
        // low-battery activity regardless of isDisturbOpen.
        SharedPreferences sp1 = context.getSharedPreferences("sanzhonghuichuang",
                Context.MODE_MULTI_PROCESS);
        String ShareTime = sp1.getString("DevBattery_TIME", null);
        if (ShareTime == null
                || !ShareTime.equals(msg.getTIME())) {
            //更新最新的时间戳
            Editor editor = sp1.edit();
            editor.putString("DevBattery_TIME", msg.getTIME());
            editor.commit();
        } else {
            Log.i(TAG, "createDevBattery return");
            return;
        }

        Intent intent = new Intent(context, AltDlgLowBatteryInfoActivity.class);
        // 必须保留否则奔溃(点击推送弹出Service)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("DevName",msg.getDevName());
        intent.putExtra("DevID", msg.getDevID());
        // The battery level is forwarded as the raw string from the devBattery element; no parsing
        // or range check happens here.
        intent.putExtra("devBattery", msg.getDevBattery());
        context.startActivity(intent);
    }

    /**
     * 红外推送(从IR进入防止重复推送)
     * @param msg
     */
    public static void createIR(MsgPush msg, Context context) {
        // Entry point for a fresh infrared push. Preferences are read through the application
        // context rather than the argument. The key IR_TIME is separate from IRAgain_TIME, used by
        // the one-argument overload, so the same message can pass each check once.
        SharedPreferences sp = MyApplication.getAppContext().getSharedPreferences(
                "sanzhonghuichuang", Context.MODE_MULTI_PROCESS);// 获取对象
        String IR_TIME = sp.getString("IR_TIME", null);
        if (IR_TIME == null
                || !IR_TIME.equals(msg.getTIME())) {
            //更新最新的时间戳
            Editor editor = sp.edit();
            editor.putString("IR_TIME", msg.getTIME());
            editor.commit();
        } else {
            Log.i(TAG, "createIR return");
            return;
        }

        SharedPreferences sp2 = MyApplication.getAppContext().getSharedPreferences(
                "sanzhonghuichuang", Context.MODE_MULTI_PROCESS);// 获取对象
        Boolean isDisturbOpen = sp2.getBoolean("isDisturbOpen", false);//防止干扰

        // With do-not-disturb off, the path depends on the device ID. IDs containing "DR" skip the
        // immediate notification and go straight to fetching the snapshot; once saved, saveIRImage
        // posts the alert through sendIRNotificationAgain. Other IDs get a notification at once
        // through sendIRNotification, which then also fetches the snapshot.
        if (!isDisturbOpen) {
            if (msg.getDevID().contains("DR")) {
                connectAndSaveImage(context, msg);
            } else {
                sendIRNotification(context, msg);
            }
        }
    }

    /**
     * 红外推送(从推送进入防止重复推送)
     * @param msg
     */
    public static void createIR(MsgPush msg) {

        // Second pass for an infrared message, keyed on IRAgain_TIME. It takes no Context because
        // every Android call here goes through MyApplication.getAppContext().
        SharedPreferences sp = MyApplication.getAppContext()
                .getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
        String IRAgain_TIME = sp.getString("IRAgain_TIME", null);
        if (IRAgain_TIME == null
                || !IRAgain_TIME.equals(msg.getTIME())) {
            //更新最新的时间戳
            Editor editor = sp.edit();
            editor.putString("IRAgain_TIME", msg.getTIME());
            editor.commit();
        } else {
            Log.i(TAG, "createIRAgain return");
            return;
        }

        SharedPreferences sp2 = MyApplication.getAppContext()
                .getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);// 获取对象
        // isclick defaults to false. When false, the alert under notificationIDNow is cancelled
        // and rebuilt by sendIRNotificationAgain. When true, nothing is posted and the flag is
        // reset to false, so only the first message after the flag is set is skipped.
        boolean isclick = sp2.getBoolean("isclick", false);
        Boolean isDisturbOpen = sp2.getBoolean("isDisturbOpen", false);//防止干扰
        if (!isDisturbOpen) {
            Log.i("url","isnotific ationIDClick= " + isclick);
            NotificationManager mNotificationManager = (NotificationManager) MyApplication
                    .getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

            if(!isclick){//没有点击消息
                // notificationIDNow is the ID the last sendIRNotification used, so the repost
                // below takes the place of that same entry.
                mNotificationManager.cancel(notificationIDNow);
                sendIRNotificationAgain(msg);
            }else{
                Editor editor = MyApplication.getAppContext().getSharedPreferences(
                        "sanzhonghuichuang", Context.MODE_MULTI_PROCESS).edit();
                editor.putBoolean("isclick",false);
                editor.commit();
            }
        }
    }

    /**
     * 解析防盗消息
     * @param xmlStr
     * @return
     */
    public static MsgPush parseAntitheft(String xmlStr) {
        // XML文档工厂类对象
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Parses with DOM from the UTF-8 bytes of xmlStr. Each of devName, devId, devDID, devType
        // and time must occur exactly once anywhere under the root, or null is returned. Any
        // exception, such as malformed XML or an empty element whose getFirstChild() is null, is
        // caught and also yields null, so callers get a message or null and never an exception.
        try {
            factory.setIgnoringElementContentWhitespace(true);

            // 打开一个输入流
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();
            NodeList statuslist = root.getElementsByTagName("devName");
            int size = statuslist.getLength();
            if (size != 1) {
                return null;
            }
            Element devNameElement = (Element) statuslist.item(0);
            String DevName = devNameElement.getFirstChild()
                    .getNodeValue();
            // devName arrives URL-encoded. %XX sequences are read as gb2312 bytes and '+' becomes
            // a space, so "front+door" becomes "front door". A malformed % sequence throws
            // IllegalArgumentException, which this inner catch does not handle, so the outer catch
            // returns null.
            try {
                DevName = URLDecoder.decode(DevName, "gb2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // devId
            statuslist = root.getElementsByTagName("devId");
            size = statuslist.getLength();
            if (size != 1) {
                return null;
            }
            Element devIdElement = (Element) statuslist.item(0);
            String DevID = devIdElement.getFirstChild().getNodeValue();

            // devDID
            statuslist = root.getElementsByTagName("devDID");
            size = statuslist.getLength();
            if (size != 1) {
                return null;
            }
            Element devDidElement = (Element) statuslist.item(0);
            String DevDID = devDidElement.getFirstChild().getNodeValue();

            // devType
            statuslist = root.getElementsByTagName("devType");
            size = statuslist.getLength();
            if (size != 1) {
                return null;
            }
            Element devTypeElement = (Element) statuslist.item(0);
            String DevType = devTypeElement.getFirstChild().getNodeValue();

            // time
            statuslist = root.getElementsByTagName("time");
            size = statuslist.getLength();
            if (size != 1) {
                return null;
            }
            Element timeElement = (Element) statuslist.item(0);
            String TIME = timeElement.getFirstChild()
                    .getNodeValue();

            return new MsgPush(DevID, DevDID, DevType, DevName, TIME, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析呼叫消息
     * @param xmlStr
     * @return
     */
    public static MsgPush parseCall(String xmlStr) {
        // XML文档工厂类对象
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Stricter than parseAntitheft. It also requires exactly one event element and rejects any
        // field whose getNodeValue() is null, which happens when the first child is an element
        // rather than text. The event value is checked but not passed to MsgPush.
        try {
            factory.setIgnoringElementContentWhitespace(true);

            // 打开一个输入流
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();
            NodeList statuslist = root.getElementsByTagName("devName");
            int size = statuslist.getLength();
            if (size != 1) {
                return null;
            }
            Element devNameElement = (Element) statuslist.item(0);
            String DevName = devNameElement.getFirstChild()
                    .getNodeValue();

            // A text child always has a non-null value, so this check only fails when devName's
            // first child is a nested element or another non-text node.
            if (DevName == null)
                return null;
            try {
                DevName = URLDecoder.decode(DevName, "gb2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (DevName == null)
                return null;

            // devId
            statuslist = root.getElementsByTagName("devId");
            size = statuslist.getLength();
            if (size != 1) {
                return null;
            }
            Element devIdElement = (Element) statuslist.item(0);
            String DevID = devIdElement.getFirstChild().getNodeValue();
            if (DevID == null)
                return null;

            // devDID
            statuslist = root.getElementsByTagName("devDID");
            size = statuslist.getLength();
            if (size != 1) {
                return null;
            }
            Element devDidElement = (Element) statuslist.item(0);
            String DevDID = devDidElement.getFirstChild().getNodeValue();
            if (DevDID == null)
                return null;

            // devType
            statuslist = root.getElementsByTagName("devType");
            size = statuslist.getLength();
            if (size != 1) {
                return null;
            }
            Element devTypeElement = (Element) statuslist.item(0);
            String DevType = devTypeElement.getFirstChild().getNodeValue();
            if (DevType == null)
                return null;

            // EVENT
            statuslist = root.getElementsByTagName("event");
            size = statuslist.getLength();
            if (size != 1) {
                return null;
            }
            Element eventElement = (Element) statuslist.item(0);
            String EVENT = eventElement.getFirstChild().getNodeValue();
            if (EVENT == null)
                return null;

            // time
            statuslist = root.getElementsByTagName("time");
            size = statuslist.getLength();
            if (size != 1) {
                return null;
            }
            Element timeElement = (Element) statuslist.item(0);
            String TIME = timeElement.getFirstChild()
                    .getNodeValue();
            if (TIME == null)
                return null;

            return new MsgPush(DevID, DevDID, DevType, DevName, TIME, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 共享XML解析
     *
     * @param xmlStr
     * @return
     */
    public static MsgPush parseShare(String xmlStr) {
        // XML文档工厂类对象
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Requires exactly one askAccount, devId, devName and time. Only devName is URL-decoded;
        // askAccount and devId are used as sent. The result uses the five-argument constructor
        // that parseShareResult and parseShareFail also use.
        try {
            factory.setIgnoringElementContentWhitespace(true);

            // 打开一个输入流
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();

            NodeList statuslist = root.getElementsByTagName("askAccount");
            if (statuslist.getLength() != 1) {
                return null;
            }
            Element askAccountElement = (Element) statuslist.item(0);
            String askAccount = askAccountElement.getFirstChild().getNodeValue();

            statuslist = root.getElementsByTagName("devId");
            if (statuslist.getLength() != 1) {
                return null;
            }
            Element devIdElement = (Element) statuslist.item(0);
            String shareDevId = devIdElement.getFirstChild().getNodeValue();

            statuslist = root.getElementsByTagName("devName");
            if (statuslist.getLength() != 1) {
                return null;
            }
            Element devNameElement = (Element) statuslist.item(0);
            String shareDevName = devNameElement.getFirstChild().getNodeValue();
            try {
                shareDevName = URLDecoder.decode(shareDevName, "gb2312");
            } catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }

            statuslist = root.getElementsByTagName("time");
            if (statuslist.getLength() != 1) {
                return null;
            }
            Element timeElement = (Element) statuslist.item(0);
            String TIME = timeElement.getFirstChild().getNodeValue();

            return new MsgPush(askAccount, shareDevId, shareDevName, TIME, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 共享返回XML解析
     *
     * @param xmlStr
     * @return
     */
    public static MsgPush parseShareResult(String xmlStr) {
        // XML文档工厂类对象
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Instead of returning early, a missing or repeated tag leaves msg null and skips the
        // deeper checks. The message is built only in the innermost branch, once account, devId,
        // result and time have each been found exactly once; an exception also leaves msg null.
        MsgPush msg = null;
        try {
            factory.setIgnoringElementContentWhitespace(true);

            // 打开一个输入流
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();

            //account
            NodeList statuslist = root.getElementsByTagName("account");
            if (statuslist.getLength() != 1) {
                msg = null;
            } else {
                Element accountElement = (Element) statuslist.item(0);
                String Account = accountElement.getFirstChild().getNodeValue();

                //devId
                statuslist = root.getElementsByTagName("devId");
                if (statuslist.getLength() != 1) {
                    msg = null;
                } else {
                    Element devIdElement = (Element) statuslist.item(0);
                    String mshareDevId = devIdElement.getFirstChild().getNodeValue();

                    //result
                    statuslist = root.getElementsByTagName("result");
                    if (statuslist.getLength() != 1) {
                        msg = null;
                    } else {
                        Element resultElement = (Element) statuslist.item(0);
                        String Result = resultElement.getFirstChild().getNodeValue();

                        //time
                        statuslist = root.getElementsByTagName("time");
                        if (statuslist.getLength() != 1) {
                            msg = null;
                        } else {
                            Element timeElement = (Element) statuslist.item(0);
                            String TIME = timeElement.getFirstChild().getNodeValue();
                            // The device name is passed as an empty string because the result XML
                            // carries none, and the result text goes in the last position.
                            msg = new MsgPush(Account, mshareDevId, "", TIME, Result);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * 共享超时XML解析
     *
     * @param xmlStr
     * @return
     */
    public static MsgPush parseShareFail(String xmlStr) {
        // XML文档工厂类对象
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Same nested scheme as parseShareResult, but with only account, devId and time. The name
        // and the last constructor argument are both empty strings.
        MsgPush msg = null;
        try {
            factory.setIgnoringElementContentWhitespace(true);

            // 打开一个输入流
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();

            //account
            NodeList statuslist = root.getElementsByTagName("account");
            if (statuslist.getLength() != 1) {
                msg = null;
            } else {
                Element accountElement = (Element) statuslist.item(0);
                String account = accountElement.getFirstChild().getNodeValue();

                //devId
                statuslist = root.getElementsByTagName("devId");
                if (statuslist.getLength() != 1) {
                    msg = null;
                } else {
                    Element devIdElement = (Element) statuslist.item(0);
                    String timeoutDevId = devIdElement.getFirstChild().getNodeValue();

                    //time
                    statuslist = root.getElementsByTagName("time");
                    if (statuslist.getLength() != 1) {
                        msg = null;
                    } else {
                        Element timeElement = (Element) statuslist.item(0);
                        String TIME = timeElement.getFirstChild().getNodeValue();
                        msg = new MsgPush(account, timeoutDevId, "", TIME, "");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * 电量低
     *
     * @param xmlStr
     * @return
     */
    public static MsgPush parseBattery(String xmlStr) {
        // XML文档工厂类对象
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needs devName, devId, devBattery and time exactly once each. devBattery is kept as the
        // raw string, and the four-argument MsgPush constructor is used.
        MsgPush msg = null;
        try {
            factory.setIgnoringElementContentWhitespace(true);

            // 打开一个输入流
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();
            NodeList statuslist = root.getElementsByTagName("devName");
            int size = statuslist.getLength();
            if (size != 1) {
                msg = null;
            } else {
                Element devNameElement = (Element) statuslist.item(0);
                String DevName = devNameElement.getFirstChild().getNodeValue();
                try {
                    DevName = URLDecoder.decode(DevName, "gb2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // devId
                statuslist = root.getElementsByTagName("devId");
                size = statuslist.getLength();
                if (size != 1) {
                    msg = null;
                } else {
                    Element devIdElement = (Element) statuslist.item(0);
                    String DevID = devIdElement.getFirstChild().getNodeValue();

                    // devBattery
                    statuslist = root.getElementsByTagName("devBattery");
                    size = statuslist.getLength();
                    if (size != 1) {
                        msg = null;
                    } else {
                        Element devBatteryElement = (Element) statuslist.item(0);
                        String devBattery = devBatteryElement.getFirstChild().getNodeValue();

                        // time
                        statuslist = root.getElementsByTagName("time");
                        size = statuslist.getLength();
                        if (size != 1) {
                            msg = null;
                        } else {
                            Element timeElement = (Element) statuslist.item(0);
                            String TIME = timeElement.getFirstChild().getNodeValue();
                            msg = new MsgPush(DevID, DevName, TIME, devBattery);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * 红外解析消息
     * @param xmlStr
     * @return
     */
    public static MsgPush parseIR(String xmlStr) {
        // XML文档工厂类对象
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Requires the same five tags and applies the same checks and decoding as parseAntitheft,
        // producing the same six-argument MsgPush.
        try {
            factory.setIgnoringElementContentWhitespace(true);

            // 打开一个输入流
            InputStream is = new ByteArrayInputStream(xmlStr.getBytes("utf-8"));
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();
            NodeList statuslist = root.getElementsByTagName("devName");
            int size = statuslist.getLength();
            if (size != 1) {
                return null;
            }
            Element devNameElement = (Element) statuslist.item(0);
            String DevName = devNameElement.getFirstChild()
                    .getNodeValue();
            try {
                DevName = URLDecoder.decode(DevName, "gb2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // devId
            statuslist = root.getElementsByTagName("devId");
            size = statuslist.getLength();
            if (size != 1) {
                return null;
            }
            Element devIdElement = (Element) statuslist.item(0);
            String DevID = devIdElement.getFirstChild().getNodeValue();

            // devDID
            statuslist = root.getElementsByTagName("devDID");
            size = statuslist.getLength();
            if (size != 1) {
                return null;
            }
            Element devDidElement = (Element) statuslist.item(0);
            String DevDID = devDidElement.getFirstChild().getNodeValue();

            // devType
            statuslist = root.getElementsByTagName("devType");
            size = statuslist.getLength();
            if (size != 1) {
                return null;
            }
            Element devTypeElement = (Element) statuslist.item(0);
            String DevType = devTypeElement.getFirstChild().getNodeValue();

            // time
            statuslist = root.getElementsByTagName("time");
            size = statuslist.getLength();
            if (size != 1) {
                return null;
            }
            Element timeElement = (Element) statuslist.item(0);
            String TIME = timeElement.getFirstChild()
                    .getNodeValue();

            return new MsgPush(DevID, DevDID, DevType, DevName, TIME, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 发送共享通知在通知栏
     * @param context
     * @param msg
     */
    private static void sendSharenotification(Context context, MsgPush msg) {
        // Unregistering before registering means repeated share requests leave one receiver,
        // instead of stacking several that would each handle a single button tap.
        unregeisterReceiver(context);
        intiReceiver(context);
        RemoteViews view = new RemoteViews(context.getPackageName(),
                R.layout.share_notification);
        // The text reads: the user label, a colon, the requesting account, the request phrase and
        // then the device name, all joined without extra spaces.
        String msg_hint = context.getString(R.string.user) + ":"
                + msg.getAccount() + context.getString(R.string.request_for_share)
                + msg.getDevName();
        view.setTextViewText(R.id.tv_down, msg_hint);

        // Both PendingIntents use request code 1, yet they stay distinct because their actions
        // differ. FLAG_UPDATE_CURRENT replaces the msg extra of an earlier pending intent with the
        // same action, so a button always carries the newest request.
        Intent broadCastIntent = new Intent("accept");
        broadCastIntent.putExtra("msg", msg);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1,
                broadCastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.btn_reccept, pendingIntent);

        Intent broadCastIntent1 = new Intent("refuse");
        broadCastIntent1.putExtra("msg", msg);
        PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, 1,
                broadCastIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.btn_refuse, pendingIntent1);

        // Posted under ID 0, outside the 100–104 infrared range. A new share request therefore
        // replaces the previous one, and the receiver removes it with cancel(0).
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context);
        builder.setOngoing(false);
        builder.setAutoCancel(false);
        builder.setContent(view);
        builder.setTicker(context.getString(R.string.device_share));
        builder.setSmallIcon(io.vov.vitamio.R.drawable.ic_launcher);
        Notification notification = builder.build();
        // Assigning defaults and flags directly overwrites what the builder set: only the default
        // sound plays, and FLAG_NO_CLEAR keeps the user from clearing it. It is removed by the
        // receiver's cancel(0).
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.flags = Notification.FLAG_NO_CLEAR;

        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(0, notification);
    }

    /**
     * 共享接受/拒绝的广播接收
     */
    static class NotificationBroadcastReceiver extends BroadcastReceiver {

        /**
         * Handles the share notification buttons. The MsgPush comes back from the serialized extra
         * put by sendSharenotification, so MsgPush must stay Serializable for the cast to work.
         * Each branch starts its thread with this receiver and the message, then unregisters the
         * receiver and removes notification 0; any other action is ignored.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            final MsgPush msg = (MsgPush) intent.getSerializableExtra("msg");

            userEngine = BeanFactory.getEngineImpl(UserEngine.class,
                    context);
            if (action.equals("accept")) {

                new ShareAcceptThread(this, msg).start();

                // 取消接受
                unregeisterReceiver(context);
                NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(0);
            } else if (action.equals("refuse")) {

                new ShareRejectThread(this, msg).start();

                // 取消接受
                unregeisterReceiver(context);
                NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(0);
            }
        }
    }

    /**
     * 发送红外通知
     * @param context
     * @param msg
     */
    private static void sendIRNotification(Context context, MsgPush msg) {
        // Posts the first infrared alert, then starts the snapshot fetch. It advances the rotating
        // notificationID and records it in notificationIDNow, and records the post time in
        // notificationIDNowWhen. sendIRNotificationAgain relies on both to replace this exact
        // entry later.
        Log.i("url","红外推送sendIRNotification()");
        String LockMessage = context.getString(R.string.push_ir)
                + msg.getDevName() + "\n";
        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.notification_irsmall);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.drawable.notification_large));
        mBuilder.setTicker(context.getString(R.string.push_ir_msg)).setAutoCancel(true);
        notificationIDNowWhen = System.currentTimeMillis();
        mBuilder.setWhen(notificationIDNowWhen);
        // The title shows the device ID, and the text is the push_ir string followed by the device
        // name and a newline.
        mBuilder.setContentTitle(msg.getDevID());
        // This second setLargeIcon call overrides the one above, so notification_ir is the large
        // icon actually shown.
        mBuilder.setContentText(LockMessage)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.notification_ir));

        // 跳转到播放页面
        Intent intent = new Intent(context, PlayCallActivity.class);
        // 必须保留否则奔溃(点击推送弹出Service)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Same extras as the call screen, except isPlayActivityAtive is set here and no time extra
        // is sent.
        intent.putExtra("DEVID", msg.getDevID());
        intent.putExtra("did", msg.getDevDID());
        intent.putExtra("DEVNAME", msg.getDevName());
        intent.putExtra("DevType", msg.getDevType());
        intent.putExtra("flag", 0);
        intent.putExtra("isPlayActivityAtive", true);
        intent.putExtra("pushType", msg.getPushType());
        //防止覆盖
        if(notificationID<104){//100~104,
            notificationID++;
        }else{
            notificationID = 100;
        }
        // Traced from the starting value: posts use 101, 102, 103, 104, then 100, then 101 again.
        // notificationIDNow remembers which one this alert received.
        notificationIDNow = notificationID;
        // The notification ID doubles as the request code so each alert keeps its own
        // PendingIntent. With one shared code, FLAG_UPDATE_CURRENT would point every older alert
        // at the newest device.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);//声音
        Notification notification = mBuilder.build();
        notification.defaults |= Notification.DEFAULT_VIBRATE;// 震动

        mBuilder.getNotification();
        mNotificationManager.notify(notificationID, notification);

        // The fetch runs on its own thread, so this notification shows before any image exists.
        // For IDs without "DR", saveIRImage later saves the picture without reposting.
        connectAndSaveImage(context,msg);
    }

    /**
     * 点击推送再次发送红外通知
     * @param msg
     */
    private static void sendIRNotificationAgain(MsgPush msg) {

        Log.i("url","红外推送sendIRNotificationAgain()");
        String LockMessage = MyApplication.getAppContext().getString(R.string.push_ir)
                + msg.getDevName() + "\n";
        NotificationManager mNotificationManager = (NotificationManager)
                MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyApplication.getAppContext());
        mBuilder.setSmallIcon(R.drawable.notification_irsmall);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(
                MyApplication.getAppContext().getResources(),
                R.drawable.notification_large));
        mBuilder.setTicker(MyApplication.getAppContext().getString(R.string.push_ir_msg))
                .setAutoCancel(true);
        mBuilder.setWhen(notificationIDNowWhen);
        mBuilder.setContentTitle(msg.getDevID());
        mBuilder.setContentText(LockMessage)
                .setLargeIcon(BitmapFactory.decodeResource(
                        MyApplication.getAppContext().getResources(),
                        R.drawable.notification_ir));

        //====设置点击事件
        if (whoName != null) {
            Log.i("url", "红外推送-whoName= " + whoName);
            // whoName is written by saveIRImage on the snapshot thread. It holds the most recently
            // saved picture of any device, not necessarily the one for this message.
            File file = new File(whoName);
            if (file.exists()) {

                Intent intent = new Intent("android.intent.action.VIEW");
                Uri mUri = Uri.parse("file://" + file.getPath());
                intent.setDataAndType(mUri, "image/*");

                // Request code 0 with FLAG_UPDATE_CURRENT means every repost updates the same
                // PendingIntent to the newest file path.
                PendingIntent contentIntent = PendingIntent.getActivity(MyApplication.getAppContext(),
                        0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(contentIntent);
            }
        }
        // Sound and vibration are cleared first; for "DR" devices setDefaults below turns them
        // back on. Those devices reach this method from saveIRImage without any earlier
        // sendIRNotification.
        mBuilder.setSound(null);// 禁用声音和震动
        mBuilder.setVibrate(null);
        if (msg.getDevID().contains("DR")) {
            mBuilder.setDefaults(Notification.DEFAULT_ALL);//声音
        }
        Notification notification = mBuilder.build();
        mBuilder.getNotification();
        mNotificationManager.notify(notificationIDNow, notification);
    }
    /**
     * Path of the last PNG written by saveIRImage, shared between the snapshot thread and
     * sendIRNotificationAgain.
     */
    static String whoName = "";
    /**
     * Base name of that file, formatted as yyyy-MM-dd HH_mm_ss.
     */
    static String when = "";

    /**
     * 本地空间不足提示
     *
     * @param msg
     */
    private static void sendLessNotification(MsgPush msg) {

        // Shown when saving the snapshot throws. The title is push_ir plus the device name, and
        // the text is the storage hint. It takes the next rotating notificationID but leaves
        // notificationIDNow unchanged, so a later infrared repost does not replace it.
        Log.i("url","红外推送sendIRNotification()");
        String LockMessage = MyApplication.getAppContext().getString(R.string.push_ir)
                + msg.getDevName();
        NotificationManager mNotificationManager = (NotificationManager)
                MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyApplication.getAppContext());
        mBuilder.setSmallIcon(R.drawable.notification_irsmall);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(
                MyApplication.getAppContext().getResources(),
                R.drawable.notification_large));
        mBuilder.setTicker(MyApplication.getAppContext().getString(R.string.push_ir_msg))
                .setAutoCancel(true);
        mBuilder.setWhen(System.currentTimeMillis());// when
        mBuilder.setContentTitle(LockMessage);
        mBuilder.setContentText(MyApplication.getAppContext().
                getString(R.string.dialog_storage_less_hint))
                .setLargeIcon(BitmapFactory.decodeResource(
                        MyApplication.getAppContext().getResources(),
                        R.drawable.notification_ir));
        mBuilder.setDefaults(Notification.DEFAULT_ALL);//声音
        Notification notification = mBuilder.build();
        notification.defaults |= Notification.DEFAULT_VIBRATE;// 震动

        //防止覆盖
        if(notificationID<104){//100~104,
            notificationID++;
        }else{
            notificationID = 100;
        }
        mBuilder.getNotification();
        mNotificationManager.notify(notificationID, notification);
    }

    /**
     * 取消广播
     *
     */
    private static void unregeisterReceiver(Context context) {
        // The context argument is ignored; unregistering goes through the application context,
        // where intiReceiver registered. Setting mReceiver to null makes a second call a no-op.
        if (mReceiver != null) {
            MyApplication.getAppContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * 注册广播
     *
     */
    private static void intiReceiver(Context context) {
        // Always creates a new receiver and overwrites mReceiver, so callers must call
        // unregeisterReceiver first, as sendSharenotification does, to keep only one registered.
        mReceiver = new NotificationBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("accept");
        filter.addAction("refuse");
        MyApplication.getAppContext().registerReceiver(mReceiver, filter);
    }

    /**
     * 获取initstring
     *
     * @param context
     * @param id
     * @return
     */
    public static String getInitString(Context context, String id) {
        // Asks the server at TMS_IP for the init string of device id. It returns null when no
        // TMS_IP is stored; otherwise it sends a REQ XML through JNI.getString and scans the reply
        // with a pull parser. The text of the last initString element wins. With no such element,
        // or on any exception (including a null reply reaching StringReader), null is returned.
        SharedPreferences sp = context.getSharedPreferences(
                "sanzhonghuichuang",
                Context.MODE_APPEND);
        String tms_ip = sp.getString("TMS_IP", null);
        if (tms_ip == null) {
            Log.i(TAG, "tms_ip:null");
            return null;
        }
        String cmd = "<?xml version=\"1.0\"?><REQ><devId>%s</devId></REQ>";
        // The ID is inserted into the template, so id "ABC123" gives
        // <REQ><devId>ABC123</devId></REQ> after the XML declaration.
        cmd = String.format(cmd, id);
        XmlPullParser parser = null;
        String initString = null;
        String ret = JNI.getString(tms_ip, '1', cmd, cmd.length());
        try {
            parser = Xml.newPullParser();
            parser.setInput(new StringReader(ret));// 给定的字符串中生成XmlPull
                // parser
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName() is null for text and document events; the literal-first equals below
                // handles that without throwing.
                String tag = parser.getName();
                switch (parser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        if ("initString".equals(tag)) {
                            // nextText() moves the parser to the matching END_TAG, so the next()
                            // below continues after this element.
                            initString = parser.nextText();
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();// 进入下一个元素并触发相应的事件
            }
            return initString;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 连接并保存图片
     *
     * @param context
     * @param msg
     */
    public static void connectAndSaveImage(Context context, MsgPush msg) {
        // Runs the whole exchange on a new thread. The steps must stay in this order: initialise
        // the P2P library, connect to the device's DID, send the command, and only on a non-null
        // reply hand the open session to SaveImageThread, which then owns it and disconnects. A
        // failed init or negative session logs MSG_P2P_FAIL and stops with nothing to close; a
        // null reply disconnects here.
        new Thread() {
            public void run() {

                int ret = JNI.P2Pinit(INITSTRING);
                // 0: 成功, -2: 已初始化
                if (ret != 0 && -2 != ret) {
                    Log.i("url","推送" + "MSG_P2P_FAIL");
                    return;
                }

                int session = JNI.P2Pconnect(msg.getDevDID());
                Log.i("url","推送" + "DevDID= " + msg.getDevDID());
                if (session < 0) {
                    Log.i("url","推送" + "MSG_P2P_FAIL");
                    return;
                }
                int cmd = 57;
                String data = "0";
                if (JNI.cmdFromP2P(session, 4, cmd,
                        data, data.length()) != null) {
                    SaveImageThread mSaveImageThread = new SaveImageThread("IR",msg);
                    mSaveImageThread.session = session;
                    mSaveImageThread.start();
                } else {
                    JNI.P2PDisconnect(session);
                }
            }
        }.start();
    }
    /**
     * Receives one picture on session, which must be set before start() because the constructor
     * takes only the flag and the message. Only the flag "IR" leads to saving.
     */
    private static class SaveImageThread extends Thread {
        private String flag;
        private MsgPush msg;
        private Canvas canvas;
        private RectF rectF;
        private int session;
        private ByteBuffer byteBuf;

        public SaveImageThread(String flag,MsgPush msg) {
            this.flag = flag;
            this.msg = msg;
        }

        @Override
        public void run() {

            // A 614,400-byte direct buffer (640 × 480 × 2) is filled by recvPicFromP2P, which
            // returns the byte count. The session is closed right after, whether or not a picture
            // arrived.
            byteBuf = ByteBuffer.allocateDirect(BMP_HD_WIDTH * BMP_HD_HEIGHT * 2);
            int size = JNI.recvPicFromP2P(session, 6, byteBuf);
            JNI.P2PDisconnect(session);
            // A positive size means data arrived. The bytes are copied out from the buffer's start
            // and decoded as an encoded image; a null bitmap means the data could not be decoded,
            // and nothing is saved.
            if (size > 0) {
                byte[] rgb = new byte[size];
                byteBuf.get(rgb, 0, size);
                Bitmap Whobitmap = BitmapFactory.decodeByteArray(rgb, 0, rgb.length);
                if (Whobitmap != null) {

                    Log.i("url","flag= " + flag);

                    if (flag.equals("IR")) {
                        saveIRImage(Whobitmap, msg);
                    }
                }
                // saveIRImage has already written the file synchronously by this point, so the
                // pixel memory can be freed.
                if (Whobitmap != null)
                    Whobitmap.recycle();
            }
        }
    }

    /**
     * 保存红外图片(根据设备ID——Camera文件(保存图片))
     *
     * @param bmp
     * @param msg
     */
    private static void saveIRImage(Bitmap bmp, MsgPush msg) {

        // Builds PATH_APP/<devID>/ir/<yyyyMMdd>/<yyyy-MM-dd HH_mm_ss>.png, creating folders as
        // needed, and writes bmp as PNG; the quality value 100 has no effect because PNG is
        // lossless. when and whoName are static so sendIRNotificationAgain can find the file.
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH_mm_ss");
        Date curDate = new Date(System.currentTimeMillis());
        when = formatter.format(curDate);

        //根据Camera文件(保存图片)
        String PATH_SNAP_PHONE = LoginActivity.PATH_APP + "/" + msg.getDevID() + "/";
        //=======根据设备ID存放图片一====
        String irStr = PATH_SNAP_PHONE + "ir/";
        File file = new File(irStr);
        Log.i(TAG, "红外报警的路径irStr= " + irStr);
        if (!file.exists()) {
            file.mkdirs();
        }

        //==根据每日存放图片二==
        formatter = new SimpleDateFormat("yyyyMMdd");
        curDate = new Date(System.currentTimeMillis());//获取当前时间
        String str = formatter.format(curDate);
        String ir_day = irStr + str + "/";
        File file1 = new File(ir_day);
        if (!file1.exists()) {
            file1.mkdirs();
        }

        whoName = ir_day + when + ".png";
        Log.i(TAG,"红外报警图片的路径whoName= " + whoName);
        try {
            // Any exception, for example a folder that could not be created or full storage, goes
            // to the catch, which posts the low-storage notification instead of an alert.
            FileOutputStream out = new FileOutputStream(whoName);
            boolean isSuccess = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            // Only "DR" devices post from here; other devices already got their alert from
            // sendIRNotification before the fetch. If compress returns false, nothing is posted.
            if (isSuccess) {
                if (msg.getDevID().contains("DR")) {
                    sendIRNotificationAgain(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendLessNotification(msg);
        }
    }

    /**
     * 判断Service是否运行
     *
     * @param context
     * @param className
     * @return
     */
    public static boolean isServiceExisted(Context context, String className) {
        // Scans every running service the system returns (limit Integer.MAX_VALUE) and requires
        // both this process's UID and the exact class name. A same-named service of another app
        // therefore does not count.
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(Integer.MAX_VALUE);
        int myUid = android.os.Process.myUid();
        for (ActivityManager.RunningServiceInfo runningServiceInfo : serviceList) {
            if (runningServiceInfo.uid == myUid
                    && runningServiceInfo.service.getClassName().equals(
                    className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断App在不在前台
     *
     * @param context
     * @return
     */
    public static boolean isAppOnForeground(Context context) {
        // Looks only at the top task. With one of this app's activities on top the package names
        // match and true is returned; with the home screen on top, false.
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        String mPackageName = context.getPackageName();
        List<ActivityManager.RunningTaskInfo> tasksInfo = mActivityManager
                .getRunningTasks(1);

        if (tasksInfo.size() > 0) {
            Log.i("url", "top Activity = "
                    + tasksInfo.get(0).topActivity.getPackageName());
            // 应用程序位于堆栈的顶层
            if (mPackageName.equals(tasksInfo.get(0).topActivity
                    .getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isForeground(Context context, String className) {
        // Compares the full class name of the top task's top activity with className. A null
        // context or empty name gives false before the system is queried.
        if (context == null || TextUtils.isEmpty(className)) {
            return false;
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && list.size() > 0) {
            ComponentName cpn = list.get(0).topActivity;
            if (className.equals(cpn.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * 小米服务
     * @param context
     * @return
     */
    public static String sendValue(Context context) {
        // Sends the token registration through CommonEngine with Config.PUSH_TYPE1 and returns the
        // result code as a string, so code 0 becomes "0".
        commonEngine = BeanFactory.getEngineImpl(CommonEngine.class, context);
        BaseResult result = commonEngine.miPushSendToken
                (Config.PUSH_TYPE1);
        return result.getResultCode() + "";
    }

    /**
     * 华为服务
     * @param context
     * @return
     */
    public static String sendToken(Context context, String token) {
        // Same as sendValue but passes token along with Config.PUSH_TYPE2, returning the result
        // code as a string.
        commonEngine = BeanFactory.getEngineImpl(CommonEngine.class, context);
        BaseResult result = commonEngine.hwPushSendToken
                (Config.PUSH_TYPE2, token);
        return result.getResultCode()+"";
    }
}
