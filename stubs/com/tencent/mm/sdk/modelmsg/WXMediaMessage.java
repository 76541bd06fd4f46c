// Stand-in for the WeChat SDK, which no registry here serves: only what the app calls.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    public WXFileObject mediaObject;
    public String title;
    public String description;

    public WXMediaMessage(WXFileObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
