/*
 * Runs the deployer against a temporary install root. The shared setup points jboss.root.dir and
 * Root at that root once, and each test then starts from a freshly written one-entry aldavio.jar.
 * The tests hand raw source bytes to the deployer, call deploy(), and then inspect the jar and its
 * backup. A good source must end up as a compiled class beside the existing entry, with a
 * signature file added and an unchanged backup; a broken one must leave the jar's length as it
 * was.
 */
package com.aldavio.admin.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.configuration.testsupport.InstallRoot;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J39: the hot-fix deployer backs up aldavio.jar, compiles the uploaded sources into it, signs it and puts it in
 * lib/external.war, through the Ant targets of the install's liveUpdate.xml (the stand-in install root of
 * stubs/install-root). No fix box is set, so nothing is copied anywhere else.
 */
class JarDeployerTest {

    private static InstallRoot root;
    private static File jar;

    @BeforeAll
    static void install() throws Exception {
        // signingKey() prepares the root for the signing step; the first test looks for a
        // signature file named after InstallRoot.KEY_ALIAS.
        root = new InstallRoot().signingKey();
        // Both properties name the same root and are set before any JarDeployer is constructed in
        // the tests.
        System.setProperty("jboss.root.dir", root.dir.getPath());
        System.setProperty("Root", root.dir.getPath());
        jar = root.file("lib/external.war/aldavio.jar");
    }

    @BeforeEach
    void installedJar() throws Exception {
        // mkdirs creates lib/external.war on the first run and is harmless later; the
        // FileOutputStream overwrites the jar, so every test starts from a jar holding only
        // installed.txt.
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("installed.txt"));
            out.write("installed".getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    void theFixIsCompiledIntoTheSignedJarAfterABackup() throws Exception {
        JarDeployer deployer = new JarDeployer();
        // The map key is an upload path and the value the raw source; the class is expected under
        // com/acme/fix, the path of its package line, not under the key's upload folder.
        deployer.addSourceFiles(Map.of("upload/Fix.java",
                "package com.acme.fix;\npublic class Fix { public static String v() { return \"fixed\"; } }\n".getBytes(StandardCharsets.UTF_8)));

        // The deploy output is the assertion message, so a failed Ant run shows its log.
        assertTrue(deployer.deploy(), deployer.getDeployOutput());

        try (JarFile deployed = new JarFile(jar)) {
            assertNotNull(deployed.getEntry("com/acme/fix/Fix.class"), "the compiled fix is in the jar");
            assertNotNull(deployed.getEntry("installed.txt"), "the jar is updated, not replaced");
            // Signing adds META-INF/ALIAS.SF with the alias in upper case; that entry is taken as
            // proof the jar was signed.
            assertNotNull(deployed.getEntry("META-INF/" + InstallRoot.KEY_ALIAS.toUpperCase() + ".SF"), "the jar is signed");
        }
        try (JarFile backup = new JarFile(root.file("lib/external.war/backup/aldavio.jar"))) {
            assertNull(backup.getEntry("com/acme/fix/Fix.class"), "the backup is the jar as it was");
        }
    }

    @Test
    void aSourceThatDoesNotCompileLeavesTheJarAsItWas() throws Exception {
        // The length is compared afterwards: an unchanged size shows the broken compile stopped
        // the deploy before the jar was rewritten.
        long before = jar.length();
        JarDeployer deployer = new JarDeployer();
        deployer.addSourceFiles(Map.of("upload/Broken.java", "package com.acme.fix;\npublic class Broken { int }\n".getBytes(StandardCharsets.UTF_8)));

        assertFalse(deployer.deploy());
        assertTrue(deployer.getDeployOutput().contains("Error running Ant task: compile-file"), deployer.getDeployOutput());
        assertEquals(before, jar.length());
    }

    @Test
    void thePackageOfASourceIsReadFromItsPackageLine() {
        // The package line may come after a comment line and leading spaces; a source with no
        // package line gives null.
        assertEquals("com.acme.fix", JarDeployer.getPackageName("// header\n  package com.acme.fix;\nclass A {}".getBytes()));
        assertNull(JarDeployer.getPackageName("class A {}".getBytes()));
    }
}
