package com.quadetia.android.lib.wellefen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.quadetia.android.lib.R;
import com.quadetia.android.lib.model.LibSong;
import com.quadetia.android.lib.util.ForegroundService;
import com.quadetia.android.lib.util.ServiceIntents;
import com.wellefen.cir.CIR;
import com.wellefen.cir.CirMetadata;
import com.wellefen.cir.CirPacket;
import com.wellefen.cir.CirPacketFactory;
import com.wellefen.cir.PacketSizeException;
import com.wellefen.cir.PrimaryTag;

import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a foreground service. It has the following responsibilities:
 * 1) connect to a paired Wellefen kit via Bluetooth
 * 2) able to connect based on an Intent containing the Wellefen Kit's Bluetooth device information
 * 3) show notifications indicating Wellefen connect/disconnect
 * 4) communicate song and radio station information to the Wellefen kit
 * 5) respond to Wellefen events for setting default station, tagging, etc.
 */
public class WellefenService extends ForegroundService implements ServiceIntents {

    // possible values for the intent's CMDNAME argument
    // stop the service
    private static final String CMDSTOP_SELF = "stopService";

    // this command attempts to connect to a Wellefen Bluetooth device
    // paired with the phone
    public static final String CMDCONNECT_PAIRED = "connectSaved";

    // this command attempts to connect to the Wellefen Bluetooth device
    // supplied in the EXTRA_DEVICE extra
    public static final String CMDCONNECT_DEVICE = "connectDevice";

    // supply in the intent's CMDNAME argument
    public static final String CMDSET_STATION = "setStation";

    // indicates the connect/disconnect action at the end of Bluetooth handshake
    public static final String CONNECT_ACTION = "com.quadetia.android.action.WELLEFEN_CONNECT_RESULT";

    // determines whether we are connected or connecting to a Wellefen kit;
    // this does not indicate a validated (e.g. got CONNECT message, etc) connection state.
    //
    // Outside of this service, use the static WellefenService.getConnectionState() method instead.
    private volatile boolean isConnectedOrConnecting;

    // true value indicates a CONNECT packet has been received from the headunit
    private boolean isPacketConnected = false;

    // current song info, this is updated by receiver
    private LibSong currentSong;

    private static int packetRx = 0;

    // listens to Bluetooth actions (such as ACTION_ACL_DISCONNECTED)
    private BroadcastReceiver bluetoothReceiver;

    // listens for an idle request; when idle request is received, this service shuts down
    private BroadcastReceiver idleTimeoutReceiver;

    // Payload Data
    private String payloadHex = "";
    private String payloadAscii = "";

    // shared with BluetoothSerialConnector by way of a Message object
    static final int MESSAGE_BT_CONNECTING = 0;

    // Constants that indicate the current connection state
    static final int MESSAGE_BT_CONNECTED = 1;
    static final int MESSAGE_BT_FAILED = 4;
    static final int MESSAGE_BT_LOST = 5;
    static final int MESSAGE_BT_DISCONNECTED = 6;

    // after our local thread has read data over the connection instream, this
    // message includes the data for use in this service
    static final int MESSAGE_READ = 2;

    // after the service has written data over the outstream, this message
    // contains that data mostly for logging purposes
    static final int MESSAGE_WRITE = 3;

    // EXTRA_CONNECTION_STATE extra (see ConnectionState)
    public static final String EXTRA_CONNECTION_STATE = "connectionState";

    // arbitrary notification id
    private static final int WELLEFEN_NOTIFICATION_ID = 8877;

    // Commands/intents for us
    public static final String CMDNAME = "command";
    public static final String DEVICE_NAME="device_name";
    public static final String SERVICECMD = "serviceCmd";
    public static final String EXTRA_DEVICE="device";

    public static final String SETUP_RADIO_ACTION = "com.quadetia.android.action.SETUP_RADIO";


    // time between inbound node-to-app packets
    private static final int PACKET_WAIT = 500;

    private static BluetoothSerialConnector bluetoothSerialConnector;
	private BluetoothAdapter bluetoothAdapter;

    public static class StationOption {
        public final long tagId;
        public final long stationId;

        StationOption(long tagId, long stationId){
            this.tagId = tagId;
            this.stationId = stationId;
        }
    }

    private StationOption stationOption; // lazy init in getStationOption()

