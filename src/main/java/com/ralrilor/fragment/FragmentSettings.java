/*
 * Shows the settings screen: it inflates the settings layout, fills in the signed-in account and
 * the do-not-disturb switch from a shared preference file, and sends each click to one onClick
 * switch keyed on view id. Most actions open a small AlertDialog whose content is replaced with a
 * custom layout, with cancel and confirm views wired by id. A confirmation writes to that same
 * preference file and then opens another activity, restarts the push service around a relaunch of
 * HomeActivity, or asks the home activity's message fragment to delete messages. Picking a
 * ringtone is a round trip: doPickRingtone launches the system picker with request code
 * RINGTONE_PICKED, and onActivityResult stores the pick through saveData.
 */
package com.ralrilor.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dingbell.ralrilor.R;
import com.ralrilor.activity.AboutActivity;
import com.ralrilor.activity.AlterUserPwdActivity;
import com.ralrilor.activity.HomeActivity;
import com.ralrilor.activity.LoginActivity;
import com.ralrilor.activity.SelCountryActivity;
import com.ralrilor.application.Config;
import com.ralrilor.component.pushService;

import java.util.Locale;

/**
 * The fragment is its own click listener, so onClick can tell the clickable views apart only by
 * their ids.
 */
public class FragmentSettings extends Fragment implements View.OnClickListener {
	
	private View vAccount;
	private View vAbout;
	private View vAlterPwd;
	private View vLogout;
	private View vDelete;
	private View vDisturb;
	private View vCountry;
	private View vRing;
	private View vLanguage;
	
	private Configuration config;
	
	Intent intent;
	
	ImageView mSwitch;
	
	/**
	 * Mirrors the stored isDisturbOpen flag. It is read in onCreateView and flipped together with
	 * the stored value and the switch image on each tap of the switch.
	 */
	private boolean isDisturbOpen = false;//免打扰开关状态
	
	private TextView txvUser;
	
	/**
	 * Request code passed to startActivityForResult; onActivityResult acts only on this value.
	 */
	private static final int RINGTONE_PICKED = 1;//铃声
    /**
     * Picked ringtone URI as a string, or null when the pick was empty or was the system default
     * entry.
     */
    private String mCustomRingtone;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflated with attachToRoot false because the fragment manager adds the returned view to
		// the container itself.
		View view=inflater.inflate(R.layout.fragment_setting, container,false);
		
		vAccount=view.findViewById(R.id.fragment_settings_v_account);
		vAbout=view.findViewById(R.id.fragment_settings_v_about);
		vAlterPwd=view.findViewById(R.id.fragment_settings_v_pwd);
		vLogout=view.findViewById(R.id.fragment_settings_v_logoff);
		vLanguage=view.findViewById(R.id.fragment_settings_v_language);
		vDelete=view.findViewById(R.id.fragment_settings_v_delete);
		vDisturb=view.findViewById(R.id.fragment_settings_v_disturb);
    	vRing=view.findViewById(R.id.fragment_settings_v_ring);
    	vCountry=view.findViewById(R.id.fragment_settings_v_country);
    	
		txvUser=(TextView) view.findViewById(R.id.fragment_settings_txv_user);
		
		// The delete row starts hidden and becomes visible if any device in Config.deviceList has
		// an OWN value other than "0". For example, OWN values "0" and "1" show it, all "0" keeps
		// it hidden, and an empty list keeps it hidden.
		vDelete.setVisibility(View.GONE);
		for (int i = 0; i < Config.deviceList.size(); i++) {
			if(!Config.deviceList.get(i).getOWN().equals("0")){
				vDelete.setVisibility(View.VISIBLE);
			}
		}
		
		mSwitch = (ImageView) view.findViewById(R.id.img_switch);
		
		// Every listener points at this fragment, and onClick chooses the action from the clicked
		// view's id.
		vAccount.setOnClickListener(this);
		vAbout.setOnClickListener(this);
		vRing.setOnClickListener(this);
		vDisturb.setOnClickListener(this);
		vAlterPwd.setOnClickListener(this);
		vLogout.setOnClickListener(this);
		vLanguage.setOnClickListener(this);
		vDelete.setOnClickListener(this);
		vCountry.setOnClickListener(this);
		mSwitch.setOnClickListener(this);
		
