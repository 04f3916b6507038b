// Stand-in for the Discord SDK: where the SDK keeps the user's authorization.
package com.discord.connect;

import com.discord.connect.auth.Authorization;

public interface StorageManager {
    void saveAuthorization(Authorization authorization);

    /** The saved authorization, or null when none is saved. */
    Authorization loadAuthorization();

    void clear();
}
