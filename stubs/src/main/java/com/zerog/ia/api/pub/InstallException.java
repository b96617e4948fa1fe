// Stand-in for the installer host, written from this project's callers.
package com.zerog.ia.api.pub;

public class InstallException extends Exception {
}
