// Stand-in for the installer host, written from this project's callers.
package com.zerog.ia.api.pub;

/** A custom code action: the installer calls install or uninstall and shows the status messages. */
public abstract class CustomCodeAction {
    public abstract void install(InstallerProxy ip) throws InstallException;

    public abstract void uninstall(UninstallerProxy up) throws InstallException;

    public abstract String getInstallStatusMessage();

    public abstract String getUninstallStatusMessage();
}
