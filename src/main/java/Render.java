/*
 * Renders a 340×364 frame in software into integer RGB layers, and acts as an AWT ImageProducer
 * that pushes layer 0 to the screen. Drawing calls for images, rotated or scaled images, text,
 * rectangles, lines and single pixels write into the layer chosen by bgNo. New colours are mixed
 * in sixteenths of DRAW_FULL by shift-based, weighted or saturating-add formulas, and a texture
 * value of 0 counts as transparent. The constructor creates an Image backed by this producer and
 * asks the toolkit to prepare it, which leads to startProduction storing the toolkit's consumer
 * and sizing the output for the render mode. After that, paint, repaint and update send layer 0 to
 * that consumer (doubled for MODE_DBL and MODE_SCN) and draw the image onto the Graphics given at
 * construction, while drawBg merges other layers into layer 0 first.
 */
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

public final class Render implements ImageProducer{
	/**
	 * Frame size in pixels; each layer stores its rows one after another, so pixel (x, y) is at
	 * index y * scrnWidth + x.
	 */
	static final int scrnWidth = 340;
	static final int scrnHeight = 364;
	
	/**
	 * Number of layers in scrnBuff; valid bgNo and drawBg source values are 0 to 3, and layer 0 is
	 * the one sent to the screen.
	 */
	static final int bgNum = 4;

	/**
	 * Alpha levels are sixteenths: 16 replaces or adds the full colour, and 1 to 15 mix in that
	 * many sixteenths; values outside 1 to 16 make the rectangle, image and drawBg methods draw
	 * nothing.
	 */
	static final int DRAW_FULL = 16;
	static final int DRAW_HALF = DRAW_FULL / 2;
	/**
	 * Same value as DRAW_HALF; either name selects the blend50 path.
	 */
	static final int DRAW_50 = DRAW_FULL / 2;
	static final int DRAW_75 = DRAW_FULL * 3 / 4;
	static final int DRAW_25 = DRAW_FULL / 4;
	/**
	 * The suffix is the percentage rounded down: DRAW_31 is 5/16 = 31.25% and DRAW_93 is 15/16 =
	 * 93.75%.
	 */
	static final int DRAW_06 = 1;
	static final int DRAW_12 = 2;
	static final int DRAW_18 = 3;
	static final int DRAW_31 = 5;
	static final int DRAW_37 = 6;
	static final int DRAW_43 = 7;
	static final int DRAW_56 = 9;
	static final int DRAW_62 = 10;
	static final int DRAW_68 = 11;
	static final int DRAW_81 = 13;
	static final int DRAW_87 = 14;
	static final int DRAW_93 = 15;
	
	/**
	 * alphaMode values: image drawing copies for NORMAL, blends for ALPHA and adds for any other
	 * value; rectangles blend only for ALPHA, and lines add only for ADD.
	 */
	static final int DRAW_MODE_NORMAL = 0;
	static final int DRAW_MODE_ALPHA = DRAW_MODE_NORMAL + 1;
	static final int DRAW_MODE_ADD = DRAW_MODE_NORMAL + 2;
	
	/**
	 * Output modes for the constructor: MODE_NML sends 340×364, MODE_DBL sends each pixel as a 2×2
	 * block at 680×728, and MODE_SCN doubles pixels across but fills only even output rows.
	 */
	static final int MODE_NML = 1;
	static final int MODE_DBL = 2;
	static final int MODE_SCN = 3;

	/**
	 * 123760 pixels per layer.
	 */
	static final int scrnPixelNum = scrnWidth * scrnHeight;

	/**
	 * Set once in the constructor and read by startProduction and updateScreen to choose the
	 * output size and scaling.
	 */
	private int renderMode;
	/**
	 * Weights shared by blendN and AddN: Alpha is the new colour's share in sixteenths and AlphaN
	 * = 16 - Alpha the old colour's; every method that calls those two assigns both just before
	 * its loop.
	 */
	private int Alpha;
	private int AlphaN;
	/**
	 * Pixels are 0x00RRGGBB; a value of 0 is skipped as transparent by the image methods and by
	 * drawBg at partial alpha.
	 */
	private final int[][] scrnBuff = new int[bgNum][scrnPixelNum];
	/**
	 * Layer that the drawing methods write to; drawBg and updateScreen always use layer 0 as the
	 * target or source.
	 */
	private int bgNo = 0;
	/**
	 * Holds the pixels that rasterScroll saves from the start of a row.
	 */
	private final int[] lineBuff = new int[scrnWidth];
	/**
	 * Doubled frame for MODE_DBL and MODE_SCN, 680 pixels wide and 728 rows; in MODE_SCN its odd
	 * rows are never written and stay 0, which is black.
	 */
	private final int[] scrnBuff2 = new int[scrnWidth * scrnHeight * 4];

	private ColorModel colorModel;
	/**
	 * Image whose pixels come from this producer; drawing it onto scrGraphics shows what
	 * updateScreen last sent to imageConsumer.
	 */
	private Image scrnImage;
	private ImageConsumer imageConsumer;
	private Graphics scrGraphics;
	
	/**
	 * Set by startProduction; until then updateScreen returns at once, because imageConsumer and
	 * colorModel are still null.
	 */
	private boolean isStart = false;
	
//ImageProducer------------------------------------------------------------

	public final void startProduction(ImageConsumer ic){
		// The model is 24-bit RGB with no alpha mask, so the top byte of each pixel is ignored and
		// pixels display opaque.
		colorModel = new DirectColorModel(32, 0xff0000, 0xff00, 0xff);
		imageConsumer = ic;
		// Only the three known modes set dimensions; both doubled modes report 680×728 to match
		// scrnBuff2.
		switch (renderMode){
		case MODE_NML:
			imageConsumer.setDimensions(scrnWidth, scrnHeight);
			break;
		case MODE_DBL:
			imageConsumer.setDimensions(scrnWidth * 2, scrnHeight * 2);
			break;
		case MODE_SCN:
			imageConsumer.setDimensions(scrnWidth * 2, scrnHeight * 2);
			break;
		}
		imageConsumer.setColorModel(colorModel);
		// Hints tell the consumer that pixels arrive as complete rows, top to bottom, in a single
		// pass.
		imageConsumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
		isStart = true;
	}
	
	/**
	 * Only the consumer passed to startProduction is kept; this method and the next three just
	 * print their name, and isConsumer always returns false.
	 */
	public final void addConsumer(ImageConsumer ic){
		System.out.println("!addConsumer");
	}

	public final boolean isConsumer(ImageConsumer ic){
		System.out.println("!isConsumer");
		return false;
	}

	public final void removeConsumer(ImageConsumer ic){
		System.out.println("!removeConsumer");
	}

	public final void requestTopDownLeftRightResend(ImageConsumer ic){
		System.out.println("!requestTopDownLeftRightResend");
	}

	/**
	 * paint, repaint and update ignore their Graphics argument and draw to the Graphics given to
	 * the constructor.
	 */
	public final void paint(Graphics g){
		drawScreen();
	}

	public final void repaint(){
		drawScreen();
	}

	public final void update(Graphics g){
		drawScreen();
	}

	private final void drawScreen(){
		updateScreen();
	}
	
