/*
 * Checks two install actions that read a file from the folder named in an installer variable and
 * set a flag variable only when the file content matches. The proxy helper writes the file into a
 * temporary folder and points the variable at it. Each test runs a matching case and then a
 * non-matching case, each with its own proxy.
 */
package com.brarorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zerog.ia.api.pub.InstallerProxy;

public class InstallActionsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes text into fileName under the temporary root, and returns a new proxy whose variable
     * holds that root path. A second call in the same test overwrites the same file, so each
     * action has to run before the next proxy is built.
     */
    private InstallerProxy proxy(String variable, String fileName, String text) throws Exception {
        Files.writeString(new File(folder.getRoot(), fileName).toPath(), text);
        InstallerProxy proxy = new InstallerProxy();
        proxy.setVariable(variable, folder.getRoot().getPath());
        return proxy;
    }

    @Test
    public void fileUtilitySetsTheTagVariableOnlyWhenTheTagIsThere() throws Exception {
        InstallerProxy found = proxy("USER_MAGIC_FOLDER_4", "masterinstall.xml",
                "<MASTER>\n  <INSTALLFILE>/psdi/iface/sap2004/install/install.xml</INSTALLFILE>\n</MASTER>\n");
        new FileUtility().install(found);
        assertEquals("true", found.getVariables().get("SAP_TAG_EXISTS"));

        InstallerProxy missing = proxy("USER_MAGIC_FOLDER_4", "masterinstall.xml", "<MASTER/>\n");
        new FileUtility().install(missing);
        // The negative case is checked with assertNull, so the action must leave the variable
        // unset rather than storing another value.
        assertNull(missing.getVariables().get("SAP_TAG_EXISTS"));
    }

    @Test
    public void versionCheckSetsTheVersionVariableOnlyForRelease62() throws Exception {
        InstallerProxy found = proxy("USER_MAGIC_FOLDER_7", "version.txt", "MAXIMO Application Server 6.2.1\n");
        new VersionCheck().install(found);
        assertEquals("true", found.getVariables().get("MXES_62_VERSION_INSTALLED"));

        // A 6.0 version line must not set the flag; only the 6.2 line in the first case does.
        InstallerProxy older = proxy("USER_MAGIC_FOLDER_7", "version.txt", "MAXIMO Application Server 6.0\n");
        new VersionCheck().install(older);
        assertNull(older.getVariables().get("MXES_62_VERSION_INSTALLED"));
    }
}
