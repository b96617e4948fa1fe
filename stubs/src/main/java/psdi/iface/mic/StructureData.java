// Stand-in for the asset-management host, written from this project's callers.
package psdi.iface.mic;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;

/**
 * An integration message: a root named for the interface holding Header and Content; Content holds
 * the integration objects, each with one primary object whose child elements are fields (text) or
 * child objects. One integration object (its position) and one element in it are current; the
 * action is the action attribute of the primary object (getAction) or of the current element
 * (getCurrentAction). An empty field is null.
 */
public class StructureData implements Cloneable {
    public static final String MAXIMO_NAMESPACE = "http://www.mro.com/mx/integration";
    private final Document data;
    private int position = -1;
    private Element current;

    /** A message as it arrives, with its first integration object current. */
    public StructureData(Document data) {
        this.data = data;
        if (!objects().isEmpty()) setCurrentPosition(0);
    }

    /** A new message of the integration point with the given number of empty integration objects. */
    public StructureData(String intPoint, String extSystem, int objects, boolean emptyHeader) {
        Namespace ns = Namespace.getNamespace(MAXIMO_NAMESPACE);
        Element header = new Element("Header", ns);
        header.addContent(new Element("SenderID", ns).setText(extSystem));
        header.addContent(new Element("RecipientID", ns));
        Element content = new Element("Content", ns);
        for (int i = 0; i < objects; i++) content.addContent(new Element(intPoint, ns));
        data = new Document(new Element(intPoint, ns).addContent(header).addContent(content));
        if (objects > 0) position = 0;
    }

    public Object clone() {
        StructureData copy = new StructureData((Document) data.clone());
        copy.position = position;
        copy.current = null;
        if (current != null) {
            List<Integer> path = new ArrayList<>();
            for (Element e = current; e.getParentElement() != null; e = e.getParentElement())
                path.add(0, e.getParentElement().getChildren().indexOf(e));
            Element e = copy.data.getRootElement();
            for (int index : path) e = (Element) e.getChildren().get(index);
            copy.current = e;
        }
        return copy;
    }

    public Document getData() {
        return data;
    }

    public Element getMessageHeader() {
        return data.getRootElement().getChild("Header", ns());
    }

    public Element getCurrentData() {
        return current;
    }

    public String getCurrentData(String name) {
        Element field = current.getChild(name, current.getNamespace());
        return field == null || field.getText().isEmpty() ? null : field.getText();
    }