	/**
	 * Sends layer 0 to the consumer, draws scrnImage onto scrGraphics and ends the frame with
	 * SINGLEFRAMEDONE; drawing on other layers only shows once drawBg has copied it into layer 0.
	 */
	final void updateScreen(){
		//startProduction前は描画しない
		if(isStart == false)return;

		switch (renderMode){
		case MODE_NML:
			imageConsumer.setPixels(0, 0, scrnWidth, scrnHeight, colorModel, scrnBuff[0], 0, scrnWidth);
			scrGraphics.drawImage(scrnImage, 0, 0, null);
			break;
		case MODE_DBL:
            // Each source pixel (x, y) fills output pixels (2x, 2y), (2x+1, 2y), (2x, 2y+1) and
            // (2x+1, 2y+1); for example source (1, 0) goes to output indices 2, 3, 682 and 683.
            for(int y = scrnHeight - 1; y >= 0; --y){
                for(int x = scrnWidth - 1; x >= 0; --x){
                    scrnBuff2[y * (scrnWidth * 2) * 2 + x * 2] = scrnBuff[0][y * scrnWidth + x];
                    scrnBuff2[y * (scrnWidth * 2) * 2 + x * 2 + 1] = scrnBuff[0][y * scrnWidth + x];
                    scrnBuff2[(y * 2 + 1) * (scrnWidth * 2) + x * 2] = scrnBuff[0][y * scrnWidth + x];
                    scrnBuff2[(y * 2 + 1) * (scrnWidth * 2) + x * 2 + 1] = scrnBuff[0][y * scrnWidth + x];
                }
            }
			// The scanline stride is 680, the doubled width.
			imageConsumer.setPixels(0, 0, scrnWidth * 2, scrnHeight * 2, colorModel, scrnBuff2, 0, scrnWidth * 2);
			scrGraphics.drawImage(scrnImage, 0, 0, null);
			break;
		case MODE_SCN:
			// Only even output rows are written, two pixels per source pixel; odd rows keep
			// scrnBuff2's initial zeros and show as black lines.
			for(int y = scrnHeight - 1; y >= 0; --y){
                for(int x = scrnWidth - 1; x >= 0; --x){
                    scrnBuff2[y * (scrnWidth * 2) * 2 + x * 2] = scrnBuff[0][y * scrnWidth + x];
                    scrnBuff2[y * (scrnWidth * 2) * 2 + x * 2 + 1] = scrnBuff[0][y * scrnWidth + x];
                }
            }
			imageConsumer.setPixels(0, 0, scrnWidth * 2, scrnHeight * 2, colorModel, scrnBuff2, 0, scrnWidth * 2);
			scrGraphics.drawImage(scrnImage, 0, 0, null);
			break;
		}
		imageConsumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
	}

	/**
	 * Points drawing back at layer 0, the displayed one.
	 */
	final void setBgNo(){
		bgNo = 0;
	}

//Render-----------------------------------------------------------------------------------------

	public Render(Graphics g, int mode){
		// Kept for every later updateScreen to draw onto.
		scrGraphics = g;
		Toolkit tk = Toolkit.getDefaultToolkit();
		// createImage gives an Image whose pixel data comes from this producer through
		// startProduction.
		scrnImage = tk.createImage(this);
		renderMode = mode;
		// prepareImage starts production, which is what calls startProduction with the toolkit's
		// consumer; an unknown mode is prepared at normal size.
		switch (renderMode){
		case MODE_NML:
			tk.prepareImage(scrnImage, scrnWidth, scrnHeight, null);
			break;
		case MODE_DBL:
			tk.prepareImage(scrnImage, 2 * scrnWidth, 2 * scrnHeight, null);
			break;
		case MODE_SCN:
			tk.prepareImage(scrnImage, 2 * scrnWidth, 2 * scrnHeight, null);
			break;
		default:
			tk.prepareImage(scrnImage, scrnWidth, scrnHeight, null);
			break;
		}
	}	
	
	/**
	 * Sets all four layers to black, not just the current one.
	 */
	final void init(){
		for(int i = bgNum - 1; i >= 0; --i){
			for(int j = 0; j < scrnPixelNum; ++j){
				scrnBuff[i][j] = 0;
			}
		}
	}

	/**
	 * Fills only the current layer, storing c as given, without the 0xfcfcfc mask that the shape
	 * methods apply.
	 */
	final void clear(int c){
		for(int i = scrnPixelNum - 1; i >= 0; --i){
			scrnBuff[bgNo][i] = c;
		}
	}

	/**
	 * no must be 0 to 3; any other value makes the next drawing call throw
	 * ArrayIndexOutOfBoundsException when it indexes scrnBuff.
	 */
	final void setBgNo(int no){
		bgNo = no;
	}

//BG2BG-------------------------------------------------------------------------------------------------------

	final void drawBg(int src){
		// Copies layer src over layer 0, zero pixels included; src 0 leaves layer 0 as it is.
		System.arraycopy(scrnBuff[src], 0, scrnBuff[0], 0, scrnPixelNum);
	}
	
	final void drawBg(int src, int uAlpha){
		// Alpha outside 1 to 16 draws nothing.
		if(uAlpha <= 0 || uAlpha > DRAW_FULL)return;
		// At full alpha the whole layer is copied, zeros included; the blended cases below skip
		// src pixels equal to 0, so those leave layer 0 unchanged.
		if(uAlpha == DRAW_FULL)System.arraycopy(scrnBuff[src], 0, scrnBuff[0], 0, scrnPixelNum);
		else if(uAlpha == DRAW_HALF){
			for(int i = scrnPixelNum - 1; i >= 0; --i){
				if(scrnBuff[src][i] != 0)scrnBuff[0][i] = blend50(scrnBuff[0][i], scrnBuff[src][i]);
			}
		}else if(uAlpha == DRAW_75){
			for(int i = scrnPixelNum - 1; i >= 0; --i){
				if(scrnBuff[src][i] != 0)scrnBuff[0][i] = blend75(scrnBuff[0][i], scrnBuff[src][i]);
			}
		}else if(uAlpha == DRAW_25){
			for(int i = scrnPixelNum - 1; i >= 0; --i){
				if(scrnBuff[src][i] != 0)scrnBuff[0][i] = blend25(scrnBuff[0][i], scrnBuff[src][i]);
			}
		}else{
			// Any other level, for example 5, blends each channel as (old × 11 + src × 5) / 16.
			AlphaN = DRAW_FULL - uAlpha;
			Alpha = uAlpha;
			for(int i = scrnPixelNum - 1; i >= 0; --i){
				if(scrnBuff[src][i] != 0)scrnBuff[0][i] = blendN(scrnBuff[0][i], scrnBuff[src][i]);
			}
		}
	}
	
	/**
	 * Darkens the current layer by one step: each channel loses its lowest bit and then 2 more if
	 * still nonzero, so 0x805a03 becomes 0x7e5800 and 0xff drops to 0xfc; repeated calls reach
	 * black within 127 calls.
	 */
	final void fadeOut(){
		int color, bbit, rbit, gbit;
		int[] bg = scrnBuff[bgNo];
		for(int i = scrnPixelNum - 1; i >= 0; --i){
			color = bg[i];
			// The masks also drop the top byte, so any bits above blue, green and red are cleared.
			rbit = color & 0xfe0000;
			gbit = color & 0xfe00;
			bbit = color & 0xfe;
			if(rbit != 0)rbit -= 0x20000;
			if(gbit != 0)gbit -= 0x200;
			if(bbit != 0)bbit -= 0x2;
			bg[i] = rbit | gbit | bbit;
		}
	}
	
//Pic2BG-------------------------------------------------------------------------------------------------------
	
	final void drawImage(Picture pic, int pno, int x, int y){
		// Top-left placement at full alpha with no tint; pno picks which pixel array pic supplies.
		drawImageAlpha(pic.getPixel(pno), x, y, pic.getWidth(), pic.getHeight(), DRAW_MODE_ALPHA, DRAW_FULL, 0x000000);
	}

	final void drawImage(Picture pic, int pno, int x, int y, int alphaMode, int uAlpha){
		drawImageAlpha(pic.getPixel(pno), x, y, pic.getWidth(), pic.getHeight(), alphaMode, uAlpha, 0x000000);
	}

	final void drawImage(Picture pic, int pno, int x, int y, int alphaMode, int uAlpha, int tint){
		drawImageAlpha(pic.getPixel(pno), x, y, pic.getWidth(), pic.getHeight(), alphaMode, uAlpha, tint);
	}

	/**
	 * x, y is the image centre; the half sizes use integer division, so a 15-pixel-wide image
	 * starts 7 pixels left of x.
	 */
	final void drawImageCenter(Picture pic, int pno, int x, int y){
		drawImageAlpha(pic.getPixel(pno), x - pic.getWidth() / 2, y - pic.getHeight() / 2, pic.getWidth(), pic.getHeight(), DRAW_MODE_ALPHA, DRAW_FULL, 0x000000);
	}

