/*
 * Static pixel operations on BufferedImages, in three groups: loops that recolour pixels in place
 * (multiply and screen tints, whitening, duotone, threshold blending, inversion, emboss), border
 * effects (fadeBorder, drawEdgeGlow, drawOuterGlow), and thin wrappers that configure a JHLabs
 * filter. Paint comes from a PrecalcedPnt. When its positionDependent flag is set, setPixel must
 * be called with canvas coordinates (image position plus the caller's offset) before its colour
 * and opacity are read. The boolean loops return true only if they wrote at least one pixel.
 * Border effects shape their strength with a Curve sampled at distance/(size+1), measured either
 * in rectangular bands from the image edges or with an ImUtils distance map.
 */
package djbo.hlpt;

import com.jhlabs.image.ChannelMixFilter;
import com.jhlabs.image.ChromeFilter;
import com.jhlabs.image.DiffuseFilter;
import com.jhlabs.image.DissolveFilter;
import com.jhlabs.image.GainFilter;
import com.jhlabs.image.OffsetFilter;
import com.jhlabs.image.PosterizeFilter;
import com.jhlabs.image.SolarizeFilter;
import com.jhlabs.image.UnsharpFilter;
import com.sun.jimi.core.filters.Gray;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.WritableRaster;

final class ImFs
{
   private ImFs() {}

   /**
    * Multiply-style tint. Each channel is scaled by a factor that moves from 1 toward the paint
    * channel/255 as opacity grows, so with opacity in 0..1 channels never brighten, and alpha is
    * kept. x and y give the image's canvas position and matter only for position-dependent paints.
    */
   static boolean tintImage(BufferedImage bufferedimage, int x, int y, PrecalcedPnt pnt)
   {
      boolean changed = false;
      float leftover = 1-pnt.opacity;
      // Example: opacity 0.5 and paint red 128 give r = 0.5 + 0.5*128/255 ≈ 0.751, so a pixel red
      // of 200 becomes 150.
      double r = leftover + pnt.opacity*(((pnt.colour>>16)&0xFF)/255.0);
      double g = leftover + pnt.opacity*(((pnt.colour>>8)&0xFF)/255.0);
      double b = leftover + pnt.opacity*(((pnt.colour)&0xFF)/255.0);

      for (int xx = bufferedimage.getWidth()-1; xx >= 0; xx--)
         for (int yy = bufferedimage.getHeight()-1; yy >= 0; yy--)
         {
            int argb, oldR, pixel;
            // For a position-dependent paint, setPixel moves it to canvas position (xx+x, yy+y)
            // and the factors are recomputed for each pixel; otherwise the factors computed above
            // serve every pixel.
            if (pnt.positionDependent)
            {
               pnt.setPixel(xx+x, yy+y);
               argb = pnt.colour;
               float leftover1 = 1-pnt.opacity;
               r = leftover1 + pnt.opacity*(((argb>>16)&0xFF)/255.0);
               g = leftover1 + pnt.opacity*(((argb>>8)&0xFF)/255.0);
               b = leftover1 + pnt.opacity*(((argb)&0xFF)/255.0);
            }
            // Zero opacity or a pure white colour leaves the pixel as it is and does not count as
            // a change.
            if (pnt.opacity > 0 && (pnt.colour&0xFFFFFF) != 0xFFFFFF)
            {
               pixel = bufferedimage.getRGB(xx, yy);
               oldR = (pixel>>16)&0xFF;
               argb = (pixel//alpha
                      &0xFF000000)

                      |(((int)Math.round(oldR*r))<<16)//set red
                      |(((int)Math.round(((pixel>>8)&0xFF)*g))<<8)//set green
                      |(((int)Math.round((pixel&0xFF)*b)));//set blue

               bufferedimage.setRGB(xx, yy, argb);
               changed = true;
            }
         }
      return changed;
   } //tintImage


