/*
 * Builds the server URLs used by the app from one base address, which is resolved when each
 * instance is created; every URL field is that base plus a path under the server's web app.
 */
package com.pelvivo.configer;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 各个服务器地址配置，分别为本地wifi地址，内网地址，外网动态地址和域名。
 */
public class BaseUrl {

    public String homeIp = "192.168.1.101:8080";
    public String companyIp = "192.168.0.110:1987";
    /**
     * The host lookup runs during field initialization, so constructing this class performs a DNS
     * lookup on the calling thread.
     */
    public String baseIpAddr = "http://" + AnsysisPublicIp()
            + "/photoFirend/"; // 服务器的地址
    public String baseUrlStr = baseIpAddr + "servlet/";
    public String baseImageUrlStr = baseIpAddr + "images/";
    public String downLoadImageUrlStr = baseIpAddr + "uploadImages/";
    public String ActionImageUrlStr = baseIpAddr + "uploadImages/"
            + "actionList_images/";
    public String SignInImageUrlStr = baseIpAddr + "uploadImages/" + "signIn_images/";

    public String AnsysisPublicIp() {
        // 解析外网域名得到ip地址，失败时使用域名
        String actualAddress = "photoserver.example:1987";
        // On UnknownHostException the host name with its port is returned, so the URLs can still
        // be formed.
        try {
            InetAddress address = InetAddress.getByName("photoserver.example");
            actualAddress = address.getHostAddress() + ":1987";
        } catch (UnknownHostException e) {
        }
        return actualAddress;

    }
}
