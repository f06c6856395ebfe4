// Stand-in for the legacy com.transsion.http library (used below SDK 26): builds a download's RequestCall.
package com.transsion.http;

import android.content.Context;

public class HttpClient {
    public static Builder download(Context context) {
        return new Builder();
    }

    public static class Builder {
        private String url;
        private String pathname;
        private Object tag;

        public Builder pathname(String pathname) {
            this.pathname = pathname;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder log(boolean log) {
            return this;
        }

        public Builder tag(Object tag) {
            this.tag = tag;
            return this;
        }

        public RequestCall build() {
            return new RequestCall(url, pathname, tag);
        }
    }
}
