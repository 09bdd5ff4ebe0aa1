// Stand-in for the old (3.x, Session-era) Facebook SDK's token cache base; not the vendor's code.
// A session keeps its token in the Bundle that load and save pass.
package com.facebook;

import android.os.Bundle;

public abstract class TokenCachingStrategy {

    public abstract Bundle load();

    public abstract void save(Bundle bundle);

    public abstract void clear();
}
