/*
 * Keeps one shared instance that copies APK components and license files into uniquely named files
 * under the external storage path, and remembers which caller key each stored path belongs to. The
 * store methods build a path from makeUniqueCode, take the storage lock, create the directory if
 * needed, check free space, copy or zip the file, release the lock, and only then record the key
 * in storedAppMap or storedLicMap. The getters read those maps, and the delete methods remove the
 * file under the lock and drop the key. Each map is guarded by synchronizing on the map itself.
 */
package jp.co.velralio.advop.riservice.apkinstaller.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.velralio.advop.riservice.common.Home;
import jp.co.velralio.advop.riservice.util.ExternalStrageException;
import jp.co.velralio.advop.riservice.util.HddAccessUtil;

/**
 * ZIPコンポーネントの一時格納領域を実現するクラスです。
 * ファイルの一意なパスの提供、ファイルの格納と取得、ファイルの削除を行います。
 */
public class ApkInstallerTemporaryStorage {
    /** 一時領域のルートディレクトリパス */
    private final String TEMP_ROOT_PATH = "/jp.co.velralio.advop.riservice/apkinstaller/";
    /**
     * Each subdirectory sits under the root and is appended to the storage path returned by
     * HddAccessUtil, so these paths are relative to that location.
     */
    private final String TEMP_APP_DIR_PATH = TEMP_ROOT_PATH + "chapptmp" + Home.FILE_SEPARATOR;
    private final String TEMP_LIC_DIR_PATH = TEMP_ROOT_PATH + "chlictmp" + Home.FILE_SEPARATOR;
    private final String TEMP_LIST_DIR_PATH = TEMP_ROOT_PATH + "chapplisttmp" + Home.FILE_SEPARATOR;
    
    
    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and class
     * initialization makes that happen once even with concurrent callers.
     */
    private static class InstanceHolder {
        public static final ApkInstallerTemporaryStorage instance = new ApkInstallerTemporaryStorage();
    }
    
    private ApkInstallerTemporaryStorage() {
        // Both maps are created here, before any caller can reach the instance, so the
        // synchronized blocks lock a non-null object.
        storedAppMap = new HashMap();
        storedLicMap = new HashMap();
    }
    
    /**
     * インスタンスを取得します
     * @return
     */
    public static final ApkInstallerTemporaryStorage getInstance() {
        return InstanceHolder.instance;
    }
       
    /** 一時領域に保存されているアプリのZIPファイルの管理Map */
    private Map storedAppMap;
    /** 一時領域に保存されているライセンスファイルの管理Map */
    private Map storedLicMap;
    
    /** ディレクトリ作成リクエストアクション */
    public static final String ACTION_WEBAPP_REQ_CREATE_TEMP_ROOT = "jp.co.velralio.advop.riservice.apkinstaller.CREATE_TEMP_ROOT";
    /**
     * Each CREATE_TEMP_* request action has a RES_CREATE_TEMP_* response action with the same
     * suffix below.
     */
    public static final String ACTION_WEBAPP_REQ_CREATE_TEMP_APP_DIR = "jp.co.velralio.advop.riservice.apkinstaller.CREATE_TEMP_APP_DIR";
    public static final String ACTION_WEBAPP_REQ_CREATE_TEMP_LIC_DIR = "jp.co.velralio.advop.riservice.apkinstaller.CREATE_TEMP_LIC_DIR";
    public static final String ACTION_WEBAPP_REQ_CREATE_TEMP_LIST_DIR = "jp.co.velralio.advop.riservice.apkinstaller.CREATE_TEMP_LIST_DIR";

    /** ディレクトリ作成レスポンスアクション */
    public static final String ACTION_WEBAPP_RES_CREATE_TEMP_ROOT = "jp.co.velralio.advop.riservice.apkinstaller.RES_CREATE_TEMP_ROOT";
    public static final String ACTION_WEBAPP_RES_CREATE_TEMP_APP_DIR = "jp.co.velralio.advop.riservice.apkinstaller.RES_CREATE_TEMP_APP_DIR";
    public static final String ACTION_WEBAPP_RES_CREATE_TEMP_LIC_DIR = "jp.co.velralio.advop.riservice.apkinstaller.RES_CREATE_TEMP_LIC_DIR";
    public static final String ACTION_WEBAPP_RES_CREATE_TEMP_LIST_DIR = "jp.co.velralio.advop.riservice.apkinstaller.RES_CREATE_TEMP_LIST_DIR";

