/*
 * Decodes records from binary blobs using named lists of field definitions. The catalog fills the
 * blob table and the definition table, then instantiate takes one blob and one definition list and
 * walks them together. readRecord reads one value per field and readList reads a counted run of
 * values, and each recurses for nested lists and records. Nested definitions are looked up by
 * field name in the same definition table. A type byte is meant to be a single bit (1, 2, 4, 8,
 * 16, 32 or 64); any other nonzero pattern means the real type byte is stored inline before the
 * value.
 */
package com.cyvetra.engine.data;

import com.cyvetra.json.DataException;
import com.cyvetra.json.DataObject;
import com.cyvetra.json.JsonArray;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedList;

final class Template {
    final TemplateCatalog catalog;
    private byte version;
    private Hashtable blobs;
    private Hashtable fieldDefs;

    Template( TemplateCatalog catalog ) {
        this.catalog = catalog;
        this.version = 1;
        this.blobs = new Hashtable();
        this.fieldDefs = new Hashtable();
    }

    private DataObject readRecord(DataInputStream stream, LinkedList fieldDefList)
            throws DataException, IOException {
        // A leading boolean marks presence; false yields null and consumes nothing more.
        if (!stream.readBoolean()) {
            return null;
        }

        DataObject record = new DataObject();
        int startIndex = 0;

        // A first field named "_T" is not read from the stream and gets no entry.
        if (fieldDefList.size() > 0 && "_T".equals(((FieldDef) fieldDefList.get(0)).getName())) {
            startIndex = 1;
        }

        for (int idx = startIndex; idx < fieldDefList.size(); idx++) {
            FieldDef fieldDef = (FieldDef) fieldDefList.get(idx);
            String fieldName = fieldDef.getName();
            byte fieldType = fieldDef.getType();

            // Not a single bit: for example, declared type 18 gives 18 & 17 = 16, so the actual
            // type is read from the stream. Type 0 passes this test, matches no case, and reads
            // nothing.
            if ((fieldType & (fieldType - 1)) != 0) {
                fieldType = stream.readByte();
            }

            switch (fieldType) {
                case 1:
                    record.put(fieldName, stream.readBoolean());
                    break;
                case 2:
                    record.put(fieldName, stream.readInt());
                    break;
                case 4:
                    record.put(fieldName, stream.readLong());
                    break;
                case 8:
                    record.put(fieldName, stream.readDouble());
                    break;
                case 16: {
                    String stringValue = stream.readUTF();
                    // Empty strings are read but not stored, so the key is absent from the record.
                    if (!Utils.isNullOrEmpty(stringValue)) {
                        record.put(fieldName, stringValue);
                    }
                    break;
                }
                case 32: {
                    // Nested definitions come from the table entry keyed by this field's name.
                    LinkedList nestedFields = (LinkedList) this.fieldDefs.get(fieldName);
                    JsonArray array = readList(stream, nestedFields);
                    record.put(fieldName, array);
                    break;
                }
                case 64: {
                    LinkedList nestedFields = (LinkedList) this.fieldDefs.get(fieldName);
                    DataObject nestedRecord = readRecord(stream, nestedFields);
                    record.put(fieldName, nestedRecord);
                    break;
                }
            }
        }

        return record;
    }

    private JsonArray readList(DataInputStream stream, LinkedList fieldDefList)
            throws DataException, IOException {
        if (!stream.readBoolean()) {
            return null;
        }

        JsonArray array = new JsonArray();
        // A signed short count; zero gives an empty array, and a negative count skips the loop and
        // also gives an empty array.
        short count = stream.readShort();

        if (count == 0) {
            return array;
        }

        // Element type comes from the first definition in the list; if it is not a single bit,
        // each element carries its own type byte.
        byte itemType = ((FieldDef) fieldDefList.get(0)).getType();
        boolean hasBaseType = (itemType & (itemType - 1)) != 0;

        for (int idx = 0; idx < count; idx++) {
            if (hasBaseType) {
                itemType = stream.readByte();
            }

            switch (itemType) {
                case 1:
                    array.add(stream.readBoolean());
                    break;
                case 2:
                    array.add(stream.readInt());
                    break;
                case 4:
                    array.add(stream.readLong());
                    break;
                case 8:
                    // In lists type 8 is read as a 4-byte float, while readRecord reads it as a
                    // double.
                    array.add(stream.readFloat());
                    break;
                case 16: {
                    String stringValue = stream.readUTF();
                    if (!Utils.isNullOrEmpty(stringValue)) {
                        array.add(stringValue);
                    }
                    break;
                }
                case 32: {
                    // Nested lists and records reuse this same definition list rather than looking
                    // one up by name.
                    JsonArray nestedArray = readList(stream, fieldDefList);
                    array.add(nestedArray);
                    break;
                }
                case 64: {
                    DataObject nestedObject = readRecord(stream, fieldDefList);
                    array.add(nestedObject);
                    break;
                }
            }
        }

        return array;
    }

    /**
     * Returns null when the blob key is unknown or when decoding throws; a failure is logged with
     * both keys.
     */
    public final DataObject instantiate(String blobKey, String templateKey) {
        DataObject dataObject = null;
        byte[] blobData = (byte[]) this.blobs.get(blobKey);

        if (blobData != null) {
            ByteArrayInputStream byteStream = null;
            DataInputStream dataStream = null;

            try {
                byteStream = new ByteArrayInputStream(blobData);
                dataStream = new DataInputStream(byteStream);
                // Definitions are keyed by template key and blobs by blob key, so the two tables
                // are looked up separately.
                LinkedList fieldDefList = (LinkedList) this.fieldDefs.get(templateKey);
                dataObject = readRecord(dataStream, fieldDefList);
            } catch (Exception exception) {
                AppLog.logException(this,
                        "加载模板文件：" + templateKey + "——" + blobKey + "失败", exception);
                dataObject = null;
            } finally {
                try {
                    if (byteStream != null) {
                        byteStream.close();
                    }
                    if (dataStream != null) {
                        dataStream.close();
                    }
                } catch (Exception exception) {
                    // Suppress close exceptions
                }
            }
        }

        return dataObject;
    }

    public final Hashtable getBlobs() {
        return blobs;
    }

    public final void setVersion(byte version) {
        this.version = version;
    }

    public final void putBlob(String key, byte[] data) {
        blobs.put(key, data);
    }

    public final Hashtable getFieldDefs() {
        return fieldDefs;
    }
}
