/*
 * Returns the ZDKVersion string resource through the given context.
 */
package com.meldelix.core.util;

import android.content.Context;

import com.meldelix.wizardofoz.R;

public final class Version {
  public static final String zdkVersion(Context ctx) {
    return ctx.getResources().getString(R.string.ZDKVersion);
  }
}
