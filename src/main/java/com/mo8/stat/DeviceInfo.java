/*
 * Gathers a snapshot of device, SIM, network and package facts into public static fields that
 * other code reads after one call to initDeviceInfo with a Context. initDeviceInfo fills the
 * display, Wi-Fi MAC, IMEI list, SIM serial and IMSI fields itself, then hands off to helpers that
 * parse /proc/cpuinfo and /proc/meminfo, query StatFs, and turn the operator code into a carrier
 * code through initCarrier and analysisMCCMNCInfo. The isInited flag makes later calls return at
 * once. The stored Context lets getNetWorkState report anything but unknown only after that first
 * call. The storage and memory helpers cache their results in ROM, RAM and ExternalSD and reuse
 * them once they are positive.
 */
package com.mo8.stat;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.mo8.andashi.utils.ShellUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class DeviceInfo {
    
    public static String  userID = "" ;  
    public static String  resolution = "" ; 
    public static String  deviceName = "" ; 
    public static String  mac = "" ;  
    /**
     * Filled only when the MAC text splits into exactly six colon-separated parts; otherwise all
     * six bytes stay zero.
     */
    public static byte []  macAddress = new byte[6] ; 
    /**
     * Comma-separated IMEI text from DoubleSimUtil, kept private; callers read the split form in
     * imeiList.
     */
    private static String  imei = "" ; 
    public static List<String> imeiList =new ArrayList<String>();
    /**
     * Null means initCarrier has not run yet; once it is set, initCarrier returns it without
     * querying again.
     */
    public static  String carrier = null; 
    public static String  cpuModel = "" ;   
    public static String  deviceManufacturer = "" ;  
	public  static String packageName = "";
    public  static String cpuName = "";
    public  static String osVersion = "";
    public  static String language = "zh";
    public  static String appVersion = "";
    public  static int versionCode = 0;
    public  static int timeZone = 8;
    public  static String packageCacheDir = null;
    public  static String packageDataDir = null;
    /**
     * ROM, RAM and ExternalSD are in megabytes; zero means not measured yet, so their helpers
     * query again.
     */
    public  static int ROM;
    public  static int RAM;
    public  static int ExternalSD;
    /**
     * Saved by initDeviceInfo; while it is null, getNetWorkState returns NS_UNKNOWN.
     */
    private static Context ctx=null;
    private static boolean isInited = false;
    /**
     * IMSI digits parsed as one long and stored least-significant byte first; all zero if the IMSI
     * is not numeric.
     */
    public static byte[] imsi = new byte[8];
    public static String iccid ="";
    /**
     * 1 when the SIM reports ready, otherwise 0.
     */
    public static int SIM_State;
    /**
     * First install time in whole seconds since the epoch.
     */
    public static int installTime;
    
    public static void initDeviceInfo(Context appCtx) {
    	if(isInited)return;
    	ctx = appCtx;
        packageCacheDir=appCtx.getCacheDir().getAbsolutePath();
        packageDataDir=appCtx.getFilesDir().getAbsolutePath();
        WindowManager windowManager = (WindowManager) appCtx.getSystemService(Context.WINDOW_SERVICE); 
        DisplayMetrics metrics = new DisplayMetrics() ; 
        windowManager.getDefaultDisplay().getMetrics(metrics) ;
        int width = metrics.widthPixels ; 
        int height = metrics.heightPixels ; 
        // The larger side always comes first, so 1080 by 1920 and 1920 by 1080 both give
        // "1920x1080".
        if( width >height ) {
            DeviceInfo.resolution = new StringBuilder( String.valueOf(width) ).append("x").append(height).toString() ; 
        } else { 
            DeviceInfo.resolution = new StringBuilder( String.valueOf(height) ).append( "x" ).append(width).toString() ;
        } 
        DeviceInfo.deviceName = android.os.Build.MODEL ; 
        WifiManager wifiManager = (WifiManager)appCtx.getSystemService(Context.WIFI_SERVICE) ;
        mac += wifiManager.getConnectionInfo().getMacAddress() ; 
        // Each colon-separated part is parsed as base 16 and narrowed to a byte, e.g. "ab" gives
        // 171, which is stored as -85.
        StringTokenizer st = new StringTokenizer(DeviceInfo.mac, ":");
        int ntokens =st.countTokens();
        if (ntokens == 6) {
        	int hd = Integer.parseInt(st.nextToken(), 16);
        	macAddress[0] = Integer.valueOf(hd).byteValue();
        	hd = Integer.parseInt(st.nextToken(), 16);
        	macAddress[1] = Integer.valueOf(hd).byteValue();
        	hd = Integer.parseInt(st.nextToken(), 16);
        	macAddress[2] = Integer.valueOf(hd).byteValue();
            hd = Integer.parseInt(st.nextToken(), 16);
            macAddress[3] = Integer.valueOf(hd).byteValue();
            hd = Integer.parseInt(st.nextToken(), 16);
            macAddress[4] = Integer.valueOf(hd).byteValue();
            hd = Integer.parseInt(st.nextToken(), 16);
            macAddress[5] = Integer.valueOf(hd).byteValue();
        }
        TelephonyManager telephonyManager = (TelephonyManager) appCtx.getSystemService(Context.TELEPHONY_SERVICE) ;
        DeviceInfo.imei += DoubleSimUtil.getImei(appCtx, telephonyManager);
        // Splits on commas, e.g. "111,222" adds two entries; empty text adds none.
        StringTokenizer stimei = new StringTokenizer(DeviceInfo.imei, ",");
        while(stimei.hasMoreTokens()){
        	imeiList.add(stimei.nextToken());
        }
        DeviceInfo.iccid += telephonyManager.getSimSerialNumber();
        String strIMSI = telephonyManager.getSubscriberId();
        // Long.parseLong throws NumberFormatException for null or non-digit text, which is caught,
        // so imsi keeps its previous bytes.
        try{
        	long imsi_long = Long.parseLong(strIMSI);
        	byte[] imsi_bytes = longToBytes(imsi_long);
        	for(int i=0 ;i< imsi_bytes.length ;i++){
        		imsi[i] = imsi_bytes[i];
        	}
        }catch(NumberFormatException e){
        }
        
        SIM_State = getSIM_STATE(appCtx);
        
        initCarrier(appCtx);
        
        cpuModel = getHardware();
        
        deviceManufacturer = android.os.Build.MANUFACTURER;
        packageName = appCtx.getPackageName();
        cpuName = getProcessor();
        osVersion = android.os.Build.VERSION.RELEASE;
        language = Locale.getDefault().getLanguage();
        try {
			PackageManager pm = appCtx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(appCtx.getPackageName(), 0);
			appVersion = pi.versionName;
			versionCode = pi.versionCode;
        } catch (Exception e) {
		}
        Calendar cal = Calendar.getInstance();  
        java.util.TimeZone tz = cal.getTimeZone();  
        // Raw offset in milliseconds divided by 3,600,000 ms per hour and truncated, e.g. +5:30 is
        // 19,800,000 ms, giving 5.
        timeZone = tz.getRawOffset() / 3600000;
        // Milliseconds divided by 1000 and narrowed to int seconds; 0 when the package lookup
        // failed.
        installTime =  Long.valueOf(DeviceInfo.getAppFirstInstallTime(appCtx) / 1000).intValue();
        ROM = getRomTotalSize();
        RAM = getTotalMemory();
        ExternalSD = getSDTotalSize();
        // Set only at the end, so an exception thrown earlier leaves the flag false and a later
        // call runs the whole body again.
        isInited = true;
    }
    
    /**
     * Eight bytes in little-endian order, e.g. 1 gives {1,0,0,0,0,0,0,0}.
     */
    public static byte[] longToBytes(long x) { 
        ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN); 
        buffer.putLong(x); 
        return buffer.array(); 
    }
    /**
     * Both branches require SIM_STATE_READY, so the result is 1 exactly when the manager exists
     * and the SIM is ready, whatever the phone type.
     */
    public static int getSIM_STATE(Context ctx){
    	TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    	int sim_state = 0;
    	if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA
					&& manager.getSimState() == TelephonyManager.SIM_STATE_READY) {//cdma
						sim_state = 1;
			} else if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {//other
						sim_state = 1;
			}
		}
		return sim_state;
    }
    /**
     * Same bytes as longToBytes, copied into a fresh array by absolute reads from the buffer.
     */
    public static final byte[] longToByteArray(long value) {
        ByteBuffer buffer = ByteBuffer.allocate(8).order( ByteOrder.LITTLE_ENDIAN );
        buffer.putLong(value);
        byte[] n = new byte[8];
        for(int i=0 ;i< n.length ;i++)
            n[i] = buffer.get(i);
        return n;
    }
    /**
     * Takes the first /proc/cpuinfo line containing "Processor" (case-sensitive) and returns the
     * trimmed text after the first colon followed by whitespace. If no line matches, indexing the
     * split throws, the exception is caught and "" is returned.
     */
    public static String getProcessor() {
        String content = "";
        BufferedReader reader = null ;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"), 50 );
            String line;
            while ((line = reader.readLine()) != null) {
               if (line.contains("Processor")) {
                    content = line;
                    break ;
                }
            }
            content = content.split(":\\s")[1].trim();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if ( reader != null ) {
                try {
                    reader.close();
                } catch (Exception ex) {}
            }
        }
        return content;
    }
    /**
     * Same parsing as getProcessor but for the first "Hardware" line; returns "" when it is absent
     * or unreadable.
     */
    public static String getHardware() {
        String content = "";
        BufferedReader reader = null ;
        try {
            reader = new BufferedReader(new FileReader( "/proc/cpuinfo" ), 50 );
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("Hardware")) {
                	content = line;
                    break ;
                }
            }
            content = content.split(":\\s")[1].trim();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if ( reader != null ) {
                try {
                    reader.close();
                } catch (Exception ex) {}
            }
        }
        return content;
    }
    /**
     * For "MemTotal:  3867640 kB" it takes the text between ':' and the first 'k', giving 3867640
     * kB / 1024 = 3777 MB. If no line matches, the null line throws, the Throwable is swallowed
     * and RAM stays 0.
     */
    private static int getTotalMemory() {
    	if(RAM>0)return RAM;
        String meminfoPath = "/proc/meminfo";
        String memTatal_line = null;
        BufferedReader reader = null ;
        try {
            reader = new BufferedReader(new FileReader(meminfoPath), 50 );
            while ((memTatal_line = reader.readLine()) != null) {
                if (memTatal_line.contains("MemTotal")) {
                    break ;
                }
            }
            int startPos =  memTatal_line.indexOf(':');
            int endPos = memTatal_line.indexOf('k');
            String mem = memTatal_line.substring(startPos+1,endPos).trim();
            RAM = Integer.parseInt(mem) /1024;
        } catch (Throwable e) {
        } finally {
            if ( reader != null ) {
                try {
                    reader.close();
                } catch (Exception ex) {}
            }
        }
        return RAM;
    }

    /**
     * Block size times block count is computed in long and then divided by 1 MiB before the int
     * cast, e.g. 4096 × 2,000,000 = 8,192,000,000 bytes, which gives 7812.
     */
    private static int getSDTotalSize(){
    	if(ExternalSD > 0)return ExternalSD;
        File path = Environment.getExternalStorageDirectory();
        StatFs statFs = new StatFs(path.getPath());
        long blockSize = statFs.getBlockSize();
        long totalBlocks = statFs.getBlockCount();
        ExternalSD = (int)((blockSize * totalBlocks)/(1024*1024));
        return ExternalSD;
    }
    
    /**
     * Same computation as getSDTotalSize, applied to the internal data partition.
     */
    private static int getRomTotalSize(){
    	if(ROM > 0)return ROM;
        File path = Environment.getDataDirectory();
        StatFs statFs = new StatFs(path.getPath());
        long blockSize = statFs.getBlockSize();
        long totalBlocks = statFs.getBlockCount();
        ROM = (int)((blockSize * totalBlocks)/(1024*1024));
        return ROM;
    }
    
    /**
     * Returns the root check as 1 or 0 rather than a boolean.
     */
    public static int isRoot(){
    	return ShellUtils.hasRooted()?1:0;
    }
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static long getAppFirstInstallTime(Context ctx){
    	long installTime = 0;
    	try{
	    	// API 9 and above read firstInstallTime; older levels use the APK file's modification
	    	// time. An unknown package leaves the result 0.
	    	if (android.os.Build.VERSION.SDK_INT > 8){
	    		PackageInfo packInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0);
	    		installTime = packInfo.firstInstallTime;
	    	}else{
		    	ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),0);
				String sAppFile = appInfo.sourceDir;
				installTime = new File(sAppFile).lastModified();
	    	}
    	}catch (PackageManager.NameNotFoundException e) {
        }
		return installTime;
	}
    
    /**
     * Only NS_UNKNOWN, NS_WIFI, NS_2G and NS_3G are produced by getNetWorkState.
     */
    public class NetworkState{
		public static final int NS_UNKNOWN = 0;
		public static final int NS_WIFI = 1;
		public static final int NS_2G = 2;
		public static final int NS_3G = 3;
		public static final int NS_4G = 4;
    }

    /**
     * Decides between the two mobile buckets: listed higher-speed types, LTE included, return
     * true; unlisted types return false.
     */
    private static boolean isFastMobileNetwork(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (telephonyManager.getNetworkType()) {
        case TelephonyManager.NETWORK_TYPE_1xRTT:
            return false;
        case TelephonyManager.NETWORK_TYPE_CDMA:
            return false;
        case TelephonyManager.NETWORK_TYPE_EDGE:
            return false;
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
            return true;
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
            return true;
        case TelephonyManager.NETWORK_TYPE_GPRS:
            return false;
        case TelephonyManager.NETWORK_TYPE_HSDPA:
            return true;
        case TelephonyManager.NETWORK_TYPE_HSPA:
            return true;
        case TelephonyManager.NETWORK_TYPE_HSUPA:
            return true;
        case TelephonyManager.NETWORK_TYPE_UMTS:
            return true;
        case TelephonyManager.NETWORK_TYPE_EHRPD:
            return true;
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
            return true;
        case TelephonyManager.NETWORK_TYPE_HSPAP:
            return true;
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return false;
        case TelephonyManager.NETWORK_TYPE_LTE:
            return true;
        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
        default:
            return false;
        }
    }
	/**
	 * Requires initDeviceInfo to have stored ctx. A connected network whose type name is neither
	 * WIFI nor MOBILE (compared ignoring case) stays NS_UNKNOWN.
	 */
	public static  int getNetWorkState(){
    	int state = NetworkState.NS_UNKNOWN;
    	if(ctx != null){
			ConnectivityManager connManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo net =  connManager.getActiveNetworkInfo();
			if(net != null ){
				if(net.isConnected()){
					String net_type = net.getTypeName();
					if(net_type.equalsIgnoreCase("WIFI")){
						state = NetworkState.NS_WIFI;
					}else if(net_type.equalsIgnoreCase("MOBILE")){
						boolean is_fast = isFastMobileNetwork(ctx);
						if(is_fast){
							state = NetworkState.NS_3G;
						}
						else{
							state = NetworkState.NS_2G;
						}
					}
				}
			}
    	}
		return state;
    }
    
    /**
     * First stores the raw operator code (network operator for CDMA, otherwise SIM operator, and
     * only when the SIM is ready), then analysisMCCMNCInfo replaces it with its mapped result. If
     * neither branch set it, the mapping returns "0".
     */
    public static final String initCarrier(Context mContext) {
		if (DeviceInfo.carrier != null) return DeviceInfo.carrier;// already initialized
		TelephonyManager manager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA
					&& manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
				DeviceInfo.carrier = manager.getNetworkOperator();
			} else if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
				DeviceInfo.carrier = manager.getSimOperator();
			}
			DeviceInfo.carrier = analysisMCCMNCInfo();
		} else {
			DeviceInfo.carrier = "0";
		}
		return DeviceInfo.carrier;		
	}
    /**
     * Splits the operator code into a 3-digit country part and a network part. For country 460 it
     * maps the network number to "1", "2", "3" or "0", so "46001" gives "2"; other countries, e.g.
     * "310260", are returned unchanged.
     */
    private static String analysisMCCMNCInfo() {
		if (DeviceInfo.carrier == null || "".equals(DeviceInfo.carrier))
			return "0";
		int mcc = Integer.valueOf(DeviceInfo.carrier.substring(0, 3));//mobile country code: first 3 digits
		int mnc = Integer.valueOf(DeviceInfo.carrier.substring(3));//mobile network code: the remaining digits
		if (mcc != 460) return carrier;
		if (mnc == 0 || mnc == 2 || mnc == 7) {
			DeviceInfo.carrier = "1";//China Mobile
		} else if (mnc == 1 || mnc == 6) {
			DeviceInfo.carrier = "2";//China Unicom
		} else if (mnc == 3 || mnc == 5) {
			DeviceInfo.carrier = "3";//China Telecom
		} else if (mnc == 4) {
			DeviceInfo.carrier = "0";
		}
		return DeviceInfo.carrier;
	}
}
