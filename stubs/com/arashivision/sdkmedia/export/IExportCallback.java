// Stand-in for the Insta360 SDK's IExportCallback.
package com.arashivision.sdkmedia.export;

public interface IExportCallback {
    void onSuccess();

    void onFail(int errorCode, String msg);

    void onCancel();
}
