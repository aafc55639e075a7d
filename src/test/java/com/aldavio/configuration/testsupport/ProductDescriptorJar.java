package com.aldavio.configuration.testsupport;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * A product's jar as the config manager finds it on config.class.path: classes of the package "configdescriptor",
 * compiled here from source. {@code ProductDescriptor} describes the single-instance "/Product/Settings" (Host,
 * obfuscated Password) and the multi-instance "/Product/Venues" typed as {@link ProductVenue}, and migrates one venue
 * ("migrated"); {@code BrokenDescriptor} fails to describe anything; {@code ProductHelper} is no descriptor.
 */
public final class ProductDescriptorJar {

    private static final String DESCRIPTOR = String.join("\n",
            "package configdescriptor;",
            "import com.aldavio.configuration.*;",
            "import java.util.*;",
            "public class ProductDescriptor implements MigrateableConfigDescriptor {",
            "  public List<ConfigDescription> getConfigDescriptions() {",
            "    ConfigDescription settings = new ConfigDescription();",
            "    settings.setKey(\"/Product/Settings\");",
            "    settings.addChild(ConfigDescriptionFactory.createConfigDescription(\"Host\", String.class, \"localhost\"));",
            "    settings.addChild(ConfigDescriptionFactory.createPassWordFieldConfigDescription(\"Password\", String.class, null, \"secret\", null, false));",
            "    ConfigDescription venues = new ConfigDescription();",
            "    venues.setKey(\"/Product/Venues\");",
            "    venues.setMultipleInstances(true);",
            "    venues.setType(com.aldavio.configuration.testsupport.ProductVenue.class);",
            "    venues.addChild(field(\"Name\", String.class, null, \"name\"));",
            "    venues.addChild(field(\"Port\", Integer.class, 9000, \"port\"));",
            "    venues.addChild(field(\"Enabled\", Boolean.class, Boolean.TRUE, \"enabled\"));",
            "    return new ArrayList<ConfigDescription>(Arrays.asList(settings, venues));",
            "  }",
            "  private static ConfigDescription field(String key, Class<?> type, Object value, String variable) {",
            "    ConfigDescription cd = ConfigDescriptionFactory.createConfigDescription(key, type, value);",
            "    cd.setVariableName(variable);",
            "    return cd;",
            "  }",
            "  public boolean isMigrationDone() { return false; }",
            "  public List<Config> getMigratedConfigList(List<ConfigDescription> descriptions) {",
            "    Config venue = new Config();",
            "    venue.setKey(\"/Product/Venues\");",
            "    venue.setId(\"migrated\");",
            "    Config name = new Config();",
            "    name.setKey(\"Name\");",
            "    name.setValue(\"from the old store\");",
            "    venue.addChild(name);",
            "    return new ArrayList<Config>(Arrays.asList(venue));",
            "  }",
            "}");

    private static final String BROKEN = String.join("\n",
            "package configdescriptor;",
            "public class BrokenDescriptor implements com.aldavio.configuration.ConfigDescriptor {",
            "  public java.util.List<com.aldavio.configuration.ConfigDescription> getConfigDescriptions() {",
            "    throw new IllegalStateException(\"cannot describe\");",
            "  }",
            "}");

    private static final String HELPER = "package configdescriptor; public class ProductHelper { }";

    private ProductDescriptorJar() {
    }

    /** Compiles the product's classes into a jar in a new temporary directory. */
    public static Path build() throws IOException {
        Path dir = Files.createTempDirectory("product-descriptors");
        Path src = Files.createDirectories(dir.resolve("src/configdescriptor"));
        Path classes = Files.createDirectories(dir.resolve("classes"));
        Files.writeString(src.resolve("ProductDescriptor.java"), DESCRIPTOR);
        Files.writeString(src.resolve("BrokenDescriptor.java"), BROKEN);
        Files.writeString(src.resolve("ProductHelper.java"), HELPER);
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        int rc = compiler.run(null, null, null, "-nowarn", "-classpath", System.getProperty("java.class.path"), "-d", classes.toString(),
                src.resolve("ProductDescriptor.java").toString(), src.resolve("BrokenDescriptor.java").toString(),
                src.resolve("ProductHelper.java").toString());
        if (rc != 0) {
            throw new IllegalStateException("the product descriptors did not compile");
        }
        Path jar = dir.resolve("product.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, (OutputStream) out);
                out.closeEntry();
            }
        }
        return jar;
    }

    /**
     * Makes the config manager scan the program's own classes and the product jar: sets config.class.path as the
     * server sets it from its jar lists.
     */
    public static void useWithProgramClasses(Path jar) throws Exception {
        String programClasses = new File(com.aldavio.configuration.ConfigManagerImpl.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()).getPath();
        System.setProperty("config.class.path", String.join(File.pathSeparator, List.of(programClasses, jar.toString())));
    }
}
