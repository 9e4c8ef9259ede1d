/*
 * Checks how QISServerConnectionBlock splits a connection specifier into protocol, address, port
 * and timeout, that specifiers without a protocol or with a non-numeric port leave isValid false,
 * and that a QISIOServer whose block holds no connection object keeps its poll thread alive and
 * still closes.
 */
package IO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class QISServerConnectionBlockTest {

	@Test
	void decodesGoodSpecifier() {
		QISServerConnectionBlock block = new QISServerConnectionBlock("tcp::127.0.0.1:9722%4000");
		assertTrue(block.isValid);
		assertEquals("tcp", block.protocolStr);
		assertEquals("127.0.0.1", block.addressStr);
		assertEquals(9722, block.devicePort);
		assertEquals(4000, block.deviceTimeout);

		// The timeout part may come before the port, and the protocol may be upper case; both
		// still decode.
		QISServerConnectionBlock swapped = new QISServerConnectionBlock("TCP::127.0.0.1%250:9000");
		assertTrue(swapped.isValid);
		assertEquals(9000, swapped.devicePort);
		assertEquals(250, swapped.deviceTimeout);
	}

	@Test
	void rejectsBadSpecifier() {
		assertFalse(new QISServerConnectionBlock("127.0.0.1:9722").isValid);
		assertFalse(new QISServerConnectionBlock("tcp::127.0.0.1:port").isValid);
	}

	@Test
	void serverWithoutAConnectionKeepsPollingAndCloses() throws Exception {
		new QISIOServer().close();
		// a rest block has no connection object
		QISIOServer rest = new QISIOServer();
		rest.connect("rest::127.0.0.1:80%10");
		// The pause lets the poll thread run for a while with no connection; the thread must still
		// be alive afterwards.
		Thread.sleep(1500);
		assertTrue(rest.pollThread.isAlive());
		rest.close();
	}
}
