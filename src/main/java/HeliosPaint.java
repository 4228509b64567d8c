/*
 * Opens the main window, passing the first command-line argument, when there is one, as the
 * document to load.
 */
import djbo.hlpt.HFrm;

public final class HeliosPaint {
    public static void main(String[] args) {
        String documentToLoad = null;
        if (args != null && args.length >= 1) {
            documentToLoad = args[0];
        }
        new HFrm(documentToLoad);
    }
}
