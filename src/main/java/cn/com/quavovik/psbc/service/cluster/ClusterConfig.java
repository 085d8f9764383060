/*
 * Holds cluster settings read once from cluster.properties in a static initializer, along with the
 * client-address trust list. It also provides three request senders. The server and client senders
 * use a 6-digit length-prefixed JSON exchange; the cloud sender uses Java object serialization
 * with a class filter on the reply. The listeners in this package read their ports from these
 * static fields, so the values in effect are whatever the initializer managed to load before any
 * failure.
 */
package cn.com.quavovik.psbc.service.cluster;

import cn.com.quavovik.psbc.util.PropertyUtil;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.sss.util.ContainerUtils;

public class ClusterConfig {
    static final Log log = LogFactory.getLog(ClusterConfig.class);
    /**
     * 双机负载是否启动客户端
     */
    public static boolean CLUSTER_CLIENT = false;
    /**
     * 双机负载服务器ip
     */
    public static String CLUSTER_SERVER_IPADDRESS = "";
    /**
     * 双机负载客户端ip
     */
    public static String CLUSTER_CLIENT_IPADDRESS = "";
    /**
     * 双机负载服务器端口
     */
    public static int CLUSTER_SERVER_PORT = 8101;
    /**
     * 双机负载客户端端口
     */
    public static int CLUSTER_CLIENT_PORT = 8102;
    /**
     * 双机负载缓存服务器端口
     */
    public static int CACHE_CLUSTER_PORT = 8101;
    /**
     * 双机负载云端服务器ip(YZ)
     */
    public static String CLUSTER_CLOUD_IPADDRESS_YZ = "";
    /**
     * 双机负载云端服务器ip(HF)
     */
    public static String CLUSTER_CLOUD_IPADDRESS_HF = "";
    /**
     * 双机负载云端服务器端口（YZ）
     */
    public static int CLUSTER_CLOUD_PORT_YZ = 8101;
    /**
     * 双机负载云端服务器端口（HF）
     */
    public static int CLUSTER_CLOUD_PORT_HF = 8101;

    /**
     * Filled only by the static initializer; it is not synchronized for later modification.
     */
    static List<String> trustList = new ArrayList<>();

    static {
        try {
            String value = null;
            // Any non-empty value turns client mode on, because the text itself is not parsed as a
            // boolean.
            CLUSTER_CLIENT = !ContainerUtils.isEmpty(PropertyUtil.getProperty("cluster.properties", "clusterClient"));
            CLUSTER_SERVER_IPADDRESS = PropertyUtil.getProperty("cluster.properties", "clusterServerIpAddress");
            // parseInt throws if a port key is missing or not numeric. The catch then skips every
            // later assignment and the trust list, leaving those at their defaults.
            CLUSTER_SERVER_PORT = Integer.parseInt(PropertyUtil.getProperty("cluster.properties", "clusterServerPort"));
            CLUSTER_CLIENT_IPADDRESS = PropertyUtil.getProperty("cluster.properties", "clusterClientIpAddress");
            CLUSTER_CLIENT_PORT = Integer.parseInt(PropertyUtil.getProperty("cluster.properties", "clusterClientPort"));
            CLUSTER_CLOUD_IPADDRESS_YZ = PropertyUtil.getProperty("cluster.properties", "clusterCloudIpAddressYZ");
            CLUSTER_CLOUD_PORT_YZ = Integer.parseInt(PropertyUtil.getProperty("cluster.properties", "clusterCloudPortYZ"));
            CLUSTER_CLOUD_IPADDRESS_HF = PropertyUtil.getProperty("cluster.properties", "clusterCloudIpAddressHF");
            CLUSTER_CLOUD_PORT_HF = Integer.parseInt(PropertyUtil.getProperty("cluster.properties", "clusterCloudPortHF"));

            value = PropertyUtil.getProperty("cluster.properties", "clusterTrustClientAddress");
            if (!ContainerUtils.isEmpty(value)) {
                String[] trusts = value.split(",");
                for (String trust : trusts) {
                    trustList.add(trust);
                }
            }
            log.info(trustList);
        } catch (Exception e) {
            log.warn("load trust.properties.", e);
        }

    }

