// Stand-in for the TikTok open SDK: the kind of shared media.
package com.tiktok.open.sdk.share;

public enum MediaType { VIDEO }
