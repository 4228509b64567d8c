/*
 * Base class for the colour-effect filters owned by a ColEffTl tool. Subclasses give the title,
 * help, icon name and apply step, and may build a control panel. That panel registers a reset
 * listener and calls applyAsync when its values change. applyAsync runs apply through the frame's
 * busy action and reports any exception as an error message. The show, hide, focus, blur and
 * change hooks do nothing unless a subclass overrides them.
 */
package djbo.hlpt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.text.StyledDocument;

abstract class Filt {
    
    final HFrm owner;
    
    final ImCanv canvas;

    final ColEffTl tool;
    
    private ImageIcon icon;

    private ResetFilterControlsListener resetListener;
    
    /**
     * Frame and canvas are taken from the tool at construction, so the tool must already hold
     * them.
     */
    Filt(final ColEffTl tool) {
        this.tool = tool;
        this.owner = tool.frame;
        this.canvas = tool.canvas;
    }
    
    
    abstract String getTitle();
    
    abstract String getDescription();
    
    abstract boolean isRealtime();
    
    abstract boolean isOneShot();
    
    abstract void writeHelp(final StyledDocument doc);
    
    abstract String getIconName();
    
    abstract void apply();
    
    final ImageIcon getIconImage() {
        // The icon is loaded on the first call and cached; if loading gives null, the next call
        // tries again.
        if (icon == null) {
            icon = UIUtils.loadIcon(getIconName());
        }
        
        return icon;
    }

    void saveSettings() {
    }
    
    /**
     * Panel for controlling the filter
     * 
     * @return <code>null</code> if there are no controls
     * 
     */
    JPanel createControlPanel() {
        return null;
    }
    
    final void setResetListener(final ResetFilterControlsListener l) {
        // Only one listener is held, so a later call replaces an earlier one.
        this.resetListener = l;
    }
    
    final void fireReset() {
        // With no listener, as for a filter without a control panel, a reset does nothing.
        if (resetListener != null) {
            resetListener.resetControls();
        }
    }
    
    final void applyAsync() {
        // The apply is skipped while the tool reports that it is updating, so change events during
        // an update start no filter run.
        if (!tool.isUpdating()) {


            owner.runBusyAction(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        apply();
                    } 
                    catch (Exception ex) {
                        owner.showErrorMessage(
                                Lang.format(Lang.instance.errorRunningFilter, getTitle()) + " " + ex.getMessage());
                    }

                }
            }, null);
        }
    }
    
    void onShow() {
    
    }
    
    void onHide() {
    
    }
    
    void onFocus() {
    
    }
    
    void onBlur() {
    
    }
    
    /**
     * Called when the primary paint changes.
     */
    void onPaintChanged() {
    
    }
    
    /**
     * Called when the drawing options (antialias, transparency mode) change.
     */
    void onLayerChanged() {
    
    }
    
    /**
     * Set back the filter's controls when the tool resets its filters.
     */
    interface ResetFilterControlsListener {
        
        void resetControls();
    }
}
