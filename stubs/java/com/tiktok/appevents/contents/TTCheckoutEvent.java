// Stand-in for the TikTok Business SDK's Checkout event (not served).
package com.tiktok.appevents.contents;

public class TTCheckoutEvent {
    public static TTContentsEvent.Builder newBuilder() {
        return new TTContentsEvent.Builder("Checkout");
    }
}
