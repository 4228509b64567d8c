/*
 * Runs a threshold colour effect from a brightness bar and a min/max pair of radio buttons. Every
 * control writes its current values into params before it calls applyAsync. apply then shifts the
 * bar value and passes it to ImFs.blendPixels with the direction flag, the canvas primary paint
 * and the owner's alpha strategy. The shared changed flag records whether a threshold has run
 * since the last reset. createControlPanel must run before apply or saveSettings, because both
 * read params.
 */
package djbo.hlpt;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyledDocument;

final class ThresFilt
  extends Filt
{
  /**
   * Holds the bar value as an Integer at 0 and the min-direction flag as a Boolean at 1; each
   * listener replaces the whole array rather than editing it.
   */
  private Object[] params;
  /** True while an applied threshold stands on the image; a reset clears it. */
  private boolean applied;

  ThresFilt(ColEffTl tool)
  { super(tool); }


  @Override
  final String getTitle()
  { return Lang.instance.thresholdFilterName; }

  @Override
  final String getDescription()
  { return Lang.instance.thresholdFilterTip; }

  @Override
  final boolean isRealtime()
  { return true; }

  @Override
  final boolean isOneShot()
  { return true; }


  @Override
  final void writeHelp(StyledDocument doc)
  {
    DocumentUtils.appendRuns(doc, new Object[][] {
      { "\n              " }, { getIconImage() }, { "  " }, { getTitle(), "regular_und" },
      { " - Paints the image with the selected paint, where it is brighter or darker" },
      { "\n              than a selected brightness." } });
  }


  @Override
  final String getIconName()
  { return "threshold_filter.gif"; }


  /**
   * Saves only the direction flag, params[1], under the key that createControlPanel reads to
   * preselect the min button; the bar value is not kept.
   */
  @Override
  final void saveSettings()
  {
    // Store in settings file.
    PFileManager.setString("col_eff_threshold_min", params[1].toString());
  }


  @Override
  final void apply()
  {
    final PntOperable operable = canvas.getActiveOperable();

    // The cast needs params[0] to be an Integer, as getRoundedValue and the Enter handler store
    // it. Example: a bar value of -100 becomes 283, and 383 becomes 766.
    int thres = ((Integer) params[0]).intValue();
    // Shift the bar's -383..383 range to start at 0.
    thres += 383;
    // The edit is finished and applied is set only when blendPixels returns true.
    if(ImFs.blendPixels(operable.getWorkingImage(),
      tool.getPixels(false), thres, ((Boolean) params[1]).booleanValue(),
      operable.getOffsetX(), operable.getOffsetY(),
      canvas.primaryPaint, owner.alphaStrategy))
		{
	    tool.finishEdit(true,true);
	    applied = true;
		}
  }


  // Only an applied threshold follows a new paint or new drawing options; a threshold merely
  // chosen leaves the image alone.
  @Override
  final void onPaintChanged()
  {
    if(applied)
      applyAsync();
  }


  @Override
  final void onLayerChanged()
  {
    if(applied)
      applyAsync();
  }


  @Override
  final JPanel createControlPanel()
  {
    // Min starts off and max starts on, so the group has one selection before the saved setting
    // may switch it to min.
    final JRadioButton[] radBtnA = new JRadioButton[2];
    radBtnA[0] = new JRadioButton(Lang.instance.thresholdMinOption, false);
    radBtnA[0].setToolTipText(Lang.instance.thresholdMinTip);
    owner.bindKeyActions(radBtnA[0], null);

    radBtnA[1] = new JRadioButton(Lang.instance.thresholdMaxOption, true);
    radBtnA[1].setToolTipText(Lang.instance.thresholdMaxTip);
    owner.bindKeyActions(radBtnA[1], null);

    ButtonGroup dirGrp = new ButtonGroup();
    dirGrp.add(radBtnA[0]);
    dirGrp.add(radBtnA[1]);

    JPanel radBtnCont = new JPanel(new FlowLayout(FlowLayout.CENTER));
    radBtnCont.add(radBtnA[0]);
    radBtnCont.add(radBtnA[1]);

    if(PFileManager.getBoolean("col_eff_threshold_min", false))
      radBtnA[0].setSelected(true);

    // The bar spans -383 to 383 and starts at 0, the range that apply shifts to 0..766.
    final ColChannelBar bar = ColChannelBFactory.createBar(270, 18, true, -383.0D,
      383.0D, 0.0D, (byte) 1, 1.0D, null);
    bar.setTooltip(Lang.instance.thresholdBarTip);
    bar.bindKeys(owner);

    JLabel label = new JLabel(Lang.instance.brightnessLabel + ": ");

    // One-element array so the anonymous listeners can share and change it: 0 until a threshold
    // has run, 1 after, and back to 0 on reset.
    final int[] changed = new int[] { 0 };

    final JPanel sliderPanel = new JPanel();

    sliderPanel.add(label);
    sliderPanel.add(bar.getPanel());

    JPanel comp = new JPanel(new GridLayout(2, 1));
    comp.add(radBtnCont);
    comp.add(sliderPanel);

    JPanel ctls = new JPanel(new FlowLayout(FlowLayout.LEFT));
    ctls.add(comp);

    // Set params before any listener fires, so apply has values on its first run.
    params = new Object[] { bar.getRoundedValue(), Boolean.valueOf(radBtnA[0].isSelected()) };

    final ChangeListener changeListener = new ChangeListener()
    {
      public void stateChanged(ChangeEvent ce)
      {
        Object source = ce.getSource();

        // Skips events while the bar is being dragged, so the filter runs when the bar settles
        // rather than on each drag step; events from any other source pass.
        if(!(source instanceof ColChannelBar) ||
          !((ColChannelBar) source).isDragging())
        {
          ThresFilt.this.params = new Object[] { bar.getRoundedValue(),
            Boolean.valueOf(radBtnA[0].isSelected()) };

          ThresFilt.this.applyAsync();

          changed[0] = 1;
        }
      }
    };

    bar.setChangeListener(changeListener, true);

    bar.getTextField().addKeyListener(new KeyAdapter()
    {
      public void keyPressed(KeyEvent ke)
      {
        // Does nothing once a threshold has run since the last reset.
        if(changed[0] != 0)
          return;

        KeyStroke keyStroke = KeyStroke.getKeyStroke(ke.getKeyCode(),
          ke.getModifiers());

        // A field showing "0" matches the bar's start value, so this runs
        // the filter explicitly with a threshold of 0.
        if(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0).equals(keyStroke))
          if(bar.getTextField() != null)
            if("0".equals(bar.getTextField().getText()))
            {
              ThresFilt.this.params = new Object[] { Integer.valueOf(0),
                Boolean.valueOf(radBtnA[0].isSelected()) };

              ThresFilt.this.applyAsync();

              changed[0] = 1;
            } 
      }
    });

    ActionListener actionListener = new ActionListener()
    {
      public void actionPerformed(ActionEvent ae)
      {
        ThresFilt.this.params = new Object[] { bar.getRoundedValue(),
          Boolean.valueOf(radBtnA[0].isSelected()) };

        // Records the new direction every time, but re-runs the filter only after a threshold has
        // run, so picking a direction first leaves the image alone.
        if(changed[0] != 0)
          changeListener.stateChanged(new ChangeEvent(ae.getSource()));
      }
    };

    radBtnA[0].addActionListener(actionListener);
    radBtnA[1].addActionListener(actionListener);

    setResetListener(new ResetFilterControlsListener()
    {
      public final void resetControls()
      {
        applied = false;
        // The bar is moved to 0 and params rebuilt only when the bar is off 0 or a threshold has
        // run; otherwise the controls already hold their start state.
        if((bar.getValue() != 0.0D) || (changed[0] != 0))
        {
          bar.setValue(0.0D);
          changed[0] = 0;
          ThresFilt.this.params = new Object[] { bar.getRoundedValue(),
            Boolean.valueOf(radBtnA[0].isSelected()) };
        }
      }
    });

    return ctls;
  }
}
