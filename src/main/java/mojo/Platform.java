/*
 * Holds process-wide static services for the game. init runs once at startup: it loads the native
 * library, sets up graphics and the shared draw mesh, then settles a persistent device id, a
 * language code and a capability bitmask. A small key-value settings file keeps the device id,
 * install time and referrer across runs. Numbered save files are written through a temporary file
 * and a rename, with an MD5 kept per id so unchanged data is not rewritten. Other threads queue
 * work with addTask and runTasks drains it; registered disposers run when collectReferences finds
 * their objects collected.
 */
package mojo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import net.brinevio.reaper.game.XiaomiPaymentManager;

public final class Platform extends AssetLoader {
    public static GameActivity activity;
    public static GameView view;
    public static GameScreen renderer;
    public static String apkPath;

    static AssetManager assets;
    /**
     * ORed into flagBits by updateFlags together with the device capabilities and the keyboard
     * bit.
     */
    static int extraFlags;

    /**
     * Created on the first md5 call and reused; digest() resets it for the next use.
     */
    private static MessageDigest digest;
    private static ImageLoader imageLoader;
    private static String deviceId;
    private static String deviceModel;
    private static String language;
    private static String userAgent;
    private static long installTime;
    private static String installReferrer;
    /**
     * Starts as the APK's modification time; init replaces it with the settings file's time when
     * that file exists.
     */
    private static long fileTime;
    private static Resources resources;
    private static Configuration config;
    private static ConnectivityManager connectivity;
    /**
     * Device bits computed once in init; flagBits holds them combined with extraFlags and the
     * keyboard bit, and hasFlag tests flagBits by bit index.
     */
    private static int capabilityFlags;
    private static int flagBits;
    private static HashMap settingsMap;
    /**
     * Read and written under the Platform.class lock by addTask and runTasks, except for runTasks'
     * unlocked early return on zero.
     */
    private static int pendingCount;

    /**
     * Backs type 0 of getVolume and setVolume; musicVolume backs type 1. Both start at 100.
     */
    static int soundVolume = 100;


    static int musicVolume = 100;

    /**
     * Empty array used only as a lock object, so loadFile's read and saveFile's rename don't
     * overlap.
     */
    private static Object[] fileLock = new Object[0];

    /**
     * Phantom references from registerCleanup are enqueued here once their objects are collected;
     * refMap maps each reference to its disposer.
     */
    private static final ReferenceQueue refQueue = new ReferenceQueue();

    private static final HashMap refMap = new HashMap();



    /**
     * Pending tasks; the swap array always has the same length, so runTasks can copy a full queue
     * into it.
     */
    private static ComparableBase[] taskQueue = new ComparableBase[8];

    private static ComparableBase[] taskQueueSwap = new ComparableBase[8];

    /**
     * Maps a save-file id to the MD5 of the bytes last loaded or saved for it.
     */
    private static final HashMap bytesCache = new HashMap();

