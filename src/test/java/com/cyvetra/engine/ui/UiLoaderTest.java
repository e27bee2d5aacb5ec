/*
 * Writes a small binary popup file with DataOutputStream, points the save and cache folders at it,
 * and checks three things. UiLoader must build the popup tree, bind the inner widget to the given
 * ViewNode and lay the widget out by its anchor. The byte order here must match the order the
 * loader reads; one byte too many or too few shifts every later field.
 */
package com.cyvetra.engine.ui;

import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.widget.Scene;
import com.cyvetra.engine.widget.Widget;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiLoaderTest {
    // A popup file: header, one top-level control (tag 7, a Scene) holding one plain widget (tag 0).
    @Test
    public void loadsPopupTreeBindsAndAnchorsIt() throws Exception {
        new File("target/uitest").mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream("target/uitest/pop.scrn"));
        // Header fields read before the control count; all zero here.
        out.writeInt(0); out.writeInt(0); out.writeByte(0); out.writeByte(0);
        // One top-level control.
        out.writeByte(1);
        out.writeByte(7);
        out.writeByte(0); out.writeByte(-1); out.writeByte(-1); out.writeByte(-1); // kind, no page ids
        // Id 5, then a boolean, then the name "pop"; the id comes back as popup.widgetId.
        out.writeByte(5); out.writeBoolean(true); out.writeUTF("pop");
        out.writeByte(1);
        out.writeByte(0);
        // The child's id 9 and its name "w", which findByName looks up.
        out.writeByte(9); out.writeBoolean(true); out.writeUTF("w");
        out.writeByte(0);                                         // no extra bytes
        out.writeByte(1 | 32);                                    // anchor: centred, bottom
        out.writeByte(0); out.writeByte(0); out.writeShort(0);   // fixed width, left 0
        out.writeByte(0); out.writeShort(20);                     // width 20
        out.writeByte(0); out.writeByte(0); out.writeShort(0);   // fixed height, top 0
        out.writeByte(0); out.writeShort(10);                     // height 10
        out.writeByte(0); out.writeByte(1);                       // no entries, visible
        out.close();
        Gdx.files = new HeadlessFiles();
        // Both folders point at the directory of the written file.
        GameConfig.saveDirectory = GameConfig.cacheDirectory = "target/uitest";

        // The node holds FALSE under the widget's name, so binding hides the widget.
        ViewNode data = new ViewNode().setValue("w", Boolean.FALSE);
        Scene popup = UiLoader.loadPopupBox("pop.scrn", data);
        assertEquals(5, popup.widgetId);
        Widget w = popup.findByName("w");
        assertEquals(9, w.widgetId);
        assertSame(data, w.getListener());
        assertFalse(w.isVisible()); // bound to the node's Boolean value

        popup.setBounds(0, 0, 100, 50);
        // Centred across 100 gives posX = (100 - 20) / 2 = 40; bottom of 50 gives posY = 50 - 10 =
        // 40; the size stays 20 by 10.
        assertArrayEquals(new int[] {40, 40, 20, 10}, new int[] {w.posX, w.posY, w.width, w.height});
    }
}
