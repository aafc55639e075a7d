package com.aldavio.admin.ui.page;

import static com.aldavio.configuration.testsupport.SwingTestSupport.*;

import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.testsupport.TestServer;
import com.aldavio.configuration.ui.ConfigLoginGUI;
import com.jidesoft.grid.SortableTable;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.imageio.ImageIO;
import javax.swing.*;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

class ScratchH5Test {

    static Window main;

    @Test
    void explore() throws Exception {
        TestDatabase.reset();
        File root = java.nio.file.Files.createTempDirectory("h5root").toFile();
        new File(root, "data/backup").mkdirs();
        System.out.println("ROOT " + root);
        if (System.getProperty("h5.flow", "").equals("jars")) fakeInstall(root);
        try (Connection c = TestDatabase.connect()) {
            c.createStatement().execute("INSERT INTO USERS VALUES ('jdoe')");
            c.createStatement().execute("INSERT INTO USERINFO (USERID,LOGINID,FIRSTNAME,LASTNAME,SUBID,COMPID,USRLEVEL,PASSWORD,ROLES) VALUES ('jdoe','jdoe','J','D','jdoe','X','1','eA==','TRADER')");
            c.createStatement().execute("INSERT INTO CUSTOMCOLUMNTBL VALUES ('jdoe','col1','data1')");
            c.createStatement().execute("INSERT INTO USERS VALUES ('bjones')");
            c.createStatement().execute("INSERT INTO USERINFO (USERID,LOGINID,FIRSTNAME,LASTNAME,SUBID,COMPID,USRLEVEL,PASSWORD,ROLES) VALUES ('bjones','bjones','B','J','bjones','X','1','eA==','TRADER')");
        }
        if (System.getProperty("h5.flow", "").equals("env")) envInstall(root);
        try (TestServer server = TestServer.start("-DRoot=" + root, "-Djboss.root.dir=" + root)) {
            System.out.println("SERVER LOG " + server.log);
            ConfigLoginGUI.main(new String[0]);
            Window login = window("Aldavio Configuration Management", 30000);
            onEdt(() -> {
                find(login, JTextField.class, f -> !(f instanceof JPasswordField)).setText("admin");
                find(login, JPasswordField.class, f -> true).setText("admin");
                return null;
            });
            click(button(login, "Login"));
            main = window("Configuration Management - admin", 90000);
            Thread.sleep(8000);
            String flow = System.getProperty("h5.flow", "users");
            if (flow.equals("users")) users();
            if (flow.equals("export")) exportImport();
            if (flow.equals("flat")) flat();
            if (flow.equals("jars")) jars();
            if (flow.equals("env")) env(root);
            System.out.println("===== SERVER LOG =====\n" + server.log());
        }
    }