   /**
    * Screen-style tint, the lightening counterpart of tintImage. Each channel becomes
    * 255-(255-old)*f with f = (255-opacity*paint)/255, so for opacity in 0..1 channels never
    * darken. Position-dependent paints are handled per pixel as in tintImage.
    */
   static boolean screenTintImage(BufferedImage bufferedimage, int x, int y, PrecalcedPnt pnt)
   {
      boolean changed = false;
      float d = pnt.opacity;

      // Example: opacity 0.5 and paint channel 200 give f = 155/255 ≈ 0.608, so an old channel of
      // 100 becomes 255-155*0.608 ≈ 161.
      double r = (255-d*((pnt.colour>>16)&0xFF))/255.0f;
      double g = (255-d*((pnt.colour>>8)&0xFF))/255.0f;
      double b = (255-d*((pnt.colour)&0xFF))/255.0f;

      for (int xx = bufferedimage.getWidth()-1; xx >= 0; xx--)
         for (int yy = bufferedimage.getHeight()-1; yy >= 0; yy--)
         {
            int argb, oldR, pixel;
            if (pnt.positionDependent)
            {
               pnt.setPixel(xx+x, yy+y);
               d = pnt.opacity;
               r = (255-d*((pnt.colour>>16)&0xFF))/255.0f;
               g = (255-d*((pnt.colour>>8)&0xFF))/255.0f;
               b = (255-d*((pnt.colour)&0xFF))/255.0f;
            }
            // Black paint leaves every channel unchanged under screening, so it is skipped like
            // zero opacity and not counted as a change.
            if (pnt.opacity > 0 && (pnt.colour&0xFFFFFF) != 0)
            {
               pixel = bufferedimage.getRGB(xx, yy);
               oldR = (pixel>>16)&0xFF;
               argb = (pixel//alpha
                      &0xFF000000)

                      |(((int)Math.round(255-(255-oldR)*r))<<16)//set red
                      |(((int)Math.round(255-(255-((pixel>>8)&0xFF))*g))<<8)//set green
                      |(((int)Math.round(255-(255-(pixel&0xFF))*b)));//set blue

               bufferedimage.setRGB(xx, yy, argb);
               changed = true;
            }
         }
      return changed;
   } //screenTintImage


   static Image toGrayscale(BufferedImage image)
   {
      Image newImage = image;
      // Only a grayscaleLevel result of 2 leads to conversion; for any other result the given
      // image object itself is returned. The converted result is a Toolkit image fed by the Gray
      // filter through an ImageProducer, not a BufferedImage.
      if (2 == Cols.grayscaleLevel(image))
      {
         ImageProducer srcProd = image.getSource();
         Gray grayFilter = new Gray();
         FilteredImageSource fImgHelper = new FilteredImageSource(srcProd, grayFilter);
         newImage = Toolkit.getDefaultToolkit().createImage(fImgHelper);
      }
      return newImage;
   }


   //ensures that only colours are affected, not the ALPHA (opacity) component.
   static boolean whitenBrightPixels(BufferedImage image, int[] rawPixels, int grayscaleThreshold)
   {
      boolean changed = false;
      int limitWhiten;
      // Channel sums range over 0..765, so the limit is 766 minus the threshold. Threshold 0 gives
      // 766, which no pixel reaches, and threshold 100 whitens pixels whose sum is at least 666.
      limitWhiten = 766-grayscaleThreshold;
      int imageWidth = image.getWidth();
      int imageHeight = image.getHeight();
      int newPixel, tempPixel, tempR, tempG, tempB;
      for (int y = imageHeight-1; y >= 0; y--)
      {
         int yWidth = y*imageWidth;
         for (int x = imageWidth-1; x >= 0; x--)
         {
            // rawPixels is indexed as row-major width*height ARGB. Colours come from it, while the
            // change test reads the image itself; pixels with alpha 0 are never touched.
            tempPixel = rawPixels[x+yWidth];
            //if not transparent
            if ((newPixel = (tempPixel&0xFF000000)) != 0)
            {
               tempR = (tempPixel>>16)&0xFF;
               tempG = (tempPixel>>8)&0xFF;
               tempB = tempPixel&0xFF;
               //if this pixel is at or above the threshold
               if ((tempR+tempG+tempB) >= limitWhiten)
                  newPixel = newPixel|0xFFFFFF;//white
               // Below the limit newPixel still holds only the alpha bits, so the pixel is written
               // as black with its own alpha. Every non-transparent pixel thus ends up white or
               // black.
               if (newPixel != image.getRGB(x, y))
               {
                  image.setRGB(x, y, newPixel);
                  changed = true;
               }
            }
         }
      } //next row
      return changed;
   } //whitenBrightPixels


