/*
 * Starts a real hub and node for each test. A self-signed EC key store is generated, and its
 * certificate is the only trust entry. Both datalinks share one key manager and an SCTrustManager
 * built with a cert -> true predicate and Date::new, and the node connects to the hub's loopback
 * port until its status is okay. Packets the hub receives land in atHub through the registered
 * callback, which both tests poll. One test checks the NPDU and source VMAC that arrive; the other
 * wraps the same send in a capture and inspects the pcap file the hub writes.
 */
package com.callazo.green.comm.bacnetsc.datalink;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.addonsupport.bacnet.MACAddress;
import com.callazo.green.addonsupport.bacnet.MACAddressFactory;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLink.DataLinkStatus;
import com.callazo.green.addonsupport.bacnet.api.connection.DataLinkPacket;
import com.callazo.green.comm.bacnetsc.api.SCFactory;
import com.callazo.green.comm.bacnetsc.api.SCManager;
import com.callazo.green.comm.bacnetsc.api.tools.KeyToolHelper;
import com.callazo.green.comm.bacnetsc.api.tools.KeystoreInfo;
import com.callazo.green.comm.bacnetsc.common.SCTrustManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BACnet/SC on 127.0.0.1: a hub and a node connect over TLS 1.3 (job 18), and the hub's traffic
 * can be captured to a pcap file (job 19).
 */
class SCHubNodeTest
{
	/**
	 * Sent from node to hub, then looked for byte for byte in both the received packet and the
	 * capture file.
	 */
	private static final byte[] NPDU = { 0x01, 0x04, 0x00, 0x05, 0x01, 0x0c };

	@TempDir
	Path dir;

	private final MACAddress hubVmac = MACAddressFactory.createVMACAddress(new byte[] { 0x02, 0, 0, 0, 0, 0x01 });
	private final MACAddress nodeVmac = MACAddressFactory.createVMACAddress(new byte[] { 0x02, 0, 0, 0, 0, 0x02 });
	/**
	 * The hub callback adds to this queue, and the tests wait on it with a timed poll.
	 */
	private final BlockingQueue<DataLinkPacket> atHub = new LinkedBlockingQueue<>();
	private SCDatalink hub;
	private SCDatalink node;

