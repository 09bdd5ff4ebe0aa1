/*
 * Receives the outcome of a captcha run.
 */
package com.meldelix.authentication;

public interface ICaptchaListener
{
    void onCaptchaFinished(final CaptchaResult result);
}
