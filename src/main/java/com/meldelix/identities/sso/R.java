package com.meldelix.identities.sso;

public final class R {

   private R()
    {
        // Prevents instantiation
    }
}
