/*
 * Shared constants for the statistics code: preference file and key names, numbered command codes,
 * server and port keys, action and app-state codes, and fixed app, version and channel IDs. The
 * class has no logic. Code that uses it compares against or stores under these values, so changing
 * one changes what that code reads or writes.
 */
package com.mo8.stat;

public class StasticEnviroment {
	public static final 	String SharedData = "userinfo" ;
	public static final 	String TOKEN = "token" ;
	public static final 	String updateInfo = "updateinfo";
	public static final 	String VERSION = "version";
	public static final 	String VERSIONNAME = "versionName";
	/**
	 * Protocol version number, fixed at 4.
	 */
	public static final 	int ProtocolVersion = 4;	
	
	/**
	 * Command codes are distinct integers; 0x07 and 0x08 are not defined here.
	 */
	public static final 	int	COMMAND_FIRST_START = 0x01;
	public static final 	int	COMMAND_START = 0x02;
	public static final 	int	COMMAND_CLOSE = 0x03;
	public static final 	int	COMMAND_UNISTALLSELF = 0x04;
	public static final 	int	COMMAND_UPDATE = 0x05;
	public static final 	int	COMMAND_TOKEN = 0x06;
	public static final 	int	COMMAND_APPS = 0x09;
	public static final 	int	COMMAND_PAGE = 0x0a;
	public static final 	int	COMMAND_THIRD_APP_STAT = 0x0b;
	public static final 	int	COMMAND_APP_STASTIC = 0x0c;
	public static final 	int	COMMAND_FETCH_USER = 0x0d;
	public static final 	int	COMMAND_APP_FC = 0x0e;
	/**
	 * The 0x prefix makes this hexadecimal despite the leading zero, so it equals 100 decimal.
	 */
	public static final 	int	COMMAND_FETCH_SERVERS = 0x064;
	
		public static final	String CHANNEL_ID = "Channel_ID" ;
		public static final 	String VER_ID = "Ver_ID" ;
		public static final 	String APP_ID = "App_ID" ;
		public static final 	String COMMAND = "Command" ;
		public static final 	String ERROR = "error" ;
		public static final 	String USER_ID = "User_ID";	
		public static final 	String IS_SLIENT = "is_slient" ;
		public static final 	String SLIENT_INSTALL_BOOL = "slient_install_bool";
		public static final 	String SLIENT_INSTALL_PATH = "slient_install_path";
		public static final	String IS_COLLECT = "is_collect" ;
		public static final	String FRONT_PAGE = "front_page" ;
		public static final	String BACK_PAGE = "back_page" ;
	
		public static final 	String CLOSE = "close" ;
		public static final 	String LAUNCH = "launch" ;
		public static final 	String POP_UPDATE = "popdate" ;
		public static final 	String ID_SERVER = "id_server" ;
		public static final 	String ID_PORT = "id_port" ;
	
		
		public static final 	String CLICK_SERVER = "click_server" ;
		public static final 	String CLICK_PORT = "click_port" ;		
	
		public static final 	String INFO_SERVER = "info_server" ;
		public static final 	String INFO_PORT = "info_port" ;
		public static final 	String APKDL = "apkdl";
		public static final 	String ADSDL = "andashidl";
		public static final 	String APKSIZE = "apksize";
		public static final 	String DATA_DIR = "datadir";
		public static final 	String DATADL = "datadl";
		public static final 	String DATA_TIMESTAMP = "data_timestamp";
		
		
		public static final int	Startup_Activity =	0x1 ;
		public static final int Startup_Service	= 0x2 ;
		
		public static final int Partition_System = 0x1 ;
		public static final int Partition_User   = 0x2 ;
		
		/**
		 * Several action codes share values: ACTION_DOWNLOAD_DONE and ACTION_DISABLE are both 2,
		 * and ACTION_INSTALL and ACTION_UNINSTALL are both 3. Only the context in which they are
		 * used tells them apart.
		 */
		public static final int ACTION_DOWNLOAD = 1;
		public static final int ACTION_DOWNLOAD_DONE = 2;
		public static final int ACTION_INSTALL = 3;
		public static final int ACTION_DISABLE = 2;
		public static final int ACTION_UNINSTALL = 3;
		public static final int ACTION_ACTIVE = 4;
		public static final int ACTION_RENAME = 1;
		

		/**
		 * Package name used together with the fixed Andashi app, version and channel IDs that
		 * follow.
		 */
		public static final 	String ANDASHI_PKG = "com.mo8.andashi";
		public static final int Andashi_AppID = 101;
		public static final int Andashi_verID = 1;
		public static final int Andashi_channelID = 1600;
		
		/**
		 * App lifecycle state codes 1 to 4, followed by a second fixed set of app, version and
		 * channel IDs.
		 */
		public static final int App_Launching = 1;
		public static final int App_Running = 2;
		public static final int App_Terminating = 3;
		public static final int App_Run = 4;
		public static final int Unins_AppID = 203;
		public static final int Unins_verID = 3;
		public static final int Unins_channelID = 3002;
		
		/**
		 * A compile-time constant true, so any check on it always takes the same branch.
		 */
		public static final 	boolean isShowShortcut = true;
}
