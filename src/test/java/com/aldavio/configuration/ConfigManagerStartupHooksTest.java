/*
 * Runs one start-up load and checks that every hook found on the class path took part. The static
 * latches and lists are shared between the test thread and the hooks, and the active flag keeps
 * the hooks silent in any other test's JVM. The test saves a Roles config first, so the load has
 * one config for PostLoadService to find and for RolesDescriptionUpdater to receive. Each service
 * signals through its own latch, and the test waits on both before reading the lists.
 */
package com.aldavio.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldavio.base.AldavioProcess;
import com.aldavio.configuration.event.ConfigEvent;
import com.aldavio.configuration.services.IConfigStartupService;
import com.aldavio.configuration.testsupport.TestDatabase;
import com.aldavio.configuration.util.ConfigHelper;
import com.indigo.utils.properties.PropertyFile;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * J15: the start-up load finds the start-up services and config description updaters on the class path (these
 * nested classes, which only record what they are given), runs the services before or after the load as they ask,
 * and hands each updater the configs of its reference description.
 */
class ConfigManagerStartupHooksTest {

    /**
     * Each latch is counted down once by its service, so the test waits with a timeout instead of
     * assuming start ran on its own thread.
     */
    static final CountDownLatch PRE_LOAD_STARTED = new CountDownLatch(1);
    static final CountDownLatch POST_LOAD_STARTED = new CountDownLatch(1);
    /**
     * Copy-on-write lists let the hooks add and the test read without locking.
     */
    static final List<String> POST_LOAD_SAW = new CopyOnWriteArrayList<>();
    static final List<String> UPDATED_ON_STARTUP = new CopyOnWriteArrayList<>();
    /** The class scan finds these hooks in every test JVM: they act only in this test's. */
    static volatile boolean active;

    @Test
    void startRunsTheStartupServicesAndGivesTheUpdatersTheirReferenceConfigs() throws Exception {
        // Set first, before anything that could trigger the hooks.
        active = true;
        TestDatabase.reset();
        // Replaces properties set by earlier tests in the JVM, such as another broker URL, before
        // setting the ones this start needs.
        PropertyFile.getInstance().init(new Properties());
        PropertyFile.getInstance().setProperty("java.naming.provider.url", "127.0.0.1:1"); // no broker: events stay local
        AldavioProcess.getInstance().setProcessCode(AldavioProcess.ProcessCode.BASKET_SERVER);
        System.setProperty("CONFIG_DB_ONLY", "true");
        TestDatabase.useAsConfigStore();
        IConfigManager configManager = ConfigManagerFactory.getInstance().getConfigManager();
        // One saved Roles config means the updater should see ["Roles"] and the post-load service
        // the key "/Roles".
        Config roles = configManager.getConfigDescription("/Roles").getDefaultConfig();
        roles.setId("Roles");
        configManager.saveConfig(roles);
        ConfigHelper.setUserRoles(List.of("SUPER ADMIN"));

        ConfigManagerStartup.getInstance().start(configManager, "admin");

        assertTrue(PRE_LOAD_STARTED.await(30, TimeUnit.SECONDS), "the service asking to run before the load ran");
        assertTrue(POST_LOAD_STARTED.await(30, TimeUnit.SECONDS), "the service asking to run after the load ran");
        assertEquals(List.of("/Roles"), POST_LOAD_SAW, "after the load the collection holds the configs");
        assertEquals(List.of("Roles"), UPDATED_ON_STARTUP);
    }

    /**
     * Returns true from preConfigStartup, asking to start before the configs load.
     */
    public static class PreLoadService implements IConfigStartupService {
        @Override
        public boolean preConfigStartup() {
            return true;
        }

        @Override
        public void start() {
            if (active) {
                PRE_LOAD_STARTED.countDown();
            }
        }

        @Override
        public void stop() {
        }
    }

    /**
     * Returns false from preConfigStartup, asking to start after the load, once the collection
     * holds the configs.
     */
    public static class PostLoadService implements IConfigStartupService {
        @Override
        public boolean preConfigStartup() {
            return false;
        }

        @Override
        public void start() {
            if (!active) {
                return;
            }
            // Reads the /Roles configs from the collection the load filled; an empty result leaves
            // POST_LOAD_SAW empty and the list check fails.
            for (Config config : com.aldavio.configuration.data.ConfigCollectionManager.getInstance().getConfigCollection()
                    .lookupByConfigKey("/Roles")) {
                POST_LOAD_SAW.add(config.getKey());
            }
            // Counted down only after recording, so the test reads the list once it is complete.
            POST_LOAD_STARTED.countDown();
        }

        @Override
        public void stop() {
        }
    }

    /**
     * Asks for /Administration/Admin Roles to be updated from the configs of /Roles; the start-up
     * call records each config's id, and the event method does nothing.
     */
    public static class RolesDescriptionUpdater implements IConfigDescriptionUpdater {
        @Override
        public String getConfigDescriptionToUpdate() {
            return "/Administration/Admin Roles";
        }

        @Override
        public String getReferenceConfigDescription() {
            return "/Roles";
        }

        @Override
        public void updateConfigDescriptionOnEvent(ConfigEvent updateEvent) {
        }

        @Override
        public void updateConfigDescriptionOnStartup(Config config) {
            if (active) {
                UPDATED_ON_STARTUP.add(config.getId());
            }
        }
    }
}
