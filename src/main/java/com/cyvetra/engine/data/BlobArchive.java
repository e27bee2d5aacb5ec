package com.cyvetra.engine.data;

import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.cache.StreamSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class BlobArchive extends BaseModel {
    public int size;
    private Hashtable entries;

    private BlobArchive() {
    } // Private constructor

    public BlobArchive(StreamSource streamSource) {
        super(streamSource);
    }

    public static BlobArchive create(String key) {
        BlobArchive archive = new BlobArchive();
        archive.id = key;
        return archive;
    }

    @Override
    public final int getMagic() {
        return 1346454347;
    }

    @Override
    protected final void load(StreamSource streamSource) throws IOException {
        DataInputStream inputStream = readHeader(streamSource.asDataStream());

        // Read size (int)
        this.size = inputStream.readInt();

        // Read metadata array count (short)
        short metadataCount = inputStream.readShort();

        // Read metadata entries (key strings and offset integers)
        String[] keys = new String[metadataCount];
        int[] offsets = new int[metadataCount];

        for (int idx = 0; idx < metadataCount; idx++) {
            keys[idx] = inputStream.readUTF();
            offsets[idx] = inputStream.readInt();
        }

        // Create entries hashtable
        this.entries = new Hashtable();

        // Read and load each entry
        for (int idx = 0; idx < metadataCount; idx++) {
            // Read entry bytes (length = offset - previous_offset, or offset if first)
            int length = (idx == 0) ? offsets[idx] : (offsets[idx] - offsets[idx - 1]);
            byte[] entryData = new byte[length];
            inputStream.readFully(entryData);

            // Load the entry using ResourceCache
            BaseModel loadedEntry = ResourceCache.instance.loadFromBytes(keys[idx], entryData);

            // Store in entries hashtable
            if (loadedEntry != null) {
                this.entries.put(keys[idx], loadedEntry);
            }
        }
    }

    @Override
    public final int getEndMagic() {
        return 1346719300;
    }

    /**
     * Clears all entries and resets references to null.
     */
    @Override
    public final void dispose() {
        if (this.entries != null) {
            this.entries.clear();
            this.entries = null;
        }
    }
}
