/*
 * Static helpers shared by the app's screens. They load the white-label fonts from assets, show
 * dialogs and toasts, parse and format server date-times, durations and money, turn markdown links
 * into tappable text, report device details as JSON, and pick which screen to open next. Every
 * dialog is posted to `uiThreadHandler`, and it is skipped when its target Activity does not
 * report itself active through `isActivityRunning`. The two toast overloads share
 * `toastIsBeingShown` and `currentToast`, so at most one toast shows at a time; a per-toast Timer
 * clears that state later. Because the handler is built when the class loads,
 * `MobileApp.getCustomAppContext()` must already return a context the first time any member is
 * touched.
 */
package com.veldavik.mobile.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Optional;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.CardUpdateActivity;
import com.veldavik.mobile.activity.PActivity;
import com.veldavik.mobile.activity.PFragmentActivity;
import com.veldavik.mobile.activity.ParkingMapActivity;
import com.veldavik.mobile.activity.ProfileActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.activity.SpaceActivity;
import com.veldavik.mobile.activity.VehicleListActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.services.GPSService;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class ViewUtils {

  private static final String TAG = "ViewUtils";
  /**
   * Set on the UI thread by `toast` and cleared on a Timer thread by `destroyCurrentToast`; it is
   * volatile so the UI thread sees the clear.
   */
  private static volatile boolean toastIsBeingShown = false;
  /**
   * Milliseconds after which the shown toast is cancelled and the flag cleared, for any length
   * other than `Toast.LENGTH_LONG`.
   */
  private static final int SHORT_DELAY = 2000; // 2 seconds
  /**
   * Milliseconds used instead of `SHORT_DELAY` when the toast length is `Toast.LENGTH_LONG`.
   */
  private static final int LONG_DELAY = 3500; // 3.5 seconds
  /**
   * The most recently shown toast; `destroyCurrentToast` cancels whatever this holds when its
   * timer fires.
   */
  private static Toast currentToast;

  /**
   * Bound to the main looper, so every Runnable posted here runs on the UI thread whatever thread
   * the caller is on. It is created during class initialization from the application context.
   */
  private static final Handler uiThreadHandler = new Handler(MobileApp.getCustomAppContext().getMainLooper());

  /**
   * Each call builds a new Typeface from the asset path that Whitelabel supplies; the six getters
   * below follow the same pattern with other font paths.
   */
  public static Typeface getDefaultTypeFace(Context context) {
    final AssetManager assetManager = context.getAssets();
    return Typeface.createFromAsset(assetManager, Whitelabel.getDefaultFont());
  }

  public static Typeface getDefaultBoldTypeFace(Context context) {
    final AssetManager assetManager = context.getAssets();
    return Typeface.createFromAsset(assetManager, Whitelabel.getDefaultFontBold());
  }

  public static Typeface getDefaultHeavyTypeFace(Context context) {
    final AssetManager assetManager = context.getAssets();
    return Typeface.createFromAsset(assetManager, Whitelabel.getDefaultFontHeavy());
  }

  public static Typeface getDefaultLightTypeFace(Context context) {
    final AssetManager assetManager = context.getAssets();
    return Typeface.createFromAsset(assetManager, Whitelabel.getDefaultFontLight());
  }

  public static Typeface getDefaultLightCondensedTypeFace(Context context) {
    final AssetManager assetManager = context.getAssets();
    return Typeface.createFromAsset(assetManager, Whitelabel.getDefaultFontLightCondensed());
  }

  public static Typeface getHelpTypeFace(Context context) {
    final AssetManager assetManager = context.getAssets();
    return Typeface.createFromAsset(assetManager, Whitelabel.getHelpFont());
  }

  public static Typeface getTitleTypeFace(Context context) {
    final AssetManager assetManager = context.getAssets();
    return Typeface.createFromAsset(assetManager, Whitelabel.getTitleFont());
  }

  /**
   * Shows an Error Message that the API server is down.
   */
  public static void showApiErrorMessage() {
    showApiErrorMessage(null);
  }

  /**
   * Shows an Error Message that the API server is down.
   *
   * @param json If not null this json object will be parsed for a {@code reasonclient} for the error message .
   */
  public static void showApiErrorMessage(final JSONObject json) {
    showApiErrorMessage(json, null, null);
  }

  /**
   * Shows an Error Message that the API server is down.
   *
   * @param json     If not null this json object will be parsed for a {@code reasonclient} for the error message.
   * @param runnable The runnable to execute when the dialog is closed.
   */
  public static void showApiErrorMessage(final JSONObject json, final Runnable runnable) {
    showApiErrorMessage(json, null, null, runnable);
  }

  public static void showApiErrorMessage(final JSONObject json, final String title, final String message) {
    showApiErrorMessage(json, title, message, null);
  }

  /**
   * All the shorter overloads end here. The title resolves in this order, where later steps win:
   * the `Strings` default, then local resources when no server strings are stored, then `title`,
   * then `json.reasonclienttitle`. The message resolves the same way: the default, then `message`,
   * then `reasonclient`, then `reasonclientmsg`. For example, `message` "A" with `reasonclient`
   * "B" and `reasonclientmsg` "C" shows "C". Blank or whitespace-only values, JSON nulls, missing
   * keys and JSON type errors leave the previous value in place.
   */
  public static void showApiErrorMessage(final JSONObject json, final String title, final String message,
                                         final Runnable runnable) {
    String errorTitle = Strings.get(R.string.error);
    StringBuilder errorMessage = new StringBuilder().append(Strings.get(R.string.api_error, Strings.get(R.string.app_name)));

    // Fall back to the local resources when no server strings are loaded
    if (!AppData.has("SERVER_STRINGS") && MobileApp.getActivityContext() != null) {
      errorTitle = MobileApp.getActivityContext().getString(R.string.error);
      errorMessage = new StringBuilder()
          .append(MobileApp.getActivityContext().getString(R.string.api_error, MobileApp.getActivityContext().getString(R.string.app_name)));
    }

    // Override values from Parameters, if available
    if (title != null && title.trim().length() > 0) {
      errorTitle = title;
    }
    // `isNull` is true both for a missing key and for an explicit JSON null, so either case skips
    // the lookup.
    if (json != null && !json.isNull("reasonclienttitle")) {
      try {
        final String reasonClientTitle = json.getString("reasonclienttitle");
        if (reasonClientTitle != null && reasonClientTitle.trim().length() > 0) {
          errorTitle = reasonClientTitle;
        }
      } catch (JSONException e) {
        // Ignored
      }
    }
    if (message != null && message.trim().length() > 0) {
      errorMessage = new StringBuilder().append(message);
    }
    if (json != null && !json.isNull("reasonclient")) {
      try {
        final String reasonClient = json.getString("reasonclient");
        if (reasonClient != null && reasonClient.trim().length() > 0) {
          errorMessage = new StringBuilder().append(reasonClient);
        }
      } catch (JSONException e) {
        // Ignored
      }
    }
    if (json != null && !json.isNull("reasonclientmsg")) {
      try {
        final String reasonClientMsg = json.getString("reasonclientmsg");
        if (reasonClientMsg != null && reasonClientMsg.trim().length() > 0) {
          errorMessage = new StringBuilder().append(reasonClientMsg);
        }
      } catch (JSONException e) {
        // Ignored
      }
    }

    // When there is no current activity, or it is not running, nothing is shown and `runnable` is
    // never invoked.
    final Activity activity = MobileApp.getActivityContext();
    if (activity != null && isActivityRunning(activity)) {
      final String finalErrorTitle = errorTitle;
      final String finalErrorMessage = errorMessage.toString();
      // The activity checked here is checked again inside the posted task, so the dialog goes
      // only to that activity, and only while it is still running.
      uiThreadHandler.post(() -> {
        if (isActivityRunning(activity)) {
          new PDialog(activity, finalErrorTitle, finalErrorMessage, runnable).show();
        }
      });
    }
  }

  public static void alert(Context activity, String title, String message) {
    alert(activity, title, message, null);
  }

  /**
   * The dialog is built and shown inside the posted task on the UI thread. An Activity context is
   * shown to only while `isActivityRunning` says so; any other Context type is always shown to.
   * `runnable` is passed to PDialog for when it closes.
   */
  public static void alert(Context activity, String title, String message, Runnable runnable) {
    uiThreadHandler.post(() -> {
      final PDialog dialog = new PDialog(activity, title, message, runnable);
      if (activity instanceof Activity) {
        if (isActivityRunning((Activity) activity)) {
          dialog.show();
        }
      } else {
        dialog.show();
      }
    });
  }

  /**
   * Same gating as `alert`, but PDialog receives separate callbacks for the OK and cancel choices.
   */
  public static void alertOkCancel(Context activity, String title, String message, Runnable okCallback, Runnable cancelCallback) {
    uiThreadHandler.post(() -> {
      final PDialog dialog = new PDialog(activity, title, message, okCallback, cancelCallback);
      if (activity instanceof Activity) {
        if (isActivityRunning((Activity) activity)) {
          dialog.show();
        }
      } else {
        dialog.show();
      }
    });
  }

  /**
   * Same gating as `alert`, with a third callback passed to PDialog for the neutral choice.
   */
  public static void rateTheAppDialog(Context activity, String title, String message, Runnable okCallback, Runnable cancelCallback, Runnable neutralCallback) {
    uiThreadHandler.post(() -> {
      final PDialog dialog = new PDialog(activity, title, message, okCallback, cancelCallback, neutralCallback);
      if (activity instanceof Activity) {
        if (isActivityRunning((Activity) activity)) {
          dialog.show();
        }
      } else {
        dialog.show();
      }
    });
  }

  // Avoids showing multiple overlapping Toasts.
  public static void toast(final Activity activity, final int toastText, final int length) {
    // Toast, by default will show for a fixed amount of time, calling it twice doesn't help
    activity.runOnUiThread(() -> {
      // The check runs on the UI thread, so calls made while a toast is flagged as shown are
      // dropped, not queued. Each overload and the String overload share this flag, so they
      // suppress each other too.
      if (!toastIsBeingShown) {
        currentToast = Toast.makeText(activity, toastText, length);
        currentToast.show();
        toastIsBeingShown = true;
        // For example, `Toast.LENGTH_LONG` gives 3500 ms before the reset, and `LENGTH_SHORT` or
        // any other value gives 2000 ms.
        int delay = SHORT_DELAY;
        if (length == Toast.LENGTH_LONG) delay = LONG_DELAY;
        // Each shown toast starts its own Timer thread, which ends after its one task;
        // destroyCurrentToast then runs on that thread, not the UI thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
          @Override
          public void run() {
            // Cancels the toast and clears the flag, so the next `toast` call can show again.
            destroyCurrentToast();
            timer.cancel(); // ends this toast's timer thread
          }
        }, delay);
      }
    });
  }

  /**
   * Same flow as the resource-id overload above, but the text is passed as a String.
   */
  public static void toast(final Activity activity, final String toastText, final int length) {
    // Toast, by default will show for a fixed amount of time, calling it twice doesn't help
    activity.runOnUiThread(() -> {
      if (!toastIsBeingShown) {
        currentToast = Toast.makeText(activity, toastText, length);
        currentToast.show();
        toastIsBeingShown = true;
        int delay = SHORT_DELAY;
        if (length == Toast.LENGTH_LONG) delay = LONG_DELAY;
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
          @Override
          public void run() {
            destroyCurrentToast();
            timer.cancel(); // ends this toast's timer thread
          }
        }, delay);
      }
    });
  }

  /**
   * Called from the Timer thread; it cancels the toast held in `currentToast` at that moment and
   * reopens the gate.
   */
  private static void destroyCurrentToast() {
    currentToast.cancel();
    toastIsBeingShown = false;
  }

  /**
   * Returns a non-cancelable spinner dialog; showing and dismissing it is left to the caller.
   */
  @Deprecated
  public static ProgressDialog createProgressDialog(final Context context, final String message) {
    final ProgressDialog progressDialog = new ProgressDialog(context);
    progressDialog.setMessage(message);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setCancelable(false);
    return progressDialog;
  }

  /**
   * Configures a PPProgressDialog the same way as `createProgressDialog`: a spinner with the given
   * message that cannot be cancelled, not yet shown.
   */
  public static PPProgressDialog createPPProgressDialog(final Context context, final String message) {
    final PPProgressDialog progressDialog = new PPProgressDialog(context);
    progressDialog.setMessage(message);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setCancelable(false);
    return progressDialog;
  }

  @SuppressLint("SimpleDateFormat")
  static String getFriendlyTimeFromMysqlDateTime(final String dateTime) {
    // This parser has no time zone set, so the string is read in the device's default zone, unlike
    // the GMT parsers below. It is then re-printed in the pattern from `R.string.dateformat`.
    final DateFormat revisedFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // Convert time to format which user prefers
    final SimpleDateFormat preferredFormat = new SimpleDateFormat(Strings.get(R.string.dateformat));
    String timeToReturn = "";
    try {
      timeToReturn += preferredFormat.format(revisedFormat.parse(dateTime));
    } catch (ParseException e) {
      // On a parse failure the input string is returned unchanged.
      timeToReturn = dateTime;
    }
    return timeToReturn;
  }

  @SuppressLint("SimpleDateFormat")
  static String getFriendlyTime(final Date date) {
    // A fixed month/day/year pattern, printed in the device's default time zone.
    return new SimpleDateFormat("MM/dd/yyyy").format(date);
  }

  @SuppressLint("SimpleDateFormat")
  public static Date getDateFromMysqlDateTime(final String dateTime) {
    // The input is read as GMT. If parsing fails, the stack trace is printed and the current time
    // is returned instead of null.
    final DateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date date = new Date();
    try {
      TimeZone gmtZone = TimeZone.getTimeZone("GMT");
      gmtFormat.setTimeZone(gmtZone);
      date = gmtFormat.parse(dateTime);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return date;
  }

  @SuppressLint("SimpleDateFormat")
  static Date getLocalDateFromMysqlDateTime(final String dateTime) {
    final DateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    final Calendar calendar = Calendar.getInstance();
    try {
      TimeZone gmtZone = TimeZone.getTimeZone("GMT");
      gmtFormat.setTimeZone(gmtZone);
      calendar.setTime(gmtFormat.parse(dateTime));
      return calendar.getTime();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * @param dateTime The string to convert, in GMT and in the format yyyy-MM-dd HH:mm:ss
   */
  @SuppressLint("SimpleDateFormat")
  public static Calendar getLocalCalendarFromMysqlDateTime(final String dateTime) {
    // Reads the string as GMT into a Calendar in the default zone. On any exception the Calendar
    // still holds the current time.
    final DateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    final Calendar calendar = Calendar.getInstance();
    try {
      TimeZone gmtZone = TimeZone.getTimeZone("GMT");
      gmtFormat.setTimeZone(gmtZone);
      calendar.setTime(gmtFormat.parse(dateTime));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return calendar;
  }

  /**
   * The input is in seconds. For example, 3725 gives hours = 1, minutes = (3725 − 3600) / 60 = 2
   * and seconds = 5, printed as "1:02:05". An input of 125 has no hours, so it prints "2:05" with
   * minutes unpadded.
   */
  public static String getFormattedElapsedTime(final long lElapsedTime) {
    final long hours = TimeUnit.SECONDS.toHours(lElapsedTime);
    final long minutes = TimeUnit.SECONDS.toMinutes(lElapsedTime - TimeUnit.HOURS.toSeconds(hours));
    final long seconds = lElapsedTime - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);

    return hours > 0 ? String.format(LocaleUtils.getLocale(), "%1$d:%2$02d:%3$02d", hours, minutes, seconds) : String.format(LocaleUtils.getLocale(), "%1$d:%2$02d", minutes, seconds);
  }

  private static String convertMarkdownLinksToAnchorTags(final String markdown) {
    // Matches `[text](url)`, where the text holds no `]` and the url holds no `)`, double quote or
    // whitespace; group 1 is the text and group 2 is the url.
    final Pattern pattern = Pattern.compile("\\[([^\\]]+)\\]\\(([^\\)\\\"\\s]+)\\)");
    final Matcher matcher = pattern.matcher(markdown);
    boolean matched = false;
    final StringBuffer stringBuffer = new StringBuffer();
    while (matcher.find()) {
      if( matcher.groupCount() == 2 ) {
        matched = true;
        String linkText = matcher.group(1);
        String linkUrl = matcher.group(2);
        if (!linkUrl.startsWith("http://") && !linkUrl.startsWith("https://")) {
          linkUrl = "http://" + linkUrl;
        }
        // The replacement is quoted, so a $ or \ in the link text or url stays as it is.
        matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement("<a href=\"" + linkUrl + "\">" + linkText + "</a>"));
      }
    }
    String convertedText;
    // The tail is appended only when something matched; otherwise the original string is returned
    // as is, which lets `setTextWithMarkdownLinks` detect "no links" by equality.
    if (matched) {
      matcher.appendTail(stringBuffer);
      convertedText = stringBuffer.toString();
    } else {
      convertedText = markdown;
    }
    return convertedText;
  }

  /**
   * HTML rendering and link clicks are turned on only when at least one markdown link was
   * converted. Input without such links is set as plain text, so any HTML in it is not
   * interpreted.
   */
  public static void setTextWithMarkdownLinks(final TextView textView, final String inputText) {
    final String afterTransform = convertMarkdownLinksToAnchorTags(inputText);
    if (!afterTransform.equals(inputText)) {
      textView.setText(Html.fromHtml(afterTransform));
      textView.setMovementMethod(LinkMovementMethod.getInstance());
      textView.setLinksClickable(true);
    } else {
      textView.setText(inputText);
    }
  }

  public static String getDollarsFromCents(final String cents) {
    return getDollarsFromCents(Utils.stringToInt(cents));
  }

  /**
   * Numbers are formatted for the app locale, but the currency comes from the operator's currency
   * code. The Java currency symbol is then replaced with the operator's own symbol. For example,
   * 1250 cents becomes 12.5 through float division and is formatted as a currency amount with two
   * decimals in most locales.
   */
  public static String getDollarsFromCents(final int cents) {
    final NumberFormat numberFormat = NumberFormat.getCurrencyInstance(LocaleUtils.getLocale());
    numberFormat.setCurrency(Currency.getInstance(MobileApp.getOperatorSettings().getCurrencyCode()));

    final String currencySymbol = numberFormat.getCurrency().getSymbol();
    PLog.i("Currency symbol: " + currencySymbol);

    return numberFormat.format((float) cents / 100).replace(currencySymbol, MobileApp.getOperatorSettings().getCurrencySymbol());
  }

  /**
   * Splits a minute count into days, hours and minutes. For example, 1505 gives 1505 / 1440 = 1
   * day, a remainder of 65, then 65 / 60 = 1 hour and 65 % 60 = 5 minutes.
   */
  public static String toWords(final int minutes) {
    final int dayInMinutes = 24 * 60;
    final int days = minutes / dayInMinutes;
    int hours = minutes % dayInMinutes;
    final int remainingMinutes = hours % 60;
    hours = hours / 60;
    return toWords(days, hours, remainingMinutes);
  }

  /**
   * Compares up to three numeric parts, and a part that is absent counts as 0. `appVersion` is
   * split on dots, while `minimumVersion` is split on commas. For example, "2.5.1" against "2,5,0"
   * has equal major and minor parts and 1 ≥ 0, so it returns true. Any non-numeric part, or more
   * than three parts, throws inside the try block and yields false.
   */
  public static boolean passedMinVersionCheck(final String appVersion, final String minimumVersion) {
    try {
      final int[] splitVersion = new int[3];
      final int[] splitMinVerson = new int[3];
      final String[] splitAppVersionStrings = appVersion.split("\\.");
      for (int i=0; i<splitAppVersionStrings.length; i++) {
        splitVersion[i] = Integer.parseInt(splitAppVersionStrings[i]);
      }

      final String [] splitMinVersionStrings = minimumVersion.split(",");
      for (int i = 0; i<splitMinVersionStrings.length; i++) {
        splitMinVerson[i] = Integer.parseInt(splitMinVersionStrings[i]);
      }

      if (splitVersion[0] > splitMinVerson[0]) {
        return true;
      } else if (splitVersion[0] == splitMinVerson[0]) {
        if (splitVersion[1] > splitMinVerson[1]) {
          return true;
        } else if (splitVersion[1] == splitMinVerson[1]) {
          if (splitVersion[2] >= splitMinVerson[2]) {
            return true;
          }
        }
      }

    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return false;
  }

  /**
   * Each non-zero part is written as "<n> <unit>", with "s" added when n > 1; parts are joined by
   * single spaces. All zeros give an empty string.
   */
  private static String toWords(final int days, final int hours, final int minutes) {
    final StringBuilder words = new StringBuilder();
    if (days > 0) {
      words.append(days + " " + Strings.get(R.string.day));
      if (days > 1) words.append("s");
    }
    if (hours > 0) {
      if (words.length() > 0) words.append(" ");
      words.append(hours + " " + Strings.get(R.string.duration_hour));
      if (hours > 1) words.append("s");
    }
    if (minutes > 0) {
      if (words.length() > 0) words.append(" ");
      words.append(minutes + " " + Strings.get(R.string.duration_minute));
      if (minutes > 1) words.append("s");
    }
    return words.toString();
  }

  /**
   * Returns a string describing the device, the operating system, the app and the user's location.
   *
   * @return A JSON string containing device and OS details (e.g. osname android, OS version), the app version,
   * the installation id and, if known, the latitude and longitude.
   */
  public static String getPhoneDetails() {
    // Keys are filled in order. If a `put` throws a JSONException, the keys already added are
    // still returned.
    final JSONObject details = new JSONObject();
    try {
      details.put("architecture", System.getProperty("os.arch"));
      details.put("batteryLevel", String.valueOf(getBatteryLevel(MobileApp.getCustomAppContext())));
      details.put("locale", LocaleUtils.getLocale().toString());
      details.put("manufacturer", Build.MANUFACTURER);
      details.put("model", Build.MODEL);
      details.put("kernel", System.getProperty("os.name"));
      details.put("kernelversion", System.getProperty("os.version"));
      details.put("osname", "android");
      details.put("version", Build.VERSION.RELEASE);
      details.put("appversion", Utils.getAppVersion());
      details.put("app_uuid", Utils.getInstallationId());

      final String usrLatitude = GPSService.getUserLatitude();
      final String usrLongitude = GPSService.getUserLongitude();

      // GPS coordinates are included only when both latitude and longitude are known.
      if (usrLatitude != null && usrLongitude != null) {
        details.put("lat", usrLatitude);
        details.put("lng", usrLongitude);
      }

      // A location picked in the location based zone selection overrides the GPS coordinates
      if (AppData.hasAll("LOCATION_BASED_ZONE_SELECTION_LATITUDE", "LOCATION_BASED_ZONE_SELECTION_LONGITUDE")) {
        details.put("lat", AppData.getString("LOCATION_BASED_ZONE_SELECTION_LATITUDE"));
        details.put("lng", AppData.getString("LOCATION_BASED_ZONE_SELECTION_LONGITUDE"));
      }
    } catch (JSONException ignored) {
    }
    return details.toString();
  }

  /**
   * Gets a percentage representing the current charge level of the battery or a default value of 50 if it cannot be determined
   *
   * @param context A valid context to use for getting a system service / broadcast receiver registry
   * @return A float representing the percentage battery charge between 0 and 100
   */
  private static float getBatteryLevel(final Context context) {
    // Registering a null receiver for the sticky battery broadcast returns its last Intent without
    // keeping a registration. For example, a level of 45 on a scale of 100 gives 45.0; if either
    // value is missing, the result is 50.
    final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    final Intent batteryStatus = context.registerReceiver(null, ifilter);
    final int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
    final int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
    return level != -1 && scale != -1 ? ((float) level / scale) * 100.0f : 50;
  }

  /**
   * Only PActivity and PFragmentActivity report their state. Any other Activity counts as not
   * running, so the dialog helpers skip it.
   */
  private static boolean isActivityRunning(final Activity activity) {
    if(activity instanceof PActivity) {
      return ((PActivity)activity).getActivityIsActive();
    } else if(activity instanceof PFragmentActivity) {
      return ((PFragmentActivity)activity).getActivityIsActive();
    }
    return false;
  }

  /**
   * Branches are tried in priority order. When the zone-cash-only signup setting is on and the app
   * is not a fleet app, the user goes to profile signup if there is no zone-cash account, or to
   * card setup if no card is set. Otherwise an existing parked session is reopened; failing all of
   * these, the zone entry screen opens.
   */
  public static Intent proceedToParkingFlow(final Context activity){
    Intent intent;
    ArrayList<PSession> parkedSessions = Session.getParkedSessions();

    if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlySignup() == 1 && !Whitelabel.isFleetApp() && Session.getWhitelabelZoneCashAccount() == null) {
      intent = new Intent(activity, ProfileActivity.class);
      intent.putExtra("whitelabelsignupzonecash", true);
    } else if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlySignup() == 1 && !Whitelabel.isFleetApp() && !Session.parkerHasSetCard()) {
      intent = new Intent(activity, CardUpdateActivity.class);
      intent.putExtra("newOfferCardFlow", true);
      intent.putExtra("zcFundingSourceFlow", true);
      intent.putExtra("fromZoneCashDetailActivity", true);

      if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1)
        intent.putExtra("zoneCashData", Session.getWhitelabelZoneCashAccount().toString());

    } else if(parkedSessions != null && parkedSessions.size() > 0){
      intent = new Intent(activity, SessionActivity.class);
      // Always select the last parked session
      int entryId = parkedSessions.get(parkedSessions.size() - 1).getEntryId();
      // CLEAR_TOP brings an existing SessionActivity to the top instead of stacking another copy.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      Bundle extras = new Bundle();
      extras.putInt("parkerentryid", entryId);
      intent.putExtras(extras);
    } else {
      intent = getZoneEntryIntent();
    }

    return intent;
  }

  public static Intent getZoneEntryIntent() {
    // Builds the zone entry intent through Router, with the extra `paymentFlow` set to true.
    return Router.newIntent(getZoneEntryClass(), new HashMap<String, Object>() {{ put("paymentFlow", true); }});
  }

  /**
   * Precedence: a white-label home activity, then the parking map when
   * `informational_flow_enabled` is on, then the single-zone screens, and finally the zone list.
   * With a single zone, zone type id "3" routes to the vehicle list and any other type, or a null
   * zone, routes to SpaceActivity.
   */
  public static Class<?> getZoneEntryClass() {
    Class<?> entryClass;

      if (Whitelabel.hasHomeActivity()) {
        entryClass = Whitelabel.getHomeActivityClass();
      } else if (Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled")) {
        entryClass = ParkingMapActivity.class;
      } else if (Whitelabel.hasSingleZoneNumber()) {
        if(Whitelabel.getSingleZone() != null && "3".equals(Whitelabel.getSingleZone().getZoneTypeId())) {
          entryClass = VehicleListActivity.class;
        } else
          entryClass = SpaceActivity.class;
      } else {
        entryClass = ZoneActivity.class;
      }

    return entryClass;
  }

  public static boolean validateEmail(final String email) {
    Pattern pattern = Pattern.compile(".+@.+\\..+");
    return pattern.matcher(email).find();
  }


  public static Intent getLandingScreenIntent(final Context activity){
    Intent intent;
    // A pending alternate landing intent wins, and it is cleared before being returned, so it is
    // used only once.
    final Optional<Intent> alternateLandingIntent = Utils.getAlternateLandingActivityIntent();
    if (alternateLandingIntent.isPresent()) {
      Utils.setAlternateLandingActivityWithParams(null, null);
      intent = alternateLandingIntent.get();
    }else if (MobileApp.getOperatorSettings().isParkingEnabled()) {
      intent = proceedToParkingFlow(activity);
    } else {
      PLog.e("ViewUtils", "Not Parking nor Transit enabled!!!");
      intent = ViewUtils.getZoneEntryIntent();
    }
    return intent;
  }

  static void showCurrentActivitySpinner(String message) {
    // Only PActivity and PFragmentActivity have a spinner; for any other current activity, or
    // none, nothing happens.
    if(MobileApp.getActivityContext() instanceof PActivity) {
      ((PActivity)MobileApp.getActivityContext()).showSpinner(message);
    } else if(MobileApp.getActivityContext() instanceof PFragmentActivity) {
      ((PFragmentActivity)MobileApp.getActivityContext()).showSpinner(message);
    }
  }

  /**
   * The counterpart of `showCurrentActivitySpinner`, with the same type checks.
   */
  public static void hideCurrentActivitySpinner() {
    if (MobileApp.getActivityContext() instanceof PActivity) {
      ((PActivity) MobileApp.getActivityContext()).hideSpinner();
    } else if (MobileApp.getActivityContext() instanceof PFragmentActivity) {
      ((PFragmentActivity) MobileApp.getActivityContext()).hideSpinner();
    }
  }

  public static Drawable getDrawable(final Context context, final int id) {
    return getDrawable(context, id, null);
  }

  public static Drawable getDrawable(final Context context, final int id, final Resources.Theme theme) {
    // Before Lollipop the theme-less overload is used, so `theme` is ignored on those versions.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return context.getResources().getDrawable(id);
    }
    return context.getResources().getDrawable(id, theme);
  }

  public static int getColor(final Context context, final int id) {
    return getColor(context, id, null);
  }

  public static int getColor(final Context context, final int id, final Resources.Theme theme) {
    // Before Android M the theme-less overload is used, so `theme` is ignored on those versions.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return context.getResources().getColor(id);
    }
    return context.getResources().getColor(id, theme);
  }

  /**
   * Any string that `Color.parseColor` rejects with an exception yields `Color.TRANSPARENT`, which
   * is 0.
   */
  static int parseColor(final String color) {
    try {
      return Color.parseColor(color);
    } catch (Exception ignored) {
    }
    return Color.TRANSPARENT;
  }

  static public int getStatusBarHeight(Context context) {
    int result = 0;
    // Looks up the platform's `status_bar_height` dimension by name; an id of 0 means it was not
    // found, and the height stays 0.
    int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = context.getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  /**
   * Returns the view's screen rectangle, shifted up by the status bar height and grown by `margin`
   * on every side. For example, a view at (100, 300) measuring 200×50, with a 60 px status bar and
   * margin 10, gives (90, 230, 310, 300). The size comes from an UNSPECIFIED measure pass, not
   * from the laid-out bounds.
   */
  public static RectF getViewFrame(final Context context, final View view, final int margin) {
    view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    final int[] viewBounds = {0, 0}; // [0] = x, [1] = y

    view.getLocationOnScreen(viewBounds);
    final int xMin = viewBounds[0] - margin;
    final int yMin = viewBounds[1] - getStatusBarHeight(context) - margin;
    final int xMax = viewBounds[0] + view.getMeasuredWidthAndState() + margin;
    final int yMax = viewBounds[1] + view.getMeasuredHeightAndState() - getStatusBarHeight(context) + margin;
    return new RectF(xMin, yMin, xMax, yMax);
  }
}
