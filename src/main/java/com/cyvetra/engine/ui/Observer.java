package com.cyvetra.engine.ui;

import com.cyvetra.engine.widget.SlotLink;

/** Told when a SlotLink has been attached to its container (Layer.attachLink). */
public interface Observer {
    void onLinked(SlotLink link, boolean recursive);
}
