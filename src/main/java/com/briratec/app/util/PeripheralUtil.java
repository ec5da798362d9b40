package com.briratec.app.util;

import com.briratec.app.android.R;

import java.util.regex.Pattern;

/**
 *
 * Data struct like class that contains all the different device/peripheral IDs and patterns
 * Used to parse device IDs into enums and to check for certain abilities
 *
 */
public class PeripheralUtil {

    public enum Device {
        /** The Band device */
        BAND("(STVG.*)|(G.*)", R.string.band),
        /** The Touch device */
        TOUCH("H.*", R.string.touch),
        /** The Play device, deprecated */
        @Deprecated
        PLAY("(STV[A-D].*)|(5528.*)", R.string.play),
        /** The Bio 2 "CHR1" platform */
        CHR1("^J.*", R.string.bio_2),
        /** The CHR2 platform */
        CHR2("^K.*", com.briratec.sdk.R.string.chr_2);

        /** The Android regex pattern associated with this device ID */
        final String pattern;
        /** The string resource representing the human name of this device */
        final int nameId;
        Device(String pattern, int nameId){
            this.pattern = pattern;
            this.nameId = nameId;
        }

        public int getNameId() {
            return nameId;
        }
    }

    public static boolean hasLowBattery(int battery, Device device){
        if(null == device) return false;
        boolean lowBattery = false;
        switch(device){

            case BAND:
            case CHR1:
                if(battery >= 0 && battery <= 10){
                    lowBattery = true;
                }
                break;
            case CHR2:

            case TOUCH:

            case PLAY:
                if(battery >= 0 && battery <= 10){
                    lowBattery = true;
                }
                break;

            default:
                return false;
        }

        return lowBattery;
    }

    /**
     * Convenience method that returns the device from a peripheral ID
     * Here for code readability
     *
     * @param deviceId the peripheral name, may be null
     * @return The device associated with this ID, or null for a null ID
     */
    public static Device getDeviceFromPeripheralName(String deviceId){
        if(null == deviceId) return null;
        for(Device device: Device.values()){
            if(Pattern.matches(device.pattern, deviceId)){
                return device;
            }
        }
        throw new RuntimeException("deviceId is " + deviceId + " and doesn't correlate to any Device pattern");
    }

    public static boolean hasSleepCountingAbilities(String deviceId){
        Device device = getDeviceFromPeripheralName(deviceId);
        if(null == device) return false;
        boolean hasSleepCountingAbilities = false;
        switch(device){
            case TOUCH:
            case BAND:
                hasSleepCountingAbilities = true;
                break;
            case CHR1:
                hasSleepCountingAbilities = true;
                break;
            case PLAY:
                hasSleepCountingAbilities = false;
                break;

            case CHR2:
                hasSleepCountingAbilities = true;
                break;
        }
        return hasSleepCountingAbilities;
    }

    public static boolean hasStairCountingAbilities(String deviceId){
        Device device = getDeviceFromPeripheralName(deviceId);
        if(null == device) return false;
        boolean hasStairCountingAbilities = false;
        switch(device){
            case TOUCH:
            case BAND:
                hasStairCountingAbilities = false;
                break;
            case CHR1:
                hasStairCountingAbilities = false;
                break;
            case PLAY:
                hasStairCountingAbilities = true;
                break;

            case CHR2:
                hasStairCountingAbilities = false;
                break;
        }
        return hasStairCountingAbilities;
    }
}
