// Stand-in for the ShareTrace SDK (cn.net.shoot.sharetracesdk): receives the install's link data, or an error.
package cn.net.shoot.sharetracesdk;

public interface ShareTraceInstallListener {

    void onInstall(AppData appData);

    void onError(int code, String msg);
}
