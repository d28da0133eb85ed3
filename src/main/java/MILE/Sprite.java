package MILE;

import javax.microedition.lcdui.Image;

/**
 * An image with its size, as GameCanvas.loadImage fills it and the draw code reads it.
 */
final class Sprite {
	Image image;
	int width;
	int height;
}
