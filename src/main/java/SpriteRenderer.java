/*
 * Draws sprites, lines, rectangles and polygons onto a MIDP Graphics target. Each draw follows a
 * per-renderer state of tint, rotation, zoom, offset, blend mode, blur and flags. When the state
 * is neutral, drawSprite draws the image directly. Otherwise it copies the sprite's pixels into
 * per-sprite buffers, flips, tints, rotates or scales and blurs them, and passes the result to
 * drawClipped, which draws it or blends it against the current target sprite. The state used for a
 * render is handed to the sprite, so the next draw can reuse the transformed pixels when the state
 * is unchanged. pushState and popState save and restore the state together with the Graphics and
 * the target sprite.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The static buffers and polygon tables are shared by every instance, so drawing calls on
 * different renderers must not run at the same time.
 */
public final class SpriteRenderer {
	
	/**
	 * Sprite state data indices
	 */
	private static final int TINT = 0;
	private static final int FLAGS = 1;
	private static final int ROTATION = 2;
	private static final int ZOOM_X = 3;
	private static final int ZOOM_Y = 4;
	/**
	 * setSprite increments this entry in a sprite's saved state whenever the sprite becomes a
	 * drawing target, and drawSprite stores 0 here. A non-zero saved value therefore means the
	 * sprite's pixels must be read again.
	 */
	private static final int MODIFIED = 5;
	/**
	 * The flip and rotate flags of the last drawSprite call, compared against the next call's
	 * flags to decide whether renderToBuffer must run again.
	 */
	private static final int TRANSFORM = 6;
	private static final int OFFSET_X = 7;
	private static final int OFFSET_Y = 8;
	/**
	 * Blend mode used by drawClipped: 0 draws with the pixel alpha, 1 adds and any other value
	 * subtracts.
	 */
	private static final int ALPHA = 9;
	private static final int BLUR_X = 10;
	private static final int BLUR_Y = 11;
	/**
	 * Drawing colour as ARGB. drawSprite skips this entry when comparing states, so a colour
	 * change alone keeps cached sprite pixels.
	 */
	private static final int COLOR = 12;
	
	/**
	 * Transform flags
	 */
	private static final int MIRROR_Y = 1;
	/**
	 * In flipBuffer, MIRROR_Y reverses each row and MIRROR_X swaps rows top to bottom. Both
	 * together reverse the whole buffer.
	 */
	private static final int MIRROR_X = 2;
	/**
	 * ROTATE_90 and ROTATE_270 leave the rendered pixels with width and height swapped.
	 */
	private static final int ROTATE_90 = 4;
	private static final int ROTATE_180 = 8;
	private static final int ROTATE_270 = 0x10;
	
	/**
	 * State flags
	 */
	private static final int SMOOTH = 1;          /* Bilinear filtering when scaling or rotating */
	private static final int ANTI_ALIAS = 2;      /* Anti-aliased lines and polygons */
	
	/** Tint value that leaves the colours unchanged. */
	private static final int TINT_NONE = 0xFF808080;
	
	/**
	 * Pixel buffers shared by the drawing operations.
	 * Buffers are only resized if a new buffer larger than what is currently 
	 * allocated is requested.
	 */
	private static int buffers[][] = new int[4][];
	/**
	 * Slots of the static buffers array. Slot MAIN_BUFFER of this same array is used as scratch by
	 * flipBuffer, fillRectangle and fillPolygon.
	 */
	private static final int BLEND_BUFFER = 2;
	/**
	 * drawLine clears every pixel it writes, so this buffer is all zero between calls.
	 */
	private static final int LINE_BUFFER = 3;
	
	/**
	 * Indices of the per sprite pixel buffers.
	 */
	private static final int MAIN_BUFFER = 0;
	/**
	 * Slots of a sprite's pixelRows array, which drawSprite allocates with five entries.
	 * TINT_BUFFER holds current pixels only while the tint is not TINT_NONE.
	 */
	private static final int TINT_BUFFER = 1;
	private static final int TRANSFORM_BUFFER = 2;
	private static final int BLUR_BUFFER = 3;
	private static final int BLUR_SUM_BUFFER = 4;
	
	/**
	 * Size of the sprite being drawn. drawSprite sets it before renderToBuffer and swaps it after
	 * a 90 or 270 degree flag rotation.
	 */
	private int width;
	private int height;
	/**
	 * Live state with 13 entries indexed by the constants above. pushState replaces this array
	 * object, so references to it go stale.
	 */
	private int state[] = new int[13];
	/**
	 * stateStack, graphicsStack and spriteStack grow and shrink together, so one index addresses a
	 * matching state, Graphics and target sprite.
	 */
	private Vector stateStack;
	private Vector graphicsStack;
	private Vector spriteStack;
	/**
	 * Saved state arrays released by popState, reused by pushState to avoid allocating.
	 */
	private Vector freeStates;
	/**
	 * Outputs of computeBounds. These are the pixel size of the rotated, zoomed sprite's bounding
	 * box.
	 */
	private int rotatedWidth;
	private int rotatedHeight;
	/**
	 * Top-left corner of that bounding box relative to the sprite's centre, in whole pixels.
	 */
	private int originX;
	private int originY;
	private int cornersX[];                 /* Rotated corners, see computeBounds() */
	private int cornersY[];
	/**
	 * Target sprite whose pixels are read back for additive and subtractive blending. It is null
	 * when drawing to a Graphics given to setGraphics.
	 */
	private ImageBuffer currentSprite;
	/**
	 * Holds the key colour as read back from a 1x1 image. It is created on first use by keyColor.
	 */
	private static int pixelBuffer[] = null;
	private static Graphics scratchGraphics = null;
	private static Image scratchImage = null;
	private Graphics graphics;
	
	/**
	 * The state starts neutral but graphics stays null until setGraphics or setSprite is called,
	 * so setColor and any drawing must come after that.
	 */
	public SpriteRenderer() {
		reset();
	}

	/**
	 * Grows a slot of bufs only when it is null or too small. It never shrinks, and a reallocation
	 * discards the old contents.
	 */
	private static void ensureBuffer(int buffer, int requestedSize, boolean grow, int bufs[][]) {
		if (bufs[buffer] == null || requestedSize > bufs[buffer].length) {
			if (grow) {
				// With grow set, 20% is added to the request, e.g. a request of 100 allocates 120,
				// so small later growth needs no new array.
				requestedSize = requestedSize * 120 / 100;
			}
			bufs[buffer] = new int[requestedSize];
		}
	}
	
	/**
	 * Precondition: width and height already hold the sprite's unrotated size. Leaves the sprite's
	 * pixels in MAIN_BUFFER, key-coloured pixels cleared, then flipped or rotated by flags.
	 */
	private void renderToBuffer(ImageBuffer sprite, int flags) {
		/* Render the sprite to the buffer... */
		int[][] bufs;
		int mylen = width * height;
		
		bufs = sprite.pixelRows; 
		ensureBuffer(MAIN_BUFFER, mylen, false, bufs);
		sprite.getRgb(bufs[MAIN_BUFFER], 0, width, 0, 0, width, height);
		// MIDP mutable images are fully opaque, so the key colour stands in for transparency and
		// becomes alpha 0 here.
		if (sprite.isMutable()) {
			replaceKeyColor(bufs[MAIN_BUFFER], width, height);
		}
		
		/* Flip the image in the buffer. */
		flipBuffer(bufs[MAIN_BUFFER], width, height, flags);
	}
	
	/**
	 * Any pixel exactly equal to the key colour becomes 0, which is fully transparent black.
	 */
	private void replaceKeyColor(int[] p, int w, int h) {
		int keyColor = keyColor();
		int i = w * h;
		while (--i >= 0) {
			if (p[i] == keyColor) {
				p[i] = 0;
			}
		}
	}
	
