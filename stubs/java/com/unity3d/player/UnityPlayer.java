// Stand-in for the Unity engine's player: UnitySendMessage records each message it is sent, in
// order, as "object|method|message" in messages.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(gameObject + "|" + method + "|" + message);
    }
}
