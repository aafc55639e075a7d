/*
 * Checks the admin file-system service of a separately started server through the proxy from
 * AdminServiceFactory, after logging in and giving this JVM the SUPER ADMIN role. One test uploads
 * 150 KB of seeded random bytes and reads them back whole, chunk by chunk and as an RMIIO stream.
 * It also reads the server's path straight from the local disk, since both processes share the
 * machine. The other test builds, lists, copies and deletes a folder tree. Server-side failures
 * are checked by walking the cause chain to a RemoteException.
 */
package com.aldavio.admin.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.admin.commons.AdminServiceFactory;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.testsupport.TestServer;
import com.aldavio.configuration.testsupport.WebstartClient;
import com.aldavio.configuration.util.ConfigHelper;
import com.aldavio.library.filesystem.io.FileUploader;
import com.healthmarketscience.rmiio.RemoteInputStreamClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.io.InputStream;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * J38: the app server's file system as the admin pages reach it, over RMI REMOTE_ADMIN_SERVICE (the server is
 * another JVM, but on this machine, so its paths can be checked here).
 */
class WebFileSystemImplTest {

    private static TestServer server;
    private static IWebFileSystemService files;

    @BeforeAll
    static void connect() throws Exception {
        TestDatabase.reset();
        server = TestServer.start();
        WebstartClient.login(server, "admin", "admin");
        // The role is set before the service is fetched, and the login must come first.
        ConfigHelper.setUserRoles(List.of("SUPER ADMIN"));
        files = (IWebFileSystemService) AdminServiceFactory.getInstance().getAdminService();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void aFileUploadedToTheServerIsReadBackWholeInChunksAndAsAStream() throws Exception {
        byte[] content = new byte[150 * 1024];
        // Seed 1 gives the same content on every run, so a failure can be reproduced.
        new Random(1).nextBytes(content);
        File local = File.createTempFile("upload", ".bin");
        Files.write(local.toPath(), content);

        String path = FileUploader.getInstance(files).uploadToTemp(local);

        // The returned path is a server path, readable here only because the server runs on this
        // machine.
        assertArrayEquals(content, Files.readAllBytes(new File(path).toPath()), "the server holds the uploaded file");
        assertArrayEquals(content, files.download(path));
        int chunks = files.getNumChunks(path);
        // Three chunks for 153600 bytes means 2 × size < 153600 ≤ 3 × size, so the chunk size lies
        // between 51200 and 76799 bytes; a 64 KB size, for example, gives 65536, 65536 and 22528
        // bytes.
        assertEquals(3, chunks, "150 KB in chunks of " + files.getChunkSize());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; i < chunks; i++) {
            joined.write(files.downloadChunk(i, path));
        }
        assertArrayEquals(content, joined.toByteArray());
        try (InputStream in = RemoteInputStreamClient.wrap(files.getRMIIOInputStream(path))) {
            assertArrayEquals(content, in.readAllBytes());
        }
        // Chunk indexes start at 0, so index chunks is one past the last and must fail on the
        // server.
        assertFailsOnTheServer(() -> files.downloadChunk(chunks, path));
    }

    @Test
    void foldersAreCreatedListedCopiedAndDeleted() throws Exception {
        String folder = files.createTmpFolder();
        assertTrue(files.createNewFolder(folder + "/a/b"));
        assertTrue(files.createNewFile(folder + "/a/b/one.csv"));
        assertFalse(files.createNewFile(folder + "/a/b/one.csv"), "an existing file is not created again");
        assertTrue(files.createNewFile(folder + "/a/two.txt"));

        // listFiles is not recursive, so only the top folder a shows, not a/two.txt or the inner
        // files.
        assertEquals(Set.of("a"), names(files.listFiles(folder, null)));
        // The filter is cast to an intersection with Serializable so it can be sent over RMI; only
        // one.csv matches, while two.txt and the folders do not.
        assertEquals(Set.of("one.csv"), names(files.listFilesRecursively(folder, (FilenameFilter & Serializable) (dir, name) -> name.endsWith(".csv"))));

        // The contents of a are copied into copy, so b sits directly under copy rather than under
        // copy/a.
        files.copy(folder + "/a", folder + "/copy");
        assertTrue(files.exists(folder + "/copy/b/one.csv"));

        // delete on a non-empty folder must remove the whole tree and return true; a second delete
        // returns false.
        assertTrue(files.delete(folder));
        assertFalse(files.exists(folder));
        assertFalse(files.delete(folder), "nothing is left to delete");
        assertFailsOnTheServer(() -> files.download(folder + "/a/two.txt"));
    }

    /** A failure of the server's file system reaches the caller (wrapped by the admin service proxies). */
    private static void assertFailsOnTheServer(Executable call) {
        Throwable failure = assertThrows(Throwable.class, call);
        // The proxies may wrap the RemoteException one or more times; the loop stops at the first
        // RemoteException or at a throwable with no cause, and the assert then tells the two
        // apart.
        while (!(failure instanceof RemoteException) && failure.getCause() != null) {
            failure = failure.getCause();
        }
        assertTrue(failure instanceof RemoteException, "the file system's RemoteException: " + failure);
    }

    private static Set<String> names(File[] list) {
        return Arrays.stream(list).map(File::getName).collect(Collectors.toSet());
    }
}
