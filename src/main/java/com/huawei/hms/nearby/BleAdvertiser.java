/*
 * Advertises this device for nearby discovery over Bluetooth LE by pairing a GATT server with a
 * HiBeacon advertisement. startAdvertising stores the request, and when Bluetooth is on,
 * createGattServer opens a server with one readable characteristic. When the platform reports that
 * service added, GattServerCallback starts the advertisement and arms its read handler. Peers that
 * read the characteristic receive a DeviceInfoPacket, 20 bytes per read. stopAdvertising undoes
 * both steps, using the stored request's sender id as the server key.
 */
package com.huawei.hms.nearby;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class BleAdvertiser
{
    /**
     * Request from the latest startAdvertising call. createGattServer and closeGattServer do
     * nothing while it is null, and both take the server key from its sender id.
     */
    private MessageHeader advertisingRequest;

    /**
     * Set by startHiBeaconAdv and cleared by stopAdvertising; stopAdvertising only stops an
     * advertisement when this is non-null.
     */
    private HiBeaconAdvCallback hiBeaconCallback;

    GattServer gattServer = null;

    HiBeaconPeripheral hiBeaconPeripheral;

    private static class NearbyAdvCallback extends HiBeaconAdvCallback
    {
        @Override
        public void onHiBeaconAdvResult(int result)
        {
            super.onHiBeaconAdvResult(result);
            Logger.debug("NearbyAdvCallback", "onHiBeaconAdvResult:" + result);
        }
    }

    /**
     * Serves the device info packet across several characteristic reads, at most 20 bytes each,
     * and starts advertising once the GATT service exists.
     */
    private class GattServerCallback extends BluetoothGattServerCallback
    {
        /**
         * Bytes still to be sent. It is null before the first packet is built, loses 20 bytes per
         * read, and is an empty array once the last chunk has gone out.
         */
        byte[] packData = null;

        byte[] remainingData = null;

        /**
         * True when the next read should build a fresh packet. It is volatile, so a write in one
         * callback thread is visible to a read in another.
         */
        volatile boolean readyToSend = false;

        MessageHeader request;

        public GattServerCallback(MessageHeader request)
        {
            this.request = request;
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice bluetoothDevice, int requestId, int offset, BluetoothGattCharacteristic characteristic)
        {
            // Only reads of the characteristic registered in createGattServer are answered, so
            // this UUID must match the one used there.
            if(Objects.equals(UUID.fromString("0000fdee-8e22-4541-9d4c-21edae82edff"), characteristic.getUuid()))
            {
                Logger.info("GattServerCallback", "[NEARBY_DISC]a Nearby device is reading my GATT service info");

                // A packet is built only at the start of a transfer, from the local MAC address
                // and the request's receiver id. Later reads keep serving what is left of it.
                if(readyToSend)
                {
                    String macAddress = BluetoothController.getInstance().getMacAddress();
                    String name = request.getReceiverId();
                    Logger.debug("GattServerCallback", "Name:" + name);
                    packData = new DiscoverProtocol.DeviceInfoPacket(macAddress, name).toBytes();
                    Logger.debug("GattServerCallback", "packData.length:" + packData.length);
                    Logger.info("GattServerCallback", "[NEARBY_DISC]respond device name, BR address to peer");
                }

                // Reached when a read arrives before onServiceAdded has armed readyToSend; no
                // response is sent.
                if(packData == null)
                {
                    Logger.error("GattServerCallback", "packData == null");
                    return;
                }

                Logger.debug("GattServerCallback", "packData:" + packData.length);
                String serverKey = request.getSenderId();
                int realDataLength = packData.length;
                // the packet is sent in chunks of at most 20 bytes
                if(realDataLength > 20)
                {
                    // Worked example: a 91-byte packet (6 MAC bytes plus an 85-byte name) goes out
                    // as 20, 20, 20, 20 and 11 bytes over five reads. Each remainder becomes
                    // packData, so the chunk depends on how many reads came before, not on offset.
                    readyToSend = false;
                    byte[] dataToSend = new byte[20];
                    System.arraycopy(packData, 0, dataToSend, 0, dataToSend.length);
                    remainingData = new byte[realDataLength - dataToSend.length];
                    System.arraycopy(packData, dataToSend.length, remainingData, 0, packData.length - dataToSend.length);

                    packData = remainingData;
                    GattServer.getInstance().sendResponse(bluetoothDevice, requestId, dataToSend, serverKey);

                    Logger.debug("GattServerCallback", "tempData.length:" + dataToSend.length);
                    Logger.debug("GattServerCallback", "packData.length1:" + packData.length);
                }
                else if(realDataLength > 0 && realDataLength <= 20)
                {
                    // After this last chunk, packData becomes an empty array, so the following
                    // read takes the empty-response branch.
                    readyToSend = false;
                    GattServer.getInstance().sendResponse(bluetoothDevice, requestId, packData, serverKey);
                    Logger.debug("GattServerCallback", "packData.length2:" + packData.length);
                    packData = new byte[0];
                }
                else
                {
                    // An empty response ends the transfer. Setting readyToSend makes the next read
                    // start over with a freshly built packet.
                    Logger.debug("GattServerCallback", "sendResponse byte[0]");
                    GattServer.getInstance().sendResponse(bluetoothDevice, requestId, packData, serverKey);
                    readyToSend = true;
                }
            }
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService bluetoothGattService)
        {
            Logger.debug("GattServerCallback", "onServiceAdded : " + bluetoothGattService.getUuid());
            // Advertising starts only once the service exists, so a peer that finds this device
            // can already read the characteristic; readyToSend then lets the first read build the
            // packet.
            startHiBeaconAdv(request);
            readyToSend = true;
            Logger.debug("GattServerCallback", "onServiceAdded end.");
        }
    }

    /**
     * Closes the server under the stored request's sender id, the same key createGattServer opened
     * it with. Without a stored request, nothing is closed.
     */
    public void closeGattServer()
    {
        Logger.debug("BleAdvertiser", "closeBLEServer begin.");

        MessageHeader advertisingMsg = advertisingRequest;
        if(advertisingMsg == null)
        {
            Logger.error("BleAdvertiser", "closeBLEServer,mAdvertisingRequest is null.");
            return;
        }

        if(gattServer != null)
        {
            gattServer.closeServer(advertisingMsg.getSenderId());
        }
        else
        {
            Logger.info("BleAdvertiser", "closeBLEServer,mServer is null.");
        }
    }

    /**
     * The request is stored first so createGattServer can read it. With Bluetooth on, the server
     * is created and true is returned; with it off, only the result of enable() is returned and no
     * server is created here.
     */
    public boolean startAdvertising(MessageHeader request)
    {
        Logger.debug("BleAdvertiser", "startAdvertising begin.");
        boolean isSuccess = false;
        advertisingRequest = request;

        BluetoothController btController = BluetoothController.getInstance();
        if(btController.isEnabled())
        {
            createGattServer();
            isSuccess = true;
        }
        else
        {
            isSuccess = btController.enable();
        }

        Logger.debug("BleAdvertiser", "startAdvertising end.");
        return isSuccess;
    }

    public boolean stopAdvertising(String callbackKey)
    {
        Logger.debug("BleAdvertiser", "stopAdvertising begin,serviceId = " + callbackKey);

        Logger.info("BleAdvertiser", "[NEARBY_DISC]stop BLE adv");
        if(hiBeaconCallback != null)
        {
            Logger.debug("BleAdvertiser", "stopHiBeaconAdv begin.");
            hiBeaconPeripheral = HiBeaconPeripheral.getInstance();
            hiBeaconPeripheral.stopAdvertising(hiBeaconCallback);
            hiBeaconCallback = null;
            Logger.debug("BleAdvertiser", "stopHiBeaconAdv end.");
        }

        closeGattServer();
        Logger.debug("BleAdvertiser", "stopAdvertising end.");
        return true;
    }

    /**
     * Opens the server with one read-only characteristic and a fresh GattServerCallback bound to
     * the stored request. Advertising starts later, from that callback's onServiceAdded.
     */
    public void createGattServer()
    {
        Logger.debug("BleAdvertiser", "createBLEServer begin.");

        MessageHeader advertisingMsg = advertisingRequest;
        if(advertisingMsg == null)
        {
            Logger.error("BleAdvertiser", "createBLEServer,mAdvertisingRequest is null.");
            return;
        }

        String senderId = advertisingMsg.getSenderId();
        gattServer = GattServer.getInstance();

        List<BluetoothGattCharacteristic> characteristics = new ArrayList<BluetoothGattCharacteristic>();
        UUID uuid = UUID.fromString("0000fdee-8e22-4541-9d4c-21edae82edff");
        // A read-only characteristic.
        BluetoothGattCharacteristic bluetoothGattCharacteristic =
            new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristics.add(bluetoothGattCharacteristic);

        Logger.info("BleAdvertiser", "[NEARBY_DISC]start BLE adv");
        GattServerCallback gattServerCallback = new GattServerCallback(advertisingRequest);
        gattServer.openServer(characteristics, gattServerCallback, senderId);

        Logger.debug("BleAdvertiser", "createBLEServer end.");
    }

    /**
     * Packs the request and advertises the raw bytes with type 4. The UTF-8 string only feeds the
     * log, and a decoding failure leaves it empty without stopping the advertisement.
     */
    public void startHiBeaconAdv(MessageHeader request)
    {
        Logger.debug("BleAdvertiser", "startHiBeanAdv begin.");
        AdvertisingPacker packer = new AdvertisingPacker(request);
        byte[] advData = packer.pack();
        String advertisingBody = "";

        try
        {
            advertisingBody = new String(advData, "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            Logger.error("BleAdvertiser", "UnsupportedEncodingException:" + e.getMessage());
        }

        Logger.debug("BleAdvertiser", "advertising pack data" + advertisingBody + "getEndpointId = " + request.getSenderName());

        hiBeaconCallback = new NearbyAdvCallback();

        HiBeaconAdvData advertisingData = new HiBeaconAdvData.Builder().setType((byte)4).setData(advData).build();

        HiBeaconPeripheral peripheral = HiBeaconPeripheral.getInstance();
        if(peripheral == null)
        {
            Logger.error("BleAdvertiser", "get HiBeaconPeripheral is null.");
            return;
        }

        peripheral.startAdvertising(advertisingData, hiBeaconCallback);
        Logger.debug("BleAdvertiser", "startHiBeanAdv end.");
    }
}
