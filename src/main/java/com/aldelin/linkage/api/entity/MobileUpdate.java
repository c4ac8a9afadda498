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
	/**
	 * The version string has its dots removed before it is compared, so "1.0" becomes 10.
	 */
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
        // The build check runs only when a build value is present and the local build code is
        // positive.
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
        
        // When the build check gives 0, either because the local build is already current or
        // because there is no usable build value, the version names decide instead.
        if(upType_build == NOUPDATE){
        	//build号检测以升级包中的大时不升级,
        	//则进行版本号进行检测
            //升级包中的Build字段无法回去,或者build号相同都会进行版本号验证
        	try {
        		//获取本机版本号
        		String thisVersion = AppVersionUtil.
        				getVersionName(App.getInstance().getApplicationContext()).replace(".", "");
        		//更新中的版本
        		String newestVersion = version.replace(".", "");
        		// Removing the dots can put versions in the wrong order: "1.10" becomes 110, which
        		// is greater than "2.0" becoming 20. A gap of 30 or more, such as "1.0" (10)
        		// against "4.0" (40), forces the update.
        		int int_thisVersion = Integer.valueOf(thisVersion);
        		int int_newestVersion = Integer.valueOf(newestVersion);
        		//期望版本大于当前版本
        		if(int_thisVersion < int_newestVersion){
        			//强制升级
        			if(int_newestVersion-int_thisVersion >= 30){
        				return MANDATORYUPDATE;
        			}else{
        				return ORDINARYUPDATE;
        			} 
        		}else{
        			return NOUPDATE;
        		}
        	} catch (Exception e) {
        		// If a version is not numeric, or version is null, the result is the build result,
        		// which is 0 here.
        		return upType_build;
        	}
        }else{
        	return upType_build;
        }
	}
}
