// Stand-in for the ShareTrace SDK (cn.net.shoot.sharetracesdk): the data attached to an install.
package cn.net.shoot.sharetracesdk;

public class AppData {
    public String paramsData;
}
