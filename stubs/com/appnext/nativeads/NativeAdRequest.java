/* Stand-in for Appnext's NativeAdRequest: keeps the request options; setters return the request for chaining. */
package com.appnext.nativeads;

public class NativeAdRequest {

    public enum CachingPolicy {
        ALL
    }

    public enum CreativeType {
        ALL
    }

    public enum VideoLength {
        SHORT
    }

    public enum VideoQuality {
        HIGH
    }

    private String postback = "";
    private String categories = "";
    private CachingPolicy cachingPolicy = CachingPolicy.ALL;
    private CreativeType creativeType = CreativeType.ALL;
    private VideoLength videoLength = VideoLength.SHORT;
    private VideoQuality videoQuality = VideoQuality.HIGH;

    public NativeAdRequest setPostback(String postback) {
        this.postback = postback;
        return this;
    }

    public NativeAdRequest setCategories(String categories) {
        this.categories = categories;
        return this;
    }

    public NativeAdRequest setCachingPolicy(CachingPolicy cachingPolicy) {
        this.cachingPolicy = cachingPolicy;
        return this;
    }

    public NativeAdRequest setCreativeType(CreativeType creativeType) {
        this.creativeType = creativeType;
        return this;
    }

    public NativeAdRequest setVideoLength(VideoLength videoLength) {
        this.videoLength = videoLength;
        return this;
    }

    public NativeAdRequest setVideoQuality(VideoQuality videoQuality) {
        this.videoQuality = videoQuality;
        return this;
    }
}
