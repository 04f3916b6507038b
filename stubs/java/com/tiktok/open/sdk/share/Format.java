// Stand-in for the TikTok open SDK: how TikTok lays out shared media.
package com.tiktok.open.sdk.share;

public enum Format { DEFAULT }
