/*
 * A ProfileItem shown as a plain panel that cannot take focus, with its background and padding
 * cleared after the base layout is built.
 */
package tv.galsania.edu.art.widget;

import android.content.Context;
import android.util.AttributeSet;

public class PersonalProfileItem extends ProfileItem {

  public PersonalProfileItem(Context context) {
    this(context, null);
  }

  public PersonalProfileItem(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PersonalProfileItem(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setFocusable(false);
    setBackgroundDrawable(null);
    setPadding(0, 0, 0, 0);
  }

}
