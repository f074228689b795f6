/*
 * Builds a permission guide from the device manufacturer, and for one maker also the OS release,
 * by filling a heading text and two index-aligned lists: section titles in group_list and
 * instruction drawables in item_data. An ExpandableListView then shows one group per title, each
 * with exactly one child that displays the drawable at the same index. Both lists must stay the
 * same length because the adapter reads them by group position. A final cleanup section is always
 * appended and the first group opens expanded. onQuickSet jumps to system settings so the user can
 * apply the guide.
 */
package com.ralrilor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dingbell.ralrilor.R;

import java.util.ArrayList;
import java.util.List;

//权限设置界面,按手机厂商显示对应的授权说明图片
public class PermissionSetActivity extends Activity
{
	private ExpandableListView expandableListView;
	private MyExpandableListViewAdapter adapter;// 适配器
	/**
	 * Entry i is the title of group i; the drawable shown under that group is item_data entry i.
	 */
	private List<String> group_list;//组列表
	private List<Integer> item_data;//子类数据
	public ImageView img;
	public TextView name;
	
	public void goBack(View view)
	{
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题  
		setContentView(R.layout.activity_set_permission);
		// Compared below with case-sensitive equals against exact spellings, so any other casing
		// or name falls through to the last else branch.
		String manufacturer=Build.MANUFACTURER;//手机厂商名
		String version = Build.VERSION.RELEASE;
		System.out.println(manufacturer);
		System.out.println(version);
		name = (TextView)findViewById(R.id.iphone_name);
		item_data = new ArrayList<Integer>();
		group_list = new ArrayList<String>();
		// Every branch adds as many titles as drawables in matching order; for example the
		// three-entry branch fills indexes 0 to 2, and the shared cleanup section then lands at
		// index 3.
		if(manufacturer.equals("samsung"))
		{
			name.setText(getString(R.string.activity_permission_phone_samsung));
			item_data.add(R.drawable.samsung_permission);
			group_list.add(getString(R.string.activity_permission_app_permissions));
		}else if(manufacturer.equals("Meizu")){
			name.setText(getString(R.string.activity_permission_phone_meizu));
			item_data.add(R.drawable.meizu_permission);
			item_data.add(R.drawable.meizu_protect);
			group_list.add(getString(R.string.activity_permission_app_permissions));
			group_list.add(getString(R.string.activity_permission_app_protected));
		}
		else if(manufacturer.equals("HUAWEI")){//华为
			name.setText(getString(R.string.activity_permission_phone_huawei));
			item_data.add(R.drawable.huawei_permission);
			item_data.add(R.drawable.huawei_protect);
			group_list.add(getString(R.string.activity_permission_app_permissions));
			group_list.add(getString(R.string.activity_permission_app_protected));
		}
		else if(manufacturer.equals("LeMobile")){//乐视
			name.setText(getString(R.string.activity_permission_phone_lemobile));
			item_data.add(R.drawable.lemobile_permission);
			item_data.add(R.drawable.lemobile_protect);
			group_list.add(getString(R.string.activity_permission_app_permissions));
			group_list.add(getString(R.string.activity_permission_app_protected));
		}
		else if(manufacturer.equals("OPPO")){//OPPO
			name.setText(getString(R.string.activity_permission_phone_oppo));
			item_data.add(R.drawable.oppo_permission);
			item_data.add(R.drawable.oppo_protect);
			item_data.add(R.drawable.oppo_window);
			group_list.add(getString(R.string.activity_permission_app_permissions));
			group_list.add(getString(R.string.activity_permission_app_protected));
			group_list.add(getString(R.string.activity_permission_app_protected_window));
		}else if(manufacturer.equals("OnePlus")){
			name.setText(getString(R.string.activity_permission_phone_oneplus));
			item_data.add(R.drawable.vivo_permission_six);
			item_data.add(R.drawable.oneplus_window);
			group_list.add(getString(R.string.activity_permission_app_permissions));
			group_list.add(getString(R.string.activity_permission_app_protected_window));
		}
		else if(manufacturer.equals("Xiaomi")){//小米
			name.setText(getString(R.string.activity_permission_phone_xiaomi));
			item_data.add(R.drawable.xiaomi_permission);
			group_list.add(getString(R.string.activity_permission_app_permissions));
		}
		else if(manufacturer.equals("vivo")){
			// The release must equal exactly "6.0.1"; any other value, even "6.0", takes the else
			// branch and gets a single permissions group.
			if(version.equals("6.0.1")){//系统版本6.0.1单独处理
				name.setText(getString(R.string.activity_permission_phone_vivo));
				item_data.add(R.drawable.vivo_permission_six);
				item_data.add(R.drawable.vivo_window_six);
				group_list.add(getString(R.string.activity_permission_app_permissions));
				group_list.add(getString(R.string.activity_permission_app_protected_window));
			}
			else{
				name.setText(getString(R.string.activity_permission_phone_vivo));
				item_data.add(R.drawable.vivo_permission_five);
				group_list.add(getString(R.string.activity_permission_app_permissions));
			}
		}
		else if(manufacturer.equals("GINOEE"))
		{
				name.setText(getString(R.string.activity_permission_phone_ginoee));
				item_data.add(R.drawable.ginoee_permission);
				group_list.add(getString(R.string.activity_permission_app_permissions));
		}
		else{
			item_data.add(R.drawable.huawei_permission);
			item_data.add(R.drawable.huawei_protect);
			group_list.add(getString(R.string.activity_permission_app_permissions));
			group_list.add(getString(R.string.activity_permission_app_protected));
		}
		// Added after every branch, so the cleanup section is always last and the list always has
		// at least one group, which expandGroup(0) below depends on.
		item_data.add(R.drawable.all_one_key);
		group_list.add(getString(R.string.activity_permission_app_protected_clean));
		expandableListView = (ExpandableListView) findViewById(R.id.expendlist);
		// The default arrow is removed because getGroupView draws its own up or down image.
		expandableListView.setGroupIndicator(null);
		
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@SuppressLint("NewApi")
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning true consumes the click so the group does not toggle. That only
				// happens for an empty title; otherwise false lets the default expand and collapse
				// run.
				if(group_list.get(groupPosition).isEmpty()){
					return true;
				}
				return false;
			}
		});
	
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Child taps are consumed and do nothing; the child only shows an image.
				return true;
			}
		});
		adapter = new MyExpandableListViewAdapter(this);
		expandableListView.setAdapter(adapter);
		expandableListView.expandGroup(0);
	}

	/**
	 * Reads the activity's group_list and item_data directly. Group and child both resolve to
	 * item_data at the group position, and ids are the positions themselves, which hasStableIds
	 * can claim because the lists are only filled in onCreate.
	 */
	class MyExpandableListViewAdapter extends BaseExpandableListAdapter {

		private Context context;

		public MyExpandableListViewAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getGroupCount() {
			return group_list.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Each group always has exactly one child, its instruction image, so childPosition is
			// always 0.
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return item_data.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return item_data.get(groupPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
			GroupHolder holder = null;
			// A freshly inflated row stores its holder in the view tag, and a recycled row reads
			// the holder back from that tag instead of looking up its views again.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.expendlist_group, null);
				holder = new GroupHolder();
				holder.txt = (TextView) convertView.findViewById(R.id.txt);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}
			//图片展开还是收缩
			if (isExpanded == false) {   
				holder.img.setBackgroundResource(R.drawable.img_down);
			} else {
				holder.img.setBackgroundResource(R.drawable.img_up);
			}
			holder.txt.setText(group_list.get(groupPosition));
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
			ItemHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.expendlist_item, null);
				holder = new ItemHolder();
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				convertView.setTag(holder);
			}
			else {
				
					holder = (ItemHolder) convertView.getTag();
			}
			// The drawable is looked up by group position, with the launcher icon shown on load
			// error. Any exception thrown by the call is caught and ignored, and the row is
			// returned without a new image.
			try{	//显示说明图片
				Glide.with(PermissionSetActivity.this).load(item_data.get(groupPosition)) .error(io.vov.vitamio.R.drawable.ic_launcher).into(holder.img);
			}catch(Exception e){
				
			}
			return convertView;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	class GroupHolder {
		public TextView txt;
		public ImageView img; //收缩展开图片
	}
	class ItemHolder {
		public ImageView img;
	}

	public void onQuickSet(View v){//API 23以下跳转系统设置界面,否则跳转应用详情界面
		// SDK is the API level as a string, so "22" takes the first branch and opens general
		// settings. A failed parse or a missing settings screen lands in the catch, which shows an
		// error toast.
		int apiLevel = Integer.valueOf(android.os.Build.VERSION.SDK);
		try {
			if (apiLevel < 23) {
		        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
		        startActivity(intent);
		    } else{
		        Uri packageURI = Uri.parse("package:" + getPackageName());
		        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
		        // The request code 0 is never read, because this class defines no
		        // onActivityResult.
		        startActivityForResult(intent, 0);
		    }
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(PermissionSetActivity.this, getString(R.string.dialog_permission_disc_err), Toast.LENGTH_SHORT).show();
		}
	}
}
