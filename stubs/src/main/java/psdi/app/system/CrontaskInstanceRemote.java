// Stand-in for the asset-management host, written from this project's callers.
package psdi.app.system;

import psdi.mbo.MboRemote;

public interface CrontaskInstanceRemote extends MboRemote {
}