	final void drawImageCenter(Picture pic, int pno, int x, int y, int alphaMode, int uAlpha){
		drawImageAlpha(pic.getPixel(pno), x - pic.getWidth() / 2, y - pic.getHeight() / 2, pic.getWidth(), pic.getHeight(), alphaMode, uAlpha, 0x000000);
	}

	final void drawImageCenter(Picture pic, int pno, int x, int y, int alphaMode, int uAlpha, int tint){
		drawImageAlpha(pic.getPixel(pno), x - pic.getWidth() / 2, y - pic.getHeight() / 2, pic.getWidth(), pic.getHeight(), alphaMode, uAlpha, tint);
	}

	/**
	 * The angle is brought into 0 to 359, then uAngle / 5 gives an index 0 to 71 for getRotPixel:
	 * 367 becomes 7 and index 1, and -10 becomes 350 and index 70.
	 */
	final void drawRotImage(Picture pic, int pno, int x, int y, int uAngle){
		if(uAngle >= 360)uAngle = uAngle % 360;
        while(uAngle < 0)uAngle += 360;
        // The rotated pixels are drawn centred on x, y using the rotated width and height.
        drawImageAlpha(pic.getRotPixel(pno, uAngle / 5), x - pic.getRotWidth() / 2, y - pic.getRotHeight() / 2, pic.getRotWidth(), pic.getRotHeight(), DRAW_MODE_ALPHA, DRAW_FULL, 0x000000);
	}
	
	final void drawRotImage(Picture pic, int pno, int x, int y, int uAngle, int alphaMode, int uAlpha){
		if(uAngle >= 360)uAngle = uAngle % 360;
        while(uAngle < 0)uAngle += 360;
        drawImageAlpha(pic.getRotPixel(pno, uAngle / 5), x - pic.getRotWidth() / 2, y - pic.getRotHeight() / 2, pic.getRotWidth(), pic.getRotHeight(), alphaMode, uAlpha, 0x000000);        
	}
	
	final void drawRotImage(Picture pic, int pno, int x, int y, int uAngle, int alphaMode, int uAlpha, int tint){
		if(uAngle >= 360)uAngle = uAngle % 360;
        while(uAngle < 0)uAngle += 360;
        drawImageAlpha(pic.getRotPixel(pno, uAngle / 5), x - pic.getRotWidth() / 2, y - pic.getRotHeight() / 2, pic.getRotWidth(), pic.getRotHeight(), alphaMode, uAlpha, tint);        
	}

	/**
	 * Here x, y is the centre, because drawScaledImageAlpha centres the scaled size itself, unlike
	 * drawImage's top-left placement.
	 */
	final void drawScaledImage(Picture pic, int pno, int x, int y, double zoom){
		drawScaledImageAlpha(pic.getPixel(pno), x, y, pic.getWidth(), pic.getHeight(), zoom, DRAW_MODE_ALPHA, DRAW_FULL, 0x000000);
	}

	final void drawScaledImage(Picture pic, int pno, int x, int y, double zoom, int alphaMode, int uAlpha){
		drawScaledImageAlpha(pic.getPixel(pno), x, y, pic.getWidth(), pic.getHeight(), zoom, alphaMode, uAlpha, 0x000000);
	}
	
	final void drawScaledImage(Picture pic, int pno, int x, int y, double zoom, int alphaMode, int uAlpha, int tint){
		drawScaledImageAlpha(pic.getPixel(pno), x, y, pic.getWidth(), pic.getHeight(), zoom, alphaMode, uAlpha, tint);
	}

    final void drawRotScaledImage(Picture pic, int pno, int x, int y, int uAngle, double zoom){
    	if(uAngle >= 360)uAngle = uAngle % 360;
        while(uAngle < 0)uAngle += 360;
        // x, y is passed straight through because drawScaledImageAlpha does the centring.
        drawScaledImageAlpha(pic.getRotPixel(pno, uAngle / 5), x, y, pic.getRotWidth(), pic.getRotHeight(), zoom, DRAW_MODE_ALPHA, DRAW_FULL, 0x000000);
    }

    final void drawRotScaledImage(Picture pic, int pno, int x, int y, int uAngle, double zoom, int alphaMode, int uAlpha){
    	if(uAngle >= 360)uAngle = uAngle % 360;
        while(uAngle < 0)uAngle += 360;
        drawScaledImageAlpha(pic.getRotPixel(pno, uAngle / 5), x, y, pic.getRotWidth(), pic.getRotHeight(), zoom, alphaMode, uAlpha, 0x000000);
    }

    final void drawRotScaledImage(Picture pic, int pno, int x, int y, int uAngle, double zoom, int alphaMode, int uAlpha, int tint){
    	if(uAngle >= 360)uAngle = uAngle % 360;
        while(uAngle < 0)uAngle += 360;
        drawScaledImageAlpha(pic.getRotPixel(pno, uAngle / 5), x, y, pic.getRotWidth(), pic.getRotHeight(), zoom, alphaMode, uAlpha, tint);
    }