    /**
     * Use this to access the default wellefen station. Do not access stationOption directly.
     * @return StationOption
     */
    private synchronized StationOption getStationOption(){
        if (stationOption == null){
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            stationOption = new StationOption(
                    settings.getLong(getString(R.string.prefs_wellefen_default_radio_tag_id),0),
                    settings.getLong(getString(R.string.prefs_wellefen_default_user_station),0));

        }
        return stationOption;
    }

    /**
     * Call this to reset the default wellefen station when tagging or changing a default station.
     *
     * @param tagId
     * @param stationId
     */
    private synchronized void setStationOption(long tagId, long stationId) {
        if (stationOption == null
                || stationId != stationOption.stationId
                || tagId != stationOption.tagId) {

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putLong(getString(R.string.prefs_wellefen_default_user_station), stationId);
            editor.putLong(getString(R.string.prefs_wellefen_default_radio_tag_id), tagId);
            editor.commit();
            stationOption = new StationOption(tagId, stationId);
            Toast.makeText(this, "Set default Wellefen station", Toast.LENGTH_SHORT).show();
            logger.info("Set default Wellefen stationId=" + stationId + " tagId=" + tagId);
        }
    }


    private static final Logger logger = Logger.getLogger(WellefenService.class.getName());

	/*
     * Handles messages coming from the BluetoothSerialConnector
	 */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_BT_CONNECTING:
                    logger.info("Bluetooth connecting...");
                    break;

                case MESSAGE_BT_CONNECTED:
                     onConnectionEstablished(msg.getData());
                     break;

                case MESSAGE_WRITE:
                    // MESSAGE_WRITE simply passes the packet data and nothing else meaningful
                    break;

                case MESSAGE_READ:
                    // The actual data will be msg.arg1 bytes out of the max
                    // buffer length; we do not want to operate on trailing
                    // buffer content
                    byte[] readBuf = (byte[]) msg.obj;
                    logger.info("Got " + msg.arg1 + " bytes");

                    int length = msg.arg1;
                    packetHandler(readBuf, length);

