/*
 * Keeps one shared registry that loads plugin classes by name, caches their instances and fans
 * activity events out to them. The host calls onCreate first, which stores the activity and GL
 * surface that plugins and runOnGLThread rely on. It then creates each name registered through
 * registerLifeCycle and sends it Create. Later events reach the cached plugins, and activity
 * results go either to the handler registered for that request code or to the lifecycle plugins.
 * Plugin results travel back to native code on the GL thread.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.velverel.plugin.helper.MoYuLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

public class PluginUtils
{
    private static final String TAG = "PluginUtils";

    private static PluginUtils sInstance = new PluginUtils();

    /**
     * One-shot handlers keyed by request code; onActivityResult removes an entry after delivering
     * to it.
     */
    private Map<Integer, InterfacePlugin> resultTable = new HashMap<Integer, InterfacePlugin>();
    /**
     * Keyed by the name exactly as passed to getPluginByName, so the slash and dot forms of one
     * class make separate entries.
     */
    private Map<String, InterfacePlugin> loadedPlugins = new HashMap<String, InterfacePlugin>();
    /**
     * Names that receive Create in onCreate; removePluginByName will not unload these.
     */
    private List<String> lifeCyclePlugins = new ArrayList<String>();

    private GLSurfaceView mGLSurfaceView = null;
    private Activity mActivity = null;

    private PluginUtils()
    {

    }

    public static PluginUtils getInstance()
    {
        return sInstance;
    }

    /**
     * Probes upward to the first free code and returns it, so callers must use the returned value.
     * With 100 and 101 taken, a request for 100 is stored as 102.
     */
    public int registerRequestCode(InterfacePlugin handler, int requestCode)
    {
        while (resultTable.containsKey(requestCode))
        {
            ++requestCode;
        }
        resultTable.put(requestCode, handler);
        return requestCode;
    }

    public void registerLifeCycle(String classFullName)
    {
        if(!lifeCyclePlugins.contains(classFullName)){
            lifeCyclePlugins.add(classFullName);
        }
    }

    /**
     * Accepts slash- or dot-separated class names. The class needs a no-argument constructor and
     * must implement InterfacePlugin; any load or construction failure returns null and caches
     * nothing.
     */
    public InterfacePlugin getPluginByName(String classFullName)
    {
        InterfacePlugin plugin = null;
        synchronized (loadedPlugins)
        {
            if (loadedPlugins.containsKey(classFullName))
            {
                plugin = loadedPlugins.get(classFullName);
            }
        }
        if (plugin == null)
        {
            Class<?> clazz = null;
            MoYuLog.i("class name : ----" + classFullName + "----");
            try
            {
                String fullName = classFullName.replace('/', '.');
                clazz  = Class.forName(fullName);
                MoYuLog.e("Class.forName(fullName) success",null);
            }
            catch (ClassNotFoundException e)
            {
                MoYuLog.e("Class " + classFullName + " not found.", e);
                e.printStackTrace();
                return null;
            }
            catch (java.lang.NoClassDefFoundError e){
                MoYuLog.e("Class " + classFullName + " not found.", null);
                e.printStackTrace();
                return null;
            }
            try
            {
                MoYuLog.e("cin",null);
                plugin = (InterfacePlugin) clazz.getDeclaredConstructor().newInstance();
                if (plugin != null)
                {
                    MoYuLog.e("success",null);
                    synchronized (loadedPlugins)
                    {
                        loadedPlugins.put(classFullName, plugin);
                    }
                }
            }

            catch (Exception ex)
            {
                MoYuLog.e("defult",ex);

                ex.printStackTrace();
                plugin = null;
            }
        }
        return plugin;
    }

    public void removePluginByName(String classFullName)
    {
        synchronized (loadedPlugins)
        {
            // Lifecycle plugins stay loaded; any other plugin receives Destroy before it is
            // dropped from the cache.
            if (loadedPlugins.containsKey(classFullName)&&!lifeCyclePlugins.contains(classFullName))
            {
                loadedPlugins.get(classFullName).onLifeCycle(InterfacePlugin.ActivityLifeCycle.Destroy, null);
                loadedPlugins.remove(classFullName);
            }
        }
    }

    public Activity getMainActivity()
    {
        return mActivity;
    }

    public void runOnGLThread(final Runnable runnable){
        // Throws if onCreate has not yet supplied the surface.
        mGLSurfaceView.queueEvent(runnable);
    }
    public void onCreate(Activity activity,GLSurfaceView surfaceView, Bundle savedInstanceState)
    {
        // Must be stored before the loop, because plugin constructors run inside getPluginByName
        // and PluginTalkingData's reads getMainActivity.
        mActivity = activity;
        mGLSurfaceView = surfaceView;
        Iterator<String> iter = lifeCyclePlugins.iterator();
        while (iter.hasNext())
        {
            String classFullName = iter.next();
            InterfacePlugin plugin = getPluginByName(classFullName);
            if (plugin != null)
            {try {
                MoYuLog.e("ActivityLifeCycle.Create",null);
                plugin.onLifeCycle(InterfacePlugin.ActivityLifeCycle.Create, savedInstanceState);}
                catch (Exception e){
                    // A plugin whose Create throws leaves the lifecycle list but stays cached, so
                    // onLifeCycle broadcasts still reach it.
                    iter.remove();
                }
            }
            else
            {
                // Names whose class could not be loaded or built are pruned.
                iter.remove();
            }
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns true only for a registered code, whose handler is then forgotten. Any other
        // result goes to each loaded lifecycle plugin and returns false.
        if (resultTable.containsKey(requestCode))
        {
            resultTable.get(requestCode).onActivityResult(requestCode, resultCode, data);
            resultTable.remove(requestCode);
            return true;
        } else
        {
            Iterator<String> iter = lifeCyclePlugins.iterator();
            while (iter.hasNext())
            {
                String classFullName = iter.next();
                InterfacePlugin plugin = null;
                synchronized (loadedPlugins)
                {
                    plugin = loadedPlugins.get(classFullName);
                }
                if (plugin != null)
                {
                    plugin.onActivityResult(requestCode, resultCode, data);
                }
                else
                {
                    iter.remove();
                }
            }
            return false;
        }
    }
    public void setNewIntent(Intent data)
    {
        MoYuLog.i("PluginGoogleAccount");
        Iterator<String> iter = lifeCyclePlugins.iterator();
        while (iter.hasNext())
        {
            String classFullName = iter.next();
            InterfacePlugin plugin = loadedPlugins.get(classFullName);
            if (plugin != null)
            {
                // A new intent reuses the result callback, with -10000 as both request and result
                // code.
                plugin.onActivityResult(-10000,-10000,data);
            }
            else
            {
                iter.remove();
            }
        }
    }
    public void onLifeCycle(InterfacePlugin.ActivityLifeCycle lc, Bundle otherParam)
    {
        synchronized (loadedPlugins)
        {
            Iterator<String> iterator = loadedPlugins.keySet().iterator();

            while (iterator.hasNext())
            {
                String classFullName = iterator.next();
                InterfacePlugin plugin = loadedPlugins.get(classFullName);
                // Every cached plugin gets the event, whether lifecycle-registered or not.
                plugin.onLifeCycle(lc, otherParam);
            }
        }
        // Clearing comes after the broadcast, so plugins see Destroy first. A later onCreate then
        // has no names to create until they are registered again.
        if(lc == InterfacePlugin.ActivityLifeCycle.Destroy){
            synchronized (loadedPlugins){
                loadedPlugins.clear();
            }
            lifeCyclePlugins.clear();
        }
    }

    public static void notifyDownStack()
    {
        Intent i = new Intent();
        i.putExtra("plugin",true);
        i.putExtra("isDownStack", true);
        // Replaces the main activity's intent with one carrying the plugin and isDownStack flags;
        // throws if no activity is stored.
        sInstance.getMainActivity().setIntent(i);
    }
    public static void unloadPlugin(InterfacePlugin plugin)
    {
        // Converts to slash form, so it only matches a plugin cached under that form.
        sInstance.removePluginByName(plugin.getClass().getName().replace(".", "/"));
    }
    public static InterfacePlugin loadPlugin(String classFullName)
    {
        return sInstance.getPluginByName(classFullName);
    }

    public static void onPluginResultAsync(final int requestCode, final int resultCode, final String jsonDetails)
    {
        // Posts the callback so the native onPluginResult runs on the GL thread rather than the
        // caller's.
        Cocos2dxHelper.runOnGLInnerThread(new Runnable(){

            @Override
            public void run()
            {
                onPluginResult(requestCode, resultCode, jsonDetails);
            }
        }, false);
    }

    public static native void onPluginResult(int requestCode, int resultCode,
                                             String jsonDetails);
}
