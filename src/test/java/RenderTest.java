/*
 * Checks Render's drawing by reading back pixels from a 680x728 RGB BufferedImage whose Graphics
 * Render draws into. Test pictures are ARGB arrays written as PNG files in a temporary folder and
 * loaded through Picture, so its cutting order, alpha threshold and 0xfcfcfc mask apply to every
 * one of them. Most checks first push the frame with updateScreen through shown, then read more
 * pixels of that same frame with px. The expected colours pin down edge clipping, blend and add
 * arithmetic, tinting, layers and the three output modes.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Draws through Render and Picture into a BufferedImage's Graphics and reads what updateScreen
 * shows there.
 */
public class RenderTest{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * screen replaces this together with r, so px always reads the image that the current Render
	 * draws into.
	 */
	private BufferedImage img;
	private Render r;

	@Before
	public void setUp(){
		r = screen(Render.MODE_NML);
	}

	private Render screen(int mode){
		// The image is twice a 340x364 screen, as the doubled modes need; the checks at x 339 and
		// 340 expect MODE_NML to fill only the top-left 340x364.
		img = new BufferedImage(680, 728, BufferedImage.TYPE_INT_RGB);
		Render render = new Render(img.getGraphics(), mode);
		// The first frame after construction shows nothing.
		render.updateScreen();
		return render;
	}

	private int px(int x, int y){
		// getRGB on a TYPE_INT_RGB image sets the alpha byte, so it is masked off to compare with
		// plain 0xRRGGBB values.
		return img.getRGB(x, y) & 0xffffff;
	}

	private int shown(int x, int y){
		// Pushes the current frame first; any px calls after it read that same frame.
		r.updateScreen();
		return px(x, y);
	}

	/**
	 * A sheet of sheetW x sheetH ARGB pixels written as PNG and cut into w x h pictures.
	 */
	private Picture sheet(int sheetW, int sheetH, int w, int h, int... argb) throws IOException{
		BufferedImage src = new BufferedImage(sheetW, sheetH, BufferedImage.TYPE_INT_ARGB);
		src.setRGB(0, 0, sheetW, sheetH, argb, 0, sheetW);
		// Each call makes a new file under the rule's folder, and JUnit deletes that folder after
		// the test.
		File f = dir.newFile();
		ImageIO.write(src, "png", f);
		return new Picture(f.getPath(), w, h);
	}

	private Picture solid(int w, int h, int argb) throws IOException{
		int[] p = new int[w * h];
		java.util.Arrays.fill(p, argb);
		return sheet(w, h, w, h, p);
	}

	/**
	 * 4x4: left half red, right half green.
	 */
	private Picture halves() throws IOException{
		int[] p = new int[16];
		// i % 4 is the column, so in every row columns 0 and 1 are red and columns 2 and 3 are
		// green.
		for(int i = 0; i < 16; ++i)p[i] = i % 4 < 2 ? 0xffff0000 : 0xff00ff00;
		return sheet(4, 4, 4, 4, p);
	}

	@Test
	public void screenOutputInEachMode(){
		r.clear(0x102030);
		// paint(null), repaint() and update(null) are each expected to output the frame as
		// updateScreen does, so px reads the result without shown.
		r.paint(null);
		assertEquals(0x102030, px(339, 363));
		assertEquals(0, px(340, 363));
		// In MODE_DBL the point at (1,1) is expected as a 2x2 block covering output (2,2) to
		// (3,3).
		r = screen(Render.MODE_DBL);
		r.drawPixels(new int[]{1}, new int[]{1}, new int[]{0x405060}, 1);
		r.repaint();
		assertEquals(0x405060, px(2, 2));
		assertEquals(0x405060, px(3, 3));
		assertEquals(0, px(1, 1));
		// In MODE_SCN the expected values leave the last output row, 727, black while row 726
		// carries the colour.
		r = screen(Render.MODE_SCN);
		r.clear(0x708090);
		r.update(null);
		assertEquals(0x708090, px(679, 726));
		assertEquals(0, px(679, 727));
	}

