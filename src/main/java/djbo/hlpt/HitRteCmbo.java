/*
 * Supplies a combo box of spray hit rates whose 100 items are the integers 0 to 99. Each item is
 * shown and read as 100 minus itself, so the list runs from 100% down to 1%. The renderer draws
 * each rate as a percentage label next to a speckled sample icon whose dot density matches the
 * rate.
 */
package djbo.hlpt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

final class HitRteCmbo extends AbstractHlCmbo
{
   HitRteCmbo(HFrm frame)
   {
      super(frame);
   } //ctor


   @Override
   final String getDefaultToolTip()
   {
      return Lang.instance.sprayHitRateTip;
   }

   @Override
   final String getLabelText()
   {
      return Lang.instance.sprayHitRate+": ";
   }

   @Override
   final ListCellRenderer createRenderer()
   {
      return new _DnsComboRenderer();
   }

   @Override
   final Object[] createItems()
   {
      // Item i stands for a hit rate of 100-i percent; the renderer uses the item values, while
      // getHitRate reads only the selected index.
      Object[] array = new Object[100];
      for (int i = 0; i < array.length; i++)
         array[i] = new Integer(i);
      return array;
   }

   @Override
   final int getMaxRowCount()
   {
      return 20;
   }


   final double getHitRate()
   {
      // Example: index 0 gives (100-0)/100 = 1.0, index 75 gives 0.25 and index 99 gives 0.01.
      // This relies on each item sitting at its own index, as createItems builds them.
      double hitRate = getComboBox().getSelectedIndex();
      hitRate = 100-hitRate;
      return hitRate/100;
   }


   private class _DnsComboRenderer extends JLabel implements ListCellRenderer
   {
      private _DnsComboRenderer()
      {
         setOpaque(true);
         setHorizontalAlignment(LEFT);
         setVerticalAlignment(CENTER);
         setPreferredSize(new Dimension(70, 16));
      } //ctor


      public Component getListCellRendererComponent(JList jlist, Object item, int index,
                                                    boolean isSelected, boolean cellHasFocus)
      {
         // Same mapping as getHitRate: item 30 renders as 70%.
         int value = 100-((Integer)item).intValue();
         Color background, foreground;
         if (isSelected)
         {
            background = jlist.getSelectionBackground();
            foreground = jlist.getSelectionForeground();
         }
         else
         {
            background = jlist.getBackground();
            foreground = jlist.getForeground();
         }
         foreground = Cols.adjustBrightness(foreground, -30, 0);

         setBackground(background);
         setForeground(foreground);

         BufferedImage image = ImUtils.createArgb(30, 16);
         int argb = foreground.getRGB();
         double chance = value/100.0;
         // The fixed seed gives every cell and every repaint the same random sequence. A higher
         // rate therefore shows the lower rate's dots plus more, and rates differ only in density.
         Random random = new Random(99);
         // Only rows 1 to 14 are dotted, so the top and bottom rows of the 16-pixel icon stay
         // unpainted.
         for (int xx = 29; xx >= 0; xx--)
            for (int yy = 14; yy >= 1; yy--)
               if (random.nextDouble() <= chance)
                  image.setRGB(xx, yy, argb);
         setIcon(new ImageIcon(image));

         setText(value+"%");
         setFont(jlist.getFont());
         return this;
      }
   }
}
