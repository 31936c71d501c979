/*
 * Wraps an Image that is drawn whole, as a sub-region, or with one of the MIDP sprite transforms.
 * A sprite can be loaded from bytes, a resource id or a name, or be derived from another sprite,
 * sharing its Image with a new transform or source region. width and height hold the drawn size.
 * The draw methods use plain drawImage when nothing is cut or transformed and drawRegion
 * otherwise.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	private Image image;
	private int transform = 0;
	private int offsetX;
	private int offsetY;
	public short width;
	public short height;
	/**
	 * Set when the sprite shows only part of its image, which forces drawRegion even when
	 * transform is 0.
	 */
	private boolean transformed;
	
	public Sprite(byte[] data)
	{
	
		loadImage(data);
	}
	public Sprite(int resourceId)
    {
		byte[] resourceData=Input.loadResource(resourceId);
		 loadImage(resourceData);
    }
    
    public Sprite(String name)
    {
    
           byte[] resourceData=Input.readResource(name, false);
            loadImage(resourceData);
    }
    public Sprite(Sprite source, int newTransform)
    {
         // The new transform replaces the source's transform rather than combining with it, and
         // the same Image and region offsets are shared.
         image = source.image;
         transform = newTransform;
         offsetX = source.offsetX;
         offsetY = source.offsetY;
        
         transformed = source.transformed;
         
         // Transform values 4 and above rotate by 90 or 270 degrees, which swaps the drawn width
         // and height; a source that is already rotated holds its size swapped.
         if ((newTransform >= 4) != (source.transform >= 4))
         {
             width = source.height;
             height = source.width;
         }
         else
         {
             width = source.width;
             height = source.height;
         }
    }
    private void loadImage(byte[] data)
    {
    	try 
    	{
    		this.image=Image.createImage(data, 0, data.length);
    		this.width=(short)image.getWidth();
    		this.height=(short)image.getHeight();
    	}
    	catch(Exception ex)
    	{
    		throw ex;
    	}
    }
    /**
     * The region is not checked against the image bounds. The transform is left at 0, whatever the
     * source uses.
     */
    public Sprite(Sprite source, int regionX, int regionY, int regionWidth, int regionHeight)
    {
         width = (short)regionWidth;
         height = (short)regionHeight;
         image = source.image;
         offsetX = regionX;
         offsetY = regionY;
        // A region that covers the whole source, say (0, 0, source.width, source.height), keeps
        // the faster drawImage path.
        if (offsetX != 0 || offsetY != 0 || width != source.width || height != source.height)
        {
            transformed = true;
        }
     
    }
   
    public final void drawTransformed(Graphics g, int x, int y, int anchor)
    {
        
        if (transformed || transform != 0)
        {
            // drawRegion takes the source region's size before rotation, while width and height
            // hold the rotated size, so they are swapped back. For a 16×32 region rotated by 90
            // degrees, width is 32, height is 16, and 16 by 32 is passed.
            if (transform >= 4)
            {
            	g.drawRegion(image, offsetX, offsetY, height, width, transform, x, y, anchor);
            }
            else
            {
            	g.drawRegion(image, offsetX, offsetY, width, height, transform, x, y, anchor);
            }
        }
        else
        {
        	// Untransformed whole images go straight to drawImage with the caller's anchor.
        	g.drawImage(image, x, y, anchor);
        }
    }
    public final void draw(Graphics g, int x, int y)
    {
       
        if (transformed || transform != 0)
        {
        	
            if (transform >= 4)
            {
            	// The drawImage call below passes anchor 0, which MIDP treats as TOP | LEFT.
            	g.drawRegion(image, offsetX, offsetY, height, width, transform, x, y, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
            	g.drawRegion(image, offsetX, offsetY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        else
        {
        	g.drawImage(image, x, y, 0);
        }
    }

	
}
