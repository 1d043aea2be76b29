/*
 * Static helpers with no shared state. They read total memory from the first line of
 * /proc/meminfo, decode bitmaps from raw resources or files into a view's background or an
 * ImageView's content, and recycle those bitmaps. They also read a TextView's max lines and detect
 * large screens, using reflection on platforms older than API 16 or 11. The decoding and
 * reflection helpers catch exceptions and print the stack trace rather than throwing, so a failure
 * shows up as an unchanged view or a false or zero result.
 */
package tv.galsania.edu.art.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class CommonMethod {
	public static long getTotalMem() {
		String path = "/proc/meminfo";
		String content = null;
		long totalMem = 0;
		FileReader fileReader;
		BufferedReader bufferedReader = null;
		try {
			fileReader = new FileReader(path);
			// Only the first line is read, so a small 8-char buffer is enough.
			bufferedReader = new BufferedReader(fileReader, 8);
			String line = bufferedReader.readLine();
			if (line != null)
				content = line;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bufferedReader != null) 
					bufferedReader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// first line looks like "MemTotal:  123456 kB"
		int begin = content.indexOf(':');
		// Take the text between the colon and the first 'k' of "kB": for "MemTotal:  123456 kB"
		// the substring is "  123456 " and trim leaves "123456".
		int end = content.indexOf('k');
		content = content.substring(begin + 1, end).trim();

		// Parsed as an int and widened to long; the unit stays kilobytes as the kernel reports it,
		// e.g. 123456.
		totalMem = (content == null) ? 0 : Integer.parseInt(content);

		return totalMem;
	}
	
	/**
	 * Frees the pixel memory of a BitmapDrawable background at once; the view must not draw that
	 * background afterwards, because drawing a recycled bitmap fails. Other drawable types are
	 * left untouched.
	 */
	public static void recycleView(View view){
        Drawable bitmapDrawable =view.getBackground();
        if(bitmapDrawable != null && bitmapDrawable instanceof BitmapDrawable){
            Bitmap bitmap = ((BitmapDrawable)bitmapDrawable).getBitmap();
            // The isRecycled check makes a second call on the same view do nothing.
            if(bitmap != null && !bitmap.isRecycled()){
                bitmap.recycle();
            }
        }
    }
    
    /**
     * Acts on the ImageView's content from getDrawable, not its background. The overload is picked
     * by static type, so an ImageView passed as a plain View goes to the background version.
     */
    public static void recycleView(ImageView view){
        Drawable bitmapDrawable =view.getDrawable();
        if(bitmapDrawable != null && bitmapDrawable instanceof BitmapDrawable){
            Bitmap bitmap = ((BitmapDrawable)bitmapDrawable).getBitmap();
            if(bitmap != null && !bitmap.isRecycled()){
                bitmap.recycle();
            }
        }
    }
    
    @SuppressWarnings("deprecation")
    public static void setViewImageResource(View view, int resId) {
    	InputStream inputStream = null;
        try {
            // ARGB_8888 keeps full colour with alpha; the purgeable and input-shareable flags let
            // older platforms drop the pixels under memory pressure and decode them again, while
            // later platforms ignore both flags.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPurgeable = true;
            options.inInputShareable = true;
            inputStream = view.getResources().openRawResource(resId);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            // Replaces any earlier background without recycling it; recycleView(View) is the
            // matching release.
            view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bitmap));
            inputStream.close();
        } catch (Exception e) { 
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    public static void setViewImageFile(View view, File file) {
        InputStream inputStream = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPurgeable = true;
            options.inInputShareable = true;
            // Decodes the same way as the resource variant, but from a file; a missing file is
            // printed and leaves the background unchanged.
            inputStream = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bitmap));
        } catch (Exception e) { 
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public static void setViewImageResource(ImageView view, int resId) {
    	InputStream inputStream = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPurgeable = true;
            options.inInputShareable = true;
            inputStream = view.getResources().openRawResource(resId);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            // Sets the bitmap as image content rather than background; recycleView(ImageView)
            // releases it.
            view.setImageBitmap(bitmap);
            inputStream.close();
        } catch (Exception e) { 
            e.printStackTrace();
        }
    }
    
    public static int getMaxLines(TextView tv) {
        int maxLines = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            maxLines = tv.getMaxLines();
        } else {
            // getMaxLines() is not available before API 16, read the private field instead
            Field maximumField = null;
            try {
                maximumField = TextView.class.getDeclaredField("mMaximum");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            // If the field is missing or cannot be read, control falls through and the method
            // returns 0.
            if(maximumField != null) {
                maximumField.setAccessible(true);
                try {
                    return maximumField.getInt(tv);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return maxLines;
    }
    
    public static boolean isTablet(Context context) {
        boolean result = false;
        // Before API 11, Configuration.isLayoutSizeAtLeast is called through reflection; any
        // failure leaves the result false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Configuration con = context.getResources().getConfiguration();
            try {
                Method mIsLayoutSizeAtLeast = con.getClass().getMethod("isLayoutSizeAtLeast", int.class);
                Boolean r = (Boolean) mIsLayoutSizeAtLeast.invoke(con, Configuration.SCREENLAYOUT_SIZE_LARGE);
                result = r.booleanValue();
            } catch (Exception x) { 
            	x.printStackTrace();
            }
        } else {
            // The masked size is compared as a number (small 1, normal 2, large 3, xlarge 4), so a
            // normal screen gives false and large or xlarge gives true.
            result = ((context.getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) >=
                    Configuration.SCREENLAYOUT_SIZE_LARGE);
        }
        return result;
    }
    
    /**
     * Same as isTablet, but the threshold is xlarge, so only size 4 gives true.
     */
    public static boolean isXLarge(Context context) {
        boolean result = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Configuration con = context.getResources().getConfiguration();
            try {
                Method mIsLayoutSizeAtLeast = con.getClass().getMethod("isLayoutSizeAtLeast", int.class);
                Boolean r = (Boolean) mIsLayoutSizeAtLeast.invoke(con, Configuration.SCREENLAYOUT_SIZE_XLARGE);
                result = r.booleanValue();
            } catch (Exception x) { 
            	x.printStackTrace();
            }
            
        } else {
            result = ((context.getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) >=
                    Configuration.SCREENLAYOUT_SIZE_XLARGE);
        }
        return result;
    }
}
