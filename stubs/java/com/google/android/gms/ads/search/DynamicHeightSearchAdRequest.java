// Stand-in for Google Mobile Ads' search ads (an ad service, not rebuilt): a search ad request and
// its builder, which keeps the query and ignores the styling.
package com.google.android.gms.ads.search;

public final class DynamicHeightSearchAdRequest {
    final String query;

    private DynamicHeightSearchAdRequest(String query) {
        this.query = query;
    }

    public static final class Builder {
        private String query = "";

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        /**
         * The ad count, the channel and the advanced options are dropped too, though the library
         * sends them with the request.
         */
        public Builder setNumber(int number) {
            return this;
        }

        public Builder setCssWidth(int width) {
            return this;
        }

        public Builder setIsClickToCallEnabled(boolean enabled) {
            return this;
        }

        public Builder setIsLocationEnabled(boolean enabled) {
            return this;
        }

        public Builder setIsSellerRatingsEnabled(boolean enabled) {
            return this;
        }

        public Builder setIsTitleBold(boolean bold) {
            return this;
        }

        public Builder setIsTitleUnderlined(boolean underlined) {
            return this;
        }

        public Builder setFontSizeTitle(int size) {
            return this;
        }

        public Builder setFontSizeDomainLink(int size) {
            return this;
        }

        public Builder setChannel(String channel) {
            return this;
        }

        public Builder setColorTitleLink(String color) {
            return this;
        }

        public Builder setColorText(String color) {
            return this;
        }

        public Builder setFontFamily(String family) {
            return this;
        }

        public Builder setAdvancedOptionValue(String key, String value) {
            return this;
        }

        public DynamicHeightSearchAdRequest build() {
            return new DynamicHeightSearchAdRequest(query);
        }
    }
}