    static void users() throws Exception {
            select("User Management");
            Thread.sleep(2000);
            SortableTable table = onEdt(() -> find(main, SortableTable.class, t -> t.isShowing()));
            TableModel m = table.getModel();
            dump(table);
            // Add user
            click(button(main, "Add User"));
            Thread.sleep(1000);
            dump(table);
            onEdt(() -> {
                int r = m.getRowCount() - 1;
                set(table, r, "Select", Boolean.TRUE);
                set(table, r, "Login ID", "jdoe");
                set(table, r, "First Name", "John");
                set(table, r, "Last Name", "Doe");
                set(table, r, "Sub Id", "jdoe");
                set(table, r, "Comp Id", "ACME");
                set(table, r, "Password", "secret".toCharArray());
                set(table, r, "Confirm Password", "secret".toCharArray());
                set(table, r, "Roles", new Object[] {"TRADER"});
                return null;
            });
            dump(table);
            click(button(main, "Save"));
            Thread.sleep(4000);
            shot("/tmp/h5-shot2.png");
            dump(table);
            db("SELECT * FROM USERINFO");
            // change password for jdoe
            onEdt(() -> { set(table, 1, "Select", Boolean.TRUE); return null; });
            click(button(main, "Change Password"));
            Thread.sleep(1000);
            onEdt(() -> {
                java.util.List<JPasswordField> f = findAll(main, JPasswordField.class, x -> x.isShowing());
                System.out.println("PWD FIELDS " + f.size());
                f.get(0).setText("newpw"); f.get(1).setText("newpw");
                return null;
            });
            click(button(main, "Update"));
            Thread.sleep(3000);
            status();
            db("SELECT USERID,PASSWORD FROM USERINFO");
            // upload users CSV
            File csv = File.createTempFile("users", ".csv");
            Files.write(csv.toPath(), ("loginid,first name,last name,subid,compid,userauth,password,cpassword,roles,connect to bs,email\n"
                + "asmith,Anna,Smith,asmith,ACME,1,pw1,pw1,TRADER|ADMIN,Y,anna@x\n"
                + "bjones,Bob,Jones,bjones,ACME,1,pw2,pw2,TRADER,N,\n").getBytes());
            click(button(main, "Upload Users"));
            chooseFile(csv);
            yes();
            Thread.sleep(4000);
            status();
            dump(table);
            db("SELECT USERID,LOGINID,ROLES,CONNECT,EMAIL FROM USERINFO");
            db("SELECT TYPE,NAME FROM CONFIG WHERE TYPE='/Users'");
            // upload licence for bjones
            File lic = File.createTempFile("lic", ".lic");
            Files.write(lic.toPath(), java.util.Base64.getEncoder().encode("\u0001whatever".getBytes()));
            onEdt(() -> { for (int r = 0; r < table.getModel().getRowCount(); r++) set(table, r, "Select", r == 1); return null; });
            click(button(main, "Upload License"));
            chooseFile(lic);
            yes();
            Thread.sleep(3000);
            shot("/tmp/h5-shot3.png");
            dialogs();
            db("SELECT USERID,LICENSEKEY FROM USERINFO");
            // delete asmith
            onEdt(() -> { for (int r = 0; r < table.getModel().getRowCount(); r++) set(table, r, "Select", "asmith".equals(table.getModel().getValueAt(r, 1))); return null; });
            click(button(main, "Delete Selected User(s)"));
            yes();
            Thread.sleep(3000);
            status();
            dump(table);
            db("SELECT USERID FROM USERS");
            db("SELECT TYPE,NAME FROM CONFIG WHERE TYPE='/Users'");
            // refresh after DB-side change
            try (Connection c = TestDatabase.connect()) { c.createStatement().execute("UPDATE USERINFO SET FIRSTNAME='Johnny' WHERE USERID='jdoe'"); }
            click(button(main, "Refresh"));
            Thread.sleep(2000);
            dump(table);
    }

    static void exportImport() throws Exception {
        select("Export Import Configuration");
        Thread.sleep(2000);
        shot("/tmp/h5-ei1.png");
        File dir = java.nio.file.Files.createTempDirectory("h5export").toFile();
        click(buttons("Browse").get(0));
        chooseFile(dir);
        Thread.sleep(500);
        click(button(main, "Export"));
        Thread.sleep(5000);
        status(); dialogs();
        System.out.println("EXPORTED " + java.util.Arrays.toString(dir.list()));
        // user config export for jdoe
        onEdt(() -> { java.util.List<JComboBox> cbs = findAll(main, JComboBox.class, x -> x.isShowing()); for (JComboBox cb : cbs) System.out.println("COMBO " + cb.getSelectedItem() + " " + cb.getItemCount()); return null; });
        onEdt(() -> { com.jidesoft.combobox.CheckBoxListComboBox cb = find(main, com.jidesoft.combobox.CheckBoxListComboBox.class, x -> true);
            System.out.println("IMPORT USERS COMBO " + java.util.Arrays.toString(cb.getSelectedObjects()) + " size " + cb.getModel().getSize() + " first " + cb.getModel().getElementAt(0)); return null; });
        java.util.List<JComboBox> cbs = onEdt(() -> findAll(main, JComboBox.class, x -> x.isShowing()));
        onEdt(() -> { cbs.get(0).setSelectedItem("User Config"); return null; });
        onEdt(() -> { System.out.println("USERS " + cbs.get(1).getItemCount() + " " + cbs.get(1).getSelectedItem()); cbs.get(1).setSelectedItem("jdoe"); return null; });
        click(buttons("Browse").get(0));
        chooseFile(dir);
        Thread.sleep(500);
        click(button(main, "Export"));
        Thread.sleep(4000);
        status(); dialogs();
        onEdt(() -> { cbs.get(0).setSelectedItem("User Config Custom columns only"); cbs.get(1).setSelectedItem("jdoe"); return null; });
        click(buttons("Browse").get(0));
        chooseFile(dir);
        Thread.sleep(500);
        click(button(main, "Export"));
        Thread.sleep(4000);
        status(); dialogs();
        for (File f : dir.listFiles()) System.out.println("FILE " + f.getName() + "\n" + new String(Files.readAllBytes(f.toPath())).substring(0, (int) Math.min(600, f.length())));
        // import: user config for user bjones (new user) from jdoe's dump
        File ccDump = dir.listFiles((d, n) -> n.endsWith("customcolumn.xml"))[0];
        onEdt(() -> { cbs.get(2).setSelectedItem("User Config Custom Columns only"); return null; });
        Thread.sleep(500);
        onEdt(() -> { com.jidesoft.combobox.CheckBoxListComboBox cb = find(main, com.jidesoft.combobox.CheckBoxListComboBox.class, x -> true);
            System.out.println("IMPORT USERS COMBO " + cb.getModel().getSize()); cb.setSelectedObjects(new Object[] {"bjones"}); return null; });
        click(buttons("Browse").get(1));
        chooseFile(ccDump);
        Thread.sleep(500);
        click(button(main, "Import"));
        Thread.sleep(5000);
        status(); dialogs();
        db("SELECT * FROM CUSTOMCOLUMNTBL");
        // full import of the environment dump after deleting jdoe
        File envDump = dir.listFiles((d, n) -> n.endsWith("all_users_config.xml"))[0];
        try (Connection c = TestDatabase.connect()) { c.createStatement().execute("DELETE FROM USERS WHERE USERID='jdoe'"); }
        onEdt(() -> { cbs.get(2).setSelectedItem("Environment"); find(main, com.jidesoft.combobox.CheckBoxListComboBox.class, x -> true).setSelectedObjects(new Object[] {"All"}); return null; });
        click(buttons("Browse").get(1));
        chooseFile(envDump);
        Thread.sleep(500);
        click(button(main, "Import"));
        Thread.sleep(6000);
        status(); dialogs();
        db("SELECT USERID FROM USERS");
        db("SELECT * FROM CUSTOMCOLUMNTBL");
        System.out.println("BACKUPS " + java.util.Arrays.toString(new File(System.getProperty("java.io.tmpdir")).list((d, n) -> n.startsWith("h5root"))));
    }