    /**
     * 時刻と乱数から一意な名前を生成して返します
     * 長さは、以下の通りです
     * 時刻数：9
     * 乱数：8
     * @return
     */
    private String makeUniqueCode() {
        // The result has 17 characters: nine digits of time of day down to milliseconds, then
        // eight random characters. For example, 13:05:07.042 gives 130507042 followed by something
        // like aZ3kQ9mB. Only the time of day is used, so the random part is what separates names
        // made at the same moment on different days.
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmssSSS");
        String result = null;

        SecureRandom sr;
        try {
            // If SHA1PRNG is unavailable, the method returns null instead of a name.
            sr = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            // error
            return result;
        }

        char[] randoms = new char[8];
        for (int i = 0; i < randoms.length; i++) {
            // Each character first picks one of three classes evenly, then a member of that class.
            // So any one digit (1 in 30) is more likely than any one letter (1 in 78).
            switch (sr.nextInt(3)) {
            case 0:
                randoms[i] = (char)('a' + sr.nextInt('z' - 'a' + 1));
                break;
            case 1:
                randoms[i] = (char)('A' + sr.nextInt('Z' - 'A' + 1));
                break;
            case 2:
                randoms[i] = (char)('0' + sr.nextInt('9' - '0' + 1));
                break;
            // nextInt(3) yields only 0 to 2, so this branch is not reached.
            default:
                randoms[i] = 'a';
                break;
            }
        }
        result = sdf.format(date) + new String(randoms);

        return result;
    }

