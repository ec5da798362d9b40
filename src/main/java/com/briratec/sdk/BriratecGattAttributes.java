/*
 * Describes the band's two GATT services and their characteristics as fixed enum tables, so
 * Bluetooth code can turn a UUID found on the device into a typed service or characteristic. A
 * service UUID is resolved with getBriratecGattServiceFromUuid, and characteristic UUIDs are then
 * resolved only against that service's own list by getCharacteristicFromUuid. Each service also
 * exposes its TX group, its RX group and one DB characteristic. Matching ignores case, and all
 * three lookups return null for a null argument instead of throwing.
 */
package com.briratec.sdk;

/**
 * Class used for managing/storing services and characteristics on the Briratec band
 */
class BriratecGattAttributes {

    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor UUID (0x2902), the
     * descriptor a client writes to switch notifications or indications on for a characteristic.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Enum that is holding all the services present on the Briratec band and their characteristics
     */
    public enum BriratecGattService {
        /**
         * Groups four TX, four RX and the DB0 characteristic under one service UUID; the count
         * argument is stored as given and is not derived from these arrays.
         */
        MULTIPLE_CHARACTERISTIC("b8a10100-7b3e-4f0a-9c21-5e8d6a4b1f00", 8,
                new BriratecGattCharacteristic[] {
                        BriratecGattCharacteristic.TX0,
                        BriratecGattCharacteristic.TX1,
                        BriratecGattCharacteristic.TX2,
                        BriratecGattCharacteristic.TX3,
                        BriratecGattCharacteristic.RX0,
                        BriratecGattCharacteristic.RX1,
                        BriratecGattCharacteristic.RX2,
                        BriratecGattCharacteristic.RX3,
                        BriratecGattCharacteristic.DB0
                },
                new BriratecGattCharacteristic[] {
                        BriratecGattCharacteristic.TX0,
                        BriratecGattCharacteristic.TX1,
                        BriratecGattCharacteristic.TX2,
                        BriratecGattCharacteristic.TX3
                },
                new BriratecGattCharacteristic[] {
                        BriratecGattCharacteristic.RX0,
                        BriratecGattCharacteristic.RX1,
                        BriratecGattCharacteristic.RX2,
                        BriratecGattCharacteristic.RX3
                },
                BriratecGattCharacteristic.DB0
        ),
        /**
         * DEVICE_ID appears only in the full list, so it resolves by UUID but is in neither the TX
         * nor the RX group and is not the DB entry.
         */
        SINGLE_CHARACTERISTIC("b8a10200-7b3e-4f0a-9c21-5e8d6a4b1f00", 2,
                new BriratecGattCharacteristic[] {
                        BriratecGattCharacteristic.TXS,
                        BriratecGattCharacteristic.RXS,
                        BriratecGattCharacteristic.DBS,
                        BriratecGattCharacteristic.DEVICE_ID
                },
                new BriratecGattCharacteristic[] {
                        BriratecGattCharacteristic.TXS
                },
                new BriratecGattCharacteristic[] {
                        BriratecGattCharacteristic.RXS
                },
                BriratecGattCharacteristic.DBS
        );

        private final String uuid;
        /**
         * Taken from the constructor as is; nothing in this enum compares it with
         * characteristics.length.
         */
        private final int expectedCharacteristicCount;
        /**
         * Full list searched by getCharacteristicFromUuid; in both services every TX, RX and DB
         * entry is also in this list, so each of them resolves by UUID.
         */
        private final BriratecGattCharacteristic[] characteristics;
        private final BriratecGattCharacteristic[] txCharacteristics;
        private final BriratecGattCharacteristic[] rxCharacteristics;
        private final BriratecGattCharacteristic dbCharacteristic;

        BriratecGattService(String uuid, int expectedCharacteristicCount, BriratecGattCharacteristic[] characteristics, BriratecGattCharacteristic[] txCharacteristics, BriratecGattCharacteristic[] rxCharacteristics, BriratecGattCharacteristic dbCharacteristic) {
            this.uuid = uuid;
            this.expectedCharacteristicCount = expectedCharacteristicCount;
            this.characteristics = characteristics;
            this.txCharacteristics = txCharacteristics;
            this.rxCharacteristics = rxCharacteristics;
            this.dbCharacteristic = dbCharacteristic;
        }

        public String getUuid() { return uuid; }
        public int getExpectedCharacteristicCount() { return expectedCharacteristicCount; }
        public BriratecGattCharacteristic[] getCharacteristics() { return characteristics; }
        public BriratecGattCharacteristic[] getTxCharacteristics() { return txCharacteristics; }
        public BriratecGattCharacteristic[] getRxCharacteristics() { return rxCharacteristics; }
        public BriratecGattCharacteristic getDbCharacteristic() { return dbCharacteristic; }