	/**
	 * Draws a uWidth × uHeight texture with its top-left corner at x, y into the current layer;
	 * texture pixels equal to 0 are never drawn in any mode.
	 */
	private final void drawImageAlpha(int textureArray[], int x, int y, int uWidth, int uHeight, int alphaMode, int uAlpha, int tint){
		// Rejects textures wholly off screen; one that just touches the left or top edge passes
		// this test but then loops over nothing, because tx or ty equals the size.
		if(x + uWidth < 0 || y + uHeight < 0 || x >= scrnWidth || y >= scrnHeight)return;
		if(uAlpha <= 0 || uAlpha > DRAW_FULL)return;
		// tx, ty and ix, iy are the first and the one-past-last texture column and row that land
		// on screen; the loops run in texture coordinates and add x and y to reach the screen.
		int tx = 0, ty = 0, ix = uWidth, iy = uHeight, dx, dy, sx, sy;
		// Example: x = -5 and width 20 give tx 5, so texture column 5 lands on screen column 0; x
		// = 330 and width 20 give ix 10, so columns 0 to 9 fill screen columns 330 to 339.
		if(x < 0)tx = x * -1;
		if(x + uWidth >= scrnWidth)ix = scrnWidth - x;
		if(y < 0)ty = y * -1;
		if(y + uHeight >= scrnHeight)iy = scrnHeight - y;
		// Clearing the low two bits of each channel keeps blend50, blend75 and blend25 from
		// shifting bits into the next channel, since they shift their second argument unmasked; a
		// tint whose channels are all below 4, such as 0x030303, therefore counts as no tint.
		tint &= 0x00fcfcfc;
		int[] bg = scrnBuff[bgNo];
		// With no tint the texture colours are drawn; otherwise every opaque texture pixel is
		// painted in the tint colour, giving a one-colour silhouette.
		if(tint == 0x000000){
			// NORMAL copies opaque pixels and ignores uAlpha beyond the range check above.
			if(alphaMode == DRAW_MODE_NORMAL){			//ノーマル-----------------------------
				for(dy = ty; dy < iy; ++dy){
					// dx is the screen index where texture column 0 of this row would land, and sy
					// is the texture index of the row start.
					dx = (y + dy) * scrnWidth + x;
					sy = dy * uWidth;
					for(sx = tx; sx < ix; ++sx){
						if(textureArray[sy + sx] != 0x000000)bg[dx + sx] = textureArray[sy + sx];
					}
				}
			}else if(alphaMode == DRAW_MODE_ALPHA){		//アルファ設定--------------------------
				// Levels 16, 8, 12 and 4 have shift-based paths; any other level goes through
				// blendN.
				if(uAlpha == DRAW_FULL){
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = dy * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(textureArray[sy + sx] != 0x000000)bg[dx + sx] = textureArray[sy + sx];
						}
					}
				}else if(uAlpha == DRAW_HALF){
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = dy * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(textureArray[sy + sx] != 0x000000)bg[dx + sx] = blend50(bg[dx + sx], textureArray[sy + sx]);
						}
					}
				}else if(uAlpha == DRAW_75){
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = dy * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(textureArray[sy + sx] != 0x000000)bg[dx + sx] = blend75(bg[dx + sx], textureArray[sy + sx]);
						}
					}
				}else if(uAlpha == DRAW_25){
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = dy * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(textureArray[sy + sx] != 0x000000)bg[dx + sx] = blend25(bg[dx + sx], textureArray[sy + sx]);
						}
					}
				}else{
					AlphaN = DRAW_FULL - uAlpha;
					Alpha = uAlpha;
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = dy * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(textureArray[sy + sx] != 0x000000)bg[dx + sx] = blendN(bg[dx + sx], textureArray[sy + sx]);
						}
					}
				}
			}else{										//加算------------------------------------
				// Any alphaMode other than NORMAL and ALPHA adds; only 16 and 8 have special paths
				// here, so 12 and 4 go through AddN.
				if(uAlpha == DRAW_FULL){
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = dy * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(textureArray[sy + sx] != 0x000000)bg[dx + sx] = Add100(bg[dx + sx], textureArray[sy + sx]);
						}
					}
				}else if(uAlpha == DRAW_HALF){
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = dy * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(textureArray[sy + sx] != 0x000000)bg[dx + sx] = Add50(bg[dx + sx], textureArray[sy + sx]);
						}
					}
				}else{
					AlphaN = DRAW_FULL - uAlpha;
					Alpha = uAlpha;
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = dy * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(textureArray[sy + sx] != 0x000000)bg[dx + sx] = AddN(bg[dx + sx], textureArray[sy + sx]);
						}
					}
				}
				
			}
		}else{	//tint≠0x000000	不透明部分をtintの色で塗る
			// Same branches as above with tint in place of the texture colour; the texture only
			// decides which pixels are touched.
			if(alphaMode == DRAW_MODE_NORMAL){			//ノーマル-----------------------------
				for(dy = ty; dy < iy; ++dy){
					dx = (y + dy) * scrnWidth + x;
					sy = dy * uWidth;
					for(sx = tx; sx < ix; ++sx){
						if(textureArray[sy + sx] != 0x000000)bg[dx + sx] = tint;
					}
				}
			}else if(alphaMode == DRAW_MODE_ALPHA){		//アルファ設定--------------------------
				if(uAlpha == DRAW_FULL){
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = dy * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(textureArray[sy + sx] != 0x000000)bg[dx + sx] = tint;
						}
					}
				}else if(uAlpha == DRAW_HALF){
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = dy * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(textureArray[sy + sx] != 0x000000)bg[dx + sx] = blend50(bg[dx + sx], tint);
						}
					}
				}else if(uAlpha == DRAW_75){
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = dy * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(textureArray[sy + sx] != 0x000000)bg[dx + sx] = blend75(bg[dx + sx], tint);
						}
					}
				}else if(uAlpha == DRAW_25){
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = dy * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(textureArray[sy + sx] != 0x000000)bg[dx + sx] = blend25(bg[dx + sx], tint);
						}
					}
				}else{
					AlphaN = DRAW_FULL - uAlpha;
					Alpha = uAlpha;
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = dy * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(textureArray[sy + sx] != 0x000000)bg[dx + sx] = blendN(bg[dx + sx], tint);
						}
					}
				}
			}else{										//加算------------------------------------
				if(uAlpha == DRAW_FULL){
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = dy * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(textureArray[sy + sx] != 0x000000)bg[dx + sx] = Add100(bg[dx + sx], tint);
						}
					}
				}else if(uAlpha == DRAW_HALF){
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = dy * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(textureArray[sy + sx] != 0x000000)bg[dx + sx] = Add50(bg[dx + sx], tint);
						}
					}
				}else{
					AlphaN = DRAW_FULL - uAlpha;
					Alpha = uAlpha;
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = dy * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(textureArray[sy + sx] != 0x000000)bg[dx + sx] = AddN(bg[dx + sx], tint);
						}
					}
				}
			}
		}
	}
	

    /**
     * Draws the texture scaled by zoom with nearest-neighbour sampling, centred on x, y, into the
     * current layer.
     */
    private final void drawScaledImageAlpha(int pixels[], int x, int y, int uWidth, int uHeight, double zoom, int alphaMode, int uAlpha, int tint){
    	// ix and iy are the scaled size rounded to nearest: width 10 at zoom 1.5 gives 15.
    	int tx = 0, ty = 0, ix = (int)(uWidth * zoom + 0.5), iy = (int)(uHeight * zoom + 0.5), dx, dy, sx, sy;
        x = x - ix / 2;     //中心点
        y = y - iy / 2;     //中心点
        // Clipping works as in drawImageAlpha, but here tx, ty, ix and iy count output pixels, not
        // texture pixels.
        if(x + ix < 0 || y + iy < 0 || x >= scrnWidth || y >= scrnHeight)return;
		if(uAlpha <= 0 || uAlpha > DRAW_FULL)return;
		if(x < 0)tx = x * -1;
		if(x + ix >= scrnWidth)ix = scrnWidth - x;
		if(y < 0)ty = y * -1;
		if(y + iy >= scrnHeight)iy = scrnHeight - y;
		// Same tint mask and branch layout as drawImageAlpha.
		tint &= 0x00fcfcfc;
		int[] bg = scrnBuff[bgNo];
		if(tint == 0x000000){
			if(alphaMode == DRAW_MODE_NORMAL){			//ノーマル-----------------------------
				for(dy = ty; dy < iy; ++dy){
					dx = (y + dy) * scrnWidth + x;
					// Output row dy samples source row (int)(dy / zoom), and column sx samples
					// (int)(sx / zoom): at zoom 2 output columns 0 and 1 both read source column
					// 0, and at zoom 0.5 output column 3 reads source column 6.
					sy = (int)(dy / zoom) * uWidth;
					for(sx = tx; sx < ix; ++sx){
						if(pixels[sy + (int)(sx / zoom)] != 0x000000)bg[dx + sx] = pixels[sy + (int)(sx / zoom)];
					}
				}
			}else if(alphaMode == DRAW_MODE_ALPHA){		//アルファ設定--------------------------
				if(uAlpha == DRAW_FULL){
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = (int)(dy / zoom) * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(pixels[sy + (int)(sx / zoom)] != 0x000000)bg[dx + sx] = pixels[sy + (int)(sx / zoom)];
						}
					}
				}else if(uAlpha == DRAW_HALF){
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = (int)(dy / zoom) * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(pixels[sy + (int)(sx / zoom)] != 0x000000)bg[dx + sx] = blend50(bg[dx + sx], pixels[sy + (int)(sx / zoom)]);
						}
					}
				}else if(uAlpha == DRAW_75){
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = (int)(dy / zoom) * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(pixels[sy + (int)(sx / zoom)] != 0x000000)bg[dx + sx] = blend75(bg[dx + sx], pixels[sy + (int)(sx / zoom)]);
						}
					}
				}else if(uAlpha == DRAW_25){
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = (int)(dy / zoom) * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(pixels[sy + (int)(sx / zoom)] != 0x000000)bg[dx + sx] = blend25(bg[dx + sx], pixels[sy + (int)(sx / zoom)]);
						}
					}
				}else{
					AlphaN = DRAW_FULL - uAlpha;
					Alpha = uAlpha;
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = (int)(dy / zoom) * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(pixels[sy + (int)(sx / zoom)] != 0x000000)bg[dx + sx] = blendN(bg[dx + sx], pixels[sy + (int)(sx / zoom)]);
						}
					}
				}
			}else{										//加算------------------------------------
				if(uAlpha == DRAW_FULL){
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = (int)(dy / zoom) * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(pixels[sy + (int)(sx / zoom)] != 0x000000)bg[dx + sx] = Add100(bg[dx + sx], pixels[sy + (int)(sx / zoom)]);
						}
					}
				}else if(uAlpha == DRAW_HALF){
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = (int)(dy / zoom) * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(pixels[sy + (int)(sx / zoom)] != 0x000000)bg[dx + sx] = Add50(bg[dx + sx], pixels[sy + (int)(sx / zoom)]);
						}
					}
				}else{
					AlphaN = DRAW_FULL - uAlpha;
					Alpha = uAlpha;
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = (int)(dy / zoom) * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(pixels[sy + (int)(sx / zoom)] != 0x000000)bg[dx + sx] = AddN(bg[dx + sx], pixels[sy + (int)(sx / zoom)]);
						}
					}
				}
				
			}
		}else{	//tint≠0x000000
			// The sampled texture only decides coverage; covered pixels get the tint.
			if(alphaMode == DRAW_MODE_NORMAL){			//ノーマル-----------------------------
				for(dy = ty; dy < iy; ++dy){
					dx = (y + dy) * scrnWidth + x;
					sy = (int)(dy / zoom) * uWidth;
					for(sx = tx; sx < ix; ++sx){
						if(pixels[sy + (int)(sx / zoom)] != 0x000000)bg[dx + sx] = tint;
					}
				}
			}else if(alphaMode == DRAW_MODE_ALPHA){		//アルファ設定--------------------------
				if(uAlpha == DRAW_FULL){
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = (int)(dy / zoom) * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(pixels[sy + (int)(sx / zoom)] != 0x000000)bg[dx + sx] = tint;
						}
					}
				}else if(uAlpha == DRAW_HALF){
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = (int)(dy / zoom) * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(pixels[sy + (int)(sx / zoom)] != 0x000000)bg[dx + sx] = blend50(bg[dx + sx], tint);
						}
					}
				}else if(uAlpha == DRAW_75){
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = (int)(dy / zoom) * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(pixels[sy + (int)(sx / zoom)] != 0x000000)bg[dx + sx] = blend75(bg[dx + sx], tint);
						}
					}
				}else if(uAlpha == DRAW_25){
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = (int)(dy / zoom) * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(pixels[sy + (int)(sx / zoom)] != 0x000000)bg[dx + sx] = blend25(bg[dx + sx], tint);
						}
					}
				}else{
					AlphaN = DRAW_FULL - uAlpha;
					Alpha = uAlpha;
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = (int)(dy / zoom) * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(pixels[sy + (int)(sx / zoom)] != 0x000000)bg[dx + sx] = blendN(bg[dx + sx], tint);
						}
					}
				}
			}else{										//加算------------------------------------
				if(uAlpha == DRAW_FULL){
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = (int)(dy / zoom) * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(pixels[sy + (int)(sx / zoom)] != 0x000000)bg[dx + sx] = Add100(bg[dx + sx], tint);
						}
					}
				}else if(uAlpha == DRAW_HALF){
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = (int)(dy / zoom) * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(pixels[sy + (int)(sx / zoom)] != 0x000000)bg[dx + sx] = Add50(bg[dx + sx], tint);
						}
					}
				}else{
					AlphaN = DRAW_FULL - uAlpha;
					Alpha = uAlpha;
					for(dy = ty; dy < iy; ++dy){
						dx = (y + dy) * scrnWidth + x;
						sy = (int)(dy / zoom) * uWidth;
						for(sx = tx; sx < ix; ++sx){
							if(pixels[sy + (int)(sx / zoom)] != 0x000000)bg[dx + sx] = AddN(bg[dx + sx], tint);
						}
					}
				}
			}
		}
    }

