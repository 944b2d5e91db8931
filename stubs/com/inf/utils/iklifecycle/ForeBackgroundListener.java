// Stand-in for the Inke lifecycle SDK's listener (not served).
package com.inf.utils.iklifecycle;

public interface ForeBackgroundListener {
    void onForeground();

    void onBackground();
}
