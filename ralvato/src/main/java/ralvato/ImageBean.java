/*
 * Downloads or loads images, scales them to fit a bounding box with area averaging, and encodes
 * the results as JPEG bytes. getTargetImageSize stores the fitted size in two fields that the
 * reduce methods read right after, so calls on one instance must not interleave.
 * getX4ReducedJPEGImage produces an image twice the fitted size on each side, which getImagePart
 * cuts into four quadrant JPEGs.
 */
package ralvato;

import java.awt.Canvas;
import java.awt.Image;
import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImageBean extends BaseBean{
	private static final long serialVersionUID = 8346084400317761277L;
	private static Log log = LogFactory.getLog(ImageBean.class);  	
	/**
	 * Output size from the most recent getTargetImageSize call.
	 */
	private int targetImageWidth = 0;
	private int targetImageHeight = 0;	
	/**
	 * Image observer passed to the width and height queries.
	 */
	private Canvas canvas = new Canvas();
	
	public BufferedImage readImage(String url)
	throws Exception{
		BufferedImage ret = null;
		log.info("readImage url="+url);	
		// ImageIO.read returns null when no registered reader recognises the bytes.
		byte[] img = getObject(url, false);
		log.info("size="+img.length);
		ByteArrayInputStream bais = new ByteArrayInputStream(img);
		try{
			ret = ImageIO.read(bais);
		}finally{
			bais.close();
		}
		return ret;
	}
		
	public int getInputImageWidth(BufferedImage image){
		return image.getWidth(canvas);
	}
	
	public int getInputImageHeight(BufferedImage image){
		return image.getHeight(canvas);
	}	

	/**
	 * Scales through an AreaAveragingScaleFilter and a toolkit-created image, then draws the
	 * result into a new 3-byte BGR image, which has no alpha channel.
	 */
	private BufferedImage reduceImage(BufferedImage iimage,int w,int h){
	    ImageFilter filter = 
	    	new AreaAveragingScaleFilter(w, h);
	    FilteredImageSource fis = 
	    	new FilteredImageSource(iimage.getSource(), filter);
	    Canvas toolkit = new Canvas();    
	    Image im = toolkit.createImage(fis);	    
		BufferedImage oimage = 
			new BufferedImage(w, h,BufferedImage.TYPE_3BYTE_BGR);
		oimage.getGraphics().drawImage(im, 0, 0, null);
		return oimage;				
	}
	
	/**
	 * Keeps the original size when it is strictly smaller than the box on both sides; otherwise
	 * fits the longer side to the box and scales the other, switching sides if that would
	 * overflow. Example: 800x600 into 240x320 gives rate 0.3 and 240x180.
	 */
	private void getTargetImageSize(BufferedImage iimage, int width, int height){
		double w0 = getInputImageWidth(iimage);
		double h0 = getInputImageHeight(iimage);
		if (w0 < width && h0 < height) {
			targetImageWidth = getInputImageWidth(iimage);
			targetImageHeight = getInputImageHeight(iimage);
		}else {
			targetImageWidth = width;
			targetImageHeight = height;
			if (w0 > h0){
					double rate = width /w0;
					targetImageHeight = (int)(rate * h0);
					if (targetImageHeight >= height){
						targetImageHeight = height;
						rate = height /h0;
						targetImageWidth = (int)(rate * w0);
					}
			}else{
				double rate = height /h0;
				targetImageWidth = (int)(rate * w0);
				if (targetImageWidth >= width){
					targetImageWidth = width;
					rate = width /w0;
					targetImageHeight = (int)(rate * h0);
				}
			}
		}
	}
	
	public BufferedImage getX4ReducedJPEGImage(BufferedImage iimage, int width, int height)
	throws IOException{
		getTargetImageSize(iimage, width, height);
		// Doubling both sides gives four times the pixels, ready to split into quadrants.
		BufferedImage oimage = reduceImage(iimage,targetImageWidth*2,targetImageHeight*2);
		return oimage;	
	}
	
	public BufferedImage getReducedJPEGImage(BufferedImage iimage, int width, int height)
	throws Exception{
		getTargetImageSize(iimage, width, height);
		BufferedImage oimage = reduceImage(iimage,targetImageWidth,targetImageHeight);		
		return oimage;	
	}

	public byte[] getImageBytes(BufferedImage image)
	throws Exception{
		byte[] ret = null;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
        try{
    		ImageIO.write(image,"JPG",output);
    		ret =  output.toByteArray();
        }finally{
        	output.close();
        }
        return ret;
	}
	
    public BufferedImage loadImage(String imgfile)
    throws Exception{
    	BufferedImage ret = null;
    	FileInputStream is = new FileInputStream(imgfile);
        try{
        	ret = ImageIO.read(is);
        }finally{
        	is.close();
        }	
        return ret;
    }
    
    /**
     * Cuts one quarter: ix = partno % 2 and iy = partno / 2, so parts 0 and 1 are top-left and
     * top-right, 2 and 3 the bottom row. With odd sizes the last pixel row or column is dropped.
     */
    public byte[] getImagePart(BufferedImage oimage, int partno)
    throws Exception{
    	byte[] ret = null;	
		int w = oimage.getWidth()/2;
		int h = oimage.getHeight()/2;
		BufferedImage im = new BufferedImage(w,h,BufferedImage.TYPE_3BYTE_BGR);
	    int ix = partno%2;
	    int iy = partno/2;
		im.getGraphics().drawImage(
			oimage, 0, 0, w, h, w*ix, h*iy, w*(ix+1), h*(iy+1), null);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
        try{
    		ImageIO.write(im,"JPG",output);
    		ret =  output.toByteArray();
        }finally{
        	output.close();
        }
        return ret;
    }
}
