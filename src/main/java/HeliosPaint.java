import djbo.hlpt.HFrm;

// Start class: opens the main window, with the document named by the first argument if any.
public final class HeliosPaint {
    public static void main(String[] args) {
        new HFrm(args != null && args.length >= 1 ? args[0] : null);
    }
}
