/*
 * A single method through which a module replies with a Bundle and extra values.
 */
package com.torbedor.iReader.module.idriver;

import android.os.Bundle;

/** A module's reply. */
public interface Callback {
    void onReply(Bundle outer, Object... param);
}
