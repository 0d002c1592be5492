/*
 * Plain value holder for the ten device properties that DeviceConfigManager reads from a
 * configuration reply, plus string constants naming destination regions. Instances are filled
 * through the setters right after construction and then read through the getters; nothing checks
 * the values.
 */
package jp.co.velralio.advop.riservice.util;

/**
 * 機器情報の設定値をもつDeviceConfigurationクラス
 * 
 *
 */
public class DeviceConfiguration {
    // Destination
    public static final String DEST_JP = "japan";
    public static final String DEST_EU = "europe";
    public static final String DEST_NA = "north_america";
    public static final String DEST_AS = "asia";
    public static final String DEST_KR = "korea";
    public static final String DEST_TW = "taiwan";
    public static final String DEST_CN = "china";

//  SerialNumber	シリアル番号	対応する
//  Destination	Destination	対応する
//  Location	設置場所	対応する
//  Description	機器の説明	対応する
//  VenderName	ベンダー名	対応する
//  ModelName	機種名	対応する
//  DeviceUUID	Device UUID	対応する
//  Model Number	型式	対応する
//  DisplayKind	表示パネルKind	対応する
//  DisplaySize	表示パネルSize	対応する
    private String serialNumber = "serialNumber";
    /**
     * Each field starts as a placeholder equal to its own name (lowercased for the display pair),
     * so an unset field reads back as that text rather than null. DeviceConfigManager overwrites
     * all ten, with null for any extra the reply lacks.
     */
    private String destination  = "destination";
    private String location     = "location";
    private String description  = "description";
    private String modelName    = "modelName";
    private String vendorName   = "vendorName";
    private String deviceUUID   = "deviceUUID";
    private String modelNumber  = "modelNumber";
    private String displayKind  = "displaykind";
    private String displaySize  = "displaysize";

    /**
     * Getters and setters are bare field access, so null or any string is stored and returned
     * unchanged.
     */
    public String getDescription() {
        return description;
    }
    public String getDestination() {
        return destination;
    }
    public String getDeviceUUID() {
        return deviceUUID;
    }
    public String getDisplayKind() {
        return displayKind;
    }
    public String getDisplaySize() {
        return displaySize;
    }
    public String getLocation() {
        return location;
    }
    public String getModelName() {
        return modelName;
    }
    public String getModelNumber() {
        return modelNumber;
    }
    public String getSerialNumber() {
        return serialNumber;
    }
    public String getVendorName() {
        return vendorName;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    public void setDestination(String destination) {
        this.destination = destination;
    }
    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }
    public void setDisplayKind(String displayKind) {
        this.displayKind = displayKind;
    }
    public void setDisplaySize(String displaySize) {
        this.displaySize = displaySize;
    }
    public void setLocation(String location) {
        this.location = location;
    }
    public void setModelName(String modelName) {
        this.modelName = modelName;
    }
    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

}
