/*
 * Receives the cutout result that INTLDisplayCutout builds with method id 1501.
 */
package com.fenvitix.api.cutout;

import com.fenvitix.api.INTLResult;

/** Gets the display cutout data: extra_json_ holds has_cutout, the safe insets and the cutout rects. */
public interface INTLCutoutObserver {
    void onCutoutNotify(INTLResult result);
}
