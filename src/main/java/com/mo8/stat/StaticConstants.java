/*
 * Holds shared string constants: three state values, event identifiers for taps on the settings
 * menu, the install list and the settings page, attribute keys to attach to those events, two more
 * keys, and a Flurry API key. Each value is written once here so that all code sending or storing
 * it uses the same text.
 */
package com.mo8.stat;

public class StaticConstants {

	/**
	 * Each value is the lowercase form of its name; anything stored or compared against these must
	 * use exactly these strings.
	 */
	public static final String FORBID = "forbid";
	public static final String FORBID_AUTO = "forbid_auto";
	public static final String ALLOW = "allow";
	
	//统计标示
	//应用内设置->右上拉菜单->介绍
	public static final String RIGHTTOPMENU_ABOUT = "righttopmenu_about";
	//应用内设置->右上拉菜单->下载管理
	public static final String RIGHTTOPMENU_DOWNLOADMANAGER = "righttopmenu_downloadmanager";
	//应用内设置->右上拉菜单->设置
	public static final String RIGHTTOPMENU_SETTING = "righttopmenu_setting";
	//应用内设置->右上拉菜单->检查升级
	public static final String RIGHTTOPMENU_UPGRADE = "righttopmenu_upgrade";
	//应用内设置->右上拉菜单->意见反馈
	public static final String RIGHTTOPMENU_FEEDBACK = "righttopmenu_feedback";
	//应用内设置->更新弹框-确定
	public static final String RIGHTTOPMENU_UPGRADEPOPUPCONFIRM = "righttopmenu_upgradepopupconfirm";
	//应用内设置->提示升级内测版
	public static final String RIGHTTOPMENU_ENHANCEDVERSION = "righttopmenu_enhancedversion";
	//应用内设置->升级内测版弹框-确定
	public static final String RIGHTTOPMENU_ENHANCEDVERSIONCONFIRM = "righttopmenu_enhancedversionconfirm";
	//应用内设置->右上拉菜单
	public static final String RIGHTTOPMENU_BUTTON = "righttopmenu_button";
	//应用内设置->右下拉升级弹框-确定
	public static final String RIGHTTOPMENU_PUSHUPGRADEPOPUPCONFIRM = "righttopmenu_pushupgradepopupconfirm";
	//应用内设置->更新-升级包弹框-确定
	public static final String RIGHTTOPMENU_PUSHUPGRADEPOPUP = "righttopmenu_pushupgradepopup";
	//安全装机->搜索框
	public static final String SAFETYINSTALLED_SEARCHBOX = "safetyinstalled_searchbox";
	//安全装机->搜索按钮
	public static final String SAFETYINSTALLED_SEARCHBUTTON = "safetyinstalled_searchbutton";
	//安全装机->资源位
	public static final String SAFETYINSTALLED_TITLE = "safetyinstalled_title";
	//安全装机->更多
	public static final String SAFETYINSTALLED_LOADEDMORE = "safetyinstalled_loadedmore";
	//安全装机-> list列表
	public static final String PUBLICAREA_CLICKITEM = "publicarea_clickitem";
	//安全装机->list列表下载（下载没下完时）
	public static final String SAFETYINSTALLED_DOWNLOAD = "safetyinstalled_download";
	//安全装机->list列表安装（yes状态）
	public static final String SAFETYINSTALLED_INSTALL = "safetyinstalled_install";
	//安全装机->list列表更新(yup状态)
	public static final String SAFETYINSTALLED_UPDATE = "safetyinstalled_update";
	//安全装机->list列表完成（已经下拉完成后,用户没有安装时）
	public static final String SAFETYINSTALLED_DOWNLOADCOMPLETE = "safetyinstalled_downloadcomplete";
	//安全装机->list列表打开
	public static final String SAFETYINSTALLED_OPEN = "safetyinstalled_open";
	//应用内设置->静默升级开关
	//设置页	-> 静默升级WIFI
	public static final String SETTINGSPAGE_WIFISILENTUPGRADESWITCH = "settingspage_wifisilentupgradeswitch";
	//设置页	-> 静默升级2g3g
	public static final String SETTINGSPAGE_2G3GSILENTUPGRADESWITCH = "settingspage_2g3gsilentupgradeswitch";
	
	//关键信息
	public static final String KEY_CURRENT_TIME = "current_time";
	/**
	 * Changing a key's text changes the name under which its data is stored or reported, so data
	 * saved under the old text would no longer be found by it.
	 */
	public static final String KEY_CURRENT_DATE = "current_date";
	public static final String KEY_VERSION_CODE = "version_code";
	public static final String KEY_VERSION_NAME = "version_name";
	public static final String KEY_CHANNEL_ID = "channel_id";
	public static final String KEY_RED_POINT = "red_point";
	public static final String KEY_SWITCH_STATE = "switch_state";
	public static final String KEY_APP_NAME = "app_name";
	public static final String KEY_PACKAGE_NAME = "package_name";
	public static final String KEY_SEARCH_KEYWORD = "search_keyword";
	public static final String KEY_MARKET_PAGE = "market_page";
	
	//关键信息
	public static final String TOP_DIAL = "top_dial";
	/**
	 * Grouped with top_dial under the same heading and follows the same lowercase naming.
	 */
	public static final String TOP_PHONESTATUS = "top_phonestatus";
	
	//搜集flurry的数据
	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
}
