/*
 * Drives EICommandHandler with text command lines, against a QISIOServer that is connected once
 * for the whole class to a StandIn process. Lines starting with "$" that the handler knows are
 * answered by the handler itself, and other lines go to the server. The StandIn process must be
 * listening before connect, and stop closes the two in the reverse order. Because the server is
 * shared, a device chosen with $connect in one test stays selected for the tests after it.
 */
package externalInterface;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import IO.QISIOServer;
import application.Globals;
import testsupport.StandIn;

/**
 * Telnet commands as the handler answers them, with the stand-in behind it.
 */
class EICommandHandlerTest {

	static StandIn standIn;
	static QISIOServer qis;

	@BeforeAll
	static void start() throws Exception {
		standIn = new StandIn();
		qis = new QISIOServer();
		qis.connect(standIn.specifier());
	}

	@AfterAll
	static void stop() {
		qis.close();
		standIn.close();
	}

	static EICommandHandler handler(QISIOServer server) {
		EICommandHandler handler = new EICommandHandler();
		handler.setQisServer(server);
		return handler;
	}

	/**
	 * Only the first reply line is checked. The full response also ends with the ">" prompt, as
	 * the echo test shows.
	 */
	static String firstLine(EICommandHandler handler, String command) {
		return handler.execute(command).response.get(0);
	}

	@Test
	void answersItsOwnCommands() {
		EICommandHandler handler = handler(qis);
		assertEquals(List.of("[Hello there]", ">"), handler.execute("$echo Hello there").response);
		assertEquals("Connected", firstLine(handler, "$qis status"));
		// A handler without a server reports "Not Connected" rather than failing.
		assertEquals("Not Connected", firstLine(handler(null), "$qis status"));
		assertEquals("Fail: Command not recognised", firstLine(handler, "$nonsense"));
		assertEquals("Fail: Command not recognised", firstLine(handler, ""));
	}

	@Test
	void passesOtherLinesToTheServer() {
		EICommandHandler handler = handler(qis);
		assertEquals("Hello from USB::QTL1999-02-001", firstLine(handler, "usb::QTL1999-02-001 hello?"));
		assertEquals("1) USB::QTL1999-02-001", firstLine(handler, "$list"));
	}

	@Test
	void connectsOnlyToADeviceTheServerKnows() {
		EICommandHandler handler = handler(qis);
		// A serial without its "usb::" connection prefix is refused, and so is a well-formed id
		// the server does not list. Only QTL1999-02-002, which is listed, is accepted.
		assertEquals("Fail: Invalid device Id", firstLine(handler, "$connect QTL1999-02-001"));
		assertEquals("Fail: Invalid device Id", firstLine(handler, "$connect usb::QTL0000-00-000"));
		assertEquals("OK", firstLine(handler, "$connect usb::QTL1999-02-002"));
		assertEquals("usb::QTL1999-02-002", firstLine(handler, "$connected"));
		// $connect also sets the device string of the global chart-window command interface.
		assertEquals("usb::QTL1999-02-002", Globals.chartWindowCmdGUI.getRawDeviceString());
	}
}