    /**
     * Exact string comparison against the configured entries; an empty list trusts no address.
     */
    public static boolean trust(String ip) {
        return trustList.contains(ip);
    }

    public static boolean isClusterClient() {
        return CLUSTER_CLIENT;
    }

    /**
     * The argument is ignored; the result is the same flag as the no-argument form.
     */
    public static boolean isClusterClient(String arg) {
        return CLUSTER_CLIENT;
    }

    /**
     * Sends the map as JSON to the cluster server and maps the reply's RESPCODE and RESPINFO to
     * ReturnCode and ReturnDesc. A connect failure gives a 999999 result. A failure after
     * connecting is only logged and returns an empty map.
     */
    public static Map<String, Object> sendRequestToClusterServer(Map<String, Object> map) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        Socket socket = null;
        try {
            socket = new Socket(CLUSTER_SERVER_IPADDRESS, CLUSTER_SERVER_PORT);
        } catch (IOException e) {
            log.error(e);
            resultMap.put("ReturnCode", "999999");
            resultMap.put("ReturnDesc", "创建双机负载集群客户端失败.");
            return resultMap;
        }
        try {
            Gson g = new Gson();
            byte[] buffer = g.toJson(map, Map.class).getBytes();
            // The 6-digit header counts itself: a 94-byte JSON body is sent as "000100". Both
            // header and body use the platform default charset.
            IOUtils.write(String.format("%06d", 6 + buffer.length), socket.getOutputStream());
            IOUtils.write(buffer, socket.getOutputStream());

            byte[] len = new byte[6];
            IOUtils.readFully(socket.getInputStream(), len);
            log.info("开始读取返回信息....");
            // The peer's header includes its own 6 bytes, so 6 is subtracted to get the body size.
            // For example, "000050" means 44 bytes follow.
            int messageLength = Integer.parseInt(new String(len)) - 6;
            buffer = new byte[messageLength];
            IOUtils.readFully(socket.getInputStream(), buffer);
            String gmStr = new String(buffer);
            log.info(new StringBuilder().append("报文内容:").append(gmStr).toString());
            Map<String, Object> msgMap = g.fromJson(gmStr, Map.class);
            resultMap.put("ReturnCode", msgMap.get("RESPCODE"));
            resultMap.put("ReturnDesc", msgMap.get("RESPINFO"));
            return resultMap;
        } catch (Exception e) {
            log.error("socket error:", e);
        } finally {
            IOUtils.closeQuietly(socket);
        }
        return resultMap;
    }

    /**
     * Same exchange as sendRequestToClusterServer, but aimed at the configured cluster client
     * address and port.
     */
    public static Map<String, Object> sendRequestToClusterClient(Map<String, Object> map) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        Socket socket = null;
        try {
            socket = new Socket(CLUSTER_CLIENT_IPADDRESS, CLUSTER_CLIENT_PORT);
        } catch (IOException e) {
            log.error(e);
            resultMap.put("ReturnCode", "999999");
            resultMap.put("ReturnDesc", "创建双机负载集群客户端失败.");
            return resultMap;
        }
        try {
            Gson g = new Gson();
            byte[] buffer = g.toJson(map, Map.class).getBytes();
            IOUtils.write(String.format("%06d", 6 + buffer.length), socket.getOutputStream());
            IOUtils.write(buffer, socket.getOutputStream());

            byte[] len = new byte[6];
            IOUtils.readFully(socket.getInputStream(), len);
            log.info("开始读取返回信息....");
            int messageLength = Integer.parseInt(new String(len)) - 6;
            buffer = new byte[messageLength];
            IOUtils.readFully(socket.getInputStream(), buffer);
            String gmStr = new String(buffer);
            log.info(new StringBuilder().append("报文内容:").append(gmStr).toString());
            Map<String, Object> msgMap = g.fromJson(gmStr, Map.class);
            resultMap.put("ReturnCode", msgMap.get("RESPCODE"));
            resultMap.put("ReturnDesc", msgMap.get("RESPINFO"));
            return resultMap;
        } catch (Exception e) {
            log.error("socket error:", e);
        } finally {
            IOUtils.closeQuietly(socket);
        }
        return resultMap;
    }

    /**
     * 同步数据到双中心
     */
    public static Map<String, Object> sendRequestToClusterCloud(Map<String, Object> map) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        Socket socket = null;
        try {
            // hosts whose name starts with "y" sync to the HF center, all others to YZ
            String hostname = InetAddress.getLocalHost().getHostName();
            if (hostname.startsWith("y")) {
                socket = new Socket(CLUSTER_CLOUD_IPADDRESS_HF, CLUSTER_CLOUD_PORT_HF);
            } else {
                socket = new Socket(CLUSTER_CLOUD_IPADDRESS_YZ, CLUSTER_CLOUD_PORT_YZ);
            }
        } catch (IOException e) {
            log.error(e);
            resultMap.put("RESPCODE", "999999");
            resultMap.put("RESPINFO", "双中心数据同步失败.");
            return resultMap;
        }
        ObjectOutputStream os = null;
        ObjectInputStream is = null;
        try {
            log.debug(new StringBuilder().append("requestMap:").append(map).toString());
            // The output stream is created and flushed before the input stream.
            // ObjectInputStream's constructor blocks until it reads the peer's stream header, so
            // reversing the order could leave both ends waiting.
            os = new ObjectOutputStream(socket.getOutputStream());
            os.writeObject(map);
            os.flush();
            is = new ObjectInputStream(socket.getInputStream()) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Every class named in the reply, including nested field types, is checked by
                    // isAcceptedResponseClass before it is loaded.
                    if (!isAcceptedResponseClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "unexpected class in response");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    // Any dynamic proxy in the reply is refused outright.
                    throw new InvalidClassException("proxy", "unexpected class in response");
                }
            };
            Object obj = is.readObject();
            // A reply that is not a Map fails this cast; the catch only logs it and an empty map
            // is returned.
            Map<String, Object> msgMap = (Map<String, Object>) obj;
            log.debug(new StringBuilder().append("responseMap:").append(msgMap).toString());

            resultMap.put("RESPCODE", msgMap.get("RESPCODE"));
            resultMap.put("RESPINFO", msgMap.get("RESPINFO"));
            resultMap.put("COUNT", msgMap.get("COUNT"));
            return resultMap;
        } catch (Exception e) {
            log.error("socket error:", e);
        } finally {
            // The object streams are closed before the socket they wrap.
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(socket);
        }
        return resultMap;
    }

    /**
     * Strips array dimensions, then accepts only java.lang, java.util and java.math names.
     * "[Ljava.lang.String;" becomes "java.lang.String" and is accepted. "[I" is left as "I" with
     * length 1 and is accepted as a primitive array. "[Lcom.x.Y;" becomes "com.x.Y" and is
     * rejected.
     */
    private static boolean isAcceptedResponseClass(String name) {
        String type = name;
        boolean array = false;
        while (type.startsWith("[")) {
            type = type.substring(1);
            array = true;
        }
        if (array) {
            if (type.length() == 1) {
                return true;
            }
            // The L…; wrapper is removed only for arrays; a plain class name is compared as given.
            if (type.startsWith("L") && type.endsWith(";")) {
                type = type.substring(1, type.length() - 1);
            }
        }
        return type.startsWith("java.lang.") || type.startsWith("java.util.") || type.startsWith("java.math.");
    }
}
