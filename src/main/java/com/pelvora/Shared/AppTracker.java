/*
 * Reports installs and upgrades to a remote store and shows ad and new-version dialogs supplied by
 * it. sharedInstance returns one process-wide instance and replaces the stored Context on every
 * call, so preferences and dialogs use the most recently passed Context. updateSales starts up to
 * three AsyncHttpRequests with this object as their handler. onAsyncRequestCompleted tells the
 * responses apart by comparing the request with the three fields, then either records the reported
 * version or parses a JSON list and shows at most one dialog. Shown ads and version notices are
 * remembered as booleans in the private "prefs" file, so each is offered only until marked.
 */
package com.pelvora.Shared;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AppTracker implements AsyncHttpResponseHandler {
    /**
     * Shared by all callers and overwritten on each sharedInstance call; the dialog listeners read
     * it when clicked, not when created.
     */
    static Context context = null;
    static AppTracker _appTracker = null;
    /**
     * These fields are compared by identity to route each response; each is replaced whenever a
     * new request of its kind starts.
     */
    AsyncHttpRequest salesUpdater = null;
    AsyncHttpRequest adUpdater = null;
    AsyncHttpRequest versionUpdater = null;
    /**
     * Set before any work, so updateSales runs only once per instance, and a failure inside its
     * try is not retried while the singleton lives.
     */
    boolean hasUpdatedSales = false;
    
    public static AppTracker sharedInstance(Context c) {
        context = c;
        if (_appTracker == null)
            _appTracker = new AppTracker();
        return _appTracker;
    }

    public void updateSales() {
        if (!hasUpdatedSales) {
            hasUpdatedSales = true;
            
            try {
                PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                
                // -1 means no version has ever been recorded, so the first run sends type=1. A
                // later run whose versionCode differs from the stored one sends type=2, and equal
                // codes send nothing.
                int lastVersion = prefs.getInt("lastReportedVersion", -1);
                int thisVersion = pkg.versionCode;
                
                if ( lastVersion == -1) {
                    // Each value is URL-encoded as UTF-8, so spaces or symbols in the label or
                    // model stay inside their query parameter.
                    URL postData = new URL("http://store.example/sale?type=1" +
                            "&bundle=" + URLEncoder.encode(pkg.applicationInfo.packageName, "UTF-8") +
                            "&name=" + URLEncoder.encode(pkg.applicationInfo.loadLabel(context.getPackageManager()).toString(), "UTF-8") +
                            "&version=" + URLEncoder.encode(pkg.versionName, "UTF-8") +
                            "&osType=Android" +
                            "&osVersion=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8") +
                            "&deviceName=" + URLEncoder.encode(Build.MODEL, "UTF-8"));
                    salesUpdater = new AsyncHttpRequest();
                    salesUpdater.setOnResponseHandler(this);
                    salesUpdater.execute(postData);
                } else if (lastVersion != thisVersion) {
                    URL postData = new URL("http://store.example/sale?type=2" +
                            "&bundle=" + URLEncoder.encode(pkg.applicationInfo.packageName, "UTF-8") +
                            "&name=" + URLEncoder.encode(pkg.applicationInfo.loadLabel(context.getPackageManager()).toString(), "UTF-8") +
                            "&version=" + URLEncoder.encode(pkg.versionName, "UTF-8") +
                            "&osType=Android" +
                            "&osVersion=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8") +
                            "&deviceName=" + URLEncoder.encode(Build.MODEL, "UTF-8"));
                    salesUpdater = new AsyncHttpRequest();
                    salesUpdater.setOnResponseHandler(this);
                    salesUpdater.execute(postData);
                }
                
                // ask for version and ad data
                URL postData = new URL("http://store.example/versions.json");
                versionUpdater = new AsyncHttpRequest();
                versionUpdater.setOnResponseHandler(this);
                versionUpdater.execute(postData);
                
                postData = new URL("http://store.example/ads.json");
                adUpdater = new AsyncHttpRequest();
                adUpdater.setOnResponseHandler(this);
                adUpdater.execute(postData);
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public void onAsyncRequestCompleted(AsyncHttpRequest req, String response) {
        try {
            
            if (req == salesUpdater) {
                // the version counts as reported once the store has answered
                if (response != null) {
                    SharedPreferences.Editor edit = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
                    edit.putInt("lastReportedVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
                    edit.apply();
                }
            } else if (req == adUpdater) {
                // parse the ad list
                JSONArray ads = (JSONArray)(new JSONTokener(response)).nextValue();
                SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                String packageName = context.getApplicationInfo().packageName;
                String osType = "Android";
                
                
                // An ad qualifies only when its osTypes contains "Android" in any case and its
                // runOn contains this package name exactly. The first qualifying ad not yet marked
                // is shown and the method returns, so one response shows at most one ad.
                for (int i = 0; i < ads.length(); i++) {
                    JSONObject ad = ads.getJSONObject(i);
                    
                    boolean forUs = false;
                    JSONArray osTypes = ad.getJSONArray("osTypes");
                    for (int x = 0; x < osTypes.length(); x++) {
                        if (osType.equalsIgnoreCase(osTypes.getString(x)))
                            forUs = true;
                    }
                    if (forUs) {
                        forUs = false;
                        JSONArray runOn = ad.getJSONArray("runOn");
                        for (int x = 0; x < runOn.length(); x++) {
                            if (packageName.equals(runOn.getString(x)))
                                forUs = true;
                        }
                        if (forUs) {
                            String id = "ad_"+ad.getString("id");
                            // The key is "ad_" plus the ad's id, e.g. id 7 gives "ad_7"; only the
                            // ad dialog's buttons set it.
                            if (prefs.getBoolean(id, false) == false) {
                                String title = ad.getString("title");
                                String message = ad.getString("message");
                                String url = ad.getString("url");
                                
                                // show the alert
                                runAd(id, title, message, url);
                                
                                // cancel any further ad processing...
                                return;
                            }
                        }
                    }
                }
            } else if (req == versionUpdater) {
                JSONArray versions = (JSONArray)(new JSONTokener(response)).nextValue();
                SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                String packageName = context.getApplicationInfo().packageName;
                
                // Used when the package lookup fails; the comparison below then treats the
                // installed version as 1.0.0.
                String versionName = "1.0.0";
                try {
                    versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                for (int i = 0; i < versions.length(); i++) {
                    JSONObject version = versions.getJSONObject(i);
                    String targetBundle = version.getString("bundle");
                    
                    if (packageName.equals(targetBundle)) {
                        String vId = "versionNotify_"+version.getString("version");
                        // The key is built from the target version string, so a notice for a given
                        // version is offered once even if several list entries name it.
                        if (prefs.getBoolean(vId, false) == false) {
                            // compare dotted version numbers part by part
                            String[] ourVersion = versionName.split("\\.");
                            String[] targetVersion = version.getString("version").split("\\.");
                            
                            boolean forUs = false;
                            // Parts are compared as numbers, and missing parts count as 0. Ours
                            // "1.2" against target "1.10": 1 = 1, then 2 < 10, so the notice is
                            // shown. Ours "1.2" against "1.2.0" never differs, so forUs stays
                            // false.
                            for (int x = 0; x < Math.max(ourVersion.length, targetVersion.length); x++) {
                                int ourV = 0;
                                int targetV = 0;
                                
                                // A non-numeric part leaves its value 0. If our part fails to
                                // parse, the target part at that index is not parsed either, and
                                // both stay 0.
                                try {
                                    if (x < ourVersion.length)
                                        ourV = Integer.parseInt(ourVersion[x]);
                                    if (x < targetVersion.length)
                                        targetV = Integer.parseInt(targetVersion[x]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                
                                if (ourV > targetV) {
                                    forUs = false;
                                    break;
                                } else if (ourV < targetV) {
                                    forUs = true;
                                    break;
                                }
                            }
                            if (forUs) {
                                String title = "New Version: " + version.getString("version");
                                String message = version.getString("message");
                                String url = version.getString("url");
                                runVersion(vId, title, message, url);
                                // Stops at the first newer version, so one response shows at most
                                // one notice.
                                return;
                            }
                        }
                    }
                }
            }
            
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * In the ad dialog, "Don't show again" and "Show me" both store the key, while "Later" stores
     * nothing. A postponed ad is therefore offered again the next time the list is fetched.
     */
    void runAd(final String id, String title, String message, final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        
        builder.setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // remember that this ad has been shown
                SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(id, true);
                editor.apply();
            }
        });
        
        builder.setNeutralButton("Later", null);
        
        builder.setPositiveButton("Show me", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // remember that this ad has been shown
                SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(id, true);
                editor.apply();
                
                // take us to the page!
                openPage(url);
            }
        });
        
        builder.show();
    }
    
    void runVersion(final String id, String title, String message, final String url) {
        // remember that this version notice has been shown
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(id, true);
        editor.apply();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        
        builder.setNegativeButton("Dismiss", null);
        
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // take us to the page!
                openPage(url);
            }
        });
        
        builder.show();
    }
    
    // Web pages only: the store's lists come over plain http
    void openPage(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // getScheme returns null for a URL without a scheme, and equalsIgnoreCase(null) is false,
        // so such links are ignored.
        String scheme = i.getData().getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
            context.startActivity(i);
    }
}
