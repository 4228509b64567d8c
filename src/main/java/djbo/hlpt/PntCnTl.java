/*
 * Implements a flood-fill paint tool. A click copies the working image into a snapshot, then a
 * deferred call paints either the connected region around the clicked pixel or every matching
 * pixel in the image. Matching uses one chosen channel (RGB, hue, brightness, saturation or
 * lightness) within a tolerance set on a slider. The popup controls feed shared fields that
 * paintAt reads, and paintAt stores them as the "last" settings after each fill. When a control,
 * the paint or the drawing options change, scheduleRepaint replays the last click against the same
 * snapshot, so pixels the new fill no longer reaches get their snapshot colours back. A small
 * strip previews which levels the current tolerance takes in.
 */
package djbo.hlpt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.LinkedList;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

/** Paint can (flood fill) tool. */
final class PntCnTl extends Tl {

  /**
   * When selected, paintAt uses globalFill instead of floodFill; the matching local radio is kept
   * only as a local variable in createPopupWindow.
   */
  private JRadioButton globalRadio;
  /**
   * Range 0 to 255. Its value is both the stored "paint_can_colour_bleed" setting and the
   * tolerance the fills use.
   */
  private JSlider toleranceSlider;
  private int lastTolerance; // slider value of the last fill
  /**
   * Copy of the slider value, set by the slider's change listener and read by both fills and by
   * the preview strip through its owner reference.
   */
  int tolerance;
  private BleedExampleStrip bleedStrip;
  /**
   * Shows at most one decimal, so a slider value of 128 gives 128 / 2.55 = 50.196..., shown as
   * "50.2".
   */
  private DecimalFormat percentFormat = new DecimalFormat("##0.#");
  private JLabel percentLabel;
  /**
   * Copy of the working image taken on each press. Every range test and every restore reads this
   * copy, not the image being painted, and replays reuse it until the next press or
   * refreshDisplay.
   */
  private BufferedImage snapshot;
  /**
   * True while paintAt runs; a paintAt call arriving meanwhile returns without filling.
   */
  private boolean busy;
  /** Set when the paint or the drawing options changed, so the next refill repaints every pixel. */
  private boolean forceRefill;
  /**
   * Seed point of the last fill, replayed by scheduleRepaint; null means there is nothing to redo.
   */
  private Point lastClick;
  private JCheckBox repaintBleedBox;
  private JToggleButton neighbour8Toggle;
  /**
   * Holds the channel choice. Going by the range function each branch uses: 0 is RGB, 1 hue, 2
   * brightness, 3 saturation, 4 lightness. Package-visible because the strip reads it too.
   */
  PxlGrbCChanHelper bleedChannel;
  /**
   * Channel, mode and neighbour rule of the last fill, compared with the current ones to decide
   * whether unreached pixels must be restored.
   */
  private int lastChannel;
  private boolean lastGlobal, lastNeighbour8;

  PntCnTl(HFrm frame, ImCanv canvas) {
    super(frame, canvas);
  }

  @Override final String getIconName() {
    return "paint_can.png";
  }

  @Override final String getToolName() {
    return Lang.instance.paintCanTool;
  }

  /**
   * Builds the help as runs passed to DocumentUtils.appendRuns. Each inner array holds a string or
   * an icon, with an optional style name such as "bold_und".
   */
  @Override final void writeHelp(StyledDocument doc) {
    DocumentUtils.appendRuns(doc, new Object[][] {
        { "    " }, { getIcon() }, { "  " },
        { "Paint Can Tool:", "bold_und" },
        { "   Flood fills the image with paint starting wherever you click." },
        { "\n\n              The " },
        { Lang.instance.colourBleedChannel, "regular_und" },
        { " choice affects how pixels next to the one clicked on are chosen for flooding into." },
        { "\n              This is either by having similar RGB " + Lang.instance.colour.toLowerCase() + ", hue, saturation, brightness or luminance.\n\n              " },
        { Lang.instance.paintFill, "regular_und" },
        { " lets the paint flow into pixels that are nearly the same as the one clicked on." },
        { "\n              At 0% paint fill, paint only fills pixels with exactly the same RGB " + Lang.instance.colour.toLowerCase() + ", hue, saturation, brightness" },
        { "\n              or luminance as the one clicked on.  At 100% paint fill, the paint fills everywhere." },
        { "\n\n              If " }, { Lang.instance.repaintBleed, "regular_und" }, { " is ticked, the last paint can fill is redone immediately on changing the selected paint," },
        { "\n              the \"" + Lang.instance.paintFill + "\", the neighbour rule or the local/global choice." },
        { "\n\n              Use " }, { Lang.instance.localPaint, "regular_und" }, { " to fill with paint until a change in RGB " + Lang.instance.colour.toLowerCase() + ", hue, saturation, brightness or luminance is reached." },
        { "\n              Use " }, { Lang.instance.globalPaint, "regular_und" }, { " to fill everywhere the same RGB " + Lang.instance.colour.toLowerCase() + ", hue, saturation, brightness or luminance is found." },
        { "\n\n              The " }, { Lang.instance.neighbours, "regular_und" }, { " lets you decide if paint will also flow into diagonally adjacent pixels (8 neighbours)" },
        { "\n              or only pixels up, down, left and right (4 neighbours)." },
        { "\n\n              If an area of the image is selected (the  " }, { frame.finishSelectionButton.getSelectedIcon() }, { "  button is on), then only that area can be painted." },
    });
  }

