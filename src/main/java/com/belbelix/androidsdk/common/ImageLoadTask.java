/*
 * Downloads one image from a URL on a background thread, decodes it into a Bitmap, and hands the
 * result to the ad's image listener on the UI thread together with the type string given at
 * construction. doInBackground passes the first URL to createBitmapFromUrl, which uses
 * readBitmapFromNetwork to open the connection and decode through FlushedInputStream. Each failure
 * is logged against the ad's request id and turned into a null bitmap, so the listener is still
 * called, with null.
 */
package com.belbelix.androidsdk.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.belbelix.androidsdk.debug.AvocarotLogger;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
    private AdFormat mNativeAd = null;
    private String mType;

    ImageLoadTask(AdFormat nativeAd, String type) {
        this.mNativeAd = nativeAd;
        mType = type;
    }

    @Override
    protected Bitmap doInBackground(String... myurl) {
        Bitmap image = null;
        try {
            // Only the first URL argument is used; any further ones are ignored.
            image = createBitmapFromUrl(myurl[0], mNativeAd);
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, mNativeAd.getRequestID(), "Could not process image data for Native " +
                    "Ad: " + e.toString(), myurl[0]);
        }
        return image;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        try {
            // Runs on the UI thread after doInBackground; result is null whenever download or
            // decoding failed. Anything the listener throws, including a missing listener, is
            // logged rather than propagated.
            mNativeAd.getImageListener().imageHasLoaded(result, mType);
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, mNativeAd.getRequestID(), "Fetched image but could not notify Native" +
                    " Ad Listener: ", e.toString());
        }
    }

    /**
     * Static so it can be called without a task; returns the decoded bitmap, or null when
     * readBitmapFromNetwork failed.
     */
    static Bitmap createBitmapFromUrl(String url, AdFormat mNativeAd) {
        WeakReference<Bitmap> mBitmapReference;
        Bitmap mBitmap;
        mBitmap = readBitmapFromNetwork(url, mNativeAd);
        mBitmapReference = new WeakReference<Bitmap>(mBitmap);
        if (mBitmapReference.get() != null) {
            return mBitmapReference.get();
        } else return null;
    }

    private static Bitmap readBitmapFromNetwork(String urlString, AdFormat mNativeAd) {
        InputStream mInputStream = null;
        URLConnection mConnection;
        URL mUrl;
        WeakReference<Bitmap> mBitmapReference;
        FlushedInputStream mFlushedInputStream = null;
        Bitmap mBitmap;
        try {
            mUrl = new URL(urlString);
            mConnection = mUrl.openConnection();
            BitmapFactory.Options mOptions = new BitmapFactory.Options();
            mOptions.inPurgeable = true;
            mOptions.inDither = false;
            mConnection.connect();
            mInputStream = mConnection.getInputStream();
            mFlushedInputStream = new FlushedInputStream(mInputStream);
            // decodeStream returns null when the bytes are not a decodable image, and the method
            // then returns null without logging.
            mBitmap = BitmapFactory.decodeStream(mFlushedInputStream, null, mOptions);
            mBitmapReference = new WeakReference<Bitmap>(mBitmap);
        } catch (OutOfMemoryError outOfMemoryError) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.ERROR, mNativeAd.getRequestID(), "Out of memory error: Could not get remote " +
                    "image, ", outOfMemoryError.toString());
            return null;
        } catch (Exception e) {
            AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, mNativeAd.getRequestID(), "Could not get remote image: ", e.toString());
            return null;
        } finally {
            // An IOException while closing makes the method return null even if the bitmap was
            // already decoded, because the return in finally replaces the normal result.
            try {
                if (mInputStream != null) {
                    mInputStream.close();
                }
                if (mFlushedInputStream != null) {
                    mFlushedInputStream.close();
                }
            } catch (IOException e) {
                AvocarotLogger.BelbelixLog(AvocarotLogger.Levels.WARN, mNativeAd.getRequestID(), "Error closing bitmap stream: ", e
                        .toString());
                return null;
            }
        }
        if (mBitmapReference.get() != null) {
            return mBitmapReference.get();
        } else {
            return null;
        }
    }

    /* Stream whose skip() keeps skipping until n bytes are skipped or the end of the stream is reached */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        /**
         * The wrapped stream's skip may return 0 before the data ends, so one byte is read to make
         * progress or detect the end. Example: n = 10, in.skip gives 4, then 0, then read()
         * returns a byte, so the total is 5 and the loop asks for 5 more. Fewer than n bytes are
         * reported only when the stream ends.
         */
        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int data = read();
                    if (data < 0) {
                        break;
                    }
                    bytesSkipped = 1;
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }
}