	@Test
	public void layers(){
		// Drawing goes into background layer 1 until setBgNo() sends it back to the screen.
		r.setBgNo(1);
		r.clear(0x808080);
		r.setBgNo();
		r.drawBg(1);
		assertEquals(0x808080, shown(5, 5));
		r.fadeOut();
		assertEquals(0x7e7e7e, shown(5, 5));
		// Half of layer 1's 0x80 over the faded 0x7e gives (0x80 + 0x7e) / 2 = 0x7f.
		r.drawBg(1, Render.DRAW_HALF);
		assertEquals(0x7f7f7f, shown(5, 5));
		r.init();
		assertEquals(0, shown(5, 5));
	}

	@Test
	public void pictures() throws IOException{
		Picture pic = solid(4, 4, 0xff4080c0);
		r.drawImage(pic, 0, 10, 20);
		// Centred at (100,100), the 4x4 picture covers 98 to 101 on both axes.
		r.drawImageCenter(pic, 0, 100, 100, Render.DRAW_MODE_NORMAL, Render.DRAW_FULL);
		assertEquals(0x4080c0, shown(10, 20));
		assertEquals(0x4080c0, px(13, 23));
		assertEquals(0, px(14, 20));
		assertEquals(0x4080c0, px(98, 98));
		assertEquals(0, px(97, 98));
		assertEquals(0x4080c0, px(101, 101));
		assertEquals(0, px(102, 101));
	}

	@Test
	public void turnedPictureTurnsClockwise() throws IOException{
		Picture pic = halves();
		// ceil(sqrt(4*4 + 4*4)) = ceil(5.66) = 6.
		assertEquals(6, pic.getRotWidth());
		r.drawRotImage(pic, 0, 100, 100, 0);
		r.drawRotImage(pic, 0, 200, 100, 90);
		// -270 degrees gives the same frame as 90, so green is again below the centre.
		r.drawRotImage(pic, 0, 300, 100, -270);
		r.drawRotImage(pic, 0, 100, 200, -90);
		// 0 degrees: green right of the centre; 90 clockwise: below it; -90: above it.
		assertEquals(0x00fc00, shown(101, 100));
		assertEquals(0xfc0000, px(98, 100));
		assertEquals(0x00fc00, px(200, 101));
		assertEquals(0xfc0000, px(200, 98));
		assertEquals(0x00fc00, px(300, 101));
		assertEquals(0x00fc00, px(100, 198));
		assertEquals(0xfc0000, px(100, 201));
	}

	@Test
	public void scaledPictures() throws IOException{
		// Doubled, the 4x4 picture becomes 8x8 centred at (100,100) and spans 96 to 103; blue 0xff
		// reads back as 0xfc after Picture's mask.
		r.drawScaledImage(solid(4, 4, 0xff0000ff), 0, 100, 100, 2.0);
		assertEquals(0xfc, shown(96, 96));
		assertEquals(0xfc, px(103, 103));
		assertEquals(0, px(95, 100));
		assertEquals(0, px(104, 100));
		// The 6x6 turned frame doubles to 12x12 around (200,100), and green, turned 90 degrees
		// clockwise, lies below the centre.
		r.drawRotScaledImage(halves(), 0, 200, 100, 90, 2.0);
		assertEquals(0x00fc00, shown(200, 103));
		assertEquals(0xfc0000, px(200, 96));
	}

	@Test
	public void text() throws IOException{
		// 2x2 glyphs, 16 to a row: 'A' (65) red, 'B' (66) blue, the rest transparent.
		int[] p = new int[32 * 10];
		for(int i = 0; i < 4; ++i){
			p[(8 + i / 2) * 32 + 2 + i % 2] = 0xffff0000;
			p[(8 + i / 2) * 32 + 4 + i % 2] = 0xff0000ff;
		}
		// Cutting 32x10 into 2x2 gives 16 columns, so picture 65 sits at row 4, column 1, which is
		// sheet x 2 to 3 and y 8 to 9. The asserts expect the character code to serve as the
		// picture number.
		Picture font = sheet(32, 10, 2, 2, p);
		r.drawString(font, 10, 10, "AB");
		// "AB" is 4x2 here, so centred at (100,100) it spans x 98 to 101 and y 99 to 100.
		r.drawStringCenter(font, 100, 100, "AB", Render.DRAW_MODE_ALPHA, Render.DRAW_FULL);
		// Doubled to 8x4 and centred at (200,100), it spans x 196 to 203 and y 98 to 101; the
		// asserts check just outside each edge.
		r.drawScaledString(font, 200, 100, "AB", 2.0, Render.DRAW_MODE_ALPHA, Render.DRAW_FULL);
		assertEquals(0xfc0000, shown(10, 10));
		assertEquals(0x0000fc, px(12, 11));
		assertEquals(0, px(14, 10));
		assertEquals(0xfc0000, px(98, 99));
		assertEquals(0x0000fc, px(101, 100));
		assertEquals(0xfc0000, px(196, 98));
		assertEquals(0x0000fc, px(203, 101));
		assertEquals(0, px(195, 99));
		assertEquals(0, px(204, 99));
		assertEquals(0, px(199, 97));
	}

