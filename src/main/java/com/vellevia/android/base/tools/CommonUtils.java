/*
 * Static helpers shared across the app. They map network strings to drawable and colour resources,
 * compare and validate strings, load, downsample, rotate and round-crop bitmaps, run view
 * animations, read streams into strings, toggle the soft keyboard, and parse and format dates.
 * Every animation helper ends in the seven-argument playAnimation overload. Date parsing shares
 * one list of formatters and a small LRU cache of results. Date formatting borrows Locale.US
 * formatters from per-pattern pools and returns them in finally blocks, then picks a time,
 * "yesterday" or date label from daysBetween.
 */
package com.vellevia.android.base.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.vellevia.android.R;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.tasks.AsyncWaitingNetworkTask;
import com.vellevia.android.tasks.SendVelleviaTask;
import com.vellevia.models.LightContact;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common methods used all over the application.
 */
public abstract class CommonUtils {

   /**
    * Lookup used only by fixUnsupportedGreekCharacters, filled once by the static block below;
    * each key is replaced by its value wherever it occurs in a word.
    */
   private final static Map<String, String> characterToReplace = new HashMap<String, String>();
   /**
    * Pattern used for dates in the current year by formatThreadDate and formatConversationDate,
    * for example "Mar 05".
    */
   public static final String DATA_FORMAT_SHORTMONTH_DAY = "MMM dd";
   public static final String DATA_FORMAT_SHORTMONTH_DAY_YEAR_TIME = "MMM dd, yyyy - h:mm a";
   // Greek accented letters and the final sigma mapped to their plain forms
   static {

      characterToReplace.put("\u03ad", "\u03b5");
      characterToReplace.put("\u03cd", "\u03c5");
      characterToReplace.put("\u03af", "\u03b9");
      characterToReplace.put("\u03cc", "\u03bf");
      characterToReplace.put("\u03ac", "\u03b1");
      characterToReplace.put("\u03ae", "\u03b7");
      characterToReplace.put("\u03ce", "\u03c9");

      characterToReplace.put("\u0388", "\u0395");
      characterToReplace.put("\u038e", "\u03a5");
      characterToReplace.put("\u038a", "\u0399");
      characterToReplace.put("\u038c", "\u039f");
      characterToReplace.put("\u0386", "\u0391");
      characterToReplace.put("\u0389", "\u0397");
      characterToReplace.put("\u038f", "\u03a9");


      // Unlike the other entries, this one maps to a Latin letter. No value in this map is also a
      // key, so replacement order does not change the result.
      characterToReplace.put("\u03c2", "s");

   }


   public static boolean isVellevia(final String network) {
      return (network != null && network.equals("vellevia"));
   }

   public static boolean isFacebook(final String network) {
      return (network != null && network.equals("facebook"));
   }

   /**
    * Both "phone" and "contactList" count as phone contacts for every indicator, badge and
    * background lookup below.
    */
   public static boolean isPhone(final String network) {
      return (network != null && (network.equals("phone") || network.equals("contactList")));
   }

   public static boolean isCustomEmail(final String network) {
      return network != null && network.equals("email");
   }

   /**
    * Empty input follows isEmptyOrNull, so whitespace-only strings count as empty. A blank phrase
    * matches only a blank keyword, and a blank keyword matches any phrase. Otherwise the scan
    * compares uppercased first characters cheaply, and uppercases a whole window only on a
    * first-character hit. Example: phrase "Hello", keyword "lL": index 2 has 'l', window "ll"
    * uppercases to "LL", which equals the uppercased keyword, so true is returned.
    */
   public static boolean containsIgnoreCase(final String phrase, final String keyword) {
      boolean result = true;
      if (CommonUtils.isEmptyOrNull(phrase)) {
         result = CommonUtils.isEmptyOrNull(keyword);
      }
      else if (!CommonUtils.isEmptyOrNull(keyword)) {
         if (keyword.length() > phrase.length()) {
            result = false;
         }
         else {
            char keywordFirst = keyword.charAt(0);
            final int keywordLength = keyword.length();
            keywordFirst = Character.toUpperCase(keywordFirst);
            String keywordUpper = null;
            // The bound keeps substring in range: phrase length 5 and keyword length 2 try start
            // indexes 0 to 3 only.
            for (int index = 0; index <= phrase.length() - keywordLength; index++) {
               char phraseCurrentChar = phrase.charAt(index);
               if (Character.toUpperCase(phraseCurrentChar) == keywordFirst) {
                  final String phrasePart = phrase.substring(index, index + keywordLength)
                                                  .toUpperCase();
                  // The keyword is uppercased at most once, and only when some first character
                  // matches.
                  if (keywordUpper == null) {
                     keywordUpper = keyword.toUpperCase();
                  }
                  if (phrasePart.equals(keywordUpper)) {
                     return result;
                  }
               }
            }
            // Reached only when no window matched.
            result = false;
         }
      }
      return result;
   }

   /**
    * Nulls sort after non-null strings: both null gives 0, only a null gives 1, only b null gives
    * -1. Characters are compared after uppercasing. When one string is a prefix of the other, the
    * result is b.length() - a.length(), so the longer string sorts first. Example: a "ab", b "ABC"
    * gives 3 - 2 = 1.
    */
   public static int compareIngoreCase(final String a, final String b) {
      int result = 1;
      if (a == null) {
         if (b == null) {
            result = 0;
         }
      }
      else if (b == null) {
         result = -1;
      }
      else {
         for (int index = 0; index < a.length() && index < b.length(); index++) {
            char _a = a.charAt(index);
            char _b = b.charAt(index);

            _a = Character.toUpperCase(_a);
            _b = Character.toUpperCase(_b);

            if (_a < _b) {
               return -1;
            }
            else if (_a > _b) {
               // Here result still holds 1, meaning a sorts after b.
               return result;
            }
         }
         return b.length() - a.length();
      }
      return result;
   }

   /**
    * Any network that is neither the social one nor a phone value, null included, falls through to
    * the default icon.
    */
   public static int getNetworkIndicatorForConnecting(final String network) {
      return isFacebook(network) ? R.drawable.v3_select_recipients_network_facebook_connect
                                 : isPhone(network) ? R.drawable.v3_select_recipients_network_phone_connect
                                                    : R.drawable.v3_select_recipients_network_vellevia_default;
   }

   /**
    * Get image resource based on parameters
    * 
    * @param network     - network (vellevia/facebook/phone)
    * @param isSelected  - selected status
    * @return  - image resource id
    */
   public static int getNetworkIndicator(final String network, final boolean isSelected) {
      // Checks run in a fixed order: own network, the social one, phone values, then "email". A
      // null network fails the first three checks and reaches network.equals, so callers must pass
      // a non-null value.
      return isVellevia(network) ? R.drawable.v3_select_recipients_network_vellevia_selected
                                 : isFacebook(network) ? (isSelected ? R.drawable.v3_select_recipients_network_facebook_default
                                                                     : R.drawable.v3_select_recipients_network_facebook_default)
                                                       : (isPhone(network)
                                                               ? (isSelected ? R.drawable.v3_2_0_friends_phone_mail_indication
                                                                             : R.drawable.v3_2_0_friends_phone_mail_indication)
                                                               : network.equals("email") ? (isSelected ? R.drawable.v3_2_0_friends_phone_mail_indication
                                                                                                       : R.drawable.v3_2_0_friends_phone_mail_indication)
                                                                                         : (isSelected ? R.drawable.v3_2_0_friends_phone_mail_indication
                                                                                                       : R.drawable.v3_2_0_friends_phone_mail_indication));
   }

