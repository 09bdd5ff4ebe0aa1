// Stand-in for the Helpshift SDK's authentication failure reasons; not the vendor's code.
// Callers forward the ordinal, so the order of the constants is what they see.
package com.helpshift;

public enum HelpshiftAuthenticationFailureReason {
    AUTH_TOKEN_NOT_PROVIDED,
    INVALID_AUTH_TOKEN,
    UNKNOWN
}
