package com.selvefen.glo3d.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.selvefen.glo3d.App;

import java.io.File;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: unit conversion, keyboard, styled captions, dates, number
 * parsing, opening links and files, and device/app facts.
 */
public class Utility {

    private static final String TAG = "Utility";

    /**
     * Captures need room for many frames; below this much free internal space a capture or
     * download is refused.
     */
    private static final long MIN_FREE_STORAGE_BYTES = 500L * 1024 * 1024;

    private static final Pattern INT_PATTERN = Pattern.compile("-?\\d+");
    private static final Pattern FLOAT_PATTERN = Pattern.compile("-?\\d+(\\.\\d+)?");

    //region units

    public static int dpToPx(Context context, int dp) {
        return dpToPx(context, (float) dp);
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static float pxToDp(Context context, int px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    //endregion

    //region keyboard

    public static void hideKeyboard(View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Uses the focused view's window, or the decor view when nothing has focus.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;
        View view = activity.getCurrentFocus();
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides after the delay, e.g. once a dismissing dialog has released the focus.
     */
    public static void hideKeyboard(Activity activity, int delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> hideKeyboard(activity), delayMs);
    }

    /**
     * Focuses the view and shows the keyboard after the delay, so a dialog window has time to get
     * focus first.
     */
    public static void showKeyboard(View view, int delayMs) {
        if (view == null) return;
        view.postDelayed(() -> {
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }, delayMs);
    }

    //endregion

    //region styled text

    /**
     * "label value" with the label in bold, e.g. ("VIN:", "123") gives "VIN: 123". A null value
     * shows as empty.
     */
    public static SpannableString getTextLabeled(String label, String value) {
        String l = label == null ? "" : label.trim();
        String v = value == null ? "" : value;
        SpannableString text = new SpannableString(l + " " + v);
        setSpan(text, new StyleSpan(Typeface.BOLD), 0, l.length());
        return text;
    }

    /**
     * Same as {@link #getTextLabeled(String, String)} with the value drawn in the given color.
     */
    public static SpannableString getTextLabeled(String label, String value, int valueColor) {
        SpannableString text = getTextLabeled(label, value);
        int start = text.length() - (value == null ? 0 : value.length());
        setSpan(text, new ForegroundColorSpan(valueColor), start, text.length());
        return text;
    }

    /**
     * Two lines: the count, bold and larger, above the caption.
     */
    public static SpannableString getTabCaption(String count, String caption) {
        String c = count == null ? "" : count;
        SpannableString text = new SpannableString(c + "\n" + (caption == null ? "" : caption));
        setSpan(text, new StyleSpan(Typeface.BOLD), 0, c.length());
        setSpan(text, new RelativeSizeSpan(1.2f), 0, c.length());
        return text;
    }

    public static SpannableString getTabCaption(int count, String caption) {
        return getTabCaption(String.valueOf(count), caption);
    }

    /**
     * A profile counter, with large numbers shortened: 950, 1.2K, 3.4M.
     */
    public static SpannableString getCounter(int count, String caption) {
        String number;
        if (count >= 1_000_000)
            number = shortNumber(count / 1_000_000f) + "M";
        else if (count >= 1_000)
            number = shortNumber(count / 1_000f) + "K";
        else
            number = String.valueOf(count);
        return getTabCaption(number, caption);
    }

    private static String shortNumber(float value) {
        // One decimal, dropped when it is zero: 1.0 -> "1", 1.25 -> "1.2".
        float rounded = (float) Math.floor(value * 10) / 10f;
        if (rounded == (int) rounded) return String.valueOf((int) rounded);
        return String.format(Locale.US, "%.1f", rounded);
    }

    /**
     * The status caption shown as a tappable, underlined word, with its first letter upper-cased
     * ("sold" -> "Sold").
     */
    public static CharSequence getSoldStyle(String status) {
        if (TextUtils.isEmpty(status)) return "";
        String caption = status.substring(0, 1).toUpperCase(Locale.US) + status.substring(1);
        SpannableString text = new SpannableString(caption);
        setSpan(text, new UnderlineSpan(), 0, caption.length());
        return text;
    }

    /**
     * Skips empty ranges, which an exclusive span may not have.
     */
    private static void setSpan(SpannableString text, Object span, int start, int end) {
        if (start < end) text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    //endregion

    //region dates

    /**
     * e.g. "Mar 05, 2024".
     */
    public static String getDate(long timestamp) {
        return new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(new Date(timestamp));
    }

    /**
     * e.g. "2024-03-05 14:07:09".
     */
    public static CharSequence fullDate(long timestamp) {
        return DateFormat.format("yyyy-MM-dd HH:mm:ss", timestamp);
    }

    /**
     * The current local date and time, e.g. "2024-03-05 14:07".
     */
    public static String getSimpleDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
    }

    /**
     * Turns text such as a date into a safe file or folder name: "2024-03-05 14:07:09" becomes
     * "2024-03-05_14-07-09".
     */
    public static String toFilename(CharSequence text) {
        if (text == null) return "";
        return text.toString().trim()
                .replaceAll("[\\\\/:*?\"<>|]", "-")
                .replaceAll("\\s+", "_");
    }

    /**
     * Short age of a comment or model: "now", "5m", "3h", "2d", "4w", then "1y".
     */
    public static String getCommentTimeDiff(long timestamp) {
        long diff = Math.max(0, System.currentTimeMillis() - timestamp);
        if (diff < DateUtils.MINUTE_IN_MILLIS) return "now";
        if (diff < DateUtils.HOUR_IN_MILLIS) return (diff / DateUtils.MINUTE_IN_MILLIS) + "m";
        if (diff < DateUtils.DAY_IN_MILLIS) return (diff / DateUtils.HOUR_IN_MILLIS) + "h";
        if (diff < DateUtils.WEEK_IN_MILLIS) return (diff / DateUtils.DAY_IN_MILLIS) + "d";
        if (diff < DateUtils.YEAR_IN_MILLIS) return (diff / DateUtils.WEEK_IN_MILLIS) + "w";
        return (diff / DateUtils.YEAR_IN_MILLIS) + "y";
    }

    /**
     * Age of a post in words, e.g. "5 minutes ago" or "2 days ago".
     */
    public static CharSequence getTimeDiffPost(long timestamp) {
        long now = System.currentTimeMillis();
        return DateUtils.getRelativeTimeSpanString(Math.min(timestamp, now), now, DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * Whole days from the timestamp until now.
     */
    public static int getDaysDiff(long timestamp) {
        return (int) ((System.currentTimeMillis() - timestamp) / DateUtils.DAY_IN_MILLIS);
    }

    //endregion

    //region parsing

    /**
     * The first integer found in the text, or 0: "12" gives 12, "rez700" gives 700, "frame_3.jpg"
     * gives 3.
     */
    public static int parsInt(String text) {
        if (text == null) return 0;
        String t = text.trim();
        try {
            return Integer.parseInt(t);
        } catch (NumberFormatException ignored) {
        }
        Matcher m = INT_PATTERN.matcher(t);
        if (m.find()) {
            try {
                return Integer.parseInt(m.group());
            } catch (NumberFormatException ignored) {
                // too many digits for an int
            }
        }
        return 0;
    }

    /**
     * The first decimal number found in the text, or 0: "3.7" gives 3.7, "3.7V" gives 3.7.
     */
    public static float parsFloat(String text) {
        if (text == null) return 0f;
        String t = text.trim();
        try {
            return Float.parseFloat(t);
        } catch (NumberFormatException ignored) {
        }
        Matcher m = FLOAT_PATTERN.matcher(t);
        if (m.find()) return Float.parseFloat(m.group());
        return 0f;
    }

    //endregion

    //region open links and files

    /**
     * Opens the link in a browser or matching app. A link saved without a scheme (hotspot links are
     * stored without "https://") gets "https://" first.
     */
    public static void openUrl(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) return;
        String link = url.trim();
        if (!link.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) link = "https://" + link;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No app found to open this link", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a PDF at an absolute path, e.g. a model document in internal storage.
     */
    public static void openFullPathPdf(Context context, String path) {
        openFile(context, new File(path), "application/pdf");
    }

    /**
     * The attachment openers take the file name that StorageRef.downloadAttachment saved in the
     * download directory.
     */
    public static void openPdf(Context context, String filename) {
        openFile(context, new SaveManager(context).getFileFromDownload(filename), "application/pdf");
    }

    public static void openAudio(Context context, String filename) {
        openFile(context, new SaveManager(context).getFileFromDownload(filename), "audio/*");
    }

    public static void openVideo(Context context, String filename) {
        openFile(context, new SaveManager(context).getFileFromDownload(filename), "video/*");
    }

    private static void openFile(Context context, File file, String mimeType) {
        if (!file.exists()) {
            Toast.makeText(context, "File not found", Toast.LENGTH_SHORT).show();
            return;
        }
        String authority = context.getApplicationContext().getPackageName() + ".fileprovider";
        Uri uri = FileProvider.getUriForFile(context, authority, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No app found to open this file", Toast.LENGTH_SHORT).show();
        }
    }

    //endregion

    //region device and app

    /**
     * True when the internal storage has enough free room for a capture or download.
     */
    public static boolean isStorageAvailable() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getAvailableBytes() >= MIN_FREE_STORAGE_BYTES;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Total device RAM in MB.
     */
    public static int getMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return (int) (info.totalMem / (1024 * 1024));
    }

    /**
     * The Insta360 camera SDK ships 64-bit ARM native code only, so the connection needs an
     * arm64-v8a device.
     */
    public static boolean isSupportInsta360Camera() {
        for (String abi : Build.SUPPORTED_64_BIT_ABIS) {
            if ("arm64-v8a".equals(abi)) return true;
        }
        return false;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The app's version name after the prefix, e.g. getVersion("v") gives "v2.4.1".
     */
    public static String getVersion(String prefix) {
        Context context = App.getInstance();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return prefix + info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return prefix;
        }
    }

    /**
     * e.g. "Build 245".
     */
    public static String getBuildNumber(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
            return "Build " + code;
        } catch (PackageManager.NameNotFoundException e) {
            return "Build -";
        }
    }

    /**
     * SHA-1 of the package's signing certificate as upper-case hex without separators, the form
     * Google APIs expect in the X-Android-Cert header. Empty when it cannot be read.
     */
    public static String getSignature(PackageManager pm, String packageName) {
        try {
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
            } else {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                signatures = info.signatures;
            }
            if (signatures == null || signatures.length == 0) return "";
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format(Locale.US, "%02X", b));
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "signature: " + e.getMessage());
            return "";
        }
    }

    /**
     * Who last changed a shared setting; this platform writes "android", as UserSettingPack does.
     */
    public static Object getLastEditor() {
        return "android";
    }

    //endregion
}