	@Test
	public void rectangles(){
		// Covers x 10 to 13 and y 10 to 12. The later half blend of 0xfcfcfc over 0x40 gives (64 +
		// 252) / 2 = 158, which is 0x9e.
		r.fillRect(10, 10, 4, 3, 0x404040);
		r.drawRect(20, 20, 4, 4, 0x404040);
		// Added over the first outline, the border rises to 0x808080 while the inside at (21,21)
		// stays empty.
		r.drawRect(20, 20, 4, 4, 0x404040, Render.DRAW_MODE_ADD, Render.DRAW_FULL);
		r.fillRect(10, 10, 4, 3, 0xfcfcfc, Render.DRAW_MODE_ALPHA, Render.DRAW_HALF);
		assertEquals(0x9e9e9e, shown(13, 12));
		assertEquals(0, px(14, 12));
		assertEquals(0, px(13, 13));
		assertEquals(0x808080, px(20, 20));
		assertEquals(0x808080, px(23, 22));
		assertEquals(0, px(21, 21));
	}

	@Test
	public void lines(){
		// End coordinates are exclusive, so these draw x 10 to 19 on row 5 and y 10 to 19 on
		// column 30.
		r.drawLineX(10, 20, 5, 0x102030, Render.DRAW_FULL);
		r.drawLineY(30, 10, 20, 0x405060, Render.DRAW_FULL);
		// (50,10) to (54,12): half a row down per column, shared between two rows.
		r.drawLine16(50, 10, 54, 12, 0x0000ff, Render.DRAW_MODE_ALPHA);
		assertEquals(0x102030, shown(10, 5));
		assertEquals(0x102030, px(19, 5));
		assertEquals(0, px(20, 5));
		assertEquals(0x405060, px(30, 19));
		assertEquals(0, px(30, 20));
		assertEquals(0xfe, px(50, 10));
		assertEquals(0, px(50, 11));
		assertEquals(0x7e, px(51, 10));
		assertEquals(0x7f, px(51, 11));
		// The end point itself is expected to stay undrawn.
		assertEquals(0, px(54, 12));
	}

	@Test
	public void linesBlendWhiteToGrey(){
		r.drawLineX(0, 10, 5, 0xffffff, Render.DRAW_HALF);
		r.drawLineX(0, 10, 6, 0xffffff, Render.DRAW_75);
		r.drawLineY(20, 0, 10, 0xffffff, Render.DRAW_HALF);
		r.drawLineY(21, 0, 10, 0xffffff, Render.DRAW_75);
		// The expected values treat white as 0xfc per channel: 252 halved is 126 (0x7e), and 12/16
		// of 252 is 189 (0xbd).
		assertEquals(0x7e7e7e, shown(3, 5));
		assertEquals(0xbdbdbd, px(3, 6));
		assertEquals(0x7e7e7e, px(20, 3));
		assertEquals(0xbdbdbd, px(21, 3));
	}

	@Test
	public void points(){
		// The count of 2 limits drawing to the first two points, so (7,7) stays empty, while
		// (339,363), the last screen pixel, is drawn.
		r.drawPixels(new int[]{1, 339, 7}, new int[]{2, 363, 7}, new int[]{0xa1, 0xb2, 0xc3}, 2);
		assertEquals(0xa1, shown(1, 2));
		assertEquals(0xb2, px(339, 363));
		assertEquals(0, px(7, 7));
	}

