/* Stand-in for the channel SDK's callback interface (see DkPlatform). */
package com.duoku.platform;

public interface IDKSDKCallBack {
    void onResponse(String paramString);
}
