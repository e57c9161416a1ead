/*
 * Checks a server for a newer build of the running app and, if the user accepts, downloads the
 * APK, verifies it and hands it to the system installer. check starts a CheckTask, which sends the
 * installed version code, reads JSON metadata, checks the package name, the APK address prefix and
 * the digest format, and compares version codes. Back on the UI thread, the result either opens
 * the update dialog, whose download button starts a DownloadTask, or shows a status message on
 * manual checks. DownloadTask writes a temporary file, compares its SHA-256 with the metadata,
 * renames it into place and then calls installApk. Both tasks hold the Activity weakly and stop
 * when it is gone or finishing.
 */
package com.pelmetra.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Server-managed updater.
 * <p>
 * It is PELMETRA AI-specific and intentionally small:
 * - the automatic update check runs at most once per process;
 * - metadata and the APK must come from the configured update server;
 * - the APK filename is never trusted from the server;
 * - SHA-256 is verified before Android's package installer is launched;
 * - all remote content is treated as untrusted.
 */
public final class PelmetraUpdater {

    private static final String TAG = "PelmetraUpdater";
    /** Appended to the update server's base address, which is read at each check. */
    private static final String UPDATE_URL = "/api/v1/update.php?app=pelmetra-ai";
    /**
     * Set by the first automatic check and never cleared, so later automatic calls in the same
     * process return early; volatile makes the write visible to every thread.
     */
    private static volatile boolean automaticCheckStarted = false;

    private PelmetraUpdater() {
        // Static helper only.
    }

