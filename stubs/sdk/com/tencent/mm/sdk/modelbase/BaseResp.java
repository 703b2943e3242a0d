// Stand-in for the WeChat SDK: the base of an answer WeChat gives back to the app.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
}
