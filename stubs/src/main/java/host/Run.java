// Stand-in for the two hosts, written from this project's callers: it plays the
// asset-management server and the installer for one call and prints what comes back.
package host;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.h2.tools.RunScript;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;

import psdi.app.system.CrontaskInstanceRemote;
import psdi.iface.gateway.Interpreter;
import psdi.iface.mic.StructureData;
import psdi.iface.migexits.ExternalExit;
import psdi.iface.router.DefaultHTTPExit;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.server.SimpleCronTask;
import psdi.util.MXException;

/**
 * stubs/run in|out CLASS --extsys NAME --iface NAME [--intpoint NAME] MESSAGE.xml
 * stubs/run interpret CLASS [--param NAME=VALUE]... MESSAGE
 * stubs/run url CLASS NAME=VALUE...
 * stubs/run cron CLASS CRONTASKNAME.INSTANCENAME
 * stubs/run install CLASS NAME=VALUE...
 * Each may take --db FILE.sql (the site's SQL, loaded first) and --show TABLE (printed after).
 */
public class Run {
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        Map<String, String> params = new TreeMap<>();
        List<String> db = new ArrayList<>();
        List<String> show = new ArrayList<>();
        List<String> rest = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--db": db.add(args[++i]); break;
                case "--show": show.add(args[++i]); break;
                case "--param": put(params, args[++i]); break;
                case "--extsys": case "--iface": case "--intpoint": options.put(args[i], args[++i]); break;
                default: rest.add(args[i]);
            }
        }
        if (rest.size() < 2) {
            System.err.println("usage: stubs/run in|out|interpret|url|cron|install CLASS [options] ARGS (see README.md)");
            System.exit(2);
        }
        String job = rest.get(0);
        Object target = Class.forName(rest.get(1)).getDeclaredConstructor(
                job.equals("interpret") ? new Class[] {Map.class} : new Class[0])
                .newInstance(job.equals("interpret") ? new Object[] {params} : new Object[0]);
        List<String> values = rest.subList(2, rest.size());
        int status = 0;
        try {
            Connection connection = db.isEmpty() && show.isEmpty() ? null : MXServer.getMXServer().getConnection();
            for (String file : db)
                try (Reader reader = new FileReader(file)) {
                    RunScript.execute(connection, reader);
                }
            switch (job) {
                case "in":
                case "out": {
                    ExternalExit exit = (ExternalExit) target;
                    exit.setup(options.get("--extsys"), options.get("--iface"),
                            options.getOrDefault("--intpoint", options.get("--iface")));
                    StructureData message = new StructureData(new SAXBuilder().build(new File(values.get(0))));
                    StructureData result = job.equals("in") ? exit.setDataIn(message) : exit.setDataOut(message);
                    exit.getMXTransaction().save();
                    new XMLOutputter(Format.getPrettyFormat()).output(result.getData(), System.out);
                    break;
                }
                case "interpret":
                    print(((Interpreter) target).interpreteMessage(Files.readAllBytes(new File(values.get(0)).toPath())));
                    break;
                case "url": {
                    Map<String, String> properties = new TreeMap<>();
                    for (String value : values) put(properties, value);
                    print(((DefaultHTTPExit) target).getURLProperties(properties, null, new HashMap()));
                    break;
                }
                case "cron": {
                    String[] name = values.get(0).split("\\.", 2);
                    MXServer server = MXServer.getMXServer();
                    SqlFormat where = new SqlFormat(server.getSystemUserInfo(), "crontaskname = :1 and instancename = :2");
                    where.setObject(1, "CRONTASKINSTANCE", "CRONTASKNAME", name[0]);
                    where.setObject(2, "CRONTASKINSTANCE", "INSTANCENAME", name[1]);
                    MboSetRemote instances = server.getMboSet("CRONTASKINSTANCE", server.getSystemUserInfo());
                    instances.setWhere(where.format());
                    CrontaskInstanceRemote instance = (CrontaskInstanceRemote) instances.moveFirst();
                    if (instance == null) throw new IllegalArgumentException("no CRONTASKINSTANCE " + values.get(0));
                    SimpleCronTask task = (SimpleCronTask) target;
                    task.setCrontaskInstance(instance);
                    // The task runs once, right after start; Maximo's cron task manager instead
                    // calls cronAction again on each run of the instance's schedule.
                    task.start();
                    task.cronAction();
                    break;
                }
                case "install": {
                    // The installer here knows only the variables given on the command line;
                    // InstallAnywhere also defines its own, such as the install directory, and
                    // those are unset, so they substitute as empty text.
                    InstallerProxy proxy = new InstallerProxy();
                    for (String value : values) {
                        String[] pair = value.split("=", 2);
                        proxy.setVariable(pair[0], pair[1]);
                    }
                    ((CustomCodeAction) target).install(proxy);
                    print(proxy.getVariables());
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown job " + job);
            }
        } catch (MXException e) {
            Object[] errorParams = e.getParameters();
            System.out.println(e.getErrorGroup() + " " + e.getErrorKey()
                    + (errorParams == null ? "" : " " + java.util.Arrays.toString(errorParams)));
            status = e.getErrorKey().equals("skip_transaction") ? 0 : 1;
        }
        for (String table : show) showTable(table);
        System.exit(status);
    }

    private static void put(Map<String, String> map, String pair) {
        String[] parts = pair.split("=", 2);
        map.put(parts[0], parts.length > 1 ? parts[1] : "");
    }

    private static void print(Map<?, ?> properties) {
        if (properties == null) {
            System.out.println("(null)");
            return;
        }
        for (Map.Entry<?, ?> e : new TreeMap<>(properties).entrySet()) System.out.println(e.getKey() + "=" + e.getValue());
    }

    private static void showTable(String table) throws Exception {
        System.out.println("-- " + table);
        try (Statement s = MXServer.getMXServer().getConnection().createStatement();
             ResultSet rs = s.executeQuery("SELECT * FROM " + table + " ORDER BY 1")) {
            int columns = rs.getMetaData().getColumnCount();
            List<String> row = new ArrayList<>();
            for (int c = 1; c <= columns; c++) row.add(rs.getMetaData().getColumnLabel(c));
            System.out.println(String.join(" | ", row));
            while (rs.next()) {
                row.clear();
                for (int c = 1; c <= columns; c++) row.add(String.valueOf(rs.getString(c)));
                System.out.println(String.join(" | ", row));
            }
        }
    }
}