	/**
	 * Writes the tinted pixels to TINT_BUFFER, reading MAIN_BUFFER. With TINT_NONE it returns
	 * early, and selectBuffer keeps using MAIN_BUFFER.
	 */
	private void tintSprite(int color, ImageBuffer sprite) {		
		if (color == TINT_NONE) {
			return;
		}
		int bufs[][] = sprite.pixelRows;
		int p[] = bufs[MAIN_BUFFER];
		
		ensureBuffer(TINT_BUFFER, width*height, false, bufs);
		int np[] = bufs[TINT_BUFFER];
		int i;
		
		// The tint's alpha byte stays in place, 0xAA000000.
		int alpha = color & 0xFF000000;
		// Each channel becomes a signed offset: twice the distance from 0x80. A red byte of 0xC0
		// gives 0x40 * 2 = 0x80 added to every red value, and 0x00 gives -0x100.
		int r = ((color & 0xff0000) - 8388608) << 1;
		// 0xFF would give only 0xFE, so it is raised to a full 0xFF offset. Each channel's range
		// is then -256 to 255.
		r = r == 16646144 ? 16711680 : r;
		int g = ((color & 0xff00) - 32768) << 1;
		g = g == 65024 ? 65280 : g;
		int b = ((color & 0xff) - 128) << 1;
		b = b == 254 ? 255 : b;
		
		// Mutable sprites carry no alpha of their own, so visible pixels simply take the tint's
		// alpha.
		if (sprite.isMutable()) {
			if (r != 0 || g != 0 || b != 0) {
				i = width * height;
				while (--i >= 0) {
					// Pixels cleared by replaceKeyColor stay transparent instead of picking up the
					// tint's alpha.
					if ((p[i] & 0xff000000) == 0) {
						np[i] = 0;
						continue;
					}
					int nr = (p[i] & 0xFF0000) + r;
					if (nr > 16711680) nr = 16711680; else if (nr < 0) nr = 0;
					int ng = (p[i] & 0xFF00) + g;
					if (ng > 65280) ng = 65280; else if (ng < 0) ng = 0;
					int nb  = (p[i] & 0xFF) + b;
					if (nb > 255) nb = 255; else if (nb < 0) nb = 0;
					np[i] = alpha | nr | ng | nb;
				}
			} else {
				i = width * height;
				while (--i >= 0) {
					if ((p[i] & 0xff000000) == 0) {
						np[i] = 0;
						continue;
					}
					np[i] = alpha | (p[i] & 0xFFFFFF);
				}
			}
		} else {
			// With an opaque tint, immutable sprites keep their own per-pixel alpha.
			if (alpha == 0xFF000000) {
				i = width * height;
				while (--i >= 0) {
					int nr = (p[i] & 0xFF0000) + r;
					if (nr > 16711680) nr = 16711680; else if (nr < 0) nr = 0;
					int ng = (p[i] & 0xFF00) + g;
					if (ng > 65280) ng = 65280; else if (ng < 0) ng = 0;
					int nb  = (p[i] & 0xFF) + b;
					if (nb > 255) nb = 255; else if (nb < 0) nb = 0;
					np[i] = (p[i] & 0xFF000000) | nr | ng | nb;
				}
			} else {
				// a is the tint alpha shifted to bits 16 to 23, so (pixelAlpha * a) masked to the
				// top byte is pixelAlpha * tintAlpha / 256. For example, 255 * 128 gives 127.
				int a = alpha >>> 8;
				if (r != 0 || g != 0 || b != 0) {
					i = width * height;
					while (--i >= 0) {
						int nr = (p[i] & 0xFF0000) + r;
						if (nr > 16711680) nr = 16711680; else if (nr < 0) nr = 0;
						int ng = (p[i] & 0xFF00) + g;
						if (ng > 65280) ng = 65280; else if (ng < 0) ng = 0;
						int nb  = (p[i] & 0xFF) + b;
						if (nb > 255) nb = 255; else if (nb < 0) nb = 0;
						np[i] = (((p[i] >>> 24) * a) & 0xFF000000) | nr | ng | nb;
					}
				} else {
					i = width * height;
					while (--i >= 0) {
						np[i] = (((p[i] >>> 24) * a) & 0xFF000000) | (p[i] & 0xFFFFFF);
					}
				}
			}
		}
	}
	
	public final void setRotation(int rotation) {
		state[ROTATION] = rotation;
	}
	
	/**
	 * Picks the buffer holding the current pre-rotation pixels, depending on whether tintSprite
	 * has filled TINT_BUFFER.
	 */
	private int[] selectBuffer(int[][] bufs) {
		if ((state[TINT] != TINT_NONE)) {		
			return bufs[TINT_BUFFER];
		} else {
			return bufs[MAIN_BUFFER];
		}
	}
	
	/**
	 * Sets rotatedWidth, rotatedHeight, originX and originY for rotateSprite and drawSprite, and
	 * leaves the four rotated corners in cornersX and cornersY.
	 */
	private void computeBounds(int rotation, int scaleX, int scaleY) {
		/* Rotate the corners of the scaled sprite (16.16 fixed point) and 
		   take their bounding box. */
		int rs = TrigTable.sin(rotation);
		int rc = TrigTable.cos(rotation);
		int x0;
		int y0;
		int width = this.width;
		int height = this.height;
		// Corners use doubled coordinates, minus and plus width times the zoom, so the sprite's
		// centre is the origin without losing the half pixel of odd sizes.
		x0 = (-width * scaleX) >> 10;
		int x1 = x0 + ((width << 1) * scaleX >> 10);
		y0 = (-height * scaleY) >> 10;
		int y1 = y0 + ((height << 1) * scaleY >> 10);
		cornersX[0] = (x0 * rc) - (y0 * rs);
		cornersY[0] = (y0 * rc) + (x0 * rs);
		cornersX[1] = (x1 * rc) - (y0 * rs);
		cornersY[1] = (y0 * rc) + (x1 * rs);
		cornersX[2] = (x1 * rc) - (y1 * rs);
		cornersY[2] = (y1 * rc) + (x1 * rs);
		cornersX[3] = (x0 * rc) - (y1 * rs);
		cornersY[3] = (y1 * rc) + (x0 * rs);		
		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;
		int i = 4;
		while (--i >= 0) {
			if (cornersX[i] > maxX) {
				maxX = cornersX[i];
			}
			if (cornersX[i] < minX) {
				minX = cornersX[i];
			}
			if (cornersY[i] > maxY) {
				maxY = cornersY[i];
			}
			if (cornersY[i] < minY) {
				minY = cornersY[i];
			}
		}
		// The arithmetic shift floors toward negative infinity, so the box starts at the pixel
		// holding the lowest corner.
		x0 = minX >> 16;
		y0 = minY >> 16;
		x1 = maxX >> 16;
		y1 = maxY >> 16;				
		// Adding one to the floored maxima makes the far edge inclusive, so a box never loses its
		// last partial pixel.
		x1++;
		y1++;		
		rotatedWidth = x1 - x0;
		// A sprite zoomed to under a pixel still gets a 1x1 box, which keeps the buffer sizes and
		// divisions valid.
		rotatedWidth = rotatedWidth == 0 ? 1 : rotatedWidth;
		rotatedHeight = y1 - y0;
		rotatedHeight = rotatedHeight == 0 ? 1 : rotatedHeight;
		originX = x0;
		originY = y0;
	}
	
	/**
	 * Fills TRANSFORM_BUFFER with rotatedWidth * rotatedHeight pixels, row by row, from the tinted
	 * or plain pixels chosen by selectBuffer.
	 */
	private void rotateSprite(int rotation, int scaleX, int scaleY, int bufs[][]) {
		/* Walks the destination rectangle row by row and maps every pixel 
		   back into the source with the inverse rotation. For every row the 
		   leading and trailing pixels that fall outside the source are 
		   computed first and simply cleared. */
		if (cornersX == null) {
			cornersX = new int[4];
			cornersY = new int[4];
		}
		int p[] = selectBuffer(bufs);
		
		int w = width;
		int h = height;
		int n = 0;
		
		computeBounds(rotation, scaleX, scaleY);
		int tX;
		int tY;
		
		ensureBuffer(TRANSFORM_BUFFER, rotatedWidth * rotatedHeight, true, bufs);
		int dp[] = bufs[TRANSFORM_BUFFER];
		int rowWidth = rotatedWidth;
		
		// The inverse rotation maps destination pixels back into the source. Dividing the steps by
		// the zoom undoes the scaling in the same step.
		int lwx = TrigTable.sin(-rotation);
		int lwy = TrigTable.cos(-rotation);
		
		/* Source steps per destination row (tX, lwy) and column (lwx, tY) */
		tX = ((lwx << 10) / scaleX); 
		tY = ((lwx << 10) / scaleY); 
		lwx = ((lwy << 10) / scaleX);
		lwy = ((lwy << 10) / scaleY);
		// u and v are source coordinates with 15 fraction bits. Adding w << 14 and h << 14, half
		// the size in that format, moves the origin from the sprite's centre to its top-left.
		int u = ((originX * lwx) - (originY * tX)) + (w << 14);
		int v = ((originY * lwy) + (originX * tY)) + (h << 14);
		boolean alias = hasFlag(SMOOTH);
		// With smooth sampling, positions up to half a pixel left of or above the image are kept,
		// so sampleBilinear can blend the edge toward transparent.
		int min = alias ? (-0x8000) : 0;
		int row = rotatedHeight;
		while (--row >= 0) {
			int npu = u;
			int npv = v;
			int s1 = 0;
			int s0 = 0;
			// The row start is captured before stepping, so the first row uses the initial u and
			// v.
			u -= tX;
			v += lwy;
			// Pass 0 checks the u coordinate against the width and pass 1 checks v against the
			// height. s0 and s1 end up as the larger count of leading and trailing pixels that
			// fall outside.
			for (int pass = 0; pass < 2; pass++) {
				int isect0 = 0;
				int isect1 = 0;
				int c0 = npu;
				int x = lwx;
				int max = w;
				if (pass == 1) {
					c0 = npv;
					x = tY;
					max = h;
				}
				// The upper limit is the size shifted into the same 15-bit fraction format as c0.
				int maxlim = max << 15;
				if (c0 < min) {
					isect0 = rowWidth;
					if (x > 0) {
						// This is the number of steps until the coordinate reaches min. If moving
						// away from the source (x <= 0), the whole row stays outside.
						isect0 = -(c0 - min) / x;
						if ((c0 + isect0 * x) < min) { 
							isect0++;
						}
					}
				} else if (c0 >= maxlim) {
					isect0 = rowWidth;
					if (x < 0) {
						isect0 = (c0 - maxlim) / - x;
						if ((c0 + isect0 * x) >= maxlim) {
							isect0++;
						}
					}
				}
				// c1 is the coordinate at the last pixel of the row, so the trailing count is
				// found by stepping backwards from it.
				int c1 = (c0 + (rowWidth * x)) - x;
				if (c1 < min) {
					isect1 = rowWidth;
					if (x < 0) {
						isect1 = (c1 - min) / x;
						if ((c1 - isect1 * x) < min) { 
							isect1++;
						}
					}
				} else if (c1 >= maxlim) {
					isect1 = rowWidth;
					if (x > 0) {
						isect1 = (c1 - maxlim) / x;
						if ((c1 - isect1 * x) >= maxlim) {
							isect1++;
						}
					}
				}
				// A count reaching the row width means the row is entirely outside, so the other
				// coordinate need not be checked.
				if (isect1 > s1) {
					s1 = isect1;
					if (isect1 >= rowWidth) {
						s1 = rowWidth;
						break;
					}
				}
				if (isect0 > s0) {
					s0 = isect0;
					if (isect0 >= rowWidth) {
						s0 = rowWidth;
						break;
					}
				}
			}

			
			// Overlapping outside runs mean no pixel of the row is inside, so the whole row is
			// cleared by the trailing loop.
			if (s0 + s1 >= rowWidth) {
				s0 = 0;
				s1 = rowWidth;
			} else {
				if (s0 != 0) {
					// The start is advanced past the cleared leading pixels so sampling begins at
					// the first visible one.
					npu += lwx * s0;
					npv += tY * s0;
				}
			}
			
			int imgX;
			int imgY;
			int l = n + rowWidth;
			int s0p = n + s0;
			int e0p = l - s1;
			while (n < s0p) { dp[n++] = 0x0; }
			if (!alias) {
				while (n < e0p) {
					// Nearest-neighbour sampling. Dropping the 15 fraction bits gives the source
					// pixel.
					imgX = npu >> 15;
					imgY = npv >> 15;
					dp[n++] = p[imgX + (imgY * w)];
					npu += lwx;
					npv += tY;
				}
			} else {
				while (n < e0p) {
					// Shifting by 7 leaves 8 fraction bits, the 24.8 format sampleBilinear
					// expects.
					imgX = npu >> 7;
					imgY = npv >> 7;
					dp[n++] = sampleBilinear(p, imgX, imgY, w, h);
					npu += lwx;
					npv += tY;
				}
			}
			while (n < l) { dp[n++] = 0x0; }
		}
	}
	
