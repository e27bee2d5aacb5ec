/*
 * Parses one action resource body into flat short arrays and draws any frame of it by walking
 * those arrays. load reads, in order, the per-action step bytes and frame lists, the per-frame
 * entry groups, the layer lists, the texture rect table and last the texture part names, resolving
 * each name through ResourceCache against a pack file beside the source. draw follows
 * actionFrameVector to a frame group, each group entry to a layer list in plistVector, and each
 * layer to a rect in pinfoDataVector and a region in texturePartInfoVector. owner decodes the
 * header during load, while model's empty flag gates draw.
 */
package com.cyvetra.engine.data;

import java.io.DataInputStream;
import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.cache.StreamSource;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.util.AppLog;
import com.cyvetra.util.Utils;

/**
 * 动作数据
 */
public final class ActionData {
    public String name;
    public String partPackName;
    public byte actionVersion;
    public short spriteLeft;
    public short spriteRight;
    public short spriteTop;
    public short spriteBottom;
    public short spriteWidth;
    public short spriteHeight;
    public short actionSPF;
    public boolean usePartPackData;
    /**
     * Two bytes per action; AnimationModel uses the first as the action's step multiplier and
     * length / 2 as the action count.
     */
    public byte[] spfVector;
    /**
     * Indexed [action][frame]; each value is a row index into partIDVector and a pair index into
     * partNumVector.
     */
    public short[][] actionFrameVector;
    /**
     * Two shorts per frame group; AnimationModel.update multiplies the second by the action's step
     * byte to get how long the frame stays on screen.
     */
    public short[] partNumVector;
    /**
     * One row per frame group, four shorts per entry: layer list index into plistVector, x offset,
     * y offset, and a code combined with the draw direction through ClippedBatch.rotations.
     */
    public short[][] partIDVector;
    public short[][] partOffXYVector;
    public short[][] partHPVHVector;
    public short[][] partElmtHPVHVector;
    public short[] plistNumVector;
    /**
     * One row per layer list, four shorts per layer: entry index into pinfoDataVector, x offset, y
     * offset, and a code composed with the owning entry's result.
     */
    public short[][] plistVector;
    /**
     * One short per entry (texture index) when usePartPackData is set, otherwise five (texture
     * index, rect x, rect y, width, height).
     */
    public short[] pinfoDataVector;

