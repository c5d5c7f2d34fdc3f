package com.appnext.appnextsdk;

/** The type of an AdPopup field that nothing uses yet. */
class AdSessionTracker {
}