                    break;
                case MESSAGE_BT_FAILED:
                    logger.warning("Failed connecting to the Wellefen Kit");
                    Toast.makeText(getApplicationContext(),"Failed connecting to the Wellefen Kit",Toast.LENGTH_SHORT).show();
                    onConnectionInactive();
                    break;
                case MESSAGE_BT_DISCONNECTED:
                    logger.info("Wellefen kit disconnected");
                    onConnectionInactive();
                    break;
                case MESSAGE_BT_LOST:
                    logger.warning("Lost the connection to the Wellefen Kit");
                    onConnectionInactive();
                    break;
            }
        }
    };

    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        logger.info("Starting WellefenService");

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            logger.warning("WTF bluetoothAdapter is null or not enabled!");
            stopSelf();
        } else {
            String ticker = getString(R.string.wellefen_notification_connecting);
            Notification n = createOngoingNotification(ticker);
            startForegroundCompat(WELLEFEN_NOTIFICATION_ID, n);

            bluetoothReceiver = new BluetoothReceiver();
            registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));

            idleTimeoutReceiver = new IdleTimeoutReceiver();
            registerReceiver(idleTimeoutReceiver, new IntentFilter("com.quadetia.action.SERVICE_IDLE_TIMEOUT"));

            // bluetoothSerialConnector is statically assigned; each new service instance replaces it

            synchronized (WellefenService.class) {
                bluetoothSerialConnector = new BluetoothSerialConnector(this, handler, PACKET_WAIT);
                Log.d("WellefenService", "bluetoothSerialConnector assigned! not null? "
                        + (bluetoothSerialConnector != null));
            }
        }
    }

    @Override
    public void onDestroy() {
        logger.info("onDestroy()");
        synchronized (WellefenService.class) {
            if (bluetoothSerialConnector != null) {
                bluetoothSerialConnector.write(CirPacketFactory.goodbye());
                bluetoothSerialConnector.shutdown();
                bluetoothSerialConnector = null;
            }
        }

        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
        }

        if (idleTimeoutReceiver != null) {
            unregisterReceiver(idleTimeoutReceiver);
        }

        if (nowPlayingReceiver != null) {
            unregisterReceiver(nowPlayingReceiver);
            nowPlayingReceiver = null;
        }

        // tell the system we're not running in the foreground anymore,
        // then cancel our notification explicitly as well
        stopForegroundCompat(WELLEFEN_NOTIFICATION_ID);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(WELLEFEN_NOTIFICATION_ID);
        SetupRadioReceiver.cancelNotification(this);

        logger.warning("stopped WellefenService, stopped forground, canceled notifications");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // clients won't be able to rebind
        return false;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // we don't offer a binding
        return null;
    }


    private Notification createOngoingNotification(String ticker) {
        // construct a pending intent that opens the Wellefen settings
        Intent i = new Intent(this, WellefenSettings.class);
        i.setAction("apes"); // so that we'll get a unique intent (don't reuse
        // pending intents for different purposes)
        PendingIntent p = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // in this case, the ticker and title string are the same
        String message = getString(R.string.wellefen_notification_to_change_bt);

        Notification status = new Notification.Builder(this).setSmallIcon(R.drawable.wellefen_connect)
                .setTicker(ticker).setContentTitle(ticker).setContentText(message)
                .setContentIntent(p).build();

        status.flags |= Notification.FLAG_ONGOING_EVENT;
        return status;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleStartCommand(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.info("Received start id " + startId + ": " + intent);
        handleStartCommand(intent, startId);
        return START_STICKY;
    }

    /**
     * Handles the supported Intent commands (CMDNAME).
     *
     * @param intent
     * @param startId
     */
    private void handleStartCommand(Intent intent, int startId) {
        if (intent != null && intent.hasExtra(CMDNAME)){

            String cmd = intent.getStringExtra(CMDNAME);
            logger.info("got start command " + cmd);
            if (CMDCONNECT_DEVICE.contentEquals(cmd) && !isConnectedOrConnecting) {

                BluetoothDevice device = intent.getParcelableExtra(EXTRA_DEVICE);
                if (device == null) {
                    logger.warning("attempting to connect but the Intent doesn't include a BluetoothDevice parcelable!");
                    stopSelf();
                }
                else {
                    if (!DeviceHelper.isWellefenDevice(device.getName())) {
                        logger
                        .warning("device "
                                + device.getName()
                                + " at address "
                                + device.getAddress()
                                + " is not a Wellefen kit; ignoring");
                        stopSelf();
                    }
                    else {
                        // we will attempt to connect to the specified Wellefen Device
                        try {
                            connectDevice(device);
                        }
                        catch (IOException e) {
                            logger.log(Level.WARNING,"exception caught reconnecting to Wellefen kit: " + e.getMessage(), e);
                            stopSelf();
                        }
                    }
                }

            }
            else if (CMDCONNECT_PAIRED.contentEquals(cmd) && !isConnectedOrConnecting) {

                boolean connectionInactive = true;
                if (!isConnectedOrConnecting && bluetoothAdapter.isEnabled()) {
                    Set<BluetoothDevice> devices = DeviceHelper.getDeviceHelper().getBondedDevices();

                    for (BluetoothDevice device : devices) {
                        try {
                            connectDevice(device);
                            connectionInactive = false;
                        } catch (IOException e) {
                            logger.log(Level.WARNING, "exception caught onnecting to "
                                    + device.getName() + " at "
                                    + device.getAddress() + ": "
                                    + e.getMessage(), e);
                        }
                    }
                }

                if (connectionInactive) {
                    onConnectionInactive();
                }
            }

            //Set the default station
            else if (CMDSET_STATION.contentEquals(cmd)) {
                setStationOption(
                        intent.getLongExtra("tagIdExtra", 0),
                        intent.getLongExtra("stationExtra", 0));

            }

            else if (CMDSTOP_SELF.contentEquals(cmd)) {
                stopSelf();
            }
        }
        else {
            logger.warning("received a null intent");
            stopSelf();
        }
    }


    private void connectDevice(BluetoothDevice device) throws IOException {
        isConnectedOrConnecting = true; // attempting connect
        Intent i = new Intent(WellefenService.CONNECT_ACTION);
        i.putExtra(WellefenService.EXTRA_CONNECTION_STATE, (Parcelable) ConnectionState.CONNECTING);
        sendBroadcast(i);

        // bluetoothSerialConnector is created when starting service
        synchronized (WellefenService.class) {
            if (bluetoothSerialConnector == null) {
                throw new IOException("Bluetooth serial connector not available");
            }
            logger.info("asking bt serial connector to connect...");
            bluetoothSerialConnector.connect(device);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quadetia.action.NOW_PLAYING");
        filter.addAction("com.quadetia.action.QUEUE_REFRESH");
        nowPlayingReceiver = new NowPlayingReceiver();
        registerReceiver(nowPlayingReceiver, filter);
    }


  private void registerPacket(CirPacket incomingPacket, PrimaryTag incomingTag) {

    if(incomingPacket.isValid())	{

        int AppId = CIR.getInstance().getAppId();
        int protoVer = CIR.getInstance().getProtocolVersion();
        int msgNum = incomingPacket.getMessageNumber();
        int header = incomingTag.getHeader();
        int command = incomingTag.getCommand();
        char[] payloadArray = incomingPacket.getPayload();

        payloadHex = getHexString(payloadArray);
        payloadAscii = String.valueOf(payloadArray);

        if (logger.isLoggable(Level.INFO)) {
            logger.info("AppId: " + Integer.toHexString(AppId));
            logger.info("protoVer: " + Integer.toHexString(protoVer));
            logger.info("msgNum: " + Integer.toString(msgNum));

            String recCommand;
            switch (command) {
                case CirPacket.CONNECT:
                    recCommand = "CONNECT";
                    break;
                case CirPacket.GOODBYE:
                    recCommand = "GOODBYE";
                    break;
                case CirPacket.PRESET_TUNE:
                    recCommand = "PRESET_TUNE";
                    break;
                case CirPacket.PRESET_SEEK:
                    recCommand = "PRESET_SEEK";
                    break;
                case CirPacket.PRESET_SET:
                    recCommand = "PRESET_SET";
                    break;
                case CirPacket.RADIO_MODE:
                    recCommand = "RADIO_MODE";
                    break;
                case CirPacket.SHUFFLE_MODE:
                    recCommand = "SHUFFLE_MODE";
                    break;
                case CirPacket.TRANSP_CONTRL:
                    recCommand = "TRANSP_CONTRL";
                    break;
                case CirPacket.SHARE_CURRENT:
                    recCommand = "SHARE_CURRENT";
                    break;
                case CirPacket.TAG_CURRENT:
                    recCommand = "TAG_CURRENT";
                    break;
                case CirPacket.FIND_SIMILAR:
                    recCommand = "FIND_SIMILAR";
                    break;
                case CirPacket.DIRECT_TUNE:
                    recCommand = "DIRECT_TUNE";
                    break;
                case CirPacket.TUNE_BY_URL:
                    recCommand = "TUNE_BY_URL";
                    break;
                case CirPacket.STREAM_SEEK:
                    recCommand = "STREAM_SEEK";
                    break;
                case CirPacket.GET_STATION_LIST:
                    recCommand = "GET_STATION_LIST";
                    break;
                case CirPacket.GET_STATION_LIST_MORE:
                    recCommand = "GET_STATION_LIST_MORE";
                    break;
                case CirPacket.UPDATE_PLAY_STATUS:
                    recCommand = "UPDATE_PLAY_STATUS";
                    break;
                case CirPacket.UPDATE_METADATA:
                    recCommand = "UPDATE_METADATA";
                    break;
                default:
                    recCommand = "UNKNOWN";
            }

            String recHeader;
            switch (header) {
                case CirPacket.COMMAND:
                    recHeader = "COMMAND";
                    break;
                case CirPacket.ACK:
                    recHeader = "ACK";
                    break;
                case CirPacket.NAK:
                    recHeader = "NAK";
                    break;
                case CirPacket.INDICATION:
                    recHeader = "INDICATION";
                    break;
                default:
                    recHeader = "UNKNOWN";
            }

            logger.info("recCommand: " + recCommand);
            logger.info("recHeader: " + recHeader);
            logger.info("payloadHex: " + payloadHex);
            logger.info("payloadAscii: " + payloadAscii);
        }

        if (!isPacketConnected && command != CirPacket.CONNECT) {
            logger.warning("Packet received before CONNECT!");
        }

        // respond to commands; ACKs, NAKs and status/metadata updates get no ack
        if (command == CirPacket.CONNECT) {
            //Connect
            isPacketConnected = true;
            sendAck(incomingTag.getCommand());
            updateStatus();
        }


        else if (command == CirPacket.GOODBYE) {
           //Disconnect
            isPacketConnected = false;
            synchronized (WellefenService.class) {
            	if (bluetoothSerialConnector != null) {
            		bluetoothSerialConnector.shutdown();
            	}
            }
        }

        else if(command == CirPacket.SHUFFLE_MODE){
            toggleShuffle();
            sendAck(incomingTag.getCommand());
        }
        else if(command == CirPacket.TAG_CURRENT){
            // toggles my music
            toggleMyMusic();
            sendAck(incomingTag.getCommand());
        }

        else if (command == CirPacket.RADIO_MODE) {
            promptToSetupStation();
            toggleDefaultRadio();
            sendAck(incomingTag.getCommand());
        }

        else if (command == CirPacket.USER_VOTE) {
            toggleFavorite();
            sendAck(incomingTag.getCommand());
        }

        else if (command != CirPacket.UPDATE_PLAY_STATUS
                && command != CirPacket.UPDATE_METADATA && header != CirPacket.ACK && header != CirPacket.NAK) {
            // unexpected or unsupported command
            sendAck(incomingTag.getCommand());
        }
    }
    else {
        //ERROR Reporting
        logger.warning("Invalid Packet, ErrNo:"+incomingPacket.getError());

        sendNak(incomingTag,incomingPacket.getError());

    }

  }


    /**
     * Broadcasts an intent to toggle the default radio station, carrying
     * the station option stored in the preferences.
     */
    private void toggleDefaultRadio() {
        Intent intent = new Intent("com.quadetia.action.TOGGLE_DEFAULT_RADIO");

        StationOption stationOption = getStationOption();
        intent.putExtra("stationExtra", stationOption.stationId);
        intent.putExtra("tagIdExtra", stationOption.tagId);
        logger.info("Livo toggleDefaultRadio() stationId=" + stationOption.stationId + "tagId=" + stationOption.tagId);

        // Broadcast the intent
        sendBroadcast(intent);
    }


    /**
     * Called when a user makes a command from the Wellefen Kit.
     * Broadcasts a shuffle toggle for the current song.
     */
    private void toggleShuffle() {
        logger.info("Wellefen toggleShuffle()");
        Intent intent = new Intent("com.quadetia.action.TOGGLE_SHUFFLE");
        intent.putExtra("songExtra", currentSong);
        sendBroadcast(intent);
    }


    private void toggleFavorite() {
        logger.info("Wellefen toggleFavorite()");
        Intent intent = new Intent("com.quadetia.action.TOGGLE_FAVORITE");
        intent.putExtra("songExtra", currentSong);
        sendBroadcast(intent);
    }


    private void toggleMyMusic() {
        logger.info("Wellefen toggleMyMusic()");
        Intent intent = new Intent("com.quadetia.action.TOGGLE_MY_MUSIC");
        intent.putExtra("songExtra", currentSong);
        sendBroadcast(intent);
    }


    private void sendNak(PrimaryTag iTag, int nakReason) {

        try{

            char[] nakPacket = CirPacketFactory.makeNak(iTag,nakReason);
            byte[] nakPacketByte = new byte[nakPacket.length];

            for (int x = 0; x < nakPacket.length; x++) {
                nakPacketByte[x] = (byte) (nakPacket[x] & 0xff);
            }

            send(nakPacketByte);
        }

        catch(Exception e){
            logger.log(Level.WARNING, "failed to send nak: " + e.getMessage(), e);
        }
    }


    private void sendAck(int command) {

        try {
            //acknowledge
            char[] ackPacket = CirPacketFactory.makeAck(command);
            byte[] ackPacketByte = new byte[ackPacket.length];

            for (int x = 0; x < ackPacket.length; x++) {
                ackPacketByte[x] = (byte) (ackPacket[x] & 0xff); //cast and insulate
            }

            send(ackPacketByte);

        }

        catch(Exception e){
            logger.log(Level.WARNING, "failed to send ack: " + e.getMessage(), e);
        }
    }



    private void updateStatus() { //should probably have hard coded values updated from constructor

        int playStatus = 0;
        char statusCode;

        switch (playStatus) {
        case 0:
            statusCode = '\0';
            break;
        case 1:
            statusCode = '\u0001';
            break;
        case 2:
            statusCode = '\u0002';
            break;
        case 3:
            statusCode = '\u0003';
            break;
        case 4:
            statusCode = '\u0004';
            break;
        case 5:
            statusCode = '\u0005';
            break;
        case 6:
            statusCode = '\u0006';
            break;
        case 7:
            statusCode = '\u0007';
            break;
        default:
            statusCode = '\0';
        }

        char[] playStatusPacket = CirPacketFactory.updatePlayStatus(statusCode);
        byte[] playStatusPacketByte = new byte[playStatusPacket.length];

        for (int x = 0; x < playStatusPacket.length; x++) {
            playStatusPacketByte[x] = (byte) (playStatusPacket[x] & 0xff); //cast and insulate
        }

        send(playStatusPacketByte);
    }


	public static synchronized ConnectionState getConnectionState() {
		if (bluetoothSerialConnector != null){
			switch (bluetoothSerialConnector.getState()) {
			case BluetoothSerialConnector.STATE_CONNECTED:
				return ConnectionState.CONNECTED;

			case BluetoothSerialConnector.STATE_CONNECTING:
				return ConnectionState.CONNECTING;

			default:
				return ConnectionState.DISCONNECTED;
			}
		}
		else {
			return ConnectionState.DISCONNECTED;
		}
	}


    private void send(byte[] out) {
        synchronized (WellefenService.class) {

        	if (bluetoothSerialConnector != null){
        		bluetoothSerialConnector.write(out);
        	}
        	else {
        	    logger.warning("bluetoothSerialConnector is null");
        	}
        }
    }

    private void sendMetadataPacket(String assembledData){
        //pass the metadata string to CirPacketFactory. This returns a char array
        //containing the metadata packet
        char[] packetData = CirPacketFactory.updateMetadata(assembledData);

        byte[] packetDataByte = new byte[packetData.length];

        for(int x = 0; x < packetData.length; x++) {
            packetDataByte[x] = (byte) (packetData[x] & 0xff);
        }

        //Send the packet!
        send(packetDataByte);
    }


    /**
     * Sends metadata to the headunit for display. String length limitations
     * require that the metadata be split up and sent in one or several packets.
     * The number of packets we send is based on the total amount of new data
     * that needs to be sent.
     * 
     * @param song
     * LibSong containing all metadata - passed by broadcaster
     */
    private void updateMetadata(LibSong song, String stationName){
    	logger.info("sending metadata...");
        int packetsToSend = 1;
        boolean passedSizeCheck = false;
        
        String songName = getString(R.string.notif_song_by_artist, song.getSongName(), song.getArtistName());
        logger.info(new StringBuilder().append("stationName: ").append(stationName).toString());
        logger.info(new StringBuilder().append("songName: ").append(songName).toString());
        
        while (!passedSizeCheck) {
	        //Send one packet if possible
	        if (packetsToSend == 1) {
	        
		        //make new CirMetadata object ( use this to assemble the metadata into one string)
		        CirMetadata metaSend = new CirMetadata(stationName, songName, "", "mp3");
		        
                String assembledData = metaSend.assembleMetadata();
                if (assembledData.length() > 498) {
                    packetsToSend++;
                    continue;
                }
                sendMetadataPacket(assembledData);
                passedSizeCheck = true;
            } else if (packetsToSend == 2) { //Send two packets if possible	        
		        //make new CirMetadata objects ( use this to assemble the metadata into one string)
		        CirMetadata metaSendOne = new CirMetadata(stationName, songName, "", "mp3");
		        CirMetadata metaSendTwo = new CirMetadata("", "", "", "mp3");
		        
                String assembledDataChunkOne = metaSendOne.assembleMetadata();
                String assembledDataChunkTwo = metaSendTwo.assembleMetadata();
                if (assembledDataChunkOne.length() > 498
                        || assembledDataChunkTwo.length() > 498) {
                    packetsToSend += 2;
                    continue;
                }
                sendMetadataPacket(assembledDataChunkOne);
                sendMetadataPacket(assembledDataChunkTwo);
                passedSizeCheck = true;
            } else if(packetsToSend == 4) { //Send four packets (max metadata packets)

		        //make new CirMetadata objects ( use these to assemble each metadata element into a seperate string)
		        CirMetadata metaSendStation = new CirMetadata(stationName, "", "", "mp3");
		        CirMetadata metaSendSong = new CirMetadata("", songName, "", "mp3");
		        CirMetadata metaSendBitrate = new CirMetadata("", "", "", "mp3");
		        CirMetadata metaSendType = new CirMetadata("", "", "", "mp3");
		        
                String assembledDataStation = metaSendStation.assembleMetadata();
                String assembledDataSong = metaSendSong.assembleMetadata();
                String assembledDataBitrate = metaSendBitrate.assembleMetadata();
                String assembledDataType = metaSendType.assembleMetadata();
                if (assembledDataStation.length() > 498
                        || assembledDataSong.length() > 498
                        || assembledDataBitrate.length() > 498
                        || assembledDataType.length() > 498) {
                    packetsToSend++;
                    continue;
                }
                sendMetadataPacket(assembledDataStation);
                sendMetadataPacket(assembledDataSong);
                sendMetadataPacket(assembledDataBitrate);
                sendMetadataPacket(assembledDataType);
                passedSizeCheck = true;
            } else {
                logger.warning("Metadata update failed. Too much data to send");
                break;
            }
        }
        
        logger.info("updated metadata!");
    }



    private BroadcastReceiver nowPlayingReceiver;

    // Converts the received bytes to chars and registers the incoming packet
    private void packetHandler(byte[] packetData, int length) {

        char[] recvPacketChar = new char[length];

        for (int i = 0; i < length; i++) {
            recvPacketChar[i] = (char) (packetData[i] & 0xff);
        }

        try {

            CirPacket myPacket = CirPacket.register(recvPacketChar);
            PrimaryTag myTag = myPacket.getPrimaryTag();
            registerPacket(myPacket, myTag);

        } catch (PacketSizeException e) {

            logger.warning(e.getClass().getSimpleName() + e.getMessage().toString());

        }

        // increment packet count
        packetRx++;
        logger.info("Last Packet Rx (Count: " + packetRx + ")");

    }

    private void onConnectionEstablished(Bundle bundle) {
        logger.info("connected to " + bundle.getString(DEVICE_NAME));
        String ticker = getString(R.string.wellefen_notification_connected);
        Notification n = createOngoingNotification(ticker);
        startForegroundCompat(WELLEFEN_NOTIFICATION_ID, n);
        promptToSetupStation();
        
        Intent i = new Intent(CONNECT_ACTION);
        i.putExtra(EXTRA_CONNECTION_STATE, (Parcelable) ConnectionState.CONNECTED);
        sendBroadcast(i);
    }

    private void onConnectionInactive() {
        logger.info("Bluetooth not connected");
        isConnectedOrConnecting = false; // connection neither connected nor connecting
        Intent i = new Intent(CONNECT_ACTION);
        i.putExtra(EXTRA_CONNECTION_STATE, (Parcelable) ConnectionState.DISCONNECTED);
        sendBroadcast(i);
        if (nowPlayingReceiver!=null){
        	unregisterReceiver(nowPlayingReceiver);
        	nowPlayingReceiver=null;
        }
        
        stopSelf();
    }

    private void promptToSetupStation() {
        StationOption defaultStation = getStationOption();
        if (defaultStation.stationId == 0 && defaultStation.tagId == 0) {
            Intent i = new Intent(WellefenService.SETUP_RADIO_ACTION);
            sendBroadcast(i);
        }
    }

    private static String getHexString(char[] b) {
        String result = "";
        for (int i = 0; i < b.length; i++) {
            result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1)
                    + " ";
        }
        return result;
    }
    
    private class IdleTimeoutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    }
    
    private class BluetoothReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (DeviceHelper.isWellefenDevice(device.getName())) {
                logger.info("stopping self because the kit disconnected");
                stopSelf();
            }
        }
    }
    
    /**
     * A receiver for now playing song to send over bt
     */
    private class NowPlayingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.quadetia.action.NOW_PLAYING".equals(intent.getAction())) {
                currentSong = intent.getParcelableExtra("songExtra");
                String stationName = intent.getStringExtra("stationName");

                if(stationName == null || stationName.contentEquals("") || stationName.contentEquals("null")){
                    stationName = "Empty";
                } else {
                    stationName = intent.getStringExtra("stationName");
                }

                updateMetadata(currentSong,stationName);
                Log.d("WellefenService","received broadcast for " + currentSong.toString() + ", on station " + stationName);

            } else if ("com.quadetia.action.QUEUE_REFRESH".equals(intent.getAction())) {
            	
            	// Clear the metadata on the headunit
            	CirMetadata metadata = new CirMetadata("");            
            	sendMetadataPacket(metadata.assembleMetadata());

            }
        }
    };
    

}