		// This preference file is the one each read and write in the class goes to. A missing
		// KEY_USER_ID gives null, which leaves the account text empty.
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
    	String account = sharedPreferences.getString("KEY_USER_ID", null);//显示当前用户登录账号
    	txvUser.setText(account);
    	// The switch image is restored from the stored flag, which defaults to off when the key
    	// was never written.
    	isDisturbOpen = sharedPreferences.getBoolean("isDisturbOpen", false);//免打扰开关
    	Log.i("url", "0 isDisturbOpen= "+isDisturbOpen);
    	if(isDisturbOpen){
    		mSwitch.setImageResource(R.drawable.switch_on);
    	}else{
    		mSwitch.setImageResource(R.drawable.switch_off);
    	}
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		// The field, the image and the stored flag change together. commit writes synchronously,
		// so the next onCreateView reads the new value. Only turning the switch on shows the hint
		// toast.
		case R.id.img_switch:
			if(!isDisturbOpen){
				isDisturbOpen = true;
				mSwitch.setImageResource(R.drawable.switch_on);
				SharedPreferences sharedPreferences = getActivity().getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("isDisturbOpen",isDisturbOpen);
				editor.commit();
				Toast.makeText(getActivity(), getString(R.string.hint_disturb), Toast.LENGTH_SHORT).show();
			}else{
				isDisturbOpen = false;
				mSwitch.setImageResource(R.drawable.switch_off);
				SharedPreferences sharedPreferences = getActivity().getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("isDisturbOpen", isDisturbOpen);
				editor.commit();
			}
			break;
			
