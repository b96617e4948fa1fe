// Stand-in for the installer host, written from this project's callers.
package com.zerog.ia.api.pub;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The installer's variables; $NAME$ in a string stands for the variable NAME (empty when unset). */
public class InstallerProxy {
    private static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z0-9_]+)\\$");
    private final Map<String, String> variables = new TreeMap<>();

    public String substitute(String text) {
        Matcher m = VARIABLE.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String value = variables.get(m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(out);
        return out.toString();
    }

    public void setVariable(String name, String value) {
        variables.put(name, value);
    }

    /** All variables, for the runner that plays the installer. */
    public Map<String, String> getVariables() {
        return variables;
    }
}