//- シェイプフレーム & シェイプ塗りつぶし-------------------------------------------
    
    final void fillRect(int x, int y, int uWidth, int uHeight, int color){
    	fillRectAlpha(x, y, uWidth, uHeight, color, DRAW_MODE_ALPHA, DRAW_FULL);
    }

    
    final void fillRect(int x, int y, int uWidth, int uHeight, int color, int alphaMode, int uAlpha){
    	fillRectAlpha(x, y, uWidth, uHeight, color, alphaMode, uAlpha);
    }

    /**
     * Fills a clipped rectangle in the current layer; there is no transparency test, so every
     * covered pixel is written, whatever the colour.
     */
    private final void fillRectAlpha(int x, int y, int uWidth, int uHeight, int color, int alphaMode, int uAlpha){
    	// Clipping follows the same rules as drawImageAlpha, with tx to ix and ty to iy as offsets
    	// from x and y.
    	if(x + uWidth < 0 || y + uHeight < 0 || x >= scrnWidth || y >= scrnHeight)return;
		if(uAlpha <= 0 || uAlpha > DRAW_FULL)return;
        int tx = 0, ty = 0, ix = uWidth, iy = uHeight, dx, dy, sx;
		if(x < 0)tx = x * -1;
		if(x + uWidth >= scrnWidth)ix = scrnWidth - x;
		if(y < 0)ty = y * -1;
		if(y + uHeight >= scrnHeight)iy = scrnHeight - y;
		// Masked for the shift-based blends, so even at full alpha the stored colour has the low
		// two bits of each channel cleared: 0xffffff is stored as 0xfcfcfc.
		color &= 0x00fcfcfc;
		int[] screen = scrnBuff[bgNo];
		// Only DRAW_MODE_ALPHA blends; every other alphaMode, DRAW_MODE_NORMAL included, takes the
		// additive branch below.
		if(alphaMode == DRAW_MODE_ALPHA){				//アルファ設定--------------------------
			if(uAlpha == DRAW_FULL){
            	for(dy = ty; dy < iy; ++dy){
            		dx = (y + dy) * scrnWidth + x;
            		for(sx = tx; sx < ix; ++sx){
            			screen[dx + sx] = color;
            		}
            	}
            }else if(uAlpha == DRAW_HALF){
            	for(dy = ty; dy < iy; ++dy){
            		dx = (y + dy) * scrnWidth + x;
            		for(sx = tx; sx < ix; ++sx){
            			screen[dx + sx] = blend50(screen[dx + sx], color);
            		}
            	}
            }else if(uAlpha == DRAW_75){
            	for(dy = ty; dy < iy; ++dy){
            		dx = (y + dy) * scrnWidth + x;
            		for(sx = tx; sx < ix; ++sx){
            			screen[dx + sx] = blend75(screen[dx + sx], color);
            		}
            	}
            }else if(uAlpha == DRAW_25){
            	for(dy = ty; dy < iy; ++dy){
            		dx = (y + dy) * scrnWidth + x;
            		for(sx = tx; sx < ix; ++sx){
            			screen[dx + sx] = blend25(screen[dx + sx], color);
            		}
            	}
            }else{
            	AlphaN = DRAW_FULL - uAlpha;
            	Alpha = uAlpha;
            	for(dy = ty; dy < iy; ++dy){
            		dx = (y + dy) * scrnWidth + x;
            		for(sx = tx; sx < ix; ++sx){
            			screen[dx + sx] = blendN(screen[dx + sx], color);
            		}
            	}
            }
        }else{										//加算------------------------------------
        	if(uAlpha == DRAW_FULL){
        		for(dy = ty; dy < iy; ++dy){
            		dx = (y + dy) * scrnWidth + x;
            		for(sx = tx; sx < ix; ++sx){
            			screen[dx + sx] = Add100(screen[dx + sx], color);
            		}
            	}
            }else if(uAlpha == DRAW_HALF){
            	for(dy = ty; dy < iy; ++dy){
            		dx = (y + dy) * scrnWidth + x;
            		for(sx = tx; sx < ix; ++sx){
            			screen[dx + sx] = Add50(screen[dx + sx], color);
            		}
            	}
            }else{
            	AlphaN = DRAW_FULL - uAlpha;
            	Alpha = uAlpha;
            	for(dy = ty; dy < iy; ++dy){
            		dx = (y + dy) * scrnWidth + x;
            		for(sx = tx; sx < ix; ++sx){
            			screen[dx + sx] = AddN(screen[dx + sx], color);
            		}
            	}
            }
        }
    }
    
    final void drawRect(int x, int y, int uWidth, int uHeight, int color){
    	drawRectAlpha(x, y, uWidth, uHeight, color, DRAW_MODE_ALPHA, DRAW_FULL);
    }
    
    final void drawRect(int x, int y, int uWidth, int uHeight, int color, int alphaMode, int uAlpha){
    	drawRectAlpha(x, y, uWidth, uHeight, color, alphaMode, uAlpha);
    }
    
    /**
     * Draws a one-pixel outline of the clipped rectangle: the first and last visible rows in full
     * and, on the rows between, only the first and last visible columns.
     */
    private final void drawRectAlpha(int x, int y, int uWidth, int uHeight, int color, int alphaMode, int uAlpha){
    	if(x + uWidth < 0 || y + uHeight < 0 || x >= scrnWidth || y >= scrnHeight)return;
		if(uAlpha <= 0 || uAlpha > DRAW_FULL)return;
        int tx = 0, ty = 0, ix = uWidth, iy = uHeight, dx, dy, sx;
		if(x < 0)tx = x * -1;
		if(x + uWidth >= scrnWidth)ix = scrnWidth - x;
		if(y < 0)ty = y * -1;
		if(y + uHeight >= scrnHeight)iy = scrnHeight - y;
		// Same mask as fillRectAlpha, with the same effect on the stored colour.
		color &= 0x00fcfcfc;
		int[] screen = scrnBuff[bgNo];
		// As in fillRectAlpha, only DRAW_MODE_ALPHA blends and every other value adds.
		if(alphaMode == DRAW_MODE_ALPHA){				//アルファ設定--------------------------
			if(uAlpha == DRAW_FULL){
            	for(dy = ty; dy < iy; ++dy){
            		dx = (y + dy) * scrnWidth + x;
            		// Edges are taken after clipping, so a rectangle starting at y = -3 gets a
            		// full line on screen row 0, and one running past the right side gets its
            		// right edge at screen column 339.
            		if(dy == ty || dy == iy - 1){
            			for(sx = tx; sx < ix; ++sx){
            				screen[dx + sx] = color;
            			}
            		}else{
            			screen[dx + tx] = color;
            			screen[dx + ix - 1] = color;
            		}
            	}
            }else if(uAlpha == DRAW_HALF){
            	for(dy = ty; dy < iy; ++dy){
            		dx = (y + dy) * scrnWidth + x;
            		if(dy == ty || dy == iy - 1){
            			for(sx = tx; sx < ix; ++sx){
            				screen[dx + sx] = blend50(screen[dx + sx], color);
            			}
            		}else{
            			screen[dx + tx] = blend50(screen[dx + tx], color);
            			screen[dx + ix - 1] = blend50(screen[dx + ix - 1], color);
            		}
            	}
            }else if(uAlpha == DRAW_75){
            	for(dy = ty; dy < iy; ++dy){
            		dx = (y + dy) * scrnWidth + x;
            		if(dy == ty || dy == iy - 1){
            			for(sx = tx; sx < ix; ++sx){
            				screen[dx + sx] = blend75(screen[dx + sx], color);
            			}
            		}else{
            			screen[dx + tx] = blend75(screen[dx + tx], color);
            			screen[dx + ix - 1] = blend75(screen[dx + ix - 1], color);
            		}
            	}
            }else if(uAlpha == DRAW_25){
            	for(dy = ty; dy < iy; ++dy){
            		dx = (y + dy) * scrnWidth + x;
            		if(dy == ty || dy == iy - 1){
            			for(sx = tx; sx < ix; ++sx){
            				screen[dx + sx] = blend25(screen[dx + sx], color);
            			}
            		}else{
            			screen[dx + tx] = blend25(screen[dx + tx], color);
            			screen[dx + ix - 1] = blend25(screen[dx + ix - 1], color);
            		}
            	}
            }else{
            	AlphaN = DRAW_FULL - uAlpha;
            	Alpha = uAlpha;
            	for(dy = ty; dy < iy; ++dy){
            		dx = (y + dy) * scrnWidth + x;
            		if(dy == ty || dy == iy - 1){
            			for(sx = tx; sx < ix; ++sx){
            				screen[dx + sx] = blendN(screen[dx + sx], color);
            			}
            		}else{
            			screen[dx + tx] = blendN(screen[dx + tx], color);
            			screen[dx + ix - 1] = blendN(screen[dx + ix - 1], color);
            		}
            	}
            }
        }else{										//加算------------------------------------
        	if(uAlpha == DRAW_FULL){
        		for(dy = ty; dy < iy; ++dy){
	        		dx = (y + dy) * scrnWidth + x;
	        		if(dy == ty || dy == iy - 1){
	        			for(sx = tx; sx < ix; ++sx){
	        				screen[dx + sx] = Add100(screen[dx + sx], color);
	        			}
	        		}else{
	        			screen[dx + tx] = Add100(screen[dx + tx], color);
	        			screen[dx + ix - 1] = Add100(screen[dx + ix - 1], color);
	        		}
        		}
            }else if(uAlpha == DRAW_HALF){
            	for(dy = ty; dy < iy; ++dy){
            		dx = (y + dy) * scrnWidth + x;
            		if(dy == ty || dy == iy - 1){
            			for(sx = tx; sx < ix; ++sx){
            				screen[dx + sx] = Add50(screen[dx + sx], color);
            			}
            		}else{
            			screen[dx + tx] = Add50(screen[dx + tx], color);
            			screen[dx + ix - 1] = Add50(screen[dx + ix - 1], color);
            		}
            	}
            }else{
            	AlphaN = DRAW_FULL - uAlpha;
            	Alpha = uAlpha;
        		for(dy = ty; dy < iy; ++dy){
                	dx = (y + dy) * scrnWidth + x;
                	if(dy == ty || dy == iy - 1){
                		for(sx = tx; sx < ix; ++sx){
                			screen[dx + sx] = AddN(screen[dx + sx], color);
                		}
                	}else{
                		screen[dx + tx] = AddN(screen[dx + tx], color);
                		screen[dx + ix - 1] = AddN(screen[dx + ix - 1], color);
                	}
                }
            }
        }
    }
    
    
