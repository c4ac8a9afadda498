/*
 * Server-sent update record whose getUpdateType chooses between no update, ordinary update and
 * mandatory update. It first compares the installed version code, read through App's context, with
 * the build field. Only when that yields no update does it compare the installed version name with
 * version, part by part. A gap of 30 or more on either check makes the update mandatory.
 */
package com.aldelin.linkage.api.entity;

import android.text.TextUtils;

import com.aldelin.linkage.App;
import com.aldelin.linkage.util.AppVersionUtil;

public class MobileUpdate {

	// 返回更新类型
	public static final int NOUPDATE = 0;
	public static final int ORDINARYUPDATE = 1;
	public static final int MANDATORYUPDATE = 2;
	public long appType;
	
	public String userName = "";
	public String version = "1.0";
	public String url = "";
	public String information = "";
	public String departmentNo;
	public String filename;
	public long oldOrganizationId;
	public long mobileType;
	public Organization organization;
	public String build;
	public String level;
	// 判断是否应该更新
	public int getUpdateType() {
		//获得本机build号
        int localBuildCode = AppVersionUtil.
				getVersionCode(App.getInstance().getApplicationContext());
		
        //期望build进行检测
        int upType_build = NOUPDATE;
        // Skipped when build is empty or the local code is not positive. A build that fails to
        // parse is swallowed and leaves NOUPDATE, so the name check decides. Example: with local
        // 100, build 125 gives ordinary and build 130 gives mandatory.
        if(!TextUtils.isEmpty(build) && localBuildCode > 0){
        	//升级包中的build值无法进行转换的话，直接不进行检测
            try {
                //期望build号
                int build_real = Integer.parseInt(build);
                if (localBuildCode >= build_real) {
                	upType_build = NOUPDATE;
                }else if(build_real - localBuildCode >= 30){
                	upType_build = MANDATORYUPDATE; //强制升级
                }else{
                	upType_build = ORDINARYUPDATE;
                }
            }catch (Exception e){}
        }
        
        if(upType_build == NOUPDATE){
        	//build号检测以升级包中的大时不升级,
        	//则进行版本号进行检测
            //升级包中的Build字段无法回去,或者build号相同都会进行版本号验证
        	try {
        		//获取本机版本号
        		String[] thisVersion = AppVersionUtil.
        				getVersionName(App.getInstance().getApplicationContext()).split("\\.");
        		//更新中的版本
        		String[] newestVersion = version.split("\\.");
        		// The versions are compared part by part, so "1.10" is below "2.0". The gap is
        		// counted as ten per major and one per minor step: "1.0" against "4.0" is 30, which
        		// forces the update.
        		int order = 0;
        		// Stops at the first differing part. Missing parts of the shorter version count as
        		// 0, so 2.1 equals 2.1.0.
        		for (int i = 0; order == 0 && i < Math.max(thisVersion.length, newestVersion.length); i++) {
        			order = Integer.compare(part(newestVersion, i), part(thisVersion, i));
        		}
        		//期望版本大于当前版本
        		if(order > 0){
        			//强制升级
        			if((part(newestVersion, 0) - part(thisVersion, 0)) * 10
        					+ part(newestVersion, 1) - part(thisVersion, 1) >= 30){
        				// Only the first two parts feed the gap, so a difference in the third part
        				// alone, such as 1.0.5 to 1.0.9, is always ordinary.
        				return MANDATORYUPDATE;
        			}else{
        				return ORDINARYUPDATE;
        			} 
        		}else{
        			return NOUPDATE;
        		}
        	} catch (Exception e) {
        		// A non-numeric part, such as 1.0-beta, makes parseInt throw. The method then
        		// returns the build result, which is NOUPDATE on this path.
        		return upType_build;
        	}
        }else{
        	return upType_build;
        }
	}

	/**
	 * Reads part i as an int and treats a part beyond the array as 0.
	 */
	private static int part(String[] parts, int i) {
		return i < parts.length ? Integer.parseInt(parts[i]) : 0;
	}
}
