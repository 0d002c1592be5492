/*
 * Holds string keys for attribute maps, such as PRODUCT_ID, which
 * ApkInstallerUtil.checkExistanceCheetahApp reads from each map, and a helper that turns an
 * attribute value into text, formatting Date values as UTC timestamps.
 */
package jp.co.velralio.advop.riservice.apkinstaller.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/*
 * SystemInfo Constants
 */
public class SystemInfoCnstants {

    /**
     * Key looked up in each map by checkExistanceCheetahApp; its value is compared with the
     * requested product id.
     */
    public static final String PRODUCT_ID = "productId";
    public static final String REQUESET_REJECTED = "requestRejected";

    public static final String PUBLIC_KEY = "publicKey";
    public static final String SERIAL_NO = "serialNo";

    public static final String PART_NO = "partNo";
    public static final String VERSION = "version";
    public static final String DOWNLOAD_DATE = "downloadDate";
    public static final String UPDATABLE_DATE = "updatableDate";
    public static final String FILE_SIZE="fileSize";
    public static final String UPDATED = "updated";
    public static final String ACTIVATED = "activated";
    public static final String VALIDATED = "validated";
    public static final String LOCK_CODE="lockCode";
    public static final String ID_2_CODE="id2Code";
    public static final String TITLE = "title";
    public static final String CATEGORY = "category";
    public static final String APK_CATEGORY = "apkCategory";
    public static final String SUMMARY = "summary";
    public static final String DOWNLOAD_EXECUTIONER = "downloadExecutioner";
    public static final String LATEST_UPDATE_EXECUTIONER="latestUpdateExecutioner";
    public static final String DESTINATION = "destination";
    public static final String EMAIL = "email";
    public static final String TEL = "tel";
    public static final String FAX = "fax";
    public static final String COMMENT = "comment";
    public static final String PNP = "pnp";
    public static final String STACK_SIZE = "stackSize";
    public static final String HEAP_SIZE = "heapSize";

    public static final String LOCATION = "location";
    public static final String MODULE_ID = "moduleId";
    public static final String EXPIRATION_DATE = "expirationDate";
    public static final String LIMIT_UNINSTALL = "limitUninstall";

    /**
     * These four keys are declared as Object rather than String, so they work as map keys or in
     * equals comparisons but need a cast wherever a String is required.
     */
    public static final Object DEPEND_VERSION = "dependVersion";
    public static final Object DEPEND_PRODUCTID = "dependProductId";
    public static final Object DEPEND_TYPE = "dependType";
    public static final Object DEPEND_INFO = "dependenciesInfo";

    public static final String LICENSE_UID = "licenseUID";
    public static final String MODEL_CODE = "modelCode";
    public static final String LICENSE_TYPE = "licenseType";

    public static final String FUNCTION_PACKAGE_LIST = "functionPackageList";

    public static final String NAME = "name";
    public static final String LANGUAGE = "language";
    public static final String LOCALE_STRING = "localeString";


    /**
     * @param obj
     * @return
     */
    public static String toFixedDateString(Object obj) {
        // A null value yields an empty string rather than the text null.
        if (obj == null) {
            return "";
        } else if (obj instanceof Date) {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe;
            // the quoted T and Z are literal characters, giving a four-digit year and two-digit
            // month, day, hour, minute and second.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // Pinning the zone to UTC keeps the literal Z accurate whatever the device's default
            // time zone is.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.format((Date) obj);
        }
        // Non-Date values, including strings already in date form, are returned through toString
        // unchanged.
        return obj.toString();
    }

}
