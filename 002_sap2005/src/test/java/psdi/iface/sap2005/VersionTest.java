/*
 * Checks that Version.main prints exactly one product-and-release line, capturing System.out in a
 * buffer.
 */
package psdi.iface.sap2005;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest {
    @Test
    public void mainPrintsProductAndRelease() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Version.main(new String[0]);
        } finally {
            // The finally block restores the real stream even if main throws.
            System.setOut(out);
        }
        // trim drops the line separator that ends the printed line.
        assertEquals("MAXIMO Enterprise Adapter for mySAP ERP 2005 Release 6.2.2.004", printed.toString().trim());
    }
}
