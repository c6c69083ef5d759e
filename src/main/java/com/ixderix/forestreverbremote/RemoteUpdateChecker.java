/*
 * Checks a JSON release feed at most once a day unless the user asks, on a single background
 * thread, and never installs anything. check() records the attempt time and hands the fetch to the
 * worker. The download is bounded in size and time and validated by parsing, then its body, or
 * null on failure, is posted to the main looper. onFeedFetched caches a valid body in preferences,
 * re-derives the offered release through restore(), sets a status message and runs the changed
 * callback. The checking flag prevents overlapping fetches, and close() stops further work.
 */
package com.ixderix.forestreverbremote;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update checker that validates the complete feed response before offering a release.
 * Nothing is installed automatically.
 */
final class RemoteUpdateChecker {
    static final String FEED = "https://www.vendor.example/updates/reverb-remote.json";
    static final String DOWNLOAD = "https://www.vendor.example/reverb-remote-android.html";
    static final String PACKAGE = "com.ixderix.forestreverbremote";
    /**
     * One day in milliseconds: 86,400,000.
     */
    static final long DAY = 24L * 60L * 60L * 1000L;

    public static final class Release {
        final int code; final String version;
        public Release(int code,String version){this.code=code;this.version=version;}
    }

    private final SharedPreferences prefs; private final Runnable changed;
    private final Handler main=new Handler(Looper.getMainLooper());
    private final ExecutorService worker=Executors.newSingleThreadExecutor();
    /**
     * available is derived from the cached feed by restore(); status is the text shown after the
     * latest action.
     */
    private boolean checking, closed; Release available; String status="Updates are checked when the app is active.";

    public RemoteUpdateChecker(SharedPreferences p, Runnable changed){prefs=p;this.changed=changed;restore();}
    public boolean enabled(){return prefs.getBoolean("updates.enabled", true);}
    /**
     * restore() runs first so that disabling clears any offered release at once; enabling starts a
     * check that the daily limit may still skip.
     */
    public void setEnabled(boolean value){prefs.edit().putBoolean("updates.enabled", value).apply();restore();changed.run();
        if(value)check(false);}
    public void preview(){}
    public void check(boolean userRequested){
        if(closed||checking||!enabled())return;long now=System.currentTimeMillis(),last=prefs.getLong("updates.lastAttempt",0);
        // now >= last lets a clock set backwards still check: if last lies in the future, the
        // one-day wait is ignored.
        if(!userRequested&&now>=last&&now-last<DAY)return;
        // The attempt time is saved before fetching, so a failed fetch still counts toward the
        // daily limit.
        prefs.edit().putLong("updates.lastAttempt",now).apply();checking=true;worker.execute(new TargetActionRunnable(this,1));
    }
    /**
     * parse() rejects a code equal to the skipped one, so only a later versionCode is offered
     * again.
     */
    public void skip(){ if(available==null)return; String v=available.version; prefs.edit().putInt("updates.skipped", available.code).apply();
        available=null;status="Version "+v+" skipped. The next update will be shown.";changed.run();}
    /**
     * shutdownNow interrupts the worker, and onFeedFetched ignores results that arrive after
     * closing.
     */
    public void close(){closed=true;worker.shutdownNow();}

    /**
     * An empty or invalid cache makes parse throw, which leaves available null.
     */
    private void restore(){available=null;if(enabled()){try{available=parse(prefs.getString("updates.cached",""),BuildConfig.VERSION_CODE,
        Build.VERSION.SDK_INT,prefs.getInt("updates.skipped",0));}catch(Exception ignored){}}}
    private void download(){
        String body=null;HttpsURLConnection c=null;try{c=(HttpsURLConnection)new URL(System.getProperty("forest.update.feed",FEED)).openConnection();
            // Redirects are not followed, so any 3xx response fails the status check below.
            c.setConnectTimeout(7000);c.setReadTimeout(7000);c.setInstanceFollowRedirects(false);c.setUseCaches(false);
            if(c.getResponseCode()!=HttpsURLConnection.HTTP_OK)throw new IOException("Unavailable");
            try(InputStream in=c.getInputStream();ByteArrayOutputStream out=new ByteArrayOutputStream()){
                byte[]buffer=new byte[4096];int count;long deadline=System.nanoTime()+10_000_000_000L;
                // Reading stops past 64 KiB or 10 seconds in total, on top of the 7-second timeout
                // per read.
                while((count=in.read(buffer))!=-1){if(out.size()+count>64*1024||System.nanoTime()>deadline)throw new IOException("Response limit");out.write(buffer,0,count);}
                body=new String(out.toByteArray(),StandardCharsets.UTF_8);
            }
            // The result is discarded; parsing here only rejects a malformed body before it is
            // cached.
            parse(body,BuildConfig.VERSION_CODE,Build.VERSION.SDK_INT,0);
        }catch(Exception failed){body=null;}finally{if(c!=null)c.disconnect();}
        main.post(new TargetArgActionRunnable(this,body,1));
    }
    public static void fetchFeed(RemoteUpdateChecker checker){checker.download();}
    /**
     * A null result keeps the previous cache, so the last known release can still be offered.
     */
    public static void onFeedFetched(RemoteUpdateChecker checker,String result){checker.checking=false;if(checker.closed)return;if(result!=null)checker.prefs.edit().putString("updates.cached",result).apply();
            checker.restore();checker.status=result==null?"Update check unavailable. Remote control still works offline.":
                (checker.available==null?"No newer compatible version is available.":"Version "+checker.available.version+" is available.");
            checker.changed.run();}
    /**
     * The schema must be 1 and the android key must exist; an explicit null there means no
     * release. Names allow 1–4 numeric parts of up to 6 digits, e.g. "2.10.3". With installed 12,
     * code 14, skipped 0, api 30 and minSdk 26, a Release is returned; with skipped 14, null is
     * returned.
     */
    public static Release parse(String json,int installed,int api,int skipped)throws JSONException{
        JSONObject root=new JSONObject(json);if(root.getInt("schema")!=1||!root.has("android"))throw new IllegalArgumentException("Unsupported feed");
        if(root.isNull("android"))return null;JSONObject android=root.getJSONObject("android");
        int code=android.getInt("versionCode"),min=android.getInt("minSdk");String name=android.getString("versionName");
        if(!PACKAGE.equals(android.getString("package"))||code<=0||min<1||!name.matches("[0-9]{1,6}(\\.[0-9]{1,6}){0,3}"))
            throw new IllegalArgumentException("Invalid release");
        return code>installed&&code!=skipped&&api>=min?new Release(code,name):null;
    }
}
