package Common;

import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class ImageConverter extends Logger
{
    /**
     * Gets the number of channels of a palette from its size in bytes
     * @param paletteSize the palette size in bytes
     * @return the channel count, or 0 for an unknown size
     */
    public static int channelCount(int paletteSize)
    {
	int channelCount = 0;

	// Palette byte size maps to channels: 48 and 64 hold 16 entries, 768 and 1024 hold 256, with
	// three or four bytes each.
	switch(paletteSize)
	{
	    case 768:
	    case 48: channelCount = 3; break;
	    case 1024:
	    case 64: channelCount = 4; break;
	};

	return channelCount;
    }

    /**
     * Converts a paletted image file into a PNG file and returns raw bits.
     * @param image the image byte array
     * @param palette the palette bytes array
     * @param imgWidth the image width in pixels
     * @param imgHeight the image height in pixels
     * @param indexFormat the index format: 0x50 for four bit, 0x40 for eight bit indices
     * @param outputFilePath the path and name of the output png file
     * @return the bytes that make up the image created
     */
    public final byte[] convertPalette(byte[] image, byte[] palette,
	    int imgWidth, int imgHeight, int indexFormat, String outputFilePath)
    {
	/* Validate the bpp */
	if(palette.length != 48 &&
		palette.length != 64 &&
		palette.length != 768 &&
		palette.length != 1024) return null;

	// Output is always four bytes per pixel regardless of palette format.
	byte[] bits = new byte[(imgWidth * imgHeight) << 2];

	switch(indexFormat)
	{
	    // Four bit indices, two pixels per byte with the high nibble first; an odd width drops the
	    // last pixel of each row.
	    case 0x50:
	    {
		int channelCount = channelCount(palette.length);

		for(int y = 0; y < imgHeight; y++)
		{
		    int position = 0;

		    for(int pair = 0; pair < imgWidth / 2; pair++)
		    {
			for(int i = 4; i >= 0; i -= 4)
			{
			    int xx = (image[(y * (imgWidth / 2)) + pair] >> i) & 0xF;

			    // An index must name one of the palette's entries.
			    if(xx >= palette.length / channelCount)
			    {
				return null;
			    }

			    // Rows are written bottom-up, so source row 0 lands in the last output row.
			    int index = (imgWidth * (imgHeight - 1)) - (y * imgWidth) + position;
			    // The high nibble (i = 4) goes to the even pixel and the low nibble to the next
			    // one.
			    index += 1 - (i / 4);
			    index <<= 2;

			    switch(channelCount)
			    {
				case 3:
				{
				    xx *= 3;

				    // Three channel palettes get an opaque alpha; the first and third palette
				    // bytes are swapped into the pixel.
				    bits[index + 3] = (byte)0xFF;
				    bits[index + 2] = palette[xx + 0];
				    bits[index + 1] = palette[xx + 1];
				    bits[index] = palette[xx + 2];

				    break;
				}
				case 4:
				{
				    xx <<= 2;

				    bits[index + 3] = palette[xx + 3];
				    bits[index + 2] = palette[xx];
				    bits[index + 1] = palette[xx + 1];
				    bits[index] = palette[xx + 2];

				    break;
				}
			    };
			}

			position += 2;
		    }
		}
		break;
	    }
	    // Eight bit indices, one pixel per byte.
	    case 0x40:
	    {
		int channelCount = channelCount(palette.length);

		for(int y = 0; y < imgHeight; y++)
		{
		    for(int x = 0; x < imgWidth; x++)
		    {
			if((image[(y * imgWidth) + x] & 0xFF) >= palette.length / channelCount)
			{
			    return null;
			}

			int index = (imgWidth * (imgHeight - 1)) - (y * imgWidth) + x;
			index <<= 2;

			switch(channelCount)
			{
			    case 3:
			    {
				int xx = (image[(y * imgWidth) + x] & 0xFF) * 3;

				bits[index + 3] = (byte)0xFF;
				bits[index + 2] = palette[xx + 0];
				bits[index + 1] = palette[xx + 1];
				bits[index] = palette[xx + 2];

				break;
			    }
			    case 4:
			    {
				int xx = (image[(y * imgWidth) + x] & 0xFF) << 2;

				bits[index + 3] = palette[xx + 3];
				bits[index + 2] = palette[xx];
				bits[index + 1] = palette[xx + 1];
				bits[index] = palette[xx + 2];

				break;
			    }
			};
		    }
		}
		break;
	    }
	    default: return null;
	};

	/* Write png */
	if(outputFilePath != null && !writePng(bits, imgWidth, imgHeight, outputFilePath)) return null;
	return bits;
    }

    /**
     * Writes a truecolour PNG from the image indicated
     * @param imageData the image byte array
     * @param width the width in pixels of the image
     * @param height the height in pixels of the image
     * @param outputFilePath the output file path to write
     * @return if the operation was successful
     */
    private static Boolean writePng(byte[] imageData, int width, int height, String outputFilePath)
    {
	/* Create the bytebuffer */
	DataBufferByte buffer = new DataBufferByte(imageData, imageData.length);

	/* Create the raster */
	WritableRaster raster = Raster.createInterleavedRaster(buffer,
		width,
		height, 
		4 * width, 
		4, 
		new int[] { 0, 1, 2, 3 }, 
		null);

	/* Create the colour model */
	ComponentColorModel colorModel = new ComponentColorModel(ColorModel.getRGBdefault().
		getColorSpace(), 
		true, 
		false, 
		Transparency.TRANSLUCENT, 
		DataBuffer.TYPE_BYTE);

	/* Make the image writable */
	BufferedImage image = new BufferedImage(colorModel, raster, true, null) ;

	/* Write it to the output file path */
	try
	{
	    ImageIO.write(image, "png", new File(outputFilePath));
	}
	catch(Exception e)
	{
	    return false;
	}

	return true;
    }

    /**
     * Converts a raw pixel buffer into a png
     * @param imageData the pixel buffer
     * @param width the pixel width of the image file
     * @param height the pixel height of the image file
     * @param bpp the bits per pixel of this format
     * @param outputFilePath the output file and path of the file
     * @return whether the operation was successful
     */
    public final byte[] convertRaw(byte[] imageData, int width, int height, int bpp, String outputFilePath)
    {
	/* Convert to four bytes per pixel */
	switch(bpp)
	{
	    /* Append an opaque alpha byte */
	    case 24:
	    {
		// 24 bit data must hold whole three byte pixels; each gets an opaque alpha byte.
		if(imageData == null || (imageData.length % 3) != 0) return null;

		byte[] temp = new byte[imageData.length / 3 * 4];

		int p = 0;
		int t = 0;

		for(int i = 0; i < temp.length / 4; i++)
		{
		    temp[p++] = imageData[t++];
		    temp[p++] = imageData[t++];
		    temp[p++] = imageData[t++];
		    temp[p++] = (byte)0xFF;
		}

		imageData = temp;
		break;
	    }
	    /* Already four bytes per pixel */
	    case 32: break;
	    default: return null;
	};

	/* Check the data holds whole pixels */
	if((imageData.length % 4) != 0) return null;

	/* Swap the first and third byte of each pixel */
	int i = 0; 
	while(i < imageData.length)
	{ 
	    // Swaps bytes 0 and 2 of each pixel, turning BGRA into RGBA or back.
	    byte l = imageData[i + 0]; 
	    imageData[i + 0] = imageData[i + 2]; 
	    imageData[i + 2] = l;
	    i += 4; 
	}

	/* Flip upside down */
	int fWidth = width;
	int fHeight = height;
	byte[] fBytes = imageData;

	byte[] temp = new byte[fWidth << 2]; 
	// Swaps row ii with its mirror row; the middle row of an odd height stays in place.
	for(int ii = 0; ii < fHeight / 2; ii++)
	{ 
	    System.arraycopy(fBytes, (fWidth * ii) << 2, temp, 0, fWidth << 2); 
	    System.arraycopy(fBytes, ((((fWidth * (fHeight - 1)) << 2)) - ((fWidth * ii) << 2)), fBytes, fWidth * ii << 2, fWidth << 2); 
	    System.arraycopy(temp, 0, fBytes, (((fWidth * (fHeight - 1)) << 2)) - ((fWidth * ii) << 2), fWidth << 2); 
	}

	imageData = fBytes;

	/* Write png */
	if(outputFilePath != null && !writePng(imageData, width, height, outputFilePath)) return null;
	return imageData;
    }

    /**
     * Load image and returns a byte buffer of RGBA texture data
     * @param file the image file to open
     * @return the byte buffer where the data is stored
     */
    public static byte[] loadImageBytes(File file)
    {
	/* Open the image using ImageIO public class */
	if(!file.isFile()) return null;

	BufferedImage bufImg = null;

	try
	{
	    bufImg = ImageIO.read(file);
	}
	catch(IOException e)
	{
	    return null;
	}

	// ImageIO gives null for a file that no image reader takes.
	if(bufImg == null) return null;

	// Assumes ImageIO gives a byte backed raster; other raster types throw a cast exception.
	byte[] bytes = ((DataBufferByte)bufImg.getData().getDataBuffer()).getData();

	if((bytes.length % 4) != 0) return null;

	/* Swap bytes */
	for(int i = 0; i < bytes.length; i += 4)
	{
	    byte temp = bytes[i];
	    bytes[i] = bytes[i + 3];
	    bytes[i + 3] = temp;

	    temp = bytes[i + 1];
	    bytes[i + 1] = bytes[i + 2];
	    bytes[i + 2] = temp;
	}

	return bytes;
    }
}
