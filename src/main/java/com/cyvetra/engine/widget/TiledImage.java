/*
 * Widget that draws a region of a texture. It draws it either once, placed by the anchor and
 * scaled per tileMode, or, in tileMode 3, repeated to cover the widget. The texture is fetched
 * lazily from imageName and imageSuffix through ResourceCache. The sprite size comes from the
 * stream or, when unset, from the texture region. Painting uses the scale factors computeLayout
 * stores, which stay 1 until it runs.
 */
package com.cyvetra.engine.widget;

import com.cyvetra.engine.cache.ResourceCache;
import com.cyvetra.engine.core.ClippedBatch;
import com.cyvetra.engine.data.TextureRef;
import com.cyvetra.engine.ui.UiLoader;
import com.cyvetra.util.Alignment;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class TiledImage extends Widget {
	private String imageName;
	private String imageSuffix;
	private TextureRef image;
	private int srcX;
	private int srcY;
	// width of sprite (in pixels)
	private int spriteWidth;
	// height of sprite (in pixels)
	private int spriteHeight;
	private int tileWidth;
	private int tileHeight;
	private int tilesX;
	private int tilesY;
	private int cellWidth;
	private int cellHeight;
	// left position of sprite
	private float drawX;
	// top position of sprite
	private float drawY;

	private float shiftX;
	private float shiftY;

	private int rotation = 0;
	public Alignment anchor = Alignment.DEFAULT;

	private float scaleX = 1.0f;
	private float scaleY = 1.0f;
	private float alpha = 1f;
	public int tileMode = 0;

	private float savedAlpha = alpha;

	public TiledImage() {
		this(15);
	}

	private TiledImage(int type) {
		super(type);
	}

	/**
	 * A null image, or one without a region, is stored without touching the sprite size. A first
	 * image fills an unset size, and a different image replaces it.
	 */
	private TiledImage setImage(TextureRef image) {
		if (image == null || image.getRegion() == null) {

		} else if (this.image == null) {
			if (spriteWidth == 0 || spriteHeight == 0) {
				spriteWidth = image.getRegion().getRegionWidth();
				spriteHeight = image.getRegion().getRegionHeight();
			}
		} else if (this.image != image) {
			spriteWidth = image.getRegion().getRegionWidth();
			spriteHeight = image.getRegion().getRegionHeight();
		}
		this.image = image;
		return this;
	}

	private TextureRef loadImage() {
		// Fetches only while no image is held, so a null result is retried on the next call.
		if (image == null && imageName != null) {
			setImage(ResourceCache.instance.getPackRegionWithMode(imageName,
					imageSuffix, 1));
		}

		return image;
	}

	@Override
	public final Object getProperty(String n) {
		if (attributeNames[3].equals(n)) {
			return loadImage();
		} else {
			return super.getProperty(n);
		}
	}

	@Override
	public final Vector appendState(Vector data) {
		data = super.appendState(data);
		// The texture is appended after the base state; restoreVisible reads it from index 0 after
		// the superclass has restored its part.
		data.addElement(image);
		return data;
	}

	@Override
	protected final void paintChildren(ClippedBatch batch) {
		if (image == null && loadImage() == null) {
			return;
		}

		tileWidth = spriteWidth;
		tileHeight = spriteHeight;

		// these rotation modes swap the sprite's width and height
		if (rotation == 4
				|| rotation == 7
				|| rotation == 6
				|| rotation == 5) {
			tileWidth = spriteHeight;
			tileHeight = spriteWidth;
		}
		if (tileMode == 3) {

			// Ceiling division: width 100 over 32-pixel tiles gives 3 remainder 4, so 4 columns.
			tilesX = getWidth() / tileWidth;

			if (getWidth() % tileWidth != 0) {
				tilesX++;
			}

			tilesY = getHeight() / tileHeight;

			if (getHeight() % tileHeight != 0) {
				tilesY++;
			}

			for (int ty = 0; ty < tilesY; ty++) {
				// The last row covers only the remainder, e.g. height 100 with sprite height 32
				// gives 100 - 3 * 32 = 4.
				if (ty == tilesY - 1) {
					cellHeight = height - ty * spriteHeight;
				} else {
					cellHeight = spriteHeight;
				}
				
				for (int tx = 0; tx < tilesX; tx++) {
					if (tx == tilesX - 1) {
						cellWidth = width - tx * spriteWidth;
					} else {
						cellWidth = spriteWidth;
					}

					if (image != null) {
						batch.drawSprite(image.getRegion(), srcX, srcY,
								cellWidth, cellHeight, rotation, tx
								* tileWidth, ty * tileHeight, 1.0f,
								1.0f, 0, alpha);
					}
				}
			}
			return;
		}
		drawX = 0;
		drawY = 0;

		// Centring splits the spare space, e.g. width 100 and tile 40 gives drawX 30; right
		// anchoring gives 60; otherwise it stays 0.
		if (anchor.isHCenter()) {
			drawX += (getWidth() - tileWidth) / 2.0;
		} else if (anchor.isRight()) {
			drawX += getWidth() - tileWidth;
		}
		if (anchor.isVCenter()) {
			drawY += (getHeight() - tileHeight) / 2.0;
		} else if (anchor.isBottom()) {
			drawY += getHeight() - tileHeight;
		}
		if (tileMode != 0) {
			// Half the growth, truncated: tile 40 at scale 1.5 gives (int)(40 * 0.5 / 2) = 10. The
			// shift is zeroed when centred and negated for right or bottom anchors.
			shiftX = (int) ((tileWidth * (scaleX - 1.0f)) / 2.0f);
			shiftY = (int) ((tileHeight * (scaleY - 1.0f)) / 2.0f);

			if (anchor.isHCenter()) {
				shiftX = 0;
			} else if (anchor.isRight()) {
				shiftX = -shiftX;
			}
			if (anchor.isVCenter()) {
				shiftY = 0;
			} else if (anchor.isBottom()) {
				shiftY = -shiftY;
			}
			drawX += shiftX;
			drawY += shiftY;
		}

		if (image != null) {
			batch.drawSprite(image.getRegion(), srcX, srcY, spriteWidth,
					spriteHeight, rotation, drawX, drawY, scaleX,
					scaleY, 0, alpha);
		}
	}

	@Override
	public final void readTree(DataInputStream dis) throws IOException {
		// Reads only the id, source offset and sprite size as shorts, without calling the
		// superclass reader.
		widgetId = dis.readShort();
		srcX = dis.readShort();
		srcY = dis.readShort();
		spriteWidth = dis.readShort();
		spriteHeight = dis.readShort();
	}

	@Override
	public final boolean setProperty(String n, Object val) {
		boolean handled = true;
		// The value's type decides: null clears, a String is parsed as an image path, and a
		// TextureRef is set directly.
		if (val == null) {
			setImage((TextureRef) null);
		} else if (val instanceof String) {
			setImagePath((String) val);
		} else if (val instanceof TextureRef) {
			setImage((TextureRef) val);
		} else {
			handled = super.setProperty(n, val);
		}
		return handled;
	}

	@Override
	public final void readState(DataInputStream dis) throws IOException {
		Widget info;
		// A template control chosen by a short id is copied in first, and the rotation, anchor and
		// tileMode bytes read next override it.
		info = UiLoader.getControlInfo(dis.readShort());

		if (info != null) {
			info.copyTo(this);
		}

		rotation = dis.readUnsignedByte();
		anchor = Alignment.fromValue(dis.readUnsignedByte());
		tileMode = dis.readUnsignedByte();
		super.readState(dis);
	}

	@Override
	public final void restoreVisible(Vector data) {
		super.restoreVisible(data);

		// The entry is removed after reading, so the vector keeps being consumed from its front.
		final TextureRef sprite = (TextureRef) data.elementAt(0);

		data.removeElementAt(0);
		setImage(sprite);
	}

	@Override
	public final void readProperties(DataInputStream dis) throws IOException {
		Widget info;
		info = UiLoader.getControlInfo(dis.readShort());

		if (info != null) {
			info.copyTo(this);
		}

		rotation = dis.readUnsignedByte();
		anchor = Alignment.fromValue(dis.readUnsignedByte());
		tileMode = dis.readUnsignedByte();
		super.readProperties(dis);
	}

	public final void setImageName(String value) {
		imageName = value;
	}

	public final TiledImage setImagePath(String path) {
		String[] splitted;

		// A null or empty path clears image, suffix and name together.
		if (path == null || path.length() == 0) {
			setImage((TextureRef) null);
			setImageSuffix(null);
			setImageName(null);
		} else {
			// The text before the first comma is the name. With one part, the suffix defaults to
			// the name unless one is already set; with two, the second part is the suffix; with
			// more, the suffix is left as it was.
			splitted = path.split(",");
			setImageName(splitted[0]);
			if (splitted.length == 1) {
				setImageSuffix(imageSuffix == null ? new StringBuilder(
						String.valueOf(splitted[0])).append(
								"").toString() : imageSuffix);
			} else if (splitted.length == 2) {
				setImageSuffix(splitted[1].endsWith("") ? splitted[1]
						: splitted[1].concat(""));
			}
			setImage(ResourceCache.instance.getPackRegionWithMode(
					splitted[0], imageSuffix, 1));
		}

		return this;
	}

	@Override
	public final Widget copyTo(Widget temp) {
		TiledImage image2 = (TiledImage) temp;
		if (image2 == null) {
			image2 = new TiledImage(type);
		}
		super.copyTo(image2);
		image2.image = image;
		image2.srcX = srcX;
		image2.srcY = srcY;
		image2.spriteWidth = spriteWidth;
		image2.spriteHeight = spriteHeight;
		image2.imageName = imageName;
		image2.imageSuffix = imageSuffix;
		image2.rotation = rotation;
		image2.anchor = anchor;
		image2.tileMode = tileMode;
		return image2;
	}

	public final void setImageSuffix(String image) {
		imageSuffix = image;
	}

	@Override
	public final Widget addChild(Widget child) {
		return null;
	}

	@Override
	public final void computeLayout(Widget parent) {
		super.computeLayout(parent);

		int width = spriteWidth;
		int height = spriteHeight;

		if (rotation == 4
				|| rotation == 7
				|| rotation == 6
				|| rotation == 5) {
			width = spriteHeight;
			height = spriteWidth;
		}

		if (tileMode == 1) {
			// Uniform fit to width: widget 200 over sprite width 50 gives 4 on both axes; modes
			// not listed keep the scale they had.
			scaleX = (1f * getWidth()) / width;
			scaleY = scaleX;
		} else if (tileMode == 2) {// uniform grow on
			// vertical
			scaleY = (1f * getHeight()) / height;
			scaleX = scaleY;
		} else if (tileMode == 4) {// non-unform grow
			scaleX = (1f * getWidth()) / width;
			scaleY = (1f * getHeight()) / height;
		}
	}

	@Override
	public final int[] computeBounds() {
		lockLayout();
		int data[] = { posX, posY, width, height };
		// Size is taken from the region when present, otherwise the current width and height stay;
		// setSize applies the result either way.
		if (image != null && image.getRegion() != null) {
			data[2] = image.getRegion().getRegionWidth();
			data[3] = image.getRegion().getRegionHeight();
		}
		setSize(data[2], data[3]);
		return data;
	}

	@Override
	public final void notifyListener() {
		if (image != null) {
			image.release();
			// Dropping the texture lets the next paint fetch it again from imageName.
			image = null;
		}
		super.notifyListener();
	}
}
