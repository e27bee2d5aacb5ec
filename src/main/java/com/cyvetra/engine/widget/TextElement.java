/*
 * Text widget that can take its look from a template control found by id while reading serialized
 * data. readState and readProperties read the template id and copy the template into this widget
 * before reading text or superclass data, so values from the stream are applied over the
 * template's.
 */
package com.cyvetra.engine.widget;

import java.io.DataInputStream;
import java.io.IOException;

public class TextElement extends TextItem {
    public TextElement() {
        super(1);
    }

    public TextElement(int i) {
        super(i);
    }

    @Override
    public void readTree(DataInputStream dataInputStream) throws IOException {
        // An enabled flag, and when it is set a short, come before the superclass tree data.
        this.readEnabled = dataInputStream.readBoolean();
        if (this.readEnabled) {
            this.focusDisplay = dataInputStream.readShort();
        }
        super.readTree(dataInputStream);
    }

    @Override
    public void readState(DataInputStream dataInputStream) throws IOException {
        Widget controlById;
        // Only type 1 reads a template id here; other types start directly with the text flag.
        if (this.type == 1 && (controlById = com.cyvetra.engine.ui.UiLoader.getControlById(dataInputStream.readShort())) != null) {
            controlById.copyTo(this);
        }
        if (dataInputStream.readBoolean()) {
            setText(dataInputStream.readUTF());
        }
        super.readState(dataInputStream);
    }

    @Override
    public void readProperties(DataInputStream dataInputStream) throws IOException {
        // Unlike readState, this reads a template id whatever the type.
        Widget controlById = com.cyvetra.engine.ui.UiLoader.getControlById(dataInputStream.readShort());
        if (controlById != null) {
            controlById.copyTo(this);
        }
        super.readProperties(dataInputStream);
    }

    @Override
    public final Widget copyTo(Widget widget) {
        TextElement textElement = (TextElement) widget;
        if (textElement == null) {
            textElement = new TextElement(this.type);
        }
        super.copyTo(textElement);
        // Text is copied after the superclass copy.
        textElement.text = this.text;
        return textElement;
    }
}
