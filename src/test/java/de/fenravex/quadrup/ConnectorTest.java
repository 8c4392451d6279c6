/*
 * Tests connection codes and message delivery between Connector instances in one process. Each
 * test disconnects every connector it made in a finally block, so a failed assertion still
 * disconnects them.
 */
package de.fenravex.quadrup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/**
 * Needs LAN addresses: .ci/run runs the tests in a network namespace with 10.44.0.1, 172.20.0.1 and 192.168.44.1.
 */
class ConnectorTest {

	@Test
	void theSelfTestConnectsToTheGivenCodeAndDeliversTenMessages() throws Exception {
		Connector first = new Connector();
		// The list is synchronized because the callback may add messages from a thread other than
		// the test's.
		List<String> received = Collections.synchronizedList(new ArrayList<>());
		first.setCallback(message -> received.add(message.msg));
		try {
			// main gets the first connector's code, and by the time it returns the callback must
			// have received MESSAGE 0 to MESSAGE 9, in that order.
			Connector.main(new String[] { first.code() });
			assertEquals(IntStream.range(0, 10).mapToObj(i -> "MESSAGE " + i).collect(Collectors.toList()), received);
		} finally {
			first.disconnect();
		}
	}

	@Test
	void theCodeNamesEachLanAddressAndAPortBeyond4444() {
		Connector first = new Connector();
		Connector second = new Connector();
		try {
			String code = first.code();
			// The code is compared as a set of its "y"-separated parts, so their order does not
			// matter.
			assertEquals(Set.of("2c0001", "40001", "2c01"), Set.of(code.split("y")));
			// A second connector's code is the first one's with "x1" appended.
			assertEquals(code + "x1", second.code());
		} finally {
			first.disconnect();
			second.disconnect();
		}
	}

	@Test
	void connectingToTheOwnCodeOrToNobodyFails() {
		Connector connector = new Connector();
		try {
			String code = connector.code();
			assertFalse(connector.connect(code));
			// With "x9" appended the code names no connector in this test, so connect must fail
			// here too.
			assertFalse(connector.connect(code + "x9"));
			assertFalse(connector.connected.get());
		} finally {
			connector.disconnect();
		}
	}
}