	/**
	 * Draws the sprite's image straight through Graphics with only the offset applied. This path
	 * is used when needsTransform finds a neutral state.
	 */
	private void drawFrame(ImageBuffer sprite, int x, int y, int flags) {
		Image img = sprite.image;
		x += getOffsetX();
		y += getOffsetY();
		boolean hasClip = sprite.hasClip();
		
		// The flip flags are mapped to a Sprite transform constant for drawRegion.
		if (flags != 0) {
			int transform = 0;
			if ((flags & MIRROR_Y) != 0) {
				transform = Sprite.TRANS_MIRROR;
			}
			if ((flags & MIRROR_X) != 0) {
				transform |= Sprite.TRANS_MIRROR_ROT180;	
			}
			if ((flags & ROTATE_90) != 0) {
				transform |= Sprite.TRANS_ROT90;
			} else if ((flags & ROTATE_180) != 0) {
				transform = Sprite.TRANS_ROT180;
			} else if ((flags & ROTATE_270) != 0) {
				transform |= Sprite.TRANS_ROT270;
			}
			// Sprites with a clip rectangle draw only that region, otherwise the whole image.
			if (!hasClip) {
				graphics.drawRegion(img, 0, 0, sprite.getWidth(), sprite.getHeight(), 
						transform, x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.drawRegion(img, sprite.clipX, sprite.clipY, sprite.clipWidth, 
						sprite.clipHeight, transform, x, y, 
						Graphics.TOP | Graphics.LEFT);
			}
			return;
		}
		
		// Leaving this block early skips both the drawing and the clip restore.
		xclip: {
			int oldClipX = 0;
			int oldClipY = 0;
			int oldClipW = 0;
			int oldClipH = 0;
			
			// The old clip is saved so the sprite's clip rectangle can be intersected in and
			// removed again afterwards.
			if (hasClip) {
				oldClipX = graphics.getClipX();
				oldClipY = graphics.getClipY();
				oldClipW = graphics.getClipWidth();
				oldClipH = graphics.getClipHeight();
	
				int ch;
				int cw;
				
				/* Transform the rectangle... */
				if ((flags & ROTATE_90) == 0 && (flags & ROTATE_270) == 0) {
					cw = sprite.clipWidth;
					ch = sprite.clipHeight;
				} else {
					cw = sprite.clipHeight;
					ch = sprite.clipWidth;	
				}
				
				/* Reject if sprite is not visible */
				if (!(x + cw > oldClipX && y + ch > oldClipY && x < oldClipX + oldClipW && y < oldClipY + oldClipH)) {
					// The clip has not been changed yet at this point, so it needs no restore.
					break xclip;
				}
				graphics.clipRect(x, y, cw, ch);
			}
			if (flags == 0) {
				if (hasClip) {
					// The image is shifted so its clip region lands at (x, y), and
					// graphics.clipRect hides the rest.
					x -= sprite.clipX;
					y -= sprite.clipY;
				}
			    graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
			}
			if (hasClip) {
				graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
			}
		}
	}
	
	/**
	 * True when any entry differs from the neutral values set by reset. The flip flags are not
	 * checked here; drawFrame handles them itself.
	 */
	private boolean needsTransform() {
		if (getTint() == TINT_NONE &&
				getZoomX() == 1024 && 
				getZoomY() == 1024 && 
				getRotation() == 0 &&
				getAlpha() == 0 &&
				getBlurX() <= 1 && 
				getBlurY() <= 1) {
			
			return false;
		}
		return true;
	}
	
	/**
	 * True when a triangle can go straight to Graphics.fillTriangle: no tint, no anti-aliasing, no
	 * blend mode and no blur.
	 */
	private boolean isPlainFill() {
		if (getTint() == TINT_NONE &&
				!hasFlag(ANTI_ALIAS) && 
				getAlpha() == 0 &&
				getBlurX() <= 1 &&
				getBlurY() <= 1) {

			return true;
		}
		return false;
	}
	
	/**
	 * The anchor moves (x, y) to the sprite's top-left, e.g. HCENTER on a 20-pixel-wide sprite
	 * subtracts 10. Each later stage reruns only when the sprite's saved state shows its cached
	 * output is stale.
	 */
	public final void drawSprite(ImageBuffer sprite, int x, int y, int flags, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= sprite.getWidth() >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= sprite.getWidth();
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= sprite.getHeight() >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= sprite.getHeight();		
		}		

		/* Without any transform the image can be drawn directly. */
		if (!needsTransform()) {
			drawFrame(sprite, x, y, flags);
			return;
		}
		
		boolean redraw = true;
		
		/* Check to see if the image has already been rendered with this state. */
		int p[];
		int[][] bufs;
		// pixelData is the state saved by setPixels on the last transformed draw. Any difference
		// outside COLOR marks the cached pixels as stale.
		if ((p = sprite.pixelData) != null) {
			redraw = false;
			for (int i = 13; --i >= 0;) {
				if (i == COLOR) { /* The drawing colour does not affect the sprite */
					continue;
				}
				if (p[i] != state[i]) {
					redraw = true;
					break;
				}
			}
		}

		bufs = sprite.pixelRows; 
		// The sprite's five pixel buffers are allocated on its first transformed draw.
		if (bufs == null) {
			bufs = new int[5][];
			sprite.pixelRows = bufs; 
		}

		width = sprite.getWidth();
		height = sprite.getHeight();
		// The sprite is re-read when it has never been cached, was drawn into since (MODIFIED), or
		// is drawn with other flip flags.
		if (p == null || p[MODIFIED] != 0 || flags != p[TRANSFORM]) {
			renderToBuffer(sprite, flags);
			redraw = true;
		}
		// flipBuffer has already turned the pixels, so the size is swapped to match.
		if ((flags & ROTATE_90) != 0 || (flags & ROTATE_270) != 0) {
			int tmp = width; width = height; height = tmp; 
		}
		
		/* Bail out if the zoomed sprite has no size. */
		int w = width;
		int zx = getZoomX();
		int zy = getZoomY();
		// The zoom is in 1/1024 units, so width 3 at zoom 256 gives 0 and nothing is drawn. The
		// saved state is left unchanged in that case.
		int n = (w * zx) >> 10;
		if (n < 1) {
			return;
		}
		int h = height;
		int nh = (h * zy) >> 10; 
		if (nh < 1) {
			return;
		}
		
		/* Handle tinting... */
		int rotation = getRotation();
		int color = getTint();
		// Tinting must rerun whenever an earlier stage changed its input, not only when the tint
		// changes.
		if (redraw || p == null || color != tintOf(p)) {
			this.tintSprite(color, sprite);
			redraw = true;
		}
		int[] buf = selectBuffer(bufs);
		
		/* Handle rotations... */
		if (p == null || rotation != rotationOf(p) || zx != zoomXOf(p) || zy != zoomYOf(p)) {
			// Rotation and zoom changes invalidate the transform buffer even when the tinted
			// pixels are still valid.
			redraw = true;
		}
		// Rotation also handles zoom, so the scaling branch below is skipped.
		if (rotation != 0) {
			if (redraw) {
				this.rotateSprite(rotation, zx, zy, bufs);
			} else {
				// Only the bounds are needed to position the pixels already in TRANSFORM_BUFFER.
				computeBounds(rotation, zx, zy);				
			}
			int ss = TrigTable.sin(rotation);
			int sc = TrigTable.cos(rotation);
			// oX and oY are the negated sprite centre in half pixels, then zoomed.
			int oX = (-x << 1) - width;
			int oY = (-y << 1) - height;
			oX = (oX * zx) >> 10;
			oY = (oY * zy) >> 10;
			w = rotatedWidth;
			h = rotatedHeight;
			// After rotation, w << 15 adds half the box in the products' scale. x becomes the
			// rotated centre minus half the box, so the sprite turns about the coordinate origin.
			x = -((oX * sc - oY * ss + (w << 15)) >> 16);
			y = -((oY * sc + oX * ss + (h << 15)) >> 16);
			buf = bufs[TRANSFORM_BUFFER];	
		} else if (zx != 1024 || zy != 1024) {
			/* Scale the sprite */
			ensureBuffer(TRANSFORM_BUFFER, n * nh, true, bufs);
			int dp[] = bufs[TRANSFORM_BUFFER];
			if (redraw) {
				// us and vs are source steps per destination pixel with 10 fraction bits. Width 10
				// scaled to 20 gives us = 512, so each source pixel appears twice.
				int us = (w << 10) / n;
				int vs = (h << 10) / nh;
				int v = 0;
				int u = 0;
				int dstY = 0;
				int lineOfs = 0;
				
				if (!hasFlag(SMOOTH)) {
					/* Loop unrolled to increase performance */
					int l = nh;
					while (--l >= 0) {
						// Each destination row starts at the source row v >> 10, and u runs along
						// that row as an index with 10 fraction bits.
						lineOfs = (v >> 10) * w;
						u = lineOfs << 10;
						int k = n;
						while (--k >= 0) {
							dp[dstY++] = buf[u >> 10];
							u += us;
							// The unrolled block writes 9 pixels per pass. It runs only when at
							// least 10 remain, and k -= 8 plus the loop's own decrement keeps the
							// count exact.
							if (k > 8) {
								dp[dstY++] = buf[u >> 10];
								u += us;
								dp[dstY++] = buf[u >> 10];
								u += us;
								dp[dstY++] = buf[u >> 10];
								u += us;
								dp[dstY++] = buf[u >> 10];
								u += us;
								dp[dstY++] = buf[u >> 10];
								u += us;
								dp[dstY++] = buf[u >> 10];
								u += us;
								dp[dstY++] = buf[u >> 10];
								u += us;
								dp[dstY++] = buf[u >> 10];
								u += us;
								k -= 8;
							}
						}
						v += vs;
					}
				} else {
					/* Bilinear sampling with 8 bit sub-pixel positions */
					int l = nh;
					while (--l >= 0) {
						u = 0;
						// Shifting by 2 turns the 10-bit fractions into the 8-bit fractions
						// sampleBilinear expects.
						int srcY = v >> 2;
						int k = n;
						while (--k >= 0) {
							dp[dstY++] = sampleBilinear(buf, u >> 2, srcY, w, h);
							u += us;
						}
						v += vs;
					}
				}
				buf = dp;
			} else {
				/* Reuse the previously scaled pixels */
				buf = dp;
			}
			w = n;
			h = nh;
			// The position is zoomed about the origin, matching how drawLine and fillRectangle
			// place zoomed coordinates.
			x = (x * zx) >> 10;
			y = (y * zy) >> 10;
		}
		// A blur radius of 0 or 1 leaves the pixels as they are.
		if (getBlurX() > 1 || getBlurY() > 1) {
			if (redraw) {
				buf = boxBlur(buf, w, h, getBlurX(), getBlurY(), bufs);
			} else {
				buf = bufs[BLUR_BUFFER];
			}
		}
		// The offset is added only now, so the rotation and zoom above act about the untranslated
		// origin.
		drawClipped(buf, getOffsetX() + x, getOffsetY() + y, w, h);
		// MODIFIED is stored as 0 so a later setSprite on this sprite can mark the cache stale.
		state[MODIFIED] = 0;
		state[TRANSFORM] = flags;
		sprite.setPixels(state);
	}
	
