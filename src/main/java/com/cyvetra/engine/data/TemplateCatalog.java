/*
 * Loads a binary template file through ResourceCache and serves records decoded from it. load
 * reads a payload that may be masked and takes the root name from it. It then builds one Template
 * per name, each filled with lists of field definitions and with blobs. getRecord and
 * getTemplateKeys work on the root template, so load must run first.
 */
package com.cyvetra.engine.data;

import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.cache.StreamSource;
import com.cyvetra.json.DataObject;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

public final class TemplateCatalog {
    private Hashtable templates;

    private String rootName;
    public String path;

    public TemplateCatalog(String s) {
        this.templates = new Hashtable();

        this.path = s;
    }

    /**
     * Layout: a short record count, then for each record its UTF name, a short field count and
     * that many field definitions; a later record with the same name replaces the earlier list.
     */
    private void readFieldDefs(DataInputStream stream, Template template) throws IOException {
        Hashtable fieldDefsTable = template.getFieldDefs();
        short recordCount = stream.readShort();

        for (int recordIndex = 0; recordIndex < recordCount; recordIndex++) {
            String recordName = stream.readUTF();
            LinkedList fields = new LinkedList();
            short fieldCount = stream.readShort();

            for (int fieldIndex = 0; fieldIndex < fieldCount; fieldIndex++) {
                FieldDef field = new FieldDef(this);
                field.read(stream);
                fields.add(field);
            }

            fieldDefsTable.put(recordName, fields);
        }
    }

    /**
     * Layout: a short blob count, then for each blob a UTF name, an int length and that many
     * bytes, stored by name.
     */
    private static void readBlobs(DataInputStream stream, Template template) throws IOException {
        Hashtable blobsTable = template.getBlobs();
        short blobCount = stream.readShort();

        for (int blobIndex = 0; blobIndex < blobCount; blobIndex++) {
            String blobName = stream.readUTF();
            byte[] blobData = new byte[stream.readInt()];
            stream.read(blobData);
            blobsTable.put(blobName, blobData);
        }
    }

    /**
     * Decodes the keyed blob of the root template with the definition list stored under the root
     * name.
     */
    public final DataObject getRecord(String roleName) {
        return getRecordFrom(this.rootName, roleName);
    }

    public final DataObject getRecordFrom(String templateName, String recordKey) {
        // An empty template name or an unknown template gives null.
        if (Utils.isNullOrEmpty(templateName))
            return null;

        Template template = (Template) this.templates.get(templateName);
        return template == null ? null : template.instantiate(recordKey, templateName);
    }

    /**
     * Enumerates blob names of the root template, which are the keys getRecord accepts.
     */
    public final Enumeration getTemplateKeys() {
        Template template = (Template) this.templates.get(this.rootName);
        return template == null ? null : template.getBlobs().keys();
    }

    public final void load() {
        if (Utils.isNullOrEmpty(this.path)) {
            AppLog.error(this, "JSON数据路径为空，不能载入");
            return;
        }

        StreamSource source = null;

        try {
            source = ResourceCache.findResourceStream(this.path);

            InputStream inputStream = source.openStream();
            DataInputStream dataStream = new DataInputStream(inputStream);
            // Outer layout: a flag, an int length, then that many payload bytes, read fully before
            // the streams are closed.
            boolean isCrypted = dataStream.readBoolean();

            byte[] decoded = new byte[dataStream.readInt()];
            dataStream.readFully(decoded);
            dataStream.close();
            inputStream.close();

            // The payload is XOR-masked with 0x3F when flagged
            if (isCrypted) {
                for (int idx = 0; idx < decoded.length; idx++) {
                    decoded[idx] ^= 0x3F;
                }
            }

            ByteArrayInputStream byteStream = new ByteArrayInputStream(decoded);
            DataInputStream stream = new DataInputStream(byteStream);

            // Payload header: the root name, then a flag choosing several named templates or a
            // single one, then a flag saying whether any template data follows.
            this.rootName = stream.readUTF();
            boolean isEncode = stream.readBoolean();
            boolean hasTemplate = stream.readBoolean();

            if (hasTemplate) {
                Template template;
                String templateName;
                byte[] blobData;
                int i;
                // Each named template has a UTF name, a version byte and field definitions, then
                // either a blob table (version 1) or a single length-prefixed blob stored under
                // the template's own name.
                if (isEncode) {
                    short count = stream.readShort();
                    for (i = 0; i < count; i++) {
                        templateName = stream.readUTF();
                        template = new Template(this);
                        this.templates.put(templateName, template);
                        byte version = stream.readByte();
                        template.setVersion(version);
                        readFieldDefs(stream, template);
                        if (version == 1) {
                            readBlobs(stream, template);

                        } else {

                            blobData = new byte[stream.readInt()];
                            stream.read(blobData);
                            template.putBlob(templateName, blobData);
                        }
                    }
                } else {
                    // Single-template form: stored under the root name, so getRecord finds it
                    // directly.
                    template = new Template(this);
                    this.templates.put(this.rootName, template);
                    readFieldDefs(stream, template);
                    readBlobs(stream, template);
                }
            }

            stream.close();
            byteStream.close();
        } catch (Exception exception) {
            // Any failure is logged, and templates read before it stay in the table.
            AppLog.logException(this, "读文和解析" + this.path + " 错误", exception);
        } finally {
            source.close();
        }
    }
}
