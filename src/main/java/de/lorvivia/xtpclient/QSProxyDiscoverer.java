/*
 * Looks for a QS proxy on the local network by sending one UDP discovery datagram and waiting
 * briefly for a reply that carries the same random token, then stores the proxy's version and
 * location in public static fields. `initiateDiscovery` runs the shared instance on a new thread,
 * and `waitForDiscoveryCompletion` blocks on that instance's monitor until `run` sets
 * `doneDiscovery` and notifies. The wait method requires a prior `initiateDiscovery`, because
 * `instance` is null until then. Any failure is logged and leaves the static fields as they were.
 */
package de.lorvivia.xtpclient;

import de.lorvivia.clienttoolkit.Util;
import de.lorvivia.toolkit.TMsgParser;
import de.lorvivia.toolkit.Utility;
import de.lorvivia.xtpclient.net.LoginNetHandler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QSProxyDiscoverer implements Runnable {

    private static final int QSPROXY_DISCOVERY_VERSION = 1;
    private static final Logger log = Logger.getLogger(QSProxyDiscoverer.class.getName());
    public static String qsProxyLocation;
    public static String qsProxyVersion;
    private static QSProxyDiscoverer instance;
    /**
     * Guarded by the instance's monitor; it is reset to false before each thread starts, so a
     * waiter blocks until the new round finishes.
     */
    private boolean doneDiscovery;

    public static void initiateDiscovery() {
        synchronized (QSProxyDiscoverer.class) {
            if (instance == null)
                instance = new QSProxyDiscoverer();
        }
        synchronized (instance) {
            instance.doneDiscovery = false;
            Utility.startThread(new Thread(instance));
        }
    }

    public static void waitForDiscoveryCompletion() {
        synchronized (instance) {
            while (!instance.doneDiscovery) {
                try {
                    instance.wait();
                } catch (InterruptedException ie) {
                    // An interrupt is only logged and the loop keeps waiting until discovery is
                    // done.
                    log.log(Level.WARNING, "Discovery wait interrupted", ie);
                }
            }
        }
    }

    private void processInterfaces(Enumeration<NetworkInterface> ifs, byte [] discoveryPacket, DatagramSocket s) throws SocketException, IOException {
        DatagramPacket p = new DatagramPacket(discoveryPacket, discoveryPacket.length, InetAddress.getByName(System.getProperty("tbmx.client.net.qsproxy.discoveryAddress", "255.255.255.255")), 40406);
        s.send(p);
    }

    private void discoverProxy() {

        DatagramPacket r = new DatagramPacket(new byte[4096], 4096);
        Random rand = new SecureRandom();
        // The reply must echo this value in its `T` tag, which ties the reply to this request.
        long randlong = rand.nextLong();
        DatagramSocket s = null;
        try {
            byte [] discoveryPacket;
            // Builds a message of the form `QD|DV=1|CV=<app version>|LS=<login server>|T=<token>`,
            // encoded with the platform default charset.
            discoveryPacket = ("QD|DV=" + QSPROXY_DISCOVERY_VERSION + "|CV=" + Util.getClientInfo().getAppVersion() +
                    "|LS=" + LoginNetHandler.getLoginServer() + "|T=" + randlong).getBytes();
            s = new DatagramSocket();
            s.setSoTimeout(500);
            processInterfaces(NetworkInterface.getNetworkInterfaces(), discoveryPacket, s);
            // Each receive waits 100 ms less than the previous one: 500, 400, 300, 200, then 100.
            // After the fifth receive the countdown reaches 0 and ends the loop with a timeout.
            int timeout = 500;
            do {
                s.setSoTimeout(timeout);
                s.receive(r);
                timeout -= 100;
                if (timeout == 0)
                    throw new SocketTimeoutException("Too many reception attempts");
            } while (r.getLength() < 4 ||
                     r.getData()[0] != 'Q' ||
                     r.getData()[1] != 'D' ||
                     r.getData()[2] != 'R' ||
                     r.getData()[3] != '|');
        } catch (SocketException se) {
            log.log(Level.WARNING, "Couldn't discover QS proxy", se);
            return;
        } catch (SocketTimeoutException ste) {
            log.info("No QS proxy discovered");
            return;
        } catch (IOException ioe) {
            log.log(Level.WARNING, "Couldn't discover QS proxy", ioe);
            return;
        } finally {
            if (s != null)
                s.close();
        }
        String reply = new String(r.getData(), 0, r.getLength());
        TMsgParser tmp = new TMsgParser(reply);
        if (!"QDR".equals(tmp.getSCmd())) {
            log.severe("Weird non-QDR reply:" + reply);
            return;
        }
        // A reply without a `T` tag yields 0, which fails the token check unless the random token
        // was 0.
        long token = tmp.getTagAsLong("T", 0L);
        if (token != randlong) {
            log.warning("Incorrect QDR reply:" + reply);
            return;
        }
        qsProxyVersion = tmp.getTag("V");
        qsProxyLocation = tmp.getTag("QSP");
        if (qsProxyLocation == null)
            qsProxyLocation = r.getAddress().getHostAddress() + "/*";
        log.config("Discovered QS proxy v" + qsProxyVersion + " at " + qsProxyLocation);
    }

    @Override
    public void run() {
        discoverProxy();
        synchronized (this) {
            // The flag is set and `notifyAll` is called under the same lock that waiters use, so
            // no waiter misses the change.
            doneDiscovery = true;
            notifyAll();
        }
    }
}
