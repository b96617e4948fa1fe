package com.brarorio;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class FileUtility extends CustomCodeAction {
    
    public FileUtility() {
    }

    /**
     * @param ip:  this install proxy is used to obtain variables during install
     */
    public void install(InstallerProxy ip) throws InstallException {
        
        /**
         * Get the path to the masterinstall.xml file and store the value in
         * a String
         */
        String magicFolder = ip.substitute("$USER_MAGIC_FOLDER_4$");
        String masterInstallFile = magicFolder + File.separator + "masterinstall.xml";

        /**
         * If the SAP portion of masterinstall.xml has already been installed
         * then the SAP_TAG_EXISTS is set to True.
         */        
        boolean tagExists = textExists(masterInstallFile, "<INSTALLFILE>/psdi/iface/sap2004/install/install.xml</INSTALLFILE>");        
        // The variable is only ever set to "true"; when the tag is not found it is left unchanged
        // rather than set to "false".
        if (tagExists) ip.setVariable("SAP_TAG_EXISTS", "true");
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
        // A missing or unreadable file is printed and returns false, the same as text not found.
        boolean returnValue = false;
        String line = null;
        try (BufferedReader bufReader = new BufferedReader (new FileReader(sourceFile))) {
            while ((line = bufReader.readLine()) != null) {
                // This is a case-sensitive substring test on one line at a time, so the tag must
                // appear whole on a single line to count.
                if (line.indexOf(textToFind) >= 0) {
                    returnValue = true;
                    break;
                }
            }
        } catch(Exception e) {System.out.println(e.toString());}
        return returnValue;
    }

    public String getInstallStatusMessage() {
        return "Importing Actuate Encyclopedia";
    }

    public String getUninstallStatusMessage() {
        return "Cleaning Up Actuate files";
    }
}
