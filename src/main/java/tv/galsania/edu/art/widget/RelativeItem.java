/*
 * A BasicItem that uses the relative-item layout and loads its image at the relative-item
 * dimensions.
 */
package tv.galsania.edu.art.widget;

import android.content.Context;
import android.util.AttributeSet;

import tv.galsania.edu.art.R;
import tv.galsania.edu.art.util.ImageHelper;

public class RelativeItem extends BasicItem {

  public RelativeItem(Context context) {
    this(context, null);
  }

  public RelativeItem(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RelativeItem(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override protected int getLayoutId() {
    return R.layout.item_relative;
  }

  /**
   * The image and the bar are both null-checked, since the chosen layout may omit either. Setting
   * an image also reveals the bar.
   */
  @Override public void setImage(String image) {
    if (mImage != null) {
      ImageHelper.picasso(getContext(), mImage, image, R.dimen.course_relative_item_width,
          R.dimen.course_relative_item_height);
    }
    if (mBar != null) {
      mBar.setVisibility(VISIBLE);
    }
  }
}
