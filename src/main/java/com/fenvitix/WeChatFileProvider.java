package com.fenvitix;

import androidx.core.content.FileProvider;

/** The FileProvider behind <package>.wechat.provider (its own class, so it has its own manifest entry). */
public class WeChatFileProvider extends FileProvider {
}
