/*
 * Carries nonce data in one of two shapes. The six-argument constructor fills the request fields
 * (url, access key, tenant, Android id, package name and APK certificate digests) and leaves nonce
 * null. The one-argument constructor sets only nonce and leaves every other field null. There are
 * no setters, so callers read the values through getters as they were built.
 */
package app.safetynet.model;

import java.util.List;

public class Nonce  {
    private String url;

    private String accessKey;

    private String tenantId;

    private String androidId;

    private String packageName;

    private List<String> apkCertificateDigests ;

    private String nonce;

    /**
     * Response-side shape: only nonce is set, and the request getters such as getUrl return null
     * on this instance.
     */
    public Nonce (String nonce){
        this.nonce = nonce;
    }

    /**
     * Request-side shape: nonce stays null. The digest list is stored by reference, so later
     * changes to the caller's list show through getApkCertificateDigests.
     */
    public Nonce(String url, String accessKey, String tenantId, String androidId, String packageName, List<String> apkCertificateDigests) {
        this.url = url;
        this.accessKey = accessKey;
        this.tenantId = tenantId;
        this.androidId = androidId;
        this.packageName = packageName;
        this.apkCertificateDigests = apkCertificateDigests;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getAndroidId() {
        return androidId;
    }

    public List<String>  getApkCertificateDigests() {
        return apkCertificateDigests;
    }

    public String getNonce() {
        return nonce;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "Nonce{" +
                "url='" + url + '\'' +
                ", accessKey='" + accessKey + '\'' +
                ", androidId='" + androidId + '\'' +
                ", packageName='" + packageName + '\'' +
                ", apkCertificateDigests=" + apkCertificateDigests +
                ", nonce='" + nonce + '\'' +
                '}';
    }
}
