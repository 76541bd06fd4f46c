// Stand-in for the WeChat SDK, which no registry here serves: only what the app calls.
package com.tencent.mm.sdk.modelmsg;

public class WXFileObject {
    public String filePath;
}
