/*
 * Loads game data models from streams, choosing the model class by an int type code, and keeps
 * them in two keyed tables of reference-counted handles. A lookup by file name checks the pinned
 * table, then the expiring table. On a miss it searches the save directory, then the log
 * directory, then the internal assets, and parses and caches the first non-empty stream it finds.
 * Callers balance retain and release on a handle. Expiring entries with no references are dropped
 * once idle past a timeout, or when the table's summed model length exceeds a byte budget.
 * Disposal always runs on the GL thread, and the single shared instance owns all of this state.
 */
package com.cyvetra.engine.cache;

import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.cyvetra.engine.core.GameConfig;
import com.cyvetra.engine.core.MainActivity;
import com.cyvetra.engine.core.ParkerGame;
import com.cyvetra.engine.data.ActionModel;
import com.cyvetra.engine.data.BaseModel;
import com.cyvetra.engine.data.BlobArchive;
import com.cyvetra.engine.data.PropertyTable;
import com.cyvetra.engine.data.RawModel;
import com.cyvetra.engine.data.ResourcePack;
import com.cyvetra.engine.data.SchemaTable;
import com.cyvetra.engine.data.TextureRef;
import com.cyvetra.engine.scene.SceneMap;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Both tables map the key produced by Utils.fileName from a path to a ModelHandle, so two paths
 * that give the same key share one entry.
 */
public class ResourceCache {
    /**
     * Byte budget for the expiring table, compared with the summed length of the models that
     * survive the timeout pass; 4194304 is 4 MiB.
     */
    private long maxCacheBytes = 4194304L;

    /**
     * Holds entries cached with mode 2; evictExpired and evictUnused only ever touch this table.
     */
    private final Hashtable expiringCache = new Hashtable();
    /**
     * Holds entries cached with mode 1; these leave only through clearTable, which releaseUnused
     * calls.
     */
    private final Hashtable pinnedCache = new Hashtable();
    /**
     * An unreferenced expiring entry becomes removable after 600000 ms, which is ten minutes, of
     * idle time.
     */
    private int expireMillis = 600000;

    public static final ResourceCache instance = new ResourceCache();

    /**
     * Matches by identity rather than equals, scanning every handle; a null target returns null
     * without scanning.
     */
    private static ModelHandle findEntryByResource(Hashtable cache, BaseModel target) {
        if (target != null) {
            Enumeration values = cache.elements();
            while (values.hasMoreElements()) {
                ModelHandle current = (ModelHandle) values.nextElement();
                if (current.getModel() == target) {
                    return current;
                }
            }
        }

        return null;
    }

    /**
     * Compares each key with equals in a linear scan, so a null key yields null instead of
     * throwing as Hashtable.get would.
     */
    private static ModelHandle findEntryByKey(Hashtable cache, String key) {
        Enumeration keys = cache.keys();
        while (keys.hasMoreElements()) {
            String currentKey = (String) keys.nextElement();
            if (currentKey.equals(key)) {
                return (ModelHandle) cache.get(currentKey);
            }
        }

        return null;
    }

    /**
     * A type of -1 reads the header int through the DataInputStream wrapper before the constructor
     * receives the StreamSource. An unknown type code returns null, not an exception.
     */
    private BaseModel openResource(StreamSource stream, int type) throws IOException {
        DataInputStream input = new DataInputStream(stream.getStream());
        // A type of -1 means the stream carries a leading type header and a trailing int
        boolean shouldClose = type == -1;

        BaseModel model = null;
        try {
            if (shouldClose) {
                type = input.readInt();
            }

            // Three codes share RawModel; any code not listed leaves model null.
            switch (type) {
            case 1112757325:
            case 1113083212:
            case 1195594579:
                model = new RawModel(stream);
                break;
            case 1129860428:
                model = new SchemaTable(stream);
                break;
            case 1397772880:
                model = new PropertyTable(stream);
                break;
            case 1095650644:
                model = new ActionModel(stream);
                break;
            case 1346454347:
                model = new BlobArchive(stream);
                break;
            case 1234564:
                model = new ResourcePack(stream);
                break;
            case 1112494660:
                model = new SceneMap(stream);
            }

            return model;
        } finally {
            // This runs in finally, so the trailer is consumed even when a constructor throws. A
            // failed trailer read is only logged, so a missing trailer never fails an otherwise
            // successful load.
            if (shouldClose) {
                try {
                    input.readInt();
                } catch (Exception error) {
                    AppLog.logException(this, "EOF with header " + type, error);
                }
            }
        }
    }