   /**
    * Returns a copy of srcImg with alpha fading toward the edges over thickness pixels, shaped by
    * curve curveId, or null when thickness is 0 or less. Without semi-transparent pixels, or when
    * opaqueNT is set, the fade follows the four image edges; otherwise it follows a distance map
    * of the shape.
    */
   static BufferedImage fadeBorder(BufferedImage srcImg, int thickness, int curveId, boolean opaqueNT)
   {
      if (thickness <= 0)
         return null;

      final int width = srcImg.getWidth(), height = srcImg.getHeight();
      // Dividing by thickness+1 keeps curve inputs strictly between 0 and 1: thickness 3 gives
      // 0.25, 0.5 and 0.75 for bands 1 to 3.
      float modulus = thickness+1;
      Curve graph = Curve.create(curveId, 1, 0, 1);

      BufferedImage destImg;
      // When opaqueNT is set, or ImUtils.hasTransparentPixel reports none, the rectangular band
      // method below is used instead of the distance map.
      final boolean CASE_ALPHA = !opaqueNT && ImUtils.hasTransparentPixel(srcImg);

      //ensure that the destImg can support ALPHA
      WritableRaster dataDst =
         (destImg = ImUtils.convertType(srcImg, BufferedImage.TYPE_INT_ARGB)).getAlphaRaster();

      // A source without an alpha raster is read as alpha 255 everywhere; every result goes into
      // destImg's alpha raster, never srcImg's.
      WritableRaster dataSrc = srcImg.getAlphaRaster();
      //if srcImg has no ALPHA, then use 255
      final boolean SRCPSEUDO_ALPHA = (dataSrc == null);
      if (!CASE_ALPHA)//if only opaque and fully transparent pixels
      {
         float percentage;
         int bandRows, bandColumns, maxY, maxX;
         //use this if thickness is > than width
         boolean startYCase;

         maxY = height-1;
         maxX = width-1;

         // Bands are capped at half the dimension, rounded up. Height 5 with thickness 10 gives 3
         // rows: rows 0-2 from the top and rows 4-2 from the bottom, meeting on row 2.
         bandRows = (thickness > (height+1)/2) ? ((height+1)/2) : thickness;
         bandColumns = (thickness > (width+1)/2) ? ((width+1)/2) : thickness;
         startYCase = (bandRows > bandColumns);
         //set TOP and bottom, and then far most left and far most right
         for (int iter = 0; iter < 2; iter++)
         {
            // The first pass writes whole bands along one pair of edges, starting with the pair
            // that has more bands. The second pass writes the other pair but skips pixels on or
            // outside the diagonals, so the corners are split along diagonals between the two
            // pairs.
            final boolean INNER_AND_OUTER = (iter == 1);

            if (startYCase)
            {
               for (int y = 0; y < bandRows; y++)
               {
                  // Band index y uses curve input (y+1)/(thickness+1), and the source alpha is
                  // multiplied by the result. With thickness 3, the outermost row gets
                  // valueAt(0.25) and row 2 gets valueAt(0.75).
                  percentage = graph.valueAt((y+1)/modulus);

                  int maxXThisRow = maxX-y;
                  for (int x = maxXThisRow; x >= 0; x--)
                  {
                     if (!INNER_AND_OUTER || (x > y && x < maxXThisRow))
                     {
                        //y = top
                        dataDst.setSample(x, y, 0,
                        Math.round((SRCPSEUDO_ALPHA ? 255 : dataSrc.getSample(x, y, 0))*percentage));

                        //y = bottom
                        int maxYThisRow = maxY-y;
                        dataDst.setSample(x, maxYThisRow, 0,
                        Math.round((SRCPSEUDO_ALPHA ? 255 : dataSrc.getSample(x, maxYThisRow, 0))*percentage));
                     }
                  }
               }
            }
            else
            {
               for (int x = 0; x < bandColumns; x++)
               {
                  percentage = graph.valueAt((x+1)/modulus);

                  int maxXThisRow = maxX-x, maxYThisRow = maxY-x;
                  for (int y = maxYThisRow; y >= 0; y--)
                  {
                     if (!INNER_AND_OUTER || (y > x && y < maxYThisRow))
                     {
                        //x = left
                        dataDst.setSample(x, y, 0,
                        Math.round((SRCPSEUDO_ALPHA ? 255 : dataSrc.getSample(x, y, 0))*percentage));

                        //x = right
                        dataDst.setSample(maxXThisRow, y, 0,
                        Math.round((SRCPSEUDO_ALPHA ? 255 : dataSrc.getSample(maxXThisRow, y, 0))*percentage));
                     }
                  }
               }
            }
            startYCase = !startYCase;
         } //next iter
         return destImg;
      }

      //else case (semi-transparent pixels exist)

      final short DISTANCE_MAP[] = ImUtils.distanceMap(srcImg, thickness);
      final int MAX_IND = DISTANCE_MAP.length;
      float increment = 1.0f/(modulus);

      if (SRCPSEUDO_ALPHA)
         for (int ind = MAX_IND-1; ind >= 0; ind--)
         {
            final int D = DISTANCE_MAP[ind];
            if (D > 0)//if not 0 (0 is for solid pix)
            {
               int x = ind%width;
               int y = ind/width;
               //transparency is equal to the graphed value
               int sample = Math.round(255*graph.valueAt(increment*D));
               // A rounded 0 is raised to 1, so a pixel marked by the map never becomes fully
               // transparent.
               if (sample == 0)
                  sample = 1;//ensure that some transparency exists (even if unnoticeable)
               dataDst.setSample(x, y, 0, sample);
            }
         }
      else
         for (int ind = MAX_IND-1; ind >= 0; ind--)
         {
            final int D = DISTANCE_MAP[ind];
            if (D > 0)//if not 0 (0 is for solid pix)
            {
               int x = ind%width;
               int y = ind/width;
               //transparency is the original alpha times
               //what the graph tells us
               int sample =
               Math.round((dataSrc.getSample(x, y, 0))*graph.valueAt(increment*D));

               if (sample == 0)
                  sample = 1;//ensure that some transparency exists (even if unnoticeable)
               dataDst.setSample(x, y, 0, sample);
            }
         }
      return destImg;
   } //fadeBorder


