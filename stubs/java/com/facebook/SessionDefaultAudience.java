// Stand-in for the old (3.x, Session-era) Facebook SDK's default audience of published posts; not
// the vendor's code.
package com.facebook;

public enum SessionDefaultAudience {
    NONE,
    ONLY_ME,
    FRIENDS,
    EVERYONE
}
