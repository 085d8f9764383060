/*
 * Caps a message length at a chunk size of 4094 bytes, which is used to size read buffers.
 */
package cn.com.quavovik.psbc.service.gjjs;

/**
 * 每个数据包大小
 */
public class GjjsConfig {

    static int packageSize = 4094;

    /**
     * 获取每个数据包的大小（如果总的数据包少于个数直接返回数据包本身）
     */
    public static int getPackageSize(long length) {
        if (length > packageSize) {
            return packageSize;
        }
        // With length at most 4094 the cast cannot overflow: 100 gives 100, 10000 gives 4094.
        return (int) (length);
    }
}
