package properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import src.com.quarch.utils.TimeUnits;

/**
 * Runs in the test working folder, where no settings file is left from an earlier run.
 */
class AppPropertiesTest {

	private static AppProperties freshInstance() throws Exception {
		Field instance = AppProperties.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// the defaults object outlives an instance, so earlier tests in this JVM would show through
		Field defaults = AppProperties.class.getDeclaredField("defaultPropertiesStatic");
		defaults.setAccessible(true);
		defaults.set(null, null);
		return AppProperties.getInstance();
	}

	@Test
	void firstStartGivesDefaultsAndSaveReadsBack() throws Exception {
		try (Stream<Path> files = Files.list(Paths.get("."))) {
			files.filter(p -> p.toString().endsWith(".properties.xml")).forEach(p -> p.toFile().delete());
		}

		AppProperties props = freshInstance();
		assertFalse(props.getDebugMode());
		assertEquals(EndRecordingAction.DELETE, props.getEndRecordingAction());
		assertEquals(TimeUnits.MICROSECONDS, props.getxAxisTimeUnits());
		assertEquals(268435456L, props.getMinimumFreeSpace());
		// the default root does not exist here, so the home folder stands in
		assertEquals(System.getProperty("user.home"), AppProperties.getArchiveRoot());

		props.setDebugMode(true);
		props.setEndRecordingAction(EndRecordingAction.PRESERVE);
		props.setxAxisTimeUnits(TimeUnits.MILLISECONDS);
		props.setMinimumFreeSpace(1024L * 1024 * 1024);
		props.setColorTheme("Mine");
		props.saveAppProperties();

		try (Stream<Path> files = Files.list(Paths.get("."))) {
			assertTrue(files.anyMatch(p -> p.toString().endsWith(".properties.xml")));
		}
		assertTrue(new File("Themes").isDirectory());

		AppProperties again = freshInstance();
		assertTrue(again.getDebugMode());
		assertEquals(EndRecordingAction.PRESERVE, again.getEndRecordingAction());
		assertEquals(TimeUnits.MILLISECONDS, again.getxAxisTimeUnits());
		assertEquals(1024L * 1024 * 1024, again.getMinimumFreeSpace());
		assertEquals("Mine", again.getColortheme());

		// a file without its defaults section keeps the rest and takes the built-in defaults
		Path file;
		try (Stream<Path> files = Files.list(Paths.get("."))) {
			file = files.filter(p -> p.toString().endsWith(".properties.xml")).findFirst().get();
		}
		Files.writeString(file, Files.readString(file).replaceAll("(?s)<defaultProperties>.*</defaultProperties>", ""));
		AppProperties partial = freshInstance();
		assertTrue(partial.getDebugMode());
		assertEquals(EndRecordingAction.DELETE, partial.getEndRecordingAction());
	}
}
