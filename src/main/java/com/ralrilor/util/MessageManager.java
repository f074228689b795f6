package com.ralrilor.util;

import android.os.Handler;
import android.os.Message;

/**
 * @class MessageManager
 * @note 发送消息
 * 
 */
public class MessageManager {
	
    public enum MessageType
    {
        //没有确认
        NONE_ACK,
        NET_UNREACHABLE,            //网络不可达
        NET_EXCEPTION,              //网络异常 验证登陆
        OPEN_SUCCESS_ACK,           //开启成功确认
        CLOSE_SUCCESS_ACK,          //关闭成功确认
        OPERATE_ACK,                //操作确认
        QUARY_POWER_ACK,            //查询功率确认
        QUARY_VERSION_ACK,          //查询版本确认
        CFG_NEW_PLUG_ACK,           //配置新插座确认
        DEVICE_USED_ACK,            //插座已经被绑定
        MODIFY_NAME_SURE_MSG,       //修改名称信息确认
        MODIFT_VISITOR_MSG,         //修改访问者号码确认
        MODIFY_PWD_SURE_MSG,        //修改密码确认
        MODIFY_ICON_SELECT_MSG,     //修改图标选择消息
        DELETE_PLUG_MSG,            //删除插座确认
        DEVICE_ONLINE_MSG,          //插座在线反馈
        DEVICE_OUTLINE_MSG,         //插座离线反馈
        DEVICE_PWD_ERROR_ACK,       //密码错误确认
        BG_REFRESH_MSG,             //后台数据刷新消息
        DEVICE_ENTRY_MSG,           //插座进入消息
        DEVICE_SELECTED_MSG,        //插座选择消息
        QUARY_SS_DAOJISHI_ACK_MSG,  //查询倒计时确认消息
        SET_SS_DAOJISHI_ACK_MSG,    //设置倒计时确认消息
        QUARY_SS_DINGSHI_ACK_MSG,   //查询定时确认消息
        SET_SS_DINGSHI_ACK_MSG,     //设置定时确认消息
        QUARY_SS_CYCLE_ACK_MSG,     //查询循环倒计时确认消息
        SET_SS_CYCLE_ACK_MSG,       //设置循环倒计时确认消息
        SET_SS_NONE_ACK_MSG,        //清除确认消息 或 延时确认
        ENABLE_TASK_ACK_MSG,        //开启插座确认消息
        SET_ALL_TASK_ACK_MSG,       //设置所有参数确认消息
        QUARY_ALL_TASK_ACK_MSG,     //查询所有参数确认消息
        SET_SS_TIME_ACK_MSG,        //插座设置时间确认消息
        SET_SS_USE_ACK_MSG,         //插座使用标志 设置
        SET_SS_NAME_ACK,            //插座名称修改确认
        SET_SS_PWD_ACK,             //修改密码确认
        EXIT_AP_MSG,                //退出确认
        NEED_UPDATE_FORCE_MSG,      //检测到新的版本，需要强制升级
        NEED_UPDATE_SELECT_MSG,     //检测到新的版本 不强制升级
        UNNEED_UPDATE_MSG,          //检测到已经是最新版本
        CANNOT_GET_APP_INFO_MSG,    //检测不到版本信息
        DOWNLOAD_OVER_OK_MSG,       //文件下载成功
        DOWNLOAD_ERROR_MSG,         //文件下载错误
        SDCARD_SPACE_NOT_ENOUGH,    //SD卡没有剩余空间
        DOWNLOAD_APP_LENGTH_CHANGE_MSG,
        OPEN_AP_OK_MSG,             //打开软件资源初始化完成
        CONNECT_WIFI_MSG,           //连接设备
        ENTRY_MODE_NETWORK_MSG,     //进入网络模式
        SHARE_SHARE_SELECT_DEVICE_MSG,  //共享状态时选择共享插座
        SHARE_SEARCH_SELECT_DEVICE_MSG,  //搜索状态时选择共享插座
        SHARE_SEARCH_STOP_SEARCH,       //点击停止搜索
        SHARE_STOP_SHARE_DATA_MSG,     //点击停止共享
        SHARE_SEARCH_OVER_MSG,          //搜索完成
        SHARE_FIND_DEVICE_MSG,          //共享-搜索到设备
        CFG_PLUG_STOP_MSG,              //配置插座停止
        ADD_OK_TO_MAIN_MSG,         //添加成功 返回main界面
        CHANGE_AP_MSG,              //切换当前WIFI
        FIND_DEVICE_MSG,    //搜索到插座消息
        UPDATE_TIME1_MSG,   //每分钟刷新一次
        UPDATE_TIME2_MSG,   //每秒刷新一次
        FIND_NEW_SS_MSG,    //搜索到新的插座信息
        CFG_OPEN_WIFI_OK_MSG,   //设备WIFI打开成功
        CFG_FIND_NEW_PLUG_MSG,  //找到新的插座信息
        CFG_PROGRESS_OVER1_MSG,     //遇到确认的情况
        CFG_PROGRESS_OVER2_MSG,     //一直没有确认反馈
        SET_SHARED_ACK_MSG,         //设置共享信息确认
        QUERY_SHARED_ACK_MSG,       //查询共享信息确认
        CTRL_REFRESH_BG_MSG,        //刷新ctrl 背景信息
        UPDATE_CUTDOWN_TIME_MSG,    //更新倒计时
        SOCKET_SEND_EXCEPTION_MSG,  //Socket发送异常
        LOCAL_SOCKET_RECV_DATA_MSG, //局域网Socket消息
        GLOBAL_SOCKET_RECV_DATA_MSG,    //广域网Soccket消息
        FIND_SOCKET_RECV_DATA_MSG,  //发现时收到了Socket消息
        CFG_SOCKET_RECV_DATA_MSG,   //配置时收到了Socket消息
        RECV_CMD_ACK_MSG,           //日程搜索界面 收到消息
        WAITTING_CMD_ACK_OUTTIME_MSG,   //等待确认超时 轮询发送
        RESEND_MSG,//重新发送
        ENABLE_DEVICE_MSG,          //设备选择框状态 改变 消息
        ENABLE_SETTING_MSG,     //设置界面状态 改变 消息
        ENABLE_PROGRAM_ITEM_MSG,    //程序选项切换这个
        DELETE_PROGRAM_ITEM_MSG,    //程序删除 消息
        SYSTEM_READY_MSG,           //系统初始化完毕
        QUERY_DEVICE_TYPE_ACK_MSG,       //查询插座状态确认
        SHOW_FIND_NEW_APP_MSG,      //显示发现新版本
        SHOW_DOWNLOAD_APP_MSG,    //显示下载新版本界面
        DISMISS_DOWNLOAD_APP_MSG,//下载App成功
        DOWNLOAD_SIZE_CHANGE_MSG,//文件大小发生改变
        PLUG_CONTROL_BACK_SHOW,//从PlugControl返回前一个界面
        
        //自定义
        CUSTOM_SURE_MSG,
    }
    
    public static void sendMessage(Handler handler,MessageType msg,Object obj)
    {
    	if(handler != null)
    	{
	        Message message  = Message.obtain();
	        message.what = msg.ordinal();
	        message.obj  = obj;
	        handler.sendMessage(message);
    	}
    }
    
    public static void sendMessageArg1(Handler handler,MessageType msg,Object obj,int arg1)
    {
    	if(handler != null)
    	{
	        Message message  = Message.obtain();
	        message.what = msg.ordinal();
	        message.obj  = obj;
	        message.arg1 = arg1;
	        handler.sendMessage(message);
    	}
    }
}
