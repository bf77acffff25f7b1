/*
 * Stores the app's connection and display settings as key/value entries in one private
 * SharedPreferences file, with a getter and setter pair for each key. No method caches anything;
 * each opens the file again from the Context it is given. An instance therefore carries only the
 * key names, and separate instances read and write the same entries. Getters return a fixed
 * default when the context is null or the key was never written. Setters do nothing on a null
 * context and write with commit().
 */
package com.zalnolio.cloudcc.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {

    /**
     * Every method below opens this one file name, so a key written by any setter is visible to
     * the matching getter in any instance. Renaming this or any key below orphans values already
     * stored on devices.
     */
    private String preferencesFileName = "CloudCCApp_Info"; //配置文件名称
    private String serverIp = "server_ip";                  //服务器IP
    private String brokerIp = "broker_ip";                  //代理IP
    private String providers = "providers";                 //providers
    private String provider = "provider";                   //provider
    private String screenShotScheme = "screenshot_scheme";  //截屏算法
    /**
     * Stored with putInt/getInt even though the accessors use short (see getCompanyId and
     * setCompanyId).
     */
    private String companyId = "company_id";                //公司id
    private String providerOsType = "provider_os_type";     //provider系统类型
    private String remoteImSupport = "remote_im_support";   //输入法设置
    private String graphicScaleSupport = "graphic_scale_support"; //分辨率设置
    private String autoRegister = "auto_register";          //自动注册

    //获取BrokerIp
    public String getBrokerIp(Context context){
        // A null context yields the same "" as a missing key, so callers cannot tell the two cases
        // apart.
        if(context == null) return "";
        // MODE_PRIVATE keeps the file readable only by this app. Within one process the platform
        // returns the same SharedPreferences object for a given name, so reopening it in every
        // call shares in-memory state.
        SharedPreferences configInfo = context.getSharedPreferences(preferencesFileName,Context.MODE_PRIVATE);
        if(configInfo != null){
            // Returns "" when the key is absent. getString throws ClassCastException if the key
            // holds a non-string value.
            return configInfo.getString(brokerIp,"");
        }
        return "";
    }

    //获取serverIp
    public String getServerIp(Context context){
        if(context == null) return "";
        SharedPreferences configInfo = context.getSharedPreferences(preferencesFileName,Context.MODE_PRIVATE);
        if(configInfo != null){
            return configInfo.getString(serverIp,"");
        }
        return "";
    }

    //获取providers
    public String getProviders(Context context){
        if(context == null) return "";
        SharedPreferences configInfo = context.getSharedPreferences(preferencesFileName,Context.MODE_PRIVATE);
        if(configInfo != null){
            return configInfo.getString(providers,"");
        }
        return "";
    }

    //获取provider
    public String getProvider(Context context){
        if(context == null) return "";
        SharedPreferences configInfo = context.getSharedPreferences(preferencesFileName,Context.MODE_PRIVATE);
        if(configInfo != null){
            return configInfo.getString(provider,"");
        }
        return "";
    }

    //获取公司id
    public short getCompanyId(Context context) {
        // Returns 0 for a null context, the same value as an unset key.
        if(context == null) return 0;
        SharedPreferences configInfo = context.getSharedPreferences(preferencesFileName,Context.MODE_PRIVATE);
        if(configInfo != null){
            // The value is read as an int and narrowed. Anything written through setCompanyId
            // round-trips unchanged, because the setter widens a short such as -5 to the int -5.
            // An int stored under this key by other code would be truncated to its low 16 bits
            // instead, so 70000 reads back as 4464.
            return (short)configInfo.getInt(companyId,0);
        }
        return 0;
    }

    //获取截屏算法
    public int getScreenShotScheme(Context context) {
        if(context == null) return 0;
        SharedPreferences configInfo = context.getSharedPreferences(preferencesFileName,Context.MODE_PRIVATE);
        if(configInfo != null){
            // Returns 0 when no scheme has been stored.
            return configInfo.getInt(screenShotScheme,0);
        }
        return 0;
    }

    //设置providers
    public void setProviders(Context context, String providersValue) {
        if(context == null) return;
        SharedPreferences configInfo = context.getSharedPreferences(preferencesFileName,Context.MODE_PRIVATE);
        if(configInfo != null){
            // commit() writes to disk before returning, so the setter blocks its caller until the
            // write finishes. The boolean success result is not checked.
            configInfo.edit().putString(providers,providersValue).commit();
        }
    }

    //设置brokerIp
    public void setBrokerIp(Context context, String brokerIpValue) {
        if(context == null) return;
        SharedPreferences configInfo = context.getSharedPreferences(preferencesFileName,Context.MODE_PRIVATE);
        if(configInfo != null){
            configInfo.edit().putString(brokerIp,brokerIpValue).commit();
        }
    }

    //设置serverIp
    public void setServerIp(Context context, String serverIpValue) {
        if(context == null) return;
        SharedPreferences configInfo = context.getSharedPreferences(preferencesFileName,Context.MODE_PRIVATE);
        if(configInfo != null){
            configInfo.edit().putString(serverIp,serverIpValue).commit();
        }
    }

    //设置provider
    public void setProvider(Context context, String providerValue) {
        if(context == null) return;
        SharedPreferences configInfo = context.getSharedPreferences(preferencesFileName,Context.MODE_PRIVATE);
        if(configInfo != null){
            configInfo.edit().putString(provider,providerValue).commit();
        }
    }

    //设置公司id
    public void setCompanyId(Context context, short companyIdValue) {
        if(context == null) return;
        SharedPreferences configInfo = context.getSharedPreferences(preferencesFileName,Context.MODE_PRIVATE);
        if(configInfo != null){
            // The short is widened to int for storage; getCompanyId narrows it back.
            configInfo.edit().putInt(companyId,companyIdValue).commit();
        }
    }

    //设置截屏算法
    public void setScreenShotScheme(Context context, int screenShotSchemeValue) {
        if(context == null) return;
        SharedPreferences configInfo = context.getSharedPreferences(preferencesFileName,Context.MODE_PRIVATE);
        if(configInfo != null){
            configInfo.edit().putInt(screenShotScheme,screenShotSchemeValue).commit();
        }
    }

    //获取provider OS类型
    public int getProviderOSType(Context context) {
        if(context == null) return 0;
        SharedPreferences configInfo = context.getSharedPreferences(preferencesFileName,Context.MODE_PRIVATE);
        if(configInfo != null){
            // Returns 0 when the OS type is unset or the context is null.
            return configInfo.getInt(providerOsType,0);
        }
        return 0;
    }

    //设置provider OS类型
    public void setProviderOSType(Context context, int osTpyeValue) {
        if(context == null) return;
        SharedPreferences configInfo = context.getSharedPreferences(preferencesFileName,Context.MODE_PRIVATE);
        if(configInfo != null){
            configInfo.edit().putInt(providerOsType,osTpyeValue).commit();
        }
    }

    //获取输入法支持情况
    public int getRemoteInputMethodSupport(Context context) {
        // This setting, like graphic scale support below, falls back to 1 instead of 0: for a null
        // context, a missing file object or an unset key.
        if(context == null) return 1;
        SharedPreferences configInfo = context.getSharedPreferences(preferencesFileName,Context.MODE_PRIVATE);
        if(configInfo != null){
            // Yields 1 until setRemoteInputMethodSupport stores something else.
            return configInfo.getInt(remoteImSupport,1);
        }
        return 1;
    }

    //设置输入法支持情况
    public void setRemoteInputMethodSupport(Context context, int value){
        if(context == null) return;
        SharedPreferences configInfo = context.getSharedPreferences(preferencesFileName,Context.MODE_PRIVATE);
        if(configInfo != null){
            configInfo.edit().putInt(remoteImSupport,value).commit();
        }
    }

    //获取分辨率支持情况
    public int getGraphicScaleSupport(Context context) {
        if(context == null) return 1;
        SharedPreferences configInfo = context.getSharedPreferences(preferencesFileName,Context.MODE_PRIVATE);
        if(configInfo != null){
            // Same default of 1 as the input-method setting.
            return configInfo.getInt(graphicScaleSupport,1);
        }
        return 1;
    }

    //设置分辨率支持情况
    public void setGraphicScaleSupport(Context context, int value){
        if(context == null) return;
        SharedPreferences configInfo = context.getSharedPreferences(preferencesFileName,Context.MODE_PRIVATE);
        if(configInfo != null){
            configInfo.edit().putInt(graphicScaleSupport,value).commit();
        }
    }

    //获取自动注册
    public boolean getAutoRegister(Context context){
        // Returns true when there is no context, but false when the file exists and the key has
        // never been written. The two fallbacks differ.
        if(context == null) return true;
        SharedPreferences configInfo = context.getSharedPreferences(preferencesFileName,Context.MODE_PRIVATE);
        if(configInfo != null){
            // The stored boolean wins once setAutoRegister has run.
            return configInfo.getBoolean(autoRegister,false);
        }
        return true;
    }

    //设置自动注册
    public void setAutoRegister(Context context, boolean value){
        if(context == null) return;
        SharedPreferences configInfo = context.getSharedPreferences(preferencesFileName,Context.MODE_PRIVATE);
        if(configInfo != null){
            // Written with putBoolean, matching the getBoolean read above.
            configInfo.edit().putBoolean(autoRegister,value).commit();
        }
    }

}
