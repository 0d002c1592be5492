/*
 * Holds the boot-restore status copied from a status reply. The value starts as ST_BOOT_INIT, and
 * isBootRestore reports true only when it equals ST_BOOT_COMP.
 */
package jp.co.velralio.advop.riservice.status;

/**
 * RIS の各種ステータスを保持するRisStatusクラス
 * RisStatusManager#getStatus() で取得
 *
 */
public class RisStatus {

    private String bootRestored = ST_BOOT_INIT;

    // Boot Restored(起動直後の復元完了ステータス)初期設定
    public final static String BOOT_RESTORED = "boot_restored";
    public static final String ST_BOOT_RESTORED = "BOOT_RESTORED";
    public static final String ST_BOOT_COMP = "BOOT_COMP";
    public static final String ST_BOOT_INIT = "BOOT_INIT";

    public String getBootRestoredStatus() {
        return bootRestored;
    }

    /**
     * The constant is compared first, so a null value (a reply that lacked the extra) gives false
     * instead of throwing.
     */
    public boolean isBootRestore() {
        return ST_BOOT_COMP.equals(bootRestored);
    }

    public void setBootRestored(String bootRestored) {
        this.bootRestored = bootRestored;
    }

}