	/**
	 * Blurs a width by height ARGB image into BLUR_BUFFER, one channel at a time. A summed area
	 * table lets each output pixel cost four lookups whatever the radius.
	 */
	private static int[] boxBlur(int[] src, int width, int height, int radiusX, int radiusY, int bufs[][]) {
		/* Box blur using a summed area table per colour channel. */
		int imgOffset;
		int k;
		int a;
		int c1;
		int c2;
		int x1;
		int x2;
		int y1;
		int y2;
		int sum;
		int scale;
		int dst[];
		int[] sumBuf;
		
		/* Basic sanity check */
		radiusX = radiusX < 1 ? 1 : radiusX;
		radiusY = radiusY < 1 ? 1 : radiusY;
		
		int len = width * height;
		ensureBuffer(BLUR_BUFFER, len, true, bufs);		
		ensureBuffer(BLUR_SUM_BUFFER, len, true, bufs);		
		dst = bufs[BLUR_BUFFER];
		sumBuf = bufs[BLUR_SUM_BUFFER];		
		
		// scale is 1 / window area with 16 fraction bits. Radius 1 by 1 gives 65536 / 9 = 7281.
		scale = 65536 / (((radiusX << 1) + 1) * ((radiusY << 1) + 1));
		// dst is cleared because the channels are ORed in one by one.
		k = len;
		while (--k >= 0) {
			dst[k] = 0;
		}
		// Shifts 0, 8, 16 and 24 select blue, green, red and alpha.
		for (a = 0; a <= 24; a += 8) {
			buildSummedArea(src, width, height, sumBuf, a);
			imgOffset = 0;
			for (int y = 0; y < height; y++) {
				y1 = y - radiusY;
				if (y1 < 0) {
					y1 = 0;
				}
				y2 = y + radiusY;
				if (y2 >= height) {
					y2 = height - 1;
				}
				c1 = y1 * width;
				c2 = y2 * width;
				for (int x = 0; x < width; x++) {
					x1 = x - radiusX;
					if (x1 < 0) {
						x1 = 0;
					}
					x2 = x + radiusX;
					if (x2 >= width) {
						x2 = width - 1;
					}
					// Four table entries combine into the sum of a rectangle of channel values,
					// with its bounds clamped to the image.
					sum = sumBuf[x2 + c2] + sumBuf[x1 + c1] - sumBuf[x1 + c2] - sumBuf[x2 + c1];
					// The average, at most 255, is moved back to its channel's bit position.
					dst[imgOffset++] |= ((sum * scale) >> 16) << a;
				}
			}
		}
		return dst;
	}

	/**
	 * Entry k of mp is the sum of the channel over all pixels up to and including k's row and
	 * column. Width and height must both be at least 1.
	 */
	private static void buildSummedArea(int[] src, int width, int height, int[] mp, int a) {
		/* Summed area table of the channel at bit position a. */
		mp[0] = src[0] >>> a & 0xFF;
		int k = 1;
		int l = 1 + width - 1;
		for (; k < l; k++) {
			mp[k] = (src[k] >>> a & 0xFF) + mp[k - 1];
		}
		int row = height;
		while (--row >= 1) {
			// The first pixel of a row has nothing to its left, so it adds only the column sum
			// above.
			mp[k] = (src[k] >>> a & 0xFF) + mp[k - width];
			k++;
			int ofs1 = k + width - 1;
			for (; k < ofs1; k++) {
				mp[k] = (src[k] >>> a & 0xFF) + mp[k - 1] - mp[k - width - 1] + mp[k - width];
			}
		}
	}

