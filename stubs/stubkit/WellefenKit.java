package stubkit;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.wellefen.cir.CirPacket;
import com.wellefen.cir.CirPacketFactory;
import com.wellefen.cir.PacketSizeException;
import com.wellefen.cir.PacketStateMachine;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stands in for the Wellefen car kit, a Bluetooth head unit that the app drives over a serial
 * (SPP) link with the CIR protocol; the kit itself is not rebuilt. Under Robolectric's Bluetooth
 * shadows it is a bonded device with a kit's name, and the socket the app opens to it carries CIR
 * frames both ways: the kit's CONNECT and button commands, built with the app's own
 * CirPacketFactory, and the frames the app sends back (acks, play status, metadata), read with the
 * app's own PacketStateMachine and CirPacket. Tests that use it add {@link SerialPort} to their
 * shadows, so that the kit answers on RFCOMM channel 1 as well as on its SPP service record.
 */
public class WellefenKit {

    public static final String NAME = "LVC03G car kit";

    private static final long TIMEOUT_MS = 20000;

    private final BluetoothSocket socket;

    private WellefenKit(BluetoothSocket socket) {
        this.socket = socket;
    }

    /**
     * Turns Bluetooth on and bonds a kit with the phone.
     */
    public static WellefenKit bond() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        BluetoothDevice kit = ShadowBluetoothDevice.newInstance("00:0A:3A:2B:3C:4D");
        shadowOf(kit).setName(NAME);
        shadowOf(kit).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(kit));
        return new WellefenKit(kit.createRfcommSocketToServiceRecord(null));
    }

    /**
     * Sends one of the kit's commands (CirPacket's command numbers): CONNECT or the SHUFFLE_MODE,
     * TAG_CURRENT, RADIO_MODE and USER_VOTE buttons.
     */
    public void send(int command) throws IOException {
        char[] frame;
        switch (command) {
        case CirPacket.CONNECT:
            // two hardware seed bytes and the number of presets
            frame = CirPacketFactory.connect(new char[] { 0x12, 0x34 }, (char) 6);
            break;
        case CirPacket.SHUFFLE_MODE:
            frame = CirPacketFactory.shuffleMode((char) 1);
            break;
        case CirPacket.TAG_CURRENT:
            frame = CirPacketFactory.bookmark_current();
            break;
        case CirPacket.RADIO_MODE:
            frame = CirPacketFactory.radioMode((char) 1);
            break;
        case CirPacket.USER_VOTE:
            frame = CirPacketFactory.userVote((char) 1);
            break;
        default:
            throw new IllegalArgumentException("the kit has no command " + command);
        }
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            bytes[i] = (byte) frame[i];
        }
        shadowOf(socket).getInputStreamFeeder().write(bytes);
    }

    /**
     * Waits for the next frame the app sends, letting the app's main thread run meanwhile, and
     * returns it parsed; null if none comes within 20 s.
     */
    public CirPacket receive() throws IOException, PacketSizeException, InterruptedException {
        InputStream in = shadowOf(socket).getOutputStreamSink();
        PacketStateMachine framer = new PacketStateMachine();
        StringBuilder frame = new StringBuilder();
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            while (in.available() > 0) {
                char c = (char) in.read();
                if (framer.transition(c)) {
                    frame.append(c);
                } else {
                    framer.reset();
                    frame.setLength(0);
                }
                if (framer.getState() == PacketStateMachine.FINAL_STATE) {
                    return CirPacket.register(frame.toString().toCharArray());
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * The kit's serial port on RFCOMM channel 1, the first way the app tries: the same socket as
     * its SPP service record.
     */
    @Implements(BluetoothDevice.class)
    public static class SerialPort extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
            return createRfcommSocketToServiceRecord(null);
        }
    }
}
