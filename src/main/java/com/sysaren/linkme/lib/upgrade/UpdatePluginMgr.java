/*
 * Checks a plugin server for newer plugin bundles, downloads and verifies them, and reports the
 * app's version info to a collection endpoint. checkUpgrade starts a background thread that sends
 * a signed form POST through requestPluginUpdate. applyUpgrade then runs on a second thread: it
 * updates the Small manifest, downloads every bundle whose version differs through downloadBundle,
 * and deletes local bundles the server no longer lists. downloadBundle shares three fields with
 * applyUpgrade: downloadAttempts, successfulDownloads and updatingPkgs. The final upgrade runs
 * only when every tracked download was verified. reportVersionInfo posts device and build data on
 * an RxJava io scheduler, and only when the stored git SHA differs.
 */
package com.sysaren.linkme.lib.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sysaren.linkme.immutable.Environment;
import com.sysaren.linkme.immutable.SPRecord;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.immutable.utils.AppUtil;
import com.sysaren.linkme.immutable.utils.CiUtil;
import com.sysaren.linkme.immutable.utils.DeviceUtil;
import com.sysaren.linkme.immutable.utils.RSAUtils;
import com.sysaren.linkme.lib.upgrade.http.CollectPluginResponse;
import com.sysaren.linkme.lib.upgrade.http.UpgradePluginResponse;
import com.sysaren.linkme.lib.upgrade.secure.IUpLibSignContract;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.wequick.small.Bundle;
import net.wequick.small.Small;
import net.wequick.small.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * 升级管理类，包括升级包下载，上报等
 *
 */
@SuppressWarnings("unused")
public class UpdatePluginMgr {
    /**
     * Used for shared preferences, the device id and SPRecord storage; the background threads read
     * it long after construction.
     */
    private Context context;
    /**
     * Reset to 0 by applyUpgrade before each bundle and incremented on every downloadBundle call,
     * retries included, so it caps how many times one bundle is downloaded.
     */
    private int downloadAttempts = 0;
    /**
     * Gets one entry per verified download of a bundle that already existed locally; applyUpgrade
     * compares its size with updatingPkgs to decide whether to commit the upgrade.
     */
    private ArrayList<Boolean> successfulDownloads = new ArrayList<>();
    /**
     * Downloading lib[pkg].so
     */
    private HashSet<String> updatingPkgs = new HashSet<>();

    private interface OnUpgradeListener {
        void onUpgrade(boolean upgraded);
    }

    public UpdatePluginMgr(Context context) {
        this.context = context;
    }

    /**
     * Returns at once, because the request runs on a new thread; the current local bundle versions
     * are passed only to be logged.
     */
    public void checkUpgrade() {
        requestUpgrade(Small.getBundleVersions());
    }