   /**
    * Paints a glow along the inside of srcImg's edges into a copy, choosing between bands and a
    * distance map as fadeBorder does, but blending the paint into colours through compStrat
    * instead of scaling alpha. Returns null when size is 0 or less.
    */
   static BufferedImage drawEdgeGlow(BufferedImage srcImg,
   //these offset x and y are where srcImg is positioned
   //on the buffer being drawn on
                                     int offsetX, int offsetY,
   //the width of the glow
                                     int size,
                                     int curveId, boolean opaqueNT,
                                     PrecalcedPnt pnt,
                                     AlpCompStrat compStrat)
   {
      if (size <= 0)
         return null;

      final int width = srcImg.getWidth(), height = srcImg.getHeight();
      float modulus = size+1;
      Curve graph = Curve.create(curveId, 1, 0, 1);

      final boolean CASE_ALPHA = !opaqueNT && ImUtils.hasTransparentPixel(srcImg);

      BufferedImage destImg = ImUtils.copyOf(srcImg);

      //if only opaque and fully transparent pixels
      if (!CASE_ALPHA)
      {
         float percentage;
         int bandRows, bandColumns, maxY, maxX;
         //use this if size is > than width
         boolean startYCase;

         maxY = height-1;
         maxX = width-1;
         bandRows = (size > (height+1)/2) ? ((height+1)/2) : size;
         bandColumns = (size > (width+1)/2) ? ((width+1)/2) : size;
         startYCase = (bandRows > bandColumns);//use this if size is > than width
         //set TOP and bottom, and then far most left and far most right
         for (int iter = 0; iter < 2; iter++)
         {
            final boolean INNER_AND_OUTER = (iter == 1);

            if (startYCase)
            {
               for (int y = 0; y < bandRows; y++)
               {
                  // Strength is 1 minus the curve value, the reverse of fadeBorder. The outermost
                  // band gets 1-valueAt(1/(size+1)), for example 1-valueAt(0.25) with size 3, and
                  // deeper bands use larger curve inputs.
                  percentage = 1-graph.valueAt((y+1)/modulus);

                  int maxXThisRow = maxX-y;
                  int rawRgb, convertedRgb;
                  for (int x = maxXThisRow; x >= 0; x--)
                  {
                     if (!INNER_AND_OUTER || (x > y && x < maxXThisRow))
                     {
                        //y = top
                        rawRgb = srcImg.getRGB(x, y);
                        // setPixel receives canvas coordinates before each blendPoint call. Reads
                        // always come from srcImg, so pixels written by both passes are blended
                        // from the original colour, not from an already glowed one.
                        if (pnt.positionDependent)
                           pnt.setPixel(x+offsetX, y+offsetY);
                        convertedRgb = compStrat.blendPoint(pnt, rawRgb, percentage);
                        destImg.setRGB(x, y, convertedRgb);

                        //y = bottom
                        int maxYThisRow = maxY-y;
                        rawRgb = srcImg.getRGB(x, maxYThisRow);
                        if (pnt.positionDependent)
                           pnt.setPixel(x+offsetX, maxYThisRow+offsetY);
                        convertedRgb = compStrat.blendPoint(pnt, rawRgb, percentage);
                        destImg.setRGB(x, maxYThisRow, convertedRgb);
                     }
                  }
               } //next y
            }
            else
            {
               for (int x = 0; x < bandColumns; x++)
               {
                  percentage = 1-graph.valueAt((x+1)/modulus);

                  int maxXThisRow = maxX-x, maxYThisRow = maxY-x;
                  int rawRgb, convertedRgb;
                  for (int y = maxYThisRow; y >= 0; y--)
                  {
                     if (!INNER_AND_OUTER || (y > x && y < maxYThisRow))
                     {
                        //x = left
                        rawRgb = srcImg.getRGB(x, y);
                        if (pnt.positionDependent)
                           pnt.setPixel(x+offsetX, y+offsetY);
                        convertedRgb = compStrat.blendPoint(pnt, rawRgb, percentage);
                        destImg.setRGB(x, y, convertedRgb);

                        //x = right
                        rawRgb = srcImg.getRGB(maxXThisRow, y);
                        if (pnt.positionDependent)
                           pnt.setPixel(maxXThisRow+offsetX, y+offsetY);
                        convertedRgb = compStrat.blendPoint(pnt, rawRgb, percentage);
                        destImg.setRGB(maxXThisRow, y, convertedRgb);
                     }
                  }
               } //next x
            } //switch start case
            startYCase = !startYCase;
         } //next iter
         return destImg;
      }

      //else case (semi-transparent pixels exist)

      final short DISTANCE_MAP[] = ImUtils.distanceMap(srcImg, size);
      final int MAX_IND = DISTANCE_MAP.length;
      float increment = 1.0f/(modulus);

      // Same distance-map rule as fadeBorder: only entries above 0 are painted, with strength
      // 1-valueAt(D/(size+1)).
      for (int ind = MAX_IND-1; ind >= 0; ind--)
      {
         final int D = DISTANCE_MAP[ind];
         if (D > 0)//if not 0 (0 is for solid pix)
         {
            int x = ind%width;
            int y = ind/width;
            //newly effected pixel becomes partially opaque
            float percentage = 1-graph.valueAt(increment*D);
            int rawRgb = srcImg.getRGB(x, y);
            if (pnt.positionDependent)
               pnt.setPixel(x+offsetX, y+offsetY);
            int convertedRgb = compStrat.blendPoint(pnt, rawRgb, percentage);
            destImg.setRGB(x, y, convertedRgb);
         }
      }
      return destImg;
   } //drawEdgeGlow