	/**
	 * Draws the w by h pixel array p at (x, y), limited to the clip of graphics, using the blend
	 * mode in state[ALPHA].
	 */
	private void drawClipped(int[] p, int x, int y, int w, int h) {
		if (w > 0 && h > 0) {
			int cx = getClipX();
			int right = cx + getClipWidth();
			if (right <= 0) {
				return;
			}
			int cy = getClipY();
			int bottom = cy + getClipHeight();
			if (bottom <= 0) {
				return;
			}
			// Negative clip origins are raised to 0, so nothing is ever drawn at negative
			// coordinates.
			if (cy < 0) {
				cy = 0;
			}
			if (cx < 0) {
				cx = 0;
			}
			if (x < right && y < bottom && x + w > cx && y + h > cy) {
				int dx = x;
				int dy = y;
				int srcX = 0;
				int srcY = 0;
				int dw = w;
				int dh = h;
				if (dx + w > right) {
					dw -= dx + w - right;
				}
				if (dx < cx) {
					// srcX skips the source columns left of the clip. Drawing at x = -3 with the
					// clip at 0 starts three pixels in.
					srcX = 0 - (dx - cx);
					dw += dx - cx;
					dx = cx;
				}
				if (dy + h > bottom) {
					dh -= dy + h - bottom;
				}
				if (dy < cy) {
					srcY = 0 - (dy - cy);
					dh += dy - cy;
					dy = cy;
				}
				int mode = getAlpha();
				// Mode 0 lets drawRGB apply each pixel's own alpha.
				if (mode == 0) {
					graphics.drawRGB(p, srcY * w + srcX, w, dx, dy, dw, dh, true);
					return;
				}
				/* Additive and subtractive blending need the pixels of the target sprite */
				if (currentSprite == null) {
					return;
				}
				ensureBuffer(BLEND_BUFFER, w * h, true, buffers);
				int[] dst = buffers[BLEND_BUFFER];
				// The target's pixels under the drawn area are read into BLEND_BUFFER.
				currentSprite.getRgb(dst, srcY * w + srcX, w, dx, dy, dw, dh);
				if (mode == 1) {
					int i = w * h;
					while (--i >= 0) {
						int d = dst[i];
						int s = p[i];
						int a = s >>> 24;
						// The red and blue channels are scaled by the source alpha in one
						// multiply. For example, red 0xFF at alpha 128 contributes 0x7F.
						int rb = (s & 0xff00ff) * a >> 8;
						int r = (d & 0xff0000) + (rb & 0xff0000);
						if (r > 16711680) {
							r = 16711680;
						}
						int g = (d & 0xff00) + ((s & 0xff00) * a >> 8 & 0xff00);
						if (g > 65280) {
							g = 65280;
						}
						int b = (d & 0xff) + (rb & 0xff);
						if (b > 255) {
							b = 255;
						}
						// The blended pixels carry no alpha byte; they are drawn below with alpha
						// processing off, so they replace the target.
						dst[i] = r | g | b;
					}
				} else {
					int i = w * h;
					while (--i >= 0) {
						int d = dst[i];
						int s = p[i];
						int a = s >>> 24;
						int rb = (s & 0xff00ff) * a >> 8;
						int r = (d & 0xff0000) - (rb & 0xff0000);
						if (r < 0) {
							r = 0;
						}
						int g = (d & 0xff00) - ((s & 0xff00) * a >> 8 & 0xff00);
						if (g < 0) {
							g = 0;
						}
						int b = (d & 0xff) - (rb & 0xff);
						if (b < 0) {
							b = 0;
						}
						dst[i] = r | g | b;
					}
				}
				graphics.drawRGB(dst, srcY * w + srcX, w, dx, dy, dw, dh, false);
			}
		}
	}
	
	public final int getRotation() {
		return rotationOf(state);
	}
	
	private static int rotationOf(int[] state) {
		return state[ROTATION];
	}
	
	public final int getTint() {
		return tintOf(state);
	}
	
	private static int tintOf(int[] state) {
		return state[TINT];
	}
	
	public final int getZoomX() {
		return zoomXOf(state);
	}
	
	private static int zoomXOf(int[] state) {
		return state[ZOOM_X];
	}
		
	public final int getZoomY() {
		return zoomYOf(state);
	}

	private static int zoomYOf(int[] state) {
		return state[ZOOM_Y];
	}
		
	/**
	 * Zoom factors are in 1/1024 units: 1024 is unscaled and 2048 doubles the size.
	 */
	public final void setZoom(int zoomX, int zoomY) {
		state[ZOOM_X] = zoomX;
		state[ZOOM_Y] = zoomY;
	}
	
	private void setAlpha(int transparency) {
		state[ALPHA] = transparency;
	}
	
	public final int getAlpha() {
		return state[ALPHA];
	}

	/**
	 * Only tint, rotation, zoom, blend mode, blur and flags are reset. Offset and colour keep
	 * their values.
	 */
	public final void reset() {
		setTint(TINT_NONE);
		setRotation(0);
		setZoom(1024, 1024);
		setAlpha(0);
		setBlur(0, 0);
		setFlags(0x0);
	}
	
	/**
	 * Fills with the drawing colour in state[COLOR], with zoom, rotation and offset applied. A
	 * colour with alpha 0 draws nothing.
	 */
	public final void fillRectangle(int x, int y, int width, int height) {
		if (((state[COLOR]) >>> 24) == 0) {
			return;
		}

		if (getRotation() != 0) {
			/* A rotated rectangle is drawn as a polygon. */
			ensureBuffer(MAIN_BUFFER, 8, false, buffers);
			int p[] = buffers[MAIN_BUFFER];
			p[0] = x;
			p[1] = y;
			// The corners use inclusive coordinates, so the right edge is x + width - 1.
			p[2] = x + width - 1;
			p[3] = y;
			p[4] = p[2];
			p[5] = y + height - 1;
			p[6] = x;
			p[7] = p[5];
			fillPolygon(p, 0, 4);
		} else {
			int alpha = (state[COLOR]) >>> 24;
			// Translucent fills are built as a pixel block so drawClipped can blend them.
			if (alpha != 0 && alpha != 255) {
				/* Translucent rectangle - blend it from a buffer */
				x = (x * getZoomX()) >> 10;
				y = (y * getZoomY()) >> 10;
				width = (width * getZoomX()) >> 10;
				height = (height * getZoomY()) >> 10;

				x += getOffsetX();
				y += getOffsetY();

				int mylen = width * height;
				// The whole block is filled with the colour, alpha included.
				ensureBuffer(MAIN_BUFFER, mylen, true, buffers);
				int p[] = buffers[MAIN_BUFFER];
				while (--mylen >= 0) {
					p[mylen] = state[COLOR];
				}
				drawClipped(p, x, y, width, height);
			} else if (alpha == 255) {
				/* Apply the zoom and offset of the state to the rectangle */
				graphics.fillRect(  (getZoomX() * x >> 10) + getOffsetX(), 
									(getZoomY() * y >> 10) + getOffsetY(), 
									getZoomX() * width >> 10,
									getZoomY() * height >> 10);
			}
		}
	}
	
	private void setBlur(int x, int y) {
		state[BLUR_X] = x;
		state[BLUR_Y] = y;
	}
	
	public final int getOffsetX() {
		return state[OFFSET_X];
	}
	
	public final int getOffsetY() {
		return state[OFFSET_Y];
	}

	/**
	 * Applies the flip flags in place to a width by height buffer; mirroring happens before
	 * rotating. After ROTATE_90 or ROTATE_270 the buffer is height pixels wide and width pixels
	 * tall.
	 */
	private static void flipBuffer(int p[], int width, int height, int flags) {
		int[] buf;
		int i;
		int j;
		int ml;
		int k;
		int l;
		int tp;
		int off;

		if (flags == 0) {
			return;
		}
		k = width * height;
		/* Rotate 180 */
		if ((flags & MIRROR_X) != 0 && (flags & MIRROR_Y) != 0) {
			// Reversing the array swaps the first and last pixels moving inward; an odd length
			// leaves the middle pixel alone. For example, 2x3 swaps indices 0/5, 1/4 and 2/3.
			k >>= 1;
			i = 0;
			j = (width * height) - 1;
			while (j >= k) {
				tp = p[j];
				p[j--] = p[i];
				p[i++] = tp;
			}
		/* Mirror each row */
		} else if ((flags & MIRROR_Y) != 0) {
			j = 0;
			// Each row swaps its first half with its mirrored second half. For odd widths the
			// centre pixel stays put.
			ml = width >> 1;
			i = height;
			while (--i >= 0) {
				off = j + width - 1;
				k = j + ml;
				while (j < k) {
					tp = p[j];
					p[j++] = p[off];
					p[off--] = tp;
				}
				j += width - ml;
			}
		/* Flip vertically */
		} else if ((flags & MIRROR_X) != 0) {
			// Column by column, the top half of the rows swaps with the bottom half.
			off = ((height - 1) * width);
			k = ((height >> 1) * width); 
			l = width;
			while (--l >= 0) {
				i = l;
				j = off + l;
				ml = i + k;
				while (i < ml) {
					tp = p[i];
					p[i] = p[j];
					p[j] = tp;
					i += width;
					j -= width;
				}
			}
		}

		/* Rotate by 180, 90 or 270 degrees */
		if ((flags & ROTATE_180) != 0) {
			k = width * height;
			k >>= 1;
			i = 0;
			j = (width * height) - 1;
			while (j >= k) {
				tp = p[j];
				p[j--] = p[i];
				p[i++] = tp;
			}
		} else if ((flags & ROTATE_90) != 0 || (flags & ROTATE_270) != 0) {				
			// A copy is needed because the rotated layout overwrites pixels that are still to be
			// read.
			ensureBuffer(MAIN_BUFFER, width * height, true, buffers);
			buf = buffers[MAIN_BUFFER];
			k = width * height;
			while (--k >= 0) {
				buf[k] = p[k];
			}
			k = 0;
			if ((flags & ROTATE_90) != 0) {
				// Output row i is source column i read bottom to top. For [a b; c d] this gives [c
				// a; d b].
				for (i = 0; i < width; i++) {
					j = (((height - 1) * width) + i);
					l = height;
					while (--l >= 0) {
						p[k++] = buf[j];
						j -= width;
					}
				}
			} else {
				// Output rows are source columns from last to first, each read top to bottom. For
				// [a b; c d] this gives [b d; a c].
				i = width;
				while (--i >= 0) {
					j = i;
					l = height;
					while (--l >= 0) {
						p[k++] = buf[j];
						j += width;					
					}
				}			
			}
		}
	}

