// Stand-in for the configuration of Bugsnag's exit-info plugin; not the vendor's code. Holds the
// values set.
package com.bugsnag.android;

public class ExitInfoPluginConfiguration {

    private boolean disableProcessStateSummaryOverride;
    private boolean includeLogcat;
    private boolean listOpenFds;

    public boolean getDisableProcessStateSummaryOverride() {
        return disableProcessStateSummaryOverride;
    }

    public void setDisableProcessStateSummaryOverride(boolean value) {
        disableProcessStateSummaryOverride = value;
    }

    public boolean getIncludeLogcat() {
        return includeLogcat;
    }

    public void setIncludeLogcat(boolean value) {
        includeLogcat = value;
    }

    public boolean getListOpenFds() {
        return listOpenFds;
    }

    public void setListOpenFds(boolean value) {
        listOpenFds = value;
    }
}