        /**
         * Scans only this service's list, so a UUID that belongs to the other service returns null
         * here, e.g. SINGLE_CHARACTERISTIC given TX0's UUID yields null; the first match wins and
         * case is ignored.
         */
        public BriratecGattCharacteristic getCharacteristicFromUuid(String characteristicUuid) {
            BriratecGattCharacteristic foundCharacteristic = null;

            if (characteristicUuid != null) {
                for(BriratecGattCharacteristic briratecCharacteristic: characteristics) {
                    if(characteristicUuid.equalsIgnoreCase(briratecCharacteristic.getUuid())) {
                        foundCharacteristic = briratecCharacteristic;
                        break;
                    }
                }
            }

            return foundCharacteristic;
        }

        /**
         * With exactly one RX entry, as in SINGLE_CHARACTERISTIC, that entry is returned for any
         * non-null id without comparing anything; otherwise the first RX entry whose id equals the
         * argument ignoring case is returned, or null if none does.
         */
        public BriratecGattCharacteristic getRxCharacteristicFromCharacteristicId (String characteristicId) {
            BriratecGattCharacteristic foundCharacteristic = null;

            if (characteristicId != null) {
                if (rxCharacteristics.length != 1) {
                    for (BriratecGattCharacteristic rxCharacteristic : rxCharacteristics) {
                        if (characteristicId.equalsIgnoreCase(rxCharacteristic.getCharacteristicId())) {
                            foundCharacteristic = rxCharacteristic;
                            break;
                        }
                    }
                } else {
                    foundCharacteristic = rxCharacteristics[0];
                }
            }

            return foundCharacteristic;
        }

        /**
         * Walks values() in declaration order and returns the first service whose UUID matches
         * ignoring case, so an upper-case form of a service UUID still resolves; null or unknown
         * input gives null.
         */
        public static BriratecGattService getBriratecGattServiceFromUuid(String uuid) {
            BriratecGattService foundService = null;

            if (uuid != null) {
                for (BriratecGattService serviceType : BriratecGattService.values()) {
                    if (serviceType.getUuid().equalsIgnoreCase(uuid)) {
                        foundService = serviceType;
                        break;
                    }
                }
            }

            return foundService;
        }
    }


    /**
     * Enum that is holding all the characteristics present on the Briratec band
     * And their corresponding UUIDs and byte ids
     */
    public enum BriratecGattCharacteristic {
        /**
         * Each constant holds its UUID, a string id that getRxCharacteristicFromCharacteristicId
         * compares against, and a byte id; constants are tied to a service only through
         * BriratecGattService's arrays.
         */
        TX0 ("b8a10101-7b3e-4f0a-9c21-5e8d6a4b1f00", "", new byte[] { }),
        TX1 ("b8a10102-7b3e-4f0a-9c21-5e8d6a4b1f00", "", new byte[] { }),
        TX2 ("b8a10103-7b3e-4f0a-9c21-5e8d6a4b1f00", "", new byte[] { }),
        TX3 ("b8a10104-7b3e-4f0a-9c21-5e8d6a4b1f00", "", new byte[] { }),
        RX0 ("b8a10105-7b3e-4f0a-9c21-5e8d6a4b1f00", "", new byte[] { }),
        RX1 ("b8a10106-7b3e-4f0a-9c21-5e8d6a4b1f00", "", new byte[] { }),
        RX2 ("b8a10107-7b3e-4f0a-9c21-5e8d6a4b1f00", "", new byte[] { }),
        RX3 ("b8a10108-7b3e-4f0a-9c21-5e8d6a4b1f00", "", new byte[] { }),
        DB0 ("b8a10109-7b3e-4f0a-9c21-5e8d6a4b1f00", "", new byte[] { }),
        RXS ("b8a10202-7b3e-4f0a-9c21-5e8d6a4b1f00", "", new byte[] { }),
        /**
         * Only TXS and DBS carry non-empty byte ids; every other constant has a zero-length array.
         */
        TXS ("b8a10201-7b3e-4f0a-9c21-5e8d6a4b1f00", "", new byte[] { -27, 123 }),
        DBS ("b8a10203-7b3e-4f0a-9c21-5e8d6a4b1f00", "", new byte[] { -13, 125 }),
        DEVICE_ID ("b8a10204-7b3e-4f0a-9c21-5e8d6a4b1f00", "", new byte[] {});


        private final String uuid;
        private final String characteristicId;
        private final byte[] byteCharacteristicId;

        BriratecGattCharacteristic(String uuid, String characteristicId, byte[] byteCharacteristicId) {
            this.uuid = uuid;
            this.characteristicId = characteristicId;
            this.byteCharacteristicId = byteCharacteristicId;
        }

        public String getUuid() { return uuid; }
        public String getCharacteristicId() { return characteristicId; }
        public byte[] getByteCharacteristicId() { return byteCharacteristicId; }
    }
}
