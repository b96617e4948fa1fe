// Stand-in for the asset-management host, written from this project's callers.
package psdi.iface.gateway;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Reads an inbound message's properties: INTERFACE (the root's name), SENDER and RECIPIENT (the
 * header's SenderID and RecipientID).
 */
public class Interpreter {
    protected Map parameters;

    public Interpreter(Map parameters) {
        this.parameters = parameters;
    }

    public Map interpreteMessage(byte[] message) throws MXException {
        Element root;
        try {
            root = new SAXBuilder().build(new ByteArrayInputStream(message)).getRootElement();
        } catch (Exception e) {
            throw new MXApplicationException("iface", "cannotinterprete");
        }
        Map<String, String> properties = new HashMap<>();
        properties.put("INTERFACE", root.getName());
        Element header = root.getChild("Header", root.getNamespace());
        if (header != null) {
            putIfPresent(properties, "SENDER", header.getChildTextTrim("SenderID", root.getNamespace()));
            putIfPresent(properties, "RECIPIENT", header.getChildTextTrim("RecipientID", root.getNamespace()));
        }
        return properties;
    }

    private static void putIfPresent(Map<String, String> properties, String key, String value) {
        if (value != null) properties.put(key, value);
    }
}
