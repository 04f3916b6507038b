/*
 * Builds and starts an intent to compose a tweet. The Builder collects a type, text, link and
 * image. show() then either sends an ACTION_SEND intent straight to the Twitter app or, when type
 * is not 0 or the app is missing, opens the web composer page with text and url as query
 * parameters. The context handed to the Builder starts the activity.
 */
package com.fenvitix.friend;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenvitix.tools.IT;

import java.net.URL;

/** Opens a tweet to post: the Twitter app's composer, or the web composer page without the app. */
public class TweetComposer {
    /**
     * The install check and setPackage both use this name, so the send intent reaches only that
     * app.
     */
    private static final String TWITTER_PACKAGE = "com.twitter.android";
    private static final String WEB_COMPOSER_URL = "https://twitter.com/intent/tweet";

    public static class Builder {
        private final Context context;
        /**
         * Defaults to 0, so without a call to type() the app composer is tried first.
         */
        private int type;
        private String text;
        private URL url;
        private Uri image;

        public Builder(Context context) {
            this.context = context;
        }

        /** 0: the app's composer when the app is installed; any other type: the web composer. */
        public Builder type(int type) {
            this.type = type;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        /** Starts the composer; the web composer takes no image. */
        public void show() {
            Intent intent;
            if (type == 0 && IT.isAppInstalledNative(TWITTER_PACKAGE)) {
                String tweet = text == null ? "" : text;
                if (url != null) {
                    tweet = tweet.isEmpty() ? url.toString() : tweet + " " + url;
                }
                intent = new Intent(Intent.ACTION_SEND).setPackage(TWITTER_PACKAGE)
                        .putExtra(Intent.EXTRA_TEXT, tweet);
                if (image != null) {
                    // The read grant lets the Twitter app open a content URI, such as one made by
                    // a FileProvider.
                    intent.putExtra(Intent.EXTRA_STREAM, image).setType("image/*")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    intent.setType("text/plain");
                }
            } else {
                // The web page takes text and url as separate parameters, and a set image is
                // dropped on this path.
                Uri.Builder page = Uri.parse(WEB_COMPOSER_URL).buildUpon();
                if (text != null) {
                    page.appendQueryParameter("text", text);
                }
                if (url != null) {
                    page.appendQueryParameter("url", url.toString());
                }
                intent = new Intent(Intent.ACTION_VIEW, page.build());
            }
            // startActivity throws ActivityNotFoundException when nothing handles the intent, for
            // example when no browser can open the web page.
            context.startActivity(intent);
        }
    }
}
