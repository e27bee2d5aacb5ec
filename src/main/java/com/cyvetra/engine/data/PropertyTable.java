/*
 * Loads a table of named values from a stream. Each entry carries a key list, a type byte and a
 * value list, and every key split from the list receives a value built from the same parts. Values
 * are kept either as strings or as parsed ints, and a single part is stored unwrapped. load
 * rebuilds the table before reading, dispose empties it, and create makes an empty table without
 * any stream.
 */
package com.cyvetra.engine.data;

import com.cyvetra.engine.cache.StreamSource;
import com.cyvetra.text.StringUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class PropertyTable extends BaseModel {
    private Hashtable values;

    private PropertyTable() {
    } // Private constructor

    public PropertyTable(StreamSource streamSource) {
        super(streamSource);
    }

    /**
     * Builds an empty table with the given id, for use without a stream source.
     */
    public static PropertyTable create(String key) {
        PropertyTable table = new PropertyTable();
        table.id = key;
        table.values = new Hashtable();
        return table;
    }

    private void readEntries(DataInputStream inputStream) throws IOException {
        // Read entry count (int)
        int entryCount = inputStream.readInt();

        // Process each entry
        for (int idx = 0; idx < entryCount; idx++) {
            // Read key list (UTF string)
            String keyString = inputStream.readUTF();

            // Read value type (byte)
            byte valueType = inputStream.readByte();

            // Read value list (UTF string)
            String valueString = inputStream.readUTF();

            // Split keys and values into their parts
            String[] keys = StringUtils.splitPipes(keyString);
            String[] valueStrings = StringUtils.splitPipes(valueString);

            // Store each key-value pair
            int i = 0;
            // Each key gets a value built from the same value parts; type bytes other than 0 and 1
            // match no case, so those keys are skipped.
            while (i < keys.length) {
                switch (valueType) {
                    case 0:
                        // String type
                        Hashtable stringValue = this.values;
                        // One part is stored as a plain String, several as the whole String array,
                        // which all keys of this entry then share.
                        Object value = valueStrings.length == 1 ? valueStrings[0] : valueStrings;
                        stringValue.put(keys[i], value);
                        break;

                    case 1:
                        // Integer type
                        Hashtable intValue = this.values;
                        // Parsed anew for each key, so keys get separate int arrays; a part that
                        // fails to parse throws NumberFormatException out of load.
                        int[] parsedInts = new int[valueStrings.length];

                        for (int j = 0; j < parsedInts.length; j++) {
                            // Example: parts "0x1F" and "7" parse to 31 and 7 and are stored as an
                            // int array; a lone part "0x10" is stored as the Integer 16.
                            if (valueStrings[j].startsWith("0x")) {
                                parsedInts[j] =
                                        Integer.parseInt(valueStrings[j].substring(2), 16);
                            } else {
                                parsedInts[j] = Integer.parseInt(valueStrings[j]);
                            }
                        }

                        Object finalValue = parsedInts.length == 1
                                ? new Integer(parsedInts[0]) : parsedInts;
                        intValue.put(keys[i], finalValue);
                        break;
                }
                ++i;
            }
        }
    }

    @Override
    public final int getMagic() {
        return 1397772880;
    }

    @Override
    protected final void load(StreamSource streamSource) throws IOException {
        // A fresh table is made before reading, so a reload drops earlier entries.
        this.values = new Hashtable();
        DataInputStream stream = streamSource.asDataStream();
        readEntries(stream);
    }

    @Override
    public final int getEndMagic() {
        return 1397050948;
    }

    /**
     * Clears all values and resets references to null.
     */
    @Override
    public final void dispose() {
        if (this.values != null) {
            this.values.clear();
            this.values = null;
        }
    }
}