   /**
    * Draws a glow outside srcImg's shape into destImg, using a distance map built by
    * ImUtils.distanceMapWithImage from both images. Returns false only when size is 0 or less, and
    * true otherwise, whether or not any pixel was marked.
    */
   static boolean drawOuterGlow(BufferedImage srcImg, BufferedImage destImg,
   //these offset x and y are where srcImg is positioned
   //on the buffer being drawn on
                                int offsetX, int offsetY,
   //thisOffsetX and this offset Y are the coords of the new image
                                int thisOffsetX, int thisOffsetY,
   //size, radius..
                                int size,
                                int curveId,
                                PrecalcedPnt pnt)
   {
      if (size <= 0)
         return false;

      // A new source-over strategy is built for each call, whereas drawEdgeGlow takes its strategy
      // from the caller.
      final AlpCompStrat compStrat = new SrcOverStrat();
      final int width = destImg.getWidth(), height = destImg.getHeight();
      float modulus = size+1;
      Curve graph = Curve.create(curveId, 1, 0, 1);

      float percentage;

      final short DISTANCE_MAP[] =
      ImUtils.distanceMapWithImage(srcImg, destImg, thisOffsetX, thisOffsetY, size);
      final int MAX_IND = DISTANCE_MAP.length;
      float increment = 1.0f/(modulus);

      for (int ind = MAX_IND-1; ind >= 0; ind--)
      {
         final int D = DISTANCE_MAP[ind];
         if (D > 0)//if not 0 (0 is for solid pix)
         {
            // The map index is decoded with destImg's width, and the pixel is then written at
            // (x+thisOffsetX, y+thisOffsetY), which must stay inside destImg.
            int x = ind%width;
            int y = ind/width;
            //newly effected pixel becomes partially opaque
            percentage = 1-graph.valueAt(D*increment);
            if (pnt.positionDependent)
               pnt.setPixel(x+offsetX, y+offsetY);
            // The paint is blended onto 0, that is transparent black, rather than onto destImg's
            // pixel, and setRGB then replaces whatever destImg held there.
            int convertedRgb = compStrat.blendPoint(pnt, 0, percentage);
            destImg.setRGB(x+thisOffsetX, y+thisOffsetY, convertedRgb);
         }
      }
      return true;
   } //drawOuterGlow


