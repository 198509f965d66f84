// Stand-in for the tinting drawable wrapper of Lollipop and later: the same work as LegacyTintDrawable.
package unnamed;

import android.content.res.Resources;

public class TintDrawable extends LegacyTintDrawable {
    public TintDrawable(TintDrawableState state, Resources res) {
        super(state, res);
    }
}
