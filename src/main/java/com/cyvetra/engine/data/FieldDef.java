/*
 * Holds one template field definition, made of a name and a type byte read from a data stream,
 * plus the owning catalog.
 */
package com.cyvetra.engine.data;

import java.io.DataInputStream;
import java.io.IOException;

final class FieldDef {
    private String name;
    private byte type;
    final TemplateCatalog catalog;

    public FieldDef(TemplateCatalog catalog) {
        this.catalog = catalog;
    }

    public final String getName() {
        return name;
    }

    /**
     * Order matters: the UTF name comes first, then the single type byte.
     */
    public final void read(DataInputStream stream) throws IOException {
        this.name = stream.readUTF();
        this.type = stream.readByte();
    }

    public final byte getType() {
        return type;
    }

    @Override
    public final boolean equals(Object obj) {
        return name.equals(obj);
    }
}