    /**
     * ソースファイルをzip圧縮したものをターゲットのパスに送り出します
     */
    private void zipStore(String orgPath, String targetPath) throws IOException {
        // Writes one ZIP entry named after the source's base file name; for example, /x/a.lic
        // becomes entry a.lic in the target archive.
        File org = new File(orgPath);
        ZipEntry zipEntry = new ZipEntry(org.getName());
        InputStream is = null;
        ZipOutputStream zos = null;
        try {
            is = new FileInputStream(orgPath);
            zos = new ZipOutputStream(new FileOutputStream(targetPath));
            zos.putNextEntry(zipEntry);

            byte[] buf = new byte[1024];
            int readlen = is.read(buf);
            // read returns -1 at end of file, which ends the loop; a zero-byte source still yields
            // an archive with one empty entry.
            while (readlen > 0) {
                zos.write(buf, 0, readlen);
                readlen = is.read(buf);
            }
            // A failure to write the central directory is thrown, not only printed.
            zos.close();

        } finally {
            // The input is closed before the output; closing zos again after the close above has
            // no further effect.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public boolean lock(Context ctx) {
        // Both methods delegate to the HddAccessUtil singleton and return its result; each store
        // and delete method below calls unlock in a finally block.
        return HddAccessUtil.getInstance().lock(ctx);
    }
    
    public boolean unlock(Context ctx) {
        return HddAccessUtil.getInstance().unlock(ctx);
    }

    /**
     * 一時ストレージのリストファイルの絶対パスを生成して返します
     * @return
     * @throws ExternalStrageException 
     */
    public String createStoreAppListFileName(final Context ctx) throws ExternalStrageException {
        // Only builds the name: the storage path, the list subdirectory and a 17-character unique
        // code with no extension. It creates no directory or file and takes no lock.
        final String rootPath = HddAccessUtil.getInstance().getExternalStragePath(ctx);
        final StringBuffer buffer = new StringBuffer();
        buffer.append(rootPath).append(TEMP_LIST_DIR_PATH).append(makeUniqueCode());
        final String listPath = buffer.toString();
        return listPath;
    }

    /**
     * 指定のコンポーネントを一時領域に格納します
     * @param ctx コンテキスト
     * @param key プロセス間通信に用いる鍵
     * @param orgPath アプリコンポーネントの格納元のパス
     * @return 格納先のパス
     * @throws IOException
     * @throws ExternalStrageException
     */
    public String storeApkComponent(Context ctx, String key, String orgPath)
            throws IOException, ExternalStrageException {
        ApkInstallerUtil.log("storeApkComponent start pid=" + key + ", org=" + orgPath);

        StringBuffer sb = new StringBuffer();
        String ext = HddAccessUtil.getInstance().getExternalStragePath(ctx);
        // The path is fixed before locking, so a name is chosen even when the store later fails.
        sb.append(ext).append(TEMP_APP_DIR_PATH).append(makeUniqueCode()).append(".zip");
        String filePath = null;
        try {
            filePath = sb.toString();

            // A failed lock throws IOException, and the finally block below still calls unlock.
            boolean lock = lock(ctx);
            if (! lock) {
                ApkInstallerUtil.log("Failed to lock for store apk component.");
                throw new IOException("Failed to lock for store apk component.");
            }

            File storeDir = new File(ext + TEMP_APP_DIR_PATH);

            // 格納先ディレクトリの確認
            if ((storeDir.exists() == false) && (storeDir.mkdirs() == false)) {
                ApkInstallerUtil.log("Failed to make temporary directory.");
                throw new IOException("Failed to make temporary directory.");
            }

            // スペース確認
            File org = new File(orgPath);
            // Requires the source size plus 1 MiB of headroom; for example, a 5,000,000-byte APK
            // needs at least 6,048,576 free bytes.
            if (org.length() + 1024 * 1024 > storeDir.getFreeSpace()) {
                ApkInstallerUtil.log("HDD freespace not enough to store apk.");
                throw new IOException("HDD freespace not enough to store apk.");
            }

            ApkInstallerUtil.copy(orgPath, filePath);
            File storedFile = new File(filePath);
            // 一時ファイルにアクセス権を追加し, 読み込み・削除を許可する
            if (storedFile.setWritable(true, false) != true) {
                Log.d("storeApkComponent()", "failed setWritable");
            }
            storedFile.setReadable(true, false);
            storedFile.setExecutable(true, false);
        } finally {
            unlock(ctx);
        }

        // Reached only when no exception escaped above. Storing again under the same key replaces
        // the earlier path, so lookups and deletes then see only the newest file.
        synchronized (this.storedAppMap) {
            this.storedAppMap.put(key, filePath);
        }

        ApkInstallerUtil.log("storeApkComponent finish pid=" + key + ", stored=" + filePath);
        return filePath;
    }

    /**
     * ライセンスファイルを一時格納します
     * 
     * @param key プロセス間通信用キー
     * @param orgPath 格納元ライセンスファイルのパス
     * @return 格納先ライセンスファイルのパス
     * @throws IOException
     */
    public String storeLicense(Context ctx, String key, String orgPath)
            throws IOException, ExternalStrageException {
        ApkInstallerUtil.log("storeLicense start pid=" + key + ", org=" + orgPath);

        String ext = HddAccessUtil.getInstance().getExternalStragePath(ctx);
        StringBuffer sb = new StringBuffer();
        // License copies always get a .zip name, even when the source is copied unchanged.
        sb.append(ext).append(TEMP_LIC_DIR_PATH).append(makeUniqueCode()).append(".zip");
        String filePath = sb.toString();

        try {
            boolean lock = lock(ctx);
            if (! lock) {
                ApkInstallerUtil.log("Failed to lock for store license.");
                throw new IOException("Failed to lock for store license.");
            }

            File storeDir = new File(ext + TEMP_LIC_DIR_PATH);

            // ストレージ存在確認
            if (storeDir.exists() == false && storeDir.mkdirs() == false) {
                ApkInstallerUtil.log("Failed to make temporary directory.");
                throw new IOException("Failed to make temporary directory.");
            }
            // スペース確認
            File org = new File(orgPath);
            // Uses the same 1 MiB headroom as for APKs, measured on the uncompressed source even
            // when it will be zipped.
            if (org.length() + 1024 * 1024 > storeDir.getFreeSpace()) {
                ApkInstallerUtil.log("HDD freespace not enough to store apk.");
                throw new IOException("HDD freespace not enough to store apk.");
            }

            // Only sources ending in .lic are wrapped in a ZIP whose single entry keeps the
            // original file name; anything else goes through ApkInstallerUtil.copy.
            if (orgPath.endsWith(".lic")) {
                // ライセンスファイルの場合はzipにする
                zipStore(orgPath, filePath);
            } else {
                // ライセンスファイルでない場合はそのままコピーする
                ApkInstallerUtil.copy(orgPath, filePath);
            }
        } finally {
            unlock(ctx);
        }
        
        synchronized (this.storedLicMap) {
            this.storedLicMap.put(key, filePath);
        }

        ApkInstallerUtil.log("storeLicense finish  pid=" + key + ", stored=" + filePath);
        return filePath;
    }

    /**
     * 指定の鍵に対応したアプリへの一時格納されたZIPファイルのパスを取得します
     * 
     * @param key プロセス間通信用の鍵
     * @return 一時格納されたアプリZIPファイルのパス
     */
    public String getApkComponentStoredPath(String key) {
        synchronized (this.storedAppMap) {
            // Returns null for a key that was never stored or has already been deleted.
            return (String) this.storedAppMap.get(key);
        }
    }

    /**
     * 指定の鍵に対応したライセンスへの一時格納されたファイルのパスを取得します
     * 
     * @param key プロセス間通信用の鍵
     * @return 一時格納されたライセンスファイルのパス
     */
    public String getLicenseStoredPath(String key) {
        synchronized (this.storedLicMap) {
            // Returns null for a key that was never stored or has already been deleted.
            return (String) this.storedLicMap.get(key);
        }
    }

    /**
     * 指定の鍵の一時格納されたアプリのZIPファイルを削除します
     * 鍵の情報は破棄します
     * 
     * @param ctx コンテキスト
     * @param delKey プロセス間通信用の鍵
     * @throws IOException
     */
    public void deleteApkComponent(final Context ctx, String delKey) throws IOException {
        ApkInstallerUtil.log("deleteApkComponent start pid=" + delKey);

        // An unknown key returns before any lock is attempted, so a second delete of the same key
        // only logs.
        String targetPath = getApkComponentStoredPath(delKey);
        if (targetPath == null) {
            // 元々削除済み、または存在しない鍵を削除しようとしている
            ApkInstallerUtil.log("deleteApkComponent targetPath is not found");
            return;
        }

        try {
            // 一時領域から指定のファイルを削除する
            File targetFile = new File(targetPath);

            if (targetFile.exists()) {
                // ロックを試行する
                boolean lock = lock(ctx);
                if (! lock) {
                    ApkInstallerUtil.log("Failed to lock for delete apk component.");
                    throw new IOException("Failed to lock for delete apk component.");
                }

                boolean ret = targetFile.delete();
                if (!ret) {
                    ApkInstallerUtil.log("can not deleteApkComponent.");
                    return;
                }
            } else {
                ApkInstallerUtil.log("deleteApkComponent targetFile is not exist");
                return;
            }

        } finally {
            // Every return or throw inside the try runs this block, so the key is forgotten even
            // when the file is missing, the lock fails or delete returns false.
            unlock(ctx);

            synchronized (this.storedAppMap) {
                this.storedAppMap.remove(delKey);
            }
        }

        // Reached only when the file existed, the lock succeeded and delete returned true.
        ApkInstallerUtil.log("deleteApkComponent finish pid=" + delKey);
    }

    /**
     * 指定の鍵の一時格納されたライセンスファイルを削除します
     * 鍵の情報は破棄します
     * 
     * @param ctx コンテキスト
     * @param delKey プロセス間通信用の鍵
     * @throws IOException
     */
    public void deleteLicense(Context ctx, String delKey) throws IOException {
        ApkInstallerUtil.log("deleteLicense start pid=" + delKey);

        // Mirrors deleteApkComponent against storedLicMap: an unknown key returns early, and once
        // a path is found the key is removed in every outcome.
        String targetPath = getLicenseStoredPath(delKey);
        if (targetPath == null) {
            // 元々削除済み、または存在しない鍵を削除しようとしている
            ApkInstallerUtil.log("deleteLicense targetPath is not found");
            return;
        }

        try {
            // 一時領域から指定のファイルを削除する
            File targetFile = new File(targetPath);

            if (targetFile.exists()) {
                // ロックを試行する
                boolean lock = lock(ctx);
                if (! lock) {
                    ApkInstallerUtil.log("Failed to lock for delete licsence.");
                    throw new IOException("Failed to lock for delete licsence.");
                }

                boolean ret = targetFile.delete();
                if (!ret) {
                    ApkInstallerUtil.log("can not deleteLicense.");
                    return;
                }
            } else {
                ApkInstallerUtil.log("deleteLicense targetFile is not exist");
                return;
            }

        } finally {
            unlock(ctx);

            synchronized (this.storedLicMap) {
                this.storedLicMap.remove(delKey);
            }
        }

        // Reached only when the file existed, the lock succeeded and delete returned true.
        ApkInstallerUtil.log("deleteLicense finish pid=" + delKey);
    }

}
