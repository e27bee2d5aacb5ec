/*
 * Works as a padded widget that reacts to two event kinds itself and passes every other kind to
 * the superclass. Kind 22 hands the widget to the root's drag handling and clears its dirty flag;
 * kind 23 asks the root to refresh its value. readState and readProperties read the same layout: a
 * template control id whose settings are copied first, then five flagged strings for the text and
 * the focus, select, activate and enter scripts, then the superclass data.
 */
package com.cyvetra.engine.widget;

import com.cyvetra.engine.ui.UiLoader;
import java.io.DataInputStream;
import java.io.IOException;

public class SwitchWidget extends PaddedWidget {
    public SwitchWidget() {
        super(31);
    }

    @Override
    public final boolean dispatchEvent(byte kind, int x, int y, float keyA, float keyB) {
        // Kinds 22 and 23 always report the event as handled; other kinds return whatever the
        // superclass returns.
        boolean lv = true;
        if (kind == 22) {
            getRoot().dragWidget(this, kind, x, y);
            clearDirty();
        } else if (kind == 23) {
            getRoot().refreshValue(false);
        } else {
            lv = super.dispatchEvent(kind, x, y, keyA, keyB);
        }
        return lv;
    }

    @Override
    public final void readState(DataInputStream kk) throws IOException {
        // Each of the five strings is present only when its flag is true, so a false flag keeps
        // the value copied from the template.
        Widget temp_db = UiLoader.getControlById(kk.readShort());
        if (temp_db != null)
            temp_db.copyTo(this);
        if (kk.readBoolean())
            this.setText(kk.readUTF());
        if (kk.readBoolean())
            this.setFocusScript(kk.readUTF());
        if (kk.readBoolean())
            this.setSelectScript(kk.readUTF());
        if (kk.readBoolean())
            this.setActivateScript(kk.readUTF());
        if (kk.readBoolean())
            this.setEnterScript(kk.readUTF());
        super.readState(kk);
    }

    @Override
    public final void readProperties(DataInputStream kk) throws IOException {
        // Same stream layout as readState, but the data after the strings goes to the superclass's
        // readProperties.
        Widget temp_db = UiLoader.getControlById(kk.readShort());
        if (temp_db != null)
            temp_db.copyTo(this);
        if (kk.readBoolean())
            this.setText(kk.readUTF());
        if (kk.readBoolean())
            this.setFocusScript(kk.readUTF());
        if (kk.readBoolean())
            this.setSelectScript(kk.readUTF());
        if (kk.readBoolean())
            this.setActivateScript(kk.readUTF());
        if (kk.readBoolean())
            this.setEnterScript(kk.readUTF());
        super.readProperties(kk);
    }

    @Override
    public final boolean runEnterScript() {
        return super.runEnterScript();
    }
}
