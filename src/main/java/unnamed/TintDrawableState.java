/*
 * Shared constant state for a tint-wrapping drawable: it holds the wrapped drawable's state, the
 * tint list and the tint mode, and new drawables are built from it, as TintDrawable on Lollipop
 * and later and as LegacyTintDrawable on earlier versions.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;

public final class TintDrawableState extends Drawable.ConstantState {
  public int changingConfigurations;
  public Drawable.ConstantState wrappedState;
  public ColorStateList tintList = null;
  public PorterDuff.Mode tintMode = LegacyTintDrawable.DEFAULT_TINT_MODE;

  /**
   * Copy constructor; a null orig keeps the defaults: no wrapped state, no tint list and
   * LegacyTintDrawable.DEFAULT_TINT_MODE. The wrapped state and tint list are shared references.
   */
  public TintDrawableState(TintDrawableState orig) {
    if (orig != null) {
      changingConfigurations = orig.changingConfigurations;
      wrappedState = orig.wrappedState;
      tintList = orig.tintList;
      tintMode = orig.tintMode;
    }
  }

  /**
   * Reports whether a wrapped state exists to build from.
   */
  public boolean hasConstantState() {
    return wrappedState != null;
  }

  @Override
  public int getChangingConfigurations() {
    // Combines this state's configuration mask with the wrapped state's using OR, so a change that
    // affects either one is reported.
    return changingConfigurations
            | (wrappedState != null ? wrappedState.getChangingConfigurations() : 0);
  }

  @Override
  public Drawable newDrawable() {
    return newDrawable(null);
  }

  @Override
  public Drawable newDrawable(Resources res) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return new TintDrawable(this, res);
    } else {
      return new LegacyTintDrawable(this, res);
    }
  }
}
