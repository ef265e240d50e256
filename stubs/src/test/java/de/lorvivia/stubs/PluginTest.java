package de.lorvivia.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.Test;

import de.lorvivia.xtpclient.Plugins;
import de.lorvivia.xtpclient.filter.TradesFilter;

public class PluginTest {
	@Test
	public void registersThePluginJarInTheClientExtFolder() throws Exception {
		File work = Files.createTempDirectory("plugin").toFile();
		File source = new File(work, "tryplugin/TryPlugin.java");
		source.getParentFile().mkdirs();
		Files.write(source.toPath(), ("package tryplugin;\n"
				+ "public class TryPlugin {\n"
				+ "	public static void registerPlugin() {\n"
				+ "		de.lorvivia.xtpclient.Plugins.registerFilterType(\"tryplugin\", de.lorvivia.xtpclient.filter.TradesFilter.class);\n"
				+ "	}\n"
				+ "}\n").getBytes(StandardCharsets.UTF_8));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"-cp", System.getProperty("java.class.path"), "-d", work.getPath(), source.getPath()));

		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("TBMXClient-Plugin-Class", "tryplugin.TryPlugin");
		File ext = new File(System.getProperty("user.home"), ".TBMX/ext");
		ext.mkdirs();
		File jar = new File(ext, "tryplugin.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			out.putNextEntry(new JarEntry("tryplugin/TryPlugin.class"));
			out.write(Files.readAllBytes(new File(work, "tryplugin/TryPlugin.class").toPath()));
		}
		try {
			ClientHarness.startClient();
			// XTPMain registers the plug-ins on the event thread while it starts
			SwingUtilities.invokeAndWait(() -> { });
			assertTrue(Plugins.createFilter("tryplugin") instanceof TradesFilter);
		} finally {
			jar.delete();
		}
	}
}
