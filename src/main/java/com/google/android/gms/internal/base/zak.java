package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

import unnamed.v0;

/**
 * Its only addition to v0 is the fixed constructor argument 10.
 */
public final class zak extends v0<Object, Drawable> {
    public zak() {
        super(10);
    }
}
