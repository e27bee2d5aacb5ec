package com.cyvetra.engine.data;

import com.cyvetra.engine.cache.StreamSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class SchemaTable extends BaseModel {
    private Object[] sections;
    private Hashtable sectionsByName;
    private String[] typeNames;
    private String[] fieldNames;

    private SchemaTable() {
    }

    public SchemaTable(StreamSource streamSource) {
        super(streamSource);
    }

    public static SchemaTable create(String key) {
        SchemaTable table = new SchemaTable();
        table.id = key;
        return table;
    }

    private static boolean isSectionHeader(short word) {
        return (word & 0xF000) == 4096;
    }

    @Override
    public final int getMagic() {
        return 1129860428;
    }

    @Override
    protected final void load(StreamSource streamSource) throws IOException {
        DataInputStream inputStream = readHeader(streamSource.asDataStream());
        DataInputStream input =
                inputStream instanceof DataInputStream ? (DataInputStream) inputStream
                        : new DataInputStream(inputStream);
        
        // Read type names array (count byte + UTF strings)
        int typeCount = input.readByte();
        String[] types = new String[typeCount];
        for (int idx = 0; idx < types.length; idx++) {
            String s = input.readUTF();
            types[idx] = "type".equals(s) ? "type" : s;
        }
        this.typeNames = types;
        
        // Read field names array (count byte + UTF strings)
        int fieldCount = input.readByte();
        String[] fields = new String[fieldCount];
        for (int idx = 0; idx < fields.length; idx++) {
            fields[idx] = input.readUTF();
        }
        this.fieldNames = fields;
        
        // Read sections until we hit a non-section marker
        short word;
        do {
            // Create section fields array
            String[] sectionFields = new String[fields.length];
            
            // Read section header (short with 0x1000 prefix)
            word = input.readShort();
            if (!isSectionHeader(word)) {
                break;
            }
            
            // Extract type name from section header
            String sectionTypeName = types[word - 4096];
            
            // Read field count for this section
            int fieldCountInSection = input.readByte();
            
            // Read field mappings for this section
            for (int i = 0; i < fieldCountInSection; i++) {
                // Read index (short with 0x2000 prefix)
                short indexWord = input.readShort();
                int fieldIndex = indexWord - 8192;
                
                // Read field type (UTF string)
                String fieldType = input.readUTF();
                fieldType = "string".equals(fieldType) ? "string"
                        : "int".equals(fieldType) ? "int"
                                : "short".equals(fieldType) ? "short"
                                        : "byte".equals(fieldType) ? "byte" : fieldType;
                
                // Store field type in section array
                sectionFields[fieldIndex] = fieldType;
            }
            
            // Store section fields
            int sectionIndex = word - 4096;
            if (this.sections == null) {
                this.sections = new Object[this.typeNames.length];
            }
            if (this.sectionsByName == null) {
                this.sectionsByName = new Hashtable();
            }
            this.sections[sectionIndex] = sectionFields;
            this.sectionsByName.put(sectionTypeName, sectionFields);
            
            // A section header is never 3, so the loop only ends at a non-header word
        } while (isSectionHeader((short) (-word)) || word != 3);
        
    }

    @Override
    public final int getEndMagic() {
        return 1128615492;
    }

    /**
     * Resets all cached data to null.
     */
    @Override
    public final void dispose() {
        typeNames = null;
        fieldNames = null;
        sections = null;
        sectionsByName = null;
    }
}
