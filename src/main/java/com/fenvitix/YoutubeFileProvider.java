package com.fenvitix;

import androidx.core.content.FileProvider;

/** Serves the videos handed to the YouTube app (authority: the package plus ".youtube.provider"). */
public class YoutubeFileProvider extends FileProvider {
}