    static void init() {
        System.loadLibrary("mojo");

        assets = activity.getAssets();

        Resources res = activity.getResources();
        resources = res;
        config = res.getConfiguration();


        // Graphics are set up before the mesh is built, because buildCircleMesh creates a vertex
        // buffer and reads the screen size.
        Loader.preInit();
        Gfx.init();
        Drawing.buildCircleMesh();

        PackageManager pm = activity.getPackageManager();
        String pkg = activity.getPackageName();

        // If the package lookup fails, apkPath stays null and fileTime stays 0, with no error
        // reported.
        try {
            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            String versionName = pi.versionName;
            ApplicationInfo appInfo = pm.getApplicationInfo(pkg, 0);
            apkPath = appInfo.sourceDir;
            fileTime = new File(apkPath).lastModified();
        } catch (Exception e) {
        }
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Without network-state permission connectivity stays null, and isNetworkConnected always
        // returns false.
        if (pm.checkPermission("android.permission.ACCESS_NETWORK_STATE", pkg) == PackageManager.PERMISSION_GRANTED) {
            connectivity = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        // A device id shared through system settings, which may already have been written by an
        // earlier install.
        String settings = Settings.System.getString(activity.getContentResolver(), "net.brinevio.udid");

        if (settings != null) {
            // One fixed id value and blank strings are treated as if no shared id were stored.
            if (settings.equals("9774d56d682e549c") || settings.trim().length() == 0) {
                settings = null;
            }
        }
        // Settings are loaded only once per process; if the settings file exists, its modification
        // time replaces the APK time in fileTime.
        if (settingsMap == null) {
            settingsMap = new HashMap();
            loadSettings(activity, settingsMap);
            File file = activity.getFileStreamPath("settings");
            if (file.exists()) {
                fileTime = file.lastModified();
            }
        }
        // Device id: stored setting, else shared system setting, else hashed MAC, else a random UUID
        String udid = (String)settingsMap.get("net.brinevio.udid");
        String packageName = activity.getPackageName();
        PackageManager packageManager = activity.getPackageManager();
        boolean hasWriteSettings = packageManager.checkPermission("android.permission.WRITE_SETTINGS", packageName) == PackageManager.PERMISSION_GRANTED;
        // With a stored id, the id is only published to system settings when that slot is empty
        // and writing is permitted.
        if (udid != null) {
            if (settings == null && hasWriteSettings) {
                Settings.System.putString(activity.getContentResolver(), "net.brinevio.udid", udid);
            }
        } else {
            // With no stored id, an existing shared id is adopted as is; otherwise one is derived
            // or generated.
            if (settings == null) {
                boolean hasWifiState = packageManager.checkPermission("android.permission.ACCESS_WIFI_STATE", packageName) == PackageManager.PERMISSION_GRANTED;
                // The MAC hash is used only when system settings can't be written but Wi-Fi state
                // can be read, and only for a MAC string of at least 12 characters.
                if (!hasWriteSettings && hasWifiState) {
                    WifiManager wifi = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo info = wifi.getConnectionInfo();
                    String macAddr = info.getMacAddress();
                    if (macAddr != null && macAddr.length() >= 12) {
                        byte[] macBytes = macAddr.getBytes();
                        byte[] md5hash = md5(macBytes, 0, macBytes.length);
                        settings = ByteUtils.toHex(md5hash);
                    }
                }
                if (settings == null) {
                    settings = UUID.randomUUID().toString();
                    if (hasWriteSettings) {
                        Settings.System.putString(activity.getContentResolver(), "net.brinevio.udid", settings);
                    }
                }
            }
            settingsMap.put("net.brinevio.udid", settings);
            // The install time is recorded here only when the id is first stored and a file time
            // is known.
            if (fileTime > 0L) {
                installTime = fileTime;
                settingsMap.put("installTime", Long.toString(fileTime));
            }

            saveSettings(activity, settingsMap);
            udid = settings;
        }
        deviceId = udid;
        deviceModel = Build.MODEL;
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        // Chinese locales map to zh_Hant for the Hant script or for TW, HK and MO, and to zh_Hans
        // otherwise; other languages keep their plain code.
        if (language.startsWith("zh")) {
            String country = locale.getCountry();
            if (language.endsWith("Hant") || "TW".equals(country) || "HK".equals(country) || "MO".equals(country)) {
                language = "zh_Hant";
            } else {
                language = "zh_Hans";
            }
        }
        Platform.language = language;

        // capability flags derived from the device's features
        int flags = 6434;

        // Bits added to the fixed base: 1024 when the activity judged the device a TV, 16 for a
        // touchscreen, 128 for an accelerometer, and 4 for models whose name starts with R800.
        if (GameActivity.isTv) {
            flags |= 1024;
        }

        if (pm.hasSystemFeature("android.hardware.touchscreen")) {
            flags |= 16;
        }

        if (SDK.sdkInt >= 8) {
            if (pm.hasSystemFeature("android.hardware.sensor.accelerometer")) {
                flags |= 128;
            }
        } else {
            // Below SDK level 8 the sensor service is asked directly; sensor type 1 is
            // Sensor.TYPE_ACCELEROMETER.
            SensorManager sm = (SensorManager)Platform.activity.getSystemService(Context.SENSOR_SERVICE);
            if (sm.getDefaultSensor(1) != null) {
                flags |= 128;
            }
        }
        if (Platform.deviceModel.startsWith("R800")) {
            flags |= 4;
        }
        capabilityFlags = flags;

        updateFlags();

        // Loader.postInit runs only after the device id, language and flags are all set.
        Loader.postInit();
        ImageLoader.nativeInit(Gfx.hasFeature(1));
        imageLoader = new ImageLoader();
    }

    public static void onConfigChanged(Configuration config) {
        Platform.config = config;
        updateFlags();
    }
    /**
     * Rebuilds flagBits from the stored capabilities, extraFlags and the keyboard bit. It calls
     * renderer.detectFeatures only when an earlier value existed and changed, so the first call
     * from init, with flagBits still 0, never reaches the renderer. A null configuration leaves
     * flagBits unchanged.
     */
    public static void updateFlags() {
        Configuration cfg = config;
        if (cfg == null) {
            return;
        }
        // keyboard == 2 is a hardware QWERTY keyboard
        int keyboardFlag = cfg.keyboard == Configuration.KEYBOARD_QWERTY ? 8 : 0;
        int newFlags = capabilityFlags | extraFlags;
        newFlags |= keyboardFlag;
        int oldFlags = flagBits;
        flagBits = newFlags;
        if (oldFlags != 0 && oldFlags != newFlags) {
            renderer.detectFeatures();
        }
    }
    public static boolean hasPermission(String permission) {
        String packageName = activity.getPackageName();
        PackageManager packageManager = activity.getPackageManager();
        return packageManager.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static String getDeviceModel() {
        return deviceModel;
    }

    /**
     * Built once, on the first call, from the build and locale at that time, then cached.
     */
    public static String getUserAgent() {
        if (userAgent == null) {
            Locale locale = Locale.getDefault();
            StringBuilder sb = new StringBuilder();
            sb.append("Mozilla/5.0 (Linux; U");
            sb.append("; Android ").append(Build.VERSION.RELEASE);
            sb.append("; ").append(locale.getLanguage()).append("-").append(locale.getCountry());
            sb.append("; ").append(Build.MODEL).append(" Build/").append(Build.ID);
            sb.append(")");
            userAgent = sb.toString();
        }
        return userAgent;
    }

    public static String getLanguage() {
        return language;
    }

    /**
     * Prefers the stored setting and ignores an unparsable value. If nothing usable is found, it
     * falls back to fileTime and writes that back to the settings file.
     */
    public static long getInstallTime() {
        if (installTime == 0L) {
            String ts = (String)settingsMap.get("installTime");
            if (ts != null) {
                try {
                    installTime = Long.parseLong(ts);
                } catch (Exception ex) {
                }
            }
            if (installTime == 0L) {
                installTime = fileTime;
                settingsMap.put("installTime", Long.toString(fileTime));
                saveSettings(activity, settingsMap);
            }
        }
        return installTime;
    }

    public static String getInstallReferrer() {
        if (installReferrer == null) {
            String referrer = (String)settingsMap.get("installReferrer");
            // An encoded "=" in either case marks the referrer as URL-encoded; if decoding fails,
            // the raw value is kept.
            if (referrer != null && (referrer.contains("%3D") || referrer.contains("%3d"))) {
                try {
                    referrer = URLDecoder.decode(referrer, "UTF-8");
                }
                catch (Exception ex) {
                }
            }
            // A null referrer is not cached, so the next call checks the map again.
            installReferrer = referrer;
        }
        return installReferrer;
    }

    /**
     * flag is a bit index, not a mask: hasFlag(4) tests the value 16 that init sets for a
     * touchscreen.
     */
    public static boolean hasFlag(int flag) {
        return (flagBits & 1 << flag) != 0;
    }

    public static HttpConnection openConnection(String title, String message, String text, int maxLength) {
        return Http.open(title, message, text, maxLength);
    }

    public static void pauseAll() {
    }

    public static void resumeAll() {
    }

    public static void flushBatch() {
        view.flush();
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * These copy helpers are thin wrappers around System.arraycopy, with its bounds and overlap
     * rules.
     */
    public static void copyObjects(Object[] src, int srcPos, Object[] dst, int dstPos, int len) {
        System.arraycopy(src, srcPos, dst, dstPos, len);
    }

    public static void copyBytes(byte[] src, int srcPos, byte[] dst, int dstPos, int len) {
        System.arraycopy(src, srcPos, dst, dstPos, len);
    }

    public static void copyChars(char[] src, int srcPos, char[] dst, int dstPos, int len) {
        System.arraycopy(src, srcPos, dst, dstPos, len);
    }

    public static void copyInts(int[] src, int srcPos, int[] dst, int dstPos, int len) {
        System.arraycopy(src, srcPos, dst, dstPos, len);
    }

    /**
     * Throws NullPointerException on null, unlike equalsSafe and toStringSafe.
     */
    public static int hashOf(Object obj) {
        return obj.hashCode();
    }

    public static int identityHash(Object obj) {
        return System.identityHashCode(obj);
    }

    public static boolean equalsSafe(Object a, Object b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.equals(b);
    }

    public static String toStringSafe(Object obj) {
        return obj == null ? "null" : obj.toString();
    }

    public static String newString(char[] chars, int offset, int count) {
        return new String(chars, offset, count);
    }

    /**
     * Requests a collection, then drains the queue: each enqueued reference's disposer is removed
     * from refMap, run and released. Only references made by registerCleanup enter this queue, so
     * every one of them has a map entry.
     */
    public static void collectReferences() {
        System.gc();
        while (true) {
            Reference ref = refQueue.poll();
            if (ref == null) return;
            Disposer cleanup = (Disposer)refMap.remove(ref);
            cleanup.dispose();
            ref.clear();
        }
    }

    /**
     * The map keeps the PhantomReference itself reachable until it is enqueued. The disposer must
     * not hold obj, or obj never becomes collectable.
     */
    public static void registerCleanup(Object obj, Disposer cleanup) {
        PhantomReference ref = new PhantomReference(obj, refQueue);
        refMap.put(ref, cleanup);
    }

    /**
     * When full, the queue doubles and the swap array is reallocated to match; for example, a
     * ninth task grows both arrays from 8 to 16.
     */
    public static void addTask(ComparableBase task) {
        synchronized (Platform.class) {
            if (taskQueue.length == pendingCount) {
                ComparableBase[] newQueue = new ComparableBase[pendingCount * 2];
                copyObjects(taskQueue, 0, newQueue, 0, pendingCount);
                taskQueue = newQueue;
                taskQueueSwap = new ComparableBase[pendingCount * 2];
            }
            taskQueue[pendingCount++] = task;
        }
    }

    /**
     * Snapshots the queue into the swap array under the lock, clears the queue and resets the
     * count, then runs the tasks outside the lock. Tasks can therefore call addTask; those new
     * tasks wait for the next runTasks call. Each slot is nulled after its task runs so the task
     * isn't kept alive.
     */
    static void runTasks() {
        if (pendingCount == 0) {
            return;
        }
        int count;
        ComparableBase[] currentTasks;
        synchronized (Platform.class) {
            count = pendingCount;
            currentTasks = taskQueueSwap;
            copyObjects(taskQueue, 0, currentTasks, 0, count);
            for (int i = 0; i < count; ++i) {
                taskQueue[i] = null;
            }
            pendingCount = 0;
        }
        for (int i = 0; i < count; ++i) {
            currentTasks[i].run();
            currentTasks[i] = null;
        }
    }

    public static boolean isNetworkConnected() {
        if (connectivity != null) {
            NetworkInfo ni = connectivity.getActiveNetworkInfo();
            if (ni != null) {
                return ni.isConnected();
            }
        }
        return false;
    }

    public static void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(uri);
        activity.startActivity(intent);
    }

    public static net.brinevio.reaper.game.NetTask createTask(net.brinevio.reaper.game.HttpRequest request, net.brinevio.reaper.game.HttpResponse response) {
        return new HttpTask(request, response);
    }

    public static net.brinevio.reaper.game.Notifier getSoundSystem() {
        return XiaomiPaymentManager.getInstance();
    }

    /**
     * Returns null if the platform has no MD5 implementation.
     */
    public static byte[] md5(byte[] data, int offset, int length) {
        if (digest == null) {
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (Exception ex) {
                return null;
            }
        }
        digest.update(data, offset, length);
        return digest.digest();
    }

    /**
     * The buffer is sized from available() and filled by readFully. Any failure, including a
     * missing asset, returns null.
     */
    public static DataReader loadAsset(String path) {
        try {
            InputStream stream = assets.open(path, AssetManager.ACCESS_STREAMING);
            byte[] data = new byte[stream.available()];
            readFully(stream, data, data.length);
            stream.close();
            return Loader.wrap(path, new DataReader(data, 0, data.length));
        } catch (Exception ex) {
            return null;
        }
    }

    static AssetFileDescriptor openAssetFd(String path) {
        try {
            return assets.openFd(path);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads until the requested count is filled or the stream ends, and returns the number of
     * bytes read; if the stream ends early, the rest of the buffer stays zero.
     */
    private static int readFully(InputStream stream, byte[] buffer, int remaining) throws IOException {
        int pos = 0;
        while (remaining > 0) {
            int n = stream.read(buffer, pos, remaining);
            if (n == -1) {
                break;
            }
            remaining -= n;
            pos += n;
        }
        return pos;
    }

    /**
     * Reads the app-private file named by the decimal id, or returns null if it is missing or
     * fails. It records the MD5 so that saving the same bytes again is skipped.
     */
    public static byte[] loadFile(int id) {
        try {
            String name = String.valueOf(id);
            File file = activity.getFileStreamPath(name);
            if (!file.exists()) {
                return null;
            }
            synchronized (fileLock) {
                FileInputStream stream = activity.openFileInput(name);
                byte[] data = new byte[(int)file.length()];
                readFully(stream, data, data.length);
                cacheBytes(id, data, 0, data.length);
                stream.close();
                return data;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Skips the write when the MD5 matches the last known one. Otherwise it writes id.tmp and
     * renames it over the target, deleting the target and retrying if the first rename fails; for
     * example, id 7 is written as "7.tmp" and becomes "7".
     */
    public static void saveFile(int id, byte[] data, int offset, int length) {
        byte[] checksum = (byte[])bytesCache.get(new Integer(id));
        boolean needsUpdate = checksum == null || !ByteUtils.arraysEqual(checksum, md5(data, offset, length));
        if (needsUpdate) {
            cacheBytes(id, data, offset, length);
            String name = String.valueOf(id);
            String tmpName = name + ".tmp";

            if (writeFile(tmpName, data, offset, length)) {
                File target = activity.getFileStreamPath(name);
                File tmpFile = activity.getFileStreamPath(tmpName);
                synchronized (fileLock) {
                    if (!tmpFile.renameTo(target)) {
                        target.delete();
                        tmpFile.renameTo(target);
                    }
                }
            }
        }
    }

    private static boolean writeFile(String path, byte[] data, int offset, int length) {
        FileOutputStream stream = null;
        try {
            // Mode 0 is Context.MODE_PRIVATE, which replaces any existing file.
            stream = activity.openFileOutput(path, 0);
            stream.write(data, offset, length);
            stream.close();
            return true;
        } catch (Exception ex) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
            return false;
        }
    }

    private static void cacheBytes(int id, byte[] data, int offset, int length) {
        byte[] hash = md5(data, offset, length);
        bytesCache.put(new Integer(id), hash);
    }

    /**
     * The format is a big-endian short count followed by that many key and value pairs in modified
     * UTF-8. A missing or truncated file is silently ignored, and any pairs read before the error
     * are kept.
     */
    private static void loadSettings(Context context, HashMap map) {
        FileInputStream stream = null;
        try {
            stream = context.openFileInput("settings");
            DataInputStream dis = new DataInputStream(stream);
            short count = dis.readShort();
            for (int i = 0; i < count; ++i) {
                String key = dis.readUTF();
                String value = dis.readUTF();
                map.put(key, value);
            }
        }
        catch (Exception ex) {
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Writes the same format loadSettings reads, replacing the whole file; errors are swallowed.
     */
    private static void saveSettings(Context context, HashMap map) {
        FileOutputStream stream = null;
        try {
            stream = context.openFileOutput("settings", 0);
            DataOutputStream dos = new DataOutputStream(stream);
            dos.writeShort(map.size());
            for (Iterator it = map.keySet().iterator(); it.hasNext();) {
                String key = (String)it.next();
                String value = (String)map.get(key);
                dos.writeUTF(key);
                dos.writeUTF(value);
            }
            dos.flush();
        } catch (Exception ex) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Type 0 gives a MusicTrack and type 1 a PoolSound; any other type returns null.
     */
    public static Sound createSource(int type, String url) {
        Sound source = null;
        switch (type) {
            case 0:
                source = new MusicTrack(url);
                break;
            case 1:
                source = new PoolSound(url);
                break;
        }
        return source;
    }

    /**
     * Unknown types report 100.
     */
    public static int getVolume(int type) {
        switch (type) {
            case 0:
                return soundVolume;
            case 1:
                return musicVolume;
            default:
                return 100;
        }
    }

    /**
     * Type 0 stores soundVolume and reapplies it to the current MusicTrack, if there is one. Type
     * 1 stores musicVolume and tells PoolSound to update. Other types are ignored.
     */
    public static void setVolume(int type, int value) {
        switch (type) {
            case 0:
                soundVolume = value;
                if (MusicTrack.current != null) {
                    MusicTrack.current.applyVolume();
                }
                break;
            case 1:
                musicVolume = value;
                PoolSound.updateVolume();
                break;
        }
    }

    public static int getMaxTextureSize() {
        return 65536;
    }

    public static int getScreenWidth() {
        return GameView.screenWidth;
    }

    public static int getScreenHeight() {
        return GameView.screenHeight;
    }

    public static int getScreenScale() {
        return GameView.screenScale;
    }

    /**
     * The asset is decoded first; an Image is created and uploaded only if that succeeds,
     * otherwise null is returned.
     */
    public static Image loadImage(String path) {
        Image result = null;
        if (imageLoader.loadAsset(path)) {
            result = new Image();
            imageLoader.uploadTexture(result);
        }
        return result;
    }

    /**
     * The same decode-then-upload steps as loadImage, from a byte range instead of an asset path.
     */
    public static Image decodeImage(byte[] data, int offset, int length) {
        Image result = null;
        if (imageLoader.loadBytes(data, offset, length)) {
            result = new Image();
            imageLoader.uploadTexture(result);
        }
        return result;
    }

    /**
     * Logs at info level under a fixed tag.
     */
    public static void logInfo(String message) {
        Log.i("Kestrel", message);
    }
}
