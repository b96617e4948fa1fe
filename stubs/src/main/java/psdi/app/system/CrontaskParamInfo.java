// Stand-in for the asset-management host, written from this project's callers.
package psdi.app.system;

/** A parameter a cron task declares: its name, description and default value. */
public class CrontaskParamInfo {
    private String name;
    private String description;
    private String defaultValue;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDefault(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefault() {
        return defaultValue;
    }
}
