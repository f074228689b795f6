/*
 * Shows the signed-in user's devices in a pull-to-refresh list and refreshes them by logging in
 * again with the account and password stored in shared preferences. Each refresh runs the blocking
 * login on a worker thread, which fills a private list under a lock and posts a message to the
 * handler. On the main thread the handler copies that list into the shared Config.deviceList and
 * rebuilds the adapter. The adapter inflates one row per device, shows the share icon for devices
 * whose OWN is "0", and loads a saved thumbnail through an AsyncTask backed by a size-limited
 * LruCache.
 */
package com.ralrilor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dingbell.ralrilor.R;
import com.ralrilor.activity.DerviceSettingActivity;
import com.ralrilor.activity.LoginActivity;
import com.ralrilor.activity.MipCaptureActivity;
import com.ralrilor.application.Config;
import com.ralrilor.application.Device;
import com.ralrilor.engine.UserEngine;
import com.ralrilor.protocol.result.LoginResult;
import com.ralrilor.util.BeanFactory;
import com.jcodecraeer.PullToRefreshListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FragmentDevice extends Fragment {
    public PullToRefreshListView listView;
    public DeviceAdapter adapter;
    private View no_device;
    private UserEngine userEngine;
    private View vAdd;
    private static final int MSG_REFRESH_OK = 1;
    private static final int MSG_REFRESH_ERR = 2;

    /**
     * Filled only by getDeviceLists on a worker thread and read by the handler, so both sides lock
     * on it; the adapters bind to Config.deviceList instead, which changes only inside the
     * handler.
     */
    private ArrayList<Device> mDeviceList = new ArrayList<Device>();
    /**
     * oneSecond gates pull-to-refresh, onceShow keeps the "too fast" toast to one per gate,
     * isLoading blocks row taps during a pull, isFirst lets onResume skip the first resume that
     * onStart already drew, and isNeedNote hides the success toast for the automatic first load.
     */
    public boolean oneSecond=true;
    public boolean onceShow=false;
    public boolean isLoading=false;
    public boolean isFirst=true;
    public boolean isNeedNote=true;
   
    /**
     * Built without a Looper argument, so it binds to the thread that creates the fragment, and
     * handleMessage may touch views there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_OK:
                    // isAdded guards getActivity and getString, which need an attached fragment;
                    // the toast appears only after a manual pull, because the automatic load
                    // clears isNeedNote.
                    if (isNeedNote && isAdded())
                    {
                        Toast.makeText(getActivity(), getString(R.string.devicefragment_refreshOK), Toast.LENGTH_SHORT).show();
                    }
                    // Replaces the shared list wholesale with a snapshot taken under the same lock
                    // the worker uses.
                    Config.deviceList.clear();
                    synchronized (mDeviceList) {
                        Config.deviceList.addAll(mDeviceList);
                    }
                	//设备列表为空
                	if (Config.deviceList.size()==0)
                	{
                		no_device.setVisibility(View.VISIBLE);
                		listView.setVisibility(View.GONE);
                	}
                	//不为空
                	else
                	{
                		no_device.setVisibility(View.GONE);
                		listView.setVisibility(View.VISIBLE);
                		// A new adapter also means a new, empty thumbnail cache, because the
                		// LruCache lives inside each adapter instance.
                		adapter = new DeviceAdapter(getActivity(), Config.deviceList);
                		listView.setAdapter(adapter);
                		adapter.notifyDataSetChanged();
                	}
                	isLoading = false;
                	// The list receives the current time, formatted as text, as its last-refreshed
                	// label.
                	listView.onRefreshComplete(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                	listView.onLoadingMoreComplete(false);
                    break;

                // On failure the shared list and the rows are left as they were; only the loading
                // state and the refresh animation are reset.
                case MSG_REFRESH_ERR:
                    if (isAdded()) 
                    {	
                    	Toast.makeText(getActivity(), getString(R.string.devicefragment_refreshERR), Toast.LENGTH_SHORT).show();
                    }
                    isLoading = false;
                    listView.onRefreshComplete(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    listView.onLoadingMoreComplete(false);
                    break;

                default:
                    break;
            }
        };
    };

    @Override
    public void onAttach(Activity activity) {
        System.out.println("onAttach");
        Log.i("url", "FragmentDevice   onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        System.out.println("onCreate");
        Log.i("url", "FragmentDevice   onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        System.out.println("onCreateView");
        Log.i("url", "FragmentDevice   onCreateView");
        View view = inflater.inflate(R.layout.fragment_device, container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.fragment_device_listview);
        no_device = view.findViewById(R.id.fragment_device_null);
        userEngine = BeanFactory.getEngineImpl(UserEngine.class, this.getActivity());
        vAdd = view.findViewById(R.id.btn_add);
        // The add button and the empty-state view both open the scan screen, so an empty list
        // still offers a way to add a device.
        vAdd.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) 
			{
	        	 //扫一扫
            	 Intent intent=new Intent();
           	 	intent.setClass(getActivity(), MipCaptureActivity.class);
           	 	getActivity().startActivity(intent);
			}
        });
        no_device.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) 
			{
				 //扫一扫
           	 Intent intent=new Intent();
         	 	intent.setClass(getActivity(), MipCaptureActivity.class);
         	 	getActivity().startActivity(intent);
			}
        });
        // Created here so onStart can attach it directly when Config.deviceList already holds
        // devices from an earlier load.
        adapter=new DeviceAdapter(getActivity(), Config.deviceList);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        System.out.println("onActivityCreated");
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onStart() {
        System.out.println("FragmentDevice onStart");
        super.onStart();
        listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
               
                // The first pull closes the gate, and the worker sleeps 600 ms before reopening it
                // and fetching. Pulls at 0 ms and 200 ms start one fetch at about 600 ms, and the
                // second pull shows the toast once. The gate reopens before the login call, so it
                // limits only pulls made during the delay.
                if(oneSecond==true)
                {	
                	isLoading = true;
                	oneSecond = false;	
                	new Thread()
                	{
                		public void run() {
                			try {
                				Thread.sleep(600);
                				oneSecond=true;
                				onceShow=false;
                				isNeedNote = true;
                				getDeviceLists();
                				
                			} catch (InterruptedException e) {
                				e.printStackTrace();
                			}
                		};
                	}.start();
                }
                else
                {
                	if (!onceShow) {
                		onceShow = true;
                		Toast.makeText(getActivity(), getString(R.string.devicefragment_refresh_fast), Toast.LENGTH_SHORT).show();
					}
                }
            }

            // Loading more does nothing here; the whole list comes from one login response.
            @Override
            public void onLoadingMore() 
            {
                
            }
        });
        //设备列表为空
        if(Config.deviceList.size()==0)
        {
        	// With no cached devices, the list loads automatically and silently. isLoading is not
        	// set on this path, so row taps are not blocked during it.
        	new Thread(){
                @Override
                public void run() {
			        isNeedNote = false;
			        getDeviceLists();
                };
            }.start();
        }
        else
        {
        	// Devices already in Config.deviceList are shown without a network call.
        	no_device.setVisibility(View.GONE);
    		listView.setVisibility(View.VISIBLE);
    		listView.setAdapter(adapter);
    		adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("FragmentDevice onResume");
        Log.i("url", "FragmentDevice   onResume");
        Log.i("url", "设备列表长度1="+Config.deviceList.size());
        // Later resumes redraw from Config.deviceList, so any change made to that shared list
        // while the fragment was not in front is shown.
        if(!isFirst)
        {
        	Log.i("url", "设备列表长度2="+Config.deviceList.size());
        	//设备列表为空
        	if (Config.deviceList.size()==0)
        	{
        		no_device.setVisibility(View.VISIBLE);
        		listView.setVisibility(View.GONE);
        	}
        	//不为空
        	else
        	{
        		no_device.setVisibility(View.GONE);
        		listView.setVisibility(View.VISIBLE);
        		adapter = new DeviceAdapter(getActivity(), Config.deviceList);
        		listView.setAdapter(adapter);
        		adapter.notifyDataSetChanged();
        	}
        }
        isFirst=false;
    }

    /**
     * Runs on a worker thread and blocks on the login call. It returns without posting a message
     * when the activity is gone or when no account or password is stored.
     */
    public void getDeviceLists()
    {
    	 Activity activity = this.getActivity();
    	 if (activity == null) {
    		 return;	// the screen was left
    	 }
    	 SharedPreferences sp = activity.getSharedPreferences("sanzhonghuichuang", Context.MODE_APPEND);
         String account = sp.getString("KEY_USER_ID", null);
         if (account != null) {
             String password = sp.getString("KEY_USER_PSW", null);
             if (password!=null) 
             {
                 // Logging in is how the device list is fetched. A null result or any result code
                 // other than 0 both post MSG_REFRESH_ERR.
                 LoginResult result = userEngine.login(account, password);
                 if (result == null)
                 {
                 	handler.sendMessage(handler.obtainMessage(MSG_REFRESH_ERR));
                 } 
                 else 
                 {
                 	int ret=result.getResultCode();
                     if (ret == 0) 
                     {
                     	SharedPreferences.Editor editor = sp.edit();
                     	// The user id from the response is stored under "USER_ID", separate from
                     	// the login key "KEY_USER_ID" read above.
                     	editor.putString("USER_ID", result.getUserId());
                     	editor.commit();
                     	// The lock keeps the handler from copying a half-cleared list.
                     	synchronized (mDeviceList) {
                     		mDeviceList.clear();
                     		mDeviceList.addAll(result.getDevices());
                     	}
			            handler.sendMessage(handler.obtainMessage(MSG_REFRESH_OK));
                     } 
                     else 
             		{
            			handler.sendMessage(handler.obtainMessage(MSG_REFRESH_ERR));	
            		}	
                 }
             }
         }
    }

    @Override
    public void onStop() {
        System.out.println("FragmentDevice onStop");
        Log.i("url", "FragmentDevice   onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        System.out.println("FragmentDevice onDestroyView");
        Log.i("url", "FragmentDevice   onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        System.out.println("FragmentDevice onDestroy");
        Log.i("url", "FragmentDevice   onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        System.out.println("onDetach");
        super.onDetach();
    }

    public class DeviceAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<Device> deviceList;
        private Context context;
        
    	private  final int maxMemory = (int) Runtime.getRuntime().maxMemory();    
    	/**
    	 * maxMemory is in bytes, so dividing by 1024 and then by 5 gives a fifth of the heap in
    	 * KB. For example, a 67108864-byte heap gives 65536 KB and a limit of 13107 KB.
    	 */
    	private  final int cacheSize = maxMemory/1024/5;    //取1/5可用内存作为最大内存（单位KB）
    	public  LruCache<String, Bitmap> mLruCache = new LruCache<String, Bitmap>(cacheSize)
    	{
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Entries are measured in KB to match the cache limit. A 320x240 ARGB_8888 bitmap
				// has 1280 row bytes, so 1280 × 240 / 1024 = 300 KB.
				return bitmap.getRowBytes() * bitmap.getHeight()/1024;
			}
    	};

        public DeviceAdapter(Context context, ArrayList<Device> deviceList) {
            super();
            this.deviceList = deviceList;
            this.context = context;
            // The inflater is created only when a context is given; getView uses it for every row.
            if (context != null) {
                inflater = LayoutInflater.from(context);
            }
        }

        

		@Override
        public Object getItem(int position) {
            return deviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }
        
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	
        	// Checks the shared Config.deviceList size, which every adapter here is built on, and
        	// returns null for a position past its end.
        	if (Config.deviceList.size()<=position)
	        {
	        	convertView = null;
	        }
	        else
	        {
	            // A fresh row is inflated on every call and the recycled convertView is ignored,
	            // so the holder set as the tag is new each time.
	            convertView = inflater.inflate(R.layout.listview_item_device, null);
	            ViewHolder holder = new ViewHolder();
	            holder.imgSnap = (ImageView) convertView.findViewById(R.id.listview_item_device_img_snap);
	            holder.devName = (TextView) convertView.findViewById(R.id.listview_item_device_txv_name);
	            holder.devType = (TextView) convertView.findViewById(R.id.listview_item_device_txv_type);
	            holder.imgSet = (ImageView) convertView.findViewById(R.id.listview_item_device_img_set);
	            holder.imgPlay = (ImageView) convertView.findViewById(R.id.listview_item_device_img_play);
	            holder.imgShare = (ImageView) convertView.findViewById(R.id.listview_item_device_img_share);
	            convertView.setTag(holder);
	            
				String name=deviceList.get(position).getNAME();
				if (name==null)
				{
					name="";
				}
				String devName=getString(R.string.devicefragment_devicename)+name;
	            holder.devName.setText(devName);
	           
	          //OWN为"0"时显示分享图标
	           if(deviceList.get(position).getOWN().equals("0"))
	           {
	            	holder.imgShare.setVisibility(View.VISIBLE);
	           }
	           else
	           {
	            	holder.imgShare.setVisibility(View.GONE);
	           }
	           //隐藏播放按钮
		       holder.imgPlay.setVisibility(View.GONE);
		       
		       //获取SD卡图片保存路径
	        	String PATH_SNAP_PHONE = LoginActivity.PATH_APP+"/"+deviceList.get(position).getID()+"/";
	        	File mfile=new File(PATH_SNAP_PHONE);
	    		if (!mfile.exists())  
	    		{  
	    			mfile.mkdirs();// 创建文件夹
	            }

	            String path=LoginActivity.PATH_APP+"/"+deviceList.get(position).getID()+"/"+"thumbnail.png";
	    		File file=new File(path);
	    		// Without a saved thumbnail, the image view keeps whatever the layout gives it.
	    		if (file.exists()) 
	    		{
	    			DeviceItem dItem=new DeviceItem();
	    			// Each row gets its own loader, because an AsyncTask instance can execute only
	    			// once.
	    			AsyncImageLoader aTask=new AsyncImageLoader(holder.imgSnap, mLruCache);
	    			dItem.setID(deviceList.get(position).getID());
	    			dItem.setAsync(aTask);
					loadBitmap(aTask,path, holder.imgSnap, mLruCache);
				}
	            convertView.setOnClickListener(new View.OnClickListener() {
	            	private Intent intent;
					@Override
					public void onClick(View v) {
						if(!isLoading)
						{
							if( Config.deviceList.size()>0)
							{
								Log.i("url", "isLoading= "+isLoading);
								intent=new Intent();
								// Only the row index is passed, so the settings screen is handed a
								// position rather than a device id.
								intent.putExtra("position", position);
								intent.setClass(context, DerviceSettingActivity.class);
								context.startActivity(intent);
							}
							else
							{
								Toast.makeText(getActivity(), getString(R.string.getdevicelist_error), Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(getActivity(), getString(R.string.devicefragment_isLoading), Toast.LENGTH_SHORT).show();
						}
					}
				});
	            
	            holder.imgPlay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
					}
				});
	        }
            return convertView;
        }

        @Override
        public int getCount() {
            // A null list counts as empty instead of throwing.
            return deviceList==null?0:deviceList.size();
        }

        /**
         * Caches the row's child views; since rows are never reused, it saves no lookups.
         */
        class ViewHolder {
            private ImageView imgSnap;
            private TextView devName;
            private TextView devType;
            private ImageView imgSet;
            private ImageView imgPlay;
            private ImageView imgShare;
        }
    }
    
  /**
   * 设备项  保存设备ID和对应的图片加载任务
   * */
    private class DeviceItem
    {
    	 private String id;
    	 private AsyncImageLoader asyncImageLoader;
    	 public void setID(String id)
    	 {
    		 this.id=id;
    	 }
    	 public void setAsync(AsyncImageLoader asyncImageLoader)
    	 {
    		 this.asyncImageLoader=asyncImageLoader;
    	 }
    	 public String getID()
    	 {
    		 return id;
    	 }
    	 public AsyncImageLoader getAsync()
    	 {
    		 return asyncImageLoader;
    	 }
    }
    
    /**
     * 加载图片总方法
     * */
    private void loadBitmap(AsyncImageLoader asyncLoader,String urlStr,ImageView image,LruCache<String, Bitmap> mLruCache )
    {
    	// The file path is the cache key. A hit sets the image at once on the calling thread; a
    	// miss starts a background decode that sets the image when it finishes.
    	Bitmap bitmap=asyncLoader.getBitmapFromMemoryCache(urlStr); 
    	if(bitmap != null)
    	{
    		image.setImageBitmap(bitmap);  
    	}
        else
        {  
        	asyncLoader.execute(urlStr); 
        }  
    }
    /**
     * 图片异步加载
     * */
    private class AsyncImageLoader extends  AsyncTask<String, Void, Bitmap>
    {
    	private ImageView image;
    	private LruCache<String, Bitmap> lruCache;
    	public AsyncImageLoader(ImageView image, LruCache<String, Bitmap> lruCache)
    	{
    		this.image=image;
    		this.lruCache=lruCache;
    	}

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bt=null;
			// Decodes at half width and height, then caches the result. The framework LruCache is
			// synchronized, so putting from this background thread is allowed.
			bt= BitmapUtilities.getBitmapThumbnail(params[0], 2);
			if (bt!=null)
			{
				addBitmapToMemoryCache(params[0], bt);
			}
			else
			{
				bt=null;
			}
			return bt;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the main thread. A failed decode leaves the image view unchanged.
			if (result!=null)
			{
				image.setImageBitmap(result); 
			}
			
		}
		
		private void addBitmapToMemoryCache(String key, Bitmap bitmap) {  
	        // Puts only when no entry exists, so an entry already cached keeps its place.
	        if (getBitmapFromMemoryCache(key) == null) {  
	        	lruCache.put(key, bitmap);  
	        }  
	    }  
	      
	    private void deleteBitmapToMemoryCache(String key) {  
	        // Removes an entry only when it is present.
	        if (getBitmapFromMemoryCache(key) != null) {  
	        	lruCache.remove(key);  
	        }  
	    }  
	  
	    public Bitmap getBitmapFromMemoryCache(String key) {  
	        return lruCache.get(key);  
	    }  
    }
    
    /**
     * 加载本地图片缩略图
     * */
    static class BitmapUtilities 
    {

        public BitmapUtilities() 
        {
            super();
        }

        /**
         * 从文件路徑加載缩略图
         * @param path
         * @param inSampleSize 真实的圖片宽高是缩略图的宽高*inSampleSize
         */
        public static Bitmap getBitmapThumbnail(String path, int inSampleSize) {
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                // The first pass only reads the bounds into opts. The second pass decodes with the
                // sample size, so 2 turns a 640x480 file into 320x240 with a quarter of the
                // pixels.
                BitmapFactory.decodeFile(path, opts);
                opts.inSampleSize = inSampleSize;// 设置成了缩放比例
                opts.inJustDecodeBounds = false;// 这个参数设置为false才是告诉工厂里面解析Bitmap进内存
                bitmap = BitmapFactory.decodeFile(path, opts);
            } catch (Exception e) {
            }
            return bitmap;
        }

        /**
         * 从bitmap生成新的缩略图
         *
         * @param bmp
         *            原始bitmap对象
         * @param newWidth
         *            缩略图指定宽度
         * @param newHeight
         *            缩略图指定高度
         */
        public static Bitmap getBitmapThumbnail(Bitmap bmp, int newWidth, int newHeight) {
            Bitmap bitmap = null;
            if (bmp != null) {
                int width = bmp.getWidth();
                int height = bmp.getHeight();
                // A zero width or height returns the source bitmap itself, not a copy.
                if (newWidth == 0 || newHeight == 0) {
                    // 直接返回原图
                    bitmap = bmp;
                } else {
                    int w = width;
                    int h = height;
                    int retX = 0;
                    int retY = 0;
                    float scaleWidth = 0, scaleHeight = 0;
                    Matrix matrix = new Matrix();
                    // Width and height are scaled independently, so aspect ratio is not kept.
                    // Shrinking 640x480 to 160x160 uses factors 0.25 and about 0.333.
                    scaleWidth = ((float) newWidth) / w;
                    scaleHeight = ((float) newHeight) / h;
                    matrix.postScale(scaleWidth, scaleHeight);// 设置成了缩放比例
                    // The whole source area is transformed by the matrix, and true enables
                    // filtering for smoother scaling.
                    bitmap = Bitmap.createBitmap(bmp, retX, retY, w, h, matrix, true);
                }
            }
            return bitmap;
        }
    }
}
