/*
 * Runs on the plain JVM without Robolectric: parseHop is static and takes the output text and a
 * time in milliseconds.
 */
package app.nettool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** How the trace reads one ping's output: a router on the way, the host itself, no answer. */
public class TraceHopTest {
    @Test
    public void pingOutputGivesTheHop() {
        // A "Time to live exceeded" line gives the router's address after "From", not the
        // target's. The hop is unreachable and takes the passed 3 ms as its time.
        TracerouteHop router = PingFragment2.parseHop(
                "PING 10.77.0.9 (10.77.0.9) 56(84) bytes of data.\nFrom 10.77.0.1 icmp_seq=1 Time to live exceeded\n", 3f);
        assertEquals("10.77.0.1", router.getIp());
        assertFalse(router.isReachable());
        assertEquals(3f, router.getMilliseconds(), 0f);

        // A reply line marks the host reachable and takes its time from the output, 0.045,
        // ignoring the passed 3.
        TracerouteHop host = PingFragment2.parseHop("64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=0.045 ms\n", 3f);
        assertEquals("127.0.0.1", host.getIp());
        assertTrue(host.isReachable());
        assertEquals(0.045f, host.getMilliseconds(), 0f);

        // With no reply, the address is "*".
        TracerouteHop silent = PingFragment2.parseHop("1 packets transmitted, 0 received, 100% packet loss\n", 1000f);
        assertEquals("*", silent.getIp());
        assertFalse(silent.isReachable());
    }
}
