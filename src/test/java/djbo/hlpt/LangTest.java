package djbo.hlpt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LangTest {

    @Test
    public void formatFillsEveryPlaceholder() {
        assertEquals("From -9999 to 9999", Lang.format(Lang.instance.fromTo, "-9999", "9999"));
        assertEquals("{0} and {0}", Lang.format("{1} and {1}", "x", "{0}"));
    }
}