    public boolean getCurrentDataAsBoolean(String name) {
        String value = getCurrentData(name);
        return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("Y") || value.trim().equalsIgnoreCase("true"));
    }

    public Date getCurrentDataAsDate(String name) throws MXException {
        String value = getCurrentData(name);
        return value == null ? null : MicUtil.jmigStringToDateTime(value);
    }

    public double getCurrentDataAsDouble(String name) throws MXException {
        String value = getCurrentData(name);
        return value == null ? 0 : MXFormat.stringToDouble(value);
    }

    public int getCurrentDataAsInt(String name) throws MXException {
        return (int) getCurrentDataAsLong(name);
    }

    public long getCurrentDataAsLong(String name) throws MXException {
        String value = getCurrentData(name);
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new MXApplicationException("system", "invalidnumber", new Object[] {value});
        }
    }

    public void setCurrentData(String name, String value) {
        Element field = current.getChild(name, current.getNamespace());
        if (field == null) current.addContent(field = new Element(name, current.getNamespace()));
        field.setText(value == null ? "" : value);
    }

    public void setCurrentData(String name, int value) {
        setCurrentData(name, Integer.toString(value));
    }

    public void setCurrentData(String name, double value) {
        setCurrentData(name, BigDecimal.valueOf(value).stripTrailingZeros().toPlainString());
    }

    public void setCurrentData(String name, Date value) {
        setCurrentData(name, MicUtil.dateToJmigString(value));
    }

    public void setCurrentDataNull(String name) {
        setCurrentData(name, (String) null);
    }

    public boolean isCurrentDataNull(String name) {
        return getCurrentData(name) == null;
    }

    public boolean isInCurrentData(String name) {
        return current.getChild(name, current.getNamespace()) != null;
    }

    public void removeFromCurrentData(String name) {
        current.removeChild(name, current.getNamespace());
    }

    /** Removes the current element; its parent becomes current. */
    public void removeCurrentData() {
        Element parent = current.getParentElement();
        current.detach();
        current = parent;
    }

    public String getParentData(String name) {
        Element field = current.getParentElement().getChild(name, current.getNamespace());
        return field == null || field.getText().isEmpty() ? null : field.getText();
    }

    public List getChildrenData() {
        return new ArrayList(current.getChildren());
    }

    public List getChildrenData(String name) {
        return new ArrayList(current.getChildren(name, current.getNamespace()));
    }

    public void createChildrenData(String name) {
        createChildrenData(name, false);
    }

    public void createChildrenData(String name, boolean makeCurrent) {
        Element child = new Element(name, current.getNamespace());
        current.addContent(child);
        if (makeCurrent) current = child;
    }

    public void removeChildData(String name, int index) {
        ((Element) current.getChildren(name, current.getNamespace()).get(index)).detach();
    }

    public void removeChildren(String name) {
        current.removeChildren(name, current.getNamespace());
    }

    public void setAsCurrent(List elements, int index) {
        current = (Element) elements.get(index);
    }

    /** The parent of the current element becomes current; the primary object has none. */
    public void setParentAsCurrent() {
        if (current != primary()) current = current.getParentElement();
    }

    public boolean moveToNextIntObject() {
        if (position + 1 >= objects().size()) return false;
        setCurrentPosition(position + 1);
        return true;
    }

    /** Adds an empty integration object at the end, named like the last one, and moves to it. */
    public void addIntObject() {
        List objects = objects();
        String name = objects.isEmpty() ? data.getRootElement().getName() : ((Element) objects.get(objects.size() - 1)).getName();
        content().addContent(new Element(name, ns()));
        position = objects().size() - 1;
        current = null;
    }

    /** Leaves the child objects: the primary object of the current position becomes current. */
    public void breakIntObject() {
        current = primary();
    }

    public void setPrimaryObject(String name) {
        setPrimaryObject(new Element(name, ns()));
    }

    public void setPrimaryObject(Element primary) {
        ((Element) objects().get(position)).addContent(primary);
        current = primary;
    }

    public int getCurrentPosition() {
        return position;
    }

    public void setCurrentPosition(int position) {
        this.position = position;
        current = primary();
    }

    public String getAction() {
        return primary().getAttributeValue("action", "");
    }

    public void setAction(String action) {
        primary().setAttribute("action", action);
    }

    public String getCurrentAction() {
        return current.getAttributeValue("action", "");
    }

    public void setCurrentAction(String action) {
        current.setAttribute("action", action);
    }

    /**
     * The record of the current element: the row of the table it names with the unique id in its
     * <OBJECT>ID field; for a child element, found through the parent record's relationship of
     * that name.
     */
    public MboRemote getCurrentMbo() throws MXException, RemoteException {
        return mboOf(current);
    }

    public String getGL(String name) {
        return getCurrentData(name);
    }

    /** The component at the index (from 0) of the GL account in the field, split by the org's delimiter. */
    public String getGLComponent(String name, int index, String orgId) throws MXException {
        String account = getCurrentData(name);
        if (account == null) return null;
        String[] components = account.split(Pattern.quote(glDelimiter(orgId)), -1);
        return index < components.length ? components[index] : null;
    }

    private MboRemote mboOf(Element element) throws MXException, RemoteException {
        String id = element.getChildText(element.getName() + "ID", element.getNamespace());
        if (id == null || id.trim().isEmpty()) return null;
        Element parent = element.getParentElement();
        MboSetRemote set;
        if (parent.getParentElement() == content()) {
            set = MXServer.getMXServer().getMboSet(element.getName(), MXServer.getMXServer().getSystemUserInfo());
        } else {
            MboRemote owner = mboOf(parent);
            if (owner == null) return null;
            set = owner.getMboSet(element.getName());
        }
        return set.getMboForUniqueId(Long.parseLong(id.trim()));
    }

    private static String glDelimiter(String orgId) throws MXException {
        List<String[]> rows = MXServer.getMXServer().query("SELECT DELIMITER FROM MAXGLCONFIG WHERE ORGID = ?", orgId);
        if (!rows.isEmpty()) return rows.get(0)[0];
        throw new MXApplicationException("system", "noglconfig", new Object[] {orgId});
    }

    /** The namespace of Header and Content, which stay in theirs when the root's is changed. */
    private Namespace ns() {
        List children = data.getRootElement().getChildren();
        return children.isEmpty() ? data.getRootElement().getNamespace() : ((Element) children.get(0)).getNamespace();
    }

    private Element content() {
        return data.getRootElement().getChild("Content", ns());
    }

    private List objects() {
        return content().getChildren();
    }

    private Element primary() {
        List children = ((Element) objects().get(position)).getChildren();
        return children.isEmpty() ? null : (Element) children.get(0);
    }
}