    static void flat() throws Exception {
        File f1 = File.createTempFile("flat", ".dat");
        Files.write(f1.toPath(), new byte[100]);
        try (Connection c = TestDatabase.connect()) {
            java.sql.PreparedStatement ps = c.prepareStatement("INSERT INTO FLATFILETBL VALUES (?,?,?,now())");
            ps.setString(1, f1.getPath()); ps.setLong(2, 100); ps.setString(3, "C1"); ps.execute();
            ps.setString(1, f1.getPath()); ps.setLong(2, 60); ps.setString(3, "C2"); ps.execute();
            ps.setString(1, "/nonexistent/x.dat"); ps.setLong(2, 5); ps.setString(3, "C3"); ps.execute();
        }
        select("Flat File Status");
        Thread.sleep(2000);
        JTable t = onEdt(() -> find(main, JTable.class, x -> x.isShowing()));
        dumpT(t);
        shot("/tmp/h5-flat.png");
        Files.write(f1.toPath(), new byte[60]);
        click(button(main, "Refresh"));
        Thread.sleep(2000);
        dumpT(t);
    }

    static void dumpT(JTable t) throws Exception {
        onEdt(() -> {
            TableModel m = t.getModel();
            StringBuilder sb = new StringBuilder("TABLE:");
            for (int c = 0; c < m.getColumnCount(); c++) sb.append(" | ").append(m.getColumnName(c));
            for (int r = 0; r < m.getRowCount(); r++) {
                sb.append("\n  ");
                for (int c = 0; c < m.getColumnCount(); c++) sb.append(" | ").append(m.getValueAt(r, c));
            }
            System.out.println(sb);
            return null;
        });
    }
    static void jars() throws Exception {
        File jar = new File(Files.createTempDirectory("h5jars").toFile(), "mylib.jar");
        java.util.jar.Manifest mf = new java.util.jar.Manifest();
        mf.getMainAttributes().put(java.util.jar.Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().putValue("Implementation-Version", "4.2");
        try (java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(new java.io.FileOutputStream(jar), mf)) {
            out.putNextEntry(new java.util.zip.ZipEntry("a.txt")); out.write("hi".getBytes()); out.closeEntry();
        }
        select("Upload Jars");
        Thread.sleep(2000);
        shot("/tmp/h5-jars1.png");
        click(button(main, "Browse"));
        chooseFile(jar);
        Thread.sleep(500);
        click(button(main, "Upload"));
        Thread.sleep(8000);
        dialogs();
        shot("/tmp/h5-jars2.png");
        click(button(window("Upload Jars", 5000), "OK"));
        Thread.sleep(3000);
        // second upload of the same jar to the hotfix destination? upload again (backup path)
        click(button(main, "Upload"));
        Thread.sleep(8000);
        dialogs();
        click(button(window("Upload Jars", 5000), "OK"));
        Thread.sleep(3000);
        for (JTable t : onEdt(() -> findAll(main, JTable.class, x -> true))) dumpT(t);
    }

    static java.util.List<AbstractButton> buttons(String text) throws Exception {
        return onEdt(() -> findAll(main, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing()));
    }

    static void envInstall(File root) throws Exception {
        File scripts = new File(root, "bin/scripts");
        scripts.mkdirs();
        StringBuilder x = new StringBuilder("<project name=\"liveUpdate\">");
        for (String t : new String[] {"resolve-ext-jar-list", "generate-jnlps", "comment.basketserver.maxMetaspaceMemory", "uncomment.basketserver.maxMetaspaceMemory",
            "comment.client.maxMetaspaceMemory", "uncomment.client.maxMetaspaceMemory"}) {
            x.append("<target name=\"" + t + "\"><echo file=\"${basedir}/ran.txt\" append=\"true\">" + t + " client=${client.maxmemory} jboss=${jboss.maxmemory}&#10;</echo></target>");
        }
        x.append("</project>");
        Files.write(new File(scripts, "liveUpdate.xml").toPath(), x.toString().getBytes());
        File cfg = new File(root, "bin/jboss/standalone/configuration");
        cfg.mkdirs();
        Files.write(new File(cfg, "standalone.xml").toPath(), ("<server xmlns=\"urn:jboss:domain:1.4\"><profile><subsystem xmlns=\"urn:jboss:domain:messaging:1.3\"><hornetq-server><address-settings>"
            + "<address-setting match=\"jms.topic.serverPublishTopic\"><max-size-bytes>1</max-size-bytes></address-setting>"
            + "<address-setting match=\"jms.topic.secondaryTopic\"><max-size-bytes>2</max-size-bytes></address-setting>"
            + "</address-settings></hornetq-server></subsystem></profile></server>").getBytes());
    }

    static void env(File root) throws Exception {
        com.aldavio.configuration.IConfigManager cm = com.aldavio.configuration.ConfigManagerFactory.getInstance().getConfigManager();
        com.aldavio.configuration.ConfigDescription cd = cm.getConfigDescription("/Environment");
        com.aldavio.configuration.Config env = com.aldavio.configuration.util.ConfigHelper.getDefaultConfig(null, cd);
        env.setId("PROD");
        System.out.println("ENV CHILDREN " + env);
        env.getChild("SERVER_ROOT").setValue(root.getPath());
        for (String k : new String[] {"basketserver.maxmemory", "client.maxmemory", "trademonitor.maxmemory"}) env.getChild(k).setValue("512M");
        env.getChild("basketserver.maxMetaspaceMemory").setValue("NONE");
        env.getChild("client.maxMetaspaceMemory").setValue("256M");
        env.getChild("jboss.maxmemory").setValue("2G");
        cm.saveConfig(new java.util.HashSet<>(java.util.Arrays.asList(env)));
        com.aldavio.configuration.Config conf = cm.loadConfig(new com.aldavio.configuration.ConfigPath("/Environment/Configuration", "Configuration"));
        System.out.println("CONF " + conf);
        conf.getChild("Active Environment").setValue("PROD");
        cm.saveConfig(new java.util.HashSet<>(java.util.Arrays.asList(conf)));
        Thread.sleep(3000);
        System.out.println("RAN1 " + (new File(root, "ran.txt").exists() ? new String(Files.readAllBytes(new File(root, "ran.txt").toPath())) : "none"));
        env.getChild("client.maxmemory").setValue("1G");
        cm.saveConfig(new java.util.HashSet<>(java.util.Arrays.asList(env)));
        Thread.sleep(4000);
        System.out.println("RAN2 " + (new File(root, "ran.txt").exists() ? new String(Files.readAllBytes(new File(root, "ran.txt").toPath())) : "none"));
        System.out.println("STANDALONE " + new String(Files.readAllBytes(new File(root, "bin/jboss/standalone/configuration/standalone.xml").toPath())));
        db("SELECT TYPE,NAME,DATA FROM CONFIG WHERE TYPE in ('environment.global','PermGenStatus')");
    }

    static void fakeInstall(File root) throws Exception {
        File scripts = new File(root, "bin/scripts");
        scripts.mkdirs();
        File conf = new File(root, "bin/jboss/server/default/conf");
        conf.mkdirs();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "signer", "-keyalg", "RSA",
            "-dname", "CN=test", "-keystore", new File(conf, "jceKeystore").getPath(), "-storetype", "PKCS12", "-storepass", "storepw").inheritIO().start();
        p.waitFor();
        Files.write(new File(scripts, "launch_properties.xml").toPath(), "<properties><property name=\"key_alias\" value=\"signer\"/></properties>".getBytes());
        String pw = java.util.Base64.getEncoder().encodeToString("storepw".getBytes());
        Files.write(new File(scripts, "encrypted_passwords.properties").toPath(), ("key_password=" + pw + "\nkeystore_password=" + pw + "\n").getBytes());
        Files.write(new File(scripts, "liveUpdate.xml").toPath(), ("<project name=\"liveUpdate\">"
            + "<target name=\"group-move-jar-file\"><mkdir dir=\"${lib.dir}/backup\"/><move file=\"${lib.dir}/${jar.file}\" tofile=\"${lib.dir}/backup/${jar.file}.${backup.timestamp}\"/></target>"
            + "<target name=\"sign-jar\"><signjar jar=\"${lib.dir}/${jar.file}\" alias=\"${key_alias}\" keystore=\"${keystore}\" storepass=\"${keystore_password}\" keypass=\"${key_password}\"/></target>"
            + "</project>").getBytes());
    }