   public static int getNetworkIndicatorIcon(final String network) {
      int icon = R.drawable.vellevia_badge;
      // Null and unknown networks keep the vellevia badge.
      if (!isVellevia(network) && network != null) {
         if (isFacebook(network)) {
            icon = R.drawable.facebook_badge;
         }
         else if (isPhone(network)) {
            icon = R.drawable.v3_1_manual_invites_phone_badge;
         }
         else if (network.equals("email")) {
            // Null or unrecognised networks keep the default badge assigned above.
            icon = R.drawable.v3_1_manual_invites_email_badge;
         }
      }
      return icon;
   }

   public static int getNetworkIndicatorIconSpecialFriends(final String network) {
      // Any non-null network other than vellevia or facebook maps to the contact-list badge.
      return isVellevia(network) ? R.drawable.vellevia_badge
                                : ((network == null) ? R.drawable.vellevia_badge : ((isFacebook(network)) ? R.drawable.facebook_badge
                                                                                                          : R.drawable.contact_list));
   }

   public static int getNetworkBackground(final String network) {
      int color;
      color = R.color.v2_network_background_vellevia;
      // The network must not be null. An unknown value is flagged in debug builds and falls back
      // to the vellevia colour.
      if (network.equals("facebook")) {
         color = R.color.v2_network_background_facebook;
      }
      else if (isPhone(network)) {
         color = R.color.v3_0d8880;
      }
      else if (network.equals("email")) {
         color = R.color.v2_network_background_email;
      }
      else if (!network.equals("vellevia")) {
         DebugUtils.throwIllegalStateInCaseOfDebug("Invalid network: " + network);
      }
      return color;
   }

   public static int getNetworkIndicator(final LightContact model, final boolean isSelected) {
      final int _return;
       // A phone contact with no numbers but some emails shows the email indicator. A vellevia
       // contact shows the vellevia indicator whatever its provider is.
       if (isPhone(model.getProvider()) && model.getPhones().isEmpty() && !model.getEmails()
                                                                                      .isEmpty()) {
         // force email
          _return = getNetworkIndicator("email", isSelected);
      } else {
         // A contact flagged by isVellevia is looked up as the app's own network, whatever its
         // provider string says.
         _return = getNetworkIndicator(model.isVellevia() ? "vellevia"
                          : model.getProvider(), isSelected);
      }
      return _return;
   }

   /**
    * Cross-fades a new bitmap into the view: a 400 ms accelerating fade-out, then a 400 ms
    * decelerating fade-in, so the whole change takes about 800 ms. The fade-in is started from the
    * fade-out's end callback, which chains the two steps in order.
    */
   public static void animateImageViewChange(final Context c, final ImageView v, final Bitmap new_image) {
      final Animation anim_out = AnimationUtils.loadAnimation(c, android.R.anim.fade_out);
      anim_out.setInterpolator(new AccelerateInterpolator());
      anim_out.setDuration(400);
      final Animation anim_in = AnimationUtils.loadAnimation(c, android.R.anim.fade_in);
      anim_in.setInterpolator(new DecelerateInterpolator());
      anim_in.setDuration(400);
      anim_out.setAnimationListener(new Animation.AnimationListener() {
         @Override
         public void onAnimationStart(final Animation animation) {
         }


         @Override
         public void onAnimationRepeat(final Animation animation) {
         }


         @Override
         public void onAnimationEnd(final Animation animation) {
            // The bitmap is swapped only once the view is fully faded out, so the change itself is
            // never visible.
            v.setImageBitmap(new_image);
            anim_in.setAnimationListener(new Animation.AnimationListener() {
               @Override
               public void onAnimationStart(final Animation animation) {
               }


               @Override
               public void onAnimationRepeat(final Animation animation) {
               }


               @Override
               public void onAnimationEnd(final Animation animation) {
               } }

            );
            v.startAnimation(anim_in);
         }
      }

      );
      v.startAnimation(anim_out);
   }

   /**
    * Splits the bitmap into maxStep vertical strips of equal whole-pixel width and returns the
    * strip at index step. Steps beyond the last are clamped to the last strip. Example: width 100,
    * maxStep 3 gives strips 33 px wide. Step 5 clamps to 2, so x = 66 and w = min(33, 34) = 33,
    * and the rightmost column is never included. A maxStep of zero divides by zero.
    */
   public static Bitmap cropRect(final Bitmap bitmap, final int step,
                                 final int maxStep) {
      final Bitmap cropped_bitmap;
      int i = step;
      if (step >= maxStep) {
         i = maxStep - 1;
      }
      final int width = (bitmap.getWidth() / maxStep);
      final int x = (width * i);
      final int w = Math.min(width, bitmap.getWidth() - x);
      cropped_bitmap = Bitmap.createBitmap(bitmap, x, 0, w, bitmap.getHeight());
      return cropped_bitmap;
   }

   /**
    * Returns the rotation in degrees. With a uri it reads the media store orientation column, and
    * gives -1 unless exactly one row comes back. With a file name it reads the EXIF tag, and any
    * value other than the three rotations, including a missing tag, gives 0.
    */
   public static int getOrientation(final Context ctx, final String filename, final Uri uri) throws IOException {
      int orientation = -1;
      if (uri != null) {
         // Check if we can get the orientation of the image
         final String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
         @SuppressWarnings("deprecation")
         final Cursor cur = ctx.getContentResolver()
                               .query(uri, orientationColumn,
                                      null, null, null);

         if ((cur != null) && (cur.getCount() == 1)) {
            cur.moveToFirst();
            orientation = cur.getInt(0);
         }

         else {
            orientation = -1;
         }
         // The cursor is closed whether or not a row was read.
         if (cur != null) {
            cur.close();
         }
      }
      else {
         final ExifInterface exif = new ExifInterface(filename);
         final int exifOrientation = exif
                                         .getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

         switch (exifOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
               orientation = 0;
               break;
            case ExifInterface.ORIENTATION_ROTATE_90:
               orientation = 90;
               break;
            case ExifInterface.ORIENTATION_ROTATE_180:
               orientation = 180;
               break;
            case ExifInterface.ORIENTATION_ROTATE_270:
               orientation = 270;
               break;
            default:
               orientation = 0;
         }
      }
      return orientation;
   }

