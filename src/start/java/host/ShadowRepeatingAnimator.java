/*
 * Part of the host stand-in: Robolectric cuts an animator's INFINITE repeat count to a finite one, so an
 * endless animation ends and calls onAnimationEnd, which on a TV happens only when it is cancelled. This
 * shadow keeps the repeat count that the app sets (registered in robolectric.properties).
 */
package host;

import android.animation.ValueAnimator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowValueAnimator;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(ValueAnimator.class)
public class ShadowRepeatingAnimator extends ShadowValueAnimator {

    @RealObject
    private ValueAnimator animator;

    /**
     * Replaces ShadowValueAnimator's own setRepeatCount, so a count of ValueAnimator.INFINITE (-1)
     * reaches the real animator unchanged.
     */
    @Implementation
    @Override
    protected void setRepeatCount(int count) {
        reflector(ValueAnimatorReflector.class, animator).setRepeatCount(count);
    }

    @ForType(ValueAnimator.class)
    interface ValueAnimatorReflector {
        @Direct
        void setRepeatCount(int count);
    }
}
