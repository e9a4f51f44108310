/*
 * Looks for signs that the device is rooted and reports four booleans to a callback. runChecks
 * tries the groups in a fixed order and skips each later group once one fires, leaving those
 * false: installed root-related packages, superuser APKs in /system/app, binary, mount and "which
 * su" probes, then hooking frames in the current call stack. startCheck runs the checks through
 * RootCheckTask, either inline or on a new single-thread executor that replaces the previous one.
 * The callback is held weakly, so if it has been collected the result is dropped. With debug
 * logging on, each probe logs "group@subIndex@0|1".
 */
package app.safetynet;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RootDetector {

    /**
     * Used only to get the PackageManager for the package check.
     */
    private final Context context;
    private boolean asyncMode = false;
    private boolean debugLogging = false;
    private WeakReference<RootCheckCallback> callbackRef;
    /**
     * A new executor is created on each async startCheck; releaseResources shuts down the previous
     * one.
     */
    private ExecutorService executor;
    private static final String[] suApkNames = { "Superuser.apk", "myhappy.apk" };
    /**
     * Each prefix ends in a slash, so prefix plus binary name forms a full path such as
     * "/system/xbin/su".
     */
    private static final String[] suPaths = { "/data/local/",
                    "/data/local/bin/",
                    "/data/local/xbin/",
                    "/sbin/",
                    "/su/bin/",
                    "/system/",
                    "/system/bin/",
                    "/system/bin/.ext/",
                    "/system/bin/failsafe/",
                    "/system/sd/xbin/",
                    "/system/usr/we-need-root/",
                    "/system/xbin/",
                    "/cache/",
                    "/data/",
                    "/dev/" };
    
    /**
     * A mount is a signal when its mount point matches one of these case-insensitively and its
     * options include rw.
     */
    private final static String[] mountPaths = { "/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", "/sbin", "/etc" };

            //indexes
    private final static int ROOT_PACKAGE_INDEX = 1001;
    /**
     * Group codes logged as the first field by logResult.
     */
    private final static int APK_INDEX = 1002;
    private final static int SUBIN_TEST_INDEX = 1003;
    private final static int RW_MOUNT_TEST_INDEX = 1005;
    private final static int SH_TEST_INDEX = 1006;
    private final static int HOOK_TEST_INDEX = 1007;

    
    
    /**
     * These three public lists are merged into knownRootPackages when the class loads.
     */
    public static final String[] suPackages = { "com.noshufou.android.su",
                    "com.noshufou.android.su.elite",
                    "eu.chainfire.supersu",
                    "com.koushikdutta.superuser",
                    "com.thirdparty.superuser",
                    "com.yellowes.su",
                    "com.topjohnwu.magisk" };

    public static final String[] rootManagerPackages = { "com.koushikdutta.rommanager",
                    "com.koushikdutta.rommanager.license",
                    "com.dimonvideo.luckypatcher",
                    "com.chelpus.lackypatch",
                    "com.ramdroid.appquarantine",
                    "com.ramdroid.appquarantinepro",
                    "com.android.vending.billing.InAppBillingService.COIN",
                    "com.chelpus.luckypatcher" };

    public static final String[] rootHiderPackages = { "com.devadvance.rootcloak",
                    "com.devadvance.rootcloakplus",
                    "de.robv.android.xposed.installer",
                    "com.saurik.substrate",
                    "com.zachspong.temprootremovejb",
                    "com.amphoras.hidemyroot",
                    "com.amphoras.hidemyrootadfree",
                    "com.formyhm.hiderootPremium",
                    "com.formyhm.hideroot" };

    /**
     * A HashSet, so duplicate names collapse and iteration order is unspecified; a subIndex in the
     * package logs therefore does not map to a fixed position in the source arrays.
     */
    private static Set<String> knownRootPackages = new HashSet<String>();
    

    /**
     * Interface for Root Detection callback
     */
    
    public interface RootCheckCallback {
        
        /**
         * The four entries are, in order: root packages, superuser APK, binary/mount/which probes,
         * and hook frames.
         */
        void onResult(Boolean[] result);
    }
    
    
    static {
        
        knownRootPackages.addAll(Arrays.asList(suPackages));
        knownRootPackages.addAll(Arrays.asList(rootManagerPackages));
        knownRootPackages.addAll(Arrays.asList(rootHiderPackages));
        
    }
    
    
    /**
     * Create Root Detector
     */
    
    public RootDetector(Context context, boolean async, RootCheckCallback callback) {
        
        this.context = context;
        // A null callback is accepted; the reference then yields null and RootCheckTask skips the
        // call.
        this.callbackRef = new WeakReference<RootCheckCallback>(callback);
        this.asyncMode = async;
    }
    
    
    private void logResult(int index, int subIndex, boolean result) {

        if (debugLogging) {
            // Example: group 1003, subIndex 4 and a hit log "1003@4@1".
            Log.i("RootDetect", index + "@" + subIndex + "@" + (result?1:0));
        }
    }
    
    
    /**
     * Stops at the first existing file; subIndex is the prefix's position in suPaths. Because
     * calls for different binaries share group 1003, each call's log numbering restarts at 0.
     */
    private boolean checkBinaryInPaths(String binaryName) {
        
        int subIndex = 0;
        for (String path : suPaths) {
            File f = new File(path + binaryName);
            boolean result = f.exists();
            if (result) {
                logResult(SUBIN_TEST_INDEX, subIndex, true);
                return true;
            }
            else {
                logResult(SUBIN_TEST_INDEX, subIndex, false);
            }
            subIndex++;
        }

        return false;
    }

    
    /**
     * Mount output lines are split on single spaces; field 1 is taken as the mount point and field
     * 3 as the options. Example: "dev /system ext4 rw,relatime" sets found. The loop keeps going
     * after a hit, so subIndex counts every line-and-path pair.
     */
    private boolean checkRwSystemMounts() {

        int subIndex = 0;
        
        String[] lines = readMountLines();
        
        if (null == lines) {
            return false;
        }

        boolean found = false;
        for (String line : lines) {

            String[] args = line.split(" ");
            // Lines with fewer than four space-separated fields are logged and skipped.
            if (args.length < 4) {
                String errMsg = "Error formatting mount line: " + line;
                Log.e("checkForRWPaths", errMsg);
                continue;
            }

            String mountPoint = args[1];
            String mountOptions = args[3];

            for (String pathToCheck : mountPaths) {

                boolean rwMount = false;
                if (mountPoint.equalsIgnoreCase(pathToCheck)) {

                    for (String option : mountOptions.split(",")) {

                        if (option.equalsIgnoreCase("rw")) {
                            rwMount = true;
                            found = true;
                            break;
                        }
                    }
                }
                logResult(RW_MOUNT_TEST_INDEX, subIndex, rwMount);
                subIndex++;
            }

        }
        return found;
    }
    

    /**
     * getPackageInfo throws NameNotFoundException for an absent package. Each known name is
     * checked without stopping early, so every probe gets logged.
     */
    private boolean checkRootPackages() {
        
        PackageManager pm = this.context.getPackageManager();
        
        int subIndex = 0;
        boolean isFound = false;
        for (String packageName : knownRootPackages) {
            
            boolean packageFound = true;
            try {
                pm.getPackageInfo(packageName, 0);
            }
            catch (PackageManager.NameNotFoundException e) {
                packageFound = false;
            }
            if (packageFound) {
                logResult(ROOT_PACKAGE_INDEX, subIndex, true);
                isFound = true;
            }
            else {
                logResult(ROOT_PACKAGE_INDEX, subIndex, false);
            }
            subIndex++;
        }
        
        
        return isFound;
    }
    
    
    private boolean checkSuperuserApk() {
        
        // Any exception from the file probes makes this return false rather than propagate.
        try {
            int subIndex = 0;
            for (String fileName : suApkNames) {
                String filePath = "/system/app/" + fileName;
                File f = new File(filePath);
                boolean result = f.exists();
                if (result) {
                    logResult(APK_INDEX, subIndex, true);
                    return  true;
                }
                logResult(APK_INDEX, subIndex, false);
                subIndex++;
            }
            return false;
            
        }
        catch (Exception e) {
            return false;
        }
        
    }
    
    
    private boolean checkSuBinary() {
        
        Process process = null;
        try {
            
            // Any output line from "which su" counts as a hit. A failed exec lands in the
            // Throwable catch and yields false, and the process is destroyed in every case.
            process = Runtime.getRuntime().exec(new String[] { "which", "su" });
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (null!=in.readLine()) {
                logResult(SH_TEST_INDEX, 0, true);
                return true;
            }
            else {
                logResult(SH_TEST_INDEX, 0, false);
            }
            return false;
            
        }
        catch (Throwable e) {
            return false;
        }
        finally {
            if (null != process) {
                process.destroy();
            }
        }
    }
 
    
    private boolean checkRootSignals() {

        // The ||s short-circuit, so later probes are skipped after a hit, and the single result
        // does not record which probe fired.
        return checkBinaryInPaths("su") ||
               checkBinaryInPaths("magisk") ||
               checkRwSystemMounts() ||
               checkSuBinary();
    }
    
    
    private boolean checkXposedHooks() {
        
        int subIndex = 1;
        try {
            // The exception is thrown and caught only to obtain the current call stack; its
            // message is never read.
            throw new Exception("rfsrai");
        }
        catch (Exception w) {
            
            StackTraceElement[] stackTrace = w.getStackTrace();
            for(StackTraceElement elem : stackTrace){
                
                String methodName = elem.getMethodName();
                String className = elem.getClassName();
                // A frame from any of the listed hooking classes or methods counts as a hit and
                // stops the scan.
                if ((className!=null) && (className.contains("com.saurik.substrate.MS$2")) && (methodName.contains("invoked"))) {
                    logResult(HOOK_TEST_INDEX, subIndex, true);
                    return true;
                }
                if ((className!=null) && (className.contains("de.robv.android.xposed.XposedBridge")) && (methodName.contains("main"))) {
                    logResult(HOOK_TEST_INDEX, subIndex, true);
                    return true;
                }
                if ((className!=null) && (className.contains("de.robv.android.xposed.XposedBridge")) && (methodName.contains("handleHookedMethod"))) {
                    logResult(HOOK_TEST_INDEX, subIndex, true);
                    return true;
                }
                if ((className!=null) && (className.contains("com.topjohnwu.magisk"))) {
                    logResult(HOOK_TEST_INDEX, subIndex, true);
                    return true;
                }

            }
            
            return false;
        }
    }


    private String[] readMountLines() {

        Process process;
        InputStream inputStream;
        try {
            process = Runtime.getRuntime().exec("mount");
            inputStream = process.getInputStream();
            if ( null == inputStream ) {
                return null;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        
        // The \A delimiter makes the Scanner return the whole stream as one token, which is then
        // split into lines. Empty output throws NoSuchElementException, which returns null, and
        // checkRwSystemMounts turns that into false.
        try ( Scanner s = new Scanner( inputStream ).useDelimiter( "\\A" ) ) {
            return s.next().split( "\n" );
        }
        catch ( NoSuchElementException e ) {
            e.printStackTrace();
            return null;
        }
        finally {
            process.destroy();
        }
    }    
    
    
    
    /**
     * Runs the checks and invokes the callback on the thread that runs it: the caller's, or the
     * executor's in asyncMode.
     */
    class RootCheckTask implements Runnable {

        /**
         * Receives the detector's own weak reference, so the task does not keep the callback alive
         * either.
         */
        private WeakReference<RootCheckCallback> callbackRef;
        
        
        RootCheckTask(WeakReference<RootCheckCallback> cb) {
            this.callbackRef = cb;
        }
        
        
        @Override
        public void run() {
            
            Boolean[] result = runChecks();
            // If the callback has been collected, the result is computed and then discarded.
            RootCheckCallback callback = null != callbackRef ? callbackRef.get() : null;
            if (null != callback) {
                callback.onResult(result);
            }
        }
        
    }


    /**
     * Without asyncMode the callback fires before this method returns; with it, later on a worker
     * thread.
     */
    public void startCheck()
    {
        if ( !asyncMode ) {

            new RootCheckTask(callbackRef).run();
        }
        else {
            
            // shutdown does not interrupt a task that is already running, so an earlier async
            // check can still deliver its result after a new one starts.
            releaseResources();
            executor = Executors.newSingleThreadExecutor();
            executor.submit(new RootCheckTask(callbackRef));
        }
    }


    public void setSilent(boolean silent) {
        
    }


    public void setDebugLogging(boolean enableRootLogging) {
        // Turns on both per-probe logResult lines and the start and end markers in runChecks.
        this.debugLogging = enableRootLogging;
        
    }

    
    /**
     * Public, so it can also be called directly for a synchronous result without any callback.
     * Example: with no packages and no APK but an existing /system/xbin/su, the result is [false,
     * false, true, false] and the hook check is never run.
     */
    public Boolean[] runChecks() {
        
        boolean rootPackages = false;
        boolean apkResult = false;
        boolean suBinaryResult = false;
        boolean hookResult = false;

        if (debugLogging) {
            Log.d("RootDetect", "-------------------------ROOT CHECK START---------------------");
        }
        
        {
            rootPackages = checkRootPackages();
            if (! rootPackages) {
                apkResult = checkSuperuserApk();
            }
            if (! rootPackages && !apkResult) {
                suBinaryResult = checkRootSignals();
            }
            if (! rootPackages && !apkResult && !suBinaryResult) {
                hookResult = checkXposedHooks();
            }
        }
        
        Boolean[] result = new Boolean[4];
        result[0] = Boolean.valueOf(rootPackages);
        result[1] = Boolean.valueOf(apkResult);
        result[2] = Boolean.valueOf(suBinaryResult);
        result[3] = Boolean.valueOf(hookResult);
        
        if (debugLogging) {
            Log.d("RootDetect", "-------------------------ROOT CHECK END-----------------------");
        }
        
        return result;
    }

    
    /**
     * Does not wait for the running task. The last executor stays alive until startCheck runs
     * again or this method is called.
     */
    void releaseResources()
    {
        try {
            SafetyNetLog.logDebug("RootDetect", "releaseResources()");

            if ( null != executor && !executor.isShutdown() ) {
                executor.shutdown();
            }
        }
        catch ( Exception e ) {
            SafetyNetLog.logError("RootDetect", e);
        }
    }
}