   /**
    * Turns buffer into a grey relief map in place by comparing each pixel with its diagonal
    * neighbour in the scan direction. edge names that direction: NE scans bottom-left to
    * top-right, SE top-left to bottom-right, SW top-right to bottom-left, and any other value,
    * null included, bottom-right to top-left.
    */
   static void embossEdges(BufferedImage buffer, String edge)
   {
      int width = buffer.getWidth(), height = buffer.getHeight();
      final int MAX_Y = height-1, MAX_X = width-1;
      int startY = MAX_Y;
      int startX = MAX_X;
      int stopY = 0;
      int stopX = 0;

      if ("NE".equals(edge))
      {
         startX = 0;
         stopX = MAX_X;
         startY = MAX_Y;
         stopY = 0;
      }
      if ("SE".equals(edge))
      {
         startX = 0;
         stopX = MAX_X;
         startY = 0;
         stopY = MAX_Y;
      }
      if ("SW".equals(edge))
      {
         startX = MAX_X;
         stopX = 0;
         startY = 0;
         stopY = MAX_Y;
      }
      int colour;
      int iY = startY > stopY ? -1 : 1;
      int iX = startX > stopX ? -1 : 1;//the increment
      // The neighbour at (x+iX, y+iY) lies further along the scan and has not been overwritten
      // yet, so every comparison uses original colours. The stop row and stop column have no such
      // neighbour and are left out of this loop.
      for (int y = startY; y != stopY; y += iY)
      {
         int nextY = y+iY;

         for (int x = startX; x != stopX; x += iX)
         {
            //compare with the diagonal neighbour
            int pixelDif;
            int topPix = buffer.getRGB(x, y);
            int btmPix = buffer.getRGB(x+iX, nextY);
            //<0..255>-<0..255>
            pixelDif = (topPix>>16)&0xFF;
            pixelDif -= (btmPix>>16)&0xFF;
            colour = pixelDif;
            pixelDif = (topPix>>8)&0xFF;
            pixelDif -= (btmPix>>8)&0xFF;
            if (Math.abs(pixelDif) > Math.abs(colour))
               colour = pixelDif;
            pixelDif = topPix&0xFF;
            pixelDif -= btmPix&0xFF;
            if (Math.abs(pixelDif) > Math.abs(colour))
               colour = pixelDif;
            //<-255 .. 255>+128
            colour = 128+colour;
            if (colour > 255)
               colour = 255;
            colour = Math.max(colour, 0);
            //grey colour
            buffer.setRGB(x, y, (topPix&0xFF000000)+(colour<<16)+(colour<<8)+colour);
         }
      }
      // Opaque mid grey, 0x80 in each channel with alpha 255, replacing the original alpha of
      // those pixels.
      colour = (0xFF<<24)+(0x80<<16)+(0x80<<8)+0x80;
      //plain grey along the stop row and the stop column
      for (int x = startX; x != stopX+iX; x += iX)
         buffer.setRGB(x, stopY, colour);
      for (int y = startY; y != stopY+iY; y += iY)
         buffer.setRGB(stopX, y, colour);
   } //embossEdges


   static BufferedImage sharpen(BufferedImage srcImg, BufferedImage dstImg,
                                int threshold, float amount, float radius)
   {
      if (threshold < 0 || threshold > 255)
         throw new IllegalArgumentException("Illegal unsharp threshold "+threshold);
      if (amount < 0)
         throw new IllegalArgumentException("Illegal unsharp amount "+amount);
      if (radius < 1)
         throw new IllegalArgumentException("Illegal unsharp radius "+radius);

      UnsharpFilter filter;
      filter = new UnsharpFilter();
      filter.setAmount(amount);
      filter.setThreshold(threshold);
      filter.setRadius(radius);

      // With a null dstImg the JHLabs filter creates its own destination, and that image is
      // returned; otherwise dstImg is filled and returned. solarize through applyGain below follow
      // the same rule.
      if (dstImg == null)
         return filter.filter(srcImg, null);
      filter.filter(srcImg, dstImg);
      return dstImg;
   } //sharpen