//Pic4Graphic------------------------------------------------------------------------------------

//Alpha Blending(ビットシフト用計算のための色ﾌﾞﾚﾝﾄﾞ)--------
	final static int blend50(int sc, int ac){
		// Averages two colours per channel: sc is masked before halving so no bit crosses into the
		// channel below, but ac is halved as given and should have bit 0 of each channel clear;
		// 0x102030 and 0x304050 give 0x203040.
		return ((sc & 0x00fefefe) >> 1) + (ac >> 1);
	}
		
	final static int blend75(int sc, int ac){
		// Returns a quarter of sc plus three quarters of ac, so ac is the new colour at 75%; sc 0
		// and ac 0x404040 give 0x303030, and ac needs bits 0 and 1 of each channel clear.
		return ((sc & 0x00fcfcfc) >> 2) + ac - (ac >> 2);
	}

	final static int blend25(int sc, int ac){
		// Three quarters of sc plus a quarter of ac: sc 0x404040 and ac 0 give 0x303030.
		return sc - ((sc & 0x00fcfcfc) >> 2) + (ac >> 2);
	}
	
	//AlphaN : Alpha の16段階ブレンド(R,Bをまとめて計算)
	final int blendN(int ca, int cb){
		// Red and blue are multiplied in one int: each product is at most 0xff × 16 = 0xff0, which
		// fits in the 12 bits each has, and the mask keeps bits 4 to 11 of each before >> 4; Alpha
		// 10, AlphaN 6, ca 0 and cb 0x0000ff give 0x9f6, masked to 0x9f0, so 0x00009f.
		return ((((ca & 0x00ff00ff) * AlphaN + (cb & 0x00ff00ff) * Alpha) & 0x0ff00ff0)
		| (((ca & 0x0000ff00) * AlphaN + (cb & 0x0000ff00) * Alpha) & 0x000ff000)) >> 4;
	}
	
