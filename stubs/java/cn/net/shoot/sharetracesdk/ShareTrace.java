// Stand-in for the ShareTrace SDK (cn.net.shoot.sharetracesdk): no attribution service is here, so an install carries no link parameters unless a test sets them.
package cn.net.shoot.sharetracesdk;

public class ShareTrace {
    /** The parameters of the link that led to the install, as "key=value&key=value"; null for none. */
    public static String installParams;

    /**
     * Calls onInstall at once on the caller's thread and never onError; the SDK answers later.
     */
    public static void getInstallTrace(ShareTraceInstallListener listener) {
        AppData appData = new AppData();
        appData.paramsData = installParams;
        listener.onInstall(appData);
    }
}