  /**
   * Builds the controls into the inherited overlay panel and returns null, so no separate window
   * is made. Stored settings are read back here. The channel helper must exist before the strip is
   * built and previewed, because updatePreview reads owner.bleedChannel.
   */
  @Override final HPopupWin createPopupWindow(PaintOpInfo opInfo) {
    // recall the Global Paint mode on/off flag
    boolean globalOn = PFileManager.getBoolean("paint_can_global", false);
    final JRadioButton localRadio = new JRadioButton(Lang.instance.localPaint, !globalOn);
    globalRadio = new JRadioButton(Lang.instance.globalPaint, globalOn);
    // Seeds lastGlobal from the stored choice, so the first fill does not see a mode change and
    // run a restore pass for it.
    lastGlobal = globalOn;
    frame.bindKeyActions(globalRadio, null);
    frame.bindKeyActions(localRadio, null);
    Font font = localRadio.getFont();
    font = font.deriveFont(Font.ITALIC);
    localRadio.setFont(font);
    globalRadio.setFont(font);
    ButtonGroup bgroup = new ButtonGroup();
    bgroup.add(localRadio);
    bgroup.add(globalRadio);
    JPanel localGlobalPanel = new JPanel(new BorderLayout());
    localGlobalPanel.add(localRadio, BorderLayout.NORTH);
    localGlobalPanel.add(globalRadio, BorderLayout.SOUTH);
    // JSlider(0, 255) starts at 127 until the stored value is applied further down.
    toleranceSlider = new JSlider(0, 255);
    Dimension dim = new Dimension(256, 40);
    toleranceSlider.setPreferredSize(dim);
    toleranceSlider.setMinorTickSpacing(10);
    toleranceSlider.setMajorTickSpacing(50);
    toleranceSlider.setPaintLabels(true);
    toleranceSlider.setPaintTicks(true);
    toleranceSlider.setToolTipText(Lang.instance.paintFillTip);
    frame.bindKeyActions(toleranceSlider, null);
    percentLabel = new JLabel(Lang.instance.paintFill + " 0%   ");
    bleedChannel = new PxlGrbCChanHelper(frame, Lang.instance.colourBleedChannel + ":", Lang.instance.colourBleedChannelTip, "paint_can_bleed_col_chan");
    // Seeded for the same reason as lastGlobal above.
    this.lastChannel = bleedChannel.getChannel();
    // The strip takes the slider's preferred width of 256 and a height of 15, so its columns line
    // up under the slider's 0 to 255 scale.
    bleedStrip = new BleedExampleStrip(this, dim.width, 15);
    bleedStrip.setToolTipText(toleranceSlider.getToolTipText());
    repaintBleedBox = new JCheckBox(Lang.instance.repaintBleed);
    repaintBleedBox.setToolTipText(Lang.instance.repaintBleedTip);
    frame.bindKeyActions(repaintBleedBox, null);
    repaintBleedBox.setSelected(PFileManager.getBoolean("paint_can_repaint_bleed", true));
    JPanel percentCheckboxPanel = new JPanel(new BorderLayout(0, 8));
    percentCheckboxPanel.add(percentLabel, BorderLayout.CENTER);
    percentCheckboxPanel.add(repaintBleedBox, BorderLayout.SOUTH);
    JPanel stripPanel = new JPanel(new BorderLayout());
    stripPanel.add(toleranceSlider, BorderLayout.CENTER);
    stripPanel.add(bleedStrip, BorderLayout.SOUTH);
    bleedStrip.updatePreview();

    toleranceSlider.addChangeListener(new ChangeListener() {

      @Override public void stateChanged(ChangeEvent e) {
        tolerance = toleranceSlider.getValue();
        // Turns 0 to 255 into a percentage: 255 gives 100, 0 gives 0.
        float percent = tolerance / 2.55F;
        percentLabel.setText(Lang.instance.paintFill + " " + percentFormat.format(percent) + "%");
        bleedStrip.updatePreview();

        // Previews follow every drag step, but the repaint waits until the drag settles, so a drag
        // refills once.
        if (!toleranceSlider.getValueIsAdjusting()) {
          scheduleRepaint();
        }
      }
    });

    // recall bleed used
    int bleed = PFileManager.getInt("paint_can_colour_bleed", 0);
    // The listener is attached first, so a stored value that differs from the slider's start fires
    // it and sets tolerance and the label. If no click is recorded yet, its scheduleRepaint does
    // nothing.
    toleranceSlider.setValue(bleed);
    this.lastTolerance = bleed;

    // nearest neighbour pixels for filling
    neighbour8Toggle = UIUtils.createToggleButton("neighbour4.gif", "neighbour8.gif", 5, 4, Lang.instance.neighboursTip);
    frame.bindKeyActions(neighbour8Toggle, null);
    neighbour8Toggle.setSelected(PFileManager.getBoolean("paint_can_neigh_8", false));
    lastNeighbour8 = neighbour8Toggle.isSelected();

    JLabel label = new JLabel(Lang.instance.neighbours + ":");
    final JPanel togglePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
    togglePanel.add(label);
    togglePanel.add(neighbour8Toggle);
    // The neighbour rule only affects the connected fill, so its panel is hidden in global mode,
    // here and again in the item listener.
    togglePanel.setVisible(!globalRadio.isSelected());
    JPanel chanRadioPanel = new JPanel(new BorderLayout(0, 1));
    chanRadioPanel.add(bleedChannel.panel, BorderLayout.NORTH);
    chanRadioPanel.add(togglePanel, BorderLayout.SOUTH);
    overlay = new JPanel();
    overlay.setLayout(new FlowLayout(FlowLayout.LEFT));
    overlay.add(localGlobalPanel);
    overlay.add(UIUtils.createSpacerPanel(8, 1));
    overlay.add(chanRadioPanel);
    overlay.add(UIUtils.createSpacerPanel(8, 1));
    overlay.add(stripPanel);
    overlay.add(percentCheckboxPanel);
    // One listener serves both radios, the channel helper and the neighbour toggle, and each
    // change may replay the last fill.
    ItemListener rListener = new ItemListener() {

      @Override public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED ||
              e.getSource() == neighbour8Toggle) { // radio groups react only on selection, the toggle on both states
          // Only a channel change alters the strip's gradient; mode and neighbour rule do not
          // appear in it.
          if (e.getSource() == bleedChannel.channelSelector)
            bleedStrip.updatePreview();

          boolean global = globalRadio.isSelected();
          togglePanel.setVisible(!global);
          scheduleRepaint();
        }
      }
    };
    globalRadio.addItemListener(rListener);
    localRadio.addItemListener(rListener);
    bleedChannel.addItemListener(rListener);
    neighbour8Toggle.addItemListener(rListener);

    return null;
  }

  @Override final void reset(PaintOpInfo opInfo) {
    // refreshDisplay clears lastClick and the snapshot, and saveSettings must run before the
    // controls it reads are cleared just below.
    refreshDisplay();
    saveSettings();
    this.globalRadio = null;
    this.repaintBleedBox = null;
    this.neighbour8Toggle = null;
    this.toleranceSlider = null;
    this.bleedStrip = null;
    this.percentLabel = null;
    this.bleedChannel = null;
    super.reset(opInfo);
  }

  /**
   * Writes each control's state under its key. The controls must still be set, so reset calls this
   * before clearing them.
   */
  @Override final void saveSettings() {
    PFileManager.setBoolean("paint_can_global", globalRadio.isSelected());
    PFileManager.setInt("paint_can_colour_bleed", toleranceSlider.getValue());
    PFileManager.setBoolean("paint_can_repaint_bleed", repaintBleedBox.isSelected());
    PFileManager.setBoolean("paint_can_neigh_8", neighbour8Toggle.isSelected());
    bleedChannel.saveChannelSetting();
  }

  /**
   * A press on a pixel that is not editable only redraws and takes no snapshot, so the previous
   * snapshot and lastClick stay as they were.
   */
  @Override final void onPress(final PaintOpInfo opInfo, boolean mouseDown) {
    final PntOperable operable = opInfo.getOperable();
    Point pnt = opInfo.getPoint();
    final int x = pnt.x, y = pnt.y;

    if (!operable.isPixelEditable(x, y)) {
      operable.redrawImage();
      return;
    }
    // The snapshot is refreshed on every press. Replays triggered by control changes do not
    // refresh it, so they can restore colours from before this press.
    snapshot = ImUtils.copyInto(operable.getWorkingImage(), snapshot);

    // sample the clicked colour for the preview strip
    if (x < snapshot.getWidth() && y < snapshot.getHeight()) {
      // The clicked snapshot colour becomes the centre of the preview strip; a click outside the
      // snapshot leaves the previous colour.
      bleedStrip.backgroundRgb = snapshot.getRGB(x, y);
      bleedStrip.updatePreview();
    }

    // The fill is deferred through frame.runLater so the press handler returns first. The final
    // locals carry the click into the deferred call, with origPaint true.
    frame.runLater(new ActionListener() {

      @Override public void actionPerformed(ActionEvent e) {
        paintAt(operable, x, y, true);
      }
    }, null);
  }

  /**
   * Runs one fill at (x, y) in the chosen mode, then stores the settings it used. If the affected
   * area has bounds, it commits the selection change, repaints and applies changes. origPaint is
   * true for fills from a press and false for replays, and is only passed on to mixPixel.
   */
  final void paintAt(PntOperable operable, int x, int y, boolean origPaint) {
    // guard against re-entry
    if (busy)
      return;
    busy = true;
    boolean dirty = false;
    if (globalRadio.isSelected())
      dirty = globalFill(operable, x, y, origPaint);
    else
      dirty = floodFill(operable, x, y, origPaint);
    // Cleared once the fill has used it, so one paint or options change forces a single full
    // restore pass.
    forceRefill = false;
    // The settings of this fill, so the next refill restores what a narrower fill leaves out.
    lastTolerance = toleranceSlider.getValue();
    lastChannel = bleedChannel.getChannel();
    lastGlobal = globalRadio.isSelected();
    lastNeighbour8 = neighbour8Toggle.isSelected();
    if (dirty) {
      operable.commitSelectionChange();
      canvas.repaint();
      operable.applyChanges(false, false, true);
    }
    busy = false;
  }

  /**
   * Breadth-first fill from the seed over the snapshot. A neighbour joins the queue when its
   * snapshot value on the chosen channel lies within ranges built from the seed colour and
   * tolerance. Each reached pixel is offered to operable.mixPixel. Returns whether the affected
   * area has bounds.
   */
  private boolean floodFill(PntOperable operable, int x, int y, boolean origPaint) {
    BufferedImage img = operable.getWorkingImage();
    int w = img.getWidth();
    int h = img.getHeight();
    BufferedImage orig = this.snapshot;
    // When the operable is the tool's selection, pixels with zero alpha in the snapshot are
    // neither painted nor spread through, which keeps the fill inside the selected area.
    boolean clipped = operable == this.selection;
    PntOpAffArea affected = operable.getAffArea();

    // A seed off the image paints nothing but still reports whatever the affected area already
    // holds.
    if (x < 0 || y < 0 || x >= w || y >= h)
      return (affected.getBounds() != null);
    if (clipped && (orig.getRGB(x, y) & 0xff000000) == 0)
      return (affected.getBounds() != null);

    int bleed = this.tolerance;
    this.lastClick = new Point(x, y);
    // Seed colour with alpha forced opaque; all ranges are built from it.
    final int color = Cols.makeOpaque(orig.getRGB(x, y));
    int chan = bleedChannel.getChannel();
    final boolean neighbour8 = neighbour8Toggle.isSelected();
    final int dirs = neighbour8 ? 8 : 4;
    // Scratch buffer reused for each pixel's neighbours; Geo.fillNeighbours writes dirs pairs of
    // x, y into it.
    final int[][] ds = new int[dirs][2];

    if (x < 0 || y < 0 || x >= w || y >= h)
      return (affected.getBounds() != null);
    // First in, first out, so pixels are painted in rings of growing distance from the seed.
    LinkedList fifo = new LinkedList();
    // In Java you can't have primitive(s) as an element class parameterized in a Collection.
    fifo.addLast(new int[] {
        x, y
    });
    // One byte per pixel at index y * w + x; for example, (3, 2) in a 100-wide image is 203.
    // Neighbours are queued without checking it, so a pixel may sit in the queue more than once;
    // the check on removal turns the later copies into no-ops.
    byte[] done = new byte[w * h]; // visited flags
    if (0 == chan) {
      // Per-channel min and max from Cols.channelRanges. A neighbour spreads only if all three of
      // its snapshot channels fall inside.
      final int[][] ranges = Cols.channelRanges(color, bleed);
      final int minR = ranges[0][0];
      final int maxR = ranges[0][1];
      final int minG = ranges[1][0];
      final int maxG = ranges[1][1];
      final int minB = ranges[2][0];
      final int maxB = ranges[2][1];
      int i, j, c, r, g, b;
      while (!fifo.isEmpty()) {
        int[] xy = (int[]) fifo.removeFirst();
        x = xy[0];
        y = xy[1];
        int z = y * w + x;
        if (done[z] == 1)
          continue;
        c = orig.getRGB(x, y);
        if (clipped && (c & 0xff000000) == 0)
          continue;

        // A mixPixel result of Integer.MAX_VALUE leaves the pixel unwritten and out of the
        // affected area. The pixel is still marked done and still spreads to its neighbours.
        c = operable.mixPixel(c, x, y, origPaint);
        if (c != Integer.MAX_VALUE) {
          img.setRGB(x, y, c);
          affected.add(x, y);
        }

        done[z] = 1;
        Geo.fillNeighbours(ds, x, y, neighbour8);
        for (i = 0; i < dirs; i++) {
          j = ds[i][0];
          // z is reused here as the neighbour's y.
          z = ds[i][1];
          if (j < 0 || z < 0 || j >= w || z >= h)
            continue;
          // The neighbour's snapshot colour is tested, so paint written earlier in this fill never
          // changes where the fill goes.
          c = orig.getRGB(j, z);
          r = (c >> 16) & 0xFF;
          g = (c >>  8) & 0xFF;
          b = (c      ) & 0xFF;
          if ((r >= minR && r <= maxR) && (g >= minG && g <= maxG) && (b >= minB && b <= maxB))
            fifo.addLast(new int[] {j, z});
        }
      }
    } else if (2 == chan) {
      int i, j, c;
      float s;
      c = color;
      // Same walk as the RGB branch, but the test is one brightness value against a min and max
      // from Cols.brightnessRange.
      final float[] range = Cols.brightnessRange(c, bleed);
      final float  minS = range[0];
      final float  maxS = range[1];
      while (!fifo.isEmpty()) {
        int[] xy = (int[]) fifo.removeFirst();
        x = xy[0];
        y = xy[1];
        int z = y * w + x;
        if (done[z] == 1)
          continue;
        c = orig.getRGB(x, y);
        if (clipped && (c & 0xff000000) == 0)
          continue;

        c = operable.mixPixel(c, x, y, origPaint);
        if (c != Integer.MAX_VALUE) {
          img.setRGB(x, y, c);
          affected.add(x, y);
        }

        done[z] = 1;
        Geo.fillNeighbours(ds, x, y, neighbour8);
        for (i = 0; i < dirs; i++) {
          j = ds[i][0];
          z = ds[i][1];
          if (j < 0 || z < 0 || j >= w || z >= h)
            continue;
          c = orig.getRGB(j, z);
          s = ImUtils.brightness(c);
          if (s >= minS && s <= maxS)
            fifo.addLast(new int[] {j, z});
        }
      }
    } else if (1 == chan) {
      int i, j, c;
      float s;
      c = color;
      // A grey seed takes the fallback below and walks nothing in this branch, leaving the queue
      // to the saturation branch.
      boolean grey = Cols.isGray(c);
      // A grey pixel has no meaningful hue, so the fill falls back to the channel 3 branch below;
      // a bleed under 255 becomes 0 so only an exact match spreads.
      if (grey) {
        // a grey seed falls back to channel 3 below
        chan = 3;
        // Forcing 0 makes the saturation range as narrow as Cols.saturationRange allows.
        if (bleed < 255)
          bleed = 0;
      }
      else {
        // Half the tolerance is passed as the hue span; for example, a tolerance of 100 gives a
        // span of 50. Cols.hueRanges returns three ranges, and a neighbour passes if its hue lies
        // in any one of them.
        final float span = bleed * 0.5f;
        final float[][] range = Cols.hueRanges(c, span);
        final float  loHue0  = range[0][0];
        final float  hiHue0  = range[0][1];
        final float  loHue1  = range[1][0];
        final float  hiHue1  = range[1][1];
        final float  loHue2  = range[2][0];
        final float  hiHue2  = range[2][1];
        while (!fifo.isEmpty()) {
          int[] xy = (int[]) fifo.removeFirst();
          x = xy[0];
          y = xy[1];
          int z = y * w + x;
          if (done[z] == 1)
            continue;
          c = orig.getRGB(x, y);
          if (clipped && (c & 0xff000000) == 0)
            continue;

          c = operable.mixPixel(c, x, y, origPaint);
          if (c != Integer.MAX_VALUE) {
            img.setRGB(x, y, c);
            affected.add(x, y);
          }

          done[z] = 1;
          Geo.fillNeighbours(ds, x, y, neighbour8);
          for (i = 0; i < dirs; i++) {
            j = ds[i][0];
            z = ds[i][1];
            if (j < 0 || z < 0 || j >= w || z >= h)
              continue;
            c = orig.getRGB(j, z);
            s = ImUtils.hue(c);
            // Grey neighbours are excluded unless the tolerance is at its maximum of 255.
            if (bleed != 255 && Cols.isGray(c))
              continue;
            boolean error = true;
            if (s >= loHue0 && s <= hiHue0) error = false;
            if (s >= loHue1 && s <= hiHue1) error = false;
            if (s >= loHue2 && s <= hiHue2) error = false;
            if (!error)
              fifo.addLast(new int[] {j, z});
          }
        }
      }
    }

    // These later branches are separate ifs, not else-ifs, so the grey fallback above that sets
    // chan to 3 reaches the 3 branch.
    if (4 == chan) {
      int i, j, c;
      float s;
      c = color;
      // Same walk, testing lightness against a min and max from Cols.lightnessRange.
      final float[] range = Cols.lightnessRange(c, bleed);
      final float  minS = range[0];
      final float  maxS = range[1];
      while (!fifo.isEmpty()) {
        int[] xy = (int[]) fifo.removeFirst();
        x = xy[0];
        y = xy[1];
        int z = y * w + x;
        if (done[z] == 1)
          continue;
        c = orig.getRGB(x, y);
        if (clipped && (c & 0xff000000) == 0)
          continue;

        c = operable.mixPixel(c, x, y, origPaint);
        if (c != Integer.MAX_VALUE) {
          img.setRGB(x, y, c);
          affected.add(x, y);
        }

        done[z] = 1;
        Geo.fillNeighbours(ds, x, y, neighbour8);
        for (i = 0; i < dirs; i++) {
          j = ds[i][0];
          z = ds[i][1];
          if (j < 0 || z < 0 || j >= w || z >= h)
            continue;
          c = orig.getRGB(j, z);
          s = ImUtils.lightness(c);
          if (s >= minS && s <= maxS)
            fifo.addLast(new int[] {j, z});
        }
      }
    }
    if (3 == chan) {
      int i, j, c;
      float s;
      c = color;
      // Same walk, testing saturation against Cols.saturationRange. The queue still holds only the
      // seed when this branch is reached from the grey fallback.
      final float[] range = Cols.saturationRange(c, bleed);
      final float  minS = range[0];
      final float  maxS = range[1];
      while (!fifo.isEmpty()) {
        int[] xy = (int[]) fifo.removeFirst();
        x = xy[0];
        y = xy[1];
        int z = y * w + x;
        if (done[z] == 1)
          continue;
        c = orig.getRGB(x, y);
        if (clipped && (c & 0xff000000) == 0)
          continue;

        c = operable.mixPixel(c, x, y, origPaint);
        if (c != Integer.MAX_VALUE) {
          img.setRGB(x, y, c);
          affected.add(x, y);
        }

        done[z] = 1;
        Geo.fillNeighbours(ds, x, y, neighbour8);
        for (i = 0; i < dirs; i++) {
          j = ds[i][0];
          z = ds[i][1];
          if (j < 0 || z < 0 || j >= w || z >= h)
            continue;
          c = orig.getRGB(j, z);
          s = ImUtils.saturation(c);
          if (s >= minS && s <= maxS)
            fifo.addLast(new int[] {j, z});
        }
      }
    }

    // nothing changed since the last fill: no unvisited pixels to restore
    if (lastTolerance <= toleranceSlider.getValue() && lastChannel == chan && lastGlobal == globalRadio.isSelected()
        && lastNeighbour8 == neighbour8Toggle.isSelected() && !forceRefill) {
      // The test above passes only when the tolerance is the same or wider, the channel, mode and
      // neighbour rule match, and no refill is forced. The restore pass below is needed only when
      // a fill may reach fewer pixels than the one before it.
      if (affected.getBounds() != null)
        return true;
      return false;
    }

    // restore the pixels this fill did not reach
    for (x = 0 ; x < w ; x++) for (y = 0 ; y < h; y++) {
      // Pixels reached this time keep their new paint. Each unreached pixel whose RGB differs from
      // the snapshot gets the snapshot colour back through Cols.withAlphaFrom and is added to the
      // affected area.
      if (done[y * w + x] == 1)
        continue;
      int c = orig.getRGB(x, y);
      if (!Cols.rgbDiffers(img.getRGB(x, y), c))
        continue;
      img.setRGB(x, y, Cols.withAlphaFrom(c, img.getRGB(x, y)));
      affected.add(x, y);
    }

    if (affected.getBounds() != null)
      return true;
    return false;
  }

  /**
   * Tests every snapshot pixel against ranges built from the seed, whether or not it is connected
   * to the seed. Unlike floodFill it restores inline: when bleedNeeded holds, any pixel that fails
   * the test, or that mixPixel declines, gets its snapshot colour back if its RGB differs.
   */
  private boolean globalFill(PntOperable operable, int x, int y, boolean origPaint) {
    BufferedImage img = operable.getWorkingImage();
    int w = img.getWidth();
    int h = img.getHeight();
    BufferedImage orig = this.snapshot;
    boolean clipped = operable == this.selection;
    PntOpAffArea affected = operable.getAffArea();

    if (x < 0 || y < 0 || x >= w || y >= h)
      return (affected.getBounds() != null);
    if (clipped && (orig.getRGB(x, y) & 0xff000000) == 0)
      return (affected.getBounds() != null);

    int bleed = this.tolerance;
    this.lastClick = new Point(x, y);
    int chan = bleedChannel.getChannel();
    // settings changed since the last fill: restore pixels this fill leaves alone
    final boolean bleedNeeded = lastTolerance > toleranceSlider.getValue() || lastChannel != chan || lastGlobal != globalRadio.isSelected() || forceRefill;
    final int color = Cols.makeOpaque(orig.getRGB(x, y));
    int i, j, c, r, g, b, mixed;
    float s;

    // 255 is the slider maximum, or 100%: every pixel is offered to mixPixel with no range test.
    if (bleed >= 255) {
      // Columns outer, rows inner; the order does not matter because each pixel is judged only by
      // its own snapshot colour.
      for (i = 0 ; i < w ; i++) for (j = 0; j < h; j++) {
        c = orig.getRGB(i, j);
        if (clipped && (c & 0xff000000) == 0)
          continue;

        mixed = operable.mixPixel(c, i, j, origPaint);
        if (mixed != Integer.MAX_VALUE) {
          img.setRGB(i, j, mixed);
          affected.add(i, j);
        }
        else {
          if (bleedNeeded) {
            if (Cols.rgbDiffers(img.getRGB(i, j), c)) {
              img.setRGB(i, j, Cols.withAlphaFrom(c, img.getRGB(i, j)));
              affected.add(i, j);
            }
          }
        }
      }
    }
    else {
      // RGB test per pixel: all three channels must lie within the Cols.channelRanges limits.
      if (0 == chan) {
        int[][] ranges = Cols.channelRanges(color, bleed);
        final int minR = ranges[0][0];
        final int maxR = ranges[0][1];
        final int minG = ranges[1][0];
        final int maxG = ranges[1][1];
        final int minB = ranges[2][0];
        final int maxB = ranges[2][1];
        for (i = 0 ; i < w; i++) for (j = 0 ; j < h; j++) {
          c = orig.getRGB(i, j);
          if (clipped && (c & 0xff000000) == 0)
            continue;

          r = (c >> 16) & 0xFF;
          g = (c >>  8) & 0xFF;
          b = (c      ) & 0xFF;

          if ((r >= minR && r <= maxR) && (g >= minG && g <= maxG) && (b >= minB && b <= maxB)) {
            mixed = operable.mixPixel(c, i, j, origPaint);
            if (mixed != Integer.MAX_VALUE) {
              img.setRGB(i, j, mixed);
              affected.add(i, j);
            }
            else {
              if (bleedNeeded && Cols.rgbDiffers(img.getRGB(i, j), c)) {
                img.setRGB(i, j, Cols.withAlphaFrom(c, img.getRGB(i, j)));
                affected.add(i, j);
              }
            }
          }
          else {
            if (bleedNeeded && Cols.rgbDiffers(img.getRGB(i, j), c)) {
              img.setRGB(i, j, Cols.withAlphaFrom(c, img.getRGB(i, j)));
              affected.add(i, j);
            }
          }
        }
      }

      // Brightness test against the min and max from Cols.brightnessRange.
      if (2 == chan) {
        float[] range = Cols.brightnessRange(color, bleed);
        final float  minS = range[0];
        final float  maxS = range[1];
        for (i = 0 ; i < w ; i++) for (j = 0; j < h; j++) {
          c = orig.getRGB(i, j);
          if (clipped && (c & 0xff000000) == 0)
            continue;

          s = ImUtils.brightness(c);
          if (s >= minS && s <= maxS) {
            mixed = operable.mixPixel(c, i, j, origPaint);
            if (mixed != Integer.MAX_VALUE) {
              img.setRGB(i, j, mixed);
              affected.add(i, j);
            }
            else {
              if (bleedNeeded && Cols.rgbDiffers(img.getRGB(i, j), c)) {
                img.setRGB(i, j, Cols.withAlphaFrom(c, img.getRGB(i, j)));
                affected.add(i, j);
              }
            }
          }
          else {
            if (bleedNeeded && Cols.rgbDiffers(img.getRGB(i, j), c)) {
              img.setRGB(i, j, Cols.withAlphaFrom(c, img.getRGB(i, j)));
              affected.add(i, j);
            }
          }
        }
      }
      // The branches are separate ifs in the order 0, 2, 1, 4, 3, so a grey seed that switches to
      // channel 3 here still reaches the saturation branch at the end.
      if (1 == chan) {
        boolean grey = Cols.isGray(color);
        if (grey) {
          // a grey seed falls back to channel 3 below
          chan = 3;
          // Only tolerances under 255 get this far, so in this method the fallback always runs
          // with bleed 0.
          if (bleed < 255)
            bleed = 0;
        }
        else {
          final float span = bleed * 0.5f;
          final float[][] range = Cols.hueRanges(color, span);
          final float  loHue0  = range[0][0];
          final float  hiHue0  = range[0][1];
          final float  loHue1  = range[1][0];
          final float  hiHue1  = range[1][1];
          final float  loHue2  = range[2][0];
          final float  hiHue2  = range[2][1];
          for (i = 0 ; i < w ; i++) for (j = 0 ; j < h; j++) {
            c = orig.getRGB(i, j);
            if (clipped && (c & 0xff000000) == 0)
              continue;

            s = ImUtils.hue(c);
            // A grey pixel is never painted in hue mode below 255; it may only be restored, and
            // then the scan moves on.
            if (bleed != 255 && Cols.isGray(c)) {
              if (bleedNeeded && Cols.rgbDiffers(img.getRGB(i, j), c)) {
                img.setRGB(i, j, Cols.withAlphaFrom(c, img.getRGB(i, j)));
                affected.add(i, j);
              }
              continue;
            }

            boolean error = true;
            if (s >= loHue0 && s <= hiHue0) error = false;
            if (s >= loHue1 && s <= hiHue1) error = false;
            if (s >= loHue2 && s <= hiHue2) error = false;
            if (!error) {
              mixed = operable.mixPixel(c, i, j, origPaint);
              if (mixed != Integer.MAX_VALUE) {
                img.setRGB(i, j, mixed);
                affected.add(i, j);
              }
              else {
                if (bleedNeeded && Cols.rgbDiffers(img.getRGB(i, j), c)) {
                  img.setRGB(i, j, Cols.withAlphaFrom(c, img.getRGB(i, j)));
                  affected.add(i, j);
                }
              }
            }
            else {
              if (bleedNeeded && Cols.rgbDiffers(img.getRGB(i, j), c)) {
                img.setRGB(i, j, Cols.withAlphaFrom(c, img.getRGB(i, j)));
                affected.add(i, j);
              }
            }
          }
        }
      }


      // Lightness test against the min and max from Cols.lightnessRange.
      if (4 == chan) {
        float[] range = Cols.lightnessRange(color, bleed);
        final float  minS = range[0];
        final float  maxS = range[1];
        for (i = 0 ; i < w ; i++) for (j = 0; j < h; j++) {
          c = orig.getRGB(i, j);
          if (clipped && (c & 0xff000000) == 0)
            continue;

          s = ImUtils.lightness(c);

          if (s >= minS && s <= maxS) {
            mixed = operable.mixPixel(c, i, j, origPaint);
            if (mixed != Integer.MAX_VALUE) {
              img.setRGB(i, j, mixed);
              affected.add(i, j);
            }
            else {
              if (bleedNeeded && Cols.rgbDiffers(img.getRGB(i, j), c)) {
                img.setRGB(i, j, Cols.withAlphaFrom(c, img.getRGB(i, j)));
                affected.add(i, j);
              }
            }
          }
          else {
            if (bleedNeeded && Cols.rgbDiffers(img.getRGB(i, j), c)) {
              img.setRGB(i, j, Cols.withAlphaFrom(c, img.getRGB(i, j)));
              affected.add(i, j);
            }
          }
        }
      }
      // Saturation test. When reached from the grey hue fallback, bleed is 0 here.
      if (3 == chan) {
        float[] range = Cols.saturationRange(color, bleed);
        final float  minS = range[0];
        final float  maxS = range[1];
        for (i = 0 ; i < w ; i++) for (j = 0; j < h; j++) {
          c = orig.getRGB(i, j);
          if (clipped && (c & 0xff000000) == 0)
            continue;

          s = ImUtils.saturation(c);

          if (s >= minS && s <= maxS) {
            mixed = operable.mixPixel(c, i, j, origPaint);
            if (mixed != Integer.MAX_VALUE) {
              img.setRGB(i, j, mixed);
              affected.add(i, j);
            }
            else {
              if (bleedNeeded && Cols.rgbDiffers(img.getRGB(i, j), c)) {
                img.setRGB(i, j, Cols.withAlphaFrom(c, img.getRGB(i, j)));
                affected.add(i, j);
              }
            }
          }
          else {
            if (bleedNeeded && Cols.rgbDiffers(img.getRGB(i, j), c)) {
              img.setRGB(i, j, Cols.withAlphaFrom(c, img.getRGB(i, j)));
              affected.add(i, j);
            }
          }
        }
      }
    }

    // Reports dirty whenever the affected area has bounds, including pixels that were only
    // restored.
    if (affected.getBounds() != null)
      return true;
    return false;
  }

  /** Redoes the last fill when options change, if that is enabled. */
  private void scheduleRepaint() {
    // Nothing happens before any click, after refreshDisplay, or with the box unticked. Otherwise
    // the replay uses the canvas's active operable at lastClick, with origPaint false.
    if (lastClick != null && repaintBleedBox.isSelected())
      frame.runLater(new ActionListener() {

        @Override public void actionPerformed(ActionEvent e) {
          paintAt(canvas.getActiveOperable(), lastClick.x, lastClick.y, false);
        }
      }, null);
  }

  @Override final void onPaintChanged(Paint paint) {
    // Forces the replay to restore every unreached pixel, even if the tolerance has only widened.
    forceRefill = true;
    bleedStrip.updatePreview();
    scheduleRepaint();
  }

  @Override final void onOptionsChanged() {
    // Forces a full restore on the replay, the same as a paint change.
    forceRefill = true;
    bleedStrip.updatePreview();
    scheduleRepaint();
  }

  @Override final void onHide(PaintOpInfo opInfo) {
    // Clears the snapshot and lastClick, so no replay runs until the next press.
    refreshDisplay();
  }

  @Override final void refreshDisplay() {
    super.refreshDisplay();
    snapshot = null;
    lastClick = null;
  }

	/**
	 * Preview panel with one gradient per channel. Columns whose level lies within the tolerance
	 * range are drawn through the canvas's previewPixel; other columns show the plain gradient
	 * colour. updatePreview renders into a fixed image, and paintComponent draws that image.
	 */
	static final class BleedExampleStrip extends JPanel {
	
		private final BufferedImage image;
		private final int width;
		private final int height;
	
		/**
		 * Colour the preview is built around. It starts black and is set by onPress from the
		 * clicked snapshot pixel.
		 */
		int backgroundRgb = Color.black.getRGB();
	
		final PntCnTl owner;

		BleedExampleStrip(PntCnTl owner,final int width, final int height) {
			super();
			this.owner = owner;
			this.width = width;
			this.height = height;
			this.setPreferredSize(new Dimension(this.width, this.height));
			// Allocated once at construction size; every updatePreview overwrites each column.
			this.image = ImUtils.createRgb(this.width, this.height);
		}
	
		/**
		 * Re-renders the strip for the current channel, tolerance and background colour, then
		 * repaints. Callers run it after any of the three changes.
		 */
		final void updatePreview() {
		
			final int rgb = this.backgroundRgb;
			final int red = (rgb >> 16) & 0xFF;
			final int green = (rgb >> 8) & 0xFF;
			final int blue = rgb & 0xFF;
		
			// Channel codes match the fill branches: 0 RGB, 2 brightness, 4 lightness, 3
			// saturation, 1 hue.
			final int mode = owner.bleedChannel.getChannel();
			final float[] hsb = new float[3];
		
			//RGB:
			if (0 == mode) {
				final int[][] rgbRanges = Cols.channelRanges(rgb
					, this.owner.tolerance);
				final int redMin = rgbRanges[0][0];
				final int redMax = rgbRanges[0][1];
				final int greenMin = rgbRanges[1][0];
				final int greenMax = rgbRanges[1][1];
				final int blueMin = rgbRanges[2][0];
				final int blueMax = rgbRanges[2][1];

				// Splits the width in proportion to the colour's channel sum. For pure red (255,
				// 0, 0) and width 256: round(256 / 765 * 255) = 85 columns for the first stage.
				final int gradationPoints = Math.round(1f * this.width / 765
					* (red + green + blue));
			
				float pixelsRed = red * 1f;
				float pixelsGreen = green * 1f;
				float pixelsBlue = blue * 1f;
				// A black colour gives 0 columns, so the divide is skipped and the first stage
				// draws nothing.
				if (gradationPoints > 0) {
					pixelsRed = pixelsRed / gradationPoints;
					pixelsGreen = pixelsGreen / gradationPoints;
					pixelsBlue = pixelsBlue / gradationPoints;
				}
				// Per-column rise of the second stage. For pure red, red rises by 0 and green and
				// blue by 255 / 170 = 1.5, so columns 85 to 255 climb from (255, 0, 0) to (255,
				// 255, 255).
				final float increaseRed = (255f - red) / (255f - gradationPoints);
				final float increaseGreen = (255f - green) / (255f - gradationPoints);
				final float increaseBlue = (255f - blue) / (255f - gradationPoints);
			
				//First stage -- from black up to the color:
				float currentPointRed = 0f, currentPointGreen = 0f
					, currentPointBlue = 0f;
				int basePxRed, basePxGreen, basePxBlue, basePx;
				// First stage: in the red example, red steps by 255 / 85 = 3 per column, reaching
				// 252 at column 84.
				for (int i = 0; i < gradationPoints; i++) {
					basePxRed = Math.round(currentPointRed);
					basePxGreen = Math.round(currentPointGreen);
					basePxBlue = Math.round(currentPointBlue);
					basePx = ((255 << 24) | (basePxRed << 16) | (basePxGreen << 8)
						| (basePxBlue));
					// The column is tested against the same per-channel limits floodFill uses for
					// the seed colour.
					if (basePxRed >= redMin && basePxRed <= redMax
							&& basePxGreen >= greenMin && basePxGreen <= greenMax
							&& basePxBlue >= blueMin && basePxBlue <= blueMax) {
						for (int y = 0; y < this.height; y++) {
							this.image.setRGB(i, y, this.owner.canvas.previewPixel(basePx,
								i, y));
						}
					}
					else {
						for (int y = 0; y < this.height; y++) {
							this.image.setRGB(i, y, basePx);
						}
					}
					currentPointRed = currentPointRed + pixelsRed;
					currentPointGreen = currentPointGreen + pixelsGreen;
					currentPointBlue = currentPointBlue + pixelsBlue;
				}
				//Second stage -- from the color up towards white:
				currentPointRed = red * 1f;
				// Second stage starts exactly at the colour, in column gradationPoints.
				currentPointGreen = green * 1f;
				currentPointBlue = blue * 1f;
				for (int i = gradationPoints; i < this.width; i++) {
					basePxRed = Math.round(currentPointRed);
					basePxGreen = Math.round(currentPointGreen);
					basePxBlue = Math.round(currentPointBlue);
					basePx = ((255 << 24) | (basePxRed << 16) | (basePxGreen << 8)
						| (basePxBlue));
					if (basePxRed >= redMin && basePxRed <= redMax
							&& basePxGreen >= greenMin && basePxGreen <= greenMax
							&& basePxBlue >= blueMin && basePxBlue <= blueMax) {
						for (int y = 0; y < this.height; y++) {
							this.image.setRGB(i, y, this.owner.canvas.previewPixel(basePx, i, y));
						}
					}
					else {
						for (int y = 0; y < this.height; y++) {
							this.image.setRGB(i, y, basePx);
						}
					}
					currentPointRed = currentPointRed + increaseRed;
					currentPointGreen = currentPointGreen + increaseGreen;
					currentPointBlue = currentPointBlue + increaseBlue;
				}
			}
		
			//HSV/SB:
			else if (2 == mode) {
				// Only hsb[2], the brightness, is used; it places the marker column below.
				Color.RGBtoHSB(red, green, blue, hsb);
				final float[] bgBrightLevels = Cols.brightnessRange(rgb
					, this.owner.tolerance);
				final float bgBrightMin = bgBrightLevels[0];
				final float bgBrightMax = bgBrightLevels[1];
			
				float currentBrightnessLevel = 0f;
				int rgbPx;
				// Column i shows grey at level i / 255 (accumulated as floats), so the 256 columns
				// run from black to about white.
				final float increaseStep = 1f / 255f;
				for (int i = 0; i < this.width; i++) {
					rgbPx = Color.HSBtoRGB(0f, 0f, currentBrightnessLevel);
					if (currentBrightnessLevel >= bgBrightMin
							&& currentBrightnessLevel <= bgBrightMax) {
						for (int y = 0; y < this.height; y++) {
							this.image.setRGB(i, y, this.owner.canvas.previewPixel(rgbPx, i, y));
						}
					}
					else {
						for (int y = 0; y < this.height; y++) {
							this.image.setRGB(i, y, rgbPx);
						}
					}
					currentBrightnessLevel = currentBrightnessLevel + increaseStep;
				}
			
				//set up point of current color level:
				final int pnt = Math.round((this.width - 1) * hsb[2]);
				// Marker column at round(255 * brightness); for example, brightness 0.5 lands on
				// column 128. It is redrawn with previewPixel whether or not it is in range.
				int rgbPoint = Color.HSBtoRGB(0f, 0f, hsb[2]);
				for (int y = 0; y < this.height; y++) {
					this.image.setRGB(pnt, y, this.owner.canvas.previewPixel(rgbPoint, pnt, y));
				}
			}
		
			//HSL/SBL:
			else if (4 == mode) {
				// ImUtils.rgbToHsl fills the same array, with lightness read from index 2.
				ImUtils.rgbToHsl(rgb, hsb);
				final float[] bgLightLevels = Cols.lightnessRange(rgb
					, this.owner.tolerance);
				final float bgLightMin = bgLightLevels[0];
				final float bgLightMax = bgLightLevels[1];
			
				float currentLightnessLevel = 0f;
				int rgbPx;
				final float increaseStep = 1f / 255f;
				for (int i = 0; i < this.width; i++) {
					// Grey at lightness level i / 255, built with full alpha through
					// ImUtils.hslToRgb.
					rgbPx = ImUtils.hslToRgb(new float[] { 0f, 0f
						, currentLightnessLevel }, 255);
					if (currentLightnessLevel >= bgLightMin
							&& currentLightnessLevel <= bgLightMax) {
						for (int y = 0; y < this.height; y++) {
							this.image.setRGB(i, y, this.owner.canvas.previewPixel(rgbPx, i, y));
						}
					}
					else {
						for (int y = 0; y < this.height; y++) {
							this.image.setRGB(i, y, rgbPx);
						}
					}
					currentLightnessLevel = currentLightnessLevel + increaseStep;
				}
			
				//set up point of current color level:
				final int pnt = Math.round((this.width - 1) * hsb[2]);
				// Marker column at round(255 * lightness), drawn with previewPixel.
				int rgbPoint = ImUtils.hslToRgb(new float[] { 0f, 0f
					, hsb[2] }, 255);
				for (int y = 0; y < this.height; y++) {
					this.image.setRGB(pnt, y, this.owner.canvas.previewPixel(rgbPoint, pnt, y));
				}
			}
		
			//HSV/SV:
			else if (3 == mode) {
				Color.RGBtoHSB(red, green, blue, hsb);
				final float[] bgSatLevels = Cols.saturationRange(rgb, this.owner.tolerance);
				final float bgSatMin = bgSatLevels[0];
				final float bgSatMax = bgSatLevels[1];
			
				float currentSaturationLevel = 0f;
				float currentHue;
				int rgbPx;
				final float increaseStep = 1f / 255f;
				// Hue varies down the rows, stepping 1 / 15 for the 15-high strip, while
				// saturation varies across the columns.
				final float hueIncreaseStep = 1f / this.height;
				// Each pixel is HSB(hue of its row, saturation of its column, full brightness);
				// only the saturation decides the range test.
				for (int i = 0; i < this.width; i++) {
					currentHue = 0f;
					for (int y = 0; y < this.height; y++) {
						rgbPx = Color.HSBtoRGB(currentHue, currentSaturationLevel, 1f);
						if (currentSaturationLevel >= bgSatMin
								&& currentSaturationLevel <= bgSatMax) {
							rgbPx = this.owner.canvas.previewPixel(rgbPx, i, y);
						}
						this.image.setRGB(i, y, rgbPx);
						currentHue = currentHue + hueIncreaseStep;
					}
					currentSaturationLevel = currentSaturationLevel + increaseStep;
				}
			
				//set up point of current color level:
				final int pnt = Math.round((this.width - 1) * hsb[1]);
				// Marker column at round(255 * saturation), redrawn over all hues.
				int rgbPoint;
				currentHue = 0f;
				for (int y = 0; y < this.height; y++) {
					rgbPoint = Color.HSBtoRGB(currentHue, hsb[1], 1f);
					this.image.setRGB(pnt, y, this.owner.canvas.previewPixel(rgbPoint, pnt, y));
					currentHue = currentHue + hueIncreaseStep;
				}
			}
		
			//HSV/H:
			else if (1 == mode) {
				float[] hsbValues = new float[3];
				Color.RGBtoHSB(red, green, blue, hsbValues);
			
				//Set up a list of hue tolerance ranges:
				final float hueRangeFactor = 0.5f;
				// Halves the tolerance exactly as the hue fill does, so the preview matches the
				// fill's hue ranges.
				final float[][] hueTolerances = Cols.hueRanges(rgb
					, this.owner.tolerance * hueRangeFactor);
				final float topMin = hueTolerances[0][0];
				final float topMax = hueTolerances[0][1];
				final float middleMin = hueTolerances[1][0];
				final float middleMax = hueTolerances[1][1];
				final float bottomMin = hueTolerances[2][0];
				final float bottomMax = hueTolerances[2][1];
			
				float currentHue = 0f;
				int rgbPx;
				final float increaseStep = 1f / 255f;
				for (int i = 0; i < this.width; i++) {
					rgbPx = Color.HSBtoRGB(currentHue, 1f, 1f);
					// A column counts as in range if its hue lies in any of the three ranges, as
					// in the fill.
					if ((currentHue >= middleMin && currentHue <= middleMax)
							|| (currentHue >= bottomMin && currentHue <= bottomMax)
							|| (currentHue >= topMin && currentHue <= topMax)) {
						for (int y = 0; y < this.height; y++) {
							this.image.setRGB(i, y, this.owner.canvas.previewPixel(rgbPx, i, y));
						}
					}
					else {
						for (int y = 0; y < this.height; y++) {
							this.image.setRGB(i, y, rgbPx);
						}
					}
					currentHue = currentHue + increaseStep;
				}
			
				//set up point of current color level:
				final int pnt = Math.round((this.width - 1) * hsbValues[0]);
				// Marker column at round(255 * hue) in the fully saturated, full-brightness hue.
				final int rgbPoint = Color.HSBtoRGB(hsbValues[0], 1f, 1f);
				for (int y = 0; y < this.height; y++) {
					this.image.setRGB(pnt, y, this.owner.canvas.previewPixel(rgbPoint, pnt, y));
				}
			}
		
			// Schedules a redraw so paintComponent shows the new image.
			this.repaint();
		}
	
		@Override
		protected void paintComponent(Graphics graphics) {
			// Draws the image at its own size from the top-left corner.
			graphics.drawImage(this.image, 0, 0, this);
		}

	}
}
