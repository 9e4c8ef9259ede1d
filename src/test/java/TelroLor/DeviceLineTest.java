/*
 * Decodes device lines, in the form the server lists them, into CommonConnectionTVEntry fields,
 * and merges entries for one device seen over several connections. A serial number without its QTL
 * prefix gains it, and the keys after the serial number may be missing. ConnectionOptions gives
 * the priority that decides which connection the merged entry's device specifier uses.
 */
package TelroLor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import properties.AppProperties;

/**
 * Device lines as the instrument server lists them, decoded for the connection screen.
 */
class DeviceLineTest {

	@Test
	void decodesADeviceLine() {
		CommonConnectionTVEntry entry = new CommonConnectionTVEntry("USB::QTL1999-02-001 Stream:Yes Name:Power Analysis Module");
		assertEquals("QTL1999-02-001", entry.getSerialNo());
		assertEquals("Power Analysis Module", entry.getDescription());
		// The connection code comes back lower case even though the line gives it upper case.
		assertEquals("usb", entry.getConnection());
		assertTrue(entry.isHasStream());
		// With a null argument the specifier is built from the entry's own connection and serial
		// number.
		assertEquals("usb::QTL1999-02-001", entry.getDeviceSpecifier(null));

		CommonConnectionTVEntry network = new CommonConnectionTVEntry("TCP::1999-02-002 IP:192.0.2.5 Port:9760 Stream:No Name:Module");
		// The line gives 1999-02-002, and the prefix is added to make QTL1999-02-002.
		assertEquals("QTL1999-02-002", network.getSerialNo());
		assertFalse(network.isHasStream());

		// the keys after the serial number are optional
		assertEquals("QTL1999-02-003", new CommonConnectionTVEntry("USB::QTL1999-02-003").getSerialNo());
		assertTrue(new CommonConnectionTVEntry("USB::QTL1999-02-003 Stream:Yes").isHasStream());
		assertEquals("QTL1999-02-003", new CommonConnectionTVEntry("TCP::QTL1999-02-003 NBName:bench").getSerialNo());
	}

	@Test
	void theConnectionFollowsThePriority() {
		AppProperties.getInstance();
		assertEquals(ConnectionOptions.USB, ConnectionOptions.getByCode("USB"));
		// A code with no matching option gives null rather than an exception.
		assertNull(ConnectionOptions.getByCode("serial"));

		// the same device seen over TCP first, then over USB, which comes first in the priority list
		CommonConnectionTVEntry entry = new CommonConnectionTVEntry("TCP::QTL1999-02-001 Stream:Yes Name:Module");
		entry.addConOption(new CommonConnectionTVEntry("USB::QTL1999-02-001 Stream:Yes Name:Module"));
		assertEquals("USB::QTL1999-02-001", entry.getDeviceSpecifier(null));
		// Removing usb answers false while the tcp option is still held; removing tcp, the last
		// one left, answers true.
		assertFalse(entry.removeConOption("usb"));
		assertTrue(entry.removeConOption("tcp"));
	}
}
