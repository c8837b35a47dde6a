// Stand-in for the TikTok Business SDK's content item (not served): its fields in the order set.
package com.tiktok.appevents.contents;

import java.util.LinkedHashMap;
import java.util.Map;

public class TTContentParams {
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return fields.toString();
    }

    public static class Builder {
        private final TTContentParams params = new TTContentParams();

        public Builder setContentId(String contentId) { params.fields.put("content_id", contentId); return this; }
        public Builder setPrice(float price) { params.fields.put("price", price); return this; }
        public Builder setQuantity(int quantity) { params.fields.put("quantity", quantity); return this; }

        public TTContentParams build() {
            return params;
        }
    }
}