   /**
    * Decodes in two passes. The first reads only the bounds, the second decodes the pixels,
    * downsampled when the upright image exceeds 1024 px on either side. The result is then rotated
    * to its upright orientation. Any exception, including an IOException, is reported to
    * BugHandler and gives null, as does a failed decode.
    */
   public static Bitmap getCorrectlyOrientedImage(final Context ctx, final String filename,
                                                  final Uri uri) throws IOException {
      try {
         if (Logger.LOG) {
            Logger.Log(CommonUtils.class, "getCorrectlyOrientedImage", "BEGIN RAM Free:", CommonUtils.toMB(Runtime.getRuntime()
                                                                                                                 .freeMemory()));
         }

         final Bitmap rotatedBitmap;
         final int orientation = getOrientation(ctx, filename, uri);
         InputStream in = null;
         final BitmapFactory.Options o = new BitmapFactory.Options();
         o.inJustDecodeBounds = true;

         if (uri != null) {
            in = ctx.getContentResolver()
                    .openInputStream(uri);
         }
         else {
            in = new FileInputStream(filename);
         }

         BitmapFactory.decodeStream(in, null, o);
         // The bounds-only pass consumes the stream, so a fresh stream is opened below for the
         // real decode.
         in.close();

         final float FORMAT_ENHANCER = 1024;
         final int imageWidth;
         final int imageHeight;
         // For 90 and 270 degree images the stored width and height are swapped, so the 1024 limit
         // applies to the image as it will be shown.
         if (orientation == 90 || orientation == 270) {
            imageWidth = o.outHeight;
            imageHeight = o.outWidth;
         }
         else {
            imageWidth = o.outWidth;
            imageHeight = o.outHeight;
         }
         final Bitmap correctlyOriented;
         if (uri != null) {
            in = ctx.getContentResolver()
                    .openInputStream(uri);
         }
         else {
            in = new FileInputStream(filename);
         }

         if (imageWidth <= FORMAT_ENHANCER && imageHeight <= FORMAT_ENHANCER) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferQualityOverSpeed = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            correctlyOriented = BitmapFactory.decodeStream(in, null, options);

         }
         else {
            // The sample size is the larger ratio truncated to an int. Example: 3000 x 2000 gives
            // max(2.93, 1.95) = 2.93, so inSampleSize is 2 and the decode is about 1500 x 1000. A
            // ratio below 2 gives 1, which means no downsampling.
            float ratio = Math.max(imageWidth / FORMAT_ENHANCER, imageHeight / FORMAT_ENHANCER);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = (int) ratio;
            options.inPreferQualityOverSpeed = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            correctlyOriented = BitmapFactory.decodeStream(in, null, options);
         }
         in.close();

         if (correctlyOriented == null) {
            rotatedBitmap = null;
         }
         else {
            // An orientation of 0, or -1 from a failed media store lookup, keeps the decoded
            // bitmap unrotated.
            if (orientation > 0) {
               final Matrix matrix = new Matrix();
               matrix.postRotate(orientation);
               rotatedBitmap = Bitmap.createBitmap(correctlyOriented, 0, 0, correctlyOriented.getWidth(),
                                                   correctlyOriented.getHeight(), matrix, false);
               // Marks the rotated result opaque, matching the alpha-free RGB_565 decode above.
               rotatedBitmap.setHasAlpha(false);
               // createBitmap may hand back the same instance, and recycling it then would destroy
               // the returned bitmap.
               if (correctlyOriented != rotatedBitmap) {
                  correctlyOriented.recycle();
               }
            }
            else {
               rotatedBitmap = correctlyOriented;
            }
            if (Logger.LOG) {
               Logger.Log(CommonUtils.class, "getCorrectlyOrientedImage", "END RAM Free:", CommonUtils.toMB(Runtime.getRuntime()
                                                                                                                   .freeMemory()));
            }
         }

         return rotatedBitmap;
      }
      catch (final Exception e) {
         BugHandler.sendException(e);
      }
      return null;
   }

   /**
    * Convert Size in byte to more human-friendly string
    * 
    * @param size - size in bytes
    * @return - human-friendly string with actual size
    */
   public static String toMB(final long size) {
      // Example: 1572864 bytes / 1048576 gives 1.5, returned as "1.5MB".
      final float MB = (1024 * 1024);
      final double _size = ((size / MB) * 1000000) / 1000000;
      return Double.toString(_size) + "MB";
   }

   /**
    * Convert bitmap to circular
    * 
    * @param original - original bitmap
    * @param strokeWidth - stroke width
    * @param strokeColor - stroke color
    * @return Bitmap
    */
   public static Bitmap toCircularWithStroke(final Bitmap original, final int strokeWidth,
                                             final int strokeColor) {
      // The input is recycled on every non-null path. When strokeWidth is positive, either the
      // square crop is recycled below or the crop is the input itself, so callers must not use
      // original afterwards.
      final Bitmap bitmap;

      if (original == null || original.isRecycled()) {
         return null;
      }

      if (strokeWidth <= 0) {
         bitmap = toCircular(original);
      }
      else {
         final Bitmap squaredBitmap;
         // Centre crop to a square. Example: 200 x 300 gives size 200, x = 0 and y = 50.
         final int size = Math.min(original.getWidth(), original.getHeight());

         final int x = (original.getWidth() - size) / 2;
         final int y = (original.getHeight() - size) / 2;

         squaredBitmap = Bitmap.createBitmap(original, x, y, size, size);
         if (squaredBitmap != original) {
            original.recycle();
         }

         bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
         final Canvas canvas = new Canvas(bitmap);

         final Paint paint = new Paint();
         paint.setAntiAlias(true);

         // A zero colour skips the ring fill, so only the shrunken image circle is drawn on a
         // transparent background.
         if (strokeColor != 0) {
            paint.setColor(strokeColor);

            final float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);
         }

         final BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
         paint.setShader(shader);

         // fill the circle with our bitmap, but we need a stroke
         final float r = (size / 2f) - strokeWidth;
         canvas.drawCircle(size / 2f, size / 2f, r, paint);

         // The pixels are already copied into the output bitmap, so the crop is no longer needed.
         squaredBitmap.recycle();
      }

      return bitmap;
   }

   public static Bitmap toBitmap(final Drawable bm) {
      final Bitmap originalImage;

      // The backing bitmap of a BitmapDrawable is returned as is, not copied.
      if (bm instanceof BitmapDrawable) {
         originalImage = ((BitmapDrawable) bm).getBitmap();
      }
      else {
         int width = bm.getIntrinsicWidth();
         // Drawables without an intrinsic size report a non-positive value. Clamping to 1 keeps
         // createBitmap from failing and gives a 1 x 1 bitmap.
         width = (width > 0) ? width : 1;

         int height = bm.getIntrinsicHeight();
         height = (height > 0) ? height : 1;

         originalImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
         final Canvas canvas = new Canvas(originalImage);
         bm.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
         bm.draw(canvas);
      }

      return originalImage;
   }

   public static Drawable toDrawable(final Bitmap bmp) {
      // Uses the application's resources, so the drawable takes the app's display density rather
      // than a particular activity's.
      return new BitmapDrawable(VelleviaApplication.get()
                                                   .getResources(), bmp);
   }

   /**
    * This method returns a bitmap, circle shaped from any bitmap passed
    * 
    * @param original
    *           - A bitmap to convert
    * @return - A bitmap containing the passed bitmap, but shaped as a circle
    */
   public static Bitmap toCircular(final Bitmap original) {
      final Bitmap bitmap;

      if (original == null || original.isRecycled()) {
         return null;
      }

      final Bitmap squaredBitmap;
      // Centre crop to the shorter side. As in toCircularWithStroke, the input is recycled either
      // here or through squaredBitmap below, so callers must not reuse it.
      final int size = Math.min(original.getWidth(), original.getHeight());

      final int x = (original.getWidth() - size) / 2;
      final int y = (original.getHeight() - size) / 2;

      squaredBitmap = Bitmap.createBitmap(original, x, y, size, size);
      if (squaredBitmap != original) {
         original.recycle();
      }

      bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
      final Canvas canvas = new Canvas(bitmap);

      final Paint paint = new Paint();
      final BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
      paint.setShader(shader);
      paint.setAntiAlias(true);

      final float r = size / 2f;
      // One full-size anti-aliased circle painted with the bitmap shader clips the square to a
      // disc. The corners stay transparent in the ARGB_4444 output.
      canvas.drawCircle(r, r, r, paint);

      squaredBitmap.recycle();
      return bitmap;
   }

   /**
    * This method returns a color integer value from a hex color code
    * 
    * @param colorCode
    *           - A hex code of a color, example: #676F98
    * @return - Integer value representing the color
    */
   public static Integer toColor(final String colorCode) {
      Integer color = null;

      // Returns null for null, blank or unparsable codes; parseColor throws on an unknown format,
      // and that is caught and only logged.
      if (colorCode != null && colorCode.trim().length() != 0) {
         try {
            color = Color.parseColor(colorCode);
         }
         catch (final Exception e) {
            if (Logger.LOG) {
               Logger.report(CommonUtils.class, "toColor", e);
            }
         }
      }

      return color;
   }

   @SuppressWarnings("deprecation")
   public static int getAge(final Date dob) {
      final int age;
      if (dob == null) {
         age = -1;
      }
      else {
         final Calendar cal = Calendar.getInstance();
         final int currentYear = cal.get(Calendar.YEAR);

         cal.setTime(dob);

         final int birthYear = cal.get(Calendar.YEAR);
         age = currentYear - birthYear;

      }
      return age;
   }

   /**
    * Returns the birth year itself, not an age, or -1 for a null date.
    */
   public static int getAgeYear(final Date dob) {
      final int year;
      if (dob == null) {
         year = -1;
      }
      else {
         final Calendar cal = Calendar.getInstance();

         cal.setTime(dob);
         year = cal.get(Calendar.YEAR);

      }
      return year;
   }

   public static String getAge(final String dOb) {
      // Expects slash-separated parts with the year third. Example: "12/5/1990" in 2020 gives
      // "30". Fewer than three parts give "". A non-numeric year throws NumberFormatException, and
      // a null input throws a NullPointerException.
      final String[] values = dOb.split("/");
      String user_age = "";
      if (values.length > 2) {
         final String year = values[2];

         final int current_year = Calendar.getInstance()
                                          .get(Calendar.YEAR);
         final int age = current_year - Integer.valueOf(year);
         user_age = String.valueOf(age);
      }

      return user_age;
   }

   public static void fadeIn(final View view, final Context ctx) {
      fadeIn(view, ctx, null);
   }

   public static void fadeOut(final View view, final Context ctx) {
      fadeOut(view, ctx, null);
   }

   public static void slideUp(final View view, final Context ctx, final Runnable onCompleted) {
      // Slide animations run for a fixed 1000 ms and leave the view visible at the end.
      final int duration = 1000;
      final Animation slide_up_animation = AnimationUtils.loadAnimation(ctx, R.anim.slide_up);
      playAnimation(view, slide_up_animation, duration, false, null, onCompleted, 0);
   }

   public static void slideDown(final View view, final Context ctx, final Runnable onCompleted) {
      final int duration = 1000;
      final Animation slide_down_animation = AnimationUtils.loadAnimation(ctx, R.anim.slide_down);
      playAnimation(view, slide_down_animation, duration, false, null, onCompleted, 0);
   }

   public static void fadeIn(final View view, final Context ctx, final Runnable onCompleted) {
      final Animation fade_in_animation = AnimationUtils.loadAnimation(ctx, R.anim.v2_fade_in);
      // This chain ends in the 400 ms overload, so the duration in the animation resource is
      // replaced by 400 ms.
      playAnimation(view, fade_in_animation, false, null, onCompleted);
   }

   public static void fadeInSlow(final View v, final Context ctx) {
      final Animation fade_in_animation = AnimationUtils.loadAnimation(ctx, R.anim.v2_3_fade_in_slow);
      playAnimation(v, fade_in_animation, false, null, null);
   }

   public static void fadeOutSlow(final View v, final Context ctx) {
      final Animation fade_out_animation = AnimationUtils.loadAnimation(ctx, R.anim.v2_3_fade_out_slow);
      // Like the other fade-outs, this passes hideOnEnd true, so the view ends GONE.
      playAnimation(v, fade_out_animation, true, null, null);
   }

   public static void fadeOut(final View view, final Context ctx, final Runnable onCompleted) {
      final Animation fade_out_animation = AnimationUtils.loadAnimation(ctx, R.anim.v2_fade_out);
      playAnimation(view, fade_out_animation, true, null, onCompleted);
   }

   public static void fadeInFast(final View view, final int duration, final Context ctx, final Runnable onCompleted) {
      final Animation fade_in_animation = AnimationUtils.loadAnimation(ctx, R.anim.v2_fade_in);
      playAnimation(view, fade_in_animation, duration, false, null, onCompleted, 0);
   }

   public static void fadeOutFast(final View view, final int duration, final Context ctx, final Runnable onCompleted) {
      final Animation fade_out_animation = AnimationUtils.loadAnimation(ctx, R.anim.v2_fade_out);
      playAnimation(view, fade_out_animation, duration, true, null, onCompleted, 0);
   }

   /**
    * Delegates with no callbacks, no delay and the 400 ms default duration.
    */
   public static void playAnimation(final View view, final Animation animation, final boolean hideOnEnd) {
      playAnimation(view, animation, hideOnEnd, null, null);
   }

   public static void playAnimation(final View view, final Animation animation, final boolean hideOnEnd, final Runnable onStart,
                                    final Runnable onCompleted) {
      playAnimation(view, animation, hideOnEnd, onStart, onCompleted, 0);
   }

   public static void playAnimation(final View view, final Animation animation, final boolean hideOnEnd, final Runnable onStart,
                                    final Runnable onCompleted, final long delayBeforeStarting) {
      playAnimation(view, animation, 400, hideOnEnd, onStart, onCompleted, delayBeforeStarting);
   }

   public static void playAnimation(final View view, final Animation animation, final int duration, final boolean hideOnEnd, final Runnable onStart,
                                    final Runnable onCompleted, final long delayBeforeStarting) {
      // A null view does nothing: no animation starts and neither callback ever runs.
      if (view != null) {
         // Setting a listener replaces any earlier one, so sharing one Animation instance between
         // calls drops the previous callbacks.
         animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
               if (onStart != null) {
                  onStart.run();
               }
               // The view is made visible only after onStart runs, so onStart still sees its
               // previous visibility.
               view.setVisibility(View.VISIBLE);
            }


            @Override
            public void onAnimationRepeat(final Animation animation) {
            }


            @Override
            public void onAnimationEnd(final Animation animation) {
               // The view is hidden before onCompleted runs, so the callback sees it as GONE.
               if (hideOnEnd) {
                  view.setVisibility(View.GONE);
               }
               if (onCompleted != null) {
                  onCompleted.run();
               }
            }
         }

         );
         animation.setStartOffset(delayBeforeStarting);
         // Clears any running animation on the view before the new one starts.
         view.clearAnimation();
         animation.setDuration(duration);
         view.startAnimation(animation);
      }
   }

   /**
    * Downsamples so that neither side exceeds roughly 600 px. If the bounds pass fails, the ratio
    * stays 1 and the file is decoded at full size. The decode itself returns null for an
    * unreadable file.
    */
   public static Bitmap toScaledProfileImage(final String filePath) {
      float ratio = 1;
      try {
         final BitmapFactory.Options options = new BitmapFactory.Options();
         options.inJustDecodeBounds = true;
         final InputStream inputStream = new FileInputStream(filePath);

         BitmapFactory.decodeStream(inputStream, null, options);
         inputStream.close();

         final float FORMAT_ENHANCER = 600; // Determine the profile image
                                            // sizes
         final int imageWidth = options.outWidth;
         final int imageHeight = options.outHeight;

         if (imageWidth > FORMAT_ENHANCER || imageHeight > FORMAT_ENHANCER) {
            final float widthRatio = imageWidth / FORMAT_ENHANCER;
            final float heightRatio = imageHeight / FORMAT_ENHANCER;
            // Example: 1200 x 900 gives max(2.0, 1.5) = 2, which halves both sides. 700 x 500
            // gives about 1.17, which truncates to an inSampleSize of 1 and so keeps the full
            // size.
            ratio = Math.max(widthRatio, heightRatio);

         }
      }
      catch (final Exception e) {
      }

      final Bitmap bm;
      if (ratio != 1) {
         final BitmapFactory.Options options = new BitmapFactory.Options();
         options.inSampleSize = (int) ratio;
         bm = BitmapFactory.decodeFile(filePath, options);
      }
      else {
         bm = BitmapFactory.decodeFile(filePath);
      }
      return bm;
   }

   public static byte[] toJPEG(final Bitmap bm) {
      final byte[] bytes;
      if (bm == null) {
         bytes = new byte[0];
      }
      else {
         final ByteArrayOutputStream out = new ByteArrayOutputStream();
         // JPEG at quality 80. A null bitmap gives an empty array rather than null.
         bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
         bytes = out.toByteArray();
      }
      return bytes;
   }

   public static Bitmap toBitmap(final byte[] image) {
      final java.io.InputStream is = new ByteArrayInputStream(image);
      // Gives null when the bytes are not a decodable image; a null array throws.
      final Bitmap bmp = BitmapFactory.decodeStream(is);
      return bmp;
   }

   public static Bitmap loadBitmapFrom(final Uri selectedImage, final Context ctx) throws FileNotFoundException {
      // Decode image size

      final BitmapFactory.Options o = new BitmapFactory.Options();
      o.inJustDecodeBounds = true;
      final InputStream is1 = ctx.getContentResolver()
                                 .openInputStream(selectedImage);
      BitmapFactory.decodeStream(is1, null, o);
      // The bounds pass has consumed this stream, so a second one is opened for the real decode.
      closeQuietly(is1);

      // The new size we want to scale to
      final int REQUIRED_SIZE = 100;

      // Find the correct scale value. It should be the power of 2.
      int width_tmp = o.outWidth;
      int height_tmp = o.outHeight;
      // Starts at 4 and doubles for each halving that keeps both sides at 100 px or more. Example:
      // 1600 x 1200 halves to 800 x 600, 400 x 300 and 200 x 150, stopping before 100 x 75, so
      // scale is 32. Even a small image is sampled by at least 4.
      int scale = 4;
      while ((true)) {
         if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) { break; }
         width_tmp /= 2;
         height_tmp /= 2;
         scale *= 2;
      }

      final BitmapFactory.Options o2 = new BitmapFactory.Options();
      o2.inSampleSize = scale;
      final InputStream is2 = ctx.getContentResolver()
                                 .openInputStream(selectedImage);
      try {
         return BitmapFactory.decodeStream(is2, null, o2);
      }
      finally {
         // Closed in finally, so the stream is released even when decoding throws.
         closeQuietly(is2);
      }
   }

   public static void closeQuietly(final InputStream is) {
      if (is != null) {
         try {
            is.close();
         }
         catch (final IOException e) {
            // nothing more to do
         }
      }
   }

   public static boolean isTrue(final String booleanAsString) {
      // Null gives false; any letter case of "true" gives true.
      return (booleanAsString != null) && booleanAsString.equalsIgnoreCase("true");
   }

   public static boolean isPortrait(final Context ctx) {
      return ctx.getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
   }

   public static boolean isDeviceWidthLessThan(final int widthInPixels, final Context ctx) {
      final DisplayMetrics displaymetrics = ctx.getResources()
                                               .getDisplayMetrics();
      // Equal counts as less, so a width exactly equal to the limit returns true.
      return displaymetrics.widthPixels <= widthInPixels;
   }

   public static boolean isDeviceHeightLessThan(final int heightInPixels, final Context ctx) {
      final DisplayMetrics displaymetrics = ctx.getResources()
                                               .getDisplayMetrics();
      return displaymetrics.heightPixels <= heightInPixels;
   }

   public static int getDeviceHeight(final Context ctx) {

      final DisplayMetrics displaymetrics = ctx.getResources()
                                               .getDisplayMetrics();
      return displaymetrics.heightPixels;

   }

   public static int getDeviceWidth(final Context ctx) {
      final DisplayMetrics displaymetrics = ctx.getResources()
                                               .getDisplayMetrics();
      return displaymetrics.widthPixels;
   }

   /**
    * The pixel value is truncated, not rounded. Example: 10 dp at density 1.5 gives 15, at density
    * 1.33 gives 13.
    */
   public static int toPixelsFromDP(final int dp, final Context ctx) {
      // convert the dps to pixels, based on density scale
      return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources()
                                                                                  .getDisplayMetrics());

   }

   public static String toString(final Date date) {
      final String result;
      if (date == null) {
         result = "";
      }
      else {
         final Calendar cal = Calendar.getInstance();
         cal.setTime(date);
         final int mDay = cal.get(Calendar.DAY_OF_MONTH);
         final int mMonth = cal.get(Calendar.MONTH);
         final int mYear = cal.get(Calendar.YEAR);

         // Day and month are not zero-padded, and Calendar.MONTH is zero-based, hence the + 1.
         // Example: 5 March 2020 gives "5/3/2020".
         result = (mDay + "/" + (mMonth + 1) + "/" + mYear);
      }
      return result;

   }

   public static String toStringYMD(final Date date, final Context ctx, final Date TODAY) {
      final String result;
      if (date == null) {
         result = "";
      }
      else {
         final Calendar cal = Calendar.getInstance();
         cal.setTime(date);

         // A date on or after TODAY's day counts 0 days, so later dates also show the hour.
         final int days = daysBetween(cal.getTime(), TODAY);

         if (days == 0) {
            result = new SimpleDateFormat(DATE_FORMAT_HOUR, Locale.getDefault())
            .format(date);
         }
         else if (days == 1) {
            result = ctx.getString(R.string.v2_yesterday);
         }
         else {
            final int mDay = cal.get(Calendar.DAY_OF_MONTH);
            final int mMonth = cal.get(Calendar.MONTH);
            final int mYear = cal.get(Calendar.YEAR);

            // Unpadded year-month-day. Example: 5 March 2020 gives "2020-3-5".
            result = (mYear + "-" + (mMonth + 1) + "-" + mDay);
         }

      }
      return result;
   }

   public static String toString(final String description, final InputStream is) {
      // Warns when called on the main thread, since reading a network stream blocks.
      if (Looper.getMainLooper() == Looper.myLooper()) {
         DebugUtils.throwIllegalStateInCaseOfDebug("Executing toString in main thread!!!!");
      }
      final long start = System.currentTimeMillis();

      int size = 0;
      String toReturn = "";
      try {

         Scanner s = new Scanner(is);

         try {
            // The \A delimiter makes the whole remaining input one token, so the loop normally
            // runs once. An empty stream gives "".
            s = s.useDelimiter("\\A");

            try {
               while (s.hasNext()) {
                  toReturn += s.next();
               }
            }
            finally {
               s.close();
            }
         }
         finally {
            s.close();
         }

         // Byte count in the platform default charset, used only for the log line below.
         size = toReturn.getBytes().length;

      }
      catch (Exception e) {
         // Falls back to "{}" so callers that parse the result as JSON get an empty object.
         toReturn = "{}";
         BusinessException.newUnexpected("Error while parsing response for " + description, e);
      }
      finally {
         if (Logger.LOG) {
            Logger.Log(CommonUtils.class, "toString for ", description, " took: ", System.currentTimeMillis() - start, "ms memory consumed: ", size, "Bytes");
         }

         try {
            // The caller's stream is closed here in every case.
            is.close();
         }
         catch (IOException e) {
            BusinessException.newUnexpected("Error while closing connection for " + description, e);
         }
      }

      return toReturn;

   }

   @SuppressWarnings("resource")
   public static String toStringOld(final String description, final InputStream is) throws IOException {

      if (Looper.getMainLooper() == Looper.myLooper()) {
         DebugUtils.throwIllegalStateInCaseOfDebug("Executing toString in main thread!!!!");
      }
      final long start = System.currentTimeMillis();

      String toReturn;

      long size = 0;
      try {
         try {

            int current = 0;

            final BufferedInputStream bis = new BufferedInputStream(is);
            try {
               final ByteArrayBuffer buf = new ByteArrayBuffer(500);
               try {
                  while ((current = bis.read()) != -1) {
                     buf.append((byte) current);
                     // Updated after every byte, so the error report shows how far reading got
                     // before failing.
                     size = buf.length();
                  }

                  toReturn = new String(buf.toByteArray());
               }
               finally {
                  buf.clear();
               }
            }
            finally {
               bis.close();
            }
         }
         finally {
            is.close();
         }

      }
      catch (Exception e) {
         toReturn = "{}";
         BugHandler.sendException(e);
      }
      catch (OutOfMemoryError e) {
         toReturn = "{}";

         BugHandler.sendExceptionMap(new HashMap<String, String>(Collections.singletonMap("String size", size + "")), new IllegalStateException(e));

      }
      finally {
         if (Logger.LOG) {
            Logger.Log(CommonUtils.class, "toString for ", description, " took: ", System.currentTimeMillis() - start, "ms memory consumed: ", size, "Bytes");
         }
      }

      return toReturn;

   }

   public static boolean isKindleFire() {
      // True only when the manufacturer matches exactly and the model is the named one or starts
      // with "KF".
      return Build.MANUFACTURER.equals("Amazon")
             && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF"));
   }

   public static boolean isOlderThanAPI18() {
      return isAndroidOlderThan(18);
   }

   public static boolean isAndroidOlderThan11() {
      return isAndroidOlderThan(11);
   }

   public static boolean isAndroidOlderThan(int version) {
      // Strictly older: isAndroidOlderThan(18) is true on API 17 and below.
      return android.os.Build.VERSION.SDK_INT < version;
   }

   public static boolean isValidPhone(final String phone) {
      // Needs more than 6 characters and digits only, except for an optional leading "+" or "00",
      // which may be followed by up to 10 digits and a hyphen. Example: "1234567" passes, "123456"
      // is too short, and "123-4567" fails because a hyphen is allowed only after the
      // international prefix.
      return phone != null && phone.length() > 6 &&  Pattern.matches("((\\+|00)(\\d{0,10}-)?)?\\d{1,15}", phone);
   }

   public static boolean isValidEmail(String email) {
      // The top-level part after the last dot must be 2 to 4 letters, so a longer ending fails. A
      // plus sign is not allowed before the at sign.
      return email != null && Pattern.matches("[A-Za-z0-9._%-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}", email);
   }

   public static boolean isValidFullName(String fullName) {
      // Requires two to four space-separated parts of 2 to 32 characters each. Because "." also
      // matches spaces, a part may itself contain spaces. A single word always fails; "ab cd"
      // passes.
      return fullName != null && Pattern.matches(".{2,32}([ ].{2,32}){1,3}", fullName);
   }

   public static void hideKeyboard(final Context ctx, final View v) {
      // Activities also get their window input mode set to keep the keyboard hidden. Without a
      // view, that is the only effect.
      if (ctx instanceof Activity) {
         ((Activity) ctx).getWindow()
                         .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      }
      if (v != null) {
         final InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
         // The view's window token identifies which window's keyboard to close.
         imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
      }
   }

   public static void showKeyboard(final Context ctx, final View v) {
      // Mirrors hideKeyboard: the window mode is set to visible, then the keyboard is requested
      // for the given view.
      if (ctx instanceof Activity) {
         ((Activity) ctx).getWindow()
         .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
      }
      final InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
      imm.showSoftInput(v, 0);
   }

   public static boolean isAdroidNewerThan16() {
      return Build.VERSION.SDK_INT >= 16;
   }

   public static boolean isNewAdroid() {
      return Build.VERSION.SDK_INT >= 11;
   }

   public static int length(String s) {
      return s == null ? 0 : s.length();
   }

   public static String getString(JSONObject json, String[] potentialKeys) {

      // The first key present wins, even when its value is empty; the order of potentialKeys sets
      // the priority.
      for (String potentialKey : potentialKeys) {
         if (json.has(potentialKey)) {
            final String result =  json.optString(potentialKey);
            return result;
         }
      }

      // No key present: flagged in debug builds, otherwise null is returned.
      DebugUtils.throwIllegalStateInCaseOfDebug("There is not any of the potential keys: " + toString(potentialKeys));
      return null;
   }

   public static String jsonQuoted(final String s) {
      // quote adds the surrounding double quotes and escapes the content, so null becomes a quoted
      // empty string.
      return s == null ? JSONObject.quote("") : JSONObject.quote(s);
   }

   public static String initCap(final String input) {
      if (input != null && input.length() > 0) {
         // Only the first character changes. Locale.ENGLISH keeps device locale casing rules out
         // of the result.
         return input.substring(0, 1)
                     .toUpperCase(Locale.ENGLISH) + input.substring(1, input.length());
      }
      else {
         return input;
      }
   }

   public static boolean isEmptyOrNull(final Collection s) {
      return (s == null) || s.size() == 0;
   }

   public static boolean isEmptyOrNull(final CharSequence s) {
      boolean result = true;
      // trim removes leading and trailing characters up to the space character, tabs and line
      // breaks included. Example: " \n\t " is empty, "a b" is not.
      if ((s == null) || s.length() == 0) {
         result = true;
      }
      else {
         String _s = s.toString();
         _s = _s.trim();
         if (_s.length() == 0) {
            result = true;
         }
         else {
            if (_s.contains("\n")) {
               _s = _s.replaceAll("\n", "");
               if (_s.length() == 0) {
                  result = true;
                  return result;
               }
            }
            if (_s.contains("\r")) {
               _s = _s.replaceAll("\r", "");
               if (_s.length() == 0) {
                  result = true;
                  return result;
               }
            }
            if (_s.contains("\t")) {
               _s = _s.replaceAll("\t", "");
               if (_s.length() == 0) {
                  result = true;
                  return result;
               }
            }
            result = false;
         }
      }

      return result;
   }

   public static boolean hasText(final String s) {
      return !isEmptyOrNull(s);
   }

   public static String toString(final String[] data) {
      // Joins with "," and no spaces. Null elements appear as "null", and an empty array gives "".
      final StringBuilder tmp = new StringBuilder();

      boolean isFirst = true;
      for (String a : data) {

         if (!isFirst) {
            tmp.append(",");
         }
         tmp.append(a);
         isFirst = false;
      }
      return tmp.toString();
   }

   public static void cancelTask(AsyncTask task) {
      // SendVelleviaTask instances are never cancelled here. Other tasks are cancelled with
      // interruption allowed, and waiting network tasks are also interrupted.
      if (task != null && !(task instanceof SendVelleviaTask)) {
         if (Logger.LOG) {
            Logger.Log(CommonUtils.class, "cancelTask", task.getClass().getName());
         }

         // The true argument allows the running task thread to be interrupted.
         task.cancel(true);
         if (task instanceof AsyncWaitingNetworkTask) {
            ((AsyncWaitingNetworkTask) task).interrupt();
         }

      }
   }

   /**
    * Calls isDestroyed by reflection. Any failure, such as a missing method or a null activity,
    * leaves the result false. On API levels below 11 no lookup is made and false is returned.
    */
   public static boolean isDestroyed(Activity activity) {
      boolean destroyed = false;
      try {
         if (isNewAdroid()) {
            Method m = activity.getClass().getMethod("isDestroyed");
            destroyed = (Boolean) m.invoke(activity);
         }
      }
      catch (Exception e) {/* we can't know, just return false */}
      return destroyed;
   }


   public static String nullToEmpty(String str) {
      return str == null ? "" : str;
   }


   /**
    * This is an hack to handle cases like this: Κουκάκι, which when converting to UPPERCASE gets messed
    *
    * @param word - Any string that needs to be UPPERCASED
    */
   public static String fixUnsupportedGreekCharacters(String word) {
      // Every occurrence of each key is replaced. A null word throws a NullPointerException.
      for (Map.Entry<String, String> entry : characterToReplace.entrySet()) {
         final String oldString = entry.getKey();
         word = word.replace(oldString, entry.getValue());

      }
      return word;
   }

   public static int compareDates(Date a, Date b) {
      // Nulls sort first; a null a gives -1 even when b is also null.
      return (a == null ? -1 : (b == null ? 1 : a.compareTo(b)));
   }

   public static String extractDateOfBirth(final JSONObject json) throws JSONException {
      // Keys are tried in constant order. A present but blank value is skipped, and the next key
      // is tried.
      for (final String key : VelleviaConstants.JSON_KEY_DATE_OF_BIRTH) {
         if (json.has(key)) {
            final String dateOfBirth = json.getString(key);
            if (dateOfBirth != null && dateOfBirth.trim().length()!=0) {
               return dateOfBirth;
            }
         }
      }


      return null;
   }

   @Deprecated
   public static Date parseDateOfBirth(final JSONObject json) throws JSONException {
      // A null json, or no usable key, gives null, because parseDate returns null for a null
      // string.
      return json == null ? null : parseDate(extractDateOfBirth(json));
   }

   public static CharSequence toDayMonthString(Date date) {
      // Formatted with a US-locale pooled formatter. Example: 5 March gives "0503".
      return formatUsingPool("ddMM", date);
   }


   /**
    * Shared across threads and tried in the order of POTENTIAL_DATE_FORMATS; the first format that
    * parses wins.
    */
   private final static List<SimpleDateFormat> formats = new ArrayList<SimpleDateFormat>();
   /**
    * Set only when the constant list contains "d-M". Dates parsed with it have no year, so
    * parseDate replaces it with the current one.
    */
   private static SimpleDateFormat dateWithoutYearFormat;

   static {

      for (String potentialFormat : VelleviaConstants.POTENTIAL_DATE_FORMATS) {
         final SimpleDateFormat format = new SimpleDateFormat(potentialFormat, Locale.getDefault());
         formats.add(format);
         if (potentialFormat.equals("d-M")) {
            dateWithoutYearFormat = format;
         }
      }

   }


   /**
    * Holds up to 50 parse results keyed by the raw string, failures included. The same Date
    * instance is handed to every caller, so callers must not modify it.
    */
   private static final LruCache<String, Date> convertedDates = new LruCache<String, Date>(50);

   /**
    * A safe way to parse a date. This code will loop through multiple formats to parse a date.
    *
    * @param dob - String representation of date
    * @return Date object if parsed safely, otherwise {@link VelleviaConstants#DATE_0}; null for an empty input
    *
    */
   @Deprecated
   public static Date parseDate(final String dob) {
      Date converted;
      if ((dob == null) || (dob.trim()
                               .length() == 0)) {
         converted = null;
      }
      else {
         // A cache hit skips every format. Failures were cached as DATE_0, so they are not
         // retried.
         converted = convertedDates.get(dob);
         if (converted == null) {

            for (final SimpleDateFormat f : formats) {
               // SimpleDateFormat keeps mutable state while parsing, so each shared formatter is
               // locked for the duration of its parse.
               synchronized (f) {
                  try {

                     // parse(String) may stop before the end of the text, so an earlier format can
                     // succeed on a string meant for a later one.
                     converted = f.parse(dob);
                        if (f == dateWithoutYearFormat) {
                           // Both sides use years counted from 1900, so the parsed day and month
                           // are kept in the current year.
                           converted.setYear(new Date().getYear());
                        }

                     break;
                  }
                  catch (final Exception e) {
                     // keep trying to parse
                  }
                }
            }
         }
         if (converted == null) {
            // An unparsable non-blank string gives the DATE_0 constant rather than null.
            converted = VelleviaConstants.DATE_0;
         }

         convertedDates.put(dob, converted);
      }

      return converted;
   }

   /**
    * Pools of Locale.US formatters, so weekday and month names are always English. Each call
    * borrows a formatter and returns it in finally.
    */
   private static final ObjectsPool<SimpleDateFormat> weekdayFormatterPool = new DateFormatterPool("EEEE");
   private static final ObjectsPool<SimpleDateFormat> shortMonthAndYearFormatterPool = new DateFormatterPool("MMM, yyyy");

   /**
    * Creates US-locale formatters for one fixed pattern. reset is a no-op, so formatters go back
    * into the pool unchanged.
    */
   private static class DateFormatterPool extends ObjectsPool<SimpleDateFormat> {
      
      private String format; 

      public DateFormatterPool(String format) {
         super(20);
         this.format = format;
      }

      @Override
      protected void reset(SimpleDateFormat obj) {
      }

      @Override
      protected SimpleDateFormat newInstance() {
         return new SimpleDateFormat(format, Locale.US);
      }
      
   }

   public static String weekday(final Calendar cal) {
      final SimpleDateFormat f = weekdayFormatterPool.newObject();
      try {
         // Full day name, for example "Monday".
         return f.format(cal.getTime());
      }
      finally {
         weekdayFormatterPool.freeObject(f);
      }
   }

   public static String shortMonthAndYear(final Calendar cal) {
      final SimpleDateFormat f = shortMonthAndYearFormatterPool.newObject();
      try {
         // Example: "Mar, 2020".
         return f.format(cal.getTime());
      }
      finally {
         shortMonthAndYearFormatterPool.freeObject(f);
      }
   }

   /**
    * Gets the number of days between 2 dates.
    *
    * @param d1 - first date
    * @param d2 - second date
    * @return int - the amount of days
    */
   public static int daysBetween(final Date d1, final Date d2) {
      // Counts whole calendar days from d1 forward to d2. The time fields are cleared, so only the
      // day matters. Example: Monday 23:00 to Wednesday 01:00 gives 2. A d1 on or after d2's day
      // gives 0, and the count stops at 20.
      final Calendar a = Calendar.getInstance();
      a.setTime(d1);
      a.set(Calendar.HOUR_OF_DAY, 0);
      a.set(Calendar.HOUR, 0);
      a.set(Calendar.MINUTE, 0);
      a.set(Calendar.SECOND, 0);
      a.set(Calendar.MILLISECOND, 0);

      final Calendar b = Calendar.getInstance();
      b.setTime(d2);
      b.set(Calendar.HOUR_OF_DAY, 0);
      a.set(Calendar.HOUR, 0);
      b.set(Calendar.MINUTE, 0);
      b.set(Calendar.SECOND, 0);
      b.set(Calendar.MILLISECOND, 0);

      int daysBetween = 0;

      while (a.before(b) && (daysBetween < 20)) {
         a.add(Calendar.DAY_OF_MONTH, 1);
         daysBetween++;
      }

      if (daysBetween >= 30) {
         daysBetween = Integer.MAX_VALUE; // to simulate that 2 dates are somehow away...
      }
      return daysBetween;
   }

    /* FORMATTING METHODS */

   private static final ConcurrentHashMap<String, DateFormatterPool> DATE_FORMATTER_POOL_BY_DATE_FORMAT = new ConcurrentHashMap<String, CommonUtils.DateFormatterPool>();

   /**
    * Synchronized, so the check-then-put that lazily creates one pool per pattern runs for one
    * caller at a time. Example: "MMM dd, yyyy" gives "Mar 05, 2020".
    */
   private static synchronized CharSequence formatUsingPool(String format, Date date) {
      if (!DATE_FORMATTER_POOL_BY_DATE_FORMAT.containsKey(format)) {
         DATE_FORMATTER_POOL_BY_DATE_FORMAT.put(format, new DateFormatterPool(format));
      }
      final DateFormatterPool pool = DATE_FORMATTER_POOL_BY_DATE_FORMAT.get(format);
      final SimpleDateFormat formatter = pool.newObject();
      try {
         return formatter.format(date);
      } finally {
         pool.freeObject(formatter);
      }
   }

   /**
    * Shares the pool map with formatUsingPool, so a pattern has one pool for both formatting and
    * parsing. A ParseException propagates after the formatter is returned.
    */
   public static synchronized Date parseDateUsingPool(String format, String dateAsString) throws ParseException {
      if (!DATE_FORMATTER_POOL_BY_DATE_FORMAT.containsKey(format)) {
         DATE_FORMATTER_POOL_BY_DATE_FORMAT.put(format, new DateFormatterPool(format));
      }
      final DateFormatterPool pool = DATE_FORMATTER_POOL_BY_DATE_FORMAT.get(format);
      final SimpleDateFormat formatter = pool.newObject();
      try {
         return formatter.parse(dateAsString);
      } finally {
         pool.freeObject(formatter);
      }
   }

   private static final String ORDINAL_NUMBER_1 = "%dst";
   private static final String ORDINAL_NUMBER_2 = "%dnd";
   private static final String ORDINAL_NUMBER_3 = "%drd";
   private static final String ORDINAL_NUMBER_GREATER_OR_EQUAL_TO_4_FORMAT = "%dth";


   public static String dayOfMonthToOrdinalNumber(int number) {
      final String result;
      // 1, 21 and 31 take "st", 2 and 22 take "nd", 3 and 23 take "rd", and every other day in
      // range, 11 to 13 included, takes "th".
      if (number >= 1 && number <= 31) {
         switch (number) {
            case 1:
            case 21:
            case 31:
               result = String.format(ORDINAL_NUMBER_1, number);
               break;
            case 2:
            case 22:
               result = String.format(ORDINAL_NUMBER_2, number);
               break;
            case 3:
            case 23:
               result = String.format(ORDINAL_NUMBER_3, number);
               break;
            default:
               result = String.format(ORDINAL_NUMBER_GREATER_OR_EQUAL_TO_4_FORMAT, number);
         }
      }
      else {
         if (Logger.LOG) {
            // Out-of-range numbers throw only when Logger.LOG is set; otherwise the plain number
            // is returned, for example 0 gives "0".
            throw new IllegalStateException("Unexpected number: " +  number);
         }
         // do not crash under release version because of other bugs,
         // it's just a nuance at this point, we need valid functionality
         result = Integer.toString(number);
      }

      return result;
   }

   private static final String DATE_FORMAT_MONTH_NAME = "MMMM";
   private static final String DATE_FORMAT_HOUR = "h:mm a";
   private static final String DATE_FORMAT_YEAR_MONTH_DAY = "yyyy-MM-dd";

   public static CharSequence getMonth(Date date) {
      // Full US-English month name, for example "March".
      return formatUsingPool(DATE_FORMAT_MONTH_NAME, date);
   }

   public static CharSequence formatTodayAsShortDate() {
      final Calendar cal = Calendar.getInstance();
      final Date NOW = cal.getTime();
      // Example: 5 March gives "March, 5th".
      return String.format("%s, %s", getMonth(NOW), dayOfMonthToOrdinalNumber(cal.get(Calendar.DAY_OF_MONTH)));
   }

   public static String formatBirthDate(Date dob) {
      final Calendar cal = Calendar.getInstance();
      // dob must be non-null, since Calendar.setTime dereferences it. Example: 5 March gives "Mar
      // 5th".
      cal.setTime(dob);
      return String.format("%s %s", formatUsingPool("MMM", dob), dayOfMonthToOrdinalNumber(cal.get(Calendar.DAY_OF_MONTH)));
   }

   public static CharSequence formatJoinDate(Date date) {
      // Example: 5 March 2020 gives "Mar 05, 2020"; null gives "".
      return date == null ? "" : formatUsingPool("MMM dd, yyyy", date);
   }

   public static CharSequence formatThreadDate(Date date, Context ctx) {
      CharSequence sequence;
      if (date == null) {
         sequence = "";
      } else {
         final Calendar NOW = Calendar.getInstance();
         NOW.setTime(new Date());

         final Calendar cal = Calendar.getInstance();
         cal.setTime(date);

         // Same day, or a future date, shows the time. One day back shows the yesterday string. An
         // earlier year shows "yyyy-MM-dd", and anything else in the current year shows "MMM dd".
         final int days = daysBetween(date, NOW.getTime());

         if (days == 0) {
            sequence = String.format("%s", formatUsingPool(DATE_FORMAT_HOUR, date));
         }
         else if (days == 1) {
            sequence = ctx.getString(R.string.v2_yesterday);
         }
         else if (NOW.get(Calendar.YEAR) != cal.get(Calendar.YEAR)) {
            sequence = formatUsingPool(DATE_FORMAT_YEAR_MONTH_DAY, date);
         }
         else {
            sequence = formatUsingPool(DATA_FORMAT_SHORTMONTH_DAY, date);
         }
      }
      return sequence;
   }

   public static CharSequence formatConversationDate(Date date, Context ctx) {
      String result;
      if (date == null) {
         result = "";
      }
      else {
         final Calendar NOW = Calendar.getInstance();
         NOW.setTime(new Date());

         final Calendar cal = Calendar.getInstance();
         cal.setTime(date);

         // Same branching as formatThreadDate, but the time is appended in every case and same-day
         // dates are prefixed with the today string. Example: "Mar 05 3:10 PM".
         final int days = daysBetween(date, NOW.getTime());

         if (days == 0) {
            result=ctx.getString(R.string.v2_today)
                                 + " "
                                 + formatUsingPool(DATE_FORMAT_HOUR, date);
         }
         else if (days == 1) {
            result = ctx.getString(R.string.v2_yesterday) + " " + formatUsingPool(DATE_FORMAT_HOUR, date);
         }
         else if (NOW.get(Calendar.YEAR) != cal.get(Calendar.YEAR)) {
            result = formatUsingPool(DATE_FORMAT_YEAR_MONTH_DAY, date) + " " + formatUsingPool(DATE_FORMAT_HOUR, date);
         }
         else {
            result = formatUsingPool(DATA_FORMAT_SHORTMONTH_DAY, date) + " " + formatUsingPool(DATE_FORMAT_HOUR, date);
         }
      }
      return result;
   }


   /**
    * Runs the {@link Runnable} toRun on the UI thread<br/>
    * </br>
    * This code does not necessarily run on the activity's thread but on the UI thread
    *
    * @param a
    *           The {@link Activity} to run the code on
    * @param toRun
    *           The {@link Runnable} to run
    */
   public static void runOnMainThread(final Activity a, final Runnable toRun) {
      // Already on the main thread the task runs inline. With no activity it also runs inline, on
      // whatever thread called. With a destroyed activity it is dropped without running. In every
      // path an exception from toRun is caught and reported only when Logger.LOG is set.
      if (Looper.myLooper() == Looper.getMainLooper()) {
         try {
            toRun.run();
         }
         catch (final Exception e) {
            if (Logger.LOG) {
               Logger.report(CommonUtils.class, "runOnMainThread", e);
            }
         }
      }
      else if (a == null) {
         try {
            toRun.run();
         }
         catch (final Exception e) {
            if (Logger.LOG) {
               Logger.report(CommonUtils.class, "runOnMainThread", e);
            }
         }
      }
      else if (!isDestroyed(a)) {
         // runOnUiThread posts the task, so it runs after this method has returned.
         a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               try {
                  toRun.run();
               }
               catch (final Exception e) {
                  if (Logger.LOG) {
                     Logger.report(CommonUtils.class, "runOnMainThread", e);
                  }
               }
            }
         }

         );
      }

   }

   /**
    * Calculates the maximum number from a list of given numbers
    *
    * @param values
    *           the values given
    * @return the maximum value
    */
   public static int max(int... values) {
      // Recursion copies the tail of the array at each step. Example: max(3, 9, 4) becomes max(3,
      // max(9, 4)) = max(3, 9) = 9.
      if (values.length == 0) {
         throw new IllegalArgumentException("You should specify at least one value!");
      }

      return values.length == 1 ? values[0]
                                : values.length == 2 ? Math.max(values[0], values[1])
                                                     : Math.max(values[0], max(Arrays.copyOfRange(values, 1, values.length)));
   }

}