//Add(加算)---------------
	final static int Add100(int c1, int c2){
		// Adds channel by channel and clips each channel at 0xff: 0xc00000 plus 0x800000 gives
		// 0xff0000 rather than a carry into the top byte.
		int r = (c1 & 0x00ff0000) + (c2 & 0x00ff0000);
		if(r > 0x00ff0000)r = 0x00ff0000;
		int g = (c1 & 0x0000ff00) + (c2 & 0x0000ff00);
		if(g > 0x0000ff00)g = 0x0000ff00;
		int b = (c1 & 0x000000ff) + (c2 & 0x000000ff);
		if(b > 0x000000ff)b = 0x000000ff;
		return r | g | b;
	}
	
	final static int Add50(int c1, int c2){
		// Adds half of c2; the mask after each shift drops the bit that would move into the
		// channel below, so c2 = 0x010000 adds nothing to red or green.
		int r = (c1 & 0x00ff0000) + ((c2 & 0x00ff0000) >> 1 & 0x00ff0000);
		if(r > 0x00ff0000)r = 0x00ff0000;
		int g = (c1 & 0x0000ff00) + ((c2 & 0x0000ff00) >> 1 & 0x0000ff00);
		if(g > 0x0000ff00)g = 0x0000ff00;
		int b = (c1 & 0x000000ff) + ((c2 & 0x000000ff) >> 1);
		if(b > 0x000000ff)b = 0x000000ff;
		return r | g | b;
	}
	
	 final int AddN(int c1, int c2){
		// Adds c2 scaled by Alpha / 16 per channel, clipped at 0xff, so Alpha must be set first;
		// red's product is at most 0xff0000 × 16 = 0x0ff00000 and stays positive. With Alpha 4, c1
		// 0 and c2 0x0000ff the result is 0x00003f.
		int r = (c1 & 0x00ff0000) + ((c2 & 0x00ff0000) * Alpha >> 4 & 0x00ff0000);
		if(r > 0x00ff0000)r = 0x00ff0000;
		int g = (c1 & 0x0000ff00) + ((c2 & 0x0000ff00) * Alpha >> 4 & 0x0000ff00);
		if(g > 0x0000ff00)g = 0x0000ff00;
		int b = (c1 & 0x000000ff) + ((c2 & 0x000000ff) * Alpha >> 4);
		if(b > 0x000000ff)b = 0x000000ff;
		return r | g | b;
	}	