    /**
     * Starts an update check. Automatic checks may run once for the process
     * lifetime; manual checks are always allowed.
     */
    public static void check(Activity activity, boolean showNoUpdateDialog) {
        // A missing or finishing Activity returns before the flag is set, so such an automatic
        // call does not use up the one-time slot.
        if (activity == null || activity.isFinishing()) return;
        // showNoUpdateDialog also marks a manual check: false means automatic, and automatic
        // checks run once per process.
        if (!showNoUpdateDialog) {
            if (automaticCheckStarted) return;
            automaticCheckStarted = true;
        }
        // THREAD_POOL_EXECUTOR lets the check run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        new CheckTask(activity, showNoUpdateDialog)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs the network check on a background thread, then picks the dialog, if any, on the UI
     * thread.
     */
    private static final class CheckTask extends AsyncTask<Void, Void, CheckResult> {

        /**
         * Weak, so a slow request does not keep a closed Activity in memory.
         */
        private final WeakReference<Activity> activityRef;
        private final boolean showNoUpdateDialog;

        CheckTask(Activity activity, boolean showNoUpdateDialog) {
            this.activityRef = new WeakReference<Activity>(activity);
            this.showNoUpdateDialog = showNoUpdateDialog;
        }

        @Override
        protected CheckResult doInBackground(Void... ignored) {
            HttpURLConnection connection = null;
            // Every path returns this object with ERROR, CURRENT or UPDATE rather than throwing to
            // the caller.
            CheckResult result = new CheckResult();
            try {
                Activity activity = activityRef.get();
                // The Activity may be collected between scheduling and running; without it the
                // package info cannot be read.
                if (activity == null) {
                    result.state = CheckResult.ERROR;
                    return result;
                }

                long installedVersion = getInstalledVersionCode(activity);
                // The system property pelmetra.update.server points the updater at another server.
                String server = System.getProperty(
                        "pelmetra.update.server", "https://updates.example");
                // Example: with the default server and installed version code 42, the address ends
                // in the fixed query, then the URL-encoded package name and &version_code=42.
                String url = server + UPDATE_URL
                        + "&package=" + URLEncoder.encode(activity.getPackageName(), "UTF-8")
                        + "&version_code=" + installedVersion;

                connection = (HttpURLConnection) new URL(url).openConnection();
                // Waits are bounded to about 10 s to connect and 15 s per read, so a stalled
                // server ends as ERROR instead of blocking the task.
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(15_000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "PelmetraAI-Android-Updater");

                int status = connection.getResponseCode();
                // Any status other than 200 becomes an exception, which the catch block reports as
                // ERROR.
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("HTTP " + status);
                }

                // readResponse stops with an exception on bodies over its size limit, which also
                // ends as ERROR.
                JSONObject json = new JSONObject(readResponse(connection.getInputStream()));
                // A missing success field counts as failure; the server's message, if present,
                // becomes the error text.
                if (!json.optBoolean("success", false)) {
                    throw new IllegalStateException(json.optString("message", "Invalid response"));
                }

                // The metadata must name this exact package; a response for another package is
                // rejected even when success is true.
                if (!activity.getPackageName().equals(json.optString("package"))) {
                    throw new SecurityException("Package mismatch");
                }

                UpdateInfo info = new UpdateInfo();
                // getLong and getString throw when a required field is missing or has the wrong
                // type, which lands in the ERROR branch; release notes and mandatory have
                // defaults.
                info.versionCode = json.getLong("version_code");
                info.versionName = json.getString("version_name");
                info.apkUrl = json.getString("apk_url");
                // Lowercased so the hex pattern below also accepts digests sent in upper case.
                info.sha256 = json.getString("sha256").toLowerCase(Locale.US);
                info.releaseNotes = json.optString("release_notes", "");
                info.mandatory = json.optBoolean("mandatory", false);

                // The APK address must start with the same server plus a fixed releases path, and
                // the digest must be exactly 64 lowercase hex characters; otherwise no UpdateInfo
                // is returned.
                if (!info.apkUrl.startsWith(server + "/new_apps/pelmetra-ai/releases/")
                        || !info.sha256.matches("[0-9a-f]{64}")) {
                    throw new SecurityException("Unsafe update metadata");
                }

                result.info = info;
                // Only a strictly greater version code is an update: server 43 against installed
                // 42 gives UPDATE, while 42 against 42 gives CURRENT.
                result.state = info.versionCode > installedVersion
                        ? CheckResult.UPDATE : CheckResult.CURRENT;
                return result;
            } catch (Exception e) {
                // Encoding, network, JSON and validation failures all end here, are logged, and
                // return ERROR with the exception message.
                Log.w(TAG, "Update check failed", e);
                result.state = CheckResult.ERROR;
                result.error = e.getMessage();
                return result;
            } finally {
                // Runs on every path, including early returns, whenever a connection was opened.
                if (connection != null) connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(CheckResult result) {
            Activity activity = activityRef.get();
            // A dialog needs a live window, so results that arrive after the Activity finished are
            // dropped.
            if (activity == null || activity.isFinishing()) return;

            // An available update is shown for automatic and manual checks alike; the up-to-date
            // and failure messages appear only on manual checks.
            if (result.state == CheckResult.UPDATE) {
                showUpdateDialog(activity, result.info);
            } else if (showNoUpdateDialog && result.state == CheckResult.CURRENT) {
                showMessage(activity, "PELMETRA AI",
                        "Aplikacija je ažurirana na najnoviju verziju.");
            } else if (showNoUpdateDialog && result.state == CheckResult.ERROR) {
                showMessage(activity, "Provjera nije uspjela",
                        "Nije moguće provjeriti ažuriranje. Provjerite internet vezu i pokušajte ponovo.");
            }
        }
    }

    /**
     * Carries the outcome from doInBackground to onPostExecute; info is set only for CURRENT and
     * UPDATE, error only for ERROR.
     */
    private static final class CheckResult {
        static final int ERROR = -1;
        static final int CURRENT = 0;
        static final int UPDATE = 1;

        int state;
        UpdateInfo info;
        String error;
    }

    /**
     * Metadata that has passed CheckTask's checks: sha256 is lowercase hex and apkUrl starts with
     * the expected server path; mandatory only changes how the dialog can be dismissed.
     */
    private static final class UpdateInfo {
        long versionCode;
        String versionName;
        String apkUrl;
        String sha256;
        String releaseNotes;
        boolean mandatory;
    }

    /**
     * Downloads, verifies and installs the APK; the String result is null on success or a
     * user-facing message on failure.
     */
    private static final class DownloadTask extends AsyncTask<Void, Integer, String> {

        private final WeakReference<Activity> activityRef;
        private final UpdateInfo info;
        /**
         * Set in doInBackground and read in onPostExecute; stays null if the task stops before
         * choosing the file.
         */
        private File destination;
        private ProgressDialog progress;

        DownloadTask(Activity activity, UpdateInfo info) {
            this.activityRef = new WeakReference<Activity>(activity);
            this.info = info;
        }

        @Override
        protected void onPreExecute() {
            Activity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                // A cancelled task does not reach onPostExecute, so no dialog appears and no
                // installer starts.
                cancel(true);
                return;
            }
            progress = new ProgressDialog(activity);
            progress.setTitle("PELMETRA AI v" + info.versionName);
            progress.setMessage("Preuzimanje ažuriranja…");
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progress.setMax(100);
            // Stays indeterminate until the first progress value arrives, which happens only when
            // the content length is known.
            progress.setIndeterminate(true);
            // Not cancelable, so the user cannot dismiss it while bytes are still being written.
            progress.setCancelable(false);
            progress.show();
        }

        @Override
        protected String doInBackground(Void... ignored) {
            HttpURLConnection connection = null;
            InputStream input = null;
            FileOutputStream output = null;
            try {
                Activity activity = activityRef.get();
                if (activity == null) return "Aplikacija više nije aktivna.";

                // May return null when app-specific external storage is unavailable, which is
                // reported as an error here.
                File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (dir == null) return "Nije moguće pripremiti folder za preuzimanje.";
                if (!dir.exists() && !dir.mkdirs()) {
                    return "Nije moguće pripremiti folder za preuzimanje.";
                }

                // Fixed local names: the server address never picks the file name, and each run
                // overwrites the previous download.
                destination = new File(dir, "PelmetraAI-update.apk");
                File temporary = new File(dir, "PelmetraAI-update.apk.part");
                // A partial file left by an earlier run is removed first; if it cannot be removed,
                // the download does not start.
                if (temporary.exists() && !temporary.delete()) {
                    return "Nije moguće očistiti prethodno preuzimanje.";
                }

                connection = (HttpURLConnection) new URL(info.apkUrl).openConnection();
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(60_000);
                // Redirects are followed; the bytes are accepted only if their digest matches the
                // metadata below.
                connection.setInstanceFollowRedirects(true);
                connection.setUseCaches(false);

                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    return "Server je vratio HTTP " + status + ".";
                }

                // getContentLengthLong needs API 24, so older devices use the int variant; both
                // return -1 for an unknown length, which skips progress updates.
                long totalBytes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? connection.getContentLengthLong() : connection.getContentLength();
                input = new BufferedInputStream(connection.getInputStream());
                // false truncates any existing file instead of appending to it.
                output = new FileOutputStream(temporary, false);

                byte[] buffer = new byte[16 * 1024];
                long downloaded = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked once per 16 KiB buffer, so a cancel stops promptly; the partial file
                    // is deleted at the start of the next run.
                    if (isCancelled()) return "Preuzimanje je prekinuto.";
                    output.write(buffer, 0, read);
                    downloaded += read;
                    if (totalBytes > 0) {
                        // Example: 4,000,000 of 8,000,000 bytes gives 50; the min caps the value
                        // at 100 if more bytes arrive than announced.
                        publishProgress((int) Math.min(100, downloaded * 100 / totalBytes));
                    }
                }
                // The streams are closed and set to null before hashing, so the file is complete
                // on disk and the finally block does not close them a second time.
                output.flush();
                output.close();
                output = null;
                input.close();
                input = null;

                // Both sides are lowercase hex; on a mismatch the partial file is deleted so it
                // can never be renamed and installed.
                if (!info.sha256.equalsIgnoreCase(sha256(temporary))) {
                    temporary.delete();
                    return "Sigurnosna provjera preuzetog APK-a nije prošla.";
                }

                // destination is written only by the rename below, after the digest matched, so it
                // never holds unverified bytes.
                if (destination.exists() && !destination.delete()) {
                    return "Nije moguće zamijeniti prethodni APK.";
                }
                // null tells onPostExecute to install; any other value is shown as the error text.
                return temporary.renameTo(destination)
                        ? null : "Nije moguće završiti preuzimanje APK-a.";
            } catch (Exception e) {
                Log.e(TAG, "Update download failed", e);
                // The user sees a generic message; the exception details go only to the log.
                return "Preuzimanje nije uspjelo. Pokušajte ponovo.";
            } finally {
                // Closes streams left open by early returns or exceptions inside the read loop.
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (Exception e) {
                    Log.w(TAG, "Cannot close update stream", e);
                }
                if (connection != null) connection.disconnect();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // progress is null when onPreExecute cancelled before creating it.
            if (progress != null && values.length > 0) {
                progress.setIndeterminate(false);
                progress.setProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(String error) {
            Activity activity = activityRef.get();
            // The dialog is dismissed before the Activity check, so it is closed even when no
            // result will be shown.
            if (progress != null && progress.isShowing()) progress.dismiss();
            if (activity == null || activity.isFinishing()) return;

            // Installing needs both a null error and a chosen file.
            if (error == null && destination != null) {
                installApk(activity, destination);
            } else {
                showMessage(activity, "Ažuriranje nije uspjelo", error);
            }
        }
    }

    /**
     * The dialog text is the version name plus the release notes when they are non-empty; the
     * download button captures activity and info to start a new DownloadTask.
     */
    private static void showUpdateDialog(final Activity activity, final UpdateInfo info) {
        if (activity.isFinishing()) return;
        StringBuilder message = new StringBuilder();
        message.append("Dostupna je nova verzija v").append(info.versionName).append('.');
        if (!TextUtils.isEmpty(info.releaseNotes)) {
            message.append("\n\n").append(info.releaseNotes);
        }
        // setCancelable blocks only the back key and outside taps for mandatory updates; the
        // KASNIJE button still closes the dialog in every case.
        new AlertDialog.Builder(activity)
                .setTitle("PELMETRA AI ažuriranje")
                .setMessage(message.toString())
                .setPositiveButton("PREUZMI", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DownloadTask(activity, info)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                })
                .setNegativeButton("KASNIJE", null)
                .setCancelable(!info.mandatory)
                .show();
    }

    /**
     * Shows a single-button dialog and does nothing when there is no live window to attach it to.
     */
    private static void showMessage(Activity activity, String title, String message) {
        if (activity == null || activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("U REDU", null)
                .show();
    }

    /**
     * API 28 and later read the long version code, which includes the major part; older versions
     * have only the int versionCode.
     */
    private static long getInstalledVersionCode(Activity activity)
            throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;
    }

    /**
     * Lines are joined without their line breaks before JSON parsing; once more than 131,072
     * characters (128 * 1024) have accumulated, it throws. The limit is checked after each whole
     * line.
     */
    private static String readResponse(InputStream input) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            response.append(line);
            if (response.length() > 128 * 1024) {
                throw new IllegalStateException("Update response is too large");
            }
        }
        reader.close();
        return response.toString();
    }

    /**
     * Hashes the file in 16 KiB chunks, then writes each byte as two lowercase hex digits, 64
     * characters in all; value & 0xff turns a byte of -1 into 255, written as ff.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream input = new BufferedInputStream(new FileInputStream(file));
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        input.close();
        StringBuilder hash = new StringBuilder(64);
        for (byte value : digest.digest()) {
            hash.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return hash.toString();
    }

    /**
     * FileProvider is looked up by reflection, so this compiles without a direct androidx
     * reference; a missing class or an undeclared <package>.provider authority throws into the
     * error dialog.
     */
    private static void installApk(Activity activity, File apk) {
        try {
            Uri uri = (Uri) Class.forName("androidx.core.content.FileProvider")
                    .getMethod("getUriForFile", Context.class, String.class, File.class)
                    .invoke(null, activity, activity.getPackageName() + ".provider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The installer needs read access to the content URI; NEW_TASK lets it start in a task
            // of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            // Any failure, including no activity to handle the intent, shows a hint to allow
            // installing unknown apps.
            Log.e(TAG, "Cannot start APK installer", e);
            showMessage(activity, "Instalacija nije pokrenuta",
                    "Provjerite dozvolu 'Install unknown apps' za PELMETRA AI i pokušajte ponovo.");
        }
    }
}
