package com.brarorio;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class VersionCheck extends CustomCodeAction {
        
    public VersionCheck() {
    }

    /**
     * @param ip:  this install proxy is used to obtain variables during install
     */
    public void install(InstallerProxy ip) throws InstallException {
        
        /**
         * Get the path to the version.txt file and store the value in
         * a String
         */
        String magicFolder = ip.substitute("$USER_MAGIC_FOLDER_7$");
        String versionFile = magicFolder + File.separator + "version.txt";
        System.out.println("Path to version.txt is: " + versionFile);

        /**
         * Search version.txt for the relevent text.  If MAXIMO 6.2+ is
         * found, set the corresponding variable to true.
         */        
        boolean versionFound = textExists(versionFile, "MAXIMO Application Server 6.2");
        if (versionFound) {
            // Only set to "true" here; it is never set to "false", so an earlier value stays when
            // the text is absent.
            ip.setVariable("MXES_62_VERSION_INSTALLED", "true");
            System.out.println("If this displays, then IBM Maximo 6.2+ is installed");
        }
        else {
            // Also reached when version.txt could not be read.
            System.out.println("Maximo version is less than 6.2");
        }           
    }

    public void uninstall(UninstallerProxy up) throws InstallException {
    }

    /**
     * 
     * @param sourceFile: The file that we're looking through
     * @param textToFind: The search String.
     * @return: returns a true or false based on the results of the scan.
     */
    public boolean textExists(String sourceFile, String textToFind) {
        boolean returnValue = false;
        String line = null;
        try (BufferedReader bufReader = new BufferedReader (new FileReader(sourceFile))) {
            while ((line = bufReader.readLine()) != null) {
                // This is a case-sensitive substring match per line, so "6.20" also matches, while
                // a line without this exact text does not.
                if (line.indexOf(textToFind) >= 0) {
                    returnValue = true;
                    break;
                }
            }
        } catch(Exception e) {
            System.out.println(e.toString());
            // This prints on any open or read failure, including a missing version.txt, and the
            // method then returns false.
            System.out.println("Incorrect Maximo version installed.");
        }
        return returnValue;
    }
    
    public String getInstallStatusMessage() {
        return "Checking Patch Version";
    }

    public String getUninstallStatusMessage() {
        return "Configuring Uninstall";
    }
}