	@BeforeEach
	void startHubAndNode() throws Exception
	{
		Path store = dir.resolve("sc.p12");
		// Creates sc.p12 in the temporary directory; the password, alias and type here must match
		// the load and getCertificate calls below.
		KeyToolHelper.generateKeyStoreIfNecessary(new KeystoreInfo()
		{
			public String getFileWithPath() { return store.toString(); }
			public String getKsPassword() { return "changeit"; }
			public String getAlias() { return "sc"; }
			public String getValidDays() { return "2"; }
			public String getType() { return "pkcs12"; }
			public String getDname() { return "CN=BACnet SC test"; }
			public String getAlgorithmKey() { return "EC"; }
		});
		KeyStore keyStore = KeyStore.getInstance("pkcs12");
		try (InputStream in = new FileInputStream(store.toFile()))
		{
			keyStore.load(in, "changeit".toCharArray());
		}
		// An empty in-memory store that is given just the generated certificate, which both ends
		// present through the shared key manager.
		KeyStore trustStore = KeyStore.getInstance("pkcs12");
		trustStore.load(null, null);
		trustStore.setCertificateEntry("self", keyStore.getCertificate("sc"));
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SCTrustManager trustManager = new SCTrustManager(cert -> true, Date::new);
		trustManager.load(trustStore);

		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		int port;
		// Binding port 0 lets the system pick a free port; the socket is closed at once so the hub
		// can bind that port.
		try (ServerSocket probe = new ServerSocket(0, 1, loopback))
		{
			port = probe.getLocalPort();
		}

		// Identifier 1 also appears in the capture file name checked in hubCapturesTrafficToPcap.
		hub = (SCDatalink) SCFactory.datalinkBuilder().enableHub().setVMAC(hubVmac)
			.setAddress(loopback).setPort(port).setIdentifier(1)
			.setKeyManagerFactory(kmf).setTrustManager(trustManager).create();
		hub.init();
		hub.registerCallback(atHub::add);   // after init: the callback goes to the components init made
		hub.start("hub");

		// The node is given no address or port of its own, only the wss URI of the hub's probed
		// port.
		node = (SCDatalink) SCFactory.datalinkBuilder().setVMAC(nodeVmac)
			.setPrimaryHubUri("wss://127.0.0.1:" + port).setIdentifier(2)
			.setKeyManagerFactory(kmf).setTrustManager(trustManager).create();
		node.init();
		node.start("node");

		// Polls every 100 ms for up to 20 seconds. The assert then fails setup if the node never
		// reaches okay, so no test runs against an unconnected node.
		long end = System.currentTimeMillis() + 20000;
		while (node.getDataLinkStatus() != DataLinkStatus.DATA_LINK_OKAY && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertEquals(DataLinkStatus.DATA_LINK_OKAY, node.getDataLinkStatus());
	}

	@AfterEach
	void stop()
	{
		// Node first, then hub; the null checks cover a setup that failed before either was
		// created.
		if (node != null)
			node.stop();
		if (hub != null)
			hub.stop();
	}

	private void sendToHub()
	{
		// A unicast packet from the node VMAC to the hub VMAC whose buffer wraps NPDU.
		node.send(new DataLinkPacket()
		{
			public byte[] getDestMacAddress() { return hubVmac.getBytes(); }
			public byte[] getSourceMacAddress() { return nodeVmac.getBytes(); }
			public ByteBuffer getBuffer() { return ByteBuffer.wrap(NPDU); }
			public boolean isBroadcast() { return false; }
		});
	}

	@Test
	void nodeSendsThroughHub() throws Exception
	{
		sendToHub();

		DataLinkPacket received = atHub.poll(10, TimeUnit.SECONDS);
		assertNotNull(received);
		assertArrayEquals(nodeVmac.getBytes(), received.getSourceMacAddress());
		ByteBuffer data = received.getBuffer();
		// Copies only the remaining bytes of the buffer, the payload as the hub passed it on.
		byte[] got = new byte[data.remaining()];
		data.get(got);
		assertArrayEquals(NPDU, got);
	}

	@Test
	void hubCapturesTrafficToPcap() throws Exception
	{
		SCManager manager = SCFactory.getSCManager(hub);
		File captureDir = dir.resolve("capture").toFile();
		assertTrue(captureDir.mkdir());
		// Capture covers only what happens until stopCapture; the poll in between makes sure the
		// packet reached the hub before capture stops.
		manager.startCapture(captureDir);
		sendToHub();
		assertNotNull(atHub.poll(10, TimeUnit.SECONDS));
		manager.stopCapture();

		// The name starts with SC_server_1_, 1 being the hub identifier, and ends in .pcap;
		// exactly one such file is expected.
		File[] files = captureDir.listFiles((d, name) -> name.startsWith("SC_server_1_") && name.endsWith(".pcap"));
		assertNotNull(files);
		assertEquals(1, files.length);
		byte[] pcap = Files.readAllBytes(files[0].toPath());
		// 24 octets is the pcap global header, so the file must be longer than that header plus
		// the NPDU.
		assertTrue(pcap.length > 24 + NPDU.length);
		int magic = ((pcap[0] & 0xff) << 24) | ((pcap[1] & 0xff) << 16) | ((pcap[2] & 0xff) << 8) | (pcap[3] & 0xff);
		// Read big-endian, the magic is 0xA1B2C3D4 for a big-endian file and 0xD4C3B2A1 for a
		// little-endian one, so either byte order passes.
		assertTrue(magic == 0xA1B2C3D4 || magic == 0xD4C3B2A1, "pcap magic number");
		// The NPDU must lie past the global header, inside a captured record.
		assertTrue(indexOf(pcap, NPDU) > 24, "the routed NPDU is in the capture");
	}

	/**
	 * Returns the first index at which part occurs in data, or -1 if it does not occur; an empty
	 * part matches at 0.
	 */
	private static int indexOf(byte[] data, byte[] part)
	{
		outer:
		for (int i = 0; i + part.length <= data.length; i++)
		{
			for (int j = 0; j < part.length; j++)
				if (data[i + j] != part[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
