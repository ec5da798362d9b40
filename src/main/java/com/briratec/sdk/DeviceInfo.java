/*
 * Holds one snapshot of a device's reported state (battery, versions, counters, identifiers),
 * assembled through the nested Builder and then read through getters. Builder collects values
 * through chained setters, and build() copies each one into a new DeviceInfo. Anything never set
 * stays 0 or null. After construction only the battery level can change, through setBattery. Only
 * the battery, user ID, reset count, version and CRC getters are public; the rest are visible only
 * inside this package.
 */
package com.briratec.sdk;

public class DeviceInfo
{
    /**
     * Private, so instances come only from the Builder-based constructor below.
     */
    private DeviceInfo() {}

    /**
     * Copies every builder field one-to-one, with the builder's api_ver landing in apiVer. Values
     * are taken at this moment, so later setter calls on the same builder do not change an
     * instance that is already built.
     */
    private DeviceInfo(Builder builder)
    {
        this.batteryPercent = builder.batteryPercent;
        this.userID = builder.userID;
        this.resetCount = builder.resetCount;
        this.mcuSW = builder.mcuSW;
        this.mcuHW = builder.mcuHW;
        this.radioHW = builder.radioHW;
        this.radioSW = builder.radioSW;
        this.crc = builder.crc;
        this.hwInfo = builder.hwInfo;
        this.serialNum = builder.serialNum;
        this.memAvail = builder.memAvail;
        this.fileWritesAvail = builder.fileWritesAvail;
        this.screenOnCount = builder.screenOnCount;
        this.apiVer = builder.api_ver;
        this.timezone = builder.timezone;
        this.fontVer = builder.fontVer;
        this.authToken = builder.authToken;
        this.regDate = builder.regDate;
    }

    public int getBatteryPercent()
    {
        return batteryPercent;
    }

     int getMemAvail()
    {
        return memAvail;
    }

     int getFileWritesAvail()
    {
        return fileWritesAvail;
    }

    /**
     * userID is stored as a signed int. Masking with 0xFFFFFFFFL reads its 32 bits as unsigned, so
     * a stored -1 comes back as 4294967295 while 5 stays 5.
     */
    public long getUserID()
    {
        return (0xFFFFFFFFL & (long) (userID));
    }

    public int getResetCount()
    {
        return resetCount;
    }

    /**
     * Backed by mcuHW, which is set through Builder.hardwareVersion.
     */
    public String getHardwareVersion()
    {
        return mcuHW;
    }

    /**
     * Backed by mcuSW, which comes from the Builder constructor or a later Builder.firmwareVersion
     * call.
     */
    public String getFirmwareVersion()
    {
        return mcuSW;
    }


     String getHwInfo() {
        return hwInfo;
    }

    public String getRadioHW()
    {
        return radioHW;
    }

    public String getRadioSW()
    {
        return radioSW;
    }

     String getSerialNum()
    {
        return serialNum;
    }

    public String getCrc()
    {
        return crc;
    }

    String getAuthToken()
    {
        return authToken;
    }

    String getRegDate()
    {
        return regDate;
    }

    /**
     * Any field the builder never set keeps its default: 0 for the ints, null for the strings.
     */
    private int batteryPercent;
    private int userID;
    private int resetCount;
    private String mcuSW;
    private String mcuHW;
    private String radioHW;
    private String radioSW;
    private String crc;
    private String hwInfo;
    private String serialNum;
    private int memAvail;
    private int fileWritesAvail;
    private int screenOnCount;
    private int apiVer;
    private int timezone;
    private String fontVer;
    private String authToken;
    private String regDate;

    /**
     * This is the only mutator after construction, so the battery level can be refreshed without
     * building a new instance.
     */
    void setBattery(int newBatteryPercent) {
        this.batteryPercent = newBatteryPercent;
    }

    int getScreenOnCount() {
        return screenOnCount;
    }

    int getApiVer(){
        return apiVer;
    }

    int getTimezone(){
        return timezone;
    }

    String getFontVer(){
        return fontVer;
    }

    /**
     * Each setter stores one value and returns this, so calls chain. Calling a setter again
     * overwrites the earlier value; the last call wins.
     */
    static class Builder
    {
        private int batteryPercent;
        private int userID;
        private int resetCount;
        private String mcuSW;
        private String mcuHW;
        private String radioHW;
        private String radioSW;
        private String crc;
        private String hwInfo;
        private String serialNum;
        private int memAvail;
        private int fileWritesAvail;
        private int screenOnCount;
        private int api_ver;
        private int timezone;
        private String fontVer;
        private String authToken;
        private String regDate;

        /**
         * The firmware version is the only constructor argument, so every builder starts with it.
         * firmwareVersion() can replace it later.
         */
        public Builder(String mcuSW)
        {
            this.mcuSW = mcuSW;
        }


        public Builder batteryPercent(int batteryPercent)
        {
            this.batteryPercent = batteryPercent;
            return this;
        }

        /**
         * Stores the raw signed value that DeviceInfo.getUserID later widens to an unsigned long.
         */
        @Deprecated
        public Builder userID(int userID)
        {
            this.userID = userID;
            return this;
        }

         Builder resetCount(int resetCount)
        {
            this.resetCount = resetCount;
            return this;
        }

        public Builder hardwareVersion(String mcuHW)
        {
            this.mcuHW = mcuHW;
            return this;
        }

        public Builder firmwareVersion(String mcuSW)
        {
            this.mcuSW= mcuSW;
            return this;
        }

        public Builder crc(String crc)
        {
            this.crc = crc;
            return this;
        }

        public Builder radioHW(String radioHW)
        {
            this.radioHW = radioHW;
            return this;
        }

        public Builder radioSW(String radioSW)
        {
            this.radioSW = radioSW;
            return this;
        }


         Builder hwInfo(String hwInfo) {
            this.hwInfo = hwInfo;
            return this;
        }

         Builder serialNum(String serialNum) {
            this.serialNum = serialNum;
            return this;
        }

         Builder memAvail(int memAvail) {
            this.memAvail = memAvail;
            return this;
        }

         Builder fileWritesAvail(int fileWritesAvail) {
            this.fileWritesAvail = fileWritesAvail;
            return this;
        }

         Builder authToken(String authToken)
        {
            this.authToken = authToken;
            return this;
        }

         Builder regDate(String regDate)
        {
            this.regDate = regDate;
            return this;
        }

         Builder screenOnCount(int newScreenOnCount){
            this.screenOnCount = newScreenOnCount;
            return this;
        }

         Builder apiVer(int newApiVer){
            this.api_ver = newApiVer;
            return this;
        }

         Builder timezone(int newTimezone){
            this.timezone = newTimezone;
            return this;
        }

         Builder fontVer(String newFontVer){
            this.fontVer = newFontVer;
            return this;
        }

        /**
         * May be called more than once. Each call makes a separate DeviceInfo from the builder's
         * current values.
         */
        public DeviceInfo build()
        {
            return new DeviceInfo(this);
        }
    }

}