	@Test
	public void rasterScrollTurnsARow(){
		r.drawPixels(new int[]{0, 0}, new int[]{5, 6}, new int[]{0xff, 0xee}, 2);
		// A shift of 1 is expected to move row 5 left with wrap, so x 0 arrives at 339; -1 moves
		// row 6 right, so x 0 arrives at 1.
		r.rasterScroll(5, 1);
		r.rasterScroll(6, -1);
		assertEquals(0xff, shown(339, 5));
		assertEquals(0, px(0, 5));
		assertEquals(0xee, px(1, 6));
		assertEquals(0, px(0, 6));
	}

	@Test
	public void spriteSheetIsCutInOrder() throws IOException{
		// 2x2 sheet of 1x1 pictures; half alpha and over draw, under half is transparent.
		Picture pic = sheet(2, 2, 1, 1, 0xff102030, 0x80ffffff, 0x7f405060, 0xff000000);
		// The sheet is cut into pictures 0 to 3 left to right, then top to bottom; alpha 0x80
		// keeps white, masked to 0xfcfcfc, and opaque black turns into 0.
		assertArrayEquals(new int[]{0x102030}, pic.getPixel(0));
		assertArrayEquals(new int[]{0xfcfcfc}, pic.getPixel(1));
		assertArrayEquals(new int[]{0}, pic.getPixel(2));
		assertArrayEquals(new int[]{0}, pic.getPixel(3));
		r.drawImage(pic, 1, 3, 4);
		assertEquals(0xfcfcfc, shown(3, 4));
	}

	@Test(expected = IOException.class)
	public void unreadableSheetThrows() throws IOException{
		// ImageIO.read throws on a missing file, so the constructor fails before any cutting.
		new Picture(new File(dir.getRoot(), "none.png").getPath(), 1, 1);
	}

	@Test
	public void alphaOutsideOneToSixteenDrawsNothing() throws IOException{
		Picture pic = solid(2, 2, 0xffffffff);
		r.setBgNo(1);
		r.clear(0x404040);
		r.setBgNo();
		// 0 and 17 lie just outside 1 to 16. Layer 1 holds grey 0x404040, so any of these draws
		// would leave a non-zero pixel.
		for(int a : new int[]{0, 17}){
			r.drawImage(pic, 0, 0, 0, Render.DRAW_MODE_ALPHA, a);
			r.drawScaledImage(pic, 0, 10, 10, 2.0, Render.DRAW_MODE_ADD, a);
			r.fillRect(20, 20, 2, 2, 0xffffff, Render.DRAW_MODE_ALPHA, a);
			r.drawRect(30, 30, 2, 2, 0xffffff, Render.DRAW_MODE_ADD, a);
			r.drawBg(1, a);
		}
		assertEquals(0, shown(0, 0));
		assertEquals(0, px(10, 10));
		assertEquals(0, px(20, 20));
		assertEquals(0, px(30, 30));
		assertEquals(0, px(100, 100));
	}

	@Test
	public void picturesAreClippedAtEachEdge() throws IOException{
		Picture pic = solid(4, 4, 0xff808080);
		// At (-2,-3) only x 0 to 1 of row 0 stays on screen.
		r.drawImage(pic, 0, -2, -3);
		// The picture spans 338 to 341 and 361 to 364, so only 338 to 339 and 361 to 363 remain.
		r.drawImage(pic, 0, 338, 361);
		// 8x8 centred at (339,0) reaches at most x 335 and y 3 on screen.
		r.drawScaledImage(pic, 0, 339, 0, 2.0);
		// These two are fully off the left and right edges, so nothing lands on row 100.
		r.drawImage(pic, 0, -4, 100);
		r.drawImage(pic, 0, 340, 100);
		assertEquals(0x808080, shown(0, 0));
		assertEquals(0x808080, px(1, 0));
		assertEquals(0, px(2, 0));
		assertEquals(0, px(0, 1));
		assertEquals(0x808080, px(339, 363));
		assertEquals(0, px(337, 363));
		assertEquals(0, px(338, 360));
		assertEquals(0x808080, px(335, 3));
		assertEquals(0, px(335, 4));
		assertEquals(0, px(0, 100));
	}

