/*
 * Static holder for the IWXAPI instance that MainActivity creates at startup.
 */
package cn.com.galbero.obookpusher;

import com.tencent.mm.sdk.openapi.IWXAPI;

public class WXUtil {
    public static IWXAPI wxapi=null;
}
