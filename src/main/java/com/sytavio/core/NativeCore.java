package com.sytavio.core;

import android.net.VpnService;

/**
 * NativeCore 通过 JNI 暴露 native 库中的 Clash 内核。
 */
public final class NativeCore {

    static {
        // Runs once, when the class is first used. If either library cannot be loaded,
        // UnsatisfiedLinkError aborts class initialization, and any later call into this class
        // fails with NoClassDefFoundError.
        System.loadLibrary("clash");
        // Each native method binds to its symbol on first call, and throws UnsatisfiedLinkError if
        // no loaded library exports it.
        System.loadLibrary("jgbridge");
    }

    /**
     * Holds only static natives, so it is never instantiated.
     */
    private NativeCore() {}

    /**
     * 初始化内核：配置目录、配置文件路径以及端口。
     */
    public static native void init(String home, String configPath, int httpPort);

    /** 加载配置，返回结果文本。 */
    public static native String loadConfig(String yaml);

    /** 写入一项覆盖配置。 */
    public static native void writeOverride(int mode, String value);

    /** 读取一项覆盖配置。 */
    public static native String readOverride(int mode);

    /**
     * 启动 HTTP 监听器，返回结果文本。
     */
    public static native String startHttp(String bind);

    /** 停止 HTTP 监听器。 */
    public static native void stopHttp();

    /**
     * 使用 VpnService 与 TUN 文件描述符启动 TUN 转发，返回状态码。
     */
    public static native int startTun(
        VpnService service,
        int tunFd,
        String tunPeer,
        String socksAddr,
        String udpgwAddr,
        String ipv6
    );

    /**
     * 停止 TUN 转发。
     */
    public static native void stopTun();

    /**
     * 查询全部代理组名。
     */
    public static native String queryGroupNames(boolean detail);

    /**
     * 查询隧道状态。
     */
    public static native String queryTunnelState();

    /** 查询指定代理组。 */
    public static native String queryGroup(String groupName, String exclude);

    /** 重置内核。 */
    public static native void reset();

    /**
     * 更新指定 selector 组选定的代理，返回是否成功。
     */
    public static native boolean patchSelector(String group, String proxyName);
}
