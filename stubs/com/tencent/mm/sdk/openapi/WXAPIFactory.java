// Stand-in for the WeChat SDK, which no registry here serves: only what the app calls.
// Its API hands a message to the WeChat app (package com.tencent.mm) with an Intent.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
    /**
     * checkSignature is ignored here, whereas the real SDK uses it to decide whether to verify the
     * WeChat app's signature.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registered;

            @Override
            public boolean registerApp(String id) {
                registered = id;
                return true;
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.tencent.mm")
                        .putExtra("appId", registered)
                        .putExtra("filePath", req.message.mediaObject.filePath)
                        .putExtra("title", req.message.title)
                        .putExtra("description", req.message.description)
                        .putExtra("scene", req.scene)
                        .putExtra("transaction", req.transaction);
                try {
                    context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }
        };
    }
}
