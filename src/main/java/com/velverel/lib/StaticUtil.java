/*
 * Derives a device identifier and routes runtime permission results to callbacks. getDeviceId
 * tries the telephony ID, then ANDROID_ID, then a random "UU"-prefixed UUID kept in shared
 * preferences. getUUID keeps one UUID in the same preferences file and copies it to a dot-named
 * file in the public Downloads directory; when the preferences are empty, it reads the ID back
 * from that file. The static fields deviceId and stored are shared by getUUID and storeDeviceId.
 * requestPermission saves a callback under its request code, and onRequestPermissionsResult, which
 * the host Activity must call with its own result, looks that callback up.
 */
package com.velverel.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.UUID;

public class StaticUtil {
    //存调用权限后的回调
    private static HashMap<String, ZbPermissionCallback> callbackMap=new HashMap<>();

    public static final int READ_PHONE_STATE_CODE=10;
    /**
     * getUUID requests storage access with this code, and its callback acts only when the code
     * comes back unchanged.
     */
    public static final int WRITE_EXTERNAL_STORAGE_CODE=20;
    /**
     * method:获取设备deviceid
     * */
    public static String getDeviceId(Context context){
        String DeviceID=null;
        try {
            // Below Android M the phone-state permission is granted at install, so the ID is read
            // without a runtime check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                DeviceID = tm.getDeviceId();
            } else {
                // Without the runtime permission DeviceID stays null and the code falls through to
                // ANDROID_ID.
                if(ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)== PackageManager.PERMISSION_GRANTED){
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // Android O up to, but not including, P uses getImei, while other levels from
                    // M use getDeviceId.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        DeviceID = tm.getImei();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        DeviceID = tm.getDeviceId();
                    }
                }
            }

            Log.e("BUILD_VERSION", Integer.toString(Build.VERSION.SDK_INT));
            Log.e("DEVICEID",String.valueOf(DeviceID));
            if (DeviceID == null) {
                DeviceID = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                // fall back to a stored random uuid when the android id is missing or the known shared value
                if (DeviceID == null || "9774d56d682e549c".equals(DeviceID)) {
                    // getUUID uses the same file and "uuid" key, so both methods hand out the same
                    // stored UUID once it exists.
                    SharedPreferences pref = context.getSharedPreferences("device_uuid.xml", Context.MODE_PRIVATE);
                    String uuid = pref.getString("uuid", null);
                    if (uuid == null) {//no uuid
                        // "UU" plus the 36-character UUID text gives 38 characters, which sets it
                        // apart from telephony and ANDROID_ID values.
                        uuid = "UU" + UUID.randomUUID().toString();
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putString("uuid", uuid);
                        // commit writes synchronously, so the UUID is saved before it is returned.
                        edit.commit();
                    }
                    return uuid;
                }
            }
        }catch (Exception ex){
            // Any exception, such as a SecurityException or a null TelephonyManager, makes the
            // method return null and skips the UUID fallback.
            DeviceID=null;
        }
        return DeviceID;
    }

    /**
     * Shared with storeDeviceId and reloaded from preferences on each getUUID call; "stored"
     * records whether the ID is known to be in the external file.
     */
    private static boolean stored =false;
    private static String deviceId;
    public static String getUUID(Context context) {
        SharedPreferences pref = context.getSharedPreferences("device_uuid.xml", Context.MODE_PRIVATE);
        deviceId = pref.getString("uuid", null);
        stored = pref.getBoolean("uuid_ext", false);
        String state= Environment.getExternalStorageState();
        final String uuidExt=".com.velverel.externals";
        // Only when preferences hold no ID is the external file consulted, so an ID written there
        // earlier is reused after the preferences were cleared.
        if (deviceId == null) {//no uuid
            //read uuid file when state is mounted
            if (Environment.MEDIA_MOUNTED.equals(state)||Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), uuidExt);
                if (f.exists() && f.isFile() && f.canRead()) {
                    FileInputStream inStream = null;
                    try {
                        inStream = new FileInputStream(f);
                        byte[] buffer = new byte[128];
                        // A single read of at most 128 bytes; read returns -1 on an empty file.
                        int length = inStream.read(buffer);
                        // Values of 15 bytes or more are accepted, so an empty, -1 or short read
                        // falls through to a new UUID; an ID read from the file already exists
                        // there, so stored becomes true.
                        if(length>14) {// above 14 characters will correct
                            deviceId = new String(buffer, 0, length, "UTF-8");
                            stored =true;
                        }
                        inStream.close();
                    } catch (Exception e) {
                        Log.e("BdCoz2Activity", "exception1:" + e.toString());
                        deviceId = null;
                        try {
                            if (inStream != null) inStream.close();
                        } catch (Exception e1) {
                        }
                    }
                }
            }
            if (deviceId== null) { // can't read
                deviceId = "UU" + UUID.randomUUID().toString();
            }
            // Saving the stored flag lets later calls skip the external write once the file is
            // known to hold the ID.
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("uuid", deviceId);
            edit.putBoolean("uuid_ext", stored);
            edit.commit();
        }
        if(!stored&&deviceId!=null) { // create new uuid .com.velverel.externals file, then storage to sp
            // Writing needs MEDIA_MOUNTED; a read-only mount skips it, leaving stored false so a
            // later call tries again.
            if (Environment.MEDIA_MOUNTED.equals(state)) {// storage
                File fPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // mkdirs returns false when the directory already exists, so isDirectory covers
                // that case.
                if (fPath.mkdirs() || fPath.isDirectory()) {
                    final File f = new File(fPath, uuidExt);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M||ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        storeDeviceId(f,pref);
                    } else if (context instanceof Activity) {
                        // Only an Activity can ask for the permission; other contexts leave the
                        // write to a later call. The write then happens in the callback, and this
                        // call returns before it runs, so the file may not exist yet.
                        requestPermission((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_CODE
                                , new ZbPermissionCallback() {
                                    @Override
                                    public void permissionSuccess(int requestCode) {
                                        if (requestCode == StaticUtil.WRITE_EXTERNAL_STORAGE_CODE) {
                                            storeDeviceId(f,pref);
                                            Log.e("BdCoz2Activity", "permission Success"+requestCode);
                                        }
                                    }

                                    @Override
                                    public void permissionFail(int requestCode) {
                                        Log.e("BdCoz2Activity", "permission Fail"+requestCode);
                                    }
                                });
                    }
                }
            }
        }
        // Returns at once, possibly before the permission callback has written the file.
        return deviceId;
    }

    /**
     * Writes the static deviceId as it is when this runs, which for the callback path may be after
     * a later getUUID call. stored turns true only if both write and close succeed; on failure the
     * flag and preferences stay unchanged, so the next getUUID tries again.
     */
    private static void storeDeviceId(File f,SharedPreferences pref) {
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(f);
            outStream.write(deviceId.getBytes());
            outStream.close();
            stored = true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (outStream != null) outStream.close();
            } catch (Exception e1) {
            }
        }
        if (stored) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("uuid_ext", true);
            edit.commit();
        }
    }

    /**
     * Linear search returning the first matching index, or -1 when none; for {"a","b","a"} and "a"
     * it returns 0. A null element throws when reached.
     */
    public static int indexOfObject(String ary[], String s) {
        int k = -1;
        for (int i = 0; i < ary.length; i++) {
            if (ary[i].equals(s)) {
                k = i;
                break;
            }
        }
        return k;
    }

    public static void requestPermission(Activity activity, String permissions[], int requestCode,ZbPermissionCallback mZbPermissionCallback) {
        // A null callback leaves any earlier callback for this code in place.
        if (mZbPermissionCallback != null && mZbPermissionCallback != callbackMap.get(String.valueOf(requestCode))) {
            callbackMap.put(String.valueOf(requestCode), mZbPermissionCallback);
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
        // Reads permissions[0], so at least one permission must be passed.
        Log.e("BdCoz2Activity","requestPermission"+permissions[0]);
    }

    /**
     * Only the first grant result decides the outcome, so with several permissions the rest are
     * not checked. An empty array, as when the request is cancelled, counts as a failure.
     */
    public static void onRequestPermissionsResult(Activity activity,int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        ZbPermissionCallback mZbPermissionCallback = callbackMap.get(String.valueOf(requestCode));
        if (grantResults!=null&&grantResults.length>=1&&grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (mZbPermissionCallback != null) {
                mZbPermissionCallback.permissionSuccess(requestCode);
            }
        } else {
            if (mZbPermissionCallback != null) {
                mZbPermissionCallback.permissionFail(requestCode);
            }
        }
    }

    public interface ZbPermissionCallback {
        void permissionSuccess(int requestCode);

        void permissionFail(int requestCode);
    }
}
