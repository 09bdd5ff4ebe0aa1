// Stand-in for the AppLovin MAX SDK's configuration handed to the initialization listener;
// not the vendor's code. It carries nothing.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
