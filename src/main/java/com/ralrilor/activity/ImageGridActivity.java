/*
 * Shows a grid of images passed in as a serialized ImageItem list, titled with the "bucketName"
 * extra formatted by formatDate. onEdit and onCompleted switch an edit mode in which a bottom bar
 * slides in and the adapter shows selection marks. Select-all, clear and delete act on the items'
 * selected flags. Deleting removes the selected items from the list and their files under the
 * "IMAGEPATH" directory. Back leaves edit mode before it leaves the screen, and the public static
 * fields keep the current list and modes readable outside the instance.
 */
package com.ralrilor.activity;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dingbell.ralrilor.R;
import com.ralrilor.adapter.ImageGridAdapter;
import com.ralrilor.bean.ImageItem;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class ImageGridActivity extends SlideBackActivity {

    public static final String EXTRA_IMAGE_LIST = "imagelist";

    /**
     * Static, so it holds the list from the latest onCreate; the adapter is built on this same
     * list, and deletions here show up in the grid after notifyDataSetChanged.
     */
    public static List<ImageItem> dataList;
    public static boolean isMessage = false;
    /**
     * Reset in each onCreate so a previous screen's edit mode is not carried over.
     */
    public static boolean isEditting = false;

    GridView gridView;
    ImageGridAdapter adapter;
    TextView edit, complete;
    RelativeLayout hidden_buttom;
    ImageView all_nornal, all_selected;
    TextView bucketName;
    String strBucketName;
    String path;

    public void goback(View view) {
        // While editing, the back button only leaves edit mode; the screen closes on a later
        // press.
        if (isEditting) {
            onCompleted(null);
        } else {
            isEditting = false;
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_image_grid);
        isEditting = false;

        dataList = (List<ImageItem>) getIntent().getSerializableExtra(EXTRA_IMAGE_LIST);
        path = getIntent().getStringExtra("IMAGEPATH");
        isMessage = getIntent().getBooleanExtra("isMessage", false);
        initView();

        //来自消息的图片不显示编辑
        if (isMessage) {
            edit.setVisibility(View.GONE);
        }
    }

    /**
     * Strings of 8 or more characters become first four, dash, next two, dash, the rest:
     * "ABCDEFGHIJ" gives "ABCD-EF-GHIJ". Shorter strings are returned unchanged.
     */
    public String formatDate(String date) {
        if (date.length() >= 8) {
            String year = date.substring(0, 4);
            String month = date.substring(4, 6);
            String day = date.substring(6, date.length());
            date = year + "-" + month + "-" + day;
        }
        return date;
    }

    /**
     * 点击编辑
     */
    public void onEdit(View v) {
        // Edit mode is refused for a missing or empty list, since there is nothing to select.
        if (dataList == null || dataList.size() == 0) {
            return;
        }
        isEditting = true;
        edit.setVisibility(View.GONE);
        complete.setVisibility(View.VISIBLE);

        // Y goes from one own height below (1f) to its place (0f), sliding the bar up into view.
        final TranslateAnimation ctrlAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);

        ctrlAnimation.setDuration(400);
        // Posted with zero delay, so the bar is shown and animated on a later pass of the UI loop
        // rather than inside this click.
        hidden_buttom.postDelayed(new Runnable() {
            @Override
            public void run() {
                hidden_buttom.setVisibility(View.VISIBLE);
                hidden_buttom.startAnimation(ctrlAnimation);
            }
        }, 0);

        all_nornal.setVisibility(View.VISIBLE);
        all_selected.setVisibility(View.GONE);
        bucketName.setText(getString(R.string.please_select_item));

        /** 开启可选模式 **/
        adapter.setIsShow(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * 点击完成
     */
    public void onCompleted(View v) {
        isEditting = false;
        edit.setVisibility(View.VISIBLE);
        complete.setVisibility(View.GONE);

        final TranslateAnimation ctrlAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);

        ctrlAnimation.setDuration(400);
        hidden_buttom.postDelayed(new Runnable() {
            @Override
            public void run() {
                hidden_buttom.setVisibility(View.GONE);
                hidden_buttom.startAnimation(ctrlAnimation);
            }
        }, 0);
        // Restores the formatted bucket title that edit mode replaced with the selection prompt.
        bucketName.setText(formatDate(strBucketName));

        /** 关闭可选模式 **/
        adapter.setIsShow(false);
        adapter.notifyDataSetChanged();
    }


    /**
     * 点击全选
     */
    public void allSelected(View v) {
        all_nornal.setVisibility(View.GONE);
        all_selected.setVisibility(View.VISIBLE);
        // The title counts every item; with 12 items it reads chose_already + "12" + chose_item.
        bucketName.setText(getString(R.string.chose_already) + dataList.size() + getString(R.string.chose_item));
        adapter.selectedAll();
        adapter.notifyDataSetChanged();
    }

    /**
     * 取消全选显示
     */
    public void cancelSelectedAll() {
        all_nornal.setVisibility(View.VISIBLE);
        all_selected.setVisibility(View.GONE);
    }

    /**
     * 根据选中数量设置标题
     *
     * @param selectedSizeStr 选中数量
     */
    public void setTitle(String selectedSizeStr) {
        // A count of "0" shows the selection prompt instead of a zero count.
        if (selectedSizeStr.equals("0")) {
            bucketName.setText(getString(R.string.please_select_item));
        } else {
            bucketName.setText(getString(R.string.chose_already) + selectedSizeStr + getString(R.string.chose_item));
        }
    }

    /**
     * 显示全选
     */
    public void showSelectedAll() {
        all_nornal.setVisibility(View.GONE);
        all_selected.setVisibility(View.VISIBLE);
    }


    /**
     * 点击全消
     */
    public void allDisselected(View v) {
        all_nornal.setVisibility(View.VISIBLE);
        all_selected.setVisibility(View.GONE);
        bucketName.setText(getString(R.string.please_select_item));
        adapter.disSelectedAll();
        adapter.notifyDataSetChanged();
    }

    /**
     * 删除图片
     */
    public void delect(View v) {
        boolean canDel = false;
        // Stops at the first selected item; with none selected, a toast asks for a choice and no
        // dialog opens.
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).getIsSelected()) {
                canDel = true;
                break;
            }
        }
        if (canDel) {
            showDelDialog();
        } else {
            Toast.makeText(this, getString(R.string.choose_one), Toast.LENGTH_SHORT).show();
        }
    }

    /*
     * 弹出删除图片提示框
     */
    private void showDelDialog() {
        final AlertDialog mDialog = new AlertDialog.Builder(this).create();
        mDialog.show();
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.getWindow().setContentView(R.layout.dialog_delete);
        TextView textView = (TextView) mDialog.getWindow().findViewById(R.id.del_content);
        // The confirmation text embeds the adapter's selected count between two string resources.
        textView.setText(getString(R.string.verify_to_delete) + adapter.selectedSize() + getString(R.string.verify_item));
        mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit.setVisibility(View.VISIBLE);
                complete.setVisibility(View.GONE);
                hidden_buttom.setVisibility(View.GONE);

                // Removing through the iterator is needed because dataList is changed while being
                // walked; list.remove inside a for-each would throw
                // ConcurrentModificationException.
                Iterator<ImageItem> iter = dataList.iterator();
                while (iter.hasNext()) {
                    ImageItem item = iter.next();
                    if (item.getIsSelected()) {
                        iter.remove();

                        /** 选中的内容本地也删除 **/
                        File f = new File(path + "/" + item.imageId);
                        f.delete();
                    }
                }
                adapter.setIsShow(false);
                adapter.notifyDataSetChanged();
                mDialog.dismiss();
                // Resets the buttons, bar, title and adapter mode after deletion, as the Done
                // button does.
                onCompleted(null);
            }
        });
    }

    private void initView() {
        gridView = (GridView) findViewById(R.id.gridview);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        adapter = new ImageGridAdapter(this, dataList);
        edit = (TextView) findViewById(R.id.edit);
        complete = (TextView) findViewById(R.id.complete);
        hidden_buttom = (RelativeLayout) findViewById(R.id.hidden_buttom);
        all_nornal = (ImageView) findViewById(R.id.all_nornal);
        all_selected = (ImageView) findViewById(R.id.all_selected);
        bucketName = (TextView) findViewById(R.id.bucketName);

        // Read once here; onCompleted formats this saved value again to restore the title.
        strBucketName = getIntent().getStringExtra("bucketName");
        bucketName.setText(formatDate(strBucketName));
        gridView.setAdapter(adapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back during edit mode is consumed and only ends editing; otherwise normal handling
        // closes the screen.
        if (isEditting && keyCode == KeyEvent.KEYCODE_BACK) {
            onCompleted(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
