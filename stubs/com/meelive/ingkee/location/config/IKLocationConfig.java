// Stand-in for the Inke location SDK's IKLocationConfig (not served): the key and how long a fix is waited for.
package com.meelive.ingkee.location.config;

public class IKLocationConfig {
    public String apiKey;
    public int httpTimeOut = 10_000;
}
