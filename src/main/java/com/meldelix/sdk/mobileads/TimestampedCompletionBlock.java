package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;

/**
 * A completion block that also receives how long the call took: authMs for getting a session,
 * callMs for the call itself, both in milliseconds and set before onComplete runs.
 */
abstract class TimestampedCompletionBlock<T> implements CompletionBlock<T> {
    long authMs;
    long callMs;
}
