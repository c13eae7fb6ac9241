/*
 * Checks a remote endpoint for a newer build, asks the user to update, downloads the package with
 * DownloadManager and hands it to the system installer. check runs fetch on a background thread
 * and posts showDialog to the UI thread. The update button calls startDownload, whose completion
 * receiver calls install. The static dlId and receiver are shared across calls so that only the
 * latest download triggers installation. install checks the package name and signatures with
 * matchesSelf before launching, and a failed download or install falls back to opening a browser.
 */
package com.az.island;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * 在线更新：启动时查云端，有新版弹框下载安装。
 * 响应格式：{ "update": { "versionCode":int, "versionName":str, "notes":str, "url":str(可是相对路径), "mode":str("hard" 时不可取消) } }
 */
public final class Updater {
    private static final String TAG = "AzIslandUpdater";
    public static final String BASE = System.getProperty("az.update.base", "https://updates.example");
    /**
     * Id of the latest enqueued download, -1 until one starts; completion broadcasts with any
     * other id are ignored.
     */
    private static long dlId = -1;
    /**
     * Kept so that a later download can unregister it before a new one is registered.
     */
    private static BroadcastReceiver receiver;

    private Updater() {}

    /** 入口：后台拉更新，若有新版则在主线程弹框。act 必须能托管 AlertDialog。 */
    public static void check(final Activity act) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    int vc = localVc(act);
                    JSONObject up = fetch(vc);
                    if (up == null) return;
                    // The dialog must be shown on the UI thread; errors from the network, parsing
                    // or the dialog are swallowed, so a failed check is silent.
                    act.runOnUiThread(new Runnable() {
                        @Override public void run() { try { showDialog(act, up); } catch (Throwable t) {} }
                    });
                } catch (Throwable ignore) {}
            }
        }, "az-update").start();
    }

    private static int localVc(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // On API 28+ the long version code is narrowed to int; on failure 0 is returned, so
            // any positive remote versionCode counts as newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return (int) pi.getLongVersionCode();
            return pi.versionCode;
        } catch (Throwable t) { return 0; }
    }

    /** 拉取更新信息：服务端有比本地高的新版时返回 update 内容；否则 null。 */
    private static JSONObject fetch(int localVc) throws Exception {
        URL u = new URL(BASE + "/v1/check?vc=" + localVc);
        HttpURLConnection con = (HttpURLConnection) u.openConnection();
        con.setConnectTimeout(6000); con.setReadTimeout(6000);
        con.setRequestProperty("User-Agent", "AzIsland/" + localVc);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = con.getInputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            in.close();
        } finally {
            // 超时、非 200 时也断开连接，释放流与连接
            con.disconnect();
        }
        JSONObject root = new JSONObject(bo.toString("UTF-8"));
        JSONObject upd = root.optJSONObject("update");
        if (upd == null) return null;
        // A missing versionCode defaults to 0 and is rejected; only a strictly higher code, such
        // as remote 12 against local 11, returns the object.
        int remote = upd.optInt("versionCode", 0);
        if (remote <= localVc) return null;
        return upd;
    }

    private static void showDialog(final Activity act, final JSONObject up) {
        if (act.isFinishing()) return;
        String name = up.optString("versionName", "");
        String notes = up.optString("notes", "");
        final String urlStr = abs(up.optString("url", ""));
        // mode defaults to hard, so a response without mode produces a dialog that cannot be
        // dismissed.
        boolean hard = "hard".equalsIgnoreCase(up.optString("mode", "hard"));

        AlertDialog.Builder b = new AlertDialog.Builder(act);
        b.setTitle("发现新版本 " + name);
        b.setMessage(notes.isEmpty() ? "请更新到最新版本后继续使用。" : notes);
        b.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) { startDownload(act, urlStr); }
        });
        // hard：不允许取消
        if (!hard) b.setNegativeButton("稍后", null);
        AlertDialog dlg = b.create();
        dlg.setCancelable(!hard);
        dlg.setCanceledOnTouchOutside(!hard);
        dlg.show();
    }

    /**
     * Absolute http(s) URLs pass through unchanged; relative paths are joined to BASE with one
     * slash, so "dl/a.apk" becomes BASE + "/dl/a.apk".
     */
    private static String abs(String u) {
        if (u == null || u.isEmpty() || u.startsWith("http://") || u.startsWith("https://")) return u;
        return BASE + (u.startsWith("/") ? u : "/" + u);
    }

    private static void startDownload(final Activity act, String urlStr) {
        try {
            DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri src = Uri.parse(urlStr);
            DownloadManager.Request req = new DownloadManager.Request(src);
            req.setTitle("Az Island 更新");
            req.setMimeType("application/vnd.android.package-archive");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // 下载到应用私有外部目录，安装时经 UpdateProvider 提供
            File dest = UpdateProvider.fileIn(act);            if (dest.exists()) dest.delete();
            // The old file is deleted first, and the download targets the same update/azisland.apk
            // path that UpdateProvider serves.
            req.setDestinationInExternalFilesDir(act, "update", UpdateProvider.NAME);
            dlId = dm.enqueue(req);

            // receiver 完成后启安装
            if (receiver != null) { try { act.unregisterReceiver(receiver); } catch (Throwable t) {} }
            // Any previous receiver was unregistered above; this one ignores completions whose id
            // differs from dlId, and unregisters itself on its own completion.
            receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (id != dlId) return;
                    // 本次下载已完成：注销自己，不再持有 activity
                    try { act.unregisterReceiver(this); } catch (Throwable t) {}
                    receiver = null;
                    install(act);
                }
            };
            IntentFilter f = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // On API 33+ the receiver is registered with RECEIVER_EXPORTED; older versions pass no
            // flags.
            act.registerReceiver(receiver, f, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Context.RECEIVER_EXPORTED : 0);
            Toast.makeText(act, "正在下载更新…", Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            // 兜底：下载失败时用浏览器打开
            openInBrowser(act, urlStr);
        }
    }

    private static void install(final Activity act) {
        try {
            // 更新包须与当前应用同包名、同签名
            File apk = UpdateProvider.fileIn(act);
            // A package that fails the name or signature check is deleted, so the provider has no
            // file to serve.
            if (!matchesSelf(act, apk)) {
                if (apk.exists()) apk.delete();
                Toast.makeText(act, "更新包校验失败", Toast.LENGTH_LONG).show();
                return;
            }
            // 需先允许安装未知应用
            if (!act.getPackageManager().canRequestPackageInstalls()) {
                Toast.makeText(act, "请允许安装未知应用后重试", Toast.LENGTH_LONG).show();
                act.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + act.getPackageName())));
                return;
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(UpdateProvider.uriFor(), "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI served by UpdateProvider.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(i);
        } catch (Throwable t) {
            // 兜底：安装失败时直接打开下载页
            openInBrowser(act, BASE + "/dl/");
        }
    }

    private static boolean matchesSelf(Context c, File apk) {
        try {
            PackageManager pm = c.getPackageManager();
            // The archive's package name must equal this app's; an archive that cannot be parsed
            // gives null and fails.
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !c.getPackageName().equals(archive.packageName)) return false;
            PackageInfo self = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive.signatures == null || archive.signatures.length == 0
                    || self.signatures == null || self.signatures.length == 0) return false;
            // Signatures are compared as sets, so their order does not matter but both sides must
            // hold the same entries; empty or missing arrays fail earlier.
            return new HashSet<>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<>(Arrays.asList(self.signatures)));
        } catch (Throwable t) { return false; }
    }

    private static void openInBrowser(final Activity act, final String url) {
        // The intent is posted to the main looper so this can be called from any catch block;
        // errors such as having no browser are ignored.
        try { new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                try { act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Throwable ignore) {}
            }
        }); } catch (Throwable ignore) {}
    }
}
