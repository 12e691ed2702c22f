import java.awt.Canvas;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Start: java Main FILE WIDTH HEIGHT [MODE]. Opens a window of the mode's size and turns picture 0
 * of the sheet at the screen's centre, 5 degrees a frame.
 */
public final class Main{
	public static void main(String[] args) throws Exception{
		int mode = args.length > 3 ? Integer.parseInt(args[3]) : Render.MODE_NML;
		// MODE_DBL and MODE_SCN output twice the size.
		int scale = mode == Render.MODE_NML ? 1 : 2;
		Frame frame = new Frame("Render");
		Canvas canvas = new Canvas();
		canvas.setSize(Render.scrnWidth * scale, Render.scrnHeight * scale);
		frame.add(canvas);
		frame.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);
		Render render = new Render(canvas.getGraphics(), mode);
		Picture pic = new Picture(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		for(int angle = 0; ; angle = (angle + 5) % 360){
			render.clear(0);
			render.drawRotImage(pic, 0, Render.scrnWidth / 2, Render.scrnHeight / 2, angle);
			render.updateScreen();
			Thread.sleep(30);
		}
	}
}