	/**
	 * Positions must lie between -1 and the last pixel once the 8 fraction bits are dropped.
	 * Missing neighbours take an existing pixel's colour with alpha 0, so edges fade without a
	 * dark fringe.
	 */
	private static int sampleBilinear(int[] p, int imgX, int imgY, int w, int h) {
		/* Samples at 24.8 fixed point positions; pixels outside the image 
		   are transparent. */
		int c00;   /* top left */
		int c01;   /* top right */
		int c11;   /* bottom right */
		int c10;   /* bottom left */
		
		int cX = (imgX) >> 8;
		int cY = (imgY) >> 8;
		
		int offset = cY * w + cX;		
		// Both coordinates inside: read up to four neighbours, copying the colour when right or
		// bottom runs off the image.
		if (cX != -1 && cY != -1) {
			c00 = p[offset];
			if (cX < w - 1) {
				c01 = p[offset + 1];
			} else {
				c01 = c00 & 0xffffff;
			}
			c11 = c01 & 0xffffff;
			c10 = c00 & 0xffffff;
			if (cY < h - 1) {
				int below = offset + w;
				if (cX < w - 1) {
					c11 = p[below + 1];
				}
				c10 = p[below];
			}
		} else if (cX == -1) {
			/* left of the image */
			offset++;
			// Position above and left of the image: only the bottom-right neighbour exists.
			if (cY == -1) {
				c11 = p[offset + w];
				c00 = c01 = c10 = c11 & 0xffffff;
			} else {
				c01 = p[offset];
				c00 = c11 = c01 & 0xffffff;
				if (cY < h - 1) {
					c11 = p[offset + w];
				}
				c10 = c11 & 0xffffff;
			}
		} else {
			/* above the image */
			int below = offset + w;
			c10 = p[below];
			c00 = c11 = c10 & 0xffffff;
			if (cX < w - 1) {
				c11 = p[below + 1];
			}
			c01 = c11 & 0xffffff;
		}

		/* Calculate alpha, red, green and blue value */
		int v = imgY & 0xff;
		int u = imgX & 0xff;
		
		// The alpha is interpolated down both columns with weight v, then across with u. A u of
		// 128 lands halfway between the columns.
		int a0 = c00 >>> 24;
		int a = a0 + (((c10 >>> 24) - a0) * v >> 8);
		int a1 = c01 >>> 24;
		int a2 = a1 + (((c11 >>> 24) - a1) * v >> 8);
		int a3 = (a + ((a2 - a) * u >> 8)) << 24;
		// Red and blue are interpolated together in one masked word, and green separately.
		int c0 = c00 & 0xFF00FF;
		int c = (c0 + (((c10 & 0xFF00FF) - c0) * v >> 8)) & 0xFF00FF;
		int b0 = c01 & 0xFF00FF;
		int b1 = (b0 + (((c11 & 0xFF00FF) - b0) * v >> 8)) & 0xFF00FF;
		c = a3 | ((c + ((b1 - c) * u >> 8)) & 0xFF00FF);
		int g0 = c00 & 0xFF00;
		int g = g0 + (((c10 & 0xFF00) - g0) * v >> 8);
		int g1 = c01 & 0xFF00;
		int g2 = g1 + (((c11 & 0xFF00) - g1) * v >> 8);
		
		return c | ((g + ((g2 - g) * u >> 8)) & 0xFF00);
	}
	
	/**
	 * Draws a line with zoom, rotation about the origin and offset applied. With ANTI_ALIAS it
	 * writes coverage values into LINE_BUFFER and blends that through drawClipped.
	 */
	public final void drawLine(int x1, int y1, int x2, int y2) {
		int width;
		int height;
		int b;
		int sign;
		int step0;
		int dp1;
		int dp2;
		int y;
		int x;
		int zoomX = getZoomX();
		int zoomY = getZoomY();
		int offsetX = getOffsetX();
		int offsetY = getOffsetY();
		int[] p1;

		/* Apply the zoom */
		if (zoomX != 1024 || zoomY != 1024) {
			x1 = (x1 * zoomX) >> 10;
			x2 = (x2 * zoomX) >> 10;
			y1 = (y1 * zoomY) >> 10;
			y2 = (y2 * zoomY) >> 10;
		}
		
		/* Do the rotation by transforming the points... */
		if (getRotation() != 0) {
			int cos = TrigTable.cos(getRotation());
			int sin = TrigTable.sin(getRotation());
			// The trig products are shifted right by 15 bits, the same as in fillPolygon.
			x = (((x1 * cos) - (y1 * sin)) >> 15);
			y1 = (((y1 * cos) + (x1 * sin)) >> 15);
			x1 = x;
			x = (((x2 * cos) - (y2 * sin)) >> 15);
			y2 = (((y2 * cos) + (x2 * sin)) >> 15);
			x2 = x;			
		}

		/* Translate the line to screen coordinates */
		x1 += offsetX;
		x2 += offsetX;
		y1 += offsetY;
		y2 += offsetY;
		
		/* Draw the line. */
		if (!hasFlag(ANTI_ALIAS)) {
			graphics.drawLine(x1, y1, x2, y2);
			return;
		}

		/* Anti-aliased line: render it into a buffer and blend that */
		int xOffset = x1;
		int yOffset = y1;
		step0 = 0;
		// The buffer covers the line's box plus spare rows and columns for the second pixel of
		// each coverage pair.
		width = x2 - x1;
		width = width < 0 ? -width : width;
		width += 3;				
		height = y2 - y1;
		height = height < 0 ? -height : height;
		height += 3;

		ensureBuffer(LINE_BUFFER, width * height, true, buffers);
		p1 = buffers[LINE_BUFFER];

		int color = getColor();
		int alpha = color >>> 24;
		// Promoting 255 to 256 gives full coverage alpha 255 instead of 65535 * 255 >> 16 = 254.
		if (alpha == 255) {
			alpha = 256;
		}
		int m = color & 0xffffff;

		// Mostly horizontal lines step one column at a time and split coverage between two rows.
		if (width >= height) {
			width--;
			// The endpoints are swapped so x increases. The buffer origin follows the new start
			// point.
			if (x2 < x1) {
				sign = x1;
				x1 = x2;
				x2 = sign;
				sign = y1;
				y1 = y2;
				y2 = sign;
				xOffset = x1;
				yOffset = y1;
			}
			b = 0;
			int cx = x2 - x1;
			if (cx != 0) {
				// b is the rise per column with 16 fraction bits, between -65536 and 65536 here. A
				// rise of 1 over 4 columns gives 16384.
				b = ((y2 - y1) << 16) / cx;					
			}
			sign = 0;
			// A falling line starts near the bottom row of the buffer, and the draw position moves
			// up by step0 to match.
			if (b < 0) {
				step0 = height - 2;
			}
			dp1 = (step0 << 16);
			// A 45 degree slope of exactly 65536 is not pre-added, so the first row stays in
			// range.
			if (b <= 65535) {
				dp1 += b;
			}
			dp2 = dp1;
			while (sign <= cx) {
				/* Scan convert */
				x = sign + ((dp1 >> 16) * width);
				y = dp1 & 0xffff;
				p1[x] = m | (((65535 - y) * alpha) >> 16) << 24;
				if (y != 0) {
					p1[x + width] = m | ((y * alpha) >> 16) << 24;
				}
				dp1 += b;
				sign++;
			}
			drawClipped(p1, xOffset, yOffset - step0, width, height);
			/* Clear the drawn pixels again */
			dp1 = dp2;
			// Walking the same pixels again restores the all-zero buffer the next call relies on.
			sign = 0;
			while (sign <= cx) {
				x = sign + ((dp1 >> 16) * width);
				p1[x] = 0;
				p1[x + width] = 0;
				dp1 += b;
				sign++;
			}
		} else {
			// Mostly vertical lines use the same scheme with rows and columns exchanged. sign
			// steps by whole rows.
			height--;
			if (y2 < y1) {
				sign = x1;
				x1 = x2;
				x2 = sign;
				sign = y1;
				y1 = y2;
				y2 = sign;
				xOffset = x1;
				yOffset = y1;
			}
			b = 0;
			int cy = y2 - y1;
			if (cy != 0) {
				b = ((x2 - x1) << 16) / cy;				
			}
			sign = 0;
			if (b < 0) {
				step0 = width - 2;
			}
			dp1 = (step0 << 16);
			if (b <= 65535) {
				dp1 += b;
			}
			// end is the offset of the last row, so the loop covers cy + 1 rows.
			int end = cy * width;
			dp2 = dp1;
			while (sign <= end) {
				x = (dp1 >> 16) + sign;
				y = dp1 & 0xffff;
				p1[x] = (((65535 - y) * alpha) >> 16) << 24 | m;
				if (y != 0) {
					p1[x + 1] = ((y * alpha) >> 16) << 24 | m;
				}
				dp1 += b;
				sign += width;
			}
			// step0 shifts the drawing left when the line leans left.
			drawClipped(p1, xOffset - step0, yOffset, width, height);
			/* Clear the drawn pixels again */
			dp1 = dp2;
			sign = 0;
			while (sign <= end) {
				x = (dp1 >> 16) + sign;
				p1[x] = 0;
				p1[x + 1] = 0;
				dp1 += b;
				sign += width;
			}
		}
	}

