/*
 * Loads images into views and files. Thin Picasso wrappers print and swallow any exception. A
 * fluent Builder sits over the shared Universal Image Loader singleton, and a blocking HTTP
 * download writes to a file. initImageLoader must run first: it configures that singleton and
 * stores the screen metrics in static fields, which Builder's resize methods read. A Builder is
 * filled by chained load, resize and placeholder calls, then into() builds its display options and
 * starts the load. Loader callbacks pass through innerListener, which applies the placeholder or
 * error drawable before forwarding to the caller's listener.
 */
package tv.galsania.edu.art.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.squareup.picasso.Picasso;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageHelper {
    /**
     * Divides the screen width in resizeScale(); with a 1080-pixel-wide screen, 1080 / 1.7778
     * gives 607.49, which the int cast truncates to 607.
     */
    public static final double VIDEO_SCALE = 1.7777999639511108;

    private static final String TAG = ImageHelper.class.getName();
    /**
     * These three fields are written only by initImageLoader and stay 0 until it runs, so resize
     * helpers called earlier yield zero sizes.
     */
    private static float mDensity;
    private static int mScreenWidth;
    private static int mScreenHeight;

    public static void picasso(Context context, ImageView image, int resId) {
        try {
            Picasso.with(context).load(resId).into(image);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void picasso(Context context, ImageView image, int resId, int width, int height) {
        try {
            // resizeDimen takes dimension resource ids, not pixel counts; Picasso resolves them to
            // pixels.
            Picasso.with(context).load(resId).resizeDimen(width, height).into(image);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void picasso(Context context, ImageView image, String url) {
        try {
            Picasso.with(context).load(url).into(image);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void picasso(Context context, ImageView image, String url, int width, int height) {
        try {
            Picasso.with(context).load(url).resizeDimen(width, height).into(image);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void picassoWithDefault(Context context, ImageView image, String url, int defaultRes) {

        try {
            // defaultRes is shown while the URL loads; an exception thrown here is only printed,
            // so the caller gets no signal.
            Picasso.with(context).load(url).placeholder(defaultRes).into(image);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread, so it must not run on the UI thread. Every failure, including a
     * timeout or a bare filename whose getParentFile() returns null, is caught and printed, so the
     * caller cannot tell success from failure.
     */
    public static void downloadImageSync(String uri, String filename) {
        try {
            URL url = new URL(uri);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 20 seconds, so a stalled server fails instead of hanging forever.
            urlConn.setConnectTimeout(20 * 1000);
            urlConn.setReadTimeout(20 * 1000);
            DataInputStream in = new DataInputStream(urlConn.getInputStream());

            File file = new File(filename);

            // Creates any missing parent directories before the output stream opens the file.
            file.getParentFile().mkdirs();

            if (file.exists()) {
                file.delete();
            }

            file.createNewFile();

            DataOutputStream out = new DataOutputStream(new FileOutputStream(filename));
            byte[] buffer = new byte[4096];
            int count = 0;
            try {
                // read returns -1 at end of stream, which ends the copy of each 4096-byte chunk.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The finally block closes both streams and the connection even when a read or
                // write throws.
                out.close();
                in.close();
                urlConn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static int getScreenHeight() {
        return mScreenHeight;
    }

    public static int getScreenWidth() {
        return mScreenWidth;
    }

    public static float getDensity() {
        return mDensity;
    }

    /**
     * Must run once, before any Builder or PauseOnScrollListener use, since both call
     * ImageLoader.getInstance(), which needs init first.
     */
    public static void initImageLoader(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);

        mDensity = outMetrics.density;
        mScreenWidth = outMetrics.widthPixels;
        mScreenHeight = outMetrics.heightPixels;

        File cacheDir = StorageUtils.getCacheDirectory(context, CommonUtil.getImageCacheFolderName(), true);

        // These global defaults differ from Builder's optionsBuilder only in the bitmap config.
        // The fade-in lasts 200 ms and applies only to images that come from the network, not from
        // the disk or memory cache.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(200, true, false, false))
                .build();


        // Uses a weak memory cache, a single cached size per image in memory, MD5 disk file names,
        // FIFO task order and a disk cache with no size limit. Decode threads run two steps below
        // normal priority.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new WeakMemoryCache())
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .defaultDisplayImageOptions(options)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .build();

        ImageLoader.getInstance().init(config);
    }

    public static Builder with(@NonNull Context context) {
        return new Builder(context);
    }

    /**
     * Pauses the shared loader while a RecyclerView scrolls and resumes it when scrolling stops.
     * The no-argument form pauses only during a fling.
     */
    public static class PauseOnScrollListener extends RecyclerView.OnScrollListener {
        private final boolean pauseOnScroll;
        private final boolean pauseOnFling;

        public PauseOnScrollListener(boolean pauseOnScroll, boolean pauseOnFling) {
            this.pauseOnScroll = pauseOnScroll;
            this.pauseOnFling = pauseOnFling;
        }

        public PauseOnScrollListener() {
            this(false, true);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    // Resumes on every idle state, even if nothing was paused, so a pause is never
                    // left behind.
                    ImageLoader.getInstance().resume();
                    Log.v(TAG, "scroll idle, resume image display");
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    if (pauseOnScroll) {
                        ImageLoader.getInstance().pause();
                        Log.v(TAG, "scroll dragging, pause image display");
                    }
                    break;
                case RecyclerView.SCROLL_STATE_SETTLING:
                    if (pauseOnFling) {
                        ImageLoader.getInstance().pause();
                        Log.v(TAG, "scroll settling, pause image display");
                    }
                    break;
            }
        }
    }

    /**
     * Collects one request's settings through chained calls. A call to into() then builds the
     * DisplayImageOptions and hands the request to the shared loader.
     */
    public static class Builder {
        private Context context;

        private ImageAware imageView;

        /**
         * Unlike the global defaults, this decodes to RGB_565, which halves memory per pixel and
         * drops alpha; bitmapConfig() can override it.
         */
        private DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(200, true, false, false))
                .bitmapConfig(Bitmap.Config.RGB_565);

        private DisplayImageOptions options;

        /**
         * Width and height are in pixels, where 0 means unset: into(ImageAware) then skips the
         * max-size cap, and the no-argument into() skips the load entirely.
         */
        private int width;
        private int height;

        private Drawable placeHolder;
        private Drawable error;


        private ImageLoadingListener listener;
        /**
         * Wraps the caller's listener so the placeholder and error drawables are applied here. The
         * target's own wrapped view, not the callback's view argument, is forwarded to the caller.
         */
        private ImageLoadingListener innerListener = new SimpleImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // A color view still alive through its weak reference gets the placeholder as its
                // background; otherwise the placeholder goes to the target, and null is passed
                // when none was set.
                if (colorView != null && colorView.get() != null) {
                    colorView.get().setBackgroundDrawable(placeHolder);
                } else if (imageView != null) {
                    imageView.setImageDrawable(placeHolder);
                }

                if (listener != null && imageView != null) {
                    listener.onLoadingStarted(imageUri, imageView.getWrappedView());
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {
                // A failed load keeps whatever the target shows when no error drawable was set.
                if (error != null && imageView != null) {
                    imageView.setImageDrawable(error);
                }

                if (listener != null && imageView != null) {
                    listener.onLoadingFailed(imageUri, imageView.getWrappedView(), failReason);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {

                if (listener != null && imageView != null) {
                    listener.onLoadingComplete(imageUri, imageView.getWrappedView(), loadedImage);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

                if (listener != null && imageView != null) {
                    listener.onLoadingCancelled(imageUri, imageView.getWrappedView());
                }
            }
        };

        private ImageLoadingProgressListener progressListener;

        private String uri;

        private boolean ignoreTag;

        private boolean fadeIn;

        /**
         * Held weakly so a pending builder does not keep a detached view in memory.
         */
        private WeakReference<View> colorView;


        private Builder(@NonNull Context context) {
            // Keeps only the application context, so the builder never holds an Activity.
            this.context = context.getApplicationContext();
        }

        public void into(@NonNull ImageView imageView) {
            into(new ImageViewAware(imageView));
        }

        public void into(@NonNull ImageAware imageAware) {
            this.imageView = imageAware;
            this.options = optionsBuilder.build();
            View view = imageAware.getWrappedView();
            // Caps the ImageView's max size with any nonzero width or height before the load
            // starts.
            if (view != null && view instanceof ImageView) {
                if (width != 0) {
                    ((ImageView) view).setMaxWidth(this.width);
                }
                if (height != 0) {
                    ((ImageView) view).setMaxHeight(this.height);
                }
            }

            // options is rebuilt on every into() call, so builder changes made after one call
            // apply to the next.
            ImageLoader.getInstance().displayImage(uri, imageAware, options, innerListener, progressListener);
        }

        /**
         * Loads with no view, cropped to width by height, with results delivered only through the
         * listeners. If either dimension is 0 it returns without loading or notifying anyone.
         */
        public void into() {
            if (width != 0 && height != 0) {
                into(new NonViewAware(uri, new ImageSize(width, height), ViewScaleType.CROP));
            }
        }

        public Builder load(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder loadFile(String uri) {
            this.uri = "file://" + uri;
            return this;
        }

        public Builder load(@DrawableRes int resId) {
            this.uri = "drawable://" + resId;
            return this;
        }

        public Builder resizeDimen(@DimenRes int widthDimenRes, @DimenRes int heightDimenRes) {
            // Resolves both dimension resources to whole pixel sizes.
            this.width = context.getResources().getDimensionPixelSize(widthDimenRes);
            this.height = context.getResources().getDimensionPixelSize(heightDimenRes);
            return this;
        }

        public Builder resize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder resizeScale() {
            this.width = mScreenWidth;
            // Fills the screen width with a height from VIDEO_SCALE, e.g. a 1080-pixel-wide screen
            // gives 1080 by 607.
            this.height = (int) (mScreenWidth / VIDEO_SCALE);
            return this;
        }

        public Builder resizeScale(double scale) {
            this.width = mScreenWidth;
            // A scale of 0 yields Infinity, which the int cast turns into Integer.MAX_VALUE.
            this.height = (int) (mScreenWidth / scale);
            return this;
        }

        public Builder resizeWidth(int width) {
            this.width = width;
            // The height not given falls back to the full screen height; resizeHeight does the
            // same for width.
            this.height = mScreenHeight;
            return this;
        }

        public Builder resizeHeight(int height) {
            this.width = mScreenWidth;
            this.height = height;
            return this;
        }


        public Builder placeholder(Drawable drawable) {
            this.placeHolder = drawable;
            return this;
        }

        public Builder placeholder(@DrawableRes int res) {
            // A resource id of 0 is ignored, so any placeholder set before stays in place.
            if (res != 0) {
                this.placeHolder = context.getResources().getDrawable(res);
            }
            return this;
        }

        public Builder error(Drawable drawable) {
            this.error = drawable;
            return this;
        }

        public Builder error(int res) {
            this.error = context.getResources().getDrawable(res);
            return this;
        }

        public Builder listen(ImageLoadingListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder progressListener(ImageLoadingProgressListener listener) {
            this.progressListener = listener;
            return this;
        }

        public Builder ignoreTag() {
            this.ignoreTag = true;
            return this;
        }

        public Builder fadeIn() {
            this.fadeIn = true;
            return this;
        }

        public Builder color(int clr) {
            // colors given without an alpha channel are made opaque
            if ((clr & 0xFF000000) == 0) {
                clr |= 0xFF000000;
            }
            // Replaces any placeholder set earlier with a solid color.
            this.placeHolder = new ColorDrawable(clr);
            return this;
        }

        public Builder color(String color) {
            if (color != null && color.length() > 0) {
                try {
                    // Expects hex digits without a leading '#', e.g. "336699" parses to 0x336699
                    // and then becomes opaque. "#336699", or an eight-digit value above 7FFFFFFF
                    // such as "FF336699", throws; the exception is printed and the builder is left
                    // unchanged.
                    int clr = Integer.parseInt(color, 16);
                    color(clr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return this;
        }

        public Builder colorRes(@ColorRes int res) {
            // The resolved color goes through the same rule that forces missing alpha to opaque.
            int clr = context.getResources().getColor(res);
            return color(clr);
        }

        public Builder colorView(@NonNull View view) {
            // Moves the placeholder from the target image onto this view's background.
            this.colorView = new WeakReference<View>(view);
            fadeIn = true;
            return this;
        }

        public Builder bitmapConfig(Bitmap.Config config) {
            // Overrides the RGB_565 default for this request only.
            this.optionsBuilder.bitmapConfig(config);
            return this;
        }
    }
}
