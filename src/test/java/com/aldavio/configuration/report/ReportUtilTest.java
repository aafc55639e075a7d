/*
 * Generates every report through ReportUtil against a freshly reset test database and reads the
 * resulting .xls files back with POI to check their sheets, header row and user rows. The setup
 * order matters: users are inserted, descriptions loaded, admin roles written and admin's active
 * date set before generateAllReport runs, and the Root property decides where data/reports is
 * created.
 */
package com.aldavio.configuration.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.admin.util.AdminRolesManager;
import com.aldavio.configuration.ConfigManagerFactory;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.password.PasswordManagerFactory;
import com.aldavio.utils.role.RolesManager;
import com.indigo.utils.properties.PropertyFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

/**
 * J47: ReportUtil finds the IReport classes and writes the role report (a sheet per role: its allowed admin
 * operations and its permission on each plugin) and the user report (a row per client user) as .xls files under the
 * server root.
 */
class ReportUtilTest {

    @Test
    void theRoleAndUserReportsAreWrittenAsSpreadsheetsUnderTheServerRoot() throws Exception {
        TestDatabase.reset();
        TestDatabase.useAsConfigStore();
        PropertyFile.getInstance().setProperty("java.naming.provider.url", "vm://reportutiltest?broker.persistent=false&broker.useJmx=false");
        Path root = Files.createTempDirectory("server-root");
        // Root points at a new temporary directory, so the report folder holds only this run's
        // files.
        PropertyFile.getInstance().setProperty("Root", root.toString());
        try (Connection c = TestDatabase.connect(); Statement s = c.createStatement()) {
            // u1 signs in as zed with the TRADER and ADMIN roles; appserver is a system account
            // that the user report leaves out.
            s.execute("INSERT INTO USERS VALUES ('u1'), ('appserver')");
            s.execute("INSERT INTO USERINFO (USERID, LOGINID, FIRSTNAME, LASTNAME, ROLES) VALUES ('u1', 'zed', 'Zoe', 'Zed', 'TRADER,ADMIN'),"
                    + " ('appserver', 'appserver', 'App', 'Server', NULL)");
        }
        ConfigManagerFactory.getInstance().getConfigManager().loadConfigDescriptions();
        AdminRolesManager.updateAdminRolesConfig(new ArrayList<>(RolesManager.getDefaultRoleNames()));
        // Marks admin as active, which is why admin's column 8 is expected to be filled while
        // zed's stays empty.
        PasswordManagerFactory.getManager().updateActiveDate("admin");

        new ReportUtil().generateAllReport();

        File[] reports = root.resolve("data/reports").toFile().listFiles();
        assertNotNull(reports, "no report directory under " + root);
        Map<String, HSSFWorkbook> byName = new HashMap<>();
        for (File report : reports) {
            try (InputStream in = new FileInputStream(report)) {
                // The map key drops a trailing stamp of eight digits, a dash, six digits and .xls,
                // leaving the report's base name, such as RoleReport.
                byName.put(report.getName().replaceAll("\\d{8}-\\d{6}\\.xls$", ""), new HSSFWorkbook(in));
            }
        }
        // Exactly two files: the role report and the user report.
        assertEquals(2, reports.length, byName.keySet().toString());

        HSSFWorkbook roles = byName.get("RoleReport");
        Sheet superAdmin = roles.getSheet("SUPER ADMIN");
        assertNotNull(superAdmin, "a sheet per role");
        assertNotNull(roles.getSheet("TRADER"), "the trader role is reported too");
        assertEquals(List.of("Record Number", "UTC Timestamp", "Local Timestamp", "RoleName", "AuditType", "Allowed Operations", "Node/Permission"),
                cells(superAdmin.getRow(0)));
        // The first data row holds the role name in column 3, an allowed operation in column 5,
        // and in column 6 a node path ending in /WRITE, /READ or /NOACCESS.
        assertEquals("SUPER ADMIN", cells(superAdmin.getRow(1)).get(3));
        assertFalse(cells(superAdmin.getRow(1)).get(5).isEmpty(), "the role's first allowed operation");
        assertTrue(cells(superAdmin.getRow(1)).get(6).matches(".+/(WRITE|READ|NOACCESS)"), cells(superAdmin.getRow(1)).toString());
        assertTrue(superAdmin.getLastRowNum() > 1, "a row per plugin");

        Sheet users = byName.get("UserReport").getSheet("Users");
        // getLastRowNum is zero-based, so 2 means a header row and two user rows.
        assertEquals(2, users.getLastRowNum(), "admin and u1; the system accounts are left out");
        List<String> admin = cells(users.getRow(1));
        List<String> zed = cells(users.getRow(2));
        // Columns 3 to 5 hold the login id, first name and last name; admin comes before zed by
        // login id, and column 7 holds the roles text as stored.
        assertEquals(List.of("admin", "Admin", "User"), admin.subList(3, 6), "ordered by login id");
        assertEquals("SUPER ADMIN", admin.get(7));
        assertFalse(admin.get(8).isEmpty(), "signed in today");
        assertEquals(List.of("zed", "Zoe", "Zed"), zed.subList(3, 6));
        assertEquals("TRADER,ADMIN", zed.get(7));
        assertEquals("", zed.get(8));
    }

    /**
     * Reads each cell as a string up to getLastCellNum, which is one past the last cell; absent
     * cells become empty strings so that list indexes stay aligned with column numbers.
     */
    private static List<String> cells(Row row) {
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < row.getLastCellNum(); i++) {
            cells.add(row.getCell(i) == null ? "" : row.getCell(i).getStringCellValue());
        }
        return cells;
    }
}