//*************************************************DetailedTools**************************************************	


	final void drawPixels(int[] uPx, int[] uPy, int[] Color, int uNum){
		// Writes each colour into the current layer as given, with no blending or mask.
		for(int i = uNum - 1; i >= 0; --i){
			// There is no bounds check: every point must be on screen, and uNum must not exceed
			// the array lengths.
			scrnBuff[bgNo][uPy[i] * scrnWidth + uPx[i]] = Color[i];
		}
	}

	/**
	 * Works on row scrY of the current layer; a negative scrX counts from the right edge, so scrX
	 * = -10 gives offsetX 330, and scrX with magnitude 340 or more, or scrX 0, leaves the row
	 * unchanged.
	 */
	final void rasterScroll(int scrY, int scrX){
		int offsetX;
		if(scrX < 0){
			offsetX = scrnWidth + scrX;
		}else{
			offsetX = scrX;
		}
		if(offsetX >= 0 && offsetX < scrnWidth){
			int tmpX;
			int[] screen = scrnBuff[bgNo];
			int scrY2 = scrY * scrnWidth;
			// The first offsetX pixels of the row are saved in lineBuff, and the final loop writes
			// them to the row's last offsetX positions.
			for(tmpX = offsetX - 1; tmpX >= 0; --tmpX){		//Shift Scroll
				lineBuff[tmpX] = screen[scrY2 + tmpX];
			}
			for(tmpX = scrnWidth - offsetX - 1; tmpX >= 0; --tmpX){
				screen[scrY2 + tmpX] = screen[scrY2 + offsetX + tmpX];
			}
			for(tmpX = offsetX - 1; tmpX >= 0; --tmpX){
				screen[scrY2 + scrnWidth - offsetX + tmpX] = lineBuff[tmpX];
			}
		}
	}

	/**
	 * Each character's code is passed to getPixel as the pixel array number, and glyph i is placed
	 * top-left at uX + i × width, all glyphs sharing pic's size.
	 */
	final void drawString(Picture pic, int uX, int uY, String uStr){
		int wd = pic.getWidth(), hi = pic.getHeight();
		for(int i = uStr.length() - 1; i >= 0; --i){
			// A tint of 0 means the glyphs keep their own colours.
			drawImageAlpha(pic.getPixel(uStr.charAt(i)), uX + i * wd, uY, wd, hi, DRAW_MODE_ALPHA, DRAW_FULL, 0);
		}
	}

	final void drawString(Picture pic, int uX, int uY, String uStr, int alphaMode, int uAlpha){
		int wd = pic.getWidth(), hi = pic.getHeight();
		for(int i = uStr.length() - 1; i >= 0; --i){
			drawImageAlpha(pic.getPixel(uStr.charAt(i)), uX + i * wd, uY, wd, hi, alphaMode, uAlpha, 0);
		}
	}

	final void drawString(Picture pic, int uX, int uY, String uStr, int alphaMode, int uAlpha, int tint){
		int wd = pic.getWidth(), hi = pic.getHeight();
		for(int i = uStr.length() - 1; i >= 0; --i){
			drawImageAlpha(pic.getPixel(uStr.charAt(i)), uX + i * wd, uY, wd, hi, alphaMode, uAlpha, tint);
		}
	}

	final void drawScaledString(Picture pic, int uX, int uY, String uStr, double zoom, int alphaMode, int uAlpha){
		int width = pic.getWidth();
		double ix = ((int)(uStr.length() * width * zoom));
		for(int i = uStr.length() - 1; i >= 0; --i){
			// ix is the whole scaled string width. Glyph i is centred at uX - ix / 2 + (i + 0.5) *
			// width * zoom. Example: 3 chars, width 8, zoom 2 give ix 48, and glyph 0 is centred
			// at uX - 16. uY is the glyphs' centre, as drawScaledImage takes it.
			drawScaledImage(pic, uStr.charAt(i), (int)(uX - ix / 2 + (i + 0.5) * width * zoom), uY, zoom, alphaMode, uAlpha);
		}
	}

	/**
	 * Centres the string box on uX, uY: 5 glyphs of width 8 give fx 40, so glyph 0 starts at uX -
	 * 20, and the top edge is uY - hi / 2.
	 */
	final void drawStringCenter(Picture pic, int uX, int uY, String uStr, int alphaMode, int uAlpha){
		int wd = pic.getWidth(), hi = pic.getHeight();
		int fx = uStr.length() * wd;
		for(int i = uStr.length() - 1; i >= 0; --i){
			drawImageAlpha(pic.getPixel(uStr.charAt(i)), uX + i * wd - fx / 2, uY - hi / 2, wd, hi, alphaMode, uAlpha, 0);
		}
	}

	final void drawStringCenter(Picture pic, int uX, int uY, String uStr, int alphaMode, int uAlpha, int tint){
		int wd = pic.getWidth(), hi = pic.getHeight();
		int fx = uStr.length() * wd;
		for(int i = uStr.length() - 1; i >= 0; --i){
			drawImageAlpha(pic.getPixel(uStr.charAt(i)), uX - fx / 2 + i * wd, uY - hi / 2, wd, hi, alphaMode, uAlpha, tint);
		}
	}
	
	
	// ライン描画
	
	final void drawLineX(int x1, int x2, int y, int color, int uAlpha){
		// Rows outside the screen and reversed ends draw nothing; x1 below 0 starts at column 0.
		if(y < 0 || y >= scrnHeight)return;
		if(x1 > x2)return;
		if(x1 < 0)x1 = 0;
		// x2 is exclusive and is clamped to the screen width, so x1 == x2 draws nothing. Colour is
		// masked with 0xfcfcfc for the blends.
		if(x2 >= scrnWidth)x2 = scrnWidth;
		color &= 0x00fcfcfc;
		int[] screen = scrnBuff[bgNo];
		// There is no alphaMode, so lines always blend: values 16, 8, 12 and 4 use the fast paths,
		// and any other value, 0 included, goes through blendN, where 0 leaves colours as they
		// were.
		if(uAlpha == DRAW_FULL){
			for(int r = x1; r < x2; r++)screen[y * scrnWidth + r] = color;
		}else if(uAlpha == DRAW_HALF){
			for(int r = x1; r < x2; r++)screen[y * scrnWidth + r] = blend50(screen[y * scrnWidth + r], color);
		}else if(uAlpha == DRAW_75){
			for(int r = x1; r < x2; r++)screen[y * scrnWidth + r] = blend75(screen[y * scrnWidth + r], color);
		}else if(uAlpha == DRAW_25){
			for(int r = x1; r < x2; r++)screen[y * scrnWidth + r] = blend25(screen[y * scrnWidth + r], color);
		}else{
			AlphaN = DRAW_FULL - uAlpha;
			Alpha = uAlpha;
			for(int r = x1; r < x2; r++)screen[y * scrnWidth + r] = blendN(screen[y * scrnWidth + r], color);
		}
	}
	
	/**
	 * Vertical counterpart of drawLineX: y2 is exclusive and clamped to scrnHeight, and an x off
	 * screen or y1 > y2 draws nothing.
	 */
	final void drawLineY(int x, int y1, int y2, int color, int uAlpha){
		if(x < 0 || x >= scrnWidth)return;
		if(y1 > y2)return;
		if(y1 < 0)y1 = 0;
		if(y2 >= scrnHeight)y2 = scrnHeight;
		color &= 0x00fcfcfc;
		int screen[] = scrnBuff[bgNo];
		if(uAlpha == DRAW_FULL){
			for(int r = y1; r < y2; r++) screen[r * scrnWidth + x] = color;
		}else if(uAlpha == DRAW_HALF){
			for(int r = y1; r < y2; r++) screen[r * scrnWidth + x] = blend50(screen[r * scrnWidth + x], color);
		}else if(uAlpha == DRAW_75){
			for(int r = y1; r < y2; r++) screen[r * scrnWidth + x] = blend75(screen[r * scrnWidth + x], color);
		}else if(uAlpha == DRAW_25){
			for(int r = y1; r < y2; r++) screen[r * scrnWidth + x] = blend25(screen[r * scrnWidth + x], color);
		}else{
			AlphaN = DRAW_FULL - uAlpha;
			Alpha = uAlpha;
			for(int r = y1; r < y2; r++) screen[r * scrnWidth + x] = blendN(screen[r * scrnWidth + x], color);
		}
	}
	
	final void drawLine16(int x1, int y1, int x2, int y2, int color, int alphaMode){
		//両端点が画面外の同じ側にあれば描画しない
		int code1 = 0, code2 = 0;
		// Bits 1, 2, 4 and 8 mark an end left of, right of, above and below the screen; a bit
		// shared by both codes means both ends lie past the same edge.
		if(x1 < 0)code1 |= 1;
		if(x1 >= scrnWidth)code1 |= 2;
		if(y1 < 0)code1 |= 4;
		if(y1 >= scrnHeight)code1 |= 8;
		if(x2 < 0)code2 |= 1;
		if(x2 >= scrnWidth)code2 |= 2;
		if(y2 < 0)code2 |= 4;
		if(y2 >= scrnHeight)code2 |= 8;
		if((code1 & code2) != 0)return;
		// Converts to 16.16 fixed point for drawLine; coordinates must lie within ±32767 to keep
		// their value through the shift.
		x1 = x1 << 16;
		y1 = y1 << 16;
		x2 = x2 << 16;
		y2 = y2 << 16;
		drawLine(x1, y1, x2, y2, color, alphaMode);
	}

	/**
	 * Draws an antialiased line by stepping one pixel along the longer axis and splitting each
	 * step between two neighbouring pixels by the fractional position on the shorter axis.
	 */
	private final void drawLine(int x1, int y1, int x2, int y2, int color, int alphaMode){
		int r, m, s, un;
		// r and s are the pixel distances in x and y; the loop runs that many steps, so the second
		// end's pixel is not drawn: a line from (0, 0) to (4, 1) plots x = 0 to 3.
		r = Math.abs((x2 >> 16) - (x1 >> 16));
		s = Math.abs((y2 >> 16) - (y1 >> 16));
		int[] screen = scrnBuff[bgNo];
		// Steep case: x advances by un, a 16.16 fraction of a pixel, per row, and r is reused as
		// the row step of +1 or -1.
		if(r < s){
			if(s == 0)s++;
			un = (x2 - x1) / s;
			// y2 - y1 >> 31 is 0 for a difference of zero or more and -1 for a negative one.
			if(y2 - y1 >> 31 == 0)r = 1;
			else r = -1;				//上へ移動
			for(m = y1 >> 16, s--; s >= 0; s--, x1 += un, m += r){
				// Steps whose pixel pair would leave the buffer are skipped, which includes any
				// step in the last row or the last column.
				if(m < 0 || m >= scrnHeight - 1 || (x1 >> 16) < 0 || (x1 >> 16) >= scrnWidth - 1)continue;
				// The fraction f from bits 8 to 15 of x is the weight kept of the old left pixel,
				// and 255 - f that of the right one: at f = 0x40 the left pixel takes about three
				// quarters of the colour and the right about a quarter.
				screen[m * scrnWidth + (x1 >> 16)] = calcPixelColor(screen[m * scrnWidth + (x1 >> 16)], color, (x1 >> 8) & 0xff, alphaMode);
				screen[m * scrnWidth + (x1 >> 16) + 1] = calcPixelColor(screen[m * scrnWidth + (x1 >> 16) + 1], color, 0xff - ((x1 >> 8) & 0xff), alphaMode);
			}
		}else{
			// Shallow case, which also covers a single point, where r becomes 1: y advances by un
			// per column, and the pair is this row and the one below.
			if(r == 0)r++;
			un = (y2 - y1) / r;
			if(x2 - x1 >> 31 == 0)s = 1;
			else s = -1;				//左へ移動
			for(m = x1 >> 16, r--; r >= 0; m += s, y1 += un, r--){
				if((y1 >> 16) < 0 || (y1 >> 16) >= scrnHeight - 1 || m < 0 || m >= scrnWidth - 1)continue;
				screen[(y1 >> 16) * scrnWidth + m] = calcPixelColor(screen[(y1 >> 16) * scrnWidth + m], color, (y1 >> 8) & 0xff, alphaMode);
				screen[(y1 >> 16) * scrnWidth + m + scrnWidth] = calcPixelColor(screen[(y1 >> 16) * scrnWidth + m + scrnWidth],
				color, 0xff - ((y1 >> 8) & 0xff), alphaMode);
			}
		}
	}
	
	/**
	 * amp is the share of the existing pixel kept, out of 256, and 255 - amp the share of color;
	 * DRAW_MODE_ADD instead adds the full colour with clipping and ignores amp.
	 */
	private final int calcPixelColor(int pixel, int color, int amp, int alphaMode){
		int ampN = 0xff - amp;
		int pix;
		if(alphaMode == DRAW_MODE_ADD){
			int r = (pixel & 0x00ff0000) + (color & 0x00ff0000);
			if(r > 0x00ff0000)r = 0x00ff0000;
			int g = (pixel & 0x0000ff00) + (color & 0x0000ff00);
			if(g > 0x0000ff00)g = 0x0000ff00;
			int b = (pixel & 0x000000ff) + (color & 0x000000ff);
			if(b > 0x000000ff)b = 0x000000ff;
			pix = r | g | b;
		}else{
			// All three channels are weighted in one int, each kept to its own byte range before
			// the final >> 8; pixel 0, color 0x0000ff and amp 0 give 0xfe01 >> 8 = 0xfe, so full
			// coverage reaches 254 rather than 255.
			pix = ((pixel & 0x00ff0000) * amp + (color & 0x00ff0000) * ampN & 0xff000000
			| (pixel & 0x0000ff00) * amp + (color & 0x0000ff00) * ampN & 0x00ff0000
			| (pixel & 0x000000ff) * amp + (color & 0x000000ff) * ampN) >> 8;
		}
		return pix;
	}
}