	public final int getBlurX() {
		return state[BLUR_X];
	}
	
	public final int getBlurY() {
		return state[BLUR_Y];
	}
	
	public final int getFlags() {
		return state[FLAGS];
	}	
	
	/**
	 * True only when every bit of flag is set.
	 */
	private boolean hasFlag(int flag) {
		if ((getFlags() & flag) == flag) {
			return true;
		}
		return false;
	}

	public final void setFlags(int flags) {
		state[FLAGS] = flags;
	}

	/**
	 * Must follow a matching pushState; popping an empty stack throws.
	 */
	public final void popState() {
		int[] s;
		int n = stateStack.size() - 1;
		s = (int[]) stateStack.elementAt(n);
		stateStack.removeElementAt(n);
		// The saved values are copied into the live array, so the array object stays the same and
		// the saved one is recycled.
		for (int i = 13; --i >= 0;) {
			state[i] = s[i];
		}
		freeStates.addElement(s);
		// setGraphics clears currentSprite, so the saved target sprite is assigned after it.
		setGraphics((Graphics) graphicsStack.elementAt(n));
		graphicsStack.removeElementAt(n);
		currentSprite = (ImageBuffer) spriteStack.elementAt(n);
		spriteStack.removeElementAt(n);
		// The restored colour is applied to the restored Graphics.
		setColor(getColor());
	}
	
	/**
	 * The current array goes on the stack unchanged and drawing continues on a copy. Later changes
	 * therefore leave the saved values intact.
	 */
	public final void pushState() {
		int newState[];
		if (stateStack == null) {
			stateStack = new Vector();
			freeStates = new Vector();
			graphicsStack = new Vector();
			spriteStack = new Vector();
		}
		stateStack.addElement(state);
		graphicsStack.addElement(graphics);
		spriteStack.addElement(currentSprite);
		newState = null;
		// An array released by popState is reused before a new one is allocated.
		if (freeStates.size() > 0) {
			newState = (int[]) freeStates.elementAt(0);
			freeStates.removeElementAt(0);
		} else {
			newState = new int[13];
		}
		for (int i = 13; --i >= 0;) {
			newState[i] = state[i];
		}
		state = newState;
	}

	/**
	 * True when the sprite was last rendered with the current tint, flags, rotation, zoom,
	 * modification count and flip flags. Blend mode, offset, blur and colour are ignored.
	 */
	public final boolean matchesState(ImageBuffer sprite) {
		int[] pState = sprite.pixelData;
		if (pState == null) {
			return false;
		}

		/* Compare the state the sprite was last rendered with */
		for (int i = 13; --i >= 0;) {
			switch (i) {
				case ALPHA:				        /* Entries that are not compared */
				case OFFSET_X:
				case OFFSET_Y:
				case BLUR_X:
				case BLUR_Y:
				case COLOR:
					continue;
			}
			if (state[i] != pState[i]) {
				return false;
			}
		}
		return true;
	}	
	
	public final int getClipHeight() {
		return graphics.getClipHeight();
	}

	public final int getClipWidth() {
		return graphics.getClipWidth();
	}

	public final int getClipX() {
		return graphics.getClipX();
	}

	public final int getClipY() {
		return graphics.getClipY();
	}

