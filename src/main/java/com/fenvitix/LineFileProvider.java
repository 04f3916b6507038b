package com.fenvitix;

import androidx.core.content.FileProvider;

/** The file provider behind "[package].line.provider" (a class of its own, as each provider needs one). */
public class LineFileProvider extends FileProvider {
}