    /**
     * Names ending in .tdpk are parsed as a pack with no header; all other names get their type
     * from the header. Any exception is logged, and the method returns null when it fails before a
     * model is built.
     */
    private BaseModel loadResource(String fileName, StreamSource stream) {
        BaseModel model = null;

        try {
            // The second attempt with -1 runs only if the pack parse returned null. A throwing
            // pack parse goes straight to the catch.
            if (fileName != null && fileName.endsWith(".tdpk")) {
                model = openResource(stream, 1234564);
            }

            if (model == null) {
                model = openResource(stream, -1);
            }

            // With a null name the parsed model is still returned but is not cached. Otherwise it
            // is pinned with mode 1.
            if (fileName != null) {
                cacheModel(fileName, model, 1);
            }
        } catch (Exception error) {
            AppLog.logException(ResourceCache.class, "getResource失败 " + fileName, error);
        }

        return model;
    }

    /**
     * Example: "ui.tdpk" parses with 1234564 and no header, and its id is set from the file name;
     * "ui.bxml" parses with -1, and the model keeps whatever id its constructor gave it. The model
     * is then cached under that id, and cacheModel skips an empty id.
     */
    private BaseModel createAndCache(String fileName, StreamSource stream, int cacheMode) throws IOException {
        int headerType = -1;
        if (fileName.endsWith(".tdpk")) {
            headerType = 1234564;
        }

        BaseModel model = openResource(stream, headerType);
        if (fileName.endsWith(".tdpk")) {
            model.id = Utils.fileName(fileName);
        }

        cacheModel(model.id, model, cacheMode);
        return model;
    }

    /**
     * Mode 1 pins, mode 2 expires, and any other mode caches nothing. A put under an existing key
     * replaces that entry's handle.
     */
    private void cacheModel(String key, BaseModel model, int cacheMode) {
        if (!Utils.isNullOrEmpty(key) && model != null) {
            String normalized = Utils.fileName(key);
            if (cacheMode == 1) {
                pinnedCache.put(normalized, new ModelHandle(model));
            } else if (cacheMode == 2) {
                expiringCache.put(normalized, new ModelHandle(model));
            }
        }
    }

    /**
     * Every handle with zero or fewer references is removed from the table, so the ordering only
     * decides the order of disposal. Returns true only if at least one removed handle held a
     * non-null model.
     */
    private boolean evictUnused(Hashtable handles) {
        boolean evicted = false;
        LinkedList orderedHandles = new LinkedList();

        Enumeration values = handles.elements();
        while (values.hasMoreElements()) {
            ModelHandle current = (ModelHandle) values.nextElement();
            if (current.getRefCount() <= 0) {
                // A handle goes before the first listed handle whose idleSince is no earlier and
                // whose totalRefs is lower. Example: listed A has idleSince 100 and totalRefs 2,
                // and current B has idleSince 50 and totalRefs 5. Since 100 >= 50 and 2 < 5, B is
                // inserted ahead of A; if no listed handle matches, B is appended.
                int insertIndex = -1;
                for (int i = 0; i < orderedHandles.size(); i++) {
                    ModelHandle existing = (ModelHandle) orderedHandles.get(i);
                    if (existing.getIdleSince() >= current.getIdleSince()
                            && existing.getTotalRefs() < current.getTotalRefs()) {
                        insertIndex = i;
                        break;
                    }
                }

                if (insertIndex == -1) {
                    orderedHandles.add(current);
                } else {
                    orderedHandles.add(insertIndex, current);
                }
            }
        }

        for (int i = 0; i < orderedHandles.size(); i++) {
            ModelHandle current = (ModelHandle) orderedHandles.get(i);
            // The list holds handles rather than keys, so each key is found by scanning for the
            // same handle. The loop breaks right after removing it.
            Enumeration keys = handles.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                if ((ModelHandle) handles.get(key) != current) {
                    continue;
                }

                handles.remove(key);
                BaseModel model = (BaseModel) current.getModel();
                if (model != null) {
                    disposeResource(model);
                    evicted = true;
                }
                break;
            }
        }

