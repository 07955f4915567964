/*
 * Each test builds frames with CirPacketFactory, passes them through read, and checks what
 * CirPacket.register returns. It checks three things: whether a frame is valid, its error number,
 * and the fields it parses. register keeps state between calls, and the protocol version on the
 * CIR singleton also affects the result, so the order of the reads within a test matters.
 */
package com.wellefen.cir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quadetia.android.v1.AppTestCase;

import org.junit.Test;

/**
 * The framing and parsing that the kit exchange rests on: frames built by CirPacketFactory, framed
 * byte by byte by PacketStateMachine as the serial reader does, then registered by CirPacket.
 */
public class CirPacketTest extends AppTestCase {

    /** Feeds the frame to the state machine, which must accept each byte and end on the last. */
    private static CirPacket read(char[] frame) throws PacketSizeException {
        PacketStateMachine framer = new PacketStateMachine();
        for (int i = 0; i < frame.length; i++) {
            assertTrue("byte " + i + " refused", framer.transition(frame[i]));
            // The state machine must reach FINAL_STATE exactly on the last byte, never earlier, so
            // a frame that ends before its own length says is caught here.
            assertEquals(i == frame.length - 1, framer.getState() == PacketStateMachine.FINAL_STATE);
        }
        return CirPacket.register(frame);
    }

    @Test
    public void damagedAndRepeatedFramesAreRefused() throws Exception {
        char[] connect = CirPacketFactory.connect(new char[] { 0x12, 0x34 }, (char) 6);
        assertTrue(read(connect).isValid());
        // The second read uses the identical array. Only state kept by register from the first
        // read can make this frame invalid, with error 13.
        CirPacket packet = read(connect);
        assertFalse(packet.isValid());
        assertEquals(13, packet.getError());

        char[] damaged = CirPacketFactory.connect(new char[] { 0x12, 0x34 }, (char) 6);
        // Flipping bit 0x40 of byte 7 still lets every byte through the state machine, because
        // read asserts each transition. The frame is still refused by register, with error 0.
        damaged[7] ^= 0x40;
        packet = read(damaged);
        assertFalse(packet.isValid());
        assertEquals(0, packet.getError());
    }

    @Test
    public void aPayloadOver127BytesTakesTheLongLengthForm() throws Exception {
        StringBuilder song = new StringBuilder();
        // Each append adds 15 characters, so the loop stops at 300. That puts the payload well
        // past the 127 bytes named in the test.
        while (song.length() < 300) {
            song.append("Song by Artist ");
        }
        String metadata = new CirMetadata("Station", song.toString(), "", "mp3").assembleMetadata();
        char[] frame = CirPacketFactory.updateMetadata(metadata);
        assertEquals(0x82, frame[6]);

        CirPacket packet = read(frame);
        assertTrue(packet.isValid());
        assertEquals(CirPacket.INDICATION, packet.getType());
        assertEquals(CirPacket.UPDATE_METADATA, packet.getPrimaryTag().getCommand());
        assertEquals(metadata.length(), packet.getPayloadLength());
        assertEquals(metadata, new String(packet.getPayload()));
    }

    @Test
    public void theReplyTakesTheKitsProtocolVersion() throws Exception {
        // The version is set on the shared CIR singleton, so it stays in force for any test that
        // runs later.
        CIR.getInstance().setProtocolVersion(2);
        CirPacket connect = read(CirPacketFactory.connect(new char[] { 0x12 }, (char) 6));
        assertTrue(connect.isValid());
        assertEquals(2, connect.getProtocolVersion());
        char[] ack = CirPacketFactory.makeAck(connect.getPrimaryTag().getCommand());
        assertEquals(12, ack.length);
        assertTrue(read(ack).isValid());

        // a newer protocol than this side speaks is refused, except for CONNECT
        CIR.getInstance().setProtocolVersion(3);
        // Both frames are built after the version becomes 3. USER_VOTE is refused with error 2,
        // while CONNECT is still accepted.
        char[] vote = CirPacketFactory.userVote((char) 1);
        char[] newerConnect = CirPacketFactory.connect(new char[] { 0x12 }, (char) 6);
        CirPacket packet = read(vote);
        assertFalse(packet.isValid());
        assertEquals(2, packet.getError());
        assertTrue(read(newerConnect).isValid());
    }
}