   static BufferedImage applyChrome(BufferedImage srcImg, BufferedImage dstImg,
                                    float amt, float exposure, float bumpHeight, float bumpSoftness)
   {
      ChromeFilter filter;
      filter = new ChromeFilter();
      filter.setAmount(amt);
      filter.setExposure(exposure);
      filter.setBumpHeight(bumpHeight);
      filter.setBumpSoftness(bumpSoftness);

      if (dstImg == null)
         return filter.filter(srcImg, null);
      filter.filter(srcImg, dstImg);
      return dstImg;
   } //applyChrome


   static void applyAmf(double amount, int size, BufferedImage src, BufferedImage dst)
   {
      AMF filter = new AMF();
      filter.setAmount(amount);
      filter.setSize(size);
      // The result lands only in the caller's dst; nothing is returned.
      filter.filter(src, dst);
   } //applyAmf


   /**
    * Recolours in place the non-zero pixels chosen by brightness: those whose channel sum is at
    * least grayscaleThreshold when inside is false, or below it when inside is true. Each chosen
    * pixel is blended by strat from its raw value with the paint colour; unchosen pixels are reset
    * to their raw value.
    */
   static boolean blendPixels(
   //parameters to manipulate
   BufferedImage image, int[] rawPixels,
   //brightness parameters
   int grayscaleThreshold, boolean inside,

   int offsetX, int offsetY,//offsets needed by non-constant, per pixel pnt's
   PrecalcedPnt pnt,
   AlpCompStrat strat)
   {
      boolean changed = false;
      boolean outside = !inside;
      int newPixel;
      int imageWidth = image.getWidth();
      int imageHeight = image.getHeight();
      for (int y = imageHeight-1; y >= 0; y--)
      {
         int yWidth = y*imageWidth;
         for (int x = imageWidth-1; x >= 0; x--)
         {
            // setPixel runs for every pixel, including ones skipped below, always with canvas
            // coordinates.
            if (pnt.positionDependent)
               pnt.setPixel(x+offsetX, y+offsetY);

            // Only the value 0 is skipped, so a pixel with zero alpha but colour bits set is still
            // processed.
            int tempPixel = rawPixels[x+yWidth];
            //if not transparent
            if (tempPixel != 0)
            {
               int tempR = (tempPixel>>16)&0xFF;
               int tempG = (tempPixel>>8)&0xFF;
               int tempB = tempPixel&0xFF;
               // Sums range over 0..765. With threshold 300, a pixel (100, 100, 100) sums to
               // exactly 300, so it is blended when inside is false and left raw when inside is
               // true.
               int sum = tempR+tempG+tempB;
               //if this pixel is above some threshold, OR
               //if this pixel is below some threshold, and
               //outside the space determined by the threshold
               if ((outside && sum >= grayscaleThreshold) ||
                  (inside && sum < grayscaleThreshold))
               {

                  // Blending always starts from the raw value, not the image's current pixel, so
                  // repeated calls do not compound, and the else branch undoes an earlier call's
                  // blend.
                  newPixel = strat.blendPixels(pnt.colour, tempPixel);

                  if (newPixel != image.getRGB(x, y))
                  {
                     image.setRGB(x, y, newPixel);
                     changed = true;
                  }
               }
               else
               //otherwise put the original pixel back
               if (tempPixel != image.getRGB(x, y))
               {
                  image.setRGB(x, y, tempPixel);
                  changed = true;
               }
            }
         }
      } //next row

      return changed;
   } //blendPixels


   //ensures that only colours are affected, not the ALPHA (opacity) component.
   static boolean applyDuotone(BufferedImage image, int[] rawPixels, int duotoneOffset)
   {
      boolean changed = false;
      int newPixel, newR, newG, grey, tempB, tempPixel;
      int imageWidth = image.getWidth();
      int imageHeight = image.getHeight();
      for (int y = imageHeight-1; y >= 0; y--)
      {
         int yWidth = y*imageWidth;
         for (int x = imageWidth-1; x >= 0; x--)
         {
            tempPixel = rawPixels[x+yWidth];
            //if not transparent
            //......
            // |___This little beauty is the ALPHA
            //       component of the pixel. Mask it off,
            //       and store it back in the answer pixel
            if ((newPixel = (tempPixel&0xFF000000)) != 0)
            {
               //get the average to create a grey tone
               grey = ((tempPixel>>16)&0xFF)+((tempPixel>>8)&0xFF)+(tempPixel&0xFF);
               // Example: a pixel (90, 120, 150) averages to 120 by integer division, giving red
               // 160, green 140 and, with duotoneOffset 30, blue 90. A negative offset raises blue
               // instead, capped at 255; only pixels with alpha 0 are skipped.
               grey /= 3;
               newR = grey+40;
               if (newR > 255)
                  newR = 255;
               newPixel = newPixel|(newR<<16);
               newG = grey+20;
               if (newG > 255)
                  newG = 255;
               newPixel = newPixel|(newG<<8);
               tempB = (grey-duotoneOffset);
               if (tempB < 0)
                  tempB = 0;
               else if (tempB > 255)
                  tempB = 255;
               newPixel = newPixel|tempB;

               if (newPixel != image.getRGB(x, y))
               {
                  image.setRGB(x, y, newPixel);
                  changed = true;
               }
            }
         }
      } //next row

      return changed;
   } //applyDuotone