	public final void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}
	
	/**
	 * The third and fourth arguments are a width and a height. With clip (0,0,100,100) and rect
	 * (90,-10,20,30) the result is (90,0,10,20).
	 */
	public final void clipIntersect(int cx0, int cy0, int cx1, int cy1) {
		int cx = getClipX();
		int cy = getClipY();
		int cw = getClipWidth();
		int ch = getClipHeight();
		
		/* Reject - The clipping regions don't intersect */
		if (!(cx0 + cx1 > cx && cy0 + cy1 > cy && cx0 < cx + cw && cy0 < cy + ch)) {
			// A rectangle outside the clip leaves an empty clip, so later drawing shows nothing.
			graphics.setClip(cx, cy, 0, 0);
			return;
		}

		if (cx0 + cx1 > cx + cw) {
			cx1 = cx + cw;
		} else {
			cx1 += cx0;
		}
		if (cx0 < cx) {
			cx0 = cx;
		}
		if (cy0 + cy1 > cy + ch) {
			cy1 = cy + ch;
		} else {
			cy1 += cy0;
		}
		if (cy0 < cy) {
			cy0 = cy;
		}
		graphics.setClip(cx0, cy0, cx1 - cx0, cy1 - cy0);
	}


	private int getColor() {
		return state[COLOR];
	}
	
	/**
	 * Screen positions of the polygon points, grown to fit the largest polygon drawn so far.
	 */
	private int screenX[];
	private int screenY[];

	/* Polygon scan conversion tables */
	private static int edgeOrder[];
	/**
	 * One entry per edge, shared by all instances and grown to the largest vertex count seen.
	 */
	private static int edgeStartY[];
	private static int edgeEndY[];
	private static int edgeX[];
	private static int edgeStep[];
	private static int edgeAlpha[];
	private static int scanlines[];

	/**
	 * Fills the n points stored as x,y pairs in p from offset, with zoom, rotation about the
	 * origin and offset applied. Spans between pairs of active edges are filled, scanline by
	 * scanline.
	 */
	private void fillPolygon(int p[], int offset, int n) {
		int zoomX = getZoomX();
		int zoomY = getZoomY();
		int offX =  getOffsetX();
		int offY = getOffsetY();
		
		if (screenX == null || screenX.length < n) {
			screenX = new int[n];
			screenY = new int[n];
		}
		
		/* Transform the points... */
		int rot = getRotation();
		int sin = TrigTable.sin(rot);
		int cos = TrigTable.cos(rot);		
		int x, y;
		int i = offset;
		for (int a = 0; a < n; a++) {
			x = (p[i++] * zoomX) >> 10;
			y = (p[i++] * zoomY) >> 10;
			screenX[a] = ((x * cos - y * sin) >> 15) + offX; 
			screenY[a] = ((y * cos + x * sin) >> 15) + offY;
		}
		
		// An untextured plain triangle is left to Graphics.fillTriangle.
		if (isPlainFill() && n == 3) {
			graphics.fillTriangle(screenX[0], screenY[0], screenX[1], screenY[1], screenX[2], screenY[2]);
			return;
		}

		/* Scan-line fill. With anti-aliasing the polygon is drawn into a 
		 * buffer covering its bounding box, the edges are faded and the 
		 * buffer is blended onto the target. */
		boolean alias = hasFlag(ANTI_ALIAS);
		if (edgeOrder == null || n > edgeOrder.length) {
			edgeOrder = new int[n];
			edgeStartY = new int[n];
			edgeEndY = new int[n];
			edgeX = new int[n];
			edgeStep = new int[n];
			scanlines = new int[n];
		}
		if (alias && (edgeAlpha == null || n > edgeAlpha.length)) {
			edgeAlpha = new int[n];
		}
		
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		int iw = 0;
		int ih = 0;
		// Anti-aliased fills draw opaque pixels of the colour into the buffer; the edges receive
		// partial alpha later.
		int fc = alias ? (getColor() | 0xFF000000) : 0;
		int p1[] = null;

		if (alias) {
			for (i = 0; i < n; i++) {
				if (screenX[i] > maxX) {
					maxX = screenX[i];
				}
				if (screenX[i] < minX) {
					minX = screenX[i];
				}
				if (screenY[i] > maxY) {
					maxY = screenY[i];
				}
				if (screenY[i] < minY) {
					minY = screenY[i];
				}
			}
			// The buffer covers the inclusive bounding box of the transformed points.
			ih = maxY - minY + 1;
			iw = maxX - minX + 1;
			ensureBuffer(MAIN_BUFFER, iw * ih, true, buffers);
			p1 = buffers[MAIN_BUFFER];
		}

		/* Convert the points to 16.16 fixed point, relative to the buffer when anti-aliasing */
		for (i = 0; i < n; i++) {
			if (alias) {
				// Buffer-relative positions let the row index y0 * iw address the buffer directly.
				edgeX[i] = screenX[i] - minX << 16;
				edgeStartY[i] = screenY[i] - minY;
			} else {
				edgeX[i] = screenX[i] << 16;
				edgeStartY[i] = screenY[i];
			}
		}
		// Until reordered, edgeEndY and edgeStep hold the next vertex's y and x.
		for (i = 0; i < n; i++) {
			int next = i + 1;
			if (next == n) {
				next = 0;
			}
			edgeEndY[i] = edgeStartY[next];
			edgeStep[i] = edgeX[next];
		}
		
		/* Order every edge top to bottom, compute its slope and collect 
		 * the distinct scanlines where edges start or end. */
		int lines = 0;
		// Each edge is turned to run downward. Its x step per scanline has 16 fraction bits;
		// horizontal edges keep the raw x and never become active.
		for (i = 0; i < n; i++) {
			int dy = edgeEndY[i] - edgeStartY[i];
			if (dy != 0) {
				if (dy < 0) {
					int t = edgeStartY[i];
					edgeStartY[i] = edgeEndY[i];
					edgeEndY[i] = t;
					t = edgeX[i];
					edgeX[i] = edgeStep[i];
					edgeStep[i] = t;
					dy = -dy;
				}
				edgeStep[i] -= edgeX[i];
				edgeStep[i] /= dy;
			}
			int y0p = edgeStartY[i];
			int y1p = edgeEndY[i];
			boolean y0bit = false;
			boolean y1bit = false;
			// Every start or end y is a vertex y, so at most n distinct scanlines are collected
			// and they fit the table.
			for (int j = lines; --j >= 0;) {
				if (scanlines[j] == y0p) {
					y0bit = true;
				}
				if (scanlines[j] == y1p) {
					y1bit = true;
				}
			}
			if (!y0bit) {
				scanlines[lines++] = y0p;
			}
			if (!y1bit) {
				scanlines[lines++] = y1p;
			}
		}

		/* Bubble sort the scanlines */
		for (int j = 0; j < lines; j++) {
			for (int k = j + 1; k < lines; k++) {
				if (scanlines[j] > scanlines[k]) {
					int t = scanlines[j];
					scanlines[j] = scanlines[k];
					scanlines[k] = t;
				}			
			}
		}
		
		// Between two consecutive event scanlines the set of crossing edges does not change, so it
		// is gathered and sorted once per band.
		int y0 = scanlines[0];
		int next = 1;
		int nedge = -1;
		do {
			/* Collect the edges active between this and the next scanline */
			int active = 0;
			for (int j = n; --j >= 0;) {
				// An edge is active from its top row up to, but not including, its bottom row.
				if (edgeStartY[j] <= y0 && edgeEndY[j] > y0) {
					edgeOrder[active++] = j;
				}
			}
			// edgeAlpha holds the previous span ends per slot of the sorted active list. It is
			// reset when the active count changes, since the slots then no longer match.
			if (alias && active != nedge) {
				for (int j = active; --j >= 0; ) {
					edgeAlpha[j] = Integer.MAX_VALUE;
				}
				nedge = active;
			}
			/* Sort the active edges by x, then by slope */
			for (int a1 = 0; a1 < active; a1++) {
				for (int b1 = a1 + 1; b1 < active; b1++) {
					int ea = edgeOrder[a1];
					int xa = edgeX[ea];
					int eb = edgeOrder[b1];
					int xb = edgeX[eb];
					// Edges starting at the same x are ordered by slope so their pair order holds
					// below the shared vertex.
					if (xa > xb || xa == xb && edgeStep[ea] > edgeStep[eb]) {
						edgeOrder[b1] = ea;
						edgeOrder[a1] = eb;
					}
				}
			}
			int y1 = scanlines[next++];
			// The band ending at the last event scanline includes that scanline.
			if (next == lines) {
				y1++;
			}
			for (; y0 < y1; y0++) {
				int endX = Integer.MIN_VALUE;
				if (alias) {
					// Each buffer row is cleared just before it is filled, so stale pixels from
					// earlier use never show.
					int j = y0 * iw;
					int rowEnd = j + iw;
					while (j < rowEnd) {
						p1[j++] = 0;
					}
				}
				int j = 0;
				while (j < active) {
					int e0 = edgeOrder[j++];
					int a = edgeX[e0];
					int e1 = edgeOrder[j++];
					int b = edgeX[e1];
					// a rounds to the nearest pixel, e.g. 5.75 becomes 6. b gets one more pixel so
					// the span end is exclusive.
					a = (a >> 16) + ((a & 0xFFFF) >> 15);
					b = (b >> 16) + ((b & 0xFFFF) >> 15) + 1;
					// A span never starts before the previous span's end, so no pixel is filled
					// twice.
					if (a < endX) {
						a = endX;
					}
					endX = b;
					if (alias) {
						int k = j - 2;
						int m = j - 1;
						/* Fill the span */
						int ofs = y0 * iw + a;
						int spanEnd = ofs + (b - a);
						while (ofs < spanEnd) {
							p1[ofs++] = fc;
						}
						/* Fade the pixels where the edges moved since the previous scanline */
						int diff;
						// When the left edge moved, the pixels it uncovered on this or the
						// previous row get a fading ramp instead of a hard step.
						if (edgeAlpha[k] != Integer.MAX_VALUE) {
							if ((diff = a - edgeAlpha[k]) < 0) {
								applyEdgeAlpha(p1, (y0 - 1) * iw + a, -diff, fc, true);
							} else if (diff > 0) {
								applyEdgeAlpha(p1, y0 * iw + edgeAlpha[k], diff, fc, true);
							}
						}
						if (edgeAlpha[m] != Integer.MAX_VALUE) {
							if ((diff = b - edgeAlpha[m]) < 0) {
								applyEdgeAlpha(p1, y0 * iw + b, -diff, fc, false);
							} else if (diff > 0) {
								applyEdgeAlpha(p1, (y0 - 1) * iw + edgeAlpha[m], diff, fc, false);
							}
						}
						edgeAlpha[k] = a;
						edgeAlpha[m] = b;
					} else {
						// Without anti-aliasing, each span is drawn at once as a one-pixel-high
						// rectangle.
						graphics.fillRect(a, y0, b - a, 1);
					}
					// Both edges of the pair advance by their slope for the next scanline.
					edgeX[e0] += edgeStep[e0];
					edgeX[e1] += edgeStep[e1];
				}
			}
		} while (next < lines);
		if (alias) {
			// The buffer is drawn with the current blend mode.
			drawClipped(p1, minX, minY, iw, ih);
		}
	}
	
	/**
	 * ORs a linear alpha ramp of run pixels into p. Run 3 fading in gives alphas 63, 127 and 191,
	 * and fading out gives 192, 128 and 64. Pixels that are already opaque stay opaque.
	 */
	private static void applyEdgeAlpha(int[] p, int ofs, int run, int color, boolean fadeIn) {
		color = color & 0xffffff;
		if (run == 1) {
			p[ofs] |= 0x80000000 | color;
			return;
		}
		int a1 = 65535 / (run + 1);
		int a = 0;
		if (!fadeIn) {
			a = 65535;
			a1 = -a1;
		}
		a += a1;
		int ale = ofs + run;
		while (ofs < ale) {
			p[ofs++] |= (a >> 8) << 24 | color;
			a += a1;
		}
	}
	
	/**
	 * Clears the sprite's top-left width by height area to the key colour, which renderToBuffer
	 * later reads as transparent. The sprite's Graphics colour is restored afterwards.
	 */
	public final void fillArea(ImageBuffer sprite, int width, int height) {
		Graphics g = sprite.graphics;
		int oldColor = g.getColor();
		g.setColor(keyColor());
		g.fillRect(0, 0, width, height);
		g.setColor(oldColor);
	}
	
	/**
	 * Makes the sprite the drawing and blending target. Its saved MODIFIED count is raised so its
	 * next drawSprite re-reads the pixels.
	 */
	public final void setSprite(ImageBuffer sprite) {
		this.setGraphics(sprite.graphics);
		currentSprite = sprite;
		int p[] = sprite.pixelData;
		if (p != null) {
			p[MODIFIED]++;
		}
	}
	
	/**
	 * Drawing to a plain Graphics has no target sprite, so additive and subtractive blends draw
	 * nothing until setSprite is called.
	 */
	public final void setGraphics(Graphics graphics) {
		this.graphics = graphics;
		currentSprite = null;
	}
	
	/**
	 * Draws the colour into a 1x1 image and reads it back, so pixelBuffer holds the value getRGB
	 * returns for that colour on this platform.
	 */
	private static void initScratch(int default_color) {
		int color = default_color | 0xFF000000;
		if (pixelBuffer == null) {
			pixelBuffer = new int[1];
			scratchImage = Image.createImage(1, 1);
			scratchGraphics = scratchImage.getGraphics();
		}
		scratchGraphics.setColor(color);
		scratchGraphics.fillRect(0, 0, 1, 1);	
		scratchImage.getRGB(pixelBuffer, 0, 1, 0, 0, 1, 1);
	}
	
	/**
	 * The key colour is computed once and cached for all instances.
	 */
	private static int keyColor() {
		if (pixelBuffer == null) {
			initScratch(0xFFFF00FF);
		}
		return pixelBuffer[0];
	}
	
	/**
	 * Translation added after zoom and rotation, in screen pixels.
	 */
	public final void setOffset(int dx, int dy) {
		state[OFFSET_X] = dx;
		state[OFFSET_Y] = dy;
	}
	
	/**
	 * 0xFF808080 leaves the colours unchanged. Each channel byte above or below 0x80 adds or
	 * subtracts twice the difference, and the alpha byte sets the alpha.
	 */
	public final void setTint(int color) {
		state[TINT] = color;
	}
	
	/**
	 * Also sets the colour on the current Graphics, which must already be set.
	 */
	public final void setColor(int col) {
		state[COLOR] = col;
		graphics.setColor(col);
	}

}
