/*
 * Draws an image on the wrapped Graphics with one of the transform codes 0, 90, 180, 270, 8192 or
 * 16384. An image that has an entry in ImageCache is drawn as its tile grid. That grid is first
 * rearranged to match the transform, then each tile is clipped to its share of the current clip
 * and drawn with the same code. Any other image goes straight to drawRegion, after the code is
 * turned into a Sprite transform constant.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileRenderer {
	public Graphics graphics;

	public TileRenderer(Graphics screenGraphics) {
		graphics = screenGraphics;
	}
	
	public final void drawTransformed(Image base, int x, int y, int anchor,  int transformation) {

    // Split images: rearrange the tile grid to match the transformation
    Image[][] tiles = ImageCache.getTiles(base);

	if(tiles != null)
	{
		
		// The width comes from the first row, so the grid needs at least one row and rows of equal
		// length.
		int h = tiles.length;
		int w = tiles[0].length;
		
		Image[][] tiles2 = new Image[h][w];
		
		// A quarter turn swaps rows and columns, so a non-square grid is reported on the console
		// and nothing is drawn.
		if ((transformation == 90 || transformation == 270) && (h != w)) {
			System.out.println("To manipulate split images: ROTATE_90, ROTATE_270, the height and width of the image matrix must be equal");
			return;
		}
		
		// Reverses the column order in every row, so a row [a, b, c] becomes [c, b, a].
		if (transformation == 8192) 		
		{
			
			for (int i = 0; i < h; i++) {				
				int n = 0;
				for (int j = (w - 1); j >= 0; j--)
					tiles2[i][n++] = tiles[i][j];
			}
		}

		if (transformation == 16384) 		
		{
			
			for (int i = 0; i < h; i++) {				
				for (int j = 0; j < w; j++) {
					tiles2[i][j] = tiles[h - 1 - i][j];
				}
			}
		}
		
		
		if (transformation == 0) 
			tiles2 = tiles;
				
			
		// The 2x2 grid [[a, b], [c, d]] becomes [[b, d], [a, c]]. This is a quarter turn
		// counter-clockwise, matching the TRANS_ROT270 that each tile is drawn with.
		if (transformation == 90) {
			
			for (int i = 0; i < h; i++) {				
				for (int j = 0; j < w; j++) 
					tiles2[i][j] = tiles[j][h - 1 - i];
			}	
		}
		
		// Reverses both orders, so [[a, b], [c, d]] becomes [[d, c], [b, a]].
		if (transformation == 180) {
			
			for (int i = 0; i < h; i++) {
				for (int j = 0; j < w; j++) {
					tiles2[i][j] = tiles[h - 1 - i][w - 1 - j];
				}
			}	
		}
		
		// [[a, b], [c, d]] becomes [[c, a], [d, b]], a clockwise quarter turn that matches
		// TRANS_ROT90 for each tile.
		if (transformation == 270) {
			for (int i = 0; i < h; i++) {
				for (int j = 0; j < w; j++) {
					tiles2[i][j] = tiles[w - 1 - j][i];
				}
			}			
		}
		
		drawTiles(this.graphics, tiles2, x, y, anchor, transformation);
		
	    } else {
		
			drawImageTransformed(base, x, y, anchor, transformation);
	
		}
	
	}
	
	/**
	 * Lays the tiles out from (x, y), left to right and top to bottom. Each column advances by the
	 * tile's width and each row by the height of the last tile visited, so the tiles in a row
	 * should share one height. The caller's clip is saved first and restored at the end.
	 */
	private void drawTiles(Graphics g, Image[][] images, int x, int y, int anchor, int transformation) {

		int orig_clip_x = g.getClipX();
		int orig_clip_y = g.getClipY();
		int orig_clip_h = g.getClipHeight();
		int orig_clip_w = g.getClipWidth();

		int clip_x = orig_clip_x;
		int clip_y = orig_clip_y;
		int clip_h = orig_clip_h;
		int clip_w = orig_clip_w;

        int img_h = 0;
        int img_w = 0;
        
        int img_x = x;
        int img_y = y;
        
        int nx = 0, 
        ny = 0;
        
        for (int iy = 0; iy < images.length; iy++) {
            for (int ix = 0; ix < images[iy].length; ix++) {
                
                Image img2 = images[iy][ix];
                
                // A quarter-turned tile spans its height across and its width down.
                if (transformation == 270 || transformation == 90) {
                    img_h = img2.getWidth();
                    img_w = img2.getHeight();
                } else {
                    img_h = img2.getHeight();
                    img_w = img2.getWidth();
                }
                
                // Only horizontal overlap with the clip is tested here, and tiles above or below
                // the clip are dropped later by a non-positive height.
                boolean do_update = ((img_x <= clip_x) && ((img_x + img_w) >= clip_x))
                                        ||
                                    ((img_x >= clip_x) && (img_x <= (clip_x + clip_w)));
                
                if (do_update) {
                    
                    nx = Math.max(img_x, clip_x);
                    ny = Math.max(img_y, clip_y);
                    
                    int nclip_h, nclip_w, nclip_x, nclip_y;
                    nclip_h = nclip_w = nclip_x = nclip_y = 0;
                    
                    // The new clip is the overlap of the tile and the caller's clip. With a clip
                    // at x 10 and width 100, a tile at x 0 with width 40 gets x 10 and width
                    // min(100, 30) = 30. The next tile, at x 40, gets x 40 and width min(100, 70)
                    // = 70.
                    nclip_w = Math.min(clip_w, (img_x + img_w) - clip_x);
                    nclip_h = Math.min(clip_h, (img_y + img_h) - clip_y);;
                    
                    if (img_x > clip_x) {
                        nclip_w = Math.min(clip_w, (clip_x + clip_w) - img_x);
                    }
                    
                    if (img_y > clip_y) {
                        nclip_h = Math.min(clip_h, (clip_y + clip_h) - img_y);
                    }
                    
                    if ((nclip_h> 0) && (nclip_w > 0)) {
                        g.setClip(nx, ny, nclip_w, nclip_h);
                        drawImageTransformed(img2, img_x, img_y, anchor, transformation);
                    }
                    
                    // Once a tile reaches the clip's right edge, the rest of the row lies outside
                    // the clip, so the row ends early.
                    if (((img_x <= (clip_x + clip_w)) && ((img_x + img_w) >= (clip_x + clip_w))))
                        break;
                    
                }
                
                img_x += img_w;
            }
            
            // New Line
            img_x = x;
            img_y += img_h;
        }
        
        g.setClip(orig_clip_x, orig_clip_y, orig_clip_w, orig_clip_h);
	}
    
    /**
     * Bit tests turn the code into a Sprite transform: 90 gives TRANS_ROT270, 180 gives
     * TRANS_ROT180 and 270 gives TRANS_ROT90, checked in that order. A code such as 254, which
     * passes two rotation tests, is rejected.
     */
    private final void drawImageTransformed(Image img, int x, int y, int anchor, int transform) {
        if((transform & 90) == 90
                && (transform & 180) == 180
                || (transform & 90) == 90
                && (transform & 270) == 270
                || (transform & 180) == 180
                && (transform & 270) == 270)
            throw new IllegalArgumentException(
                    "Can only have at most one rotation, at most one horizontal flip, and at most one vertical flip");
        int n = (transform & 90) == 90
                ? Sprite.TRANS_ROT270
                : (transform & 180) == 180
                        ? Sprite.TRANS_ROT180
                        : (transform & 270) == 270 ? Sprite.TRANS_ROT90
                                : Sprite.TRANS_NONE;
        // The 8192 bit adds a mirror to the rotation chosen above. 8192 alone sets none of the
        // rotation bits tested, so it becomes TRANS_MIRROR.
        if((transform & 8192) == 8192)
            switch(n) {
                case Sprite.TRANS_NONE:
                    n = Sprite.TRANS_MIRROR;
                    break;
                case Sprite.TRANS_ROT180:
                	n = Sprite.TRANS_MIRROR_ROT180;
                    break;
                case Sprite.TRANS_ROT90:
                	n = Sprite.TRANS_MIRROR_ROT270;
                    break;
                case Sprite.TRANS_ROT270:
                	n = Sprite.TRANS_MIRROR_ROT90;
                    break;
                default:
                    break;
            }
        // A vertical flip equals a mirror plus a half turn, and each case combines that with the
        // current value, so 8192 and 16384 together end as TRANS_ROT180.
        if((transform & 16384) == 16384)
            switch(n) {
                case Sprite.TRANS_NONE:
                    n = Sprite.TRANS_MIRROR_ROT180;
                    break;
                case Sprite.TRANS_MIRROR_ROT180:
                    n = Sprite.TRANS_NONE;
                    break;
                case Sprite.TRANS_MIRROR:
                    n = Sprite.TRANS_ROT180;
                    break;
                case Sprite.TRANS_ROT180:
                    n = Sprite.TRANS_MIRROR;
                    break;
                case Sprite.TRANS_MIRROR_ROT270:
                    n = Sprite.TRANS_ROT270;
                    break;
                case Sprite.TRANS_ROT90:
                    n = Sprite.TRANS_MIRROR_ROT90;
                    break;
                case Sprite.TRANS_ROT270:
                    n = Sprite.TRANS_MIRROR_ROT270;
                    break;
                case Sprite.TRANS_MIRROR_ROT90:
                    n = Sprite.TRANS_ROT90;
                    break;
                default:
                    break;
            }
        if(transform == 0)
            n = Sprite.TRANS_NONE;
        // Draws the whole image. The anchor applies to the transformed region, so it positions the
        // rotated or mirrored result.
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), n, x, y, anchor);
    }
	
}
