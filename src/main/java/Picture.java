import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Pictures cut from one image file, left to right, then top to bottom. Pixels are ints in
 * 0x00RRGGBB masked with 0xfcfcfc for Render's blends, and 0 is transparent.
 */
final class Picture{
	private final int width;
	private final int height;
	/**
	 * Side of the square that holds every turned frame: the picture's diagonal, rounded up.
	 */
	private final int rotSize;
	private final int[][] pixel;
	/**
	 * 72 frames of 5 degrees for each picture, made on first use.
	 */
	private final int[][][] rotPixel;

	Picture(String fileName, int width, int height) throws IOException{
		BufferedImage img = ImageIO.read(new File(fileName));
		this.width = width;
		this.height = height;
		int cols = img.getWidth() / width;
		pixel = new int[cols * (img.getHeight() / height)][];
		for(int i = 0; i < pixel.length; ++i){
			pixel[i] = img.getRGB(i % cols * width, i / cols * height, width, height, null, 0, width);
			for(int j = pixel[i].length - 1; j >= 0; --j){
				// Under half alpha is transparent. Opaque pure black becomes 0 too.
				if(pixel[i][j] >>> 24 < 0x80)pixel[i][j] = 0;
				else pixel[i][j] &= 0x00fcfcfc;
			}
		}
		rotSize = (int)Math.ceil(Math.sqrt(width * width + height * height));
		rotPixel = new int[pixel.length][72][];
	}

	final int[] getPixel(int pno){
		return pixel[pno];
	}

	final int getWidth(){
		return width;
	}

	final int getHeight(){
		return height;
	}

	final int[] getRotPixel(int pno, int frame){
		if(rotPixel[pno][frame] == null){
			int[] rot = new int[rotSize * rotSize];
			double rad = Math.toRadians(frame * 5), cos = Math.cos(rad), sin = Math.sin(rad);
			for(int y = 0; y < rotSize; ++y){
				for(int x = 0; x < rotSize; ++x){
					// Each pixel's centre is turned back anticlockwise (y grows downward) onto the
					// picture, and the source pixel under it is taken.
					double ox = x + 0.5 - rotSize / 2.0, oy = y + 0.5 - rotSize / 2.0;
					int sx = (int)Math.floor(ox * cos + oy * sin + width / 2.0);
					int sy = (int)Math.floor(oy * cos - ox * sin + height / 2.0);
					if(sx >= 0 && sx < width && sy >= 0 && sy < height)rot[y * rotSize + x] = pixel[pno][sy * width + sx];
				}
			}
			rotPixel[pno][frame] = rot;
		}
		return rotPixel[pno][frame];
	}

	final int getRotWidth(){
		return rotSize;
	}

	final int getRotHeight(){
		return rotSize;
	}
}