        return evicted;
    }

    /**
     * Resolves the path against the libGDX internal assets.
     */
    public static FileHandle internalFile(String path) {
        return Gdx.files.internal(path);
    }

    /**
     * Makes one pass that expires idle entries and sums the length of the models that remain. The
     * size check only runs afterwards.
     */
    private void evictExpired() {
        Hashtable handles = expiringCache;
        Enumeration keys = handles.keys();
        long now = System.currentTimeMillis();
        boolean expiredRemoved = false;
        long cachedBytes = 0; // of the models that stay

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            ModelHandle handle = (ModelHandle) handles.get(key);
            // Example: with idleSince 1000 and now 601000, the difference of 600000 meets
            // expireMillis and the entry goes. An entry with any references stays however long it
            // has been idle.
            if (handle.getRefCount() <= 0 && now - handle.getIdleSince() >= expireMillis) {
                handles.remove(key);
                BaseModel model = (BaseModel) handle.getModel();
                if (model != null) {
                    disposeResource(model);
                }
                expiredRemoved = true;
            } else if (handle.getModel() != null) {
                // Referenced models count toward the total too, so a large held model can push the
                // unheld ones past the budget.
                cachedBytes += ((BaseModel) handle.getModel()).length;
            }
        }

        // the models no one holds go only when the cache is past its size
        boolean evictedFromTable = cachedBytes > maxCacheBytes && evictUnused(expiringCache);
        // System.gc is requested only when at least one entry was removed.
        if (expiredRemoved || evictedFromTable) {
            if (evictedFromTable) {
                evictUnused(expiringCache);
            }

            System.gc();
        }
    }

    /**
     * Removes and disposes every entry whatever its reference count. Returns true if any removed
     * handle held a non-null model.
     */
    private boolean clearTable(Hashtable handles) {
        Enumeration keys = handles.keys();
        boolean changed = false;

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            ModelHandle handle = (ModelHandle) handles.get(key);
            handles.remove(key);

            BaseModel model = (BaseModel) handle.getModel();
            if (model != null) {
                disposeResource(model);
                changed = true;
            }
        }

        handles.clear();
        return changed;
    }

    /**
     * An empty stream returns null without parsing. The stream is closed whether the parse
     * succeeds or fails, and an exception is logged and turns into null.
     */
    private BaseModel loadFromApk(String fileName, int cacheMode) {
        BaseModel model = null;
        StreamSource stream = apkStream(fileName);
        if (!stream.isEmpty()) {
            try {
                model = createAndCache(fileName, stream, cacheMode);
            } catch (Exception error) {
                AppLog.logException(ResourceCache.class, "getResourceFromApk错误 " + fileName, error);
            } finally {
                stream.close();
            }
        }

        return model;
    }

    private void disposeResource(BaseModel model) {
        // Disposal has to happen on the GL thread
        if (Thread.currentThread() == ParkerGame.getInstance().getGlThread()) {
            model.dispose();
        } else {
            // ReleaseTask is queued to run later on the render thread, so the model is still
            // allocated when this method returns.
            Gdx.app.postRunnable(new ReleaseTask(this, model));
        }
    }

    /**
     * The order is the save directory, checked only when sdCardAvailable, then the log directory,
     * then the assets. A name already starting with a directory is used as is; otherwise it is
     * joined under that directory with File.separator.
     */
    public static boolean exists(String fileName) {
        if (Utils.isNullOrEmpty(fileName)) {
            return false;
        }

        if (GameConfig.sdCardAvailable) {
            if (fileName.startsWith(GameConfig.saveDirectory)) {
                if (localFile(fileName).exists()) {
                    return true;
                }
            } else if (localFile(String.format("%s%s%s", GameConfig.saveDirectory, File.separator, fileName)).exists()) {
                return true;
            }
        }

        if (fileName.startsWith(GameConfig.logDirectory)
                ? localFile(fileName).exists()
                : localFile(String.format("%s%s%s", GameConfig.logDirectory, File.separator, fileName)).exists()) {
            return true;
        }

        return MainActivity.getInstance().assetExists(fileName);
    }

    /**
     * Reads the name under the log directory through assetStream, following the same empty-stream,
     * close and logging rules as loadFromApk.
     */
    private BaseModel loadFromSqlite(String fileName, int cacheMode) {
        BaseModel model = null;
        StreamSource stream = assetStream(fileName);
        if (!stream.isEmpty()) {
            try {
                model = createAndCache(fileName, stream, cacheMode);
            } catch (Exception error) {
                AppLog.logException(ResourceCache.class, "getResourceFromSqlite错误 " + fileName, error);
            } finally {
                stream.close();
            }
        }

        return model;
    }

    /**
     * Strips a root prefix plus one separator character, then appends File.separator. Example:
     * with saveDirectory "/data/save" and a '/' separator, "/data/save/maps" becomes "maps/". An
     * empty string comes back unchanged.
     */
    public static String withTrailingSeparator(String path) {
        if (!"".equals(path)) {
            if (GameConfig.sdCardAvailable && path.startsWith(GameConfig.saveDirectory)) {
                path = path.substring(GameConfig.saveDirectory.length() + 1);
            } else if (path.startsWith(GameConfig.logDirectory)) {
                path = path.substring(GameConfig.logDirectory.length() + 1);
            }

            path = path + File.separator;
        }

        return path;
    }

    /**
     * A null or empty path gives null. Unlike exists, the save directory is chosen whenever it is
     * non-null, without checking sdCardAvailable, and the log directory is the fallback.
     */
    public static FileHandle resolveFile(String path) {
        return Utils.isNullOrEmpty(path)
                ? null
                : (GameConfig.saveDirectory != null
                        ? (!Utils.isNullOrEmpty(path) && path.startsWith(GameConfig.saveDirectory)
                                ? new FileHandle(path)
                                : localFile(String.format("%s%s%s", GameConfig.saveDirectory, File.separator, path)))
                        : (path.startsWith(GameConfig.logDirectory)
                                ? localFile(path)
                                : localFile(String.format("%s%s%s", GameConfig.logDirectory, File.separator, path))));
    }

    /**
     * externalStream returns an empty StreamSource when saveDirectory is null, so this step then
     * yields null at once.
     */
    private BaseModel loadFromSdCard(String fileName, int cacheMode) {
        BaseModel model = null;
        StreamSource stream = externalStream(fileName);
        if (!stream.isEmpty()) {
            try {
                model = createAndCache(fileName, stream, cacheMode);
            } catch (Exception error) {
                AppLog.logException(ResourceCache.class, "getResourceFromSDCard错误 " + fileName, error);
            } finally {
                stream.close();
            }
        }

        return model;
    }

    /**
     * Tries the same three sources in the same order as getResource. The asset stream is returned
     * even when empty, so callers must check isEmpty; an empty name gives null.
     */
    public static StreamSource findResourceStream(String fileName) {
        if (Utils.isNullOrEmpty(fileName)) {
            return null;
        }

        StreamSource stream = externalStream(fileName);
        if (stream.isEmpty()) {
            stream = assetStream(fileName);
            if (stream.isEmpty()) {
                stream = apkStream(fileName);
            }
        }

        return stream;
    }

    /**
     * Expects a boolean flag, an int length and then exactly that many bytes. On any failure,
     * including a null stream or a negative length, the error is logged and null is returned.
     */
    public static byte[] readDecodedBytes(String fileName) {
        byte[] content = null;
        StreamSource stream = null;

        try {
            InputStream input = null;
            DataInputStream reader = null;
            try {
                stream = findResourceStream(fileName);
                input = stream.openStream();
                reader = new DataInputStream(input);
                boolean obfuscated = reader.readBoolean();
                int length = reader.readInt();
                content = new byte[length];
                reader.readFully(content);
                // Both streams are closed before unmasking, which only changes the array in
                // memory.
                reader.close();
                input.close();
                // Masked content is XOR-ed with 0x3F byte by byte
                if (obfuscated) {
                    for (int i = 0; i < content.length; i++) {
                        content[i] = (byte) (content[i] ^ 63);
                    }
                }
            } catch (Exception error) {
                AppLog.logException("读文和解析" + fileName + " 错误", error);
            }
        } finally {
            if (stream != null) {
                stream.close();
            }
        }

        return content;
    }

    /**
     * Every path given here is treated as an absolute filesystem path.
     */
    private static FileHandle localFile(String path) {
        return Gdx.files.getFileHandle(path, FileType.Absolute);
    }

    private static StreamSource externalStream(String fileName) {
        if (GameConfig.saveDirectory != null) {
            return !Utils.isNullOrEmpty(fileName) && fileName.startsWith(GameConfig.saveDirectory)
                    ? new StreamSource(localFile(fileName))
                    : new StreamSource(localFile(String.format("%s%s%s", GameConfig.saveDirectory, File.separator, fileName)));
        }

        return new StreamSource();
    }

    /**
     * The name must be non-null, because startsWith is called on it before any check.
     */
    private static StreamSource assetStream(String fileName) {
        if (!fileName.startsWith(GameConfig.logDirectory)) {
            fileName = Utils.joinPath(GameConfig.logDirectory, fileName);
        }

        return new StreamSource(localFile(fileName));
    }

    private static StreamSource apkStream(String fileName) {
        return new StreamSource(internalFile(fileName));
    }

    /**
     * Loads with mode 2, so the result is cached in the expiring table.
     */
    public final BaseModel get(String fileName) {
        return load(fileName, 2);
    }

    /**
     * When no source has the file, known extensions get an empty placeholder model that is cached
     * under the name, so later lookups hit it. The .patn extension and unknown extensions give
     * null, and nothing is cached for them.
     */
    public final BaseModel load(String fileName, int cacheMode) {
        BaseModel model = getResource(fileName, cacheMode);
        if (model == null) {
            // Only '/' is treated as a separator, so a path using backslashes is kept whole.
            int slashIndex = fileName.lastIndexOf('/');
            if (slashIndex != -1) {
                fileName = fileName.substring(slashIndex + 1);
            }

            model = null;
            if (fileName.endsWith(".tdpk")) {
                model = new ResourcePack();
                model.id = fileName;
            } else if (fileName.endsWith(".anmt")) {
                model = ActionModel.create(fileName);
            } else if (fileName.endsWith(".cxml")) {
                model = SchemaTable.create(fileName);
            } else if (fileName.endsWith(".pack")) {
                model = BlobArchive.create(fileName);
            } else if (fileName.endsWith(".bprp")) {
                model = PropertyTable.create(fileName);
            } else if (fileName.endsWith(".patn")) {
                model = null;
            } else if (fileName.endsWith(".bxml")) {
                model = new RawModel();
                model.id = fileName;
            } else {
                AppLog.error(this, "不支持的Model类型" + fileName);
            }

            if (model != null) {
                model.id = Utils.fileName(fileName);
            }

            // Example: "ui/icons.tdpk" was trimmed to "icons.tdpk", so the substring below starts
            // at index 0 and the id ends up as "icons.tdpk".
            cacheModel(fileName, model, cacheMode);
            if (model != null) {
                model.id = fileName.substring(fileName.lastIndexOf('/') + 1);
            }
        }

        return model;
    }

    /**
     * Parses bytes held in memory and pins the model when the name is non-null.
     */
    public final BaseModel loadFromBytes(String fileName, byte[] content) {
        StreamSource stream = new StreamSource(new ByteArrayInputStream(content));
        return loadResource(fileName, stream);
    }

    public final TextureRef getPackRegion(String fileName, String packFile) {
        return getPackRegionWithMode(fileName, packFile, 2);
    }

    /**
     * Both names are required and the pack must end in .tdpk; on bad input an error is logged and
     * null is returned. Expired entries are evicted before the TextureRef is built.
     */
    public final TextureRef getPackRegionWithMode(String fileName, String packFile, int cacheMode) {
        TextureRef region = null;
        if (Utils.isNullOrEmpty(packFile) || Utils.isNullOrEmpty(fileName)) {
            AppLog.error(this,
                    "getTextureRegionFromPackFile加载资源错误：fileName=" + fileName + ",packFile=" + packFile);
        } else if (!packFile.endsWith(".tdpk")) {
            AppLog.error(this, "getResourceFromPack扩展名错误： packFile=" + packFile);
        } else {
            evictExpired();
            region = new TextureRef(fileName, packFile, cacheMode);
        }

        return region;
    }

    /**
     * Clears both tables, disposing referenced models too, and requests gc only if something was
     * disposed.
     */
    public final void releaseUnused() {
        boolean expiringChanged = clearTable(expiringCache);
        boolean pinnedChanged = clearTable(pinnedCache);
        if (expiringChanged || pinnedChanged) {
            System.gc();
        }
    }

    /**
     * Searches the expiring table before the pinned one. A model found in neither table is
     * ignored.
     */
    public final void release(BaseModel model) {
        if (model != null) {
            ModelHandle handle = findEntryByResource(expiringCache, model);
            if (handle == null) {
                handle = findEntryByResource(pinnedCache, model);
            }

            if (handle != null) {
                handle.release();
            }
        }
    }

    /**
     * A hit retains its handle. A handle whose model is null counts as a miss, and each miss runs
     * evictExpired before the three sources are tried.
     */
    public final BaseModel getResource(String fileName, int cacheMode) {
        String key = Utils.fileName(fileName);
        ModelHandle handle = (ModelHandle) pinnedCache.get(key);
        if (handle == null) {
            handle = (ModelHandle) expiringCache.get(key);
        }

        BaseModel model = null;
        if (handle != null) {
            model = (BaseModel) handle.getModel();
            handle.retain();
        }

        if (model == null) {
            evictExpired();
            model = loadFromSdCard(fileName, cacheMode);
            if (model == null) {
                model = loadFromSqlite(fileName, cacheMode);
                if (model == null) {
                    model = loadFromApk(fileName, cacheMode);
                }
            }
        }

        return model;
    }

    /**
     * Mirrors release by searching the same tables in the same order.
     */
    public final void retain(BaseModel model) {
        if (model != null) {
            ModelHandle handle = findEntryByResource(expiringCache, model);
            if (handle == null) {
                handle = findEntryByResource(pinnedCache, model);
            }

            if (handle != null) {
                handle.retain();
            }
        }
    }

    /**
     * Drops only one reference; the entry stays in its table until an eviction pass removes it.
     */
    public final void remove(String fileName) {
        if (!Utils.isNullOrEmpty(fileName)) {
            String key = Utils.fileName(fileName);
            ModelHandle handle = findEntryByKey(expiringCache, key);
            if (handle == null) {
                handle = findEntryByKey(pinnedCache, key);
            }

            if (handle != null) {
                handle.release();
            }
        }
    }

    /**
     * Unlike remove, this calls clearRefs on the handle instead of releasing one reference, and it
     * leaves the entry in its table.
     */
    public final void markForDispose(String fileName) {
        if (!Utils.isNullOrEmpty(fileName)) {
            String key = Utils.fileName(fileName);
            ModelHandle handle = findEntryByKey(expiringCache, key);
            if (handle == null) {
                handle = findEntryByKey(pinnedCache, key);
            }

            if (handle != null) {
                handle.clearRefs();
            }
        }
    }
}
