// Stand-in for the TikTok Business SDK's contents event builder (not served): each setter adds
// its property under the SDK's key.
package com.tiktok.appevents.contents;

import com.tiktok.appevents.base.TTBaseEvent;

import java.util.Arrays;

public class TTContentsEvent {
    public static class Builder extends TTBaseEvent.Builder {
        Builder(String eventName) {
            super(eventName);
        }

        public Builder setValue(double value) { addProperty("value", value); return this; }
        public Builder setContentId(String contentId) { addProperty("content_id", contentId); return this; }
        public Builder setContentType(String contentType) { addProperty("content_type", contentType); return this; }
        public Builder setCurrency(TTContentsEventConstants.Currency currency) { addProperty("currency", currency); return this; }

        public Builder setContents(TTContentParams... contents) {
            addProperty("contents", Arrays.asList(contents));
            return this;
        }
    }
}