	@Test
	public void zeroIsTransparentAndTintPaintsTheRest() throws IOException{
		// Picture turns opaque black into 0, so the first pixel is transparent and the second is
		// blue 0xfc.
		Picture pic = sheet(2, 1, 2, 1, 0xff000000, 0xff0000ff);
		r.clear(0x404040);
		r.drawImage(pic, 0, 10, 10);
		r.drawImage(pic, 0, 20, 20, Render.DRAW_MODE_NORMAL, Render.DRAW_FULL, 0xffffff);
		// The white tint, masked to 0xfcfcfc, halved over 0x40 gives (252 + 64) / 2 = 158, which
		// is 0x9e.
		r.drawImage(pic, 0, 30, 30, Render.DRAW_MODE_ALPHA, Render.DRAW_HALF, 0xffffff);
		// Added over 0x404040, blue 0xfc gives 0x13c, which saturates to 0xff, while red and green
		// stay 0x40.
		r.drawImage(pic, 0, 40, 40, Render.DRAW_MODE_ADD, Render.DRAW_FULL, 0x030303);
		assertEquals(0x404040, shown(10, 10));
		assertEquals(0xfc, px(11, 10));
		assertEquals(0x404040, px(20, 20));
		assertEquals(0xfcfcfc, px(21, 20));
		assertEquals(0x9e9e9e, px(31, 30));
		// A tint of only low bits is no tint.
		assertEquals(0x4040ff, px(41, 40));
	}

	@Test
	public void blendedAndAdditiveColours() throws IOException{
		// Each row is drawn twice, as a 1x1 picture at (0,0) and as a rectangle at (1,0), and both
		// must match. Worked: (0xfc + 0x80) / 2 = 0xbe; 0xc0 + 0x80 saturates to 0xff; 0x40 + 0x80
		// / 2 = 0x80; 0x10 + 0x80 / 4 = 0x30.
		int[][] cases = {
			// background, colour, mode, alpha, result
			{0x0000fc, 0x000080, Render.DRAW_MODE_ALPHA, Render.DRAW_HALF, 0x0000be},
			{0, 0xfcfcfc, Render.DRAW_MODE_ALPHA, Render.DRAW_75, 0xbdbdbd},
			{0xfcfcfc, 0x040404, Render.DRAW_MODE_ALPHA, Render.DRAW_25, 0xbebebe},
			{0xff00ff, 0x040004, Render.DRAW_MODE_ALPHA, Render.DRAW_31, 0xb000b0},
			{0xc00010, 0x800040, Render.DRAW_MODE_ADD, Render.DRAW_FULL, 0xff0050},
			{0x404040, 0x808080, Render.DRAW_MODE_ADD, Render.DRAW_HALF, 0x808080},
			{0x000010, 0x000080, Render.DRAW_MODE_ADD, Render.DRAW_25, 0x000030},
		};
		for(int[] c : cases){
			r.clear(c[0]);
			r.drawImage(solid(1, 1, 0xff000000 | c[1]), 0, 0, 0, c[2], c[3]);
			r.fillRect(1, 0, 1, 1, c[1], c[2], c[3]);
			// The hex message names the failing case.
			assertEquals(Integer.toHexString(c[4]), c[4], shown(0, 0));
			assertEquals(c[4], px(1, 0));
		}
	}

	@Test
	public void blendedBgSkipsZeroPixels(){
		r.clear(0x404040);
		// Layer 2 gets one pixel, and the asserts below expect the rest of it to hold 0.
		r.setBgNo(2);
		r.drawPixels(new int[]{5}, new int[]{5}, new int[]{0xc0c0c0}, 1);
		r.setBgNo();
		// At (5,5), (0x40 + 0xc0) / 2 = 0x80, while layer 2's 0 pixels leave 0x404040 showing.
		r.drawBg(2, Render.DRAW_HALF);
		assertEquals(0x808080, shown(5, 5));
		assertEquals(0x404040, px(6, 5));
		// A full-strength copy writes the 0 pixels too, as the 0 at (6,5) shows.
		r.drawBg(2);
		assertEquals(0, shown(6, 5));
	}
}
