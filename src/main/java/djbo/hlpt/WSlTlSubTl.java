/*
 * Selects image pixels by colour similarity to a clicked seed pixel, turning the matches into a
 * byte mask wrapped in an ImGraphOvrl that the canvas shows as its selection. In local mode
 * buildFloodMask grows a connected region breadth-first, records the region's border pixels as
 * edge points and can also fill enclosed holes. In global mode buildRectMask tests every pixel in
 * the search area on its own. The comparison uses RGB, hue, saturation, lightness or brightness,
 * as picked by the tool's channel helper. Tolerance, include-inside, local/global and
 * 4/8-neighbour settings live in two panels, are saved through PFileManager, and each change
 * reruns selectAt at the stored anchor with the stored clip shape.
 */
package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Sub-tool that overrides the panel, settings and input hooks of SlTlSubTl and builds the
 * selection masks itself, working through the inherited slideTool, frame and canvas fields.
 */
final class WSlTlSubTl
  extends SlTlSubTl
{
  /**
   * Supplies the tolerance for both mask builders. getRoundedValue lies between 0 and 255 as set
   * up in createPanel, and 255 is treated specially: the global builder then selects every pixel
   * in bounds, and the hue test then accepts gray pixels.
   */
  private ColChannelBar toleranceBar;
  /**
   * Passed as includeInside to buildFloodMask. It is shown only while local mode is selected,
   * because the global builder never reads it.
   */
  private JToggleButton includeInsideButton;
  /**
   * Its selection decides in selectAt between the connected flood fill and the whole-area scan. It
   * also controls whether the local-only controls are visible.
   */
  private JRadioButton localRadio;
  private JRadioButton globalRadio;
  /**
   * When selected, the flood fill and the hole walk use eight neighbours per pixel instead of
   * four.
   */
  private JToggleButton eightNeighbourButton;
  
  WSlTlSubTl(HFrm frame, ImCanv canvas, BaseAraSlMvTl tool)
  {
    super(frame, canvas, tool);
  }
  
  @Override
  final JPanel createPanel()
  {
    this.toleranceBar = ColChannelBFactory.createBar(128, 15, true, 0.0D, 255.0D, PFileManager.getInt("scissors_wand", 0), (byte)2, 1.0D, new JLabel(UIUtils.loadIcon("small_wand.gif")));
    
    this.toleranceBar.bindKeys(this.frame);
    
    // Each tolerance change recomputes the current selection at once, without waiting for a new
    // click.
    this.toleranceBar.setChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent event)
      {
        WSlTlSubTl.this.updateSelection();
      }
    }, false);
    ImageIcon icon = UIUtils.loadIcon("wandlass_ins.gif");
    
    this.includeInsideButton = UIUtils.createToggleButton(UIUtils.loadIcon("wandlass_no_ins.gif"), icon, 4, 4, Lang.instance.wandIncludeInsideTip);
    
    this.frame.bindKeyActions(this.includeInsideButton, null);
    // Include-inside defaults to on when no preference is stored.
    this.includeInsideButton.setSelected(PFileManager.getBoolean("scissors_wand_inc_inside", true));
    
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    panel.add(this.toleranceBar.getPanel());
    panel.add(UIUtils.createSpacerPanel(3, 1));
    panel.add(this.includeInsideButton);
    
    // Toggling include-inside also recomputes, so holes are filled or reopened straight away.
    this.includeInsideButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        WSlTlSubTl.this.updateSelection();
      }
    });
    
    return panel;
  }
  
  @Override
  final JPanel createOptionsPanel()
  {
    // The saved flag picks which radio starts selected; local is the default.
    boolean local = PFileManager.getBoolean("scissors_wand_sel_local", true);
    this.globalRadio = new JRadioButton(Lang.instance.wandSelectGlobal, !local);
    Font font = this.globalRadio.getFont().deriveFont(Font.ITALIC);
    this.frame.bindKeyActions(this.globalRadio, null);
    this.globalRadio.setFont(font);
    this.globalRadio.setToolTipText(Lang.instance.wandSelectGlobalTip);
    this.localRadio = new JRadioButton(Lang.instance.wandSelectLocal, local);
    this.frame.bindKeyActions(this.localRadio, null);
    this.localRadio.setFont(font);
    this.localRadio.setToolTipText(Lang.instance.wandSelectLocalTip);
    
    // Sharing one ButtonGroup keeps the two radios exclusive, so localRadio alone decides the mode
    // everywhere else.
    ButtonGroup group = new ButtonGroup();
    group.add(this.localRadio);
    group.add(this.globalRadio);
    JPanel panel = new JPanel(new GridLayout(2, 1));
    panel.add(this.localRadio);
    panel.add(this.globalRadio);
    
    // In global mode the local-only controls start hidden; the listener below keeps them in step
    // from then on.
    this.includeInsideButton.setVisible(this.localRadio.isSelected());
    
    this.eightNeighbourButton = UIUtils.createToggleButton("neighbour4.gif", "neighbour8.gif", 5, 4, Lang.instance.neighbourModeTip);
    
    this.frame.bindKeyActions(this.eightNeighbourButton, null);
    // With no stored "wand_neigh_8" preference, four-neighbour mode is used.
    this.eightNeighbourButton.setSelected(PFileManager.getBoolean("wand_neigh_8", false));
    
    JPanel neighbourPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
    neighbourPanel.add(new JLabel(Lang.instance.neighbours + ":"));
    neighbourPanel.add(this.eightNeighbourButton);
    neighbourPanel.setVisible(this.localRadio.isSelected());
    
    ItemListener listener = new ItemListener()
    {
      public void itemStateChanged(ItemEvent event)
      {
        // A radio switch fires DESELECTED on one button and SELECTED on the other. Letting only
        // SELECTED through avoids a double recompute. The neighbour toggle passes on both states,
        // because either state changes the flood result.
        if ((event.getStateChange() == ItemEvent.SELECTED) || (event.getSource() == WSlTlSubTl.this.eightNeighbourButton))
        {
          WSlTlSubTl.this.includeInsideButton.setVisible(WSlTlSubTl.this.localRadio.isSelected());
          neighbourPanel.setVisible(WSlTlSubTl.this.localRadio.isSelected());
          WSlTlSubTl.this.updateSelection();
        }
      }
    };
    this.localRadio.addItemListener(listener);
    this.globalRadio.addItemListener(listener);
    this.eightNeighbourButton.addItemListener(listener);
    
    JPanel outerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 15, 0));
    outerPanel.add(panel);
    outerPanel.add(neighbourPanel);
    
    return outerPanel;
  }
  
  @Override
  final void saveSettings()
  {
    PFileManager.setInt("scissors_wand", this.toleranceBar.getRoundedValue());
    PFileManager.setBoolean("scissors_wand_inc_inside", this.includeInsideButton.isSelected());
    PFileManager.setBoolean("scissors_wand_sel_local", this.localRadio.isSelected());
    PFileManager.setBoolean("wand_neigh_8", this.eightNeighbourButton.isSelected());
  }
  
  @Override
  final void setToleranceEnabled(boolean enabled)
  {
    this.toleranceBar.setEnabled(enabled);
  }
  
  @Override
  final void handleInput(PaintOpInfo info)
  {
    // In state 3, or in state 2 with the input point inside the current selection, the input goes
    // to the tool's own paint op. Any other input starts a new selection at that pixel, clipped by
    // the tool's current ghost shape, and runs it through runBusyAction.
    if ((this.slideTool.state == 3) || ((this.slideTool.state == 2) && (this.slideTool.selection.containsPoint(info.coord.x, info.coord.y))))
    {
      this.slideTool.applyPaintOp(info);
    }
    else
    {
      this.frame.runBusyAction(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          WSlTlSubTl.this.selectAt(info.coord.x, info.coord.y, WSlTlSubTl.this.slideTool.ghostShape);
        }
      }, null);
    }
  }
  
  /**
   * Recomputes the selection for seed (x, y) and installs it. A seed outside the image does
   * nothing. A null mask resets the canvas selection. Otherwise the new mask becomes the selection
   * overlay, the tool enters state 2, and the seed is stored so that updateSelection can rebuild
   * from it later.
   */
  final void selectAt(int x, int y, GhostDashLnShapeGraphOvrl overlay)
  {
    BufferedImage image = this.canvas.getWorkingImage();
    int imgW = image.getWidth();
    int imgH = image.getHeight();
    
    // Clicks off the image are ignored before any bounds or mask work starts.
    if ((x < 0) || (y < 0) || (x >= imgW) || (y >= imgH)) {
      return;
    }
    Rectangle bounds;
    // A click inside the pending shape limits the search to that shape's bounds. The builders also
    // reject pixels outside the shape itself. A click outside it drops the shape, so it clips
    // neither this search nor later recomputes.
    if ((overlay != null) && (overlay.containsPoint(x, y)))
    {
      bounds = overlay.getBounds();
    }
    else
    {
      bounds = new Rectangle(0, 0, imgW, imgH);
      overlay = null;
    }
    // The seed has already been checked against the image, so either builder returns null only
    // when the seed pixel has zero alpha.
    ImGraphOvrl ova = null;
    if (this.localRadio.isSelected())
    {
      ova = buildFloodMask(image, x, y, this.toleranceBar.getRoundedValue(), bounds, overlay, this.includeInsideButton.isSelected());
    }
    else
    {
      ova = buildRectMask(image, x, y, this.toleranceBar.getRoundedValue(), bounds, overlay);
    }
    if (ova == null)
    {
      this.canvas.selection.reset();
    }
    else
    {
      // The ghost shape leaves the drawn overlays but is kept as pendingGhostShape, the clip that
      // updateSelection passes back on every recompute. If overlay was dropped above, that clip
      // becomes null.
      this.slideTool.graphOverlays.remove(this.slideTool.ghostShape);
      this.slideTool.ghostShape = null;
      this.slideTool.pendingGhostShape = overlay;
      this.canvas.selection.setOverlay(ova);
      this.slideTool.hasPending = true;
      // State 2 is the same value handleInput checks, so a later input inside this selection goes
      // to applyPaintOp instead of starting a new selection.
      this.slideTool.setState((byte)2);
      this.canvas.selection.getOverlay().setAnimated(true);
      
      // The seed is stored as the anchor so later tolerance or mode changes rebuild from the same
      // pixel. The last and start points are reset to the seed as well.
      this.slideTool.anchorX = x;
      this.slideTool.anchorY = y;
      this.slideTool.lastX = x;
      this.slideTool.lastY = y;
      this.slideTool.startX = x;
      this.slideTool.startY = y;
      this.slideTool.refreshOverlayVisibility(false);
      
      this.canvas.repaint();
    }
  }
  
  @Override
  final void refreshSelection()
  {
    // Any outside request to refresh goes through the same guarded, busy-wrapped rebuild as an
    // option change.
    updateSelection();
  }
  
  final void updateSelection()
  {
    // Recomputes only when a selection overlay exists and the tool reports it editable, so
    // changing options with no selection does nothing. The rebuild reuses the anchor and
    // pendingGhostShape stored by the last successful selectAt.
    if ((this.slideTool.selection.hasOverlay()) && (this.slideTool.isEditable())) {
      this.frame.runBusyAction(new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          WSlTlSubTl.this.selectAt(WSlTlSubTl.this.slideTool.anchorX, WSlTlSubTl.this.slideTool.anchorY, WSlTlSubTl.this.slideTool.pendingGhostShape);
        }
      }, null);
    }
  }
  
  /**
   * Breadth-first flood fill from the seed. It takes pixels that match the seed within tolerance
   * in the chosen channel, limited to the clamped bounds and, when mask is non-null, to the shape.
   * It returns null for a seed outside the image or with zero alpha. Otherwise it returns mask2,
   * with 1 per selected pixel in row-major order over realBounds, together with the edge-point
   * set, both wrapped in an ImGraphOvrl.
   */
  private ImGraphOvrl buildFloodMask(BufferedImage image, int xPos, int yPos, int numTolerance, Rectangle bounds, GhostDashLnShapeGraphOvrl mask, boolean includeInside)
  {
    ImGraphOvrl newMask = null;
    int imgW = image.getWidth();
    int imgH = image.getHeight();
    int clickPix;
    if ((xPos >= 0) && (yPos >= 0) && (xPos < imgW) && (yPos < imgH)) {
      clickPix = image.getRGB(xPos, yPos);
      // A seed with alpha 0 yields no mask, and selectAt turns that into a selection reset.
      if ((clickPix >> 24 & 0xFF) != 0)
      {
        boolean useEight = this.eightNeighbourButton.isSelected();
        
        // each row: neighbour x, neighbour y, edge bit set when that neighbour is not filled
        int[][] dirs = new int[useEight ? 8 : 4][3];
        // Geo.fillNeighbours refills columns 0 and 1 for each pixel, so only the bit column is set
        // here, once. The four extra rows in eight-neighbour mode carry combinations of the same
        // four bits (5, 3, 3, 7), so edgeBits always stays between 0 and 15.
        dirs[0][2] = 1;
        dirs[1][2] = 2;
        dirs[2][2] = 4;
        dirs[3][2] = 8;
        if (useEight)
        {
          dirs[4][2] = 5;
          dirs[5][2] = 3;
          dirs[6][2] = 3;
          dirs[7][2] = 7;
        }
        // The bounds are made inclusive and clamped to the image: right is x + width and bottom is
        // y + height, each capped at the last pixel. For a 100x50 image with full-image bounds
        // this gives right 99, bottom 49 and realBounds 100x50. For bounds (10, 20, 30, 40) in
        // that image it gives right 40, bottom 49 after capping 60, and realBounds 31x30.
        int boundsLeft = bounds.x;
        int boundsRight = bounds.x + bounds.width;
        int boundsTop = bounds.y;
        int boundsBottom = bounds.y + bounds.height;
        
        int imgMaxX = imgW - 1;
        int imgMaxY = imgH - 1;
        if (boundsLeft < 0) {
          boundsLeft = 0;
        }
        if (boundsTop < 0) {
          boundsTop = 0;
        }
        if (boundsRight < 0) {
          boundsRight = 0;
        }
        if (boundsBottom < 0) {
          boundsBottom = 0;
        }
        if (boundsLeft > imgMaxX) {
          boundsLeft = imgMaxX;
        }
        if (boundsTop > imgMaxY) {
          boundsTop = imgMaxY;
        }
        if (boundsRight > imgMaxX) {
          boundsRight = imgMaxX;
        }
        if (boundsBottom > imgMaxY) {
          boundsBottom = imgMaxY;
        }
        // Width and height add one because both limits are inclusive. Every mask2 index is (y -
        // top) * areaW + (x - left).
        Rectangle realBounds = new Rectangle(boundsLeft, boundsTop, boundsRight - boundsLeft + 1, boundsBottom - boundsTop + 1);
        
        int areaW = realBounds.width;
        int areaH = realBounds.height;
        
        Point munchPoint = new Point(xPos, yPos);
        
        // Collects edge points: selected pixels with at least one neighbour outside the search
        // area or outside the tolerance. The HashSet is pre-sized to roughly the perimeter of the
        // bounds.
        EdgePoints beenChecked = new EdgePoints(new HashSet(areaW * 2 + areaH * 2));
        
        // FIFO queue of candidate pixels. Different neighbours may queue the same pixel several
        // times; the mask2 check on dequeue turns repeats into no-ops. The seed is marked without
        // any colour test.
        LinkedList<int[]> toCheck = new LinkedList();
        toCheck.addLast(new int[] { munchPoint.x, munchPoint.y });
        // 1 = selected; while filling holes 2 = being examined, 3 = reaches the search border
        byte[] mask2 = new byte[areaW * areaH];
        int[] current;
        // Channel selector from the tool. As the branches below show, 0 compares R, G and B
        // separately, 1 compares hue, 2 brightness, 3 saturation and 4 lightness.
        int mode = this.slideTool.channelHelper.getChannel();
        
        if (0 == mode)
        {
          // Each neighbour is compared with the seed colour, not with the pixel it was reached
          // from, so small differences cannot add up along a gradient. Each of R, G and B must lie
          // within its own closed range from Cols.channelRanges.
          int[][] condition = Cols.channelRanges(clickPix, numTolerance);
          int rMin = condition[0][0];
          int rMax = condition[0][1];
          int gMin = condition[1][0];
          int gMax = condition[1][1];
          int bMin = condition[2][0];
          int bMax = condition[2][1];
          
          while (!toCheck.isEmpty())
          {
            current = toCheck.removeFirst();
            int cX = current[0];
            int cY = current[1];
            // Only in-bounds neighbours are ever queued, so apart from the seed every queued pixel
            // has an index inside mask2.
            int offsetY = cY - boundsTop;
            int offsetX = cX - boundsLeft;
            int index = offsetY * areaW + offsetX;
            if (mask2[index] != 1)
            {
              mask2[index] = 1;
              
              // Overwrites the coordinate columns of dirs with this pixel's neighbours and leaves
              // the bit column untouched.
              Geo.fillNeighbours(dirs, cX, cY, useEight);
              
              byte newMaskByte = 0;
              
              for (int i = 0; i < dirs.length; i++)
              {
                int neighX = dirs[i][0];
                int neighY = dirs[i][1];
                
                // A neighbour outside the inclusive bounds or outside the clip shape counts as
                // border. It sets its edge bit without the image being read.
                if ((neighX < boundsLeft) || (neighY < boundsTop) || (neighX > boundsRight) || (neighY > boundsBottom) || ((mask != null) && (!mask.containsPoint(neighX, neighY))))
                {
                  newMaskByte = (byte)(newMaskByte | dirs[i][2]);
                }
                else
                {
                  int neighPix = image.getRGB(neighX, neighY);
                  int neighR = neighPix >> 16 & 0xFF;
                  int neighG = neighPix >> 8 & 0xFF;
                  int neighB = neighPix & 0xFF;
                  // A matching neighbour is queued even if it is already selected. A non-match
                  // sets the edge bit, and the flood stops in that direction.
                  if ((neighR >= rMin) && (neighR <= rMax) && (neighG >= gMin) && (neighG <= gMax) && (neighB >= bMin) && (neighB <= bMax))
                  {
                    toCheck.addLast(new int[] { neighX, neighY });
                  }
                  else
                  {
                    newMaskByte = (byte)(newMaskByte | dirs[i][2]);
                  }
                }
              }
              // Only pixels with at least one edge bit join beenChecked; interior pixels are
              // recorded in mask2 alone.
              if (newMaskByte != 0)
              {
                final byte fixedMask = newMaskByte;
                
                // An anonymous Point subclass tags the coordinates with this pixel's edge bits,
                // copied in through the final local fixedMask.
                Point newPoint = new Point(cX, cY)
                {
                  byte edgeBits = fixedMask;
                };
                beenChecked.add(newPoint);
              }
            }
          }
        }
        else if (3 == mode)
        {
          // The saturation, hue, lightness and brightness branches repeat the same walk and differ
          // only in the per-neighbour test. Here the neighbour's saturation must lie in the closed
          // range from Cols.saturationRange.
          float[] range = Cols.saturationRange(clickPix, numTolerance);
          float min = range[0];
          float max = range[1];
          
          while (!toCheck.isEmpty())
          {
            current = toCheck.removeFirst();
            int cX = current[0];
            int cY = current[1];
            int offsetY = cY - boundsTop;
            int offsetX = cX - boundsLeft;
            int index = offsetY * areaW + offsetX;
            if (mask2[index] != 1)
            {
              mask2[index] = 1;
              
              Geo.fillNeighbours(dirs, cX, cY, useEight);
              
              byte newMaskByte = 0;
              
              for (int i = 0; i < dirs.length; i++)
              {
                int neighX = dirs[i][0];
                int neighY = dirs[i][1];
                
                if ((neighX < boundsLeft) || (neighY < boundsTop) || (neighX > boundsRight) || (neighY > boundsBottom) || ((mask != null) && (!mask.containsPoint(neighX, neighY))))
                {
                  newMaskByte = (byte)(newMaskByte | dirs[i][2]);
                }
                else
                {
                  float neighValue = ImUtils.saturation(image.getRGB(neighX, neighY));
                  if ((neighValue >= min) && (neighValue <= max))
                  {
                    toCheck.addLast(new int[] { neighX, neighY });
                  }
                  else
                  {
                    newMaskByte = (byte)(newMaskByte | dirs[i][2]);
                  }
                }
              }
              if (newMaskByte != 0)
              {
                final byte fixedMask = newMaskByte;
                
                Point newPoint = new Point(cX, cY)
                {
                  byte edgeBits = fixedMask;
                };
                beenChecked.add(newPoint);
              }
            }
          }
        }
        else if (1 == mode)
        {
          if (Cols.isGray(clickPix))
          {
            // no usable hue: fall back to the brightness comparison below
            mode = 2;
            // The tolerance drops to 0 unless it is exactly 255. A tolerance of 100 on a gray seed
            // therefore becomes an exact brightness match, while 255 keeps the full range.
            if (numTolerance < 255) {
              numTolerance = 0;
            }
          }
          else
          {
            // The hue tolerance is halved before the ranges are built, so a tolerance of 40 passes
            // 20.0. Three ranges come back, and a neighbour matches if its hue falls in any one of
            // them.
            float[][] hueRanges = Cols.hueRanges(clickPix, numTolerance * 0.5F);
            float loHue0 = hueRanges[0][0];
            float hiHue0 = hueRanges[0][1];
            float loHue1 = hueRanges[1][0];
            float hiHue1 = hueRanges[1][1];
            float loHue2 = hueRanges[2][0];
            float hiHue2 = hueRanges[2][1];
            
            while (!toCheck.isEmpty())
            {
              current = toCheck.removeFirst();
              int cX = current[0];
              int cY = current[1];
              int offsetY = cY - boundsTop;
              int offsetX = cX - boundsLeft;
              int index = offsetY * areaW + offsetX;
              if (mask2[index] != 1)
              {
                mask2[index] = 1;
                
                Geo.fillNeighbours(dirs, cX, cY, useEight);
                
                byte newMaskByte = 0;
                
                for (int i = 0; i < dirs.length; i++)
                {
                  int neighX = dirs[i][0];
                  int neighY = dirs[i][1];
                  
                  if ((neighX < boundsLeft) || (neighY < boundsTop) || (neighX > boundsRight) || (neighY > boundsBottom) || ((mask != null) && (!mask.containsPoint(neighX, neighY))))
                  {
                    newMaskByte = (byte)(newMaskByte | dirs[i][2]);
                  }
                  else
                  {
                    int neighPix = image.getRGB(neighX, neighY);
                    float neighHue = ImUtils.hue(neighPix);
                    // Gray neighbours are rejected unless the tolerance is 255, because their hue
                    // does not reflect a colour.
                    if (((numTolerance == 255) || (!Cols.isGray(neighPix))) && (((neighHue >= loHue1) && (neighHue <= hiHue1)) || ((neighHue >= loHue2) && (neighHue <= hiHue2)) || ((neighHue >= loHue0) && (neighHue <= hiHue0))))
                    {
                      toCheck.addLast(new int[] { neighX, neighY });
                    }
                    else
                    {
                      newMaskByte = (byte)(newMaskByte | dirs[i][2]);
                    }
                  }
                }
                if (newMaskByte != 0)
                {
                  final byte fixedMask = newMaskByte;
                  
                  Point newPoint = new Point(cX, cY)
                  {
                    byte edgeBits = fixedMask;
                  };
                  beenChecked.add(newPoint);
                }
              }
            }
          }
        }
        else if (4 == mode)
        {
          // Lightness test against the closed range from Cols.lightnessRange around the seed.
          float[] range = Cols.lightnessRange(clickPix, numTolerance);
          float min = range[0];
          float max = range[1];
          
          while (!toCheck.isEmpty())
          {
            current = toCheck.removeFirst();
            int cX = current[0];
            int cY = current[1];
            int offsetY = cY - boundsTop;
            int offsetX = cX - boundsLeft;
            int index = offsetY * areaW + offsetX;
            if (mask2[index] != 1)
            {
              mask2[index] = 1;
              
              Geo.fillNeighbours(dirs, cX, cY, useEight);
              
              byte newMaskByte = 0;
              
              for (int i = 0; i < dirs.length; i++)
              {
                int neighX = dirs[i][0];
                int neighY = dirs[i][1];
                
                if ((neighX < boundsLeft) || (neighY < boundsTop) || (neighX > boundsRight) || (neighY > boundsBottom) || ((mask != null) && (!mask.containsPoint(neighX, neighY))))
                {
                  newMaskByte = (byte)(newMaskByte | dirs[i][2]);
                }
                else
                {
                  float neighValue = ImUtils.lightness(image.getRGB(neighX, neighY));
                  if ((neighValue >= min) && (neighValue <= max))
                  {
                    toCheck.addLast(new int[] { neighX, neighY });
                  }
                  else
                  {
                    newMaskByte = (byte)(newMaskByte | dirs[i][2]);
                  }
                }
              }
              if (newMaskByte != 0)
              {
                final byte fixedMask = newMaskByte;
                
                Point newPoint = new Point(cX, cY)
                {
                  byte edgeBits = fixedMask;
                };
                beenChecked.add(newPoint);
              }
            }
          }
        }
        // This is a plain if rather than an else-if, so the gray-seed fallback from the hue branch
        // also lands here. At that point toCheck still holds only the seed, because the hue loop
        // never ran.
        if (2 == mode)
        {
          float[] range = Cols.brightnessRange(clickPix, numTolerance);
          float min = range[0];
          float max = range[1];
          
          while (!toCheck.isEmpty())
          {
            current = toCheck.removeFirst();
            int cX = current[0];
            int cY = current[1];
            
            int offsetY = cY - boundsTop;
            int offsetX = cX - boundsLeft;
            int index = offsetY * areaW + offsetX;
            if (mask2[index] != 1)
            {
              mask2[index] = 1;
              
              Geo.fillNeighbours(dirs, cX, cY, useEight);
              
              byte newMaskByte = 0;
              
              for (int i = 0; i < dirs.length; i++)
              {
                int neighX = dirs[i][0];
                int neighY = dirs[i][1];
                
                if ((neighX < boundsLeft) || (neighY < boundsTop) || (neighX > boundsRight) || (neighY > boundsBottom) || ((mask != null) && (!mask.containsPoint(neighX, neighY))))
                {
                  newMaskByte = (byte)(newMaskByte | dirs[i][2]);
                }
                else
                {
                  // Brightness of each neighbour is compared with the range from
                  // Cols.brightnessRange around the seed.
                  float neighValue = ImUtils.brightness(image.getRGB(neighX, neighY));
                  if ((neighValue >= min) && (neighValue <= max))
                  {
                    toCheck.addLast(new int[] { neighX, neighY });
                  }
                  else
                  {
                    newMaskByte = (byte)(newMaskByte | dirs[i][2]);
                  }
                }
              }
              if (newMaskByte != 0)
              {
                final byte fixedMask = newMaskByte;
                
                Point newPoint = new Point(cX, cY)
                {
                  byte edgeBits = fixedMask;
                };
                beenChecked.add(newPoint);
              }
            }
          }
        }
        // Hole filling switches to selected every unselected region that lies inside the bounding
        // box of the edge points and never touches that box's border or the outside of the clip
        // shape. If beenChecked is empty, the minimums stay at MAX_VALUE and both scans run zero
        // times.
        if (includeInside)
        {
          // These limits form the bounding box of the edge points. The extreme selected pixels in
          // each direction are always edge points, so every selected pixel lies inside this box.
          int minNotFound = Integer.MAX_VALUE;
          int maxNotFound = Integer.MIN_VALUE;
          
          int minY = Integer.MAX_VALUE;
          int maxY = Integer.MIN_VALUE;
          
          Iterator roIter = beenChecked.iterator();
          while (roIter.hasNext())
          {
            Point found = (Point)roIter.next();
            if (found.x < minNotFound) {
              minNotFound = found.x;
            }
            if (found.x > maxNotFound) {
              maxNotFound = found.x;
            }
            if (found.y < minY) {
              minY = found.y;
            }
            if (found.y > maxY) {
              maxY = found.y;
            }
          }
          boolean isIsolated = true;
          LinkedList<int[]> holeQueue = null;
          
          // unselected areas that never reach the edge box are holes and get selected too
          for (int z = maxY; z >= minY; z--)
          {
            int zOffset = (z - boundsTop) * areaW;
            // The scan runs from bottom-right to top-left. Each zero cell starts a new region
            // walk; cells already marked 2 or 3 by earlier walks are skipped.
            for (int x = maxNotFound; x >= minNotFound; x--) {
              if (mask2[(zOffset + (x - boundsLeft))] == 0)
              {
                holeQueue = new LinkedList();
                
                // isIsolated turns false as soon as any cell of the region has a neighbour outside
                // the box or outside the clip shape. areaMin/Max track the region's own bounding
                // box so the relabel passes below stay small.
                isIsolated = true;
                int areaMinX = x;
                int areaMaxX = x;
                int areaMinY = z;
                int areaMaxY = z;
                
                holeQueue.addLast(new int[] { x, z });
                while (!holeQueue.isEmpty())
                {
                  current = holeQueue.removeFirst();
                  int cX = current[0];
                  int cY = current[1];
                  int offsetY = cY - boundsTop;
                  int offsetX = cX - boundsLeft;
                  int index = offsetY * areaW + offsetX;
                  if (mask2[index] == 0)
                  {
                    // Marking the cell 2 on dequeue stops duplicates from being walked twice and
                    // keeps this region apart from selected cells, which hold 1.
                    mask2[index] = 2;
                    
                    if (cX < areaMinX) {
                      areaMinX = cX;
                    }
                    if (cX > areaMaxX) {
                      areaMaxX = cX;
                    }
                    if (cY < areaMinY) {
                      areaMinY = cY;
                    }
                    if (cY > areaMaxY) {
                      areaMaxY = cY;
                    }
                    Geo.fillNeighbours(dirs, cX, cY, useEight);
                    
                    for (int i = 0; i < dirs.length; i++)
                    {
                      int neighX = dirs[i][0];
                      int neighY = dirs[i][1];
                      
                      // Neighbours off the box are not followed, so the walk never leaves the edge
                      // box and the index computed below is always valid.
                      if ((neighX < minNotFound) || (neighY < minY) || (neighX > maxNotFound) || (neighY > maxY) || ((mask != null) && (!mask.containsPoint(neighX, neighY))))
                      {
                        isIsolated = false;
                      }
                      else
                      {
                        int notFINeighIndex = (neighY - boundsTop) * areaW + (neighX - boundsLeft);
                        boolean isNotFound = mask2[notFINeighIndex] == 0;
                        if (isNotFound) {
                          holeQueue.addLast(new int[] { neighX, neighY });
                        }
                      }
                    }
                  }
                }
                // Example: for a ring of selected pixels around a 3x3 unmatched patch, the walk
                // marks the 9 patch cells 2. No neighbour leaves the box, so those cells become 1.
                if (isIsolated)
                {
                  for (int a = areaMaxY; a >= areaMinY; a--)
                  {
                    int allZOffset = (a - boundsTop) * areaW;
                    int allZIndexMin = allZOffset + (areaMinX - boundsLeft);
                    int allZIndexMax = allZOffset + (areaMaxX - boundsLeft);
                    // Only cells marked 2 change, so selected cells and other regions that share
                    // the same bounding box keep their marks.
                    for (int index = allZIndexMax; index >= allZIndexMin; index--) {
                      if (mask2[index] == 2) {
                        mask2[index] = 1;
                      }
                    }
                  }
                  // the filled hole leaves the edge points stale
                  beenChecked = null;
                }
                else
                {
                  // A region that reaches the box border is parked as 3 rather than 0, so the
                  // outer scan does not restart a walk from its cells. The final pass returns
                  // those cells to 0.
                  for (int a = areaMaxY; a >= areaMinY; a--)
                  {
                    int allZOffset = (a - boundsTop) * areaW;
                    int allZIndexMin = allZOffset + (areaMinX - boundsLeft);
                    int allZIndexMax = allZOffset + (areaMaxX - boundsLeft);
                    for (int index = allZIndexMax; index >= allZIndexMin; index--) {
                      if (mask2[index] == 2) {
                        mask2[index] = 3;
                      }
                    }
                  }
                }
              }
            }
          }
          // Parked cells go back to 0, so the finished mask holds only 0 and 1.
          for (int z = maxY; z >= minY; z--)
          {
            int zOffset = (z - boundsTop) * areaW;
            for (int x = maxNotFound; x >= minNotFound; x--)
            {
              int index = zOffset + (x - boundsLeft);
              if (mask2[index] == 3) {
                mask2[index] = 0;
              }
            }
          }
        }
        // beenChecked is null here if any hole was filled; otherwise it is the edge-point set from
        // the flood.
        newMask = new ImGraphOvrl(image, this.frame.getSelectionOpacity(), mask2, beenChecked, realBounds, this.canvas);
      }
    }
    // This is null when the seed lies outside the image or has zero alpha.
    return newMask;
  }
  
  /**
   * Global selection: tests every pixel of the clamped inclusive bounds, and of the clip shape
   * when mask is non-null, against the seed with the same channel rules as the flood. There is no
   * connectivity and no edge-point set, so ImGraphOvrl receives null for the edge points. It
   * returns null for a seed outside the image or with zero alpha.
   */
  private ImGraphOvrl buildRectMask(BufferedImage image, int xPos, int yPos, int numTolerance, Rectangle bounds, GhostDashLnShapeGraphOvrl mask)
  {
    ImGraphOvrl newMask = null;
    int imgW = image.getWidth();
    int imgH = image.getHeight();
    int clickPix;
    if ((xPos >= 0) && (yPos >= 0) && (xPos < imgW) && (yPos < imgH)) {
      clickPix = image.getRGB(xPos, yPos);
      if ((clickPix >> 24 & 0xFF) != 0)
      {
        // The same inclusive clamping as in buildFloodMask; the worked example there applies
        // unchanged.
        int boundsLeft = bounds.x;
        int boundsRight = bounds.x + bounds.width;
        int boundsTop = bounds.y;
        int boundsBottom = bounds.y + bounds.height;
        
        int imgMaxX = imgW - 1;
        int imgMaxY = imgH - 1;
        if (boundsLeft < 0) {
          boundsLeft = 0;
        }
        if (boundsTop < 0) {
          boundsTop = 0;
        }
        if (boundsRight < 0) {
          boundsRight = 0;
        }
        if (boundsBottom < 0) {
          boundsBottom = 0;
        }
        if (boundsLeft > imgMaxX) {
          boundsLeft = imgMaxX;
        }
        if (boundsTop > imgMaxY) {
          boundsTop = imgMaxY;
        }
        if (boundsRight > imgMaxX) {
          boundsRight = imgMaxX;
        }
        if (boundsBottom > imgMaxY) {
          boundsBottom = imgMaxY;
        }
        Rectangle realBounds = new Rectangle(boundsLeft, boundsTop, boundsRight - boundsLeft + 1, boundsBottom - boundsTop + 1);
        
        int areaW = realBounds.width;
        int areaH = realBounds.height;
        
        byte[] mask2 = new byte[areaW * areaH];
        int mode;
        // The channel is not read on this path, so a tolerance of 255 selects the same pixels
        // whichever channel is chosen.
        if (numTolerance == 255)
        {
          // full tolerance selects everything inside the bounds
          for (int x = boundsLeft; x <= boundsRight; x++)
          {
            int offsetX = x - boundsLeft;
            for (int y = boundsTop; y <= boundsBottom; y++) {
              if ((mask == null) || (mask.containsPoint(x, y)))
              {
                int offsetY = y - boundsTop;
                int index = offsetY * areaW + offsetX;
                
                mask2[index] = 1;
              }
            }
          }
        }
        else
        {
          mode = this.slideTool.channelHelper.getChannel();
          if (0 == mode)
          {
            int[][] condition = Cols.channelRanges(clickPix, numTolerance);
            
            int rMin = condition[0][0];
            int rMax = condition[0][1];
            int gMin = condition[1][0];
            int gMax = condition[1][1];
            int bMin = condition[2][0];
            int bMax = condition[2][1];
            
            // The walk runs x outer and y inner. The order does not affect the result, because
            // each pixel is tested on its own.
            for (int x = boundsLeft; x <= boundsRight; x++)
            {
              int offsetX = x - boundsLeft;
              for (int y = boundsTop; y <= boundsBottom; y++) {
                if ((mask == null) || (mask.containsPoint(x, y)))
                {
                  int neighPix = image.getRGB(x, y);
                  int neighR = neighPix >> 16 & 0xFF;
                  int neighG = neighPix >> 8 & 0xFF;
                  int neighB = neighPix & 0xFF;
                  if ((neighR >= rMin) && (neighR <= rMax) && (neighG >= gMin) && (neighG <= gMax) && (neighB >= bMin) && (neighB <= bMax))
                  {
                    int offsetY = y - boundsTop;
                    int index = offsetY * areaW + offsetX;
                    
                    mask2[index] = 1;
                  }
                }
              }
            }
          }
          else if (3 == mode)
          {
            float[] range = Cols.saturationRange(clickPix, numTolerance);
            float min = range[0];
            float max = range[1];
            
            for (int x = boundsLeft; x <= boundsRight; x++)
            {
              int offsetX = x - boundsLeft;
              for (int y = boundsTop; y <= boundsBottom; y++) {
                if ((mask == null) || (mask.containsPoint(x, y)))
                {
                  float neighValue = ImUtils.saturation(image.getRGB(x, y));
                  if ((neighValue >= min) && (neighValue <= max))
                  {
                    int offsetY = y - boundsTop;
                    int index = offsetY * areaW + offsetX;
                    
                    mask2[index] = 1;
                  }
                }
              }
            }
          }
          else if (1 == mode)
          {
            if (Cols.isGray(clickPix))
            {
              // no usable hue: fall back to the brightness comparison below
              mode = 2;
              // The tolerance always becomes 0 here, because a tolerance of 255 took the branch
              // above. A gray seed in global mode therefore selects only pixels whose brightness
              // matches its own exactly.
              if (numTolerance < 255) {
                numTolerance = 0;
              }
            }
            else
            {
              float[][] hueRanges = Cols.hueRanges(clickPix, numTolerance * 0.5F);
              float loHue0 = hueRanges[0][0];
              float hiHue0 = hueRanges[0][1];
              float loHue1 = hueRanges[1][0];
              float hiHue1 = hueRanges[1][1];
              float loHue2 = hueRanges[2][0];
              float hiHue2 = hueRanges[2][1];
              
              for (int x = boundsLeft; x <= boundsRight; x++)
              {
                int offsetX = x - boundsLeft;
                for (int y = boundsTop; y <= boundsBottom; y++) {
                  if ((mask == null) || (mask.containsPoint(x, y)))
                  {
                    int neighPix = image.getRGB(x, y);
                    float neighHue = ImUtils.hue(neighPix);
                    // Gray pixels are skipped, since the tolerance here is always below 255. The
                    // hue must then fall in one of the three ranges built from half the tolerance.
                    if (((numTolerance == 255) || (!Cols.isGray(neighPix))) && (((neighHue >= loHue1) && (neighHue <= hiHue1)) || ((neighHue >= loHue2) && (neighHue <= hiHue2)) || ((neighHue >= loHue0) && (neighHue <= hiHue0))))
                    {
                      int offsetY = y - boundsTop;
                      int index = offsetY * areaW + offsetX;
                      
                      mask2[index] = 1;
                    }
                  }
                }
              }
            }
          }
          else if (4 == mode)
          {
            float[] range = Cols.lightnessRange(clickPix, numTolerance);
            float min = range[0];
            float max = range[1];
            
            for (int x = boundsLeft; x <= boundsRight; x++)
            {
              int offsetX = x - boundsLeft;
              for (int y = boundsTop; y <= boundsBottom; y++) {
                if ((mask == null) || (mask.containsPoint(x, y)))
                {
                  float neighValue = ImUtils.lightness(image.getRGB(x, y));
                  if ((neighValue >= min) && (neighValue <= max))
                  {
                    int offsetY = y - boundsTop;
                    int index = offsetY * areaW + offsetX;
                    
                    mask2[index] = 1;
                  }
                }
              }
            }
          }
          // This is a separate if, so the gray-seed fallback from the hue branch reaches the
          // brightness test.
          if (2 == mode)
          {
            float[] range = Cols.brightnessRange(clickPix, numTolerance);
            float min = range[0];
            float max = range[1];
            
            for (int x = boundsLeft; x <= boundsRight; x++)
            {
              int offsetX = x - boundsLeft;
              for (int y = boundsTop; y <= boundsBottom; y++) {
                if ((mask == null) || (mask.containsPoint(x, y)))
                {
                  float neighValue = ImUtils.brightness(image.getRGB(x, y));
                  if ((neighValue >= min) && (neighValue <= max))
                  {
                    int offsetY = y - boundsTop;
                    int index = offsetY * areaW + offsetX;
                    
                    mask2[index] = 1;
                  }
                }
              }
            }
          }
        }
        // A scan result has no edge points, so null is passed for them along with the clamped
        // bounds.
        newMask = new ImGraphOvrl(image, this.frame.getSelectionOpacity(), mask2, null, realBounds, this.canvas);
      }
    }
    return newMask;
  }
}