    /**
     * Parallel to elmtApvPartNameVector: slot i holds the cached region for name i, and release
     * hands each back.
     */
    private TextureRef[] texturePartInfoVector;
    private String[] elmtApvPartNameVector;
    public com.badlogic.gdx.graphics.g2d.TextureRegion[] pframeBufferVector;
    /**
     * Scratch point reused for every layer, so draw builds no array per layer apart from what
     * rotatePoint returns.
     */
    double[] resultPointPos;
    /**
     * Read only for isEmpty in draw.
     */
    final ActionModel model;
    /**
     * Supplies readHeader during load.
     */
    final ActionModel owner;
    /**
     * ActionModel passes itself as both arguments.
     */
    public ActionData(ActionModel owner , ActionModel srcData) {
        this.owner = owner;
        this.texturePartInfoVector = null;
        this.pframeBufferVector = null;
        this.resultPointPos = new double[2];
        this.model =  srcData;
    }
    /**
     * Hands each non-null texture reference back to its owner and nulls the arrays, so a second
     * call does nothing.
     */
    public final void release() {
        if(this.texturePartInfoVector != null) {
            for(int i = 0; i < this.texturePartInfoVector.length; ++i) {
                if(this.texturePartInfoVector[i] != null) {
                    this.texturePartInfoVector[i].release();
                }
            }
            this.texturePartInfoVector = null;
        }
        if(this.pframeBufferVector != null) {
            for(int i = 0; i < this.pframeBufferVector.length; ++i) {

            }
            this.pframeBufferVector = null;
        }
    }
    public final void load(StreamSource source) {
        try {
            // readHeader returns a new stream over the body, decompressed and unmasked as the
            // header flags require, and every read below comes from that body.
            DataInputStream reader = source.asDataStream();
            reader = owner.readHeader(reader);
            this.name = reader.readUTF();
            // The pack path is built from the source file's parent directory and the action name
            // plus .tdpk, so the name must be read before any texture lookup.
            this.partPackName = Utils.joinPath(source.getSource().parent().path(),this.name+".tdpk");

            this.actionVersion = reader.readByte();
            this.spriteLeft = reader.readShort();
            this.spriteRight = reader.readShort();
            this.spriteTop = reader.readShort();
            this.spriteBottom = reader.readShort();
            this.spriteWidth = reader.readShort();
            this.spriteHeight = reader.readShort();
            this.actionSPF = reader.readShort();
            this.usePartPackData = reader.readBoolean();
            short nframe = reader.readShort();

            // Two bytes per action, so action i's pair sits at 2i and 2i+1.
            this.spfVector = new byte[nframe * 2];
            this.actionFrameVector = new short[nframe][];
            for(int i = 0; i < nframe; ++i) {
                this.spfVector[i * 2 + 0] = reader.readByte();
                this.spfVector[i * 2 + 1] = reader.readByte();
                // Four shorts per action are read only to keep the stream aligned; dropping these
                // reads would shift every later field.
                reader.readShort();
                reader.readShort();
                reader.readShort();
                reader.readShort();
                short npframe = reader.readShort();

                this.actionFrameVector[i] = new short[npframe * 1];
                for(int j = 0; j < npframe; ++j) {
                    this.actionFrameVector[i][j + 0] = reader.readShort();
                }
            }
            short npart = reader.readShort();
            // Two shorts per frame group; e.g. 10 groups give 20 entries, group 3 at indices 6 and
            // 7.
            this.partNumVector = new short[npart * 2];
            this.partIDVector = new short[npart][];
            this.partOffXYVector = new short[npart][];
            this.partHPVHVector = new short[npart][];
            this.partElmtHPVHVector = new short[npart][];
            for(int i = 0; i < npart; ++i) {
                this.partNumVector[i * 2 + 0] = reader.readShort();
                this.partNumVector[i * 2 + 1] = reader.readShort();
                short nbody = reader.readShort();

                // Each of the four lists in a group stores four shorts per entry, so a count of 3
                // gives a 12-element row.
                this.partIDVector[i] = new short[nbody * 4];
                for(int j = 0; j < nbody; ++j) {
                    this.partIDVector[i][j * 4 + 0] = reader.readShort();
                    this.partIDVector[i][j * 4 + 1] = reader.readShort();
                    this.partIDVector[i][j * 4 + 2] = reader.readShort();
                    this.partIDVector[i][j * 4 + 3] = reader.readShort();
                }
                short narm = reader.readShort();
                this.partOffXYVector[i] = new short[narm * 4];
                for(int j = 0; j < narm; ++j) {
                    this.partOffXYVector[i][j * 4 + 0] = reader.readShort();
                    this.partOffXYVector[i][j * 4 + 1] = reader.readShort();
                    this.partOffXYVector[i][j * 4 + 2] = reader.readShort();
                    this.partOffXYVector[i][j * 4 + 3] = reader.readShort();
                }
                short nleg = reader.readShort();
                this.partHPVHVector[i] = new short[nleg * 4];
                for(int j = 0; j < nleg; ++j) {
                    this.partHPVHVector[i][j * 4 + 0] = reader.readShort();
                    this.partHPVHVector[i][j * 4 + 1] = reader.readShort();
                    this.partHPVHVector[i][j * 4 + 2] = reader.readShort();
                    this.partHPVHVector[i][j * 4 + 3] = reader.readShort();
                }
                short nelmt = reader.readShort();
                this.partElmtHPVHVector[i] = new short[nelmt * 4];
                for(int j = 0; j < nelmt; ++j) {
                    this.partElmtHPVHVector[i][j * 4 + 0] = reader.readShort();
                    this.partElmtHPVHVector[i][j * 4 + 1] = reader.readShort();
                    this.partElmtHPVHVector[i][j * 4 + 2] = reader.readShort();
                    this.partElmtHPVHVector[i][j * 4 + 3] = reader.readShort();
                }
            }
            short nplist = reader.readShort();
            this.plistNumVector = new short[nplist * 1];
            this.plistVector = new short[nplist][];
            for(int i = 0; i < nplist; ++i) {
                this.plistNumVector[i * 1 + 0] = reader.readShort();
                short nlayer = reader.readShort();
                this.plistVector[i] = new short[nlayer * 4];
                for(int j = 0; j < nlayer; ++j) {
                    this.plistVector[i][j * 4 + 0] = reader.readShort();
                    this.plistVector[i][j * 4 + 1] = reader.readShort();
                    this.plistVector[i][j * 4 + 2] = reader.readShort();
                    this.plistVector[i][j * 4 + 3] = reader.readShort();
                }
                // Four trailing shorts per layer list are discarded for the same alignment reason.
                reader.readShort();
                reader.readShort();
                reader.readShort();
                reader.readShort();
            }
            short npinfo = reader.readShort();

            // In pack mode only the texture index is stored because draw takes the size from the
            // region; e.g. 3 entries at stride 5 give 15 shorts, entry 2 at indices 10 to 14.
            int pinfoTypeNum = usePartPackData?1:5;
            this.pinfoDataVector = new short[npinfo * pinfoTypeNum];
            for(int i = 0; i < npinfo; ++i) {

                this.pinfoDataVector[i * pinfoTypeNum + 0] = reader.readShort();
                // Only one short per entry is consumed in pack mode, so the next entry starts
                // right after it.
                if(usePartPackData) continue;

                this.pinfoDataVector[i * pinfoTypeNum + 1] = reader.readShort();
                this.pinfoDataVector[i * pinfoTypeNum + 2] = reader.readShort();
                this.pinfoDataVector[i * pinfoTypeNum + 3] = reader.readShort();
                this.pinfoDataVector[i * pinfoTypeNum + 4] = reader.readShort();

            }
            short nwidthFull = reader.readShort();
            this.texturePartInfoVector = new TextureRef[nwidthFull];
            this.elmtApvPartNameVector = new String[nwidthFull];
            for(int i = 0; i < nwidthFull; ++i) {
                this.elmtApvPartNameVector[i] =  reader.readUTF();
                // The cache result may be null; draw then logs that the resource is not fully
                // loaded and skips that layer.
                this.texturePartInfoVector[i] =  ResourceCache.instance.getPackRegion(this.elmtApvPartNameVector[i],this.partPackName);
            }
        }catch (Exception e){

            // Any failure is printed and swallowed, leaving fields filled only up to the failing
            // read.
            e.printStackTrace();

        }
    }
    /**
     * Draws one frame: the action and frame indices pick a frame group, each group entry places a
     * layer list relative to the destination, and each layer is drawn centred on its final point.
     * A bad index throws into the outer catch, so layers already drawn stay and the rest of the
     * frame is skipped.
     */
    public final void draw(ClippedBatch batch, int drawDestX, int drawDestY, int direction, int actionIdx, int frameIdx, float scaleX, float scaleY, float rotation, float alpha) {
        if(this.model.isEmpty()) {
            return;
        }
        try{

            // Only angles outside 0..360 are folded: -90 becomes 270 and 450 becomes 90, while
            // values below -360 stay negative and reach the general rotatePoint branch.
            if(rotation < 0 || rotation > 360) {
                rotation = (rotation + 360) % 360;
            }
            short fidx = this.actionFrameVector[actionIdx][frameIdx];
            short[] bodyVector = this.partIDVector[fidx];
            int nbody = bodyVector.length / 4;
            for (int i = 0; i < nbody; ++i) {
                short bidx = bodyVector[i * 4 + 0];
                short[] avecVector = this.plistVector[bidx];
                short offx = bodyVector[i * 4 + 1];
                short offy = bodyVector[i * 4 + 2];
                short hpvhp = bodyVector[i * 4 + 3];
                // For results 1, 2, 4 and 7 the entry's x offset is negated before its layers are
                // placed.
                short mirr = (short)ClippedBatch.rotations[hpvhp][direction];
                switch(mirr) {
                    case 1:
                    case 2:
                    case 4:
                    case 7:
                        offx = (short)-offx;
                        break;
                }
                int navec = avecVector.length / 4;
                for(int j = 0; j < navec; ++j) {
                    short apvIdx = avecVector[j * 4 + 0];
                    int partInfoStride = this.usePartPackData?1:5;
                    short avecOffx = avecVector[j * 4 + 1];
                    short avecOffy = avecVector[j * 4 + 2];
                    // The layer's own code is composed with the entry's result, so a layer flip
                    // and a direction flip combine.
                    short avmirr = (short)ClippedBatch.rotations[avecVector[j * 4 + 3]][mirr];
                    int partW = 0;
                    int partH = 0;
                    // The size for the odd-size correction comes from the rect table, or from the
                    // region in pack mode; a missing region leaves 0, which turns the correction
                    // off.
                    if(!this.usePartPackData) {
                        partW = this.pinfoDataVector[apvIdx * partInfoStride + 3];
                        partH = this.pinfoDataVector[apvIdx * partInfoStride + 4];
                    } else {
                        TextureRef partRef = texturePartInfoVector[this.pinfoDataVector[apvIdx * partInfoStride + 0]];
                        if(partRef != null && partRef.getRegion() != null) {
                            partW = partRef.getRegion().getRegionWidth();
                            partH = partRef.getRegion().getRegionHeight();
                        }
                    }

                    // Flips subtract the low bit of the size so odd-sized parts stay on matching
                    // pixels; e.g. case 2 with offset 3 and width 5 gives -3 - 1 = -4. Cases 5 and
                    // 7 use the height's low bit for x.
                    switch(avmirr) {
                        case 1:
                            avecOffx = (short)(-avecOffx - (partW & 0x01));
                            avecOffy -= (partH & 0x01);
                            break;
                        case 2:
                            avecOffx = (short)(-avecOffx - (partW & 0x01));
                            break;
                        case 3:
                            avecOffy -= (partH & 0x01);
                            break;
                        case 4:
                            avecOffx = (short)-avecOffx;
                            break;
                        case 5:
                            avecOffx -= (partH & 0x01);
                            break;
                        case 7:
                            avecOffx = (short)(-avecOffx - (partH & 0x01));
                            break;
                    }

                    // Layer offsets are relative to the entry, entry offsets relative to the draw
                    // point.
                    int avecInsideOffX = offx + avecOffx;
                    int avecInsideOffY = offy + avecOffy;


                    // Quarter turns are exact swaps and sign flips, e.g. 90 maps (3, 4) to (4,
                    // -3); other angles go through Utils.rotatePoint.
                    if(rotation == 0) {
                        this.resultPointPos[0] = avecInsideOffX;
                        this.resultPointPos[1] = avecInsideOffY;
                    } else if (rotation == 90) {
                        this.resultPointPos[0] = avecInsideOffY;
                        this.resultPointPos[1] = -avecInsideOffX;

                    } else if (rotation == 180) {
                        this.resultPointPos[0] = -avecInsideOffX;
                        this.resultPointPos[1] = -avecInsideOffY;

                    } else if (rotation == 270) {
                        this.resultPointPos[0] = -avecInsideOffY;
                        this.resultPointPos[1] = avecInsideOffX;
                    } else {
                        double[] rotated = Utils.rotatePoint(avecInsideOffX, avecInsideOffY, rotation);
                        this.resultPointPos[0] = rotated[0];
                        this.resultPointPos[1] = rotated[1];
                    }

                    // Scale applies after rotation; the point is then truncated to int and moved
                    // to the destination.
                    if(scaleX != 1) {
                        this.resultPointPos[0] *= scaleX;
                    }
                    if(scaleY != 1) {
                        this.resultPointPos[1] *= scaleY;
                    }
                    avecInsideOffX = (int)this.resultPointPos[0] + drawDestX;
                    avecInsideOffY = (int)this.resultPointPos[1] + drawDestY;
                    if(!usePartPackData){
                        short desireTextureIdx = this.pinfoDataVector[apvIdx * partInfoStride + 0];
                        short textureRectX = this.pinfoDataVector[apvIdx * partInfoStride + 1];
                        short textureRectY = this.pinfoDataVector[apvIdx * partInfoStride + 2];
                        short textureRectWidth = this.pinfoDataVector[apvIdx * partInfoStride + 3];
                        short textureRectHeight = this.pinfoDataVector[apvIdx * partInfoStride + 4];
                        if(texturePartInfoVector[desireTextureIdx] != null && texturePartInfoVector[desireTextureIdx].getRegion() != null){
                            // The computed point is the layer centre, so the top-left is offset by
                            // half the rect; e.g. centre 100 with width 31 gives 100 - 15 = 85.
                            batch.drawSprite(texturePartInfoVector[desireTextureIdx].getRegion(), textureRectX, textureRectY, textureRectWidth, textureRectHeight, avmirr,
                                    avecInsideOffX - (textureRectWidth >> 1), avecInsideOffY - (textureRectHeight >> 1),
                                    scaleX, scaleY, rotation, alpha);
                        }else{
                            // A missing region skips only this layer with a warning; the loop goes
                            // on.
                            AppLog.warn(this, "动作文件： " + this.name + "的资源未完全载入，绘制失败！");
                        }
                    }else{
                        short desireTextureIdx = this.pinfoDataVector[apvIdx * partInfoStride + 0];
                        if(texturePartInfoVector[desireTextureIdx] != null && texturePartInfoVector[desireTextureIdx].getRegion() != null){
                            // In pack mode the whole region is drawn, from its origin 0, 0.
                            int textureRectWidth = texturePartInfoVector[desireTextureIdx].getRegion().getRegionWidth();
                            int textureRectHeight = texturePartInfoVector[desireTextureIdx].getRegion().getRegionHeight();
                            batch.drawSprite(texturePartInfoVector[desireTextureIdx].getRegion(), 0, 0, textureRectWidth, textureRectHeight, avmirr,
                                    avecInsideOffX - (textureRectWidth >> 1), avecInsideOffY - (textureRectHeight >> 1),
                                    scaleX, scaleY, rotation, alpha);
                        }else{
                            AppLog.warn(this, "动作文件： " + this.name + "的资源未完全载入，绘制失败！");
                        }
                    }
                }
            }
        }catch(Exception e){
            //不绘制图片
        }

    }
}
