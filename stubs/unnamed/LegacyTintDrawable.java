// Stand-in for the tinting drawable wrapper that TintDrawableState creates: draws the wrapped
// drawable with the state's tint list and mode applied.
package unnamed;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class LegacyTintDrawable extends Drawable {
    public static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;

    public final TintDrawableState state;
    public final Drawable wrapped;

    public LegacyTintDrawable(TintDrawableState state, Resources res) {
        this.state = new TintDrawableState(state);
        Drawable.ConstantState wrappedState = this.state.wrappedState;
        wrapped = wrappedState == null ? null : (res == null ? wrappedState.newDrawable() : wrappedState.newDrawable(res));
        if (wrapped != null) {
            wrapped.setTintList(this.state.tintList);
            wrapped.setTintMode(this.state.tintMode);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (wrapped != null) {
            wrapped.setBounds(getBounds());
            wrapped.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (wrapped != null) wrapped.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (wrapped != null) wrapped.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return wrapped == null ? PixelFormat.TRANSPARENT : PixelFormat.TRANSLUCENT;
    }

    @Override
    public ConstantState getConstantState() {
        return state;
    }
}
