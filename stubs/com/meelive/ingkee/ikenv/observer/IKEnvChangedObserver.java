// Stand-in for the Inke environment SDK's IKEnvChangedObserver (not served): told before and after a switch.
package com.meelive.ingkee.ikenv.observer;

import com.meelive.ingkee.ikenv.environment.IKEnvironment;

public interface IKEnvChangedObserver {
    void onIntending(IKEnvironment currentEnv, IKEnvironment upcomingEnv);

    void onFinished(IKEnvironment currentEnv);
}