   //inverts the bits selected by maskColour wherever the operable allows it
   static BufferedImage invert(BufferedImage src, BufferedImage mask, int maskColour, PntOperable operable)
   {
      // With a mask image the result goes into it and src is left unchanged; without one src is
      // inverted in place. Pixels the operable rejects keep whatever dest already holds, and mask
      // must be at least as large as src.
      BufferedImage dest = (mask == null) ? src : mask;
      final int WIDTH = src.getWidth(), HEIGHT = src.getHeight();
      final int INVERTED_MASK = ~maskColour;
      for (int y = 0; y < HEIGHT; y++)
         for (int x = 0; x < WIDTH; x++)
            if (operable.isPixelEditable(x, y))
            {
               int argb = src.getRGB(x, y);
               // Bits set in maskColour are flipped and the rest are kept: maskColour 0x00FFFFFF
               // turns 0xFF102030 into 0xFFEFDFCF and leaves alpha alone.
               dest.setRGB(x, y, (argb&INVERTED_MASK)|(~argb&maskColour));
            }
      return dest;
   }


   static BufferedImage solarize(BufferedImage src, BufferedImage dest)
   {
      SolarizeFilter filter = new SolarizeFilter();
      if (dest == null)
      {
         return filter.filter(src, null);
      }
      filter.filter(src, dest);
      return dest;
   }


   static BufferedImage posterize(int level, BufferedImage src, BufferedImage dest)
   {
      PosterizeFilter filter;
      filter = new PosterizeFilter();
      filter.setNumLevels(level);
      if (dest == null)
         return filter.filter(src, null);
      filter.filter(src, dest);
      return dest;
   }


   static BufferedImage diffuse(float amount, BufferedImage src, BufferedImage dest)
   {
      DiffuseFilter filter;
      filter = new DiffuseFilter();
      filter.setScale(amount);
      if (dest == null)
         return filter.filter(src, null);
      filter.filter(src, dest);
      return dest;
   }


   static BufferedImage dissolve(float amount, BufferedImage src, BufferedImage dest)
   {
      DissolveFilter filter;
      filter = new DissolveFilter();
      filter.setDensity(amount);
      if (dest == null)
         return filter.filter(src, null);
      filter.filter(src, dest);
      return dest;
   }


   static BufferedImage applyGain(float gain, float bias, BufferedImage src, BufferedImage dest)
   {
      GainFilter filter;
      filter = new GainFilter();
      filter.setGain(gain);
      filter.setBias(bias);
      if (dest == null)
      {
         return filter.filter(src, null);
      }
      filter.filter(src, dest);
      return dest;
   }


   //amountBG means how much blue goes into the green one, etc..
   static void channelMix(int amountBG, int intoR, int amountRB, int intoG, int amountGR, int intoB,
                          BufferedImage src, BufferedImage dest)
   {
      ChannelMixFilter filter;
      filter = new ChannelMixFilter();
      filter.setBlueGreen(amountBG);
      filter.setRedBlue(amountRB);
      filter.setGreenRed(amountGR);
      filter.setIntoR(intoR);
      filter.setIntoG(intoG);
      filter.setIntoB(intoB);
      // Unlike the wrappers above, the result is written only into dest, which the caller
      // supplies; nothing is returned.
      filter.filter(src, dest);
   } //channelMix


   static void applyOffset(int x, int y, BufferedImage src, BufferedImage dest)
   {
      OffsetFilter filter;
      filter = new OffsetFilter();
      filter.setXOffset(x);
      filter.setYOffset(y);
      // Like channelMix, the result is written into the caller's dest and nothing is returned.
      filter.filter(src, dest);
   }
}
