package djbo.hlpt;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** 
 * This class is used to hold an image while on the clipboard. 
 */
final class ImSel implements Transferable
{
	/**
	 * Image handed to the system clipboard; it is the flattened copy, not the original.
	 */
	private Image image;

	/**@param image The image to copy to the clipboard. */
	static void setClipboardImage(BufferedImage image, HFrm owner)
	{
		// A null image changes neither the side file nor the clipboard.
		if (image != null)
		{
			// try and secretly store image as well, preserving transparency
			File file;
			Color transparentColor = (Color)owner.backgroundColour.paint;
			// The side file layout is width, height, transparent colour RGB, then the image.
			// loadCachedImage reads the same fields in the same order, so the two must change
			// together.
			if ((file = HFrm.getTempFile("hp.cb", false)) != null)
			{
				DataOutputStream stream = null;
				try
				{
					stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), 2048));
					
						// write width, height and transparent color information first
						stream.writeInt(image.getWidth());
						stream.writeInt(image.getHeight());
						stream.writeInt(transparentColor.getRGB());
						
						// write image to clipboard file
						HFastEncDec.write(image, stream);
				}
				catch(IOException ioe)
				{
					if (HFrm.debugLogging)
						ErrorLogger.logWithCause("Secret clipboard write", ioe);
				}
				finally
				{
					if (stream != null)
						try { stream.close(); } catch (Exception e) { }
				}
			}
			
			// now copy to system clipboard as image
			BufferedImage clipImage = ImUtils.convertWithBackground(image, BufferedImage.TYPE_INT_ARGB, owner.backgroundColour.paint);
		
			ImSel sel = new ImSel(clipImage);
			Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
			clip.setContents(sel, null);
		}
	}
	
	/**
	 * Returns the image from the side file only if it matches the pasted image in size and in
	 * every compared pixel. Otherwise it deletes the file and returns imageFromClipboard.
	 */
	static BufferedImage loadCachedImage(BufferedImage imageFromClipboard, HFrm owner)
	{
		BufferedImage image = null;
		
		// get image and check size
		int w = imageFromClipboard.getWidth();
		int h = imageFromClipboard.getHeight();
		// Used when there is no side file or its size does not match.
		int transparentColor = owner.backgroundColour.colour;
		
		boolean fileExists;
		File file;
		if (fileExists = ((file = HFrm.getTempFile("hp.cb", false)) != null && file.exists()))
		{
			DataInputStream stream = null;
			try
			{
				stream = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 2048));
				
					// read width and height information
					int oldW = stream.readInt();
					int oldH = stream.readInt();
					// On a size mismatch nothing more is read and image stays null, so the pasted
					// image wins.
					if (w == oldW && h == oldH)
					{
						// read transparency information
						transparentColor = stream.readInt();
						
						// read image from clipboard file
						image = HFastEncDec.read(stream);
					}
			}
			catch(IOException ioe)
			{
				if (HFrm.debugLogging)
					ErrorLogger.logWithCause("Secret clipboard read", ioe);
			}
			finally
			{
				if (stream != null)
					try { stream.close(); } catch (Exception e) { }
			}
		}
		
		// use cached image only if it is translucent and matches the pasted image, otherwise use pasted image
		boolean okay = false;
		if (image != null)
		{
			int type = image.getTransparency();
			if (type == BufferedImage.TRANSLUCENT)
			{
				// assume okay at first
				okay = true;
				
				// check all pixels
				int maxX = w - 1, maxY = h - 1, y, px1, px2, alpha;
				loop: for (int x=maxX; x>=0; x--)
				{
					for (y=maxY; y>=0; y--)
					{
						px1 = image.getRGB(x, y);
						px2 = imageFromClipboard.getRGB(x, y);
						
						// A cached pixel of 0 must show up in the pasted image as the stored
						// transparent colour.
						if (px1 == 0)
						{
							if (px2 != transparentColor) { okay = false; break loop; }
						}
						else
						{
							// Only fully opaque cached pixels must match exactly; partly
							// transparent ones are not compared.
							alpha = px1 & 0xff000000;
							if (alpha == 0xff000000 && px2 != px1) { okay = false; break loop; }
						}
					}
				}
			}
		}
		
		if (okay)
		{
			// return cached image
			return image;
		}
		else
		{
			// delete cached image file
			if (fileExists) file.delete();
			
			// return original image
			return imageFromClipboard;
		}
	}

	private ImSel(Image image)
	{
		this.image = image;
	}

	// Returns the supported flavors of our implementation
	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[] { DataFlavor.imageFlavor };
	}

	// Returns true if flavor is supported
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return flavor.equals(DataFlavor.imageFlavor);
	}

	// Returns image
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
	{
		if (!flavor.equals(DataFlavor.imageFlavor))
		{
			throw new UnsupportedFlavorException(flavor);
		}
		return image;
	}
}
