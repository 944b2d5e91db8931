// Stand-in for the Inke location SDK's log delegate (not served): where the SDK's log lines go.
package com.meelive.ingkee.location;

public interface IKLocationLogDelegate {
    void i(String message);

    void e(String message);
}