    static void status() throws Exception {
        onEdt(() -> { JComboBox<?> cb = find(com.aldavio.configuration.ui.ConfigStatusBar.getInstance().getStatusBar(), JComboBox.class, x -> true); System.out.println("STATUS " + cb.getSelectedItem()); return null; });
    }

    static void dialogs() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog) {
                    System.out.println("DIALOG " + ((JDialog) w).getTitle());
                    for (JLabel l : findAll(w, JLabel.class, x -> true)) System.out.println("   L " + l.getText());
                    for (JTextArea l : findAll(w, JTextArea.class, x -> true)) System.out.println("   T " + l.getText());
                }
            }
            return null;
        });
    }

    static void chooseFile(File f) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            JFileChooser fc = onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing()) {
                        java.util.List<JFileChooser> l = findAll(w, JFileChooser.class, x -> true);
                        if (!l.isEmpty()) return l.get(0);
                    }
                }
                return null;
            });
            if (fc != null) {
                SwingUtilities.invokeLater(() -> { fc.setSelectedFile(f); if (fc.isMultiSelectionEnabled()) fc.setSelectedFiles(new File[] {f}); fc.approveSelection(); });
                return;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no chooser");
    }

    static void yes() throws Exception {
        Window w = window("Warning", 10000);
        click(button(w, "Yes"));
    }

    static void set(SortableTable t, int row, String col, Object v) {
        for (int c = 0; c < t.getModel().getColumnCount(); c++) {
            if (t.getModel().getColumnName(c).equals(col)) {
                t.getModel().setValueAt(v, row, c);
                return;
            }
        }
        throw new AssertionError("no column " + col);
    }

    static void dump(SortableTable t) throws Exception {
        onEdt(() -> {
            TableModel m = t.getModel();
            StringBuilder sb = new StringBuilder("TABLE:");
            for (int c = 0; c < m.getColumnCount(); c++) sb.append(" | ").append(m.getColumnName(c));
            for (int r = 0; r < m.getRowCount(); r++) {
                sb.append("\n  ");
                for (int c = 0; c < m.getColumnCount(); c++) {
                    Object v = m.getValueAt(r, c);
                    sb.append(" | ").append(v instanceof Object[] ? java.util.Arrays.toString((Object[]) v) : v);
                }
            }
            System.out.println(sb);
            return null;
        });
    }

    static void db(String sql) throws Exception {
        try (Connection c = TestDatabase.connect(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            System.out.println("DB " + sql);
            while (rs.next()) {
                StringBuilder sb = new StringBuilder("   ");
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) sb.append(rs.getString(i)).append(" | ");
                System.out.println(sb);
            }
        }
    }

    static void select(String page) throws Exception {
        onEdt(() -> {
            for (JTree tree : findAll(main, JTree.class, t -> t.isShowing())) {
                TreeModel m = tree.getModel();
                Object root = m.getRoot();
                for (int i = 0; i < m.getChildCount(root); i++) {
                    Object a = m.getChild(root, i);
                    if (String.valueOf(a).equals("Administration")) {
                        for (int j = 0; j < m.getChildCount(a); j++) {
                            Object p = m.getChild(a, j);
                            if (String.valueOf(p).equals(page)) {
                                TreePath path = new TreePath(new Object[] {root, a, p});
                                tree.expandPath(path.getParentPath());
                                tree.setSelectionPath(path);
                            }
                        }
                    }
                }
            }
            return null;
        });
    }

    static void shot(String file) throws Exception {
        Rectangle r = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        ImageIO.write(new Robot().createScreenCapture(r), "png", new File(file));
    }
}