		case R.id.fragment_settings_v_pwd:
			Intent pwdIntent=new Intent();
			pwdIntent.setClass(getActivity(), AlterUserPwdActivity.class);
			startActivity(pwdIntent);
			break;
		case R.id.fragment_settings_v_ring:
			doPickRingtone();
			break;
		case R.id.fragment_settings_v_language:
			Log.i("url", "fragment_settings_v_language");
			changeLanguage();
			break;
		case R.id.fragment_settings_v_country://添加国家码
			selCountry();
			break;
		case R.id.fragment_settings_v_delete:
			// The builder creates an empty dialog. It must be shown before its window content can
			// be replaced with the custom layout and the title and buttons found inside it.
			final AlertDialog mDialog = new AlertDialog.Builder(getActivity())
			.create();
			mDialog.show();
			mDialog.setCanceledOnTouchOutside(true); //当点击空值的时候，是否能够关闭dialog
			mDialog.getWindow().setContentView(R.layout.dialog_del_device);
			TextView tvContent = (TextView) mDialog.getWindow().findViewById(R.id.del_content);
			TextView tvTitle = (TextView) mDialog.getWindow().findViewById(R.id.delete_title);
			tvContent.setText(R.string.verify_delete_message);
			tvTitle.setText(R.string.delete_message);
			mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					mDialog.dismiss();
				}
			});
			mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					// The cast requires the host to be HomeActivity. The deletion itself is done
					// by that activity's fragMessage, with the current activity as context.
					HomeActivity home = (HomeActivity) getActivity();
					home.fragMessage.deleteS3AllMessage(getActivity());
					mDialog.dismiss();
				}
			});
			break;
		case R.id.fragment_settings_v_about:
			Intent aboutIntent=new Intent();
			aboutIntent.setClass(getActivity(), AboutActivity.class);
			startActivity(aboutIntent);
			break;
		case R.id.fragment_settings_v_logoff:
			logoff();
			break;
		default:
			break;
		}
	}
	/**
	 * Asks for confirmation before opening SelCountryActivity. Cancelling, or tapping outside the
	 * dialog, only dismisses it.
	 */
	private void selCountry(){
		final AlertDialog mDialog = new AlertDialog.Builder(getActivity())
			.create();
			mDialog.show();
			mDialog.setCanceledOnTouchOutside(true); //当点击空值的时候，是否能够关闭dialog
			mDialog.getWindow().setContentView(R.layout.dialog_select_country);
			mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					mDialog.dismiss();
				}
			});
			mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					startActivity(new Intent(getActivity(),SelCountryActivity.class));
					mDialog.dismiss();
				}
			});
	}

	
	
	/**
	 * Shows a three-choice language dialog with the stored choice marked. A pick updates the
	 * resources locale, stores the choice, and restarts the push service around a relaunch of
	 * HomeActivity.
	 */
	private void changeLanguage(){
		Resources resource = getResources();
		// The live Configuration is kept in a field so the click handlers below can change its
		// locale later.
		config = resource.getConfiguration();
		Locale locale = getResources().getConfiguration().locale;
		
		final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("sanzhonghuichuang", Context.MODE_MULTI_PROCESS);
		final String selLanguage = sharedPreferences.getString("Language", "DEFAULT");
		final AlertDialog mDialog = new AlertDialog.Builder(getActivity())
		.create();
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(true); //当点击空值的时候，是否能够关闭dialog
		mDialog.getWindow().setContentView(R.layout.dialog_language);
		// DEFAULT is both the stored value for the automatic choice and the fallback when nothing
		// was saved. Any other value except SIMPLIFIED_CHINESE marks English.
		if(selLanguage.equals("DEFAULT")){
			mDialog.getWindow().findViewById(R.id.language_auto_selected).setVisibility(View.VISIBLE);
		}else if(selLanguage.equals("SIMPLIFIED_CHINESE")){
			mDialog.getWindow().findViewById(R.id.language_zh_selected).setVisibility(View.VISIBLE);
		}else{
			mDialog.getWindow().findViewById(R.id.language_english_selected).setVisibility(View.VISIBLE);
		}
		
		mDialog.getWindow().findViewById(R.id.language_auto).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The automatic choice applies the JVM default locale to the kept configuration
				// before storing DEFAULT.
				config.locale = Locale.getDefault();
				getResources().updateConfiguration(config, null);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("Language", "DEFAULT");
				editor.commit();
				
				//---重启---
				Intent stopIntent = new Intent(getActivity().getApplicationContext(),
						pushService.class);
				// The push service is stopped, then HomeActivity is brought forward with CLEAR_TOP
				// so the activities above it are finished, then the service is started again. Both
				// service intents use the application context.
				getActivity().stopService(stopIntent);
				Intent homeIntent = new Intent();
				homeIntent.setClass(getActivity(), HomeActivity.class);
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getActivity().startActivity(homeIntent);
				Intent startIntent = new Intent(getActivity()
						.getApplicationContext(), pushService.class);
				getActivity().startService(startIntent);
				//---重启---
				mDialog.dismiss();
			}
		});
		mDialog.getWindow().findViewById(R.id.language_zh).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Same sequence as the automatic choice, but the locale is fixed to simplified
				// Chinese and stored as SIMPLIFIED_CHINESE.
				config.locale = Locale.SIMPLIFIED_CHINESE;
				getResources().updateConfiguration(config, null);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("Language", "SIMPLIFIED_CHINESE");
				editor.commit();
				//---重启---
				Intent stopIntent = new Intent(getActivity().getApplicationContext(),
						pushService.class);
				getActivity().stopService(stopIntent);
				Intent homeIntent = new Intent();
				homeIntent.setClass(getActivity(), HomeActivity.class);
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getActivity().startActivity(homeIntent);
				Intent startIntent = new Intent(getActivity()
						.getApplicationContext(), pushService.class);
				getActivity().startService(startIntent);
				//---重启---
				mDialog.dismiss();
			}
		});
		
		mDialog.getWindow().findViewById(R.id.language_english).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Same sequence for English, stored as ENGLISH. The dialog also marks English for
				// any stored value it does not recognise.
				config.locale = Locale.ENGLISH;
				getResources().updateConfiguration(config, null);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("Language", "ENGLISH");
				editor.commit();
				//---重启---
				Intent stopIntent = new Intent(getActivity().getApplicationContext(),
						pushService.class);
				getActivity().stopService(stopIntent);
				Intent homeIntent = new Intent();
				homeIntent.setClass(getActivity(), HomeActivity.class);
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getActivity().startActivity(homeIntent);
				Intent startIntent = new Intent(getActivity()
						.getApplicationContext(), pushService.class);
				getActivity().startService(startIntent);
				//---重启---
				mDialog.dismiss();
			}
		});
	}
	
	//------------------------铃声--------------------------------------
	private void doPickRingtone() {
			// Builds the system ringtone picker intent and starts it for a result. Any exception
			// while building or launching is only printed, which leaves the stored ringtone
			// unchanged.
			try{
				final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				// Allow user to pick 'Default'
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
				// Show only ringtones
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
				// Don't show 'Silent'
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				// ringtoneUri is the in-memory pick or the system default ringtone. It becomes the
				// preselection only when the stored string is empty.
				Uri ringtoneUri;
				if (mCustomRingtone != null) {
					ringtoneUri = Uri.parse(mCustomRingtone);
				} else {
					ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				}
				SharedPreferences preferences = getActivity().getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
				// The stored URI is the picker's preselection when present; a missing key falls
				// back to the default ringtone URI string. So the else branch runs only when an
				// empty string is stored.
				String savedUri = preferences.getString("mCustomRingtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
				if(!TextUtils.isEmpty(savedUri)){
					Uri existingUri = Uri.parse(savedUri);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);
				} else {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);
				}
				Log.i("url", "Launch");
				startActivityForResult(intent, RINGTONE_PICKED);
			}catch(Exception e){
				e.printStackTrace();
			}
	}
	
	 @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	Log.i("url", "requestCode: "+requestCode+"  ----resultCode:"+resultCode);
	        // A cancelled picker returns here without touching the stored ringtone.
	        if (resultCode == getActivity().RESULT_CANCELED) {
	            return;
	        }

	        switch (requestCode) {
	           case RINGTONE_PICKED:
	                final Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
	                // A null result and the picker's Default entry both clear the custom ringtone,
	                // so only a specific ringtone is kept as a string.
	                if (pickedUri != null && !RingtoneManager.isDefault(pickedUri)) {
	                    mCustomRingtone = pickedUri.toString();
	                } else {
	                    mCustomRingtone = null;
	                }
	                saveData();
	                break;
	            
	            default:
	                break;
	        }
	    }
	
	/**
	 * Writes mCustomRingtone under the mCustomRingtone key and confirms with a toast. A null value
	 * passed to putString removes the key, so the next picker launch falls back to the default
	 * URI.
	 */
	private void saveData(){
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putString("mCustomRingtone",mCustomRingtone);
    	editor.commit();
    	Toast.makeText(getActivity(), getActivity().getString(R.string.ring_success), Toast.LENGTH_SHORT).show();
	}
	
	//------------------------注销--------------------------------------
	private void logoff(){
		// Logging off asks for confirmation first. Cancelling, or tapping outside, only dismisses
		// the dialog.
		final AlertDialog mDialog = new AlertDialog.Builder(getActivity())
			.create();
			mDialog.show();
			mDialog.setCanceledOnTouchOutside(true); //当点击空值的时候，是否能够关闭dialog
			mDialog.getWindow().setContentView(R.layout.dialog_logoff);
			mDialog.getWindow().findViewById(R.id.login_txv_cancel).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					mDialog.dismiss();
				}
			});
			mDialog.getWindow().findViewById(R.id.login_txv_sure).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					
					SharedPreferences sharedPreferences = getActivity().getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
			    	SharedPreferences.Editor editor = sharedPreferences.edit();
			    	// The user id stays stored; only the password is cleared and isLogoff is set.
			    	// Both are committed before LoginActivity is opened with CLEAR_TOP and the
			    	// current activity is finished.
			    	editor.putString("KEY_USER_PSW",null);
			    	editor.putBoolean("isLogoff", true);
			    	editor.commit();
					
					Intent intent = new Intent(getActivity(),LoginActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					getActivity().finish();
					
					//退出登陆 
					mDialog.dismiss();
				}
			});
	}
	
}