    /**
     * Builds an application/x-www-form-urlencoded body by joining URL-encoded key=value pairs with
     * '&'. For example, {"a":"1 2","b":"x"} becomes "a=1+2&b=x". Pair order follows HashMap
     * iteration, so it is unspecified.
     */
    private String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException {
        boolean first = true;
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) first = false;
            else result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append("=")
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Skips the upload when the stored SHA equals gitSHA. The new SHA is saved only after the
     * server answers "200", so a failed upload is tried again on the next call.
     */
    void reportVersionInfo(Context context, String branch, String versionName, int versionCode, String gitSHA) {
        String savedGitSHA = SPRecord.getGitShaValue(context);
        if (!TextUtils.isEmpty(savedGitSHA)&&savedGitSHA.equals(gitSHA)) {
            Lg.i("git sha1值没有改变，不上报");
            return;
        }
        Lg.i("gitSHA value different, start upload versionName info, old gitSHA: " + savedGitSHA + ", gitSHA in lib: " + gitSHA);
        //上报
        //1.上报硬件设备唯一id
        //2.分支jobname
        //3.版本名称及code
        //4. gitsha值
        final String device = DeviceUtil.getDeviceId(context);
        // IOException and JSONException are only printed, so the subscriber then gets neither
        // onNext nor onCompleted. Any other exception goes to onError, which does nothing.
        Observable.create(new Observable.OnSubscribe<CollectPluginResponse>() {
            @Override
            public void call(Subscriber<? super CollectPluginResponse> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    try {
                        subscriber.onNext(postVersionInfo(device, branch, versionName, versionCode, gitSHA));
                        subscriber.onCompleted();
                    } catch (IOException io) {
                        io.printStackTrace();
                    } catch (JSONException je) {
                        je.printStackTrace();
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                }
            }
        })
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<CollectPluginResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(CollectPluginResponse response) {
                        // postVersionInfo returns null for any non-200 HTTP status or body code,
                        // which lands in the final branch here.
                        if (response != null) {
                            if ("200".equals(response.code)) {
                                Lg.i("versionName info upload success, gitSHA: " + gitSHA);
                                // Persisting the SHA here is what makes the equality check at the
                                // top of reportVersionInfo skip later identical reports.
                                SPRecord.setGitShaValue(context, gitSHA);
                            } else {
                                Lg.i("versionName info upload fail, gitSHA: " + gitSHA + ",response code:" + response.code + ",msg:" + response.msg);
                            }
                        } else {
                            Lg.i("versionName info upload fail, gitSHA: " + gitSHA);
                        }
                    }
                });
    }

    /**
     * Sends a signed POST and returns a response only when both the HTTP status is 200 and the
     * JSON "code" is "200"; every other outcome returns null. Network and parse errors propagate
     * to the caller.
     */
    CollectPluginResponse postVersionInfo(String device, String jobName, String version, int versionCode, String gitSHA) throws IOException, JSONException {
        URL url = new URL(MainConfig.getReportAppVersionUrl());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceId", device);
        params.put("jobName", jobName);
        params.put("version", version);
        params.put("versionCode", versionCode + "");
        params.put("gitSha", gitSHA);
        //时间戳
        params.put("stimestamp", System.currentTimeMillis() + "");
        params.put("nonce", RSAUtils.nonce(8) + "");
        // The signature covers device, jobName, version, versionCode, gitSHA, timestamp and nonce
        // in this order. It is added to params afterwards, so it is not one of its own inputs.
        String signature = IUpLibSignContract.Factory.getSingleInstance().getSignature(IUpLibSignContract.SingleKeyType.UPDATE_PLUGIN, device, jobName, version, versionCode + "", gitSHA, params.get("stimestamp"), params.get("nonce"));
        params.put("signature", signature);
        Lg.d(String.format("上报组件信息，jobName: %s, versionName: %s, versionCode: %d, gitSha: %s, signature: %s", jobName, version, versionCode, gitSHA, signature));
        // These headers carry build and environment values from Environment; both requests in this
        // class send the same set.
        connection.addRequestProperty("channel", Environment.getChannel());
        connection.addRequestProperty("deviceType", Environment.getDeviceType());
        connection.addRequestProperty("product", Environment.getProduct());
        connection.addRequestProperty("version", Environment.getVersionName());
        // getOutputStream opens the connection, so the later connect() call has no further effect.
        // The body must be fully written before getResponseCode sends the request.
        OutputStream out = connection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        writer.write(encodeParams(params));
        writer.flush();
        writer.close();
        out.close();
        connection.connect();
        int resultStatus = connection.getResponseCode();
        if (resultStatus == HttpURLConnection.HTTP_OK) {
            InputStream in = connection.getInputStream();
            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(isr);
            String s;
            String data = "";
            // readLine drops line breaks, which is harmless for JSON because the joined text stays
            // valid.
            while ((s = br.readLine()) != null) {
                data += s;
            }
            br.close();
            // The body must hold string fields "code" and "msg"; getString throws JSONException
            // when either is missing.
            JSONObject jsonObject = new JSONObject(data);
            CollectPluginResponse response = new CollectPluginResponse();
            response.code = jsonObject.getString("code");
            response.msg = jsonObject.getString("msg");
            if ("200".equals(response.code)) {
                return response;
            } else {
                Lg.d(String.format("上报版本信息失败, response code: %s, msg: %s", response.code, response.msg));
            }
        } else {
            Lg.d("上报版本信息网络请求失败, code: " + resultStatus);
        }
        return null;
    }

    /**
     * A non-empty hostVersion switches to the URL with "V2" appended and adds a hostVersion field.
     * The signature covers only appVersion and branchName in both cases. Returns null unless HTTP
     * status and JSON code are both 200.
     */
    UpgradePluginResponse requestPluginUpdate(String appVersion,String branchName, String hostVersion) throws IOException, JSONException {
        String urlStr = MainConfig.getPluginUpdateUrl();
        if (!TextUtils.isEmpty(hostVersion)) {
            urlStr += "V2";
        }
        URL url = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        HashMap<String, String> params = new HashMap<>();
        params.put("apkVersion", appVersion);
        params.put("branchName", branchName);
        if (!TextUtils.isEmpty(hostVersion)) {
            params.put("hostVersion",hostVersion);
            Lg.d("hostVersion:"+hostVersion);
        }else {
            Lg.d("hostVersion null");
        }
        String signature = IUpLibSignContract.Factory.getSingleInstance().getSignature(IUpLibSignContract.SingleKeyType.UPDATE_PLUGIN, appVersion, branchName);
        params.put("signature", signature);
        Lg.d("apkVersion:" + appVersion + ",branchName:" + branchName + ",sign:" + signature);
        connection.addRequestProperty("channel", Environment.getChannel());
        connection.addRequestProperty("deviceType", Environment.getDeviceType());
        connection.addRequestProperty("product", Environment.getProduct());
        connection.addRequestProperty("version", Environment.getVersionName());
        OutputStream out = connection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        writer.write(encodeParams(params));
        writer.flush();
        writer.close();
        out.close();
        connection.connect();
        int resultStatus = connection.getResponseCode();
        if (resultStatus == HttpURLConnection.HTTP_OK) {
            InputStream in = connection.getInputStream();
            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(isr);
            String s;
            String data = "";
            while ((s = br.readLine()) != null) {
                data += s;
            }
            br.close();
            JSONObject jsonObject = new JSONObject(data);
            UpgradePluginResponse response = new UpgradePluginResponse();
            response.code = jsonObject.getString("code");
            response.msg = jsonObject.getString("msg");
            // On success, "data" must contain a "manifest" string and a "bundles" array. Every
            // bundle needs filesize, md5, pkg, url and version as strings, or a JSONException
            // aborts parsing.
            if ("200".equals(response.code)) {
                Lg.d("update plugin server response code:" + response.code + ",msg" + response.msg);
                response.data = new UpgradePluginResponse.DataEntity();
                JSONObject dataObject = jsonObject.getJSONObject("data");
                response.data.manifest = dataObject.getString("manifest");
                response.data.bundles = new ArrayList<>();
                JSONArray bundlesArray = dataObject.getJSONArray("bundles");
                for (int i = 0; i < bundlesArray.length(); i++) {
                    UpgradePluginResponse.ServerBundle serverBundle = new UpgradePluginResponse.ServerBundle();
                    JSONObject bundleObject = bundlesArray.getJSONObject(i);
                    serverBundle.filesize = bundleObject.getString("filesize");
                    serverBundle.md5 = bundleObject.getString("md5");
                    serverBundle.pkg = bundleObject.getString("pkg");
                    serverBundle.url = bundleObject.getString("url");
                    serverBundle.version = bundleObject.getString("version");
                    response.data.bundles.add(serverBundle);
                }
                return response;
            } else {
                Lg.d("update fail server response code:" + response.code + ",msg" + response.msg);
            }
        } else {
            Lg.d("update http request fail response code:" + resultStatus);
        }
        return null;
    }


    /**
     * The bundles argument is used only for logging; the server request itself is built from app
     * version, branch name and host version.
     */
    private void requestUpgrade(Map bundles) {
        if (bundles != null) {
            Lg.d("sendUpgradeRequest: " + bundles.toString());
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A version name stored in these preferences overrides the installed app's version
                // name when it is present.
                SharedPreferences sharedPreferences = context.getSharedPreferences("com.sysaren.linkme.app", Context.MODE_PRIVATE);
                String version = sharedPreferences.getString("CONFIG_VALUES_VERSION_NAME", AppUtil.getVersionName(context));
                String branchName = CiUtil.getBranchName(context);
                String hostVersion = null;
                try {
                    // getHostVersion is looked up by reflection. If the lookup or call fails,
                    // hostVersion stays null and the request goes to the endpoint without the V2
                    // suffix.
                    Method getHostVersion = CiUtil.class.getMethod("getHostVersion", Context.class);
                    hostVersion = (String) getHostVersion.invoke(null, Small.getContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //请求服务器检测升级
                try {
                    // requestPluginUpdate returns null on any failure, and the resulting exception
                    // is caught by the outer catch, so no upgrade is applied in that case.
                    UpgradePluginResponse response = requestPluginUpdate(version, branchName, hostVersion);
                    if (response.data.bundles != null) {
                        UpgradeInfo upgradeInfo = new UpgradeInfo();
                        try {
                            // The manifest arrives as a JSON string and is parsed here; malformed
                            // JSON is logged and stops the upgrade.
                            upgradeInfo.manifest = new JSONObject(response.data.manifest);
                            upgradeInfo.bundles = response.data.bundles;
                            applyUpgrade(upgradeInfo);
                        } catch (JSONException exception) {
                            Lg.e("Exception", exception);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Clears the shared download state synchronously, then processes all bundles one after another
     * on a single new thread, so downloads never run in parallel.
     */
    private void applyUpgrade(final UpgradeInfo info) {
        successfulDownloads.clear();
        updatingPkgs.clear();

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Update manifest
                    boolean success = info.manifest == null
                            || Small.updateManifest(info.manifest, false);
                    if (!success) {
                        return;
                    }

                    // Update bundles
                    List<UpgradePluginResponse.ServerBundle> bundles = info.bundles;
                    Map<String, Integer> localBundles = Small.getBundleVersions();
                    for (UpgradePluginResponse.ServerBundle bundle : bundles) {
                        // Resetting here gives each bundle its own attempt budget inside
                        // downloadBundle.
                        downloadAttempts = 0;
                        Lg.d("server bundle name:" + bundle.pkg + ",server bundle version:" + bundle.version);
                        if (localBundles != null && localBundles.containsKey(bundle.pkg)) {
                            //如果本地版本和服务器版本不一致，下载更新
                            if (Integer.parseInt(bundle.version) != localBundles.get(bundle.pkg)) {
                                updatingPkgs.add(bundle.pkg);
                                Lg.d("local bundle name:" + bundle.pkg + ",bundle version:" + localBundles.get(bundle.pkg) + " not match, new version" + bundle.version);
                                downloadBundle(bundle);
                            } else {
                                //如果服务器local版本和本地版本一致，跳过更新
                                Lg.d("local bundle name:" + bundle.pkg + ",same bundle version, skip .so file upgrade");
                            }
                        } else {
                            //本地没有此bundle数据，下载更新
                            updatingPkgs.add(bundle.pkg);
                            downloadBundle(bundle);
                        }
                    }
                    //从本地删除服务器没有返回的配置
                    if (localBundles != null) {
                        ArrayList<String> needDel = new ArrayList<>();
                        Set<String> localName = localBundles.keySet();
                        Set<String> serverName = new HashSet<>();
                        for (UpgradePluginResponse.ServerBundle bundle : bundles) {
                            serverName.add(bundle.pkg);
                        }
                        for (String name : localName) {
                            if (!serverName.contains(name)) {
                                needDel.add(name);
                            }
                        }
                        for (String pkg : needDel) {
                            Small.setBundleDelete(pkg);
                            Small.rmBundleVersions(pkg);
                        }
                    }
                    // Commits only when every package still tracked has a success entry. For
                    // example, two existing bundles that both verify give sizes 2 and 2, so both
                    // are upgraded. A failed first install stays in updatingPkgs with no entry and
                    // blocks the commit for all of them.
                    if (info.bundles == null || successfulDownloads.size() != updatingPkgs.size()) {
                        Lg.d("Update fail, not all plugins are updated." + "update successful size:" + successfulDownloads.size());
                    } else {
                        for (String pkg : updatingPkgs) {
                            // Each tracked package is expected to have a local Bundle here, since
                            // verified first installs were removed from updatingPkgs.
                            Small.getBundle(pkg).upgrade();
                        }
                    }
                } catch (Exception e) {
                    Lg.e("Exception", e);
                }
            }
        };
        thread.start();
    }

    /**
     * Download by url and verify it
     *
     * @param bundle bundle
     */
    private void downloadBundle(UpgradePluginResponse.ServerBundle bundle) {
        // The first call makes this 1, and a retry makes it 2; the retry condition below needs a
        // value under 2.
        downloadAttempts++;

        Bundle localBundle = Small.getBundle(bundle.pkg);
        File patchFile;
        // A first install writes to a new file in the download bundle directory. For example, pkg
        // "com.a.b" becomes "libcom_a_b.so". An existing bundle has its own patch file
        // overwritten.
        if (localBundle == null) {
            //首次安装插件
            String fileName = "lib" + bundle.pkg.replaceAll("\\.", "_") + ".so";
            patchFile = new File(FileUtils.getDownloadBundlePath(), fileName);
        } else {
            //本地已经有这个插件
            patchFile = localBundle.getPatchFile();
        }
        try {
            URL url = new URL(bundle.url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // The body is copied in 1 KB chunks. A failure is only logged, and the checks below
            // then run against whatever is on disk.
            InputStream is = conn.getInputStream();
            OutputStream os = new FileOutputStream(patchFile);

            int len;
            byte buffer[] = new byte[1024];
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.flush();
            os.close();
            is.close();
        } catch (Exception e) {
            Lg.e("Exception", e);
        }
        if (patchFile != null) {
            //文件长度校验
            if (TextUtils.isEmpty(bundle.filesize) || !bundle.filesize.equals(patchFile.length() + "")) {
                Lg.d("file size not match");
                //文件大小不一致
            } else {
                if (!TextUtils.isEmpty(bundle.md5)) {
                    String patchFileMD5 = calculateMD5(patchFile);
                    // calculateMD5 returns lowercase hex, and equals is case-sensitive, so the
                    // server md5 must be lowercase to match. A mismatch on attempt 1 recurses
                    // once; a mismatch on attempt 2 falls through to the failure branch.
                    if (!bundle.md5.equals(patchFileMD5) && downloadAttempts < 2) {
                        //MD5不一致，重新下载
                        Lg.d("bundle updates download error: md5 value do not match" +
                                ", download again, bundle pkg:" + bundle.pkg + ",bundle md5" + bundle.md5 +
                                "bundle url" + bundle.url);
                        downloadBundle(bundle);
                    } else if (bundle.md5.equals(patchFileMD5)) {
                        // Only existing bundles add a success entry; a verified first install is
                        // removed from updatingPkgs instead, so it never counts toward the commit
                        // check.
                        if (localBundle != null) {//首次安装不计入成功数
                            this.successfulDownloads.add(true);
                        } else {
                            updatingPkgs.remove(bundle.pkg);
                        }
                        Lg.i("bundle pkg:" + bundle.pkg + " download success, md5 value matches");
                    } else {
                        //多次重试失败
                        Lg.i("bundle pkg:" + bundle.pkg + " download fail, tried more than 2 times");
                    }
                } else {
                    Lg.d("remote server bundle md5 value null");
                }
            }
        } else {
            Lg.d("bundle file null");
        }
    }

    /**
     * Holds the parsed manifest and the server bundle list that requestUpgrade hands to
     * applyUpgrade.
     */
    private class UpgradeInfo {
        private JSONObject manifest;
        List<UpgradePluginResponse.ServerBundle> bundles;
    }

    /**
     * Calculate the md5 value of the given file.
     *
     * @param updateFile input file
     * @return md5 value or null
     */
    public String calculateMD5(File updateFile) {
        // Returns null when MD5 is unavailable or the file cannot be opened. A read error is
        // rethrown as a RuntimeException, which applyUpgrade's catch logs, ending that upgrade
        // run.
        MessageDigest digest = null;
        FileInputStream fis = null;

        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Lg.e("Exception while getting digest", e);
            return null;
        }

        try {
            fis = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            Lg.e("Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int len;
        try {
            // The file is hashed in 8 KB chunks; read returns -1 at end of file, which ends the
            // loop.
            while ((len = fis.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 keeps the value positive. toString(16) drops leading zeros, so a digest
            // whose first byte is 0x0a yields 31 hex digits and gets one '0' prepended to reach
            // 32.
            BigInteger bigInt = new BigInteger(1, md5sum);
            return String.format("%32s", bigInt.toString(16)).replace(' ', '0'); // Pad up to 32 with 0s
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                // fis cannot be null here, because a failed open already returned before the read
                // loop.
                fis.close();
            } catch (IOException e) {
                Lg.e("Exception on closing MD5 input stream", e);
            }
        }
    }

}
