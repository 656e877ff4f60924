/*
 * Base activity that routes runtime permission requests through EasyPermissions and turns their
 * outcomes into hooks that subclasses can override. setUpContent runs afterInit and initData for
 * every subclass. For MainActivity under two product flavors, it first asks for location and
 * afterwards checks the location providers. Each request has its own code (1001 location, 1002
 * storage, 1003 call phone), and the two result callbacks map those codes back to the matching
 * hook; a return with code 10001 re-checks all three groups at once. Every resume checks the
 * network and offers the settings screen when it is down.
 */
package com.zenvotec.passenger.common.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.zenvotec.passenger.common.util.NetworkUtil;
import com.zenvotec.passenger.common.util.ProductDefine;
import com.zenvotec.passenger.common.util.StringUtils;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class BaseActivity extends CommonActivity implements EasyPermissions.PermissionCallbacks {

    private static final String TAG = BaseActivity.class.getSimpleName();
    private LocationManager locationManager;
    private boolean gpsEnabled;
    private boolean networkEnabled;
    /**
     * Static, so one value is shared by all activities in the process, and each setUpContent
     * rewrites it; it is true when NetworkUtil.getAPNType returns a number above zero.
     */
    public static boolean apnConnected = false;

    /**
     * Both location permissions go into one request; the result callbacks fire the location hooks
     * only when both appear in the granted or the denied list.
     */
    protected static final String[] LOCATION_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    protected static final String[] STORAGE_PERMISSIONS = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    protected static final String[] CALL_PHONE_PERMISSIONS = new String[] {
            Manifest.permission.CALL_PHONE
    };
    protected static final String[] PHONE_STATE_PERMISSIONS = new String[] {
            Manifest.permission.READ_PHONE_STATE
    };
    /**
     * Holds the number while the call permission request is open, so onCallPhonePermissionGranted
     * can pass it to showCallDialog; it starts empty and keeps its last value afterward.
     */
    protected String pendingPhoneNumber = "";

    @Override
    protected void setUpContent(Bundle savedInstanceState,int layoutId) {
        super.setUpContent(savedInstanceState,layoutId);
        // Only MainActivity under the two flavors named here asks for location; every other case
        // just runs afterInit then initData. The request does not block, so afterInit and initData
        // run whether or not permission is held yet, and the providers are checked after them.
        if(ProductDefine.productFlavorType == ProductDefine.PRODUCT_BEN_BEN
                || ProductDefine.productFlavorType == ProductDefine.PRODUCT_HUANG_GAI){
            if(this.getClass().getSimpleName().equals("MainActivity")){
                boolean hasPermission = ensureLocationPermission();
                if(hasPermission){
                }
                afterInit();
                initData();
                checkLocationProviders();
            }else{
                afterInit();
                initData();
            }
        }else{
            afterInit();
            initData();
        }
        apnConnected = NetworkUtil.getAPNType(this) > 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the settings screen with the network still
        // down shows the dialog again.
        if(!NetworkUtil.isNetworkAvailable(this)){
            showNetworkSettingsDialog(this);
        }
    }

    /**
     * Returns true only when both location permissions are already held; otherwise it starts a
     * request with code 1001 and returns false at once, and the answer arrives later through
     * onPermissionsGranted or onPermissionsDenied.
     */
    protected boolean ensureLocationPermission() {
        boolean hasPermission = false;
        if (EasyPermissions.hasPermissions(this, LOCATION_PERMISSIONS)) {
            // 权限已授予
            hasPermission = true;
        } else {
            EasyPermissions.requestPermissions(this, "需要定位权限", 1001, LOCATION_PERMISSIONS);
        }
        return hasPermission;
    }

    /**
     * Same pattern as ensureLocationPermission, with code 1002 and the two storage permissions.
     */
    protected boolean ensureStoragePermission() {
        boolean hasPermission = false;
        if (EasyPermissions.hasPermissions(this, STORAGE_PERMISSIONS)) {
            // 权限已授予
            hasPermission = true;
        } else {
            EasyPermissions.requestPermissions(this, "需要读写权限", 1002, STORAGE_PERMISSIONS);
        }
        return hasPermission;
    }

    /**
     * An empty number does nothing. With the call permission held it goes straight to
     * showCallDialog; otherwise the number is kept in pendingPhoneNumber and a request with code
     * 1003 starts, and onCallPhonePermissionGranted finishes the call after a grant.
     */
    protected void dialPhoneNumber(String phoneNumber){
        if (!StringUtils.isEmpty(phoneNumber)) {
            // 判断权限
            String[] perms = { Manifest.permission.CALL_PHONE };
            if (EasyPermissions.hasPermissions(this, perms)) {
                // 已经有权限了
                showCallDialog(phoneNumber);
            } else {
                // 没有权限, 申请权限.
                pendingPhoneNumber = phoneNumber;
                EasyPermissions.requestPermissions(this, "需要拨号权限", 1003, perms);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the raw result to EasyPermissions, which sorts the permissions into granted and
        // denied and calls onPermissionsGranted and onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Routes by request code, and any other code is ignored. For location and storage both
     * permissions of the pair must be in perms, so a grant of fine location alone calls no hook.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.i(TAG, "onPermissionsGranted: ");
        if(requestCode == 1001){
            if(perms.contains(Manifest.permission.ACCESS_FINE_LOCATION)
                    && perms.contains(Manifest.permission.ACCESS_COARSE_LOCATION)){
                Log.i(TAG, "onPermissionsGranted: 获取定位权限成功");
                onLocationPermissionGranted();
            }
        }else if(requestCode == 1002){
            if(perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && perms.contains(Manifest.permission.READ_EXTERNAL_STORAGE)){
                Log.i(TAG, "onPermissionsGranted: 获取读写权限成功");
                onStoragePermissionGranted();
            }
        }else if(requestCode == 1003){
            if(perms.contains(Manifest.permission.CALL_PHONE)){
                Log.i(TAG, "onPermissionsGranted: 获取拨号权限成功");
                onCallPhonePermissionGranted();
            }
        }
    }

    /**
     * Mirrors onPermissionsGranted: a hook runs only when every permission of the group is in the
     * denied list, so denying one of the two location permissions calls neither location hook.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.i(TAG, "onPermissionsDenied: ");
        if(requestCode == 1001){
            if(perms.contains(Manifest.permission.ACCESS_FINE_LOCATION)
                    && perms.contains(Manifest.permission.ACCESS_COARSE_LOCATION)){
                Log.i(TAG, "onPermissionsDenied: 定位权限被拒绝");
                onLocationPermissionDenied();
            }
        }else if(requestCode == 1002){
            if(perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && perms.contains(Manifest.permission.READ_EXTERNAL_STORAGE)){
                Log.i(TAG, "onPermissionsDenied: 读写权限被拒绝");
                onStoragePermissionDenied();
            }
        }else if(requestCode == 1003){
            if(perms.contains(Manifest.permission.CALL_PHONE)){
                Log.i(TAG, "onPermissionsDenied: 拨号权限被拒绝");
                onCallPhonePermissionDenied();
            }
        }
    }

    /**
     * On request code 10001 it shows a toast and, since any permission may have changed, checks
     * each of the three groups again, running exactly one hook per group. With no call request
     * open, onCallPhonePermissionGranted receives whatever pendingPhoneNumber last held. Other
     * codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10001) {
            Toast.makeText(this, "从开启权限的页面跳回来", Toast.LENGTH_SHORT).show();
            if(EasyPermissions.hasPermissions(this, LOCATION_PERMISSIONS)){
                onLocationPermissionGranted();
            }else{
                onLocationPermissionDenied();
            }
            if(EasyPermissions.hasPermissions(this, STORAGE_PERMISSIONS)){
                onStoragePermissionGranted();
            }else{
                onStoragePermissionDenied();
            }
            if(EasyPermissions.hasPermissions(this, CALL_PHONE_PERMISSIONS)){
                onCallPhonePermissionGranted();
            }else{
                onCallPhonePermissionDenied();
            }
        }
    }

    /**
     * Reads both providers fresh on each call and picks a message by which one is off: both, GPS
     * only, or network only; with both on no dialog appears. The readings stay in gpsEnabled and
     * networkEnabled.
     */
    public void checkLocationProviders() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Log.e(TAG, "======>isGPSEnabled: " + gpsEnabled);
        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if(!gpsEnabled && !networkEnabled){
            showLocationSettingsDialog("提示","亲，您的定位功能没有开启，将无法找到您的位置，赶快去设置吧。");
        }else if(!gpsEnabled && networkEnabled){
            showLocationSettingsDialog("提示","亲，为确保获取到准确的位置信息，请您开启GPS定位功能。");
        }else if(gpsEnabled && !networkEnabled){
            showLocationSettingsDialog("提示","亲，为确保更快获取到位置信息，请您开启网络定位功能。");
        }
    }

    public void showNetworkSettingsDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle("网络设置提示")
                .setMessage("网络连接不可用,是否进行设置?")
                .setPositiveButton("设置",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = null;
                                // Above GINGERBREAD_MR1 the standard Wi-Fi settings action is
                                // used; older releases get an explicit component in the system
                                // settings app. The activity is started from the context passed
                                // in.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                                    intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                } else {
                                    intent = new Intent();
                                    ComponentName component = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
                                    intent.setComponent(component);
                                    intent.setAction("android.intent.action.VIEW");
                                }
                                context.startActivity(intent);
                            }
                        })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * afterInit runs again here; for MainActivity setUpContent has already run it once, so a grant
     * leads to a second call. An override that still wants this call must call super.
     */
    protected void onLocationPermissionGranted(){
        afterInit();
    }
    /**
     * This and the other empty hooks below do nothing here and exist for subclasses to override.
     */
    protected void onLocationPermissionDenied(){

    }
    protected void onStoragePermissionGranted(){

    }
    protected void onStoragePermissionDenied(){

    }
    /**
     * Passes the number saved by dialPhoneNumber; when the grant came through another path, this
     * may be the empty starting value or an older number.
     */
    protected void onCallPhonePermissionGranted(){
        showCallDialog(pendingPhoneNumber);
    }
    protected void onCallPhonePermissionDenied(){

    }
}
