/*
 * Checks that bytes written by Frame.Builder and Packet.Builder read back through Frame, Packet
 * and FrameHeader, including sequence, ack flag and device id fields. It also checks that
 * Rc4Cipher keyed with a MAC string decrypts its own output.
 */
package com.gallanor.laser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.gallanor.avocado.lib.cipher.Rc4Cipher;
import com.gallanor.avocado.lib.packet.FrameHeader;
import com.gallanor.laser.packet.PackageBuilder;
import com.gallanor.laser.packet.Packet;
import com.gallanor.laser.protocol.Frame;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class WireTest {

    @Test
    public void framesWrittenByTheBuildersReadBackThroughFrameAndPacket() {
        byte[] body = "{\"method\":\"device_status\",\"id\":7,\"params\":{}}".getBytes(StandardCharsets.UTF_8);
        PackageBuilder command = new PackageBuilder();
        command.setBuff(body);
        // The header fields come from PackageBuilder and the payload is its buffer, so both
        // builders must agree on the layout.
        byte[] written = new Frame.Builder().setPacketType((byte) command.getPacketType()).setDataFormat(command.getDataFormat())
                .setChecksum(command.getChecksum()).setSequence(0x0102).setDataLength(command.getDataLength()).setPayload(command.getBuff()).build();
        // Both checks are on: this passes only if the default version matches FrameConfig and the
        // announced payload fits.
        assertArrayEquals(body, new Packet(written, true, true).getBody());
        assertArrayEquals(body, new Frame(written, true, true).getPayload());

        byte[] heartbeat = new Packet.Builder().messageType((byte) PackageBuilder.TYPE_HEARTBEAT).sequence(0x0304).needAck(true)
                .productId(0xB003).vendorId(0x0001).sessionId(0x0A0B).body(new byte[0]).build();
        FrameHeader header = new FrameHeader(heartbeat);
        assertArrayEquals(new byte[]{0, 0}, header.getLength());
        // Sequence 0x0304 is stored big-endian as 3, 4.
        assertArrayEquals(new byte[]{3, 4}, header.getSequence());
        assertTrue(header.isAckFlagSet());
        // The first frame never set the ack bit, so its header must report it clear.
        assertFalse(new FrameHeader(written).isAckFlagSet());
        // The six id bytes are product, vendor and session id, two bytes each, high byte first.
        assertArrayEquals(new byte[]{(byte) 0xB0, 0x03, 0, 1, 0x0A, 0x0B}, header.getDeviceId());

        // One byte short of the announced payload fails the length check; the version check is
        // off, so only length decides.
        assertThrows(IllegalArgumentException.class, () -> new Frame(Arrays.copyOf(written, written.length - 1), true, false));
    }

    @Test
    public void rc4KeyedByTheMacStringRoundTrips() {
        byte[] plain = "{\"id\":1,\"result\":{\"job_id\":3}}".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = cipher("A4:C1:38:0B:22:7F").transform(plain);
        assertFalse(Arrays.equals(plain, sealed));
        // The colon-free lower-case form of the same address is expected to work as the same key.
        assertArrayEquals(plain, cipher("a4c1380b227f").transformCopy(sealed));
        // Changing the last digit of the key must not recover the plain text.
        assertFalse(Arrays.equals(plain, cipher("A4:C1:38:0B:22:70").transform(sealed)));
    }

    /**
     * Each call keys a new cipher, so sealing and opening never share one instance.
     */
    static Rc4Cipher cipher(String mac) {
        Rc4Cipher cipher = new Rc4Cipher();
        cipher.setKey(mac);
        return cipher;
    }
}
