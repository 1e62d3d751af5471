package ru.lorlalor.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the screens, widgets and the request factory.
 */
public final class AppUtils {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final Pattern BOLD = Pattern.compile("\\*\\*(\\S(?:.*?\\S)?)\\*\\*", Pattern.DOTALL);
    private static final Pattern ITALIC = Pattern.compile("\\*(\\S(?:.*?\\S)?)\\*", Pattern.DOTALL);

    private AppUtils() {
        throw new AssertionError();
    }

    /**
     * Converts dp to whole pixels with the display density.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Pre-21 only: tints the platform overscroll glow and edge with the brand colour. The tint is
     * set on the shared drawable state, so it reaches every scrolling view of the process.
     */
    public static void setOverScroll(Context context) {
        Resources res = context.getResources();
        int color = ContextCompat.getColor(context, R.color.c_prime);
        for (String name : new String[]{"overscroll_glow", "overscroll_edge"}) {
            int id = res.getIdentifier(name, "drawable", "android");
            if (id != 0) {
                res.getDrawable(id).setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The eight EAN-8 digits: the code as a 7-digit zero-padded payload plus its check digit.
     * For example 1234567 gives "12345670".
     */
    public static String getEAN8(int code) {
        String payload = String.format(Locale.US, "%07d", code % 10000000);
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            int digit = payload.charAt(i) - '0';
            // Weights 3,1,3,... from the left for the seven payload digits.
            sum += (i % 2 == 0) ? digit * 3 : digit;
        }
        return payload + (10 - sum % 10) % 10;
    }

    /**
     * The drawable compressed as JPEG and Base64-encoded, as the one element of the list.
     */
    public static List<String> getListStringBase64byDrawable(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
                    Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        List<String> list = new ArrayList<>();
        list.add(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        return list;
    }

    /**
     * Pre-21 only: colours the selection dividers of a date picker's NumberPicker with the brand
     * colour. The field is private, so it is set through reflection and left as is if absent.
     */
    public static void setStyleForDataPicker(Context context, NumberPicker picker) {
        try {
            Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
            field.setAccessible(true);
            field.set(picker, new ColorDrawable(ContextCompat.getColor(context, R.color.c_prime)));
            picker.invalidate();
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Another platform layout: the default divider stays.
        }
    }

    /**
     * Sets black text on the direct TextView (and EditText) children of the group.
     */
    public static void setTextColorBlack(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * True when at least one activity can handle the intent.
     */
    public static boolean isIntentActivities(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Styled text from light markup: **bold** and *italic*, markers removed. A marker counts only
     * next to text (no space inside it), so "5 * 3" stays as typed. Null gives empty text.
     */
    public static CharSequence makeMarkdownedString(String text) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text == null ? "" : text);
        applyMarker(sb, BOLD, 2, Typeface.BOLD);
        applyMarker(sb, ITALIC, 1, Typeface.ITALIC);
        return sb;
    }

    private static void applyMarker(SpannableStringBuilder sb, Pattern pattern, int markerLength, int style) {
        int from = 0;
        Matcher m;
        while ((m = pattern.matcher(sb.toString())).find(from)) {
            sb.delete(m.end() - markerLength, m.end());
            sb.delete(m.start(), m.start() + markerLength);
            int end = m.end() - 2 * markerLength;
            sb.setSpan(new StyleSpan(style), m.start(), end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            from = end;
        }
    }

    /**
     * Whole days left until the end date (Constants.DATE_FORMAT_TIME, device time zone), a
     * started day counting as one. 0 when the date has passed or cannot be read.
     */
    public static int calcDayCount(String to) {
        try {
            long left = Constants.DATE_FORMAT_TIME.parse(to).getTime() - System.currentTimeMillis();
            return left <= 0 ? 0 : (int) ((left + DAY_MS - 1) / DAY_MS);
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Hides the soft keyboard. With no view, the activity's focused view is used, if any.
     */
    public static void hideKeyboard(Context context, View view) {
        if (view == null && context instanceof Activity) {
            view = ((Activity) context).getCurrentFocus();
        }
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyBoard(Context context, View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * True while the soft keyboard covers part of the window: the visible frame of the root view
     * is more than 100 dp shorter than the root view.
     */
    public static boolean isKeyboardShown(Activity activity) {
        View root = activity.getWindow().getDecorView().getRootView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        return root.getHeight() - visible.bottom > dpToPx(activity, 100f);
    }

    public static boolean checkIfPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * HMAC-SHA1 of data keyed with key, both UTF-8, as Base64 without line breaks. Sent as the
     * ClientSignature header.
     */
    public static String CalculateHash(String data, String key) {
        Charset utf8 = Charset.forName(Constants.UTF_8);
        try {
            Mac mac = Mac.getInstance(Constants.HMAC_SHA1_ALGORITHM);
            mac.init(new SecretKeySpec(key.getBytes(utf8), Constants.HMAC_SHA1_ALGORITHM));
            return Base64.encodeToString(mac.doFinal(data.getBytes(utf8)), Base64.NO_WRAP);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
